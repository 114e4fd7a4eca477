package emds.util.xpath;

import org.jaxen.Context;
import org.jaxen.ContextSupport;
import org.jaxen.FunctionContext;
import org.jaxen.NamespaceContext;
import org.jaxen.Navigator;
import org.jaxen.VariableContext;
import org.jaxen.XPathFunctionContext;
import org.jaxen.util.SingletonList;

/**
 * XPath evaluation support of a mapping script: its variables, functions and namespaces, and the
 * navigator that is set before each selection (so one instance serves one selection at a time).
 */
public class JaxenContext extends ContextSupport {
//****************************************************************************
  private static final long serialVersionUID = 1L;
  private transient Navigator navigator;
//****************************************************************************
  public JaxenContext(VariableContext variables, FunctionContext functions, NamespaceContext namespaces) {
    super(namespaces, functions != null ? functions : XPathFunctionContext.getInstance(), variables, null);
  }
//****************************************************************************
  public void setNavigator(Navigator navigator) {
    this.navigator = navigator;
  }
//****************************************************************************
  @Override
  public Navigator getNavigator() {
    return navigator;
  }
//****************************************************************************
  /** @return an evaluation context on this support with the node as context node */
  public Context contextFor(Object node) {
    Context context = new Context(this);
    context.setNodeSet(new SingletonList(node));
    return context;
  }
//****************************************************************************
}
