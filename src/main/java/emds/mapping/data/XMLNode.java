/*
 * Wraps a DOM node as mapping source content. Without a node it builds a new document holding only
 * a root element of the given name, and getNode then returns that Document rather than the
 * element.
 */
package emds.mapping.data;

import javax.xml.namespace.QName;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.util.XMLHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** A DOM source node; without a node, an empty document holding only a root element of the given name. */
public class XMLNode implements StructuredNode {
//************************************************************************
  private final Node  node;
//************************************************************************
  public XMLNode(QName name, Node node) throws EpiBaseException {
    if (node == null) {
      Document doc = XMLHelper.newDocument();
      String ns = name.getNamespaceURI(), prefix = name.getPrefix();
      // An empty namespace URI becomes null, which createElementNS takes as no namespace; a prefix
      // is joined to the local part as "p:name".
      doc.appendChild(doc.createElementNS(ns.isEmpty() ? null : ns,
                      prefix.isEmpty() ? name.getLocalPart() : prefix + ":" + name.getLocalPart()));
      node = doc;
    }
    this.node = node;
  }
//************************************************************************
  public Node getNode() {
    return node;
  }
}
