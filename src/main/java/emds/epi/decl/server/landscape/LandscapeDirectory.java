package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;

/** Service "LandscapeDirectory": the connections of the system landscape and its global variables. */
public interface LandscapeDirectory {
  /** @return the connection factory of the referenced landscape entry, as the given type */
  <T> T getConnectionFactory (Reference<?> ref, Class<T> type) throws EpiBaseException;
  /** @return the global variable's value for the scenario, or null when it is not defined */
  String getGlobalVariable (String scenarioId, String name) throws EpiBaseException;
}
