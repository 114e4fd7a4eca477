package emds.epi.decl.modell;

import javax.xml.namespace.QName;

/**
 * Creates references to scenario elements.
 */
public class ReferenceFactory {

  private ReferenceFactory () {
  }

  public static <T> Reference<T> createReferenceFromParameters (String scenarioId, String typeName, String id, Class<T> cls) {
    return new Reference<T>(scenarioId, typeName, id);
  }

  /** The QName's namespace is the scenario id, its local part the element id; the type name is cls's simple name. */
  public static <T> Reference<T> createReferenceFromQName (QName name, Class<T> cls) {
    return new Reference<T>(name.getNamespaceURI(), cls.getSimpleName(), name.getLocalPart());
  }
}
