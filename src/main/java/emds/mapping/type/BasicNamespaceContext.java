/*
 * Holds prefix bindings in insertion order plus a separate default namespace, and answers jaxen's
 * prefix lookups during XPath evaluation. Bindings are read back by prefix, by namespace through
 * getRealPrefix, or as a list of pairs; clone gives a copy whose bindings change independently.
 */
package emds.mapping.type;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;

/**
 * Prefix bindings of a script or message type, plus an optional default namespace.
 * Serves jaxen (prefix translation in XPath).
 */
public class BasicNamespaceContext implements org.jaxen.NamespaceContext, Cloneable {
//****************************************************************************
  private LinkedHashMap<String, String> prefixes = new LinkedHashMap<String, String>();
  /**
   * Kept out of prefixes, so getRealPrefix and getNamespacePairs never report it.
   */
  private String defaultNamespace;
//****************************************************************************
  /** Binds a prefix; the prefix "" (or null) sets the default namespace. */
  public void addNamespace(String prefix, String namespaceURI) {
    if (prefix == null || prefix.isEmpty()) {
      defaultNamespace = namespaceURI;
    } else {
      // Rebinding a prefix replaces its namespace but keeps the prefix's first position in
      // iteration order.
      prefixes.put(prefix, namespaceURI);
    }
  }
//****************************************************************************
  public boolean hasDefaultNamespace() {
    // A default set to an empty string counts as none.
    return defaultNamespace != null && !defaultNamespace.isEmpty();
  }
//****************************************************************************
  public String getDefaultNamespace() {
    return defaultNamespace;
  }
//****************************************************************************
  public void setDefaultNamespace(String namespaceURI) {
    defaultNamespace = namespaceURI;
  }
//****************************************************************************
  /** @return a non-empty prefix bound to the namespace, or null */
  public String getRealPrefix(String namespaceURI) {
    // Scans in insertion order, so when several prefixes share a namespace the earliest added
    // wins.
    for (Map.Entry<String, String> entry : prefixes.entrySet()) {
      if (entry.getValue().equals(namespaceURI)) {
        return entry.getKey();
      }
    }
    return null;
  }
//****************************************************************************
  /** @return the prefixed bindings (the default namespace is kept apart) */
  public Iterable<NamespaceDeclaration> getNamespacePairs() {
    List<NamespaceDeclaration> pairs = new ArrayList<NamespaceDeclaration>();
    for (Map.Entry<String, String> entry : prefixes.entrySet()) {
      pairs.add(new NamespaceDeclaration(entry.getKey(), entry.getValue()));
    }
    return pairs;
  }
//****************************************************************************
  /** @return the bound namespace, the default namespace for "", or null when unbound */
  public String getNamespaceURI(String prefix) {
    if (prefix == null || prefix.isEmpty()) {
      return defaultNamespace;
    }
    // Checked before the map, so xml always resolves to the XML namespace and a binding of xml in
    // prefixes is never used.
    if (XMLConstants.XML_NS_PREFIX.equals(prefix)) {
      return XMLConstants.XML_NS_URI;
    }
    return prefixes.get(prefix);
  }
//****************************************************************************
  public String translateNamespacePrefixToUri(String prefix) {
    return getNamespaceURI(prefix);
  }
//****************************************************************************
  @SuppressWarnings("unchecked")
  @Override
  public BasicNamespaceContext clone() {
    try {
      BasicNamespaceContext copy = (BasicNamespaceContext)super.clone();
      // super.clone copies fields shallowly, so the map is cloned to keep the copy's bindings
      // apart.
      copy.prefixes = (LinkedHashMap<String, String>)prefixes.clone();
      return copy;
    } catch (CloneNotSupportedException e) {
      // Cannot occur because the class implements Cloneable; the checked exception is wrapped as
      // an unchecked one.
      throw new IllegalStateException(e);
    }
  }
//****************************************************************************
}
