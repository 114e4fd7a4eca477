package emds.mapping.proc;

/**
 * Base of the mappings written in a procedural language; holds helpers that generated scripts call.
 */
public abstract class ProceduralMapping {
//****************************************************************************
  /** @return the XPath string value of the node set */
  public String asString(NodeSet nodes) {
    return nodes.asString();
  }
//****************************************************************************
}
