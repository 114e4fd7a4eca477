package emds.mapping.data;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** A DOM source node; without a node, an empty document holding only a root element of the given name. */
public class XMLNode implements StructuredNode {
//************************************************************************
  private final QName name;
  private final Node  node;
//************************************************************************
  public XMLNode(QName name, Node node) throws ParserConfigurationException {
    this.name = name;
    if (node == null) {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      Document doc = factory.newDocumentBuilder().newDocument();
      String ns = name.getNamespaceURI(), prefix = name.getPrefix();
      doc.appendChild(doc.createElementNS(ns.isEmpty() ? null : ns,
                      prefix.isEmpty() ? name.getLocalPart() : prefix + ":" + name.getLocalPart()));
      node = doc;
    }
    this.node = node;
  }
//************************************************************************
  public QName getName() {
    return name;
  }
//************************************************************************
  public Node getNode() {
    return node;
  }
}
