package emds.mapping.expr;

import org.w3c.dom.Node;

/** A value in an internal mapping definition, evaluated at a source node. */
public interface Expression {
  /** @return an XPath result (String, Double, Boolean, List of nodes) or a function's result */
  Object evaluate(Node node, MappingContext context) throws Exception;
}
