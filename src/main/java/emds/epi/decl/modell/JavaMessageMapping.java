package emds.epi.decl.modell;

/**
 * A mapping written in Java: a class of the scenario's JAR that implements ExternalJavaMapping.
 */
public class JavaMessageMapping extends MessageMapping {
  private Reference<JarFile> jarFile;
  private String mainClass;

  public JavaMessageMapping (String processScenarioID, long id) {
    super(processScenarioID, id);
  }

  public Reference<JarFile> getJARFile () {
    return jarFile;
  }

  public void setJARFile (Reference<JarFile> jarFile) {
    this.jarFile = jarFile;
  }

  /** @return the name of the mapping class */
  public String getMainClass () {
    return mainClass;
  }

  public void setMainClass (String mainClass) {
    this.mainClass = mainClass;
  }
}
