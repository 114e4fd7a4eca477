/*
 * Creates configured ProcedureMapping objects from a stored mapping class, scenario ID, namespace
 * context and parameter list. The constructor only keeps these values. Each makeProcedure call
 * instantiates the class reflectively and then configures the new object with the stored values
 * plus the typed-target flag.
 */
package emds.mapping.proc;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.mapping.type.BasicNamespaceContext;
import emds.util.LocalizedStringRepository;
import emds.util.type.Parameter;

import java.util.List;

public class ProcedureBuilder {
    
    /**
     * Used only to name the procedure in error messages.
     */
    private String procedureName;
    private Class<? extends ProcedureMapping> clazz;
    private String scenarioId;
    private BasicNamespaceContext namespaces;
    private List<Parameter> parameters;

    public ProcedureBuilder( String scenarioId, String name, Class<? extends ProcedureMapping> clazz, BasicNamespaceContext namespaces, List<Parameter> parameters ) {
        this.scenarioId = scenarioId;
        this.procedureName = name;
        this.clazz = clazz;
        this.namespaces = namespaces;
        this.parameters = parameters;
    }

    public ProcedureMapping makeProcedure(boolean useTypedTarget) throws EpiBaseException {
        try {
            // Each call yields a separate instance, so the class needs an accessible no-argument
            // constructor.
            ProcedureMapping procedureMapping = clazz.newInstance();
            procedureMapping.configure(namespaces, scenarioId, parameters, useTypedTarget);
            return procedureMapping;
        } catch (InstantiationException e) {
            throw new ConfigurationException(LocalizedStringRepository.get("exception.couln't_build_instance_of_{0}", new Object[]{procedureName}), e);
        } catch (IllegalAccessException e) {
            throw new ConfigurationException(LocalizedStringRepository.get("exception.couln't_build_instance_of_{0}", new Object[]{procedureName}), e);
        }
    }
}
