package emds.epi.decl.server.message;

import javax.xml.namespace.QName;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;

/** A message of the message store. */
public interface Message {
  /** @return the content in the asked representation (e.g. DOMRepresentation.class), or null when not available */
  ContentRepresentation getContent (Class<?> representation) throws EpiBaseException;

  String getMessageID ();

  QualityOfService getQualityOfService ();

  /** @return the name of the content's root element */
  QName getMessageType ();

  MessageProperties getProperties ();
}
