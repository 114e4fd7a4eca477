/*
 * Validates message-mapping scenario elements of two kinds. validateElement looks up the owning
 * process scenario and dispatches on the element's runtime type. Procedural scripts get their
 * output message parameters checked and are then compiled. Graph-based mappings are parsed from
 * their XML definition, and each external function call is checked against the scenario archive.
 * Findings are added to the shared ValidationResult, and any exception becomes a single error
 * entry.
 */
package emds.epi.impl.validation;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.InternalMessageMapping;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.baseservices.ArchiveService;
import emds.epi.decl.server.baseservices.FunctionLoader;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.validation.ElementValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.decl.validation.ValidationType;
import emds.mapping.MappingConstructor;
import emds.mapping.expr.Expression;
import emds.mapping.expr.ExternalFunctionCall;
import emds.mapping.proc.MappingScript;
import emds.mapping.proc.ScriptCompiler;
import emds.util.LocalizedStringRepository;
import emds.util.OrchestraFactoryLoader;
import emds.util.type.ArgumentTypes;
import emds.util.type.Parameter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

public class MessageMappingValidator implements ElementValidator {

    @Override
    public String getTypeName() {
        return "MessageMapping";
    }

    @Override
    public void validateElement(ScenarioElement element, ValidationResult result) {
        try {
            PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
            ProcessScenario scenario = persistenceService.getProcessScenario(element.getProcessScenarioID());

            // Elements that are neither InternalMessageMapping nor MappingScript fall through both
            // branches and add no entry.
            if (element instanceof InternalMessageMapping) {
                validateOrchestraMapping(scenario, (InternalMessageMapping) element, result);
            } else if (element instanceof MappingScript) {
                validateProceduralMapping(scenario, (MappingScript) element, result);
            }
        } catch (Exception e) {
            // Any failure ends validation of this element and is reported as one ERROR with the
            // exception's localized message appended, including compile errors from
            // ScriptCompiler.validate and XML parsing errors.
            result.addResult(ValidationType.ERROR, element.getReference(), "", element.getName(),
                             "Failed to validate mapping."+ e.getLocalizedMessage());
        }
    }

    private void validateProceduralMapping(ProcessScenario scenario, MappingScript mapping, ValidationResult result) throws EpiBaseException {
        List<Parameter> parameters = mapping.getProperties();

        // Only non-input MESSAGE parameters need a declared message type. For example, a MESSAGE
        // parameter with INPUT usage is skipped, while one with any other usage and a null message
        // type is reported.
        for (Parameter parameter : parameters) {
            if (parameter.getType() != ArgumentTypes.MESSAGE) continue;
            if (parameter.getUsagePattern() == Parameter.UsagePattern.INPUT) continue;
            if (parameter.getMessageType() != null) continue;

            String parName = parameter.getName();
            // Severity depends on the mapping: with a typed target the missing message type is an
            // ERROR, otherwise only a WARNING.
            result.addResult(mapping.useTypedTarget() ? ValidationType.ERROR : ValidationType.WARNING, mapping.getReference(), null, mapping.getName(), LocalizedStringRepository.get("exception.no_message_type_specified_for_output_parameter_{0}", new Object[]{parName}));
        }

        // Compilation runs even when parameter findings were added above, and anything validate
        // throws propagates to the catch in validateElement.
        ScriptCompiler compiler = new ScriptCompiler(scenario.getUnqiueID(), mapping.getName(), mapping.getImports(),
                                                  mapping.getScriptText(), mapping.getNamespaceContext(),
                                                  parameters, mapping.getJARFileRef());
        compiler.validate();
    }

    private void validateOrchestraMapping(ProcessScenario scenario, InternalMessageMapping mapping, ValidationResult result) throws Exception {
        XMLInputFactory factory = OrchestraFactoryLoader.newXMLInputFactory();

        // The raw definition bytes are read through a StAX reader obtained from the project's
        // factory loader.
        byte[] definition = mapping.getMappingDefinition(false);
        InputStream input = new ByteArrayInputStream(definition);
        XMLStreamReader xmlReader = factory.createXMLStreamReader(input);

        ArchiveService archiveService = (ArchiveService) ServiceRegistry.getServiceInstance("ArchiveService", ArchiveService.class);
        // The reader is handed to MappingConstructor together with the scenario's class loader
        // from the archive service, and the same archive service supplies the function loader used
        // in the check below.
        MappingConstructor mappingConstructor = new MappingConstructor(xmlReader, archiveService.getScenarioClassLoader(scenario.getUnqiueID()), scenario);
        FunctionLoader functionLoader = archiveService.getFunctionLoader(mapping.getProcessScenarioID());

        // Expressions are collected only after createMappingInstance and readGraph have both run,
        // in this order.
        mappingConstructor.createMappingInstance();
        mappingConstructor.readGraph();

        // Each unresolved external call adds its own ERROR, so a single mapping can report
        // several.
        for (Expression expr : mappingConstructor.getAllExpressions()) {
            if (expr instanceof ExternalFunctionCall) {
                ExternalFunctionCall call = (ExternalFunctionCall) expr;
                String signature = call.getSignature();

                // The function must be resolved and also be known to the archive's function loader by its signature.
                if (call.getFunction() == null || functionLoader.getFunction(signature) == null) {
                    result.addResult(ValidationType.ERROR, mapping.getReference(), -1+"", mapping.getName(), "Invalid reference to external function: ["+signature+"] not found in archive");
                }
            }
        }
    }

    /**
     * This validator asks for no reference validation of its elements but always asks for
     * null-reference validation.
     */
    @Override
    public boolean needReferenceValidation(ScenarioElement element) {
        return false;
    }

    @Override
    public boolean needNullReferenceValidation(ScenarioElement element, ValidationResult result) {
        return true;
    }

}
