package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

/** Builds one message; getMessage gives the finished message, close frees the builder. */
public interface MessageBuilder {
  Message getMessage () throws EpiBaseException;

  void close () throws EpiBaseException;
}
