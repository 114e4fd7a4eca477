package emds.epi.decl.server.message;

import java.util.Map;

import javax.xml.namespace.QName;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;

/** Service "MessageStore": builders of new messages, and the factories that manage stored ones. */
public interface MessageStore {
  /** @return a builder of the asked kind (e.g. MessageConstructor.class), or null when that kind is not available */
  <T> T getMessageBuilder (QName root, Map<String, String> properties, Class<T> type, boolean optimizeForMassData) throws EpiBaseException;

  <T> T getMessageBuilder (QName root, Map<String, String> properties, Class<T> type, QualityOfService qos, boolean optimizeForMassData) throws EpiBaseException;

  MessageFactory getMessageFactory (String messageId) throws EpiBaseException;
}
