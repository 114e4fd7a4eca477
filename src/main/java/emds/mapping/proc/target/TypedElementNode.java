package emds.mapping.proc.target;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Map;

import org.apache.xerces.dom.ElementNSImpl;
import org.apache.xerces.xs.XSElementDeclaration;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Element of a typed target document; inserts children where its schema type puts them.
 */
public class TypedElementNode extends ElementNSImpl implements TypedXmlNode {
//****************************************************************************
  private static final long serialVersionUID = 1L;
  private transient XSElementDeclaration declaration;
//****************************************************************************
  public TypedElementNode(TypedDocument doc, String namespaceURI, String qualifiedName, XSElementDeclaration declaration) {
    super(doc, namespaceURI, qualifiedName);
    this.declaration = declaration;
  }
//****************************************************************************
  /** @return the schema declaration, found through the parent when the element was made by name; or null */
  public XSElementDeclaration getDeclaration() {
    if (declaration == null && getParentNode() instanceof TypedElementNode) {
      Object[] entry = model((TypedElementNode)getParentNode()).get(TypedDocument.key(getNamespaceURI(), getLocalName()));
      declaration = entry == null ? null : (XSElementDeclaration)entry[1];
    }
    return declaration;
  }
//****************************************************************************
  private static Map<String, Object[]> model(TypedElementNode element) {
    return ((TypedDocument)element.getOwnerDocument()).contentModel(element.getDeclaration());
  }
//****************************************************************************
  /**
   * Creates a child element and inserts it after the siblings that the content model puts before
   * it (or at the end when the schema does not know it).
   */
  public Element insertChild(String namespaceURI, String localName) throws EpiBaseException {
    Map<String, Object[]> model = model(this);
    Object[] entry = model.get(TypedDocument.key(namespaceURI, localName));
    TypedElementNode child = ((TypedDocument)getOwnerDocument()).newElement(namespaceURI, localName,
        entry == null ? null : (XSElementDeclaration)entry[1]);
    Node before = null;
    for (Node node = getFirstChild(); entry != null && node != null && before == null; node = node.getNextSibling()) {
      Object[] other = node instanceof Element ? model.get(TypedDocument.key(node.getNamespaceURI(), node.getLocalName())) : null;
      if (other != null && (Integer)other[0] > (Integer)entry[0]) {
        before = node;
      }
    }
    insertBefore(child, before);
    return child;
  }
//****************************************************************************
}
