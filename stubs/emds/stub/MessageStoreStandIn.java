// Stand-in for the server's message store: messages held in memory with DOM content, their builders and message factory.
package emds.stub;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.*;
import emds.epi.impl.context.RuntimeContext;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Keeps messages by id. Builders: MessageDOMBuilder (keeps the very Document given),
 * MessageSAXBuilder (DOM from SAX events), MessageConstructor/ExtendedMessageConstructor.
 */
public class MessageStoreStandIn implements MessageStore, MessageFactory {
//****************************************************************************
  private final Map<String, StoredMessage> messages = new ConcurrentHashMap<>();
  /** The message's quality of service is the run's (RuntimeContext), VOLATILE when it has none. */
  @Override
  public <T> T getMessageBuilder(QName root, Map<String, String> properties, Class<T> type, boolean optimizeForMassData) throws EpiBaseException {
    QualityOfService qos = RuntimeContext.obtainContext().getQualityOfService();
    return getMessageBuilder(root, properties, type, qos == null ? QualityOfService.VOLATILE : qos, optimizeForMassData);
  }
//****************************************************************************
  @Override
  public <T> T getMessageBuilder(QName root, Map<String, String> properties, Class<T> type, QualityOfService qos,
      boolean optimizeForMassData) throws EpiBaseException {
    Object builder = null;
    if (type.isAssignableFrom(DOMBuilder.class)) {
      builder = new DOMBuilder(properties, qos);
    } else if (type.isAssignableFrom(SAXBuilder.class)) {
      builder = new SAXBuilder(properties, qos);
    } else if (type.isAssignableFrom(MessageConstructorStandIn.class)) {
      builder = new MessageConstructorStandIn(this, root, properties, qos);
    }
    return type.cast(builder);
  }
//****************************************************************************
  @Override
  public MessageFactory getMessageFactory(String messageId) {
    return this;
  }
  @Override
  public void removeMessage(String messageId) {
    messages.remove(messageId);
  }
//****************************************************************************
  /** Stores a message whose content is this very document. */
  public Message store(Document document, Map<String, String> properties, QualityOfService qos) {
    StoredMessage message = new StoredMessage(document, properties, qos);
    messages.put(message.getMessageID(), message);
    return message;
  }
  /** Stores the XML file as a VOLATILE message. */
  public Message read(File file) throws Exception {
    return store(parse(file), null, QualityOfService.VOLATILE);
  }
//****************************************************************************
  static Document parse(File file) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(file);
  }
//****************************************************************************
  /** A message and its DOM representation; closing the representation keeps the content. */
  private static class StoredMessage implements Message, DOMRepresentation, MessageProperties {
    private final String id = UUID.randomUUID().toString();
    private final Document document;
    private final Map<String, String> properties;
    private final QualityOfService qos;

    StoredMessage(Document document, Map<String, String> properties, QualityOfService qos) {
      this.document = document;
      this.properties = properties == null ? new HashMap<>() : new HashMap<>(properties);
      this.qos = qos;
    }

    @Override
    public ContentRepresentation getContent(Class<?> representation) {
      return representation.isAssignableFrom(DOMRepresentation.class) ? this : null;
    }

    @Override
    public String getMessageID() {
      return id;
    }

    @Override
    public QualityOfService getQualityOfService() {
      return qos;
    }

    @Override
    public QName getMessageType() {
      Element root = document.getDocumentElement();
      if (root == null) return null;
      String ns = root.getNamespaceURI(), prefix = root.getPrefix();
      return new QName(ns == null ? "" : ns, root.getLocalName() == null ? root.getNodeName() : root.getLocalName(),
          prefix == null ? "" : prefix);
    }

    @Override
    public MessageProperties getProperties() {
      return this;
    }

    @Override
    public Map<String, String> getUnmodifieableMap() {
      return Collections.unmodifiableMap(properties);
    }

    @Override
    public Document getDocument() {
      return document;
    }

    @Override
    public void close() {
    }
  }
//****************************************************************************
  private class DOMBuilder implements MessageDOMBuilder {
    private final Map<String, String> properties;
    private final QualityOfService qos;
    private Document document;
    private Message message;

    DOMBuilder(Map<String, String> properties, QualityOfService qos) {
      this.properties = properties;
      this.qos = qos;
    }

    @Override
    public void buildMessageFromDOMResult(DOMResult result) {
      Node node = result.getNode();
      document = node instanceof Document ? (Document) node : node.getOwnerDocument();
    }

    @Override
    public void buildMessageContentFromDOMSource(Document document) {
      this.document = document;
    }

    @Override
    public Message getMessage() throws EpiBaseException {
      if (message == null) {
        if (document == null) throw new TechnicalException("No content given to the message builder", false);
        message = store(document, properties, qos);
      }
      return message;
    }

    @Override
    public void close() {
    }
  }
//****************************************************************************
  /** Passes the SAX events to an identity TransformerHandler that writes a DOMResult. */
  private class SAXBuilder extends XMLFilterImpl implements MessageSAXBuilder {
    private final DOMResult result = new DOMResult();
    private final DOMBuilder target;

    SAXBuilder(Map<String, String> properties, QualityOfService qos) throws EpiBaseException {
      target = new DOMBuilder(properties, qos);
      try {
        TransformerHandler handler = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
        handler.setResult(result);
        setContentHandler(handler);
      } catch (Exception e) {
        throw new TechnicalException(e, false);
      }
    }

    @Override
    public Message getMessage() throws EpiBaseException {
      if (result.getNode() == null) throw new TechnicalException("No SAX events given to the message builder", false);
      target.buildMessageFromDOMResult(result);
      return target.getMessage();
    }

    @Override
    public void close() {
    }
  }
//****************************************************************************
}
