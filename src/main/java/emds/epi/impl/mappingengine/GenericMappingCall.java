/*
 * Runs a message mapping on behalf of code whose class was loaded by a scenario class loader,
 * taking the scenario from that loader. invoke gets the scenario identifier from the caller's
 * ScenarioClassLoader. It then picks an ExecutableMapping, either by resolving an imported
 * reference through the process scenario or by building a local reference from id. It runs that
 * mapping on the input parameters wrapped in LocalVars and releases the mapping reference once the
 * run ends. No state is kept between calls; each helper looks up the MappingService from
 * ServiceRegistry itself.
 */
package emds.epi.impl.mappingengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageMapping;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ScenarioClassLoader;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.mapping.ExecutableMapping;
import emds.epi.decl.server.mapping.MappingEngine;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.processengine.LocalVars;
import emds.mapping.ValidationType;
import emds.util.LocalizedStringRepository;

import java.util.Map;

import javax.xml.namespace.QName;

public class GenericMappingCall {
	
	/**
	 * Passes a null originalReference, so the lookup always goes straight to the local mapping
	 * named by id.
	 */
	public static Message invoke(Class<?> callerClass, String id, Map<String, Object> inputParams) throws EpiBaseException {
		return invoke(callerClass, id, inputParams, null);
	}
	
	
	/**
	 * Precondition: callerClass must have been loaded by a ScenarioClassLoader, otherwise a
	 * TechnicalException is thrown before any mapping is looked up.
	 */
	public static Message invoke(Class<?> callerClass, String id, Map<String, Object> inputParams, String originalReference) throws EpiBaseException { 

		ClassLoader classLoader = callerClass.getClassLoader();
		ScenarioClassLoader archClassLoader=null;  
		String scenarioIdentifier=null;
		ExecutableMapping execMapping = null;
		MappingEngine mappingEngine = (MappingEngine) ServiceRegistry.
			      getServiceInstance("MappingService", MappingEngine.class);
		
		
		if( !(classLoader instanceof ScenarioClassLoader) ) { 
			throw new TechnicalException(LocalizedStringRepository.get(
				"exception.failed_to_obtain_scenario_identifier"), false);
		}
		
		// derive some parameters
		archClassLoader = (ScenarioClassLoader) classLoader;
		// The scenario identifier is the only context taken from the caller; both lookup paths
		// below are scoped by it.
		scenarioIdentifier = archClassLoader.inferScenarioIdentifier();  
		
		// A reference whose text does not contain the current scenario identifier is treated as
		// imported; for example, reference "{scenB}Map1" seen from scenario "scenA" is resolved
		// through scenA's imports first. When that yields nothing, the local id is tried instead.
		if ((originalReference != null) && (!originalReference.contains(scenarioIdentifier))) {
			if (execMapping == null) {
				execMapping = inferImportedMapping(scenarioIdentifier, originalReference);
			}
			if (execMapping == null) {
				execMapping = inferLocalMapping(scenarioIdentifier, id);
			}
		} else {
			execMapping = inferLocalMapping(scenarioIdentifier, id);
		}
		
		// Both lookups can return null, so the id and the reference are put in the exception text.
		if( execMapping == null) { 
			StringBuffer errorMessage = new StringBuffer();
			errorMessage.append("id: ");
			errorMessage.append(id);
			errorMessage.append(", originalReference: ");
			errorMessage.append(originalReference);
			
			throw new TechnicalException("Failed to infer a lookup table handler for the given parameters. " + errorMessage.toString(), false); 
		}
		
		// Runs with optimizeForMassData false and no target validation; the finally block returns
		// the exclusive reference to the engine even when the mapping throws.
		try {
			return execMapping.processMapping(new LocalVars(inputParams), false, ValidationType.NO);
		} finally {
			mappingEngine.releaseMappingReference(execMapping);
		}	
		
	}
	
	/**
	 * Builds a reference from the scenario identifier, the element kind "MessageMapping" and id,
	 * then asks the engine for an exclusive handle, passing 10000.
	 */
	private static ExecutableMapping inferLocalMapping(String scenarioIdentifier, String id) throws EpiBaseException {
		   
		Reference<MessageMapping> mappingRef = null;
		
		MappingEngine mappingEngine = (MappingEngine) ServiceRegistry.
					      getServiceInstance("MappingService", MappingEngine.class);
		
		mappingRef = ReferenceFactory.createReferenceFromParameters(scenarioIdentifier, "MessageMapping", id, MessageMapping.class); 
		
		return mappingEngine.getExclusiveMappingReference(mappingRef, 10000);
	}
	
	
	/**
	 * sourceReference is parsed with QName.valueOf, so it is read as "{namespace}localPart" or a
	 * bare local part. A null return means the scenario has no import for that source, which lets
	 * invoke fall back to the local id.
	 */
	private static ExecutableMapping inferImportedMapping(String scenarioIdentifier, String sourceReference) throws EpiBaseException {
		   
		MappingEngine mappingEngine = (MappingEngine) ServiceRegistry.
			      getServiceInstance("MappingService", MappingEngine.class);
		
		PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
		ProcessScenarioReader processScenario = persistenceService.getProcessScenario(scenarioIdentifier);
		
		Reference<MessageMapping> mappingRefSource = null;
		Reference<MessageMapping> mappingRefTarget = null;
		
		processScenario = persistenceService.getProcessScenario(scenarioIdentifier);
		mappingRefSource = ReferenceFactory.createReferenceFromQName (QName.valueOf(sourceReference), MessageMapping.class);
		
		
		// The scenario maps the foreign source reference to its own imported copy of the mapping.
		mappingRefTarget = processScenario.resolveImportedElementForSource(mappingRefSource, MessageMapping.class);
		if (mappingRefTarget == null) {
			return null;
		}
		
		return mappingEngine.getExclusiveMappingReference(mappingRefTarget, 10000);
	}


}
