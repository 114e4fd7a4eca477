package emds.epi.decl.server.message;

import java.util.Map;

import javax.xml.namespace.QName;

import emds.epi.decl.exceptions.EpiBaseException;

/** Writes a message element by element: content and attributes go to the open element. */
public interface MessageConstructor extends MessageBuilder {
  /** Opens a child element of the open element (attributes may be null). */
  void createElement (QName name, Map<QName, String> attributes) throws EpiBaseException;

  void closeElement () throws EpiBaseException;

  void addContent (String text) throws EpiBaseException;

  void addCDATASection (String text) throws EpiBaseException;

  void setAttribute (QName name, String value) throws EpiBaseException;
}
