package emds.mapping.data;

import org.w3c.dom.Node;

/** Source content of an internal mapping: the node its XPath expressions start from. */
public interface StructuredNode {
  Node getNode();
}
