package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;

/** Service "PersistenceService": keeps the deployed process scenarios. */
public interface PersistenceService {
  /** @return the scenario, or null when it is unknown */
  ProcessScenario getProcessScenario (String scenarioId) throws EpiBaseException;
  /** @return a read-only view of the scenario, or null when it is unknown */
  ProcessScenarioReader getProcessScenarioReader (String scenarioId) throws EpiBaseException;
}
