package emds.mapping.proc;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jaxen.UnsupportedAxisException;
import org.jaxen.dom.DocumentNavigator;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Navigator over the target document of a mapping script; node sets selected with it may be changed.
 */
public abstract class TargetNavigator extends DocumentNavigator {
//****************************************************************************
  private static final long serialVersionUID = 1L;
//****************************************************************************
  /** @return the child elements with the local name and namespace (null and "" both mean none) */
  public Iterator<Element> getChildAxisIterator(Object contextNode, String localName, String namespacePrefix,
                                                String namespaceURI) throws UnsupportedAxisException {
    String uri = namespaceURI == null ? "" : namespaceURI;
    List<Element> result = new ArrayList<Element>();
    for (Node child = ((Node)contextNode).getFirstChild(); child != null; child = child.getNextSibling()) {
      String childUri = child.getNamespaceURI() == null ? "" : child.getNamespaceURI();
      String childName = child.getLocalName() == null ? child.getNodeName() : child.getLocalName();
      if (child instanceof Element && uri.equals(childUri) && localName.equals(childName)) {
        result.add((Element)child);
      }
    }
    return result.iterator();
  }
//****************************************************************************
  /** Copies the source element's attributes and content, deeply, into the (emptied) target. */
  public abstract void copyContent(Element target, Element source) throws EpiBaseException;
//****************************************************************************
}
