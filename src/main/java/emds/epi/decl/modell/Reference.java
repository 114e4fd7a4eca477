package emds.epi.decl.modell;

/**
 * Points at one element of a process scenario: scenario id, element type name and element id.
 * Two references are equal when all three are equal. Made by ReferenceFactory.
 */
public final class Reference<T> {
  private final String processScenarioID;
  private final String typeName;
  private final String id;

  Reference (String processScenarioID, String typeName, String id) {
    this.processScenarioID = processScenarioID;
    this.typeName = typeName;
    this.id = id;
  }

  public String getProcessScenarioID () {
    return processScenarioID;
  }

  public String getTypeName () {
    return typeName;
  }

  public String getId () {
    return id;
  }

  /** @return "{scenarioId}typeName/id" */
  public String getQualifiedName () {
    return "{" + processScenarioID + "}" + typeName + "/" + id;
  }

  @Override
  public boolean equals (Object o) {
    if (!(o instanceof Reference)) return false;
    Reference<?> r = (Reference<?>) o;
    return java.util.Objects.equals(processScenarioID, r.processScenarioID) && java.util.Objects.equals(typeName, r.typeName)
        && java.util.Objects.equals(id, r.id);
  }

  @Override
  public int hashCode () {
    return java.util.Objects.hash(processScenarioID, typeName, id);
  }

  @Override
  public String toString () {
    return getQualifiedName();
  }
}
