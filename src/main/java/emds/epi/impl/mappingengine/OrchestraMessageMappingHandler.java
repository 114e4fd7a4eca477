/*
 * Executes an internally defined mapping. The constructor resolves the source and target message
 * types, parses the mapping definition bytes with StAX, and builds an executable mapping plus a
 * MappingContext using the scenario's class and function loaders. processMapping reads the input
 * message from the variable MSG and runs the mapping into a MessageConstructor for the target
 * type. It then copies output parameters and any skipped-records message back into the variable
 * container. The context is a field reused by every call on an instance, so each run sets its
 * variable definitions first and clears its variables at the end.
 */
package emds.epi.impl.mappingengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalContextException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.InternalMessageMapping;
import emds.epi.decl.modell.MessageMapping;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ArchiveService;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.mapping.ExecutableMapping;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.mapping.MappingLoader;
import emds.mapping.ValidationType;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.XMLNode;
import emds.mapping.expr.MappingContext;
import emds.mapping.type.RootElementDef;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.OrchestraFactoryLoader;
import emds.util.type.Parameter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

public class OrchestraMessageMappingHandler implements ExecutableMapping
{
//************************************************************************
  private emds.mapping.ExecutableMapping       executableMapping;
  /**
   * Root element names of the target and source message types; sourceMessage stays null when the
   * mapping declares no source.
   */
  protected QName                              targetMessage;
  protected QName                              sourceMessage; 
  private   String                             scenarioID;
  /**
   * Execution state created once in the constructor and reset around each processMapping call on
   * this instance.
   */
  private   MappingContext                     context;
  Reference<MessageMapping>                    mappingReference;
//************************************************************************
  @Override
  public Reference<MessageMapping> getReference() {
    return mappingReference;
  }
//************************************************************************
  @SuppressWarnings("unchecked")
  public OrchestraMessageMappingHandler (InternalMessageMapping messageMapping) throws EpiBaseException {
    // get file and load reference set

    PersistenceService ps = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);  
    ProcessScenarioReader psReader = ps.getProcessScenarioReader(messageMapping.getProcessScenarioID());

    byte[] mappingDefinition = messageMapping.getMappingDefinition(false);

    // read message types
    Reference<MessageType> sourceTypeRef = 
      (Reference<MessageType>) messageMapping.getSource();

    // A source is optional, because mappings with an empty source type run against an empty root
    // node in processMapping.
    if (sourceTypeRef != null) {
      MessageType sourceType = (MessageType) psReader.load(sourceTypeRef);
      sourceMessage = sourceType.getMessageTypeRootName();
    } 

    Reference<MessageType> targetTypeRef = (Reference<MessageType>) messageMapping.getTarget();
    // Unlike the source, the target type is loaded unconditionally; its root name later selects
    // the message builder.
    MessageType targetType = (MessageType) psReader.load(targetTypeRef);
    targetMessage = targetType.getMessageTypeRootName();

    try {
      // Any failure while parsing or building the mapping is logged and wrapped in a
      // TechnicalException, so a broken definition makes construction fail.
      InputStream input= new ByteArrayInputStream(mappingDefinition);
      XMLInputFactory factory = OrchestraFactoryLoader.newXMLInputFactory();

      XMLStreamReader xmlReader = factory.createXMLStreamReader(input);

      ArchiveService as = (ArchiveService) ServiceRegistry.getServiceInstance("ArchiveService", ArchiveService.class);
      // Reference and scenario ID are set inside the try, and the scenario ID also selects the
      // class loader and function loader taken from the archive service.
      mappingReference = messageMapping.getReference();
      scenarioID = messageMapping.getProcessScenarioID();
      MappingLoader loader = new MappingLoader(scenarioID, xmlReader, as.getScenarioClassLoader(scenarioID),as.getFunctionLoader(scenarioID));
      executableMapping = loader.createInstance();
      context = loader.newContext();
      xmlReader.close();
    } catch (Exception e) {
      LogHelper.logError("OrchestraMessageMappingHandler: Initialization of mapping", e);
      throw new TechnicalException(e, false);
    }
  }  
//************************************************************************
  /**
   * Default method to create the message constructor for the target message type of the mapping
   * @param optimizeForMassData indicates that the constructor should be optimized for mass processing
   */
  protected MessageConstructor createDefaultMessageConstructor(boolean optimizeForMassData) throws EpiBaseException {
    MessageStore messageStore = ((MessageStore)ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class));
    // Looks up the builder for the target root element, typed as MessageConstructor, and passes
    // the mass-data flag through.
    return messageStore.<MessageConstructor> getMessageBuilder(targetMessage, null, MessageConstructor.class, optimizeForMassData);
  }
//************************************************************************
  /**
   * Runs the mapping into a newly created message constructor for the target
   * message type and returns the resulting message.
   */
  @Override
  public Message processMapping(VariableContainer data, boolean optimizeForMassData, ValidationType targetValidation)  throws EpiBaseException {
    MessageConstructor messageConstructor = null;
    try {
      // The message is read before close runs in finally, and close runs whether the mapping
      // succeeds or throws.
      messageConstructor = createDefaultMessageConstructor(optimizeForMassData);
      processMapping(data, messageConstructor,targetValidation);

      return messageConstructor.getMessage();
    } finally {
      if (messageConstructor != null) {
        messageConstructor.close();
      }
    }
  }
//************************************************************************
  public void processMapping(VariableContainer localVars, MessageBuilder extMessageBuilder, ValidationType targetValidation) throws EpiBaseException {
    StructuredNode rootNode = null;
    try  {  
      // Only MessageConstructor builders are accepted; any other builder, or null, fails before
      // the mapping is prepared.
      if (!(extMessageBuilder instanceof MessageConstructor)) {
        throw new TechnicalException(
            LocalizedStringRepository.get("exception.invalid_type_of_message_builder_supplied._only_message_constructor_interface_is_supported"),
            false);
      }

      MessageConstructor messageConstructor = (MessageConstructor) extMessageBuilder;
      // The input message is the variable MSG. A value of another type fails the cast and is
      // reported through the catch block as a mapping failure.
      Message message =  (Message) localVars.getVariable("MSG");
      //Prepare mapping for execution.
      List<Parameter> varDefs = executableMapping.getVarDefs();
      // The variable definitions are set again on every execution
      context.setVarDefs(varDefs);
      context.initialize(localVars);
      context.activateProgressHandler();

      if (message != null) {
        rootNode = context.getOrOpenContent(message);
      } 

      if (rootNode != null) {
        executableMapping.execute(rootNode, context, messageConstructor,targetValidation.ordinal());
      } else {
        // No structured input is allowed only when the mapping's source type is empty; the mapping
        // then runs on an empty XMLNode named after the source root. Otherwise the error tells a
        // missing MSG apart from an MSG without structured content.
        RootElementDef sourceTypeDef = executableMapping.getSource();
        if (! sourceTypeDef.isEmptyType()) {
          if (message == null) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.missing_input_variable_msg"),false);
          } else {
            throw new TechnicalException(LocalizedStringRepository.get("exception.input_variable_msg_contains_no_structured_value"),false);
          }
        }
        XMLNode root = new XMLNode(sourceTypeDef.getName(), null);
        executableMapping.execute(root, context, messageConstructor, targetValidation.ordinal());
      }

      // Only IN_OUT and OUTPUT parameters are written back. Example: with parameters A (INPUT), B
      // (OUTPUT) and C (IN_OUT), localVars receives the context values of B and C, and A keeps its
      // earlier value.
      for (Parameter par : varDefs) {
        if ((par.getUsagePattern() == Parameter.UsagePattern.IN_OUT)
            || (par.getUsagePattern() == Parameter.UsagePattern.OUTPUT)) {
          String varname = par.getName();
          Object value = context.getValue(varname);
          localVars.setVariable(varname, value);
        }
      }

      Message transactionMessage = context.getTransactionMessage();
      if ( transactionMessage != null) {
        // Stored only when the context produced a transaction message; otherwise any earlier
        // SKIPPEDRECORDS value is left in place.
        localVars.setVariable("SKIPPEDRECORDS",transactionMessage);
      }
    } catch ( Exception e ) {
      LogHelper.logError("OrchestraMessageMappingHandler: Failed to execute mapping", e);
      // If the context holds an error message, the failure becomes a TechnicalContextException
      // carrying it, with the repeat flag taken from canRepeatAction of an EpiBaseException and
      // false for any other exception. Without one, an EpiBaseException is rethrown unchanged and
      // anything else is wrapped.
      Message errorMessage = context.getErrorMessage();
      if (errorMessage != null) {
        boolean retry = false;
        if (e instanceof EpiBaseException) {
          retry = ((EpiBaseException) e).canRepeatAction();    
        }
        throw new TechnicalContextException(
            LocalizedStringRepository.get("exception.failed_to_execute_mapping"),
            e, retry, errorMessage);
      } else {
        if (e instanceof EpiBaseException) {
          throw (EpiBaseException) e;
        }
        throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_execute_mapping"), e, false);
      }
    } finally {
      // Clearing in finally keeps the values of this run out of the next call on the same reused
      // context, also after a failure.
      context.clearVariables();
    } 
  }
  //************************************************************************
  public List<Parameter> getParameters() {
    // Parameter list as declared by the loaded mapping.
    return executableMapping.getMappingParameters();
  }

  //************************************************************************
  public boolean useVariableContainerForReturn() {
    // Constant answer: the result comes back as the Message returned by processMapping, not
    // through the variable container, while output parameters are still written into the
    // container.
    return false;
  }
  //************************************************************************
  public boolean canSupportOutputVariables() {
    return true;
  }

  //************************************************************************
  public boolean supportsWriteThrough() {
    return true;
  }

}
