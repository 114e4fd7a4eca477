/*
 * Deep-copies the attributes and child content of a source element into a target element, in one
 * of two modes. In the first, every copied element gets one given namespace and prefix. In the
 * second, each element keeps its own namespace and takes its prefix from a namespace context. The
 * instance method uses the context given at construction and the target's owner document. Both
 * static entry points run the same recursive copy. A typed target node creates each child itself,
 * while other targets get elements created in the document and appended.
 */
package emds.mapping.proc;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.mapping.proc.target.TypedElementNode;
import emds.mapping.type.BasicNamespaceContext;

import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Target navigator over a plain DOM target; copies take the prefixes of the script's namespaces.
 */
public class DomTargetNavigator extends TargetNavigator {
//****************************************************************************
  private static final long serialVersionUID = 1L;
  /**
   * The prefixes that copies made through the instance method take for their namespaces.
   */
  private final BasicNamespaceContext namespaces;
//****************************************************************************
  public DomTargetNavigator(BasicNamespaceContext namespaces) {
    this.namespaces = namespaces;
  }
//****************************************************************************
  public void copyContent(Element target, Element source) throws EpiBaseException {
    copyContent(target.getOwnerDocument(), target, source, namespaces);
  }
//****************************************************************************
  /** Deep copy where every copied element takes the given namespace and prefix. */
  public static void copyContent(Document doc, Element target, Element source, String namespaceURI, String prefix)
  throws EpiBaseException {
    // Passing no context selects the inherit mode inside copy.
    copy(doc, target, source, namespaceURI, prefix, null);
  }
//****************************************************************************
  /** Deep copy where elements keep their namespace and take the context's prefix for it. */
  public static void copyContent(Document doc, Element target, Element source, BasicNamespaceContext namespaces)
  throws EpiBaseException {
    copy(doc, target, source, null, null, namespaces);
  }
//****************************************************************************
  private static void copy(Document doc, Element target, Element source, String inheritUri, String inheritPrefix,
                           BasicNamespaceContext ns) throws EpiBaseException {
    NamedNodeMap attrs = source.getAttributes();
    for (int idx = 0; idx < attrs.getLength(); idx++) {
      Attr attr = (Attr)attrs.item(idx);
      String uri = attr.getNamespaceURI();
      // Nodes created without namespace support have no local name, so their full name is used
      // instead.
      String local = attr.getLocalName() == null ? attr.getName() : attr.getLocalName();
      // Namespace declarations are not copied. The name check also catches xmlns attributes whose
      // namespace URI is null.
      if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(uri) || attr.getName().startsWith("xmlns")) {
        continue;
      }
      // Attributes without a namespace stay unqualified.
      if (uri == null || uri.isEmpty()) {
        target.setAttributeNS(null, local, attr.getValue());
      } else {
        // The context's prefix wins over the source prefix. With source "x:id" in "urn:a" and a
        // context prefix "a", the result is "a:id". In inherit mode there is no context, so
        // attributes keep their source prefix and do not take the inherited one.
        String prefix = ns == null ? null : ns.getRealPrefix(uri);
        target.setAttributeNS(uri, qualify(prefix != null ? prefix : attr.getPrefix(), local), attr.getValue());
      }
    }
    for (Node child = source.getFirstChild(); child != null; child = child.getNextSibling()) {
      switch (child.getNodeType()) {
        case Node.ELEMENT_NODE:
          // In inherit mode every element is moved into inheritUri, whatever its source namespace.
          String uri = ns == null ? inheritUri : child.getNamespaceURI();
          String local = child.getLocalName() == null ? child.getNodeName() : child.getLocalName();
          Element element;
          // A typed node creates the child itself, so it is not appended here.
          if (target instanceof TypedElementNode) {
            element = ((TypedElementNode)target).insertChild(uri, local);
          } else {
            if (uri == null || uri.isEmpty()) {
              element = doc.createElementNS(null, local);
            } else {
              String prefix = ns == null ? inheritPrefix : ns.getRealPrefix(uri);
              // When the context has no prefix for a namespace other than its default, the source
              // prefix is kept. An element in the default namespace stays unprefixed, so "urn:d"
              // as default gives just "local".
              if (prefix == null && ns != null && !uri.equals(ns.getDefaultNamespace())) {
                prefix = child.getPrefix();
              }
              element = doc.createElementNS(uri, qualify(prefix, local));
            }
            target.appendChild(element);
          }
          // The same mode arguments go down the whole subtree, with the new element as the next
          // target.
          copy(doc, element, (Element)child, inheritUri, inheritPrefix, ns);
          break;
        case Node.TEXT_NODE:
          // doc must own target, or appendChild fails under DOM rules. Node types not listed here,
          // such as processing instructions, are dropped.
          target.appendChild(doc.createTextNode(child.getNodeValue()));
          break;
        case Node.CDATA_SECTION_NODE:
          target.appendChild(doc.createCDATASection(child.getNodeValue()));
          break;
        case Node.COMMENT_NODE:
          target.appendChild(doc.createComment(child.getNodeValue()));
          break;
        default:
          break;
      }
    }
  }
//****************************************************************************
  private static String qualify(String prefix, String local) {
    // A null or empty prefix gives the bare name, so ("ns1", "a") gives "ns1:a" and ("", "a")
    // gives "a".
    return prefix == null || prefix.isEmpty() ? local : prefix + ':' + local;
  }
//****************************************************************************
}
