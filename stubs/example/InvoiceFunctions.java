// The example scenario's external functions for its internal mapping (in its class path, loaded by its ScenarioClassLoader).
package example;

import java.math.BigDecimal;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class InvoiceFunctions {
//****************************************************************************
  public static String upper(String text) {
    return text.toUpperCase(Locale.ROOT);
  }
//****************************************************************************
  public static BigDecimal amount(int quantity, BigDecimal price) {
    if (quantity <= 0) throw new IllegalArgumentException("quantity must be positive: " + quantity);
    return price.multiply(BigDecimal.valueOf(quantity));
  }
//****************************************************************************
  /** Sum of quantity * price over the order's items that have a positive quantity. */
  public static BigDecimal total(Element order) {
    BigDecimal total = BigDecimal.ZERO;
    NodeList items = order.getElementsByTagNameNS(order.getNamespaceURI(), "item");
    for (int i = 0; i < items.getLength(); i++) {
      Element item = (Element) items.item(i);
      int quantity = Integer.parseInt(text(item, "quantity"));
      if (quantity > 0) total = total.add(amount(quantity, new BigDecimal(text(item, "price"))));
    }
    return total;
  }
//****************************************************************************
  private static String text(Element parent, String name) {
    return parent.getElementsByTagNameNS(parent.getNamespaceURI(), name).item(0).getTextContent().trim();
  }
//****************************************************************************
}
