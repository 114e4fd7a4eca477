// Stand-in for the server's message constructors: writes a message's DOM element by element (plain and extended).
package emds.stub;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.util.XMLHelper;
import emds.epi.decl.server.message.ExtendedMessageConstructor;
import emds.epi.decl.server.message.Message;
import emds.mapping.type.BasicNamespaceContext;

import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The root element (when the store was given a root name) is open from the start; content and
 * attributes go to the open element. Names without a prefix take the namespace context's prefix.
 */
public class MessageConstructorStandIn implements ExtendedMessageConstructor {
//****************************************************************************
  private final MessageStoreStandIn store;
  private final Map<String, String> properties;
  private final QualityOfService qos;
  private final Document document;
  private Node open;
  private BasicNamespaceContext namespaces;
  private Message message;
//****************************************************************************
  MessageConstructorStandIn(MessageStoreStandIn store, QName root, Map<String, String> properties, QualityOfService qos)
      throws EpiBaseException {
    this.store = store;
    this.properties = properties;
    this.qos = qos;
    document = XMLHelper.newDocument();
    open = document;
    if (root != null) createElement(root, null);
  }
//****************************************************************************
  @Override
  public void createElement(QName name, Map<QName, String> attributes) {
    Element element = document.createElementNS(uri(name), qualified(name));
    open.appendChild(element);
    open = element;
    if (attributes != null) {
      for (Map.Entry<QName, String> a : attributes.entrySet()) setAttribute(a.getKey(), a.getValue());
    }
  }
//****************************************************************************
  @Override
  public void closeElement() {
    open = open.getParentNode();
  }
  @Override
  public void addContent(String text) {
    open.appendChild(document.createTextNode(text));
  }
//****************************************************************************
  @Override
  public void addCDATASection(String text) {
    open.appendChild(document.createCDATASection(text));
  }
  @Override
  public void setAttribute(QName name, String value) {
    ((Element) open).setAttributeNS(uri(name), qualified(name), value);
  }
//****************************************************************************
  /** A prefixed name takes its namespace from the namespace context. */
  @Override
  public void setAttribute(String name, String value) {
    int colon = name.indexOf(':');
    String uri = colon > 0 && namespaces != null ? namespaces.getNamespaceURI(name.substring(0, colon)) : null;
    if (uri == null) ((Element) open).setAttributeNS(null, name, value);
    else ((Element) open).setAttributeNS(uri, name, value);
  }
//****************************************************************************
  @Override
  public void setNamespaceContext(BasicNamespaceContext context) {
    namespaces = context;
  }
  @Override
  public Message getMessage() {
    if (message == null) message = store.store(document, properties, qos);
    return message;
  }
//****************************************************************************
  @Override
  public void close() {
  }
  private static String uri(QName name) {
    return name.getNamespaceURI().isEmpty() ? null : name.getNamespaceURI();
  }
  private String qualified(QName name) {
    String prefix = name.getPrefix();
    if (prefix.isEmpty() && namespaces != null && uri(name) != null) {
      String real = namespaces.getRealPrefix(name.getNamespaceURI());
      if (real != null) prefix = real;
    }
    return prefix.isEmpty() ? name.getLocalPart() : prefix + ":" + name.getLocalPart();
  }
//****************************************************************************
}
