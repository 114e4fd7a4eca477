/*
 * Checks that a message type resolves an xs:include through another message type of the same
 * scenario and builds a content tree whose root is the element doc of type docType. It also checks
 * that a validator built from that tree accepts a matching document and rejects both bad content
 * and another element of the same schema.
 */
package emds.epi.decl.modell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.mapping.DomTreeValidator;
import emds.mapping.NodeTypeCreationInfo;
import emds.mapping.type.RootElementDef;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class MessageTypeTest {

  /**
   * Wraps body in a schema with target namespace urn:t and qualified elements, stores it under the
   * given schema location and adds the type to the scenario.
   */
  private static MessageType type(ProcessScenario scenario, long id, String location, String body) {
    MessageType type = new MessageType("s", id);
    type.setSchemaLocation(location);
    type.setContentBytes(("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:t='urn:t' targetNamespace='urn:t'"
        + " elementFormDefault='qualified'>" + body + "</xs:schema>").getBytes(StandardCharsets.UTF_8));
    scenario.add(type);
    return type;
  }

  private static Document parse(String xml) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  @Test
  void contentTreeResolvesIncludeFromScenarioAndValidates() throws Exception {
    ProcessScenario scenario = new ProcessScenario("s");
    // The include names xsd/common.xsd while the second type is stored as common.xsd, and
    // resolution is still expected to succeed.
    MessageType main = type(scenario, 1, "main.xsd",
        "<xs:include schemaLocation='xsd/common.xsd'/><xs:element name='doc' type='t:docType'/><xs:element name='other'/>");
    type(scenario, 2, "common.xsd",
        "<xs:complexType name='docType'><xs:sequence><xs:element name='n' type='xs:int'/></xs:sequence></xs:complexType>");
    RootElementDef root = main.getContentTree(scenario);
    assertEquals(new QName("urn:t", "doc"), root.getName());
    assertEquals("urn:t", root.getNamespaceContext().getNamespaceURI("t"));
    // docType is defined only in the included schema, so this name proves the include was
    // resolved.
    assertEquals("docType", root.getElementDeclaration().getTypeDefinition().getName());

    DomTreeValidator validator = new DomTreeValidator(root.getName(), new NodeTypeCreationInfo(null, root, 1));
    validator.validate(parse("<doc xmlns='urn:t'><n>1</n></doc>"));
    // "x" is no xs:int, so the content check must reject it.
    assertThrows(EpiBaseException.class, () -> validator.validate(parse("<doc xmlns='urn:t'><n>x</n></doc>")));
    // valid for the schema, but not the message type's root
    assertThrows(EpiBaseException.class, () -> validator.validate(parse("<other xmlns='urn:t'/>")));
  }
}
