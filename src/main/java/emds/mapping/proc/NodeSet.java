/*
 * Holds a list of DOM nodes together with the Jaxen navigator that selected them. XPath string and
 * number conversions therefore read the nodes through that same navigator. Whether the set may be
 * assigned to depends only on the navigator's type.
 */
package emds.mapping.proc;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jaxen.Navigator;
import org.jaxen.dom.DocumentNavigator;
import org.jaxen.function.NumberFunction;
import org.jaxen.function.StringFunction;
import org.w3c.dom.Node;

/**
 * Nodes selected by a mapping script, with the navigator they were selected with. Only sets from
 * a target navigator may be changed.
 */
public class NodeSet implements Iterable<Node> {
//****************************************************************************
  public static final NodeSet EMPTY_SET = new NodeSet(Collections.<Node>emptyList(), DocumentNavigator.getInstance());
//****************************************************************************
  private final List<Node> nodes;
  /**
   * Decides how the nodes read as string and number, and whether the set is assignable.
   */
  private final Navigator navigator;
//****************************************************************************
  public NodeSet(List<Node> nodes, Navigator navigator) {
    // The list is kept without copying, so later changes to it show in the set.
    this.nodes = nodes;
    this.navigator = navigator;
  }
//****************************************************************************
  public int size() {
    return nodes.size();
  }
//****************************************************************************
  public boolean isEmpty() {
    return nodes.isEmpty();
  }
//****************************************************************************
  /** @return the first node, or null when empty */
  public Node getFirstNode() {
    // Returns null for an empty set, so callers must check before using the node.
    return nodes.isEmpty() ? null : nodes.get(0);
  }
//****************************************************************************
  public boolean isAssignable() {
    // Only a TargetNavigator or one of its subclasses, such as DomTargetNavigator, makes the set
    // assignable.
    return navigator instanceof TargetNavigator;
  }
//****************************************************************************
  public List<Node> getNodeList() {
    // This is the stored list itself, so edits made through it change the set.
    return nodes;
  }
//****************************************************************************
  public Navigator getNavigator() {
    return navigator;
  }
//****************************************************************************
  /** @return the XPath string() value */
  public String asString() {
    // Per XPath string(), this is the string value of the first node, or an empty string for an
    // empty set.
    return StringFunction.evaluate(nodes, navigator);
  }
//****************************************************************************
  /** @return the XPath number() value (NaN when empty) */
  public Double asDouble() {
    // Converts the string value as XPath number() does, so non-numeric text also gives NaN.
    return NumberFunction.evaluate(nodes, navigator);
  }
//****************************************************************************
  public Iterator<Node> iterator() {
    return nodes.iterator();
  }
//****************************************************************************
}
