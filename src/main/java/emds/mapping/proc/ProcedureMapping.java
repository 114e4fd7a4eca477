package emds.mapping.proc;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.MessageTypeProperties;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.ExtendedMessageConstructor;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.MessageFactory;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.landscapedirectory.globalvar.LookupVar;
import emds.epi.impl.messagestore.DecoratedExtendedMessageConstructor;
import emds.epi.impl.processengine.xpath.JaxenHelper;
import emds.epi.impl.util.ResourceHelper;
import emds.epi.impl.util.XMLHelper;
import emds.mapping.CDATA;
import emds.mapping.proc.target.TypedDocument;
import emds.mapping.proc.target.TypedElementNode;
import emds.mapping.proc.target.TypedXmlNode;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.NamespaceDeclaration;
import emds.mapping.type.RootElementDef;
import emds.util.Base64Binary;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.type.ArgumentTypes;
import emds.util.type.Parameter;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;
import emds.util.xpath.JaxenContext;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.jaxen.JaxenException;
import org.jaxen.Navigator;
import org.jaxen.UnresolvableException;
import org.jaxen.VariableContext;
import org.jaxen.XPath;
import org.jaxen.dom.DocumentNavigator;
import org.jaxen.function.BooleanFunction;
import org.jaxen.function.StringFunction;
import org.jaxen.util.SingletonList;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * General interface for mappings implemented through a procedural language 
 * (e.g. ruby, E-XPL).
 * This interface contains exactly those methods that must be accessible
 * from generated mapping script.
 */
public abstract class ProcedureMapping extends ProceduralMapping implements VariableContext {

  /** User-defined namespaces available in the mapping script. */
  protected BasicNamespaceContext scriptNamespaces;

  /** Temporary namespace context used internally to the mapping script. */
  protected BasicNamespaceContext namespaces;

  /** Selection navigator for the target Document via DOM API. */
  private Navigator domSelector;

  /** Selection navigator for the target Document. */
  private Navigator typedSelector;

  /** Selection context for Xpath evaluation. */
  private JaxenContext context;

  /** Modification navigator, represents the target Document. */
  private TargetNavigator targetNavigator;

  /** Identity of the scenario to be executed */
  private String scenarioId;

  /** set when an TypedDocument needs to be created */
  protected boolean useTypedTarget;

  /** currently available message values */
  private Map<String, Object> variableValues;

  /** list of defined parameters (declared statically) */
  private List<Parameter> parameters;

  /** maps message identifiers to XML DOM documents */
  private Map<String, Document> msgCache = new HashMap<String, Document>();

  /** DOMRepresentation instances that must be released after message values have been set  */
  private List<DOMRepresentation> toRelease = new ArrayList<DOMRepresentation>();

  /**
   * Configures this ProcedureMapping instance.
   * @param scriptNamespaces    user-defined namespaces in the generated mapping script
   * @param scenarioId          identifier of the scenario to be instantiated
   * @param parameters          list of declared parameters
   * @param isTypedTarget       set when an TypedDocument needs to be created
   *
   */
  public void configure(BasicNamespaceContext scriptNamespaces,
                        String scenarioId,
                        List<Parameter> parameters,
                        boolean isTypedTarget) {
    this.scriptNamespaces = scriptNamespaces;
    this.scenarioId = scenarioId;
    this.parameters = parameters;
    this.useTypedTarget = isTypedTarget;
    // This instance is the XPath variable context, so $name references in compiled paths resolve
    // through getVariableValue.
    this.context = new JaxenContext(this, null, scriptNamespaces);
    domSelector = DocumentNavigator.getInstance();
    // Only a typed target sets the navigators here. For an untyped target, targetNavigator is set
    // in createOutputMessage, and typedSelector stays null.
    if (isTypedTarget) {
      targetNavigator = new TypedTargetNavigator();
      typedSelector = new TypedSelectNavigator();
    }
  }

  public String getScenarioIdentifier() {
    return scenarioId;
  }

  /**
   * Extracts all variable values from the message store for
   * creation of the local variables and the mapping instance.
   *
   * @param scenario will we used to create MessageTypeProperties instances for output messages
   * @param varValues source message values
   * @throws EpiBaseException if initialization is not possible
   */
  public void initMessageValues(ProcessScenarioReader scenario,
                                VariableContainer varValues)
  throws EpiBaseException {

    // Cloned so that default-namespace changes made while creating output messages never reach
    // scriptNamespaces.
    namespaces = scriptNamespaces.clone();
    for (Parameter parameter : parameters) {
      Parameter.UsagePattern usage = parameter.getUsagePattern();
      // Only message parameters get a document. Other parameters keep the value from the
      // container.
      if (parameter.getType() != ArgumentTypes.MESSAGE) {
        continue;
      }
      String varname = parameter.getName();

      if (usage == Parameter.UsagePattern.INPUT) {
        // normal input parameter
        Message msg = (Message)varValues.getVariable(varname);
        DOMRepresentation dom = null;
        if (msg != null) {
          dom = (DOMRepresentation)msg.getContent(DOMRepresentation.class);
        }
        // A missing message, or content without a DOM representation, leaves the variable with the
        // value it had in the initial container.
        if (dom != null) {
          // message and content are of the correct type
          loadXMLDocumentIntoCache(varname, dom, msg.getMessageID());
        }

      } else if (usage == Parameter.UsagePattern.IN_OUT) {
        // specific input parameter that is changed in the mapping
        Message msg = (Message)varValues.getVariable(varname);
        DOMRepresentation source = null;
        if (msg != null) {
          source = (DOMRepresentation)msg.getContent(DOMRepresentation.class);
        }
        if (source != null) {
          Document sourceDocument = source.getDocument();
          Reference<MessageType> msgTypeRef = parameter.getMessageType();
          if (msgTypeRef != null) {
            // copy contents of input parameter into new output variable
            initOutputMessageVar(scenario, varname, msgTypeRef);
            // initOutputMessageVar has just stored the new output's root element under varname.
            // The input content is then deep-copied into it using the working namespace context.
            Element targetRoot = (Element)getValue(varname);
            copyContent(targetRoot, sourceDocument.getDocumentElement(), false);
          } else {
            throw new ConfigurationException(LocalizedStringRepository.get("exception.no_message_type_specified_for_input/output_parameter_{0}", new Object[]{varname}));
          }
        }      

      } else {
        // initialize an empty message variable for an output parameter
        Reference<MessageType> msgTypeRef = parameter.getMessageType();
        if (msgTypeRef != null) {
          initOutputMessageVar(scenario, varname, msgTypeRef);
        } else if (useTypedTarget) {
          throw new ConfigurationException(LocalizedStringRepository.get("exception.no_message_type_specified_for_output_parameter_{0}", new Object[]{varname}));

        } else {
          // use general target type ("msg")
          RootElementDef rootElementDef = new RootElementDef("", false, false);
          // An untyped output without a declared type gets a root element named "msg" with no
          // namespace.
          rootElementDef.init("msg", null);
          initOutputMessageVar(varname, rootElementDef);
        }
      }
    }
  }

  /**
   * Creates a modifiable output message value from the specified
   * message type, and enters it into the mapping's variable context.
   *
   * @param scenario will we used to create MessageTypeProperties instances for output messages
   * @param varname name of the variable representing the message
   * @param msgTypeRef reference to a message type
   * @return the initialized output message
   * @throws EpiBaseException if initialization is not possible
   */
  private Message initOutputMessageVar(ProcessScenarioReader scenario,
                                       String varname,
                                       Reference<MessageType> msgTypeRef)
  throws EpiBaseException {

    MessageType msgType = (MessageType)scenario.load(msgTypeRef);
    // A typed target needs the fully resolved content tree. An untyped DOM target only needs the
    // root name and namespaces.
    MessageTypeProperties msgProps = (useTypedTarget) ?
                                      // need to resolve recursions in XML schema types
                                      msgType.getContentTree(scenario) :
                                      msgType.getProperties();
    return initOutputMessageVar(varname, msgProps);
  }    

  /**
   * Creates a modifiable output message value from the specified
   * properties, and enters it into the mapping's variable context.
   *
   * @param varname name of the variable for storing the new message
   * @param msgProps properties of the target message
   * @return the initialized output message
   * @throws EpiBaseException if initialization is not possible
   */
  public abstract Message initOutputMessageVar(String varname, MessageTypeProperties msgProps)
  throws EpiBaseException;

  protected final Message createOutputMessage(String varname, MessageTypeProperties msgProps)
  throws EpiBaseException {
    QName rootName = msgProps.getName();
    // Covers output messages created without a prior initMessageValues call, where the working
    // context has not been cloned yet.
    if (namespaces == null) {
      namespaces = scriptNamespaces.clone();
    }
    Object output;
    if (! useTypedTarget) {
      // get target namespace(s)
      BasicNamespaceContext msgNamespaces = msgProps.getNamespaceContext();
      // The message type's default namespace replaces the script's default in the shared context.
      // Output messages created later in the same run inherit it.
      if (msgNamespaces.hasDefaultNamespace()) {
        namespaces.setDefaultNamespace(msgNamespaces.getDefaultNamespace());
      }
      // copy normal and defined namespaces from script to target document
      targetNavigator = new DomTargetNavigator(namespaces);
      output = XMLHelper.newDocument();
      String rootNamespace = rootName.getNamespaceURI();
      String rootTagName;
      // Example: root {urn:a}Order with registered prefix "a" gives "a:Order". An empty or unknown
      // prefix, or no namespace, gives "Order".
      if (rootNamespace != null) {
        String prefix = namespaces.getRealPrefix(rootNamespace);            
        if (prefix != null && !("".equals(prefix))) {
        	rootTagName = prefix +':' + rootName.getLocalPart();
        }
        else {
        	rootTagName = rootName.getLocalPart(); 
        }
      }
      else {
    	  rootTagName = rootName.getLocalPart();
      }
      Element elemRoot = createElement((Document)output, rootNamespace, rootTagName);
      boolean defaultNsSet = false;
      // All namespaces known to the script are declared on the root. Prefixed elements added later
      // then resolve when the document is serialized.
      for (NamespaceDeclaration decl : namespaces.getNamespacePairs()) {
        String namespaceURI = decl.getNamespaceURI();
        String prefix = decl.getPrefix();
        boolean isDefaultNs = prefix.equals("");
        String key = isDefaultNs ? "xmlns" : "xmlns:" + prefix;
        // DOM requires xmlns and xmlns:prefix attributes to be in the XMLNS namespace, or
        // setAttributeNS throws NAMESPACE_ERR.
        elemRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", key, namespaceURI);
        if (isDefaultNs) {
          defaultNsSet = true;
        }
      }
      // The default namespace may be held outside the prefix pairs, so it is declared separately
      // unless a pair with an empty prefix already did so.
      if (! defaultNsSet && namespaces.hasDefaultNamespace()) {
        elemRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", namespaces.getDefaultNamespace());
      }
      ((Document)output).appendChild(elemRoot);
    } else {
      // create typed target, input namespaces are ignored
      RootElementDef rootDef = (RootElementDef)msgProps;
      output = new TypedDocument(rootDef, namespaces);

    }

    // create new message to hold result of mapping
    /* no memory management here, released in mapping after all results
       have been copied and mapped-in */
    RuntimeContext.obtainContext().disableMemoryManagement();
    MessageStore msgStore = (MessageStore)ServiceRegistry.getServiceInstance(
                                                       "MessageStore",
                                                       MessageStore.class);
    // the mapping result is always built as a volatile message
    MessageDOMBuilder msgBuilder = msgStore.getMessageBuilder(
                                                       rootName,
                                                       null,
                                                       MessageDOMBuilder.class,
                                                       QualityOfService.VOLATILE,
                                                       false);
    // The content is built from the freshly created Document, and the message's own DOM
    // representation is what gets cached below.
    msgBuilder.buildMessageContentFromDOMSource((Document)output);
    Message msg = msgBuilder.getMessage();

    DOMRepresentation dom = (DOMRepresentation)msg.getContent(DOMRepresentation.class);
    // From here the output is reachable both as variable varname (its root element) and by message
    // id. Its representation is also queued for releaseAll.
    loadXMLDocumentIntoCache(varname, dom, msg.getMessageID());

    return msg;
  }

  /**
   * Enters the input message into the mapping's variable context.
   *
   * @param varname name of the variable representing the message
   * @param msg message instance holding the source of the mapping
   * @throws EpiBaseException if initialization is not possible
   */
  public final void registerMessage(String varname, Message msg)
  throws EpiBaseException {
    DOMRepresentation dom = (DOMRepresentation)msg.getContent(DOMRepresentation.class);
    loadXMLDocumentIntoCache(varname, dom, msg.getMessageID());
  }

  /**
   * Creates a local variable container populated with
   * input parameters.
   * @param varContainer source values
   * @throws EpiBaseException if initialization is not possible
   */
  public final void initialize(VariableContainer varContainer)
  throws EpiBaseException {

    // This is a private copy, so script assignments do not touch the caller's container until
    // initializeResult writes the results back.
    variableValues = new HashMap<String, Object>(varContainer.getProperties());
    try {
      initializeVariables();
    } catch (EpiBaseException e) {
      // Platform exceptions pass through unchanged. Any other failure in the script's
      // initialization becomes a ConfigurationException.
      throw e;
    } catch (Exception e) {
      throw new ConfigurationException(e);
    }
  }

  /**
   * Calls the user-defined initialization moethod to
   * prepare the local variables.
   *
   * @throws Exception if any initialization error occurs
   */
  protected abstract void initializeVariables() throws Exception;

  /**
   * Extends a local variable container populated with
   * input parameters with results from a procedural mapping.
   * @param varValues source values
   * @throws EpiBaseException if initialization is not possible
   */
  public final void addResultValues(VariableContainer varValues)
  throws EpiBaseException {
    addResultValues(varValues, false);
  }

  /**
   * Extends a local variable container populated with
   * input parameters with results from a procedural mapping.
   * @param varValues source values
   * @param isMassData set if the message is expected to be large
   * @throws EpiBaseException if initialization is not possible
   */
  public final void addResultValues(VariableContainer varValues,
                                    boolean isMassData)
  throws EpiBaseException {

    // Order matters. The results must be in the container before checkValues can see them.
    // Required outputs are rejected before any message is copied or its original removed.
    initializeResult(varValues);
    Map<String, Object> resultMap = varValues.getProperties();
    checkValues(resultMap);
    adjustMessages(resultMap, isMassData);
  }

  /**
   * Enters contents of target messages into local variable container.
   *
   * @param varValues source values
   */
  protected abstract void initializeResult(VariableContainer varValues);

  /**
   * Sets the target QoS of the generated messages initially to
   * volatile, and enforces performance optimized handling for
   * messages that were shortened.
   *
   * @param resultMap variables returned from a procedural mapping
   * @param isMassData set if the message is expected to be large
   * @throws EpiBaseException if result processing is impossible
   */
  private void adjustMessages(Map<String, Object> resultMap, boolean isMassData)
  throws EpiBaseException {

    // retrieve required QoS
    QualityOfService qos = RuntimeContext.obtainContext().getQualityOfService();

    for (Parameter parameter : parameters) {
      Parameter.UsagePattern usage = parameter.getUsagePattern();
      if (usage == Parameter.UsagePattern.OUTPUT || usage == Parameter.UsagePattern.IN_OUT) {
        String varname = parameter.getName();
        Object value = resultMap.get(varname);
        if (value instanceof Message) {
          Message outMsg = (Message)value;
          // QoS of message variable
          QualityOfService msgQos = outMsg.getQualityOfService();
          // Only volatile results are ever copied. They are copied when the target is typed, when
          // the data is mass data, or when the run requires PERSISTENT and the message differs
          // from it. Example: untyped, not mass data, run QoS VOLATILE means the message is kept
          // as built.
          if ((useTypedTarget || isMassData || (qos == QualityOfService.PERSISTENT && msgQos != qos)) &&
              (msgQos == QualityOfService.VOLATILE)) {
            // create more persistent copy of result message
            Message adjustedMsg = adjustMessage(outMsg, qos, isMassData);
            resultMap.put(varname, adjustedMsg);
          }
        }
      }
    }
  }

  /**
   * Creates a copy of the specified message with
   * a different QoS.
   *
   * @param msg message to be copied
   * @param qos quality of service to be used for the copy
   * @param isMassData set if the message is expected to be large
   * @return the copied message instance
   * @throws EpiBaseException if copying is not possible
   */
  private Message adjustMessage(Message msg, QualityOfService qos, boolean isMassData)
  throws EpiBaseException {

    Document sourceDoc = getDocument(msg);
    // Only messages registered in this instance's cache can be copied. Any other message is
    // returned unchanged and is not removed from the store.
    if (sourceDoc == null) {
      return msg;
    }

    MessageStore msgStore = (MessageStore)ServiceRegistry.getServiceInstance(
                                                       "MessageStore",
                                                       MessageStore.class);
    Map<String, String> props = new HashMap<String, String>();
    ExtendedMessageConstructor constructor = null;
    try {
      QName rootName = msg.getMessageType();
      props.putAll(msg.getProperties().getUnmodifieableMap());
      
      // first try to find an extended constructor
      constructor = msgStore.getMessageBuilder(
                                                         rootName,
                                                         props,
                                                         ExtendedMessageConstructor.class,
                                                         qos,
                                                         isMassData);
      // Fallback when the store has no extended constructor. A plain MessageConstructor is wrapped
      // so both cases go through the same element-by-element copy below.
      if (constructor == null) {
        // try again with standard message constructor
        MessageConstructor inner = msgStore.getMessageBuilder(
                                                             rootName,
                                                             props,
                                                             MessageConstructor.class,
                                                             qos,
                                                             isMassData);
        if (inner != null) {
          constructor = new DecoratedExtendedMessageConstructor(inner);
        }
      }
      if (constructor == null) {
        throw new TechnicalException(LocalizedStringRepository.get("exception.the_message_factory_can't_construct_the_xml_representation"), false);
      }
      // copy content of the source document into the new message
      Element sourceRoot = sourceDoc.getDocumentElement();
      // Namespace declarations are skipped when attributes are copied below, so the constructor
      // gets the prefixes from this context instead.
      constructor.setNamespaceContext(namespaces);
      constructElementContent(constructor, sourceRoot);

      return constructor.getMessage();

    } finally {
      // This runs on success and on failure alike. The builder is closed and, when the store gave
      // one, the original volatile message is removed from the store. Its Document stays in
      // msgCache until releaseAll.
      ResourceHelper.close(constructor);

      // delete copied messages
      if (constructor != null) {
        MessageFactory msgFactory = msgStore.getMessageFactory(msg.getMessageID());
        msgFactory.removeMessage(msg.getMessageID());
      }
    }
  }

  /**
   * Transfers contents of the source subtree into the
   * message constructor.
   *
   * @param cons current content construction context 
   * @param source root of the source document subtree
   * @throws EpiBaseException if content construction is not possible
   */
  private void constructElementContent(ExtendedMessageConstructor cons, Element source)
  throws EpiBaseException {

    // set attributes
    NamedNodeMap attrs = source.getAttributes();
    if (attrs != null) {
      int attrCnt = attrs.getLength();
      for (int idx = 0; idx < attrCnt; ++idx) {
        Attr attr = (Attr)attrs.item(idx);
        // skip namespace declarations
        String prefix = attr.getPrefix();
        String attrNs = attr.getNamespaceURI();
        // Namespace declarations are recognised by prefix or by namespace and are never copied as
        // ordinary attributes.
        if (! ("xmlns".equals(prefix) || "http://www.w3.org/2000/xmlns/".equals(attrNs))) {
          // set any other attribute
          String localName = attr.getLocalName();
          // Attributes created without namespace support have a null local name, so their full
          // name is used as given.
          if (localName != null) {
            // new attribute is namespace-aware
            if (attrNs != null && !"".equals(attrNs)) {
              QName qName;
              if (prefix == null) {
                qName = new QName(attrNs, localName);
              } else {
                qName = new QName(attrNs, localName, prefix);
              }
              cons.setAttribute(qName, attr.getValue());
            } else {
              cons.setAttribute(localName, attr.getValue());
            }
          } else {
            // attribute without local name, use its plain name
            cons.setAttribute(attr.getName(), attr.getValue());
          }
        }
      }
    }

    // add content
    NodeList children = source.getChildNodes();
    int childCnt = children.getLength();
    for (int idx = 0; idx < childCnt; ++idx) {
      Node child = children.item(idx);
      // Elements are copied recursively and CDATA sections stay CDATA. Every other node type is
      // added through its text content.
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        // nested element
        Element element = (Element)child;
        QName qname = XMLHelper.getQName(element);
        cons.createElement(qname, null);
        constructElementContent(cons, element);
        cons.closeElement();

      } else if (child.getNodeType() == Node.CDATA_SECTION_NODE) {
        String content = child.getTextContent();
        cons.addCDATASection(content);

      } else {
        // probably text content
        String content = child.getTextContent();
        cons.addContent(content);
      }
    }
  }

  /**
   * Checks source values if all mandatory parameters have
   * been set.
   *
   * @param resultMap source values to be checked
   * @throws ConfigurationException if a required output parameter is null
   */
  private void checkValues(Map<String, Object> resultMap)
  throws ConfigurationException {

    for (Parameter parameter : parameters) {
      Parameter.UsagePattern usage = parameter.getUsagePattern();
      if (usage == Parameter.UsagePattern.OUTPUT || usage == Parameter.UsagePattern.IN_OUT) {
        if (parameter.isRequired()) {
          String varname = parameter.getName();
          Object value = resultMap.get(varname);
          // Only null is rejected. A message present with an empty document passes.
          if (value == null) {
            throw new ConfigurationException(LocalizedStringRepository.get("exception.required_output_parameter_{0}_is_null", new Object[]{varname}));
          }
        }
      }
    }
  }

  /**
   * Executes the body of the mapping script.
   *
   * @throws Exception if execution is erroneous
   */
  public abstract void execute() throws Exception;

  /**
   * Frees all resources allocated in
   * <code>initializeVariables</code>.
   */
  protected abstract void clearVariables();


  /**
   * Retrieves the value of a local or global
   * variable by name.
   *
   * @param varname variable name
   * @return the variable value
   */
  protected Object getValue(String varname) {
    return variableValues.get(varname);
  }

  /**
   * Enters the given XML document into the message value map
   * under the message identifier of the specified parameter.
   *
   * @param varname parameter name
   * @param dom source DOM content of the message
   * @param messageId unique identifier of the message
   * @throws EpiBaseException if the input message cannot be converted to DOM
   */
  public final void loadXMLDocumentIntoCache(String varname,
                                             DOMRepresentation dom,
                                             String messageId)
  throws EpiBaseException {

    // Queued before the Document is read, so the representation is released even if getDocument
    // fails.
    toRelease.add(dom);
    try {
      Document document = dom.getDocument();
      // The variable holds the root element, while msgCache holds the whole Document keyed by
      // message id.
      variableValues.put(varname, document.getDocumentElement());
      msgCache.put(messageId, document);
    } catch (Exception e) {
      throw new TechnicalException(e, false);
    }
  }

  /**
   * Frees all DOMRepresentation instances and clears the data structures
   * holding references to them.
   */
  public final void releaseAll() {
    // Every queued representation is closed, and the caches are cleared even if a close throws.
    // After this, getValue needs a new initialize call.
    try {
      for (DOMRepresentation dom : toRelease) {
        ResourceHelper.close(dom);
      }
    } finally {
      // everything is released, forget all pending references
      toRelease.clear();
      msgCache.clear();
      // The script's own variables are freed last, after the message documents are released.
      variableValues = null;

      clearVariables();
    }
  }

  /**
   * Returns the XML DOM document associated with the message instance.
   * @param msg message instance for which the document must be returned
   * @return the associated XML DOM document
   */
  public Document getDocument(Message msg) {
    return msgCache.get(msg.getMessageID());
  }


  /**
   * Assigns the first node from the source set to the
   * node set representing the target location.
   *
   * @param target target location of the assignment
   * @param source single-value source set
   * @throws EpiBaseException if assignment is not possible
   */
  protected void assign(NodeSet target, NodeSet source)
  throws EpiBaseException {

    // An empty source leaves the target unchanged. Two or more source nodes are an error, not a
    // silent pick of the first.
    if (source.size() > 1) {
      throw new ConfigurationException(LocalizedStringRepository.get("exception.source_must_not_contain_more_than_one_node"));
    } else {
      Node node = source.getFirstNode();
      if (node != null) {
        assign(target, node);
      }
    }
  }

  /**
   * Assigns the given node to the node set representing
   * the target location.
   *
   * @param target target location of the assignment
   * @param sourceNode DOM node to be assigned
   * @throws EpiBaseException if assignment is not possible
   */
  protected void assign(NodeSet target, Node sourceNode)
  throws EpiBaseException {

    if (! target.isAssignable()) {
      throw new ConfigurationException(LocalizedStringRepository.get("exception.cannot_modify_nodes_from_source_message"));
      
    }

    // Element targets are emptied and then get a deep copy of the source element. Attribute or
    // text targets get the source's text, read once and reused.
    if (sourceNode instanceof Element) {
      String value = null;
      for (Node node : target) {
        if (node instanceof Element) {
          node.setTextContent(null);
          targetNavigator.copyContent((Element)node, (Element)sourceNode);
        } else {
          if (value == null) {
            value = sourceNode.getTextContent();
          }
          node.setTextContent(value);
        }
      }
    } else {
      // For non-element sources the node value is used. A source node whose value is null
      // therefore fails with the null-value error.
      String value = sourceNode.getNodeValue();
      assign(target, value);
    }
  }

  public void copyContent(Node target, Node source, boolean inheritNs) throws EpiBaseException {
    if (! (target instanceof Element)) {
      throw new ConfigurationException(LocalizedStringRepository.get("exception.target_must_be_an_element"));
    }
    if (! (source instanceof Element)) {
      throw new ConfigurationException(LocalizedStringRepository.get("exception.source_must_be_an_element"));
    }

    // With inheritNs set, copied nodes take the target element's namespace and its script prefix.
    // Otherwise, names are resolved through the working namespace context.
    if (inheritNs) {
    	String namespaceURI = target.getNamespaceURI();
    	String prefix = null;
    	if (namespaceURI != null) {
    		prefix = namespaces.getRealPrefix(namespaceURI);
    		
    	}
    	DomTargetNavigator.copyContent(
    			target.getOwnerDocument(), (Element)target, (Element)source, namespaceURI, prefix);
    }
    else {
    	DomTargetNavigator.copyContent(
    			target.getOwnerDocument(), (Element)target, (Element)source, namespaces);
    }
  }

  /**
   * Assigns a numeric value to the node set representing
   * the target location.
   *
   * @param target target location of the assignment
   * @param value value to be assigned
   * @throws EpiBaseException if value is null or invalid
   */
  protected void assign(NodeSet target, Number value)
  throws EpiBaseException {
    // The text is Number.toString, so Double 1 gives "1.0" and BigDecimal 1E+3 keeps its exponent
    // form.
    if (value == null) {
      throw new ConfigurationException(LocalizedStringRepository.get("exception.source_value_must_not_be_null"));
    }

    // don't add special formatting here
    assign(target, value.toString());
  }

  /**
   * Assigns a datetime value to the node set representing
   * the target location.
   *
   * @param target target location of the assignment
   * @param value value to be assigned
   * @throws EpiBaseException if value is null or invalid
   */
  protected void assign(NodeSet target, XMLGregorianCalendar value)
  throws EpiBaseException {
    if (value == null) {
      throw new ConfigurationException(LocalizedStringRepository.get("exception.source_value_must_not_be_null"));
    }

    assign(target, value.toXMLFormat());
  }

  /**
   * Assigns an integer value to the node set representing
   * the target location.
   *
   * @param target target location of the assignment
   * @param value value to be assigned
   * @throws EpiBaseException if assignment is not possible
   */
  protected void assign(NodeSet target, int value)
  throws EpiBaseException {
    assign(target, String.valueOf(value));
  }

  /**
   * Assigns Base64Binary value to the node set representing
   * the target location.
   *
   * @param target target location of the assignment
   * @param value value to be assigned
   * @throws EpiBaseException if assignment is not possible
   */
  protected void assign(NodeSet target, Base64Binary value)
  throws EpiBaseException {
    assign(target, value.toString());
  }

  /**
   * Assigns a string value to the node set representing
   * the target location.
   *
   * @param target target location of the assignment
   * @param value value to be assigned
   * @throws EpiBaseException if assignment is not possible
   */
  protected void assign(NodeSet target, String value)
  throws EpiBaseException {

    if (value == null) {
      throw new ConfigurationException(LocalizedStringRepository.get("exception.source_value_must_not_be_null"));
    }

    if (! target.isAssignable()) {
      throw new ConfigurationException(LocalizedStringRepository.get("exception.cannot_change_node_values_from_source_message"));
      
    }
    // Setting text content on an element replaces all of its children, including nested elements.
    for (Node node : target) {
      node.setTextContent(value);
    }
  }

  /**
   * Assigns a CDATA value to the node set representing
   * the target location.
   *
   * @param target target location of the assignment
   * @param data value to be assigned
   * @throws EpiBaseException if assignment is not possible
   */
  protected void assign(NodeSet target, CDATA data)
  throws EpiBaseException {

    if (data == null) {
      throw new ConfigurationException(LocalizedStringRepository.get("exception.source_value_must_not_be_null"));
    }

    if (! target.isAssignable()) {
      throw new ConfigurationException(LocalizedStringRepository.get("exception.cannot_change_node_values_from_source_message"));
      
    }
    // Each node is emptied first, so empty CDATA leaves the node without content rather than with
    // an empty section.
    for (Node node : target) {
      node.setTextContent(null);
      if (data.isEmpty()) {
        continue;
      }

      Document doc = node.getOwnerDocument();
      Node cdata = doc.createCDATASection(data.getTextContent());
      node.appendChild(cdata);
    }
  }

  /**
   * Removes all matching nodes from the document tree.
   *
   * @param target set of target nodes
   */
  public void remove(NodeSet target) {
    for (Node node : target) {
      remove(node);
    }
  }

  /**
   * Removes the node from the document tree.
   *
   * @param child node to be removed
   */
  public void remove(Node child) {
    // An attribute has no parent node in the DOM, so it is removed through its owner element.
    if (child instanceof Attr) {
      Attr attr = (Attr)child;
      Element element = attr.getOwnerElement();
      element.removeAttributeNode(attr);
    } else {
      Node parent = child.getParentNode();
      parent.removeChild(child);
    }
  }

  /**
   * Adds a new child element at the end of the child list.
   *
   * @param nodes target location of the insertion
   * @param namespace new namespace
   * @param tagName new tag name
   * @return the new element
   * @throws EpiBaseException if creation is not possible
   */
  public Element appendChild(NodeSet nodes, String namespace, String tagName)
  throws EpiBaseException {
    // Appending needs exactly one parent node. Both an empty set and several matches are rejected.
    if (nodes.size() != 1)  {
      throw new ConfigurationException(LocalizedStringRepository.get("exception.adding_node_{0}:_target_nodeset_must_contain_exactly_one_node", new Object[]{tagName}));
    }

    Node node = nodes.getFirstNode();
    return appendChild(node, namespace, tagName);
  }

  /**
   * Adds a new child element at the end of the child list.
   *
   * @param message target location of the insertion
   * @param namespace new namespace
   * @param tagName new tag name
   * @return the new element
   * @throws EpiBaseException if creation is not possible
   */
  public Element appendChild(Message message, String namespace, String tagName)
  throws EpiBaseException {
    // precondition: message contents are an element type
    Document doc = getDocument(message);
    // The message must have been registered with this instance, or no document is found.
    return appendChildElement(doc.getDocumentElement(), namespace, tagName);
  }

  /**
   * Adds a new child element at the end of the child list.
   *
   * @param parent target location of the insertion
   * @param namespace new namespace
   * @param tagName new tag name
   * @return the new element
   * @throws EpiBaseException if creation is not possible
   */
  public Element appendChild(Node parent, String namespace, String tagName)
  throws EpiBaseException {
    if (parent instanceof Element) {
      return appendChildElement((Element)parent, namespace, tagName);
    } else {
      throw new ConfigurationException(LocalizedStringRepository.get("exception.cannot_add_child_element_to_node_of_type_{0}", new Object[]{parent.getLocalName()}));      
    }
  }
  
  public Element addChildElement(NodeSet nodes, String namespace, String tagName)
    throws EpiBaseException {
    if (nodes.size() != 1)  {
      throw new ConfigurationException(LocalizedStringRepository.get("exception.adding_node_{0}:_target_nodeset_must_contain_exactly_one_node", new Object[]{tagName}));
    }

    Node node = nodes.getFirstNode();
    return addChildElement(node, namespace, tagName);
  }

  /**
   * Adds a new child element either at the end of the child list or
   * at an appropriate place, depending on the parent.
   *
   * @param parent target location of the insertion
   * @param namespace new namespace
   * @param tagName new tag name
   * @return the new element
   * @throws EpiBaseException if creation is not possible
   */
  public Element addChildElement(Node parent, String namespace, String tagName)
  throws EpiBaseException {
    if (parent instanceof Element) {
      // A typed parent inserts the child in the position its type defines. A plain DOM parent
      // always appends at the end.
      if (parent instanceof TypedElementNode) {
        // strip prefix since namespace has been set explicitly
        String localName = tagName;
        // Example: "ns:Item" becomes "Item". Only the explicit namespace argument decides the
        // namespace.
        int colonIdx = tagName.indexOf(':');
        if (colonIdx >= 0) {
          localName = tagName.substring(colonIdx + 1);
        }
        // add ordered to a typed target with unbounded cardinality
        return ((TypedElementNode)parent).insertChild(namespace, localName);
      } else {
        // please append
        return appendChildElement((Element)parent, namespace, tagName);
      }
    } else {
      throw new ConfigurationException(LocalizedStringRepository.get("exception.cannot_add_child_element_to_node_of_type_{0}", new Object[]{parent.getLocalName()}));
      
    }
  }

  /**
   * Adds a new child element at the end of the child list.
   *
   * @param nodes target location of the insertion
   * @param namespace new namespace
   * @param tagName new tag name
   * @param content content of the new leaf element
   * @return the new element
   * @throws EpiBaseException if creation is not possible
   */
  public Element appendChild(NodeSet nodes, String namespace, String tagName, String content)
  throws EpiBaseException {
    if (nodes.size() != 1)  {
      throw new ConfigurationException(LocalizedStringRepository.get("exception.adding_node_{0}:_target_nodeset_must_contain_exactly_one_node", new Object[]{tagName}));
      
    }

    Node node = nodes.getFirstNode();
    return appendChild(node, namespace, tagName, content);
  }

  /**
   * Adds a new child element at the end of the child list.
   *
   * @param parent target location of the insertion
   * @param namespace new namespace
   * @param tagName new tag name
   * @param content content of the new leaf element
   * @return the new element
   * @throws EpiBaseException if creation is not possible
   */
  public Element appendChild(Node parent, String namespace, String tagName, String content)
  throws EpiBaseException {
    if (parent instanceof Element) {
      Element child = appendChildElement((Element)parent, namespace, tagName);
      child.setTextContent(content);
      return child;
    } else {
      throw new ConfigurationException(LocalizedStringRepository.get("exception.cannot_add_child_element_to_node_of_type_{0}", new Object[]{parent.getLocalName()}));
      
    }
  }

  /**
   * Creates an element from a namespace and name.
   *
   * @param doc root of the DOM document
   * @param namespace element namespace
   * @param tagName element name (prefix is allowed)
   * @return the new element node
   */
  public final Element createElement(Document doc, String namespace, String tagName) {
    // Example: namespace "urn:x", tag "Item", prefix "x" gives "x:Item". A tag that already has a
    // colon is kept as is.
    if (namespace != null && namespace.length() > 0) {
      int colonIdx = tagName.indexOf(':');
      // A tag without a namespace is created with plain createElement and has no namespace URI.
      if (colonIdx < 0) {
        String prefix = namespaces.getRealPrefix(namespace);
        if (prefix != null) {
          tagName = prefix + ':' + tagName;
        }
      }
      return doc.createElementNS(namespace, tagName);
    } else {
      return doc.createElement(tagName);
    }
  }

  /**
   * Adds a new child element at the end of the child list.
   *
   * @param parent target location of the insertion
   * @param namespace new namespace
   * @param tagName new tag name
   * @return the new element
   */
  protected Element appendChildElement(Element parent, String namespace, String tagName) {
    Document doc = parent.getOwnerDocument();
    Element child = createElement(doc, namespace, tagName);
    parent.appendChild(child);
    return child;
  }

  /**
   * Inserts a new element beside the current node at the
   * left side of its current position.
   *
   * @param target target location of the insertion
   * @param namespace new namespace
   * @param tagName new tag name
   * @return a nodeset containing all inserted nodes
   * @throws EpiBaseException if creation is not possible
   */
  public NodeSet insertBefore(NodeSet target, String namespace, String tagName)
  throws EpiBaseException {
    List<Node> nodes = new ArrayList<Node>();
    // An empty target returns the shared empty set without creating anything.
    if (target.isEmpty()) {
      return NodeSet.EMPTY_SET;
    }

    for (Node node : target) {
      nodes.add(insertBefore(node, namespace, tagName)); 
    }
    // The result uses the modifying navigator, so the new elements can be assigned to directly.
    return new NodeSet(nodes, targetNavigator);
  }

  /**
   * Inserts a new element beside the given position at the
   * left side of its current position.
   *
   * @param following target location of the insertion
   * @param namespace new namespace
   * @param tagName new tag name
   * @return the new element
   */
  public Element insertBefore(Node following, String namespace, String tagName) {
    Document doc = following.getOwnerDocument();
    Element child = createElement(doc, namespace, tagName);
    Node parent = following.getParentNode();
    parent.insertBefore(child, following);
    return child;
  }

  /**
   * Converts the set of nodes to a Java String, using the
   * given delimiter to separate the nodes.
   *
   * @param nodes target location of the insertion
   * @param delimiter string to be used to separate nodes in the output
   * @return Java String representation
   */
  public String stringJoin(NodeSet nodes, String delimiter) {
    // Zero nodes give "" and one node gives its text with no delimiter.
    int count = nodes.size();
    if (count == 0) {
      return "";
    } else if (count == 1) {
      return nodes.getFirstNode().getTextContent();
    } else {
      StringBuilder buffer = new StringBuilder();
      for (Node node : nodes) {
        // The delimiter is added only once the buffer holds text. Texts "", "a", "b" joined with
        // "," give "a,b".
        if (buffer.length() > 0) {
          buffer.append(delimiter);
        }
        buffer.append(node.getTextContent());
      }
      return buffer.toString();
    }
  }

  /**
   * Selects modifiable nodes that match the given path
   * expression.
   *
   * @param msg root of the target DOM document
   * @param path xpath expression
   * @return matching nodes
   * @throws EpiBaseException if selection is not possible
   */
  public final NodeSet selectL(Message msg, XPath path)
  throws EpiBaseException {

    // The message must be registered with this instance, and the selection starts at its root
    // element.
    Document root = getDocument(msg);
    return select(root.getDocumentElement(), path, targetNavigator);
  }

  /**
   * Selects modifiable nodes that match the given path
   * expression.
   *
   * @param root parent location of all result nodes
   * @param path xpath expression
   * @return matching nodes
   * @throws EpiBaseException if selection is not possible
   */
  public final NodeSet selectL(Node root, XPath path)
  throws EpiBaseException {
    return select(root, path, targetNavigator);
  }

  /**
   * Returns the navigator specific to the type of
   * the node, depending on whether it is modifiable
   * or not.
   *
   * @param node target node
   * @param isModifiable set if modification must be allowed for the node
   * @return matching navigator
   */
  private final Navigator getNavigator(Node node, boolean isModifiable) {
    // Modifiable selections always use the target navigator. Read-only ones use the typed
    // navigator for typed nodes and plain DOM otherwise.
    if (isModifiable) {
      return targetNavigator;
    }
    return node instanceof TypedXmlNode ? typedSelector : domSelector;
  }

  /**
   * Selects nodes that match the given path expression.
   *
   * @param msg root of the target DOM document
   * @param path xpath expression
   * @return matching nodes
   * @throws EpiBaseException if selection is not possible
   */
  public final NodeSet selectR(Message msg, XPath path)
  throws EpiBaseException {

    Document doc = getDocument(msg);
    Element root = doc.getDocumentElement();
    return select(root, path, getNavigator(root, false));
  }

  /**
   * Selects readonly nodes that match the given path expression.
   *
   * @param root parent location of all result nodes
   * @param path xpath expression
   * @return matching nodes
   * @throws EpiBaseException if selection is not possible
   */
  public final NodeSet selectR(Node root, XPath path)
  throws EpiBaseException {
    return select(root, path, getNavigator(root, false));
  }

  /**
   * Executes a selection of nodes using the selection
   * engine.
   * @param root DOM node context for the selection
   * @param path XPath expression
   * @param navigator navigator of the DOM document(s)
   * @return matching node set
   * @throws EpiBaseException if selection fails
   */
  private final NodeSet select(Node root, XPath path, Navigator navigator)
  throws EpiBaseException {
    // Both the context and its navigator belong to the instance and are set for each call.
    // Selections on one instance must not overlap.
    context.setNavigator(navigator);
    org.jaxen.Context evalContext = context.contextFor(root);
    try {
      // Jaxen failures are wrapped as TechnicalException, while the result keeps the navigator it
      // was selected with.
      List<Node> nodes = (List<Node>)path.selectNodes(evalContext);
      return new NodeSet(nodes, navigator);
    } catch (JaxenException e) {
      throw new TechnicalException(e, false);
    }
  }

  /**
   * Converts an untyped value to a single DOM node.
   * Message is automatically converted to its root element node.
   *
   * @param value source value
   * @return the source value as an DOM node
   * @throws EpiBaseException if the type of the value is not supported
   *                              or the message contains null
   */
  protected final Node asNode(Object value)
  throws EpiBaseException {
    if (value instanceof NodeSet) {
      NodeSet nodes = (NodeSet)value;
      // An empty set is an error. For larger sets only the first node is used.
      if (nodes.isEmpty()) {
        throw new ConfigurationException(LocalizedStringRepository.get("exception.nodeset_is_empty"));
      } else {
        return nodes.getFirstNode();
      }
    } else if (value instanceof Node) {
      return (Node)value;
    } else if (value instanceof Message) {
      Document doc = getDocument((Message)value);
      return doc.getDocumentElement();
    } else {
      throw new ConfigurationException(LocalizedStringRepository.get("exception.expected_node_or_nodeset"));
    }
  }

  /**
   * Converts a nodeset input parameter to a local nodeset having the
   * correct modification flag.
   *
   * @param value source value
   * @param isModifiable if true recreate as immutable set
   * @return the source value as an immutable nodeset
   * @throws EpiBaseException if conversion is not possible
   */
  protected final NodeSet asNodeSet(NodeSet value, boolean isModifiable)
  throws EpiBaseException {
    // TODO copy immutable flag if not identical to requirement
    return value;
  }

  /**
   * Converts a node input parameter to a local nodeset having the
   * correct modification flag.
   *
   * @param node source value
   * @param isModifiable if true this node is modifiable
   * @return the source value as a local nodeset
   * @throws EpiBaseException if conversion is not possible
   */
  protected final NodeSet asNodeSet(Node node, boolean isModifiable)
  throws EpiBaseException {
    return new NodeSet(new SingletonList(node), getNavigator(node, isModifiable));
  }

  /**
   * Converts a message instance to a local nodeset having the
   * correct modification flag.
   *
   * @param value source value
   * @param isModifiable if true this node is modifiable
   * @return the source value as a local nodeset
   * @throws EpiBaseException if conversion is not possible
   */
  protected final NodeSet asNodeSet(Message value, boolean isModifiable)
  throws EpiBaseException {
    Document doc = getDocument(value);
    Element root = doc.getDocumentElement();
    return new NodeSet(new SingletonList(root), getNavigator(root, isModifiable));
  }

  /**
   * Creates a CDATA object from the provided String content.
   * @param text String content
   * @return CDATA object for set operations
   */
  public final CDATA asCDATA(String text) {
    return new CDATA(text);
  }

  /**
   * Creates a CDATA object from the text content of a nodeset.
   * @param nodes nodeset containing content
   * @return CDATA object for set operations
   */
  public final CDATA asCDATA(NodeSet nodes) {
    return new CDATA(asString(nodes));
  }

  /**
   * Creates a CDATA object from the text content of a node.
   * @param node node containing content
   * @return CDATA object for set operations
   */
  public final CDATA asCDATA(Node node) {
    // A null node gives empty CDATA rather than an error.
    String textContent = (node == null) ? "" : node.getTextContent();
    return new CDATA(textContent);
  }

  /**
   * Selects a new nodeset containing the child elements with the
   * given tag names. These may be modified.
   *
   * @param msg source message
   * @param namespace target namespace
   * @param tagName target tag name
   * @return the matching nodeset
   * @throws EpiBaseException if selection is not possible
   */
  public final NodeSet selectChildrenL(Message msg, String namespace, String tagName)
  throws EpiBaseException {

    Document root = getDocument(msg);
    return selectChildren(root.getDocumentElement(), namespace, tagName, targetNavigator);
  }

  /**
   * Selects a new nodeset containing the child elements with the
   * given tag names. These may be modified.
   *
   * @param elemParent source node
   * @param namespace target namespace
   * @param tagName target tag name
   * @return the matching nodeset
   * @throws EpiBaseException if selection is not possible
   */
  public final NodeSet selectChildrenL(Node elemParent, String namespace, String tagName)
  throws EpiBaseException {
    return selectChildren(elemParent, namespace, tagName, targetNavigator);
  }

  /**
   * Selects a new nodeset containing the child elements with the
   * given tag names for read access.
   *
   * @param msg source message
   * @param namespace target namespace
   * @param tagName target tag name
   * @return the matching nodeset
   * @throws EpiBaseException if selection is not possible
   */
  public final NodeSet selectChildrenR(Message msg, String namespace, String tagName)
  throws EpiBaseException {

    Document doc = getDocument(msg);
    Element root = doc.getDocumentElement();
    return selectChildren(root, namespace, tagName, getNavigator(root, false));
  }

  /**
   * Selects a new nodeset containing the child elements with the
   * given tag names for read access.
   *
   * @param elemParent source node
   * @param namespace target namespace
   * @param tagName target tag name
   * @return the matching nodeset
   * @throws EpiBaseException if selection is not possible
   */
  public final NodeSet selectChildrenR(Node elemParent, String namespace, String tagName)
  throws EpiBaseException {
    return selectChildren(elemParent, namespace, tagName, getNavigator(elemParent, false));
  }

  /**
   * Creates a new nodeset containing the child elements with the
   * given tag names. Does not search for descendants in further
   * nested elements.
   *
   * @param node source node
   * @param namespace target namespace
   * @param tagName target tag name
   * @param navigator navigator on the same DOM as the source node
   * @return the matching nodeset
   * @throws EpiBaseException if selection is not possible
   */
  protected final NodeSet selectChildren(Node node,
                                         String namespace,
                                         String tagName,
                                         Navigator navigator)
  throws EpiBaseException {

    if (! (node instanceof Element)) {
      return NodeSet.EMPTY_SET;
    }

    // separate local name and prefix
    String prefix = null;
    String localName = tagName;
    int colonIdx = tagName.indexOf(':');
    // With a namespace, the prefix comes from the tag name or from the context. Without one, a
    // prefixed tag's namespace is looked up by prefix. Example: "p:Item" gives prefix p and local
    // name Item.
    if (namespace != null && namespace.length() > 0) {
      if (colonIdx > 0) {
        prefix = tagName.substring(0, colonIdx);
        localName = tagName.substring(colonIdx + 1);
      } else {
        prefix = namespaces.getRealPrefix(namespace);
      }
    } else {
      // A colon at position 0 is not treated as a prefix separator, so the whole tag stays the
      // local name.
      if (colonIdx > 0) {
        prefix = tagName.substring(0, colonIdx);
        namespace = namespaces.getNamespaceURI(prefix);
        localName = tagName.substring(colonIdx + 1);
      }
    }

    Element parentElement = (Element)node;
    List<Node> nodes = new ArrayList<Node>();
    // Compared by identity, so only modifying selections take the navigator's own child iterator.
    if (navigator == targetNavigator) {
      // optimize selection within typed target document
      try {
        Iterator<Element> it = targetNavigator.getChildAxisIterator(
                                              parentElement, localName, prefix, namespace);
        while (it.hasNext()) {
          Element child = it.next();
          nodes.add(child);
        }
      } catch (JaxenException e) {
        throw new ConfigurationException(LocalizedStringRepository.get("exception.selection_failed"), e);
      }

    } else {
      // use normal DOM traversal
      QName name = new QName(namespace, localName);
      // A null namespace in QName means no namespace, so only unqualified children match.
      for (Element child = XMLHelper.getFirstChildElement(parentElement, name);
           child != null;
           child = XMLHelper.getNextSiblingElement(child, name)) {
        nodes.add(child);
      }
    }

    return new NodeSet(nodes, navigator);
  }

  /**
   * Retrieves the value of a local or global
   * variable by name.
   *
   * @param namespaceURI variable namespace 
   * @param localName variable name
   * @param prefix prefix of the variable namespace
   * @return the variable value
   * @throws UnresolvableException if the name cannot be resolved
   */
  public Object getVariableValue(String namespaceURI,
                                 String prefix,
                                 String localName)
  throws UnresolvableException {

    // Names in this namespace are global variables, resolved for this scenario. A lookup failure
    // becomes an UnresolvableException.
    if ("urn:emds:globalvar".equals(namespaceURI)) {
      try {
        return LookupVar.getValue(localName, scenarioId);
      } catch (EpiBaseException e) {
       QName key = new QName(namespaceURI, localName);
       throw new UnresolvableException("Variable " + key);
      }

    } else {
      try {
        Object value = getValue(localName);
        // Null values are rejected here. This exception is not caught by the handler below.
        if (value == null) {
          throw new UnresolvableException("XPath variable " + localName + " may not be null");
        }
        return translateType(value);
      } catch (EpiBaseException e) {
        LogHelper.logError("Failed to translate type", e);
        QName key = new QName(namespaceURI, localName);
        throw new UnresolvableException("Variable " + key);
      }
    }
  }

  /**
   * Formats the value of a global or local variable so that it can
   * be used inside an XPath expression. Numbers are converted to Double.
   *
   * @param value source value
   * @return plain untyped object
   * @throws EpiBaseException if the value type cannot be translated
   */
  private Object translateType(Object value)
  throws EpiBaseException {
    if (value instanceof Number) {
      // XPath evaluates all numbers as doubles, so every Number becomes a Double: Integer 3
      // becomes 3.0. A Long above 2^53 loses precision, so 9007199254740993 reads back as
      // 9007199254740992.
      return new Double(((Number)value).doubleValue());
    }
    return value;
  }

  /**
   * Converts the value of a nodeset expression to an object of the
   * requested type.
   *
   * @param <Type> desired result type
   * @param nodeset evaluated nodeset expression
   * @param cls desired output type
   * @return Java object of the requested type, or null if the conversion is not possible
   *         and the result was not enforced.
   */
  public static final <Type> Type convert(NodeSet nodeset, Class<Type> cls) {
    List<Node> nodelist = nodeset.getNodeList();
    Navigator navigator = nodeset.getNavigator();
    // Boolean, String, Double and Float are answered even for empty sets, using the XPath
    // conversion rules.
    if (cls == Boolean.class) {
      // evaluate to a boolean value
      return (Type)BooleanFunction.evaluate(nodelist, navigator);
    }

    if (cls == String.class) {
      // get results as a string
      return (Type)nodeset.asString();
    }

    if (cls == Double.class) {
      // extract double value
      return (Type)nodeset.asDouble();
    }

    if (cls == Float.class) {
      // extract float value, same result as for doubles
      Double result = nodeset.asDouble();
      // The double value is narrowed to float, so digits beyond float precision are lost.
      return (Type)new Float(result.doubleValue());
    }

    // Every other type yields null for an empty set.
    if (nodelist.isEmpty()) {
      // cannot convert empty nodesets to any other value
      return null;
    }

    if (cls == BigDecimal.class) {
      return (Type)JaxenHelper.decimalValueOf(nodelist, navigator);
    }

    // Integral types go through a long. A Number subclass not listed below falls through to the
    // string conversion.
    if (Number.class.isAssignableFrom(cls)) {
      // extract long value
      Long value = JaxenHelper.integralValueOf(nodelist, navigator);
      if (value == null) {
        return null;
      } else if (cls == Long.class) {
        return (Type)value;
      } else if (cls == Integer.class) {
        // intValue keeps only the low 32 bits, so 3000000000 becomes -1294967296.
        return (Type)new Integer(value.intValue());
      } else if (cls == BigInteger.class) {
        return (Type)BigInteger.valueOf(value);
      }
    }

    // take any single value and convert to string
    String text = StringFunction.evaluate(nodelist.get(0), navigator);
    // Only the first node's string value is used from here on.
    if (cls == XMLGregorianCalendar.class) {
      DatatypeFactory factory = SimpleTypes.getFactory();
      return (Type)factory.newXMLGregorianCalendar(text);
    }

    // The remaining types are converted from that string by their SimpleType.
    SimpleType returntype = SimpleTypes.getType(cls);
    return (Type)returntype.cast(text);
  }

  /**
   * Converts the value of a nodeset expression to an instance of
   * the requested type. Generic method to be called from a proceural mapping
   * when the actual run-time class of the result is not yet known.
   *
   * @param nodes evaluated nodeset expression
   * @param returntype requested Type of the output
   * @return Java object of the requested type, or null if the conversion is not possible
   *         and the result was not enforced.
   */
  public static Object convert(NodeSet nodes, SimpleType returntype) {
    // Dispatches on the type's Java class, so the result follows the same rules as the class-based
    // convert.
    Class cls = returntype.getJavaClass();
    return convert(nodes, cls);
  }
}
