package emds.epi.decl.server.message;

import java.io.InputStream;

import emds.epi.decl.exceptions.EpiBaseException;

/** The content as a byte stream. */
public interface StreamRepresentation extends ContentRepresentation {
  InputStream getStream () throws EpiBaseException;
}
