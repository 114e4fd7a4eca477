package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

/** One representation of a message's content; close it after use. */
public interface ContentRepresentation {
  void close () throws EpiBaseException;
}
