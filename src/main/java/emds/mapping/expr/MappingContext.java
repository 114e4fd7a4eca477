/*
 * Holds the state of one mapping run and serves as the jaxen variable context for its XPath
 * expressions. A caller sets the parameter definitions, fills the values with initialize and may
 * turn on progress tracking. After the run it reads the error or transaction message, and
 * clearVariables then resets everything and closes the message contents opened on the way. During
 * a run ElementStep pairs enter and leave to keep a stack of target names and source nodes, skip
 * appends failing records to a message created on first use, and fail turns the open stack into an
 * error message. The static helpers convert XPath results to text and to Java argument types.
 */
package emds.mapping.expr;

import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.jaxen.UnresolvableException;
import org.jaxen.VariableContext;
import org.jaxen.dom.DocumentNavigator;
import org.jaxen.function.StringFunction;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.XMLNode;
import emds.util.LogHelper;
import emds.util.type.Parameter;
import emds.util.type.SimpleType;

/**
 * Run state of an internal mapping: its variables, the progress (target path and source node) that
 * an error message reports, the error message a failure leaves and the records that repeated
 * elements skipped.
 */
public class MappingContext implements VariableContext {
//************************************************************************
  private List<Parameter>                varDefs = new ArrayList<Parameter>();
  /**
   * Keyed by parameter name; a key present with a null value still counts as a known variable for
   * XPath.
   */
  private final Map<String, Object>      values  = new HashMap<String, Object>();
  /**
   * Every DOM content opened for a variable or a source is kept here until clearVariables closes
   * it.
   */
  private final List<DOMRepresentation>  opened  = new ArrayList<DOMRepresentation>();
  /**
   * Null switches tracking off; enter and leave then record nothing, and depth reports 0.
   */
  private List<Object[]>                 progress;      // {target name, source node} per open element
  /**
   * Open constructor of the skipped-records message; null until the first skip and again after
   * finishRun.
   */
  private MessageConstructor             skipped;
  private Message                        errorMessage;
  private Message                        transactionMessage;
//************************************************************************
  public void setVarDefs(List<Parameter> varDefs) {
    this.varDefs = varDefs;
  }
//************************************************************************
  /** Takes the INPUT and IN_OUT values from the caller's variables; OUTPUT ones start as null. */
  public void initialize(VariableContainer vars) throws EpiBaseException {
    // Values from an earlier run are dropped first, so only the current parameters are defined.
    values.clear();
    for (Parameter p : varDefs) {
      // OUTPUT parameters are put with null, so they are defined for XPath and read as the empty
      // string before any assignment.
      values.put(p.getName(), p.getUsagePattern() == Parameter.UsagePattern.OUTPUT ? null : vars.getVariable(p.getName()));
    }
  }
//************************************************************************
  /** Starts recording where the run is, for the error message of a failure. */
  public void activateProgressHandler() {
    progress = new ArrayList<Object[]>();
  }
//************************************************************************
  /** @return the message's DOM content as source node, or null when it has none */
  public StructuredNode getOrOpenContent(Message message) throws Exception {
    DOMRepresentation dom = (DOMRepresentation) message.getContent(DOMRepresentation.class);
    if (dom == null) {
      return null;
    }
    // Registered even when the document turns out null, so clearVariables still closes it.
    opened.add(dom);
    Document doc = dom.getDocument();
    // With a document given, XMLNode does not use the name, and the document itself becomes the
    // source node.
    return doc == null ? null : new XMLNode(message.getMessageType(), doc);
  }
//************************************************************************
  public Object getValue(String name) {
    return values.get(name);
  }
//************************************************************************
  /** Assigns a value to a parameter, converted to its simple type. */
  public void assign(String name, Object value) throws Exception {
    for (Parameter p : varDefs) {
      if (p.getName().equals(name)) {
        // Simple types are cast from the XPath string-value, so a node list becomes the text of
        // its first node before the cast; other types keep the raw value.
        values.put(name, p.getType() instanceof SimpleType ? ((SimpleType) p.getType()).cast(text(value)) : value);
        return;
      }
    }
    // Only declared parameters can be assigned; a name missing from varDefs fails the step.
    throw new UnresolvableException("Unknown parameter " + name);
  }
//************************************************************************
  public Object getVariableValue(String namespaceURI, String prefix, String localName) throws UnresolvableException {
    // Only the local name is matched; a prefix or namespace in $p:name is ignored.
    if (!values.containsKey(localName)) {
      throw new UnresolvableException("Unknown variable $" + localName);
    }
    Object value = values.get(localName);
    if (value instanceof Message) {
      try {
        // A Message variable is exposed as its document, so $msg/order navigates into the content.
        StructuredNode content = getOrOpenContent((Message) value);
        if (content != null) return content.getNode();
      } catch (Exception e) {
        LogHelper.logError("MappingContext: failed to open $" + localName, e);
      }
      throw new UnresolvableException("Variable $" + localName + " holds no structured message");
    }
    // XPath numbers are doubles, so any Number is widened: an Integer 5 becomes 5.0.
    if (value instanceof Number) return ((Number) value).doubleValue();
    // A null, such as an unassigned OUTPUT parameter, reads as the empty string.
    if (value == null) return "";
    return value instanceof Boolean || value instanceof Node || value instanceof List ? value : value.toString();
  }
//************************************************************************
  public int depth() {
    return progress == null ? 0 : progress.size();
  }
//************************************************************************
  /** Records that the run writes the target element at the source node; returns the depth before. */
  public int enter(String target, Node source) {
    int depth = depth();
    // With entries order and item, enter("line", n) returns 2 and leaves three entries; leave(2)
    // then trims back to order and item.
    if (progress != null) progress.add(new Object[] {target, source});
    return depth;
  }
//************************************************************************
  /** Drops the progress entries from the given depth on. */
  public void leave(int depth) {
    // Clears every entry from index depth on, including entries that nested elements left behind
    // when they threw.
    if (progress != null) progress.subList(depth, progress.size()).clear();
  }
//************************************************************************
  /** Adds a record that a repeated element skipped on error to the transaction message. */
  public void skip(Node record, Exception e) throws EpiBaseException {
    if (skipped == null) {
      // The message is created on the first skipped record only, so a run without skips yields no
      // transaction message.
      skipped = newMessage("skippedRecords");
    }
    Map<QName, String> attrs = new HashMap<QName, String>();
    // The unprefixed QName puts the error attribute in no namespace.
    attrs.put(new QName("error"), describe(e));
    skipped.createElement(new QName("record"), attrs);
    // The record is copied as it stands in the source, not as the failed target output.
    copy(skipped, record);
    skipped.closeElement();
  }
//************************************************************************
  /** Ends a successful run: the skipped records become the transaction message. */
  public void finishRun() throws EpiBaseException {
    // Called after a successful run only; after a failed run the skipped message is left to
    // clearVariables, which closes it without publishing it.
    if (skipped != null) {
      // The message is taken before the constructor is closed, so it stays available through
      // getTransactionMessage.
      transactionMessage = skipped.getMessage();
      skipped.close();
      skipped = null;
    }
  }
//************************************************************************
  /** Leaves an error message naming the fault, the target path and the source node. */
  public void fail(Exception e) {
    MessageConstructor c = null;
    try {
      c = newMessage("mappingError");
      element(c, "text", describe(e));
      // Without progress tracking, or at depth 0, the error message holds only the text.
      if (progress != null && !progress.isEmpty()) {
        StringBuilder target = new StringBuilder();
        for (Object[] step : progress) {
          // Joins the open target names, so entries order and item give "/order/item".
          target.append('/').append(step[0]);
        }
        element(c, "target", target.toString());
        // The source is the node of the innermost open element, the one being written when the run
        // failed.
        element(c, "source", path((Node) progress.get(progress.size() - 1)[1]));
      }
      // Set only when the whole message was built; a failure while building it is logged and
      // leaves the previous value.
      errorMessage = c.getMessage();
    } catch (Exception x) {
      LogHelper.logError("MappingContext: failed to create the error message", x);
    } finally {
      // Runs on both paths, so the constructor is closed even when building stopped halfway.
      close(c);
    }
  }
//************************************************************************
  public Message getErrorMessage() {
    return errorMessage;
  }
//************************************************************************
  public Message getTransactionMessage() {
    return transactionMessage;
  }
//************************************************************************
  /** Forgets the run: variables, progress, messages, and closes the opened contents. */
  public void clearVariables() {
    values.clear();
    for (DOMRepresentation dom : opened) {
      try {
        // A failure closing one content is logged, and the rest are still closed.
        dom.close();
      } catch (Exception e) {
        LogHelper.logError("MappingContext: failed to close content", e);
      }
    }
    opened.clear();
    close(skipped);
    skipped = null;
    progress = null;
    errorMessage = null;
    transactionMessage = null;
  }
//************************************************************************
  /** XPath string-value of a result; other objects by toString. */
  public static String text(Object value) {
    if (value == null) return "";
    if (value instanceof List || value instanceof Node || value instanceof Double || value instanceof Boolean) {
      // XPath string conversion: a node list gives the text of its first node, or "" when empty; a
      // Double 3.0 gives "3"; a Boolean gives "true" or "false".
      return StringFunction.evaluate(value, DocumentNavigator.getInstance());
    }
    return value.toString();
  }
//************************************************************************
  /** Converts a value to a parameter type: nodes as they are, else from its text by valueOf(String) or a String constructor. */
  public static Object convert(Object value, Class<?> type) throws Exception {
    // A value already of the parameter type passes unchanged.
    if (type.isInstance(value)) return value;
    if (Node.class.isAssignableFrom(type)) {
      // A node parameter takes the first node of a non-empty list; any other value gives null.
      return value instanceof List && !((List<?>) value).isEmpty() ? ((List<?>) value).get(0) : null;
    }
    String text = text(value);
    // Covers String and its supertypes, such as Object and CharSequence.
    if (type.isAssignableFrom(String.class)) return text;
    // Primitive types are wrapped first, so for an int parameter Integer.valueOf("42") is used.
    Class<?> boxed = MethodType.methodType(type).wrap().returnType();
    try {
      return boxed.getMethod("valueOf", String.class).invoke(null, text.trim());
    } catch (NoSuchMethodException e) {
      // For types without valueOf(String), such as BigDecimal, the String constructor is used.
      return boxed.getConstructor(String.class).newInstance(text.trim());
    }
  }
//************************************************************************
  private static MessageConstructor newMessage(String root) throws EpiBaseException {
    MessageStore store = (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
    // Each message is built with a root element of the given name, in no namespace.
    return store.<MessageConstructor> getMessageBuilder(new QName(root), null, MessageConstructor.class, false);
  }
//************************************************************************
  private static void element(MessageConstructor c, String name, String text) throws EpiBaseException {
    c.createElement(new QName(name), null);
    c.addContent(text);
    c.closeElement();
  }
//************************************************************************
  private static void close(MessageConstructor c) {
    try {
      if (c != null) c.close();
    } catch (Exception e) {
      LogHelper.logError("MappingContext: failed to close a message constructor", e);
    }
  }
//************************************************************************
  private static String describe(Throwable e) {
    while (e.getCause() != null && e.getMessage() == null) e = e.getCause();
    // The loop above walks down the causes while the message is null, so a wrapper without a
    // message reports its cause's message; toString is the last resort.
    return e.getMessage() != null ? e.getMessage() : e.toString();
  }
//************************************************************************
  /** Path of a source node, e.g. /order/item[2]. */
  private static String path(Node node) {
    if (node == null || node instanceof Document) return "/";
    if (node instanceof Attr) return path(((Attr) node).getOwnerElement()) + "/@" + node.getNodeName();
    // Counts the preceding siblings with the same node name, so the second item under order gives
    // "/order[1]/item[2]".
    int pos = 1;
    for (Node n = node.getPreviousSibling(); n != null; n = n.getPreviousSibling()) {
      if (n.getNodeName().equals(node.getNodeName())) pos++;
    }
    String parent = path(node.getParentNode());
    // The document's "/" is not repeated, so paths start with a single slash.
    return (parent.equals("/") ? "" : parent) + "/" + node.getNodeName() + "[" + pos + "]";
  }
//************************************************************************
  /** Copies a source node with its attributes and content into the constructor. */
  private static void copy(MessageConstructor c, Node node) throws EpiBaseException {
    if (node instanceof Element) {
      Map<QName, String> attrs = new HashMap<QName, String>();
      NamedNodeMap list = node.getAttributes();
      for (int i = 0; i < list.getLength(); i++) {
        Node a = list.item(i);
        // Namespace declaration attributes are left out; only ordinary attributes are copied.
        if (!"http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI())) attrs.put(qname(a), a.getNodeValue());
      }
      c.createElement(qname(node), attrs);
      // Children are copied recursively in document order; comments and processing instructions
      // match no branch and are dropped.
      for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) copy(c, n);
      c.closeElement();
    } else if (node instanceof Document) {
      copy(c, ((Document) node).getDocumentElement());
    } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE
               || node instanceof Attr) {
      c.addContent(node.getNodeValue());
    }
  }
//************************************************************************
  private static QName qname(Node n) {
    // DOM level 1 nodes have no local name, so the node name stands in.
    String local = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    return new QName(n.getNamespaceURI() == null ? "" : n.getNamespaceURI(), local, n.getPrefix() == null ? "" : n.getPrefix());
  }
}
