// Stand-in for the server's configuration element: one element of a configuration XML file.
package emds.stub;

import emds.epi.decl.server.baseservices.ConfigurationElement;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlConfiguration implements ConfigurationElement {
//****************************************************************************
  private final Element element;
  public XmlConfiguration(Element element) {
    this.element = element;
  }
  /** The file's root element. */
  public static XmlConfiguration read(File file) throws Exception {
    return new XmlConfiguration(MessageStoreStandIn.parse(file).getDocumentElement());
  }
//****************************************************************************
  @Override
  public ConfigurationElement getChild(String name) {
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && name.equals(n.getLocalName())) return new XmlConfiguration((Element) n);
    }
    return null;
  }
//****************************************************************************
  @Override
  public String getAttribute(String name) {
    return element.hasAttribute(name) ? element.getAttribute(name) : null;
  }
}
