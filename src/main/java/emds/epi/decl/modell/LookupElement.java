package emds.epi.decl.modell;

/**
 * One row of an internal lookup table: a key (or regular expression) and its value.
 */
public class LookupElement {
  private final String source;
  private final String target;

  public LookupElement (String source, String target) {
    this.source = source;
    this.target = target;
  }

  public String getSource () {
    return source;
  }

  public String getTarget () {
    return target;
  }
}
