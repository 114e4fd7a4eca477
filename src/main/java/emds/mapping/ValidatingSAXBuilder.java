/*
 * Sits in front of a ContentHandler and passes every SAX event on, either directly or through a
 * schema ValidatorHandler that forwards to it. The type tree and the optional schema come from a
 * NodeTypeCreationInfo. The first startElement is always checked against the type tree's root
 * name, and with a schema every event is also validated. Errors become SAXExceptions carrying a
 * TechnicalException, which stops the producer of the events at the first fault.
 */
package emds.mapping;

import emds.epi.decl.exceptions.EpiBaseException;

import javax.xml.validation.Schema;
import javax.xml.validation.ValidatorHandler;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Validates SAX events against the target type while they stream, and forwards them to the wrapped
 * builder. A fault stops the stream with a SAXException whose cause is an EpiBaseException naming it.
 */
public class ValidatingSAXBuilder implements ContentHandler {
//****************************************************************************
  private final ContentHandler next;
  private final NodeTypeCreationInfo info;
  /**
   * Never reset, so an instance checks the root of one document only.
   */
  private boolean rootSeen = false;
//****************************************************************************
  public ValidatingSAXBuilder(ContentHandler target, NodeTypeCreationInfo info) {
    this.info = info;
    Schema schema = info.getSchema();
    // Without a schema only the root name check applies, and events go to the target unchanged.
    if (schema == null) {
      next = target;
      return;
    }
    ValidatorHandler handler = schema.newValidatorHandler();
    handler.setContentHandler(target);
    handler.setErrorHandler(new ErrorHandler() {
      // Warnings are dropped; only errors and fatal errors stop the stream.
      public void warning(SAXParseException e) {
      }
      public void error(SAXParseException e) throws SAXException {
        // The SAXException repeats the fault's message, so a caller that reads only the
        // SAXException still sees it.
        throw failure(NodeTypeCreationInfo.fault(e.getMessage(), e));
      }
      public void fatalError(SAXParseException e) throws SAXException {
        error(e);
      }
    });
    next = handler;
  }
//****************************************************************************
  private static SAXException failure(EpiBaseException e) {
    return new SAXException(e.getMessage(), e);
  }
//****************************************************************************
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    if (!rootSeen) {
      rootSeen = true;
      try {
        // Checked before forwarding, so a wrong root never reaches the validator or the target.
        NodeTypeCreationInfo.checkRoot(info.getTypeTree().getName(), uri, localName);
      } catch (EpiBaseException e) {
        throw failure(e);
      }
    }
    next.startElement(uri, localName, qName, atts);
  }

  public void setDocumentLocator(Locator locator) {
    next.setDocumentLocator(locator);
  }

  public void startDocument() throws SAXException {
    next.startDocument();
  }

  public void endDocument() throws SAXException {
    next.endDocument();
  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    next.startPrefixMapping(prefix, uri);
  }

  public void endPrefixMapping(String prefix) throws SAXException {
    next.endPrefixMapping(prefix);
  }

  public void endElement(String uri, String localName, String qName) throws SAXException {
    next.endElement(uri, localName, qName);
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    next.characters(ch, start, length);
  }

  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    next.ignorableWhitespace(ch, start, length);
  }

  public void processingInstruction(String target, String data) throws SAXException {
    next.processingInstruction(target, data);
  }

  public void skippedEntity(String name) throws SAXException {
    next.skippedEntity(name);
  }
}
