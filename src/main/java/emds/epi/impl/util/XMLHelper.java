package emds.epi.impl.util;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.util.OrchestraFactoryLoader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM and XML text helpers.
 */
public class XMLHelper {
//****************************************************************************
  private static Pattern encodingDecl = Pattern.compile("^\\s*<\\?xml[^>]*?\\sencoding\\s*=\\s*[\"']([^\"']+)[\"']");
//****************************************************************************
  /** @return the encoding named in the XML declaration of the text, else defaultEncoding */
  public static String inferEncoding(String xmlText, String defaultEncoding) {
    Matcher matcher = encodingDecl.matcher(xmlText);
    return matcher.find() ? matcher.group(1) : defaultEncoding;
  }
//****************************************************************************
  /** @return a new empty namespace-aware document */
  public static Document newDocument() throws EpiBaseException {
    try {
      DocumentBuilderFactory factory = OrchestraFactoryLoader.newXMLDocumentBuilderFactory();
      factory.setNamespaceAware(true);
      return factory.newDocumentBuilder().newDocument();
    } catch (ParserConfigurationException e) {
      throw new TechnicalException(e, false);
    }
  }
//****************************************************************************
  /** @return namespace, local name and prefix of the element */
  public static QName getQName(Element element) {
    String localName = element.getLocalName();
    if (localName == null) {
      // element made without namespaces
      return new QName(element.getTagName());
    }
    String prefix = element.getPrefix();
    return new QName(element.getNamespaceURI(), localName, prefix == null ? "" : prefix);
  }
//****************************************************************************
  /** @return the first child element of that name (namespace and local name), or null */
  public static Element getFirstChildElement(Element parent, QName name) {
    return nextElement(parent.getFirstChild(), name);
  }
//****************************************************************************
  /** @return the next sibling element of that name, or null */
  public static Element getNextSiblingElement(Element current, QName name) {
    return nextElement(current.getNextSibling(), name);
  }
//****************************************************************************
  private static Element nextElement(Node node, QName name) {
    for (; node != null; node = node.getNextSibling()) {
      if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(getQName((Element)node))) {
        return (Element)node;
      }
    }
    return null;
  }
//****************************************************************************
}
