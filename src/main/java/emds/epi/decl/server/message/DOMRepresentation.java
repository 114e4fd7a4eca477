package emds.epi.decl.server.message;

import org.w3c.dom.Document;

import emds.epi.decl.exceptions.EpiBaseException;

/** The content as a DOM document. */
public interface DOMRepresentation extends ContentRepresentation {
  Document getDocument () throws EpiBaseException;
}
