package emds.mapping.proc.target;

import org.w3c.dom.Node;

/**
 * Marks the nodes of a typed target document (whose elements know their schema declaration).
 */
public interface TypedXmlNode extends Node {
}
