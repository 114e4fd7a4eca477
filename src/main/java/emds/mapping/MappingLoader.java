/*
 * Extends the definition reader with a lookup of the scenario by id through the persistence
 * service and a second way of resolving external functions. createInstance runs the two reading
 * steps in their required order. It then asks the function loader, by signature, for each call the
 * class loader left unresolved, so an unknown function fails at load time rather than during a
 * run.
 */
package emds.mapping;

import javax.xml.stream.XMLStreamReader;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.FunctionLoader;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.mapping.expr.Expression;
import emds.mapping.expr.ExternalFunctionCall;
import emds.mapping.expr.MappingContext;

/** Loads an internal mapping definition of a deployed scenario for execution. */
public class MappingLoader extends MappingConstructor {
//************************************************************************
  private final FunctionLoader functions;
//************************************************************************
  public MappingLoader(String scenarioId, XMLStreamReader reader, ClassLoader loader, FunctionLoader functions) throws EpiBaseException {
    // The scenario is fetched before the reader is used, so the type lookups of
    // createMappingInstance find its message types.
    super(reader, loader, ((PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class))
                              .getProcessScenario(scenarioId));
    this.functions = functions;
  }
//************************************************************************
  /** Reads the whole definition; a function that neither the class loader nor the function loader knows is an error. */
  public ExecutableMapping createInstance() throws Exception {
    ExecutableMapping mapping = createMappingInstance();
    readGraph();
    for (Expression e : getAllExpressions()) {
      // Calls already resolved through the class loader are kept; the function loader is consulted
      // only for the rest.
      if (e instanceof ExternalFunctionCall && ((ExternalFunctionCall) e).getFunction() == null) {
        ExternalFunctionCall call = (ExternalFunctionCall) e;
        call.setFunction(functions.getFunction(call.getSignature()));
        if (call.getFunction() == null) {
          throw new ConfigurationException("Unknown external function: " + call.getSignature());
        }
      }
    }
    return mapping;
  }
//************************************************************************
  public MappingContext newContext() {
    return new MappingContext();
  }
}
