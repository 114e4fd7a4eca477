/*
 * Runs an XSLT stylesheet over a process message to build a new message. The constructor loads the
 * stylesheet into a DOM, either from inline text or from a resource in the scenario JAR, and
 * installs a resolver so that xsl:include is read from the same JAR. Each processMapping call
 * compiles a fresh Transformer from that DOM, reads the source message from variable MSG and binds
 * the other parameters. It then transforms into a SAX or DOM message builder, picked by quality of
 * service, and can validate the output against a target type tree that is loaded once and cached.
 * Loading and execution both swap the thread's context class loader to the mapping's JAR loader
 * and restore it in a finally block.
 */
package emds.epi.impl.mappingengine;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageMapping;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.XSLTMessageMapping;
import emds.epi.decl.server.baseservices.ArchiveService;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.mapping.ExecutableMapping;
import emds.epi.decl.server.message.ContentRepresentation;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageBuilder;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.MessageSAXBuilder;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.util.XMLHelper;
import emds.mapping.DomTreeValidator;
import emds.mapping.NodeTypeCreationInfo;
import emds.mapping.ValidatingSAXBuilder;
import emds.mapping.ValidationType;
import emds.mapping.type.RootElementDef;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.OrchestraFactoryLoader;
import emds.util.type.Parameter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * Instances of this class execute XSLT-mappings.
 */
public class XSLTMessageMappingHandler implements ExecutableMapping {

    /**
     * Set by initXSLTMapping during construction; each processMapping call compiles a new
     * Transformer from these two fields, so transformers are not shared between calls.
     */
    private TransformerFactory tFactory = null;
    private DOMSource xslDomSource = null;
    /**
     * The loader for the mapping's JAR. It supplies the main stylesheet and any xsl:include
     * targets, and it is the context class loader while the mapping loads and runs.
     */
    private ClassLoader classLoader;
    private Reference<MessageMapping> mappingReference;
    private List<Parameter> parameters;
    /**
     * A fixed name that is passed to the message store whenever a builder is requested; nothing
     * shown here changes it.
     */
    private QName targetMessageName = new QName("urn:emds:mapping","NA");
    private Reference<MessageType> targetTypeRef;
    /**
     * Cache for getTargetTypeTree; it stays null until target validation is first needed.
     */
    private RootElementDef targetTypeTree;
    
    @Override
    public Reference<MessageMapping> getReference() {
        return mappingReference;
    }
    
    /**
     * Delegates to the two-argument constructor with error logging turned on.
     */
    public XSLTMessageMappingHandler( XSLTMessageMapping messageMapping) throws EpiBaseException{
        
        this(messageMapping,true);
        
    }
    
    /**
     * Any failure is wrapped in a ConfigurationException; wantLog only decides whether it is also
     * logged first.
     */
    public XSLTMessageMappingHandler( XSLTMessageMapping messageMapping, boolean wantLog) throws EpiBaseException{
        
       // Saved because initXSLTMapping switches the context class loader; the finally block
       // restores it on success and on failure.
       ClassLoader originClassLoader = Thread.currentThread().getContextClassLoader();
        
        try {
            // Loads the mapping from its JAR file
            ArchiveService archiveService = (ArchiveService) ServiceRegistry.getServiceInstance("ArchiveService", ArchiveService.class);
            mappingReference = messageMapping.getReference();
            // Must run before initXSLTMapping, which reads the main file and resolves includes
            // through this loader.
            classLoader = archiveService.getClassLoaderFromJar(messageMapping.getProcessScenarioID(),messageMapping.getJARFile());
            parameters = messageMapping.getProperties();
            initXSLTMapping(messageMapping);
            // Unchecked cast. A null target leaves target validation switched off in
            // processMapping.
            targetTypeRef = (Reference<MessageType>) messageMapping.getTarget();
            
        }
        catch (Exception e) {
            if(wantLog){
                LogHelper.logError("XSLTMessageMappingHandler: Failed to load mapping", e);
            }
            throw new ConfigurationException(e);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(originClassLoader);
        }
    }

    /**
     * Compiles the stored stylesheet DOM anew on each call; configuration errors become a
     * TechnicalException.
     */
    private Transformer getXSLTTransformer() throws EpiBaseException{
        
        try {
            return tFactory.newTransformer(xslDomSource);
        } catch (TransformerConfigurationException e) {
            throw new TechnicalException("Failed to create XSLT-Transformer",e,true);
        }
    }
    
    /**
     * Inline stylesheet text takes precedence; the main file is read from the JAR loader only when
     * the inline text is null.
     */
    private void initXSLTMapping( XSLTMessageMapping messageMapping) throws Exception{
        InputStream in = null;
        
        // getResourceAsStream gives null for a missing resource, which the close guard below
        // allows for.
        if (messageMapping.getInlineXSTL() != null) {
            // The encoding is inferred from the text itself, with UTF-8 as fallback, and the bytes
            // are encoded in that same charset so they agree with what the parser reads.
            String encoding = XMLHelper.inferEncoding(messageMapping.getInlineXSTL(), "UTF-8");
            in = new ByteArrayInputStream(messageMapping.getInlineXSTL().getBytes(encoding));

        } else {
            in = classLoader.getResourceAsStream(messageMapping.getMainFile());
            
        }
        DocumentBuilderFactory dFactory = OrchestraFactoryLoader.newXMLDocumentBuilderFactory();
        dFactory.setNamespaceAware(true);
        tFactory = OrchestraFactoryLoader.newTransformerFactory();
        
        // Switched to the mapping loader for parsing and later XML work; the calling constructor
        // restores the original.
        Thread.currentThread().setContextClassLoader(classLoader);
        

        DocumentBuilder dBuilder = dFactory.newDocumentBuilder();
        Document xslDoc;
        try {
            // The input stream is closed in finally whether or not parsing succeeds.
            xslDoc = dBuilder.parse(in);
        } finally {
            if (in != null) {
                in.close();
            }
        }
        xslDomSource = new DOMSource(xslDoc);
        // Gives the source a fixed system id; the resolver below ignores the base argument anyway.
        xslDomSource.setSystemId("birds.xsl");
        
        //Set URIResolver, to handle "xsl:include"
        tFactory.setURIResolver(new URIResolver() {
            // Looks up href directly as a resource name in the mapping's class loader and parses
            // it namespace-aware; any failure is logged and rethrown as a TransformerException.
            public Source resolve(String href, String base) throws TransformerException {
                DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
                dFactory.setNamespaceAware(true);
                DocumentBuilder dBuilder = null;
                try (InputStream in = classLoader.getResourceAsStream(href)) {
                    dBuilder = dFactory.newDocumentBuilder();
                    Document xslDoc = dBuilder.parse(in);                                
                    return new DOMSource(xslDoc);
                } catch (Exception e) {                 
                    LogHelper.logError("Failed to resolve URI", e);
                    throw new TransformerException("Failed to resolve URI", e);
                }
               
            }
        });
    }
    
    /**
     * Executes the mapping.
     * 
     */
    @Override
    public Message processMapping(VariableContainer localVars,boolean optimizeForMassData, ValidationType targetValidation)
            throws EpiBaseException {

        // The caller's loader, restored in finally after the mapping loader is set below.
        ClassLoader originClassLoader = Thread.currentThread().getContextClassLoader();
        ContentRepresentation contentRepresentation = null;
        MessageBuilder messageBuilder= null;
        Message message = null;
        Transformer transformer = null;             
        // DOM representations of message-valued parameters, collected so that finally can close
        // each one.
        List<DOMRepresentation> closeList = new ArrayList<DOMRepresentation>();
        
        // put message properties into local context
        MessageContextVariable.prepareMapping(getReference().getProcessScenarioID(),localVars);
        try {
            // NOTE: set classloader to classloader for current mapping
            // It is needed for various XML-operations like validation of the 
            // target message
            Thread.currentThread().setContextClassLoader(classLoader);

            // A fresh transformer per call keeps parameters set here from leaking into other
            // executions.
            transformer = getXSLTTransformer();
            
            // Mandatory input message, used as the transformation source.
            message = (Message)localVars.getVariable("MSG");
            contentRepresentation = getContentRepresentation(message);
            // Chosen by getMessageBuilder: SAX for PERSISTENT quality of service when the store
            // offers one, DOM otherwise.
            messageBuilder = getMessageBuilder(optimizeForMassData);
            
            
            // Optional parameters
            if(parameters != null){
                for(Parameter param : parameters)
                {
                    // MSG is skipped because it is the transformation source, not a stylesheet
                    // parameter.
                    if ( !param.getName().equals("MSG") )
                    {
                        Object value = localVars.getVariable(param.getName());
                        // A message parameter is passed as the root element of its DOM. For
                        // example, a parameter named order holding a message gives the stylesheet
                        // that message's document element.
                        if ( value instanceof Message)
                        {
                            Message msg = (Message) value;

                            DOMRepresentation domRep = (DOMRepresentation) getContentRepresentation(msg);
                            closeList.add(domRep);
                            transformer.setParameter(param.getName(), domRep
                                    .getDocument().getDocumentElement());
                        
                        }
                        else
                        {
                            // Non-message parameter; a missing value is passed as empty string
                            transformer.setParameter(param.getName(), (value!= null ? value : ""));
                          
                        }
                    }
                }
                    
            }
            
            
            
            if(messageBuilder instanceof MessageSAXBuilder)
            {
                
                MessageSAXBuilder saxBuilder = (MessageSAXBuilder)messageBuilder;
                SAXResult result = null;
                // Validation applies when targetValidation is past the first enum constant and a
                // target type is configured. The validating wrapper checks SAX events as they
                // stream into the builder.
                if ( targetValidation.ordinal() > 0 && targetTypeRef != null){
                    
                    ValidatingSAXBuilder validatingSAXBuilder = new ValidatingSAXBuilder(saxBuilder, 
                            new NodeTypeCreationInfo(null,getTargetTypeTree(),targetValidation.ordinal()));
                    
                    result = new SAXResult(validatingSAXBuilder );
                    
                }else{
                    result = new SAXResult(saxBuilder);
                    
                }    
                transformer.transform(getInputSource(contentRepresentation), 
                        result);
            
                
            }
            else if (messageBuilder instanceof MessageDOMBuilder)
            {
                
                MessageDOMBuilder domBuilder = (MessageDOMBuilder)messageBuilder;
                
                // On the DOM path the message is built first and validated afterwards, so a
                // validation error is thrown after building and reaches the catch below.
                DOMResult result = new DOMResult();
                transformer.transform(getInputSource(contentRepresentation),result );

                domBuilder.buildMessageFromDOMResult(result);
                
                if ( targetValidation.ordinal() > 0 && targetTypeRef != null){

                    Document document = (Document) result.getNode();
                    RootElementDef typeTree = getTargetTypeTree();
                    DomTreeValidator validator =
                            new DomTreeValidator(typeTree.getName(),new NodeTypeCreationInfo(null,typeTree,targetValidation.ordinal()));
                    validator.validate(document);                    

                }
                
            }
            else
            { 
                // Reached only if the builder is neither a SAX nor a DOM builder.
                throw new TechnicalException(LocalizedStringRepository.get("exception.the_message_factory_doesn't_support_the_construction_of_xml"), false);
            }
            

            return  messageBuilder.getMessage();

        } catch (Exception e) {
            LogHelper.logError("XSLTMessageMappingHandler: Failed to execute mapping", e);
            // Every exception, including EpiBaseExceptions thrown above, is logged and rewrapped
            // as a non-flagged TechnicalException.
            throw new TechnicalException(e, false);
            
        }
        finally
        {    
            // The parameter representations are closed first, then the caller's class loader is
            // restored, then the source representation is closed.
            for ( DOMRepresentation document : closeList) {
                document.close();
            }
            
            Thread.currentThread().setContextClassLoader(originClassLoader);
            if (contentRepresentation != null) {
                contentRepresentation.close();
            }
        }
        
    }
    
    /**
     * Accepts only a DOM representation of the message; without one it throws an exception
     * carrying the message ID.
     */
    private ContentRepresentation getContentRepresentation(Message message) throws EpiBaseException
    {
        DOMRepresentation domRepresentation = (DOMRepresentation)message.getContent(DOMRepresentation.class);
        if(domRepresentation != null){
            return domRepresentation;
        }
        //TODO: use "SAXRepresentation" if DOMRepresentation doesn't exist
        throw new TechnicalException(LocalizedStringRepository.get("exception.the_message_{0}_doesn't_support_an_appropriate_xml-representation", new Object[] {message.getMessageID()}), false);
        
    }
    
    /**
     * Wraps a stream representation in a StreamSource and a DOM representation in a DOMSource; any
     * other type throws.
     */
    private Source getInputSource(ContentRepresentation contentRepresentation) throws EpiBaseException {

        if(contentRepresentation instanceof StreamRepresentation){
            return new StreamSource(((StreamRepresentation)contentRepresentation).getStream());
        }else if(contentRepresentation instanceof DOMRepresentation){
            return new DOMSource(((DOMRepresentation)contentRepresentation).getDocument());
        }

        throw new TechnicalException(LocalizedStringRepository.get("exception.error_building_input_source_for_xslt-processing"), false);
    }
    
    
    /**
     * For PERSISTENT quality of service it first asks the store for a SAX builder and falls back
     * to a DOM builder if none is returned. Other levels go straight to DOM, and if neither
     * builder is available it throws.
     */
    private MessageBuilder getMessageBuilder(boolean optimizeForMassData) throws EpiBaseException
    {
        
        MessageStore messageStore = (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        //TODO: Which is the appropriate classifier
        if(RuntimeContext.obtainContext().getQualityOfService()==QualityOfService.PERSISTENT){
            
            MessageSAXBuilder messageBuilder = messageStore.getMessageBuilder( targetMessageName,null,MessageSAXBuilder.class, optimizeForMassData);
            
            
            if(messageBuilder!= null)
            {
                return messageBuilder;
            }
        }
        MessageDOMBuilder messageBuilder = messageStore.getMessageBuilder( targetMessageName,null,MessageDOMBuilder.class, optimizeForMassData);
        
        if(messageBuilder != null){
            return messageBuilder;
        }
        
        
        throw new TechnicalException(LocalizedStringRepository.get("exception.the_message_factory_can't_construct_the_xml_representation"), false);  
    }
    
    /**
     * Loads the scenario named by targetTypeRef through the persistence service, then the
     * MessageType and its content tree, and caches the tree so later validations reuse it. It is
     * called only when targetTypeRef is non-null.
     */
    private RootElementDef getTargetTypeTree() throws EpiBaseException
    {
        // Loads the target type tree on first use
        if (targetTypeTree == null){
            
            
            // Ignore or throw  some exception if message type is null ?
            PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
            ProcessScenarioReader scenario = persistenceService.getProcessScenarioReader(targetTypeRef.getProcessScenarioID());
            MessageType targetType = (MessageType) scenario.load(targetTypeRef);
            targetTypeTree = targetType.getContentTree(scenario);
        }
        
        
        return targetTypeTree;
    }
    
    
    /**
     * The variant that takes an external builder is not offered here and always throws a
     * ConfigurationException.
     */
    public void processMapping(VariableContainer data,
            MessageBuilder extMessageBuilder, ValidationType targetValidation)
    throws EpiBaseException {
        
        throw new ConfigurationException(LocalizedStringRepository.get("exception.operation_not_supported"));
    }
    
    
    /**
     * Results come back as the built Message, not through the variable container.
     */
    public boolean useVariableContainerForReturn() {
        return false;
    }
    public boolean canSupportOutputVariables() {        
        return false;
    }
    /**
     * Reports no parameters through this method; the configured list is used only inside
     * processMapping.
     */
    public List<Parameter> getParameters() {
        return null;
    }
    /**
     * Write-through is not supported; output is produced by the transformation into a builder.
     */
    public boolean supportsWriteThrough() {
        return false;
    }
}
