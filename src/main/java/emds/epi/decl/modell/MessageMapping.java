package emds.epi.decl.modell;

import java.util.ArrayList;
import java.util.List;

import emds.util.type.Parameter;

/**
 * A message mapping of a scenario: from a source message type to a target message type.
 * Its kinds: Java, XSLT, internal (graphical) mappings and mapping scripts.
 */
@SuppressWarnings("rawtypes")
public abstract class MessageMapping extends ScenarioElement {
  private boolean parallelExecution;
  private Reference source;
  private Reference target;
  private List<Parameter> properties = new ArrayList<>();

  protected MessageMapping (String processScenarioID, long id) {
    super(processScenarioID, id);
  }

  @Override
  public String getType () {
    return "MessageMapping";
  }

  @Override
  @SuppressWarnings("unchecked")
  public Reference<MessageMapping> getReference () {
    return super.getReference();
  }

  /** @return true when several instances may run at once; false limits the pool to one */
  public boolean isParallelExecution () {
    return parallelExecution;
  }

  public void setParallelExecution (boolean parallelExecution) {
    this.parallelExecution = parallelExecution;
  }

  /** @return the source message type, or null */
  public Reference getSource () {
    return source;
  }

  public void setSource (Reference<MessageType> source) {
    this.source = source;
  }

  /** @return the target message type, or null */
  public Reference getTarget () {
    return target;
  }

  public void setTarget (Reference<MessageType> target) {
    this.target = target;
  }

  /** @return the mapping's parameters */
  public List<Parameter> getProperties () {
    return properties;
  }

  public void setProperties (List<Parameter> properties) {
    this.properties = properties;
  }
}
