package emds.epi.decl.server.baseservices;

/** One element of a service's configuration tree. */
public interface ConfigurationElement {
  /** @return the named child, or null when absent */
  ConfigurationElement getChild (String name);
  /** @return the named attribute, or null when absent */
  String getAttribute (String name);
}
