/*
 * Checks a finished DOM result in two steps. First the root element's name is checked against the
 * expected root through NodeTypeCreationInfo.checkRoot. Then, only when the creation info carries
 * a schema, the whole document is checked against that schema. Failures come back as the
 * exceptions that NodeTypeCreationInfo.fault builds.
 */
package emds.mapping;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.IOException;

import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Checks a finished DOM result against the target message type (root name, then schema).
 */
public class DomTreeValidator {
//****************************************************************************
  private final QName rootName;
  private final NodeTypeCreationInfo info;
//****************************************************************************
  public DomTreeValidator(QName rootName, NodeTypeCreationInfo info) {
    this.rootName = rootName;
    this.info = info;
  }
//****************************************************************************
  public void validate(Document doc) throws EpiBaseException {
    Element root = doc.getDocumentElement();
    if (root == null) {
      throw NodeTypeCreationInfo.fault("the result has no root element", null);
    }
    // Elements created without namespaces have a null local name, so their node name is compared
    // instead.
    String localName = (root.getLocalName() != null) ? root.getLocalName() : root.getNodeName();
    NodeTypeCreationInfo.checkRoot(rootName, root.getNamespaceURI(), localName);
    if (info.getSchema() == null) {
      return;
    }
    try {
      // A new Validator is made on each call, because javax.xml.validation Validator instances are
      // not thread-safe while a Schema can be shared.
      info.getSchema().newValidator().validate(new DOMSource(doc));
    } catch (SAXException | IOException e) {
      throw NodeTypeCreationInfo.fault(e.getMessage(), e);
    }
  }
}
