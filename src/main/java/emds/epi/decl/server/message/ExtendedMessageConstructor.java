package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.mapping.type.BasicNamespaceContext;

/** A message constructor that also knows the prefixes of the namespaces it writes. */
public interface ExtendedMessageConstructor extends MessageConstructor {
  void setNamespaceContext (BasicNamespaceContext context) throws EpiBaseException;

  /** Sets an attribute given by its (possibly prefixed) name. */
  void setAttribute (String name, String value) throws EpiBaseException;
}
