package emds.mapping;

import emds.epi.decl.exceptions.TechnicalException;
import emds.mapping.type.RootElementDef;

import javax.xml.namespace.QName;
import javax.xml.validation.Schema;

/**
 * What a validator checks a result against: the root element of the target type and its schema.
 */
public class NodeTypeCreationInfo {
//****************************************************************************
  private final RootElementDef typeTree;
  private final Schema schema;
//****************************************************************************
  /**
   * @param schema a schema compiled before, or null to use the type tree's schema
   * @param validationLevel above 0; every level checks the whole result
   */
  public NodeTypeCreationInfo(Schema schema, RootElementDef typeTree, int validationLevel) {
    this.typeTree = typeTree;
    this.schema = (schema != null) ? schema : typeTree.getSchema();
  }
//****************************************************************************
  public RootElementDef getTypeTree() {
    return typeTree;
  }

  /** @return the schema, or null for an untyped root (only its name is checked) */
  public Schema getSchema() {
    return schema;
  }
//****************************************************************************
  /** Fails when the result's root element is not the expected one. */
  static void checkRoot(QName expected, String namespaceURI, String localName) throws TechnicalException {
    QName found = new QName(namespaceURI == null ? "" : namespaceURI, localName == null ? "" : localName);
    if (!found.equals(expected)) {
      throw fault("root element " + found + " found where " + expected + " is expected", null);
    }
  }

  /** The failure of a validation, naming the fault. */
  static TechnicalException fault(String fault, Exception cause) {
    return new TechnicalException("Target validation failed: " + fault, cause, false);
  }
}
