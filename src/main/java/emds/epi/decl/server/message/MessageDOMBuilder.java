package emds.epi.decl.server.message;

import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Document;

import emds.epi.decl.exceptions.EpiBaseException;

/** Builds a message from a DOM tree. */
public interface MessageDOMBuilder extends MessageBuilder {
  /** Takes the document of a transformation result as the content. */
  void buildMessageFromDOMResult (DOMResult result) throws EpiBaseException;

  /** Takes this very document as the content. */
  void buildMessageContentFromDOMSource (Document document) throws EpiBaseException;
}
