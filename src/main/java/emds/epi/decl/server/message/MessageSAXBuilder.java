package emds.epi.decl.server.message;

import org.xml.sax.ContentHandler;

/** Builds a message from SAX events. */
public interface MessageSAXBuilder extends MessageBuilder, ContentHandler {
}
