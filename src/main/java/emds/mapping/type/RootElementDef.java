package emds.mapping.type;

import emds.epi.decl.modell.MessageTypeProperties;

import javax.xml.namespace.QName;
import javax.xml.validation.Schema;

import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSTypeDefinition;

/**
 * The root element of a message type: its name and namespaces and, for a type read from a schema,
 * its declaration in the schema model and the compiled schema.
 */
public class RootElementDef implements MessageTypeProperties {
//****************************************************************************
  private final boolean emptyType;
  private QName name;
  private BasicNamespaceContext namespaces;
  private XSElementDeclaration declaration;
  private Schema schema;
//****************************************************************************
  /**
   * An untyped root; init gives it its name.
   * @param typeName name of its type ("" for none)
   * @param emptyType true when the root has no content
   * @param mixed true when the root has mixed content
   */
  public RootElementDef(String typeName, boolean emptyType, boolean mixed) {
    this.emptyType = emptyType;
    this.namespaces = new BasicNamespaceContext();
  }

  /**
   * A root declared by a schema; declaration and schema are null when only the name and
   * namespaces of the type are known.
   */
  public RootElementDef(QName name, BasicNamespaceContext namespaces,
                        XSElementDeclaration declaration, Schema schema) {
    this.emptyType = isEmpty(declaration);
    this.name = name;
    this.namespaces = namespaces;
    this.declaration = declaration;
    this.schema = schema;
  }
//****************************************************************************
  private static boolean isEmpty(XSElementDeclaration declaration) {
    if (declaration == null) {
      return false;
    }
    XSTypeDefinition type = declaration.getTypeDefinition();
    return type instanceof XSComplexTypeDefinition
        && ((XSComplexTypeDefinition) type).getContentType() == XSComplexTypeDefinition.CONTENTTYPE_EMPTY;
  }
//****************************************************************************
  public void init(String localName, String namespaceURI) {
    this.name = new QName(namespaceURI == null ? "" : namespaceURI, localName);
  }

  public QName getName() {
    return name;
  }

  public BasicNamespaceContext getNamespaceContext() {
    return namespaces;
  }

  public boolean isEmptyType() {
    return emptyType;
  }

  /** @return the root's declaration, or null for an untyped root */
  public XSElementDeclaration getElementDeclaration() {
    return declaration;
  }

  /** @return the compiled schema of the message type, or null for an untyped root */
  public Schema getSchema() {
    return schema;
  }
}
