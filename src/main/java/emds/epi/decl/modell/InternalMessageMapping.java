package emds.epi.decl.modell;

/**
 * An internal (graphical) mapping, kept as a mapping definition document.
 */
public class InternalMessageMapping extends MessageMapping {
  private byte[] mappingDefinition;

  public InternalMessageMapping (String processScenarioID, long id) {
    super(processScenarioID, id);
  }

  /** @param copy true for a copy that the caller may change, false for the kept bytes */
  public byte[] getMappingDefinition (boolean copy) {
    return copy && mappingDefinition != null ? mappingDefinition.clone() : mappingDefinition;
  }

  public void setMappingDefinition (byte[] mappingDefinition) {
    this.mappingDefinition = mappingDefinition;
  }
}
