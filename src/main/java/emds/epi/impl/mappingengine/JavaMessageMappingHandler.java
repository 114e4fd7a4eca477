/*
 * Wraps a user-supplied Java class, loaded from a scenario JAR, as an ExecutableMapping. The
 * constructor loads and instantiates the class through the ArchiveService class loader. It also
 * resolves the root names of the source and target message types and keeps the target type's
 * schema bytes. processMapping prepares the message context, hands the "MSG" variable to the
 * transformer and, unless validation is NO, checks the resulting DOM against a schema Validator.
 * That Validator is compiled on first use and then cached in the instance. The MessageBuilder
 * variant of processMapping is not supported and always throws.
 */
package emds.epi.impl.mappingengine;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.JavaMessageMapping;
import emds.epi.decl.modell.MessageMapping;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.schema.ScenarioSchemaResolver;
import emds.epi.decl.server.baseservices.ArchiveService;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.mapping.ExecutableMapping;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.ExternalJavaMapping;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.mapping.ValidationType;
import emds.util.LocalizedStringRepository;
import emds.util.OrchestraFactoryLoader;
import emds.util.type.Parameter;

import java.io.ByteArrayInputStream;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

public class JavaMessageMappingHandler implements ExecutableMapping {

	/**
	 * Created once by reflection in the constructor and reused for every call on this handler.
	 */
	private ExternalJavaMapping messageTransformer;
	private Reference<MessageMapping> mappingReference;
	private QName sourceTypeName;
	private QName targetTypeName;
	/**
	 * Raw content of the target message type; it stays null when the mapping has no target, and
	 * then any validating call fails in getValidator.
	 */
	private byte[] targetTypDef;

	/**
	 * Filled lazily by getValidator and reused by later validating calls on this instance.
	 */
	private Validator validator = null;
	

	@Override
	public Reference<MessageMapping> getReference() {
		return mappingReference;
	}

	/**
	 * Any failure while loading, instantiating or reading the types is wrapped in a
	 * ConfigurationException. This includes a ClassCastException when the main class is not an
	 * ExternalJavaMapping.
	 */
	public JavaMessageMappingHandler(JavaMessageMapping messageMapping) throws EpiBaseException {
		ClassLoader classLoader = null;
		this.mappingReference = messageMapping.getReference();
		try {
			ArchiveService archiveService = (ArchiveService) ServiceRegistry.getServiceInstance("ArchiveService", ArchiveService.class);
			classLoader = archiveService.getClassLoaderFromJar(messageMapping.getProcessScenarioID(), messageMapping.getJARFile());
			// newInstance requires the main class to have an accessible no-argument constructor.
			this.messageTransformer = (ExternalJavaMapping) classLoader.loadClass(messageMapping.getMainClass()).newInstance();
			
			PersistenceService persistenceService =  (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
			ProcessScenarioReader processScenario = persistenceService.getProcessScenarioReader(messageMapping.getProcessScenarioID());
			
			Reference<MessageType> sourceTypeRef = messageMapping.getSource();
			// Without a source type, sourceTypeName stays null and is passed on as null.
			if (sourceTypeRef != null) {
				sourceTypeName = ((MessageType) processScenario.load(sourceTypeRef)).getMessageTypeRootName();
			}
			
			Reference<MessageType> targetTypeRef = messageMapping.getTarget();
			
			if (targetTypeRef != null) {
				MessageType targetType = (MessageType) processScenario.load(targetTypeRef);
				targetTypeName = targetType.getMessageTypeRootName();
				targetTypDef = targetType.getContentBytes(); 
			}
			
			// Called after both names are resolved, so the transformer receives both at once;
			// either may be null.
			this.messageTransformer.setMessageTypes(sourceTypeName, targetTypeName);
			
		} catch (Exception e) {
			throw new ConfigurationException(e);
		} 
	}
	
	/**
	 * Builds the validator once and caches it. The target schema is compiled from targetTypDef,
	 * and the scenario resolves any schemas it references. A mapping without a target type has
	 * nothing to validate against, which is a configuration error.
	 */
	private Validator getValidator() throws EpiBaseException {
		// Checked before the cache, so a mapping without a target type fails on every validating
		// call, not just the first.
		if (this.targetTypDef == null) {
			throw new ConfigurationException(LocalizedStringRepository.get("exception.invalid_target_type"));
		}
		if (this.validator == null) {
			try {
				PersistenceService persistenceService =  (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
				ProcessScenarioReader scenario = persistenceService.getProcessScenarioReader(mappingReference.getProcessScenarioID());
				SchemaFactory schemaFactory = OrchestraFactoryLoader.newXMLSchemaFactory();
				ScenarioSchemaResolver resourceResolver = new ScenarioSchemaResolver(scenario);
				// Lets imports and includes in the target schema be loaded from the scenario
				// rather than from the file system.
				schemaFactory.setResourceResolver(resourceResolver);
				StreamSource schemaSource = new StreamSource(new ByteArrayInputStream(this.targetTypDef));
				Schema schema = schemaFactory.newSchema(schemaSource);
				this.validator = schema.newValidator();
			} catch (SAXException e) {
				throw new ConfigurationException(LocalizedStringRepository.get("exception.invalid_target_type"), e);
			}
		}
		return this.validator;
	}
	
	@Override
	public Message processMapping(VariableContainer localVars,
			boolean optimizeForMassData, ValidationType targetValidation)
			throws EpiBaseException {
		// The message context is set up for this scenario before the transformer runs.
		MessageContextVariable.prepareMapping(getReference().getProcessScenarioID(), localVars);
		// Only the variable named "MSG" is passed to the transformer; other variables in localVars
		// reach it only through the prepared context.
		Message result = this.messageTransformer.executeMessageMapping((Message)localVars.getVariable("MSG"));
		// Every validation type other than NO leads to the same full schema check; the level is
		// not distinguished here.
		if (targetValidation != ValidationType.NO) {
			Validator validator = getValidator();
			try {
				DOMRepresentation domRep = (DOMRepresentation) result.getContent(DOMRepresentation.class);
				validator.validate(new DOMSource(domRep.getDocument()));
			} catch (SAXException e) {
				throw new TechnicalException(LocalizedStringRepository.get(
						"exception.invalid_mapping_result"), e, false);
			} catch (Exception e) {
				throw new TechnicalException(LocalizedStringRepository.get(
						"exception.validation_failed"), e, false);
			}
		}
		return result;
	}
	
	public void processMapping(VariableContainer data,
			MessageBuilder extMessageBuilder, ValidationType targetValidation)
			throws EpiBaseException {
		throw new ConfigurationException(LocalizedStringRepository.get(
				"exception.operation_not_supported"));
	}

	/**
	 * The result is returned directly rather than written into the variable container.
	 */
	public boolean useVariableContainerForReturn() {
		return false;
	}

	public boolean canSupportOutputVariables() {
		return false;
	}

	/**
	 * No parameter list is exposed for Java mappings.
	 */
	public List<Parameter> getParameters() {
		return null;
	}

	public boolean supportsWriteThrough() {
		return false;
	}

}
