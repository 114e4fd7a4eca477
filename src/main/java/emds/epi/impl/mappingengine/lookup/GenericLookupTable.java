package emds.epi.impl.mappingengine.lookup;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.LookupTable;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ScenarioClassLoader;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.mapping.LookupTableHandler;
import emds.epi.decl.server.mapping.MappingEngine;
import emds.util.LocalizedStringRepository;

import javax.xml.namespace.QName;

/**
 * This is a POJO used as a runtime component invoked by a
 * <code>Transform</code> adapter.
 * <p/>
 * The purpose of this class is a thin wrapper around the
 * <code>MappingEngine</code> and the <code>LookupTableHandler</code>
 * pool. All executions will be rerouted to the right instance and method
 * on that instance.
 * <pre>
 * Warning: Don't change the signature of this method!
 * Otherwise per scenario plugins won't work anymore!!
 * </pre>
 */
public class GenericLookupTable {

    /**
     * <p>
     * 	Invoke lookup table based translation given an id and an entry key. It is important
     * 	that the caller indicates itself in order for the generic lookup table to be able
     * 	to find the appropriate handler.
     * </p>
     *
     * <p>
     * 	<b>NOTE:</b> Don't use this method for imported elements
     * </p>
     *
     * @param callerClass class from which the call is being executed.
     * @param id of the lookup table to be used.
     * @param key the term to be converted under the given lookup table.
     * @return the converted term according to the lookup table.
     * @throws EpiBaseException whenever something goes wrong during conversion.
     */
    public static String invoke (Class<?> callerClass, String id, String key) throws EpiBaseException {
        // The scenario comes from the caller's class loader. A caller that was not loaded by a
        // ScenarioClassLoader gets a TechnicalException before any lookup.
        Reference<LookupTable> lookupTable = null;
        LookupTableHandler handler = null;

        // Queries the mapping engine
        MappingEngine mappingEngine = (MappingEngine) ServiceRegistry.getServiceInstance("MappingService", MappingEngine.class);

        // Obtains a lookup table reference
        ClassLoader classLoader = callerClass.getClassLoader();
        ScenarioClassLoader archClassLoader = null;
        if (! (classLoader instanceof ScenarioClassLoader)) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_obtain_scenario_identifier"), false);
        }
        archClassLoader = (ScenarioClassLoader) classLoader;
        // The reference is built from scenario identifier, element type "LookupTable" and the
        // given id. Imported elements are not resolved here.
        lookupTable = ReferenceFactory.createReferenceFromParameters(archClassLoader.inferScenarioIdentifier(), "LookupTable", id, LookupTable.class);

        // Retrieves the lookup table handler
        handler = mappingEngine.getLookupTableHandler(lookupTable);

        // Invokes the lookup and returns
        return handler.lookup(key);

    }

    /**
     * <p>
     * 	Invokes lookup table based translation. This method will attempt to infer the lookup table handler.
     * </p>
     *
     * <p>
     * 	If the original reference is given and does not contain the scenario identifier, this method will
     *  first attempt to resolve it as an imported element. If no handler is found that way, or otherwise,
     *  the lookup table is resolved by its id within the scenario.
     * </p>
     *
     * @param callerClass class from which the call is being executed.
     * @param id of the lookup table to be used.
     * @param key the term to be converted under the given lookup table.
     * @param originalReference the original reference on the design time side.
     * @return the converted term according to the lookup table.
     * @throws EpiBaseException whenever something goes wrong during conversion.
     */
    public static String invoke (Class<?> callerClass, String id, String key, String originalReference) throws EpiBaseException {

        // Same class loader rule as the three-argument invoke: the caller must come from a
        // ScenarioClassLoader.
        ClassLoader classLoader = callerClass.getClassLoader();
        ScenarioClassLoader archClassLoader = null;
        String scenarioIdentifier = null;
        LookupTableHandler handler = null;

        if (! (classLoader instanceof ScenarioClassLoader)) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_obtain_scenario_identifier"), false);
        }
        archClassLoader = (ScenarioClassLoader) classLoader;
        scenarioIdentifier = archClassLoader.inferScenarioIdentifier();

        // A null reference, or one that contains the scenario identifier anywhere as a substring,
        // is treated as local and resolved by id only. Otherwise the import mapping is tried first
        // and the id is the fallback.
        if ((originalReference == null ||  originalReference.contains(scenarioIdentifier))) {
            // try to infer directly
            handler = inferHandlerForScenarioElement(scenarioIdentifier, id);
        } else {
            if (handler == null) {
                handler = inferImportedElement(scenarioIdentifier, originalReference);
            }
            // Fallback for an original reference that the scenario has no import mapping for.
            if (handler == null) {
                handler = inferHandlerForScenarioElement(scenarioIdentifier, id);
            }
        }

        // The message carries both inputs. A null originalReference appears as "null".
        if (handler == null) {
            StringBuffer lookupInvocation = new StringBuffer();
            lookupInvocation.append("id: ");
            lookupInvocation.append(id);
            lookupInvocation.append(", originalReference: ");
            lookupInvocation.append(originalReference);
            throw new TechnicalException("Failed to infer a lookup table handler for the given parameters. " + lookupInvocation.toString(), false);
        } else {
            // Invoke lookup
            return handler.lookup(key);
        }

    }

    /**
     * Attempts to obtain a lookup table handler whose identifier matches the id reference.
     *
     * @param scenarioIdentifier identifier of the process scenario.
     * @param id of the requested lookup table.
     * @return a suitable lookup table handler whose id matches the reference provided.
     * @throws EpiBaseException whenever something goes wrong during conversion.
     */
    private static LookupTableHandler inferHandlerForScenarioElement (String scenarioIdentifier, String id) throws EpiBaseException {

        // Resolves a lookup table by id inside the given scenario, without consulting import
        // mappings.
        Reference<LookupTable> lookupTable = null;
        MappingEngine mappingEngine = (MappingEngine) ServiceRegistry.getServiceInstance("MappingService", MappingEngine.class);

        // Obtains a lookup table reference
        lookupTable = ReferenceFactory.createReferenceFromParameters(scenarioIdentifier, "LookupTable", id, LookupTable.class);

        // Retrieves the lookup table handler
        return mappingEngine.getLookupTableHandler(lookupTable);

    }

    /**
     * <p>
     *  Given an external element, attempts to resolve it to a lookup table local to the provided scenario identifier.
     * </p>
     *
     * <p>
     *  It must be highlighted that this method will not distinguish between lookup and pcf table references.
     * </p>
     *
     * @param scenarioIdentifier identifier of the process scenario.
     * @param sourceReference the original reference of the lookup table on the design time side.
     * @return a suitable lookup table handler for the imported element or null when it cannot be resolved.
     * @throws EpiBaseException whenever something goes wrong during conversion.
     */
    @SuppressWarnings("unchecked")
    private static LookupTableHandler inferImportedElement (String scenarioIdentifier, String sourceReference) throws EpiBaseException {

        MappingEngine mappingEngine = (MappingEngine) ServiceRegistry.getServiceInstance("MappingService", MappingEngine.class);

        // Queries the persistence service
        PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
        ProcessScenarioReader processScenario = persistenceService.getProcessScenario(scenarioIdentifier);

        // Perform the entry by reference lookup
        Reference<LookupTable> lookupTableRefSource = null;
        Reference<LookupTable> lookupTableRefTarget = null;

        processScenario = persistenceService.getProcessScenario(scenarioIdentifier);
        // QName.valueOf accepts "{namespace}localPart" or a bare local part, so the design time
        // reference must be in that form.
        lookupTableRefSource = ReferenceFactory.createReferenceFromQName(QName.valueOf(sourceReference), LookupTable.class);
        lookupTableRefTarget = processScenario.resolveImportedElementForSource(lookupTableRefSource, LookupTable.class);

        // Null tells the caller to fall back to resolving by id.
        if (lookupTableRefTarget == null) {
            return null;
        } else {
            return mappingEngine.getLookupTableHandler(lookupTableRefTarget);
        }

    }
}
