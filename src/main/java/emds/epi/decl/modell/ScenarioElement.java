package emds.epi.decl.modell;

import java.util.List;

/**
 * An element of a process scenario, named by the scenario's id, its type name and its id.
 */
public abstract class ScenarioElement {
  private final String processScenarioID;
  private final long id;
  private String name;

  protected ScenarioElement (String processScenarioID, long id) {
    this.processScenarioID = processScenarioID;
    this.id = id;
  }

  public String getProcessScenarioID () {
    return processScenarioID;
  }

  public long getId () {
    return id;
  }

  public String getName () {
    return name;
  }

  public void setName (String name) {
    this.name = name;
  }

  /** @return the element type name, e.g. "MessageMapping" */
  public abstract String getType ();

  @SuppressWarnings("rawtypes")
  public Reference getReference () {
    return new Reference<Object>(processScenarioID, getType(), String.valueOf(id));
  }

  /** Adds the references of the elements this element uses to the list. */
  public void getReferenceElements (ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
  }
}
