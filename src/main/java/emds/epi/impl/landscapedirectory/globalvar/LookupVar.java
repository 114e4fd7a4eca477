/*
 * Reads a scenario's global variable through the LandscapeDirectory service taken from the service
 * registry. A missing service and an undefined variable both become a ConfigurationException, so a
 * returned value is never null.
 */
package emds.epi.impl.landscapedirectory.globalvar;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.LandscapeDirectory;

/**
 * Global variables of a scenario, held by the landscape directory.
 */
public class LookupVar {
//****************************************************************************
  public static String getValue(String name, String scenarioId) throws EpiBaseException {
    LandscapeDirectory landscape = (LandscapeDirectory) ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
    if (landscape == null) {
      throw new ConfigurationException("No landscape directory for global variable " + name);
    }
    // The directory takes the scenario first and the name second, the reverse of getValue's own
    // parameter order.
    String value = landscape.getGlobalVariable(scenarioId, name);
    if (value == null) {
      throw new ConfigurationException("Global variable " + name + " is not defined in scenario " + scenarioId);
    }
    return value;
  }
//****************************************************************************
}
