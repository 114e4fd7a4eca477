package emds.epi.impl.processengine.xpath;

import java.math.BigDecimal;
import java.util.List;

import org.jaxen.Navigator;
import org.jaxen.function.StringFunction;

/**
 * Exact numeric values of node sets (the string-value of the first node, as XPath number() reads it).
 */
public class JaxenHelper {
//****************************************************************************
  /** @return the decimal value, or null if the text is no number */
  public static BigDecimal decimalValueOf(List<?> nodes, Navigator nav) {
    try {
      return new BigDecimal(StringFunction.evaluate(nodes, nav).trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }
//****************************************************************************
  /** @return the integral value, or null if the text is no number, has a fraction or exceeds long */
  public static Long integralValueOf(List<?> nodes, Navigator nav) {
    BigDecimal value = decimalValueOf(nodes, nav);
    try {
      return value == null ? null : value.longValueExact();
    } catch (ArithmeticException e) {
      return null;
    }
  }
//****************************************************************************
}
