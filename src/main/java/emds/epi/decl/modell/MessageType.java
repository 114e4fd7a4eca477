/*
 * Keeps a message type's XML schema as raw bytes and builds two cached views from them when first
 * asked. getProperties parses the bytes as a DOM to get the root name and namespaces.
 * getContentTree first calls getProperties, then loads the full schema model and a compiled
 * Schema, finding imported schemas among the scenario's other message types. setContentBytes
 * clears both caches, and the synchronized methods keep bytes and caches consistent across
 * threads.
 */
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.schema.ScenarioSchemaResolver;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.RootElementDef;
import emds.util.OrchestraFactoryLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.xerces.dom.DOMInputImpl;
import org.apache.xerces.impl.xs.XMLSchemaLoader;
import org.apache.xerces.xs.XSModel;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A message type; its content is an XML schema whose first global element is the message's root.
 */
public class MessageType extends ScenarioElement {
//****************************************************************************
  private byte[] contentBytes;
  /**
   * Used as the system id of this schema in getContentTree. Other message types find this one by
   * the file name part of a system id.
   */
  private String schemaLocation;
  // read from the content on first use
  private RootElementDef properties;
  private RootElementDef contentTree;
//****************************************************************************
  public MessageType(String processScenarioID, long id) {
    super(processScenarioID, id);
  }

  @Override
  public String getType() {
    return "MessageType";
  }
//****************************************************************************
  public byte[] getContentBytes() {
    return contentBytes;
  }

  public synchronized void setContentBytes(byte[] contentBytes) {
    this.contentBytes = contentBytes;
    // Clears both cached views so the next call parses the new bytes. Without this, the root name
    // and tree of the old schema would stay in use.
    this.properties = null;
    this.contentTree = null;
  }

  /** @return the file name by which other schemas of the scenario import or include this one */
  public String getSchemaLocation() {
    return schemaLocation;
  }

  public void setSchemaLocation(String schemaLocation) {
    this.schemaLocation = schemaLocation;
  }
//****************************************************************************
  /** Reads the content bytes up to the end of the stream. */
  public void initFrom(InputStream inputStream) throws XMLStreamException, IOException {
    // Goes through setContentBytes, so the cached views are reset as well.
    setContentBytes(inputStream.readAllBytes());
  }

  public void serializeTo(OutputStream outputStream) throws XMLStreamException, IOException {
    if (contentBytes != null) {
      outputStream.write(contentBytes);
    }
  }
//****************************************************************************
  public QName getMessageTypeRootName() throws EpiBaseException {
    return getProperties().getName();
  }

  /**
   * @return the first global element of the schema as the root name, and the namespaces that the
   *         schema element declares (the schema language's own aside)
   */
  public synchronized MessageTypeProperties getProperties() throws EpiBaseException {
    if (properties == null) {
      try {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Null content makes the ByteArrayInputStream constructor throw a NullPointerException,
        // which the catch below reports like any parse error.
        Element schema = factory.newDocumentBuilder().parse(new ByteArrayInputStream(contentBytes)).getDocumentElement();
        BasicNamespaceContext namespaces = new BasicNamespaceContext();
        NamedNodeMap attributes = schema.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
          Node att = attributes.item(i);
          // Keeps the xmlns and xmlns:p declarations of the schema element, except any that binds
          // the XML Schema namespace itself.
          if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(att.getNamespaceURI())
              && !XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(att.getNodeValue())) {
            // For example, xmlns="urn:a" has the node name "xmlns" and maps to the empty prefix,
            // while xmlns:ord="urn:o" maps to "ord".
            String prefix = XMLConstants.XMLNS_ATTRIBUTE.equals(att.getNodeName()) ? "" : att.getLocalName();
            namespaces.addNamespace(prefix, att.getNodeValue());
          }
        }
        // Only the direct children of the schema element are global declarations. The first
        // xs:element wins, so elements Order then Item give Order as the root.
        for (Node n = schema.getFirstChild(); n != null; n = n.getNextSibling()) {
          if (n instanceof Element && "element".equals(n.getLocalName())
              && XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(n.getNamespaceURI())) {
            // Without targetNamespace, getAttribute returns "", so the root name has the empty
            // namespace.
            QName name = new QName(schema.getAttribute("targetNamespace"), ((Element) n).getAttribute("name"));
            properties = new RootElementDef(name, namespaces, null, null);
            break;
          }
        }
      } catch (Exception e) {
        throw new ConfigurationException("Message type " + getName() + " holds no valid schema: " + e.getMessage(), e);
      }
      // This check sits outside the try so that the catch does not wrap this exception again into
      // the parse-error message.
      if (properties == null) {
        throw new ConfigurationException("The schema of message type " + getName() + " declares no global element");
      }
    }
    return properties;
  }

  /**
   * @return the root element over the schema model; imported and included schemas are other
   *         message types of the scenario
   */
  public synchronized RootElementDef getContentTree(ProcessScenarioReader scenario) throws EpiBaseException {
    if (contentTree == null) {
      QName name = getMessageTypeRootName();
      // The Xerces loader and the SchemaFactory share one resolver, so both find imported schemas
      // the same way.
      ScenarioSchemaResolver resolver = new ScenarioSchemaResolver(scenario);
      StringBuilder fault = new StringBuilder();
      XMLSchemaLoader loader = new XMLSchemaLoader();
      loader.setParameter("resource-resolver", resolver);
      loader.setParameter("error-handler", (DOMErrorHandler) error -> {
        // Records only the first error or fatal error; warnings are ignored. Returning true lets
        // loading go on.
        if (error.getSeverity() != DOMError.SEVERITY_WARNING && fault.length() == 0) {
          fault.append(error.getMessage());
        }
        return true;
      });
      XSModel model = loader.load(new DOMInputImpl(null, schemaLocation, null, new ByteArrayInputStream(contentBytes), null));
      // Fails if an error was recorded, even when a model came back.
      if (model == null || fault.length() > 0) {
        throw new ConfigurationException("Invalid schema in message type " + getName() + ": " + fault);
      }
      Schema schema;
      try {
        SchemaFactory factory = OrchestraFactoryLoader.newXMLSchemaFactory();
        factory.setResourceResolver(resolver);
        schema = factory.newSchema(new StreamSource(new ByteArrayInputStream(contentBytes), schemaLocation));
      } catch (Exception e) {
        throw new ConfigurationException("Invalid schema in message type " + getName() + ": " + e.getMessage(), e);
      }
      // XSModel looks up declarations that have no namespace with null, so the empty namespace
      // from getProperties becomes null.
      String ns = name.getNamespaceURI().isEmpty() ? null : name.getNamespaceURI();
      contentTree = new RootElementDef(name, getProperties().getNamespaceContext(),
                                       model.getElementDeclaration(name.getLocalPart(), ns), schema);
    }
    return contentTree;
  }
}
