package emds.epi.decl.modell;

/**
 * An XSLT mapping: an inline stylesheet, or the main .xsl file of the scenario's JAR.
 */
public class XSLTMessageMapping extends MessageMapping {
  private Reference<JarFile> jarFile;
  private String inlineXSTL;
  private String mainFile;

  public XSLTMessageMapping (String processScenarioID, long id) {
    super(processScenarioID, id);
  }

  public Reference<JarFile> getJARFile () {
    return jarFile;
  }

  public void setJARFile (Reference<JarFile> jarFile) {
    this.jarFile = jarFile;
  }

  /** @return the stylesheet text, or null when the mapping has no inline stylesheet */
  public String getInlineXSTL () {
    return inlineXSTL;
  }

  public void setInlineXSTL (String inlineXSTL) {
    this.inlineXSTL = inlineXSTL;
  }

  /** @return the resource path of the main stylesheet in the JAR */
  public String getMainFile () {
    return mainFile;
  }

  public void setMainFile (String mainFile) {
    this.mainFile = mainFile;
  }
}
