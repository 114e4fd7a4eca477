/*
 * Wraps a MessageConstructor to give it the extended interface. Every call passes straight to the
 * wrapped constructor except setAttribute with a text name, which splits off a prefix and resolves
 * it through the namespace context. Call setNamespaceContext before writing prefixed attributes,
 * or they fall back to unqualified names.
 */
package emds.epi.impl.messagestore;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.ExtendedMessageConstructor;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.mapping.type.BasicNamespaceContext;

import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Gives a plain MessageConstructor the extended interface: attributes named by text
 * ("prefix:name") are resolved through the namespace context set on it.
 */
public class DecoratedExtendedMessageConstructor implements ExtendedMessageConstructor {
//****************************************************************************
  private MessageConstructor inner;
  /**
   * Null until setNamespaceContext is called; while null, every text name is used whole as a local
   * name.
   */
  private BasicNamespaceContext namespaces;
//****************************************************************************
  public DecoratedExtendedMessageConstructor(MessageConstructor inner) {
    this.inner = inner;
  }
//****************************************************************************
  public void setNamespaceContext(BasicNamespaceContext namespaces) {
    this.namespaces = namespaces;
  }
//****************************************************************************
  public void setAttribute(String name, String value) throws EpiBaseException {
    int colon = name.indexOf(':');
    // A name without a colon, or with a colon at index 0, has no prefix to resolve. For example,
    // "xsi:type" with xsi bound in the context gives prefix "xsi" and local name "type".
    String uri = colon > 0 && namespaces != null ? namespaces.getNamespaceURI(name.substring(0, colon)) : null;
    if (uri == null) {
      // Reached when there is no prefix, no context, or the context returns null for the prefix;
      // "p:x" then becomes a QName whose local part is the whole text "p:x".
      inner.setAttribute(new QName(name), value);
    } else {
      // The prefix is kept in the QName, so the wrapped constructor can write the attribute with
      // the same prefix as the input text.
      inner.setAttribute(new QName(uri, name.substring(colon + 1), name.substring(0, colon)), value);
    }
  }
//****************************************************************************
  public void setAttribute(QName name, String value) throws EpiBaseException {
    inner.setAttribute(name, value);
  }

  public void createElement(QName name, Map<QName, String> attributes) throws EpiBaseException {
    inner.createElement(name, attributes);
  }

  public void closeElement() throws EpiBaseException {
    inner.closeElement();
  }

  public void addContent(String content) throws EpiBaseException {
    inner.addContent(content);
  }

  public void addCDATASection(String content) throws EpiBaseException {
    inner.addCDATASection(content);
  }

  public Message getMessage() throws EpiBaseException {
    return inner.getMessage();
  }

  public void close() throws EpiBaseException {
    inner.close();
  }
//****************************************************************************
}
