package emds.epi.decl.modell;

import emds.mapping.type.BasicNamespaceContext;

import javax.xml.namespace.QName;

/**
 * Root element name and namespaces of a message type.
 */
public interface MessageTypeProperties {
  QName getName();

  BasicNamespaceContext getNamespaceContext();
}
