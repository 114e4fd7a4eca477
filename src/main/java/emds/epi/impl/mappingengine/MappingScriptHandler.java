/*
 * Runs a mapping script compiled once into a ProcedureMapping. The constructor compiles the
 * script, looks up the scenario reader and remembers the script's first OUTPUT message parameter.
 * processMapping initializes the procedure with the variable values, executes it and copies its
 * results back into the container. It calls releaseAll exactly once on each path through these
 * steps. It then reads the first output message from the container and, when asked, validates it
 * with a DomTreeValidator built on the first validating call.
 */
package emds.epi.impl.mappingengine;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageMapping;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.mapping.ExecutableMapping;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.mapping.DomTreeValidator;
import emds.mapping.NodeTypeCreationInfo;
import emds.mapping.ValidationType;
import emds.mapping.proc.MappingScript;
import emds.mapping.proc.ProcedureBuilder;
import emds.mapping.proc.ProcedureMapping;
import emds.mapping.proc.ScriptCompiler;
import emds.mapping.type.RootElementDef;
import emds.util.LocalizedStringRepository;
import emds.util.type.Parameter;

import java.util.List;

public class MappingScriptHandler implements ExecutableMapping {

	private String scenarioID;
	private Reference<MessageMapping> mappingReference;
	/**
	 * Compiled once and reused by every call; each call has to end with releaseAll before the next
	 * one.
	 */
	private ProcedureMapping executableScript;
	/**
	 * Null when the script declares no output message parameter; processMapping then returns null.
	 */
	private Parameter firstOutputMessageParameter;
	private ProcessScenarioReader processScenario;
	/**
	 * Built on the first validating call using that call's validation level; later calls reuse it
	 * even if they pass a different level.
	 */
	private DomTreeValidator treeValidator = null;

	public MappingScriptHandler(MappingScript script)
			throws EpiBaseException {
		this.mappingReference = script.getReference();
		scenarioID = script.getProcessScenarioID();
        ScriptCompiler compiler = new ScriptCompiler(script);
        
		PersistenceService persistenceService =  (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
		processScenario = persistenceService.getProcessScenarioReader(scenarioID);
    
        ProcedureBuilder procedureBuilder = compiler.compile();
        // The script's useTypedTarget setting decides which kind of procedure is built.
        executableScript = procedureBuilder.makeProcedure(script.useTypedTarget());
        
    	firstOutputMessageParameter = script.getFirstMessageParameter(Parameter.UsagePattern.OUTPUT);
    }

	@Override
	public Reference<MessageMapping> getReference() {
		return mappingReference;
	}
		
	/**
	 * The reference is appended only when present, so a null reference never shows up as text.
	 */
	private String createErrorMessage() {
		StringBuilder errMsg = new StringBuilder();
		errMsg.append("Failed to execute mapping script - scenario:");
		errMsg.append(scenarioID);
		if (mappingReference != null) {
			errMsg.append(" - reference: ");
			errMsg.append(mappingReference);
		}
		return errMsg.toString();
	}
	
	@Override
	public Message processMapping(VariableContainer varValues, boolean optimizeForMassData, 
										ValidationType targetValidation) throws EpiBaseException {
		try {
			executableScript.initialize(varValues);
			executableScript.initMessageValues(processScenario, varValues);
		} catch (EpiBaseException | RuntimeException e) {
			executableScript.releaseAll();
			throw e;
		}
		try {
			executableScript.execute();
		} catch (TechnicalException e){
			executableScript.releaseAll();
			throw new TechnicalException(createErrorMessage(), e, e.canRepeatAction());
		} catch (Exception e) {
			executableScript.releaseAll();
			throw new TechnicalException(createErrorMessage(), e, false);
		}
		// The finally block releases the procedure whether or not copying the results succeeds.
		try {
			executableScript.addResultValues(varValues, optimizeForMassData);
		} finally {
			executableScript.releaseAll();
		}
		
		Message firstOutputMessage = null;
		Reference<MessageType> targetTypeRef = null;
		// The output message is read from varValues by parameter name, after addResultValues has
		// written it there.
		if (firstOutputMessageParameter != null) {
			targetTypeRef = firstOutputMessageParameter.getMessageType();
			firstOutputMessage = (Message) varValues.getVariable(firstOutputMessageParameter.getName());
		}
		
		// Validation is skipped when the type is NO, when the script produced no output message,
		// or when the parameter has no message type.
		if (targetValidation != ValidationType.NO && firstOutputMessage != null && targetTypeRef != null) {
			DOMRepresentation domRep = (DOMRepresentation) firstOutputMessage.getContent(DOMRepresentation.class);
			if (treeValidator == null) {
				// The level passed on is the enum's ordinal, so it follows the declaration order
				// of ValidationType.
				treeValidator = createValidator(targetTypeRef, targetValidation.ordinal());
			}
			treeValidator.validate(domRep.getDocument());
		}
		return firstOutputMessage;
	}

	public void processMapping(VariableContainer data,
			MessageBuilder extMessageBuilder, ValidationType targetValidation)
			throws EpiBaseException {
		throw new ConfigurationException(LocalizedStringRepository.get(
				"exception.operation_not_supported"));
	}

	private DomTreeValidator createValidator(Reference<MessageType> targetTypeRef, int targetValidation) 
			throws EpiBaseException {
		// The validator checks the document against the target type's content tree, with the
		// tree's name as the expected root element.
		MessageType targetType = (MessageType) processScenario.load(targetTypeRef);
		RootElementDef typeTree = targetType.getContentTree(processScenario);
		return new DomTreeValidator(typeTree.getName(), 
					new NodeTypeCreationInfo(null, typeTree, targetValidation));
	}

	/**
	 * true because results are delivered through the variable container by addResultValues.
	 */
	public boolean useVariableContainerForReturn() {
		return true;
	}

	public boolean canSupportOutputVariables() {
		return false;
	}

	public List<Parameter> getParameters() {
		return null;
	}

	public boolean supportsWriteThrough() {
		return false;
	}
}
