/*
 * Runs an internal mapping by walking its template of Step objects over a source DOM node and
 * sending every write to an Out. An Out either forwards the writes to a MessageConstructor or
 * records them. ElementStep is the only Step declared here: it opens a target element, evaluates
 * its attributes, runs its nested steps at the same or a selected source node and closes it,
 * reporting each element it enters and leaves to the MappingContext. With validation on, execute
 * records the writes, rebuilds them as a DOM under the target root, validates it and only then
 * replays it into the real constructor. A skipping ElementStep uses the same record-and-replay
 * mode for each record, so a failing record leaves no partial output.
 */
package emds.mapping;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.MessageConstructor;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.XMLNode;
import emds.mapping.expr.Expression;
import emds.mapping.expr.MappingContext;
import emds.mapping.expr.PathExpression;
import emds.mapping.type.RootElementDef;
import emds.util.type.Parameter;

/**
 * An internal mapping read from its definition: parameters and a template of the target root's
 * content, written through a MessageConstructor whose root element is already open.
 */
public class ExecutableMapping {
//************************************************************************
  /** One part of the template, run at a source node. */
  public interface Step {
    /**
     * Implementations write through out rather than a constructor, so the same step works whether
     * its output is recorded or written directly.
     */
    void run(Node node, MappingContext context, Out out) throws Exception;
  }
//************************************************************************
  private final RootElementDef  source;
  private final RootElementDef  target;
  /**
   * getVarDefs and getMappingParameters both hand out this same live list, which
   * MappingConstructor fills while reading the definition.
   */
  private final List<Parameter> parameters = new ArrayList<Parameter>();
  /**
   * Top-level steps, run in list order at the source root node.
   */
  private final List<Step>      template   = new ArrayList<Step>();
//************************************************************************
  /** @param target the target type that a run with validation checks against, or null */
  public ExecutableMapping(RootElementDef source, RootElementDef target) {
    this.source = source;
    this.target = target;
  }
//************************************************************************
  public RootElementDef getSource() {
    return source;
  }
//************************************************************************
  public List<Parameter> getVarDefs() {
    return parameters;
  }
//************************************************************************
  public List<Parameter> getMappingParameters() {
    return parameters;
  }
//************************************************************************
  public List<Step> getTemplate() {
    return template;
  }
//************************************************************************
  /**
   * Writes the target; with a validation level above 0 and a target type, the result is checked
   * against the type before it is written. A failure leaves an error message in the context.
   */
  public void execute(StructuredNode root, MappingContext context, MessageConstructor out, int validationLevel) throws Exception {
    try {
      // Without a target type there is nothing to check against, so a positive level alone does
      // not switch validation on.
      boolean validate = validationLevel > 0 && target != null;
      // A null constructor makes Out record instead of write, so nothing reaches out before
      // validation has passed.
      Out result = new Out(validate ? null : out);
      for (Step step : template) {
        step.run(root.getNode(), context, result);
      }
      if (validate) {
        // The recorded writes are rebuilt as a DOM whose root element carries the target type's
        // root name, since the template writes only that root's content.
        new DomTreeValidator(target.getName(), new NodeTypeCreationInfo(null, target, validationLevel))
            .validate(result.document(target.getName()));
        // Reached only after validate returns; a validation failure throws past this line and the
        // constructor receives none of the content.
        result.replay(new Out(out));
      }
      // Reached only on success, so skipped records become the transaction message only for a
      // complete run.
      context.finishRun();
    } catch (Exception e) {
      // The error message is built from the progress entries still open at the failure, and the
      // exception is then rethrown unchanged to the caller.
      context.fail(e);
      throw e;
    }
  }
//************************************************************************
  /** Writes to the constructor, or records the writes (constructor null) to replay them later. */
  public static final class Out {
    private final MessageConstructor constructor;
    /**
     * The length of each recorded array encodes its kind: 0 is close, 1 is text, 2 is open with a
     * name and attribute map, 3 is attribute with name, value and an unused null. document and
     * replay decode by length alone, so a new kind of write needs a distinct length.
     */
    private final List<Object[]>     buffer = new ArrayList<Object[]>();

    Out(MessageConstructor constructor) {
      this.constructor = constructor;
    }

    void open(QName name, Map<QName, String> attrs) throws EpiBaseException {
      if (constructor == null) buffer.add(new Object[] {name, attrs}); else constructor.createElement(name, attrs);
    }

    void text(String text) throws EpiBaseException {
      if (constructor == null) buffer.add(new Object[] {text}); else constructor.addContent(text);
    }

    void close() throws EpiBaseException {
      if (constructor == null) buffer.add(new Object[0]); else constructor.closeElement();
    }

    void attribute(QName name, String value) throws EpiBaseException {
      // The trailing null only makes the array length 3, which marks an attribute and keeps it
      // apart from a two-slot open.
      if (constructor == null) buffer.add(new Object[] {name, value, null}); else constructor.setAttribute(name, value);
    }

    /** The recorded writes as a document under the given root. */
    @SuppressWarnings("unchecked")
    Document document(QName root) throws Exception {
      // XMLNode without a node creates a Document holding just the root element, so the buffered
      // content is appended inside that root.
      Document doc = (Document) new XMLNode(root, null).getNode();
      Node open = doc.getDocumentElement();
      for (Object[] op : buffer) {
        if (op.length == 0) {
          // A close moves back to the parent; balanced open and close pairs return to the root
          // element at the end.
          open = open.getParentNode();
        } else if (op.length == 1) {
          open.appendChild(doc.createTextNode((String) op[0]));
        } else if (op.length == 2) {
          QName name = (QName) op[0];
          Element element = doc.createElementNS(uri(name), qualified(name));
          // The new element becomes the insertion point for the following text, attribute and
          // child writes until its close.
          open = open.appendChild(element);
          if (op[1] != null) {
            for (Map.Entry<QName, String> a : ((Map<QName, String>) op[1]).entrySet()) {
              element.setAttributeNS(uri(a.getKey()), qualified(a.getKey()), a.getValue());
            }
          }
        } else {
          ((Element) open).setAttributeNS(uri((QName) op[0]), qualified((QName) op[0]), (String) op[1]);
        }
      }
      return doc;
    }

    private static String uri(QName name) {
      // createElementNS and setAttributeNS take null for no namespace, so the empty URI of an
      // unqualified QName is mapped to null.
      return name.getNamespaceURI().isEmpty() ? null : name.getNamespaceURI();
    }

    private static String qualified(QName name) {
      // Builds the DOM qualified name: prefix p with local part order gives "p:order", and no
      // prefix gives "order". ElementStep also uses it for progress names.
      return name.getPrefix().isEmpty() ? name.getLocalPart() : name.getPrefix() + ":" + name.getLocalPart();
    }

    @SuppressWarnings("unchecked")
    void replay(Out to) throws EpiBaseException {
      for (Object[] op : buffer) {
        switch (op.length) {
          case 0: to.close(); break;
          case 1: to.text((String) op[0]); break;
          case 2: to.open((QName) op[0], (Map<QName, String>) op[1]); break;
          default: to.attribute((QName) op[0], (String) op[1]);
        }
      }
    }
  }
//************************************************************************
  /** A target element, written once at the current node or once per node that `foreach` selects. */
  public static final class ElementStep implements Step {
    private final QName           name;
    private final PathExpression  foreach;
    /**
     * When true, a record whose output fails is dropped and reported through the context instead
     * of failing the whole run.
     */
    private final boolean         skip;
    /**
     * attrNames and attrValues are parallel lists: the value at index i is evaluated for the name
     * at index i.
     */
    final List<QName>             attrNames  = new ArrayList<QName>();
    final List<Expression>        attrValues = new ArrayList<Expression>();
    /**
     * These steps run after the element is opened, at the same source node as the element; a value
     * attribute from the definition becomes the first of them.
     */
    final List<Step>              content    = new ArrayList<Step>();

    public ElementStep(QName name, PathExpression foreach, boolean skip) {
      this.name = name;
      this.foreach = foreach;
      this.skip = skip;
    }

    public void run(Node node, MappingContext context, Out out) throws Exception {
      if (foreach == null) {
        write(node, context, out);
        return;
      }
      // Each selected record becomes the source node of its own element; the cast assumes the path
      // selects nodes.
      for (Object record : foreach.select(node, context)) {
        if (!skip) {
          write((Node) record, context, out);
          continue;
        }
        // a skipping element writes each record only when the record succeeded
        Out buffer = new Out(null);
        // The depth is taken before writing, so a failure can drop the progress entries of this
        // element and of any nested ones whose leave was never reached.
        int depth = context.depth();
        try {
          write((Node) record, context, buffer);
          // Reached only when the whole record was written, so the target receives either a
          // complete element or nothing.
          buffer.replay(out);
        } catch (Exception e) {
          context.leave(depth);
          // The error is recorded with a copy of the failing source record, and the loop goes on
          // with the next record.
          context.skip((Node) record, e);
        }
      }
    }

    private void write(Node node, MappingContext context, Out out) throws Exception {
      // The entry made here names this target element and source node in any error message until
      // leave removes it.
      int depth = context.enter(Out.qualified(name), node);
      Map<QName, String> attrs = null;
      if (!attrNames.isEmpty()) {
        attrs = new LinkedHashMap<QName, String>();
        for (int i = 0; i < attrNames.size(); i++) {
          // Attribute values are evaluated at the element's source node before the element is
          // opened, in definition order kept by the LinkedHashMap, so an evaluation failure
          // happens before anything of the element is written.
          attrs.put(attrNames.get(i), MappingContext.text(attrValues.get(i).evaluate(node, context)));
        }
      }
      out.open(name, attrs);
      for (Step step : content) {
        step.run(node, context, out);
      }
      out.close();
      // Not reached when a step throws; the caller then either reports the progress as it stands
      // or, for a skipping element, trims it.
      context.leave(depth);
    }
  }
}
