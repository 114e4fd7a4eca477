package emds.epi.decl.modell.schema;

import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.ScenarioElement;

import java.io.ByteArrayInputStream;

import org.apache.xerces.dom.DOMInputImpl;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Resolves the schemas that a message type imports or includes: the scenario's message type whose
 * schema location (or name) is the file name of the asked system id.
 */
public class ScenarioSchemaResolver implements LSResourceResolver {
//****************************************************************************
  private final ProcessScenarioReader scenario;
//****************************************************************************
  public ScenarioSchemaResolver(ProcessScenarioReader scenario) {
    this.scenario = scenario;
  }
//****************************************************************************
  /** @return the schema, or null (the parser's own resolution) when the scenario has none */
  @Override
  public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
    if (systemId == null || !(scenario instanceof ProcessScenario)) {
      return null;
    }
    String file = systemId.substring(Math.max(systemId.lastIndexOf('/'), systemId.lastIndexOf('\\')) + 1);
    for (ScenarioElement element : ((ProcessScenario) scenario).getElements()) {
      if (element instanceof MessageType) {
        MessageType messageType = (MessageType) element;
        if (messageType.getContentBytes() != null && (file.equals(messageType.getSchemaLocation()) || file.equals(messageType.getName()))) {
          return new DOMInputImpl(publicId, file, baseURI, new ByteArrayInputStream(messageType.getContentBytes()), null);
        }
      }
    }
    return null;
  }
}
