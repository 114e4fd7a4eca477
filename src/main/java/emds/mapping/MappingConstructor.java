/*
 * Reads an internal mapping definition from a StAX reader element by element and builds the
 * ExecutableMapping. createMappingInstance reads the root and resolves the source and target types
 * from the scenario; readGraph must follow to read the parameters and template steps. child and
 * end drive all navigation and keep a stack of namespace scopes, one per open element, against
 * which XPath expressions and prefixed names are resolved. Every expression created is also
 * collected in a list, so a caller can post-process them, for example to resolve functions the
 * class loader did not find. Element definitions become ElementStep objects; attribute, call and
 * assign definitions become lambda steps.
 */
package emds.mapping;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ScenarioElement;
import emds.mapping.ExecutableMapping.ElementStep;
import emds.mapping.ExecutableMapping.Step;
import emds.mapping.expr.Expression;
import emds.mapping.expr.ExternalFunctionCall;
import emds.mapping.expr.MappingContext;
import emds.mapping.expr.PathExpression;
import emds.mapping.type.RootElementDef;
import emds.util.type.ArgumentTypes;
import emds.util.type.BaseType;
import emds.util.type.Parameter;
import emds.util.type.SimpleTypes;

/**
 * Reads an internal mapping definition (see README, "Internal mapping definitions") into an
 * ExecutableMapping and the expressions it holds. Functions are resolved through the class loader.
 */
public class MappingConstructor {
//************************************************************************
  private final XMLStreamReader              reader;
  private final ClassLoader                  loader;
  private final ProcessScenario              scenario;
  private final List<Expression>             expressions = new ArrayList<Expression>();
  /**
   * The bottom entry is the empty scope pushed by the constructor; child pushes a copy extended by
   * an element's declarations and pops it when that element ends.
   */
  private final Deque<Map<String, String>>   namespaces  = new ArrayDeque<Map<String, String>>();
  /**
   * Set by createMappingInstance; readGraph adds to it, so createMappingInstance must run first.
   */
  private ExecutableMapping                  mapping;
//************************************************************************
  public MappingConstructor(XMLStreamReader reader, ClassLoader loader, ProcessScenario scenario) {
    this.reader = reader;
    this.loader = loader;
    this.scenario = scenario;
    namespaces.push(new HashMap<String, String>());
  }
//************************************************************************
  /** Reads the root element and creates the mapping for its source (and target) message type. */
  public ExecutableMapping createMappingInstance() throws Exception {
    // The first tag read must be the mapping root; anything else is rejected with the reader's
    // line number.
    if (!child() || !reader.getLocalName().equals("mapping")) {
      throw error("<mapping> expected");
    }
    String target = attr("target", false);
    // Source is required and target optional; a mapping without target runs without validation.
    mapping = new ExecutableMapping(type(attr("source", true)), target == null ? null : type(target));
    return mapping;
  }
//************************************************************************
  /** The type tree of the scenario's message type with this id or name. */
  private RootElementDef type(String type) throws Exception {
    for (ScenarioElement e : scenario.getElements()) {
      // Matches either the element's name or its id as text, so "42" finds the message type with
      // id 42; the first match in the scenario's order wins.
      if (e instanceof MessageType && (type.equals(e.getName()) || type.equals(String.valueOf(e.getId())))) {
        return ((MessageType) e).getContentTree(scenario);
      }
    }
    throw error("Unknown message type " + type);
  }
//************************************************************************
  /** Reads the parameters and the template. */
  public void readGraph() throws Exception {
    // child returns false at the mapping end tag, which ends the loop; parameters and steps may be
    // interleaved in any order.
    while (child()) {
      if (reader.getLocalName().equals("parameter")) {
        mapping.getVarDefs().add(parameter());
      } else {
        mapping.getTemplate().add(step());
      }
    }
  }
//************************************************************************
  public List<Expression> getAllExpressions() {
    return expressions;
  }
//************************************************************************
  private Parameter parameter() throws Exception {
    String name = attr("name", true), type = attr("type", false), usage = attr("usage", false);
    // No type means string; "message" is handled before the simple types are looked up.
    BaseType baseType = "message".equals(type) ? ArgumentTypes.MESSAGE : SimpleTypes.getType(type == null ? "string" : type);
    if (baseType == null) {
      throw error("Unknown parameter type " + type);
    }
    // usage is upper-cased before valueOf, so "output" names OUTPUT; an unknown usage makes
    // valueOf throw IllegalArgumentException.
    Parameter p = new Parameter(name, Parameter.UsagePattern.valueOf(usage == null ? "INPUT" : usage.toUpperCase()),
                                baseType, null, false);
    // A parameter element may have no children; end consumes its end tag.
    end();
    return p;
  }
//************************************************************************
  private Step step() throws Exception {
    switch (reader.getLocalName()) {
      case "element":
        // Element names take the default namespace; a skip value other than exactly "true" leaves
        // skipping off.
        ElementStep element = new ElementStep(name(true), (PathExpression) path(attr("foreach", false)),
                                              "true".equals(attr("skip", false)));
        Expression text = path(attr("value", false));
        // The value text is added as the first content step, so it is written before the output of
        // any nested steps.
        if (text != null) {
          element.content.add((node, ctx, out) -> out.text(MappingContext.text(text.evaluate(node, ctx))));
        }
        // The loop ends by consuming this element's end tag; attribute children here become the
        // element's own attributes, which are evaluated before it is opened.
        while (child()) {
          if (reader.getLocalName().equals("attribute")) {
            element.attrNames.add(name(false));
            element.attrValues.add(value());
          } else {
            element.content.add(step());
          }
        }
        return element;
      case "attribute":
        // Reached only for an attribute at template top level, since an attribute child of an
        // element is taken by the loop above. Its step sets the attribute on whatever element is
        // open when it runs, which at top level is the target root.
        QName name = name(false);
        Expression value = value();
        // The value is evaluated on each run at the current source node and reduced to its XPath
        // string-value.
        return (node, ctx, out) -> out.attribute(name, MappingContext.text(value.evaluate(node, ctx)));
      case "call":
        Expression call = call();
        return (node, ctx, out) -> out.text(MappingContext.text(call.evaluate(node, ctx)));
      case "assign":
        String parameter = attr("parameter", true);
        Expression assigned = value();
        // Assigns the raw result; MappingContext.assign converts it to the parameter's type.
        return (node, ctx, out) -> ctx.assign(parameter, assigned.evaluate(node, ctx));
      default:
        throw error("Unknown element <" + reader.getLocalName() + ">");
    }
  }
//************************************************************************
  /** The value of the current element: its `value` path, or one <call> child. */
  private Expression value() throws Exception {
    // A value attribute wins; a <call> child is then not read, and end rejects it as unexpected.
    Expression value = path(attr("value", false));
    if (value == null) {
      if (!child() || !reader.getLocalName().equals("call")) {
        throw error("value attribute or <call> expected");
      }
      value = call();
    }
    // Consumes the current element's end tag, so the element may hold at most the one <call>.
    end();
    return value;
  }
//************************************************************************
  private Expression call() throws Exception {
    String signature = attr("signature", true);
    List<Expression> args = new ArrayList<Expression>();
    // Arguments keep document order, which must match the parameter order of the signature.
    while (child()) {
      if (!reader.getLocalName().equals("arg")) {
        throw error("<arg> expected");
      }
      args.add(value());
    }
    // The class loader is tried here; an unresolved call stays in expressions with a null
    // function, for the caller to resolve.
    ExternalFunctionCall call = new ExternalFunctionCall(signature, args, loader);
    expressions.add(call);
    return call;
  }
//************************************************************************
  private Expression path(String text) throws ConfigurationException {
    if (text == null) {
      return null;
    }
    try {
      // Prefixes in the path are resolved against the scope of the element being read.
      PathExpression path = new PathExpression(text, namespaces.peek());
      expressions.add(path);
      return path;
    } catch (Exception e) {
      throw error("Invalid XPath " + text + ": " + e.getMessage());
    }
  }
//************************************************************************
  /** A prefixed name from the `name` attribute; unprefixed element names take the default namespace. */
  private QName name(boolean element) throws ConfigurationException {
    String name = attr("name", true);
    int colon = name.indexOf(':');
    String prefix = colon < 0 ? "" : name.substring(0, colon);
    // Unprefixed attributes get no namespace, while unprefixed elements look up the default
    // namespace under key "". With no default declared, "order" gives QName("", "order", "").
    String uri = prefix.isEmpty() && !element ? null : namespaces.peek().get(prefix);
    if (uri == null && !prefix.isEmpty()) {
      throw error("Unbound prefix in " + name);
    }
    // With no colon, colon is -1 and substring(0) keeps the whole name as the local part.
    return new QName(uri == null ? "" : uri, name.substring(colon + 1), prefix);
  }
//************************************************************************
  private String attr(String name, boolean required) throws ConfigurationException {
    // A null namespace URI makes StAX match the attribute by local name only.
    String value = reader.getAttributeValue(null, name);
    if (value == null && required) {
      throw error("Attribute " + name + " missing on <" + reader.getLocalName() + ">");
    }
    return value;
  }
//************************************************************************
  /** Moves to the next child element (true, its namespaces in scope) or past the current element's end (false). */
  private boolean child() throws XMLStreamException {
    // nextTag skips whitespace and comments but fails on other text, so definition elements may
    // not contain text content.
    if (reader.nextTag() == XMLStreamConstants.END_ELEMENT) {
      namespaces.pop();
      return false;
    }
    // Copying the parent scope keeps outer bindings visible and lets this element's declarations
    // override them only within it.
    Map<String, String> scope = new HashMap<String, String>(namespaces.peek());
    for (int i = 0; i < reader.getNamespaceCount(); i++) {
      String prefix = reader.getNamespacePrefix(i);
      // A default namespace declaration reports a null prefix; it is stored under "", where name
      // looks it up.
      scope.put(prefix == null ? "" : prefix, reader.getNamespaceURI(i));
    }
    namespaces.push(scope);
    return true;
  }
//************************************************************************
  private void end() throws Exception {
    // Any child left here means the element holds more than the definition allows.
    if (child()) {
      throw error("Unexpected <" + reader.getLocalName() + ">");
    }
  }
//************************************************************************
  private ConfigurationException error(String text) {
    // The line number is the reader's current position, normally at the element at fault.
    return new ConfigurationException(text + " (mapping definition line " + reader.getLocation().getLineNumber() + ")");
  }
}
