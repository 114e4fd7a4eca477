/*
 * Writes a reference as its qualified name text and parses such text back into a reference. Null
 * and empty text both stand for no reference.
 */
package emds.epi.decl.modell;

/**
 * Converts a reference to its one-line text "{scenarioId}typeName/id" and back; null is "".
 */
public class ReferenceConverter {

  private ReferenceConverter () {
  }

  public static String marshal (Reference<?> ref) {
    return ref == null ? "" : ref.getQualifiedName();
  }

  @SuppressWarnings("rawtypes")
  public static Reference unmarshal (String text) {
    if (text == null || text.isEmpty()) return null;
    int close = text.indexOf('}');
    int slash = close < 0 ? -1 : text.indexOf('/', close);
    if (!text.startsWith("{") || slash < 0) {
      throw new IllegalArgumentException("Not a reference: " + text);
    }
    // For example, "{s1}MessageType/7/x" gives scenario s1, type MessageType and id "7/x". Only
    // the first slash after the brace splits the type from the id.
    return new Reference<Object>(text.substring(1, close), text.substring(close + 1, slash), text.substring(slash + 1));
  }
}
