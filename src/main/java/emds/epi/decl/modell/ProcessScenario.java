package emds.epi.decl.modell;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A process scenario: its elements, the imports that map elements of other scenarios to local
 * ones, and the class path entries (folders or jars) of its classes.
 */
public class ProcessScenario implements ProcessScenarioReader {
  private final String uniqueID;
  private final Map<Reference<?>, ScenarioElement> elements = Collections.synchronizedMap(new java.util.LinkedHashMap<>());
  private final Map<Reference<?>, Reference<?>> imports = new ConcurrentHashMap<>();
  private List<String> classPath = new ArrayList<>();

  public ProcessScenario (String uniqueID) {
    this.uniqueID = uniqueID;
  }

  public String getUnqiueID () {
    return uniqueID;
  }

  public void add (ScenarioElement element) {
    elements.put(element.getReference(), element);
  }

  /** The scenario uses local in place of original, an element of another scenario. */
  public void addImport (Reference<?> original, Reference<?> local) {
    imports.put(original, local);
  }

  public Collection<ScenarioElement> getElements () {
    synchronized (elements) {
      return new ArrayList<>(elements.values());
    }
  }

  public List<String> getClassPath () {
    return classPath;
  }

  public void setClassPath (List<String> classPath) {
    this.classPath = classPath;
  }

  @Override
  public ScenarioElement load (Reference<?> ref) {
    return ref == null ? null : elements.get(ref);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> Reference<T> resolveImportedElementForSource (Reference<T> source, Class<T> cls) {
    return source == null ? null : (Reference<T>) imports.get(source);
  }
}
