/*
 * Removes stored messages by ID; obtained through MessageStore.getMessageFactory.
 */
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

/** Manages stored messages. */
public interface MessageFactory {
  void removeMessage (String messageId) throws EpiBaseException;
}
