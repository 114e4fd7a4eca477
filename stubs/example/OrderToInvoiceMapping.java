// The example scenario's Java mapping (in its class path, loaded by its ScenarioClassLoader): order -> invoice.
package example;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.ExternalJavaMapping;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.mappingengine.MessageContextVariable;

import java.math.BigDecimal;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Copies customer, country and carrier (those present), makes a line per item (amount = quantity *
 * price) and the total. The invoice's currency is the run's variable CURRENCY, else the order's.
 */
public class OrderToInvoiceMapping implements ExternalJavaMapping {
//****************************************************************************
  private QName target;
//****************************************************************************
  @Override
  public void setMessageTypes(QName source, QName target) {
    this.target = target;
  }
//****************************************************************************
  @Override
  public Message executeMessageMapping(Message input) throws EpiBaseException {
    try {
      Element order = ((DOMRepresentation) input.getContent(DOMRepresentation.class)).getDocument().getDocumentElement();
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      Document doc = factory.newDocumentBuilder().newDocument();
      Element invoice = (Element) doc.appendChild(doc.createElementNS(target.getNamespaceURI(), target.getLocalPart()));
      invoice.setAttributeNS(null, "order", order.getAttribute("id"));
      Object currency = MessageContextVariable.getVariable("CURRENCY");
      invoice.setAttributeNS(null, "currency", currency != null ? currency.toString() : text(order, "currency"));
      for (String name : new String[] { "customer", "country", "carrier" }) {
        if (text(order, name) != null) add(invoice, name, text(order, name));
      }
      BigDecimal total = BigDecimal.ZERO;
      NodeList items = order.getElementsByTagNameNS(order.getNamespaceURI(), "item");
      for (int i = 0; i < items.getLength(); i++) {
        Element item = (Element) items.item(i);
        BigDecimal amount = new BigDecimal(text(item, "price")).multiply(new BigDecimal(text(item, "quantity")));
        Element line = add(invoice, "line", null);
        add(line, "description", text(item, "quantity") + " x " + text(item, "article"));
        add(line, "amount", amount.toPlainString());
        total = total.add(amount);
      }
      add(invoice, "total", total.toPlainString());
      MessageStore store = (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
      MessageDOMBuilder builder = store.getMessageBuilder(target, null, MessageDOMBuilder.class, false);
      builder.buildMessageContentFromDOMSource(doc);
      return builder.getMessage();
    } catch (EpiBaseException e) {
      throw e;
    } catch (Exception e) {
      throw new TechnicalException("Order to invoice failed: " + e, e, false);
    }
  }
//****************************************************************************
  private static String text(Element parent, String name) {
    NodeList nodes = parent.getElementsByTagNameNS(parent.getNamespaceURI(), name);
    return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
  }

  private Element add(Element parent, String name, String text) {
    Element child = (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(target.getNamespaceURI(), name));
    if (text != null) child.setTextContent(text);
    return child;
  }
//****************************************************************************
}
