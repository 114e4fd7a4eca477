package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * A class loader that loads the classes of one process scenario.
 */
public abstract class ScenarioClassLoader extends ClassLoader {

  protected ScenarioClassLoader (ClassLoader parent) {
    super(parent);
  }

  /** @return the id of the scenario whose classes this loader loads */
  public abstract String inferScenarioIdentifier () throws EpiBaseException;
}
