package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;

/** Read-only view of a process scenario. */
public interface ProcessScenarioReader {
  /** @return the referenced element, or null when the scenario has none */
  ScenarioElement load (Reference<?> ref) throws EpiBaseException;

  /** @return the local element that the scenario imports for the source element, or null when it imports none */
  <T> Reference<T> resolveImportedElementForSource (Reference<T> source, Class<T> cls) throws EpiBaseException;
}
