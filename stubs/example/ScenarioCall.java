// The example scenario's own class (in its class path, loaded by its ScenarioClassLoader): calls the engine as scenario code does.
package example;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.mappingengine.GenericMappingCall;
import emds.epi.impl.mappingengine.lookup.GenericLookupTable;

import java.util.Map;

public class ScenarioCall {
  public static Message map(String id, Map<String, Object> vars) throws EpiBaseException {
    return GenericMappingCall.invoke(ScenarioCall.class, id, vars);
  }
  /** Without an original reference the 3-argument invoke (by id only). */
  public static String lookup(String id, String key, String originalReference) throws EpiBaseException {
    return originalReference == null ? GenericLookupTable.invoke(ScenarioCall.class, id, key)
        : GenericLookupTable.invoke(ScenarioCall.class, id, key, originalReference);
  }
}
