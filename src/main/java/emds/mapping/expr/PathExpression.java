package emds.mapping.expr;

import java.util.List;
import java.util.Map;

import org.jaxen.JaxenException;
import org.jaxen.SimpleNamespaceContext;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Node;

/** An XPath expression over the source; `$name` reads the mapping's variables. */
public class PathExpression implements Expression {
//************************************************************************
  private final DOMXPath path;
//************************************************************************
  public PathExpression(String text, Map<String, String> namespaces) throws JaxenException {
    path = new DOMXPath(text);
    path.setNamespaceContext(new SimpleNamespaceContext(namespaces));
  }
//************************************************************************
  public Object evaluate(Node node, MappingContext context) throws JaxenException {
    // a mapping instance and its context belong to one handler, so the path is not shared between runs
    path.setVariableContext(context);
    return path.evaluate(node);
  }
//************************************************************************
  public List<?> select(Node node, MappingContext context) throws JaxenException {
    path.setVariableContext(context);
    return path.selectNodes(node);
  }
}
