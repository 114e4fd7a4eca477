/*
 * Immutable prefix and namespace pair, as listed by BasicNamespaceContext.getNamespacePairs and
 * written as xmlns attributes by TypedDocument.
 */
package emds.mapping.type;

/**
 * One prefix to namespace binding; the prefix is "" for the default namespace.
 */
public class NamespaceDeclaration {
//****************************************************************************
  private final String prefix;
  private final String namespaceURI;
//****************************************************************************
  public NamespaceDeclaration(String prefix, String namespaceURI) {
    // A null prefix is normalised so getPrefix never returns null; the namespace is kept as given,
    // null included.
    this.prefix = prefix == null ? "" : prefix;
    this.namespaceURI = namespaceURI;
  }
//****************************************************************************
  public String getPrefix() {
    return prefix;
  }
//****************************************************************************
  public String getNamespaceURI() {
    return namespaceURI;
  }
//****************************************************************************
}
