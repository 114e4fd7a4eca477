package emds.epi.decl.modell;

/**
 * A JAR file of a scenario: a .jar file or a class folder on disk.
 */
public class JarFile extends ScenarioElement {
  private String path;

  public JarFile (String processScenarioID, long id) {
    super(processScenarioID, id);
  }

  @Override
  public String getType () {
    return "JarFile";
  }

  public String getPath () {
    return path;
  }

  public void setPath (String path) {
    this.path = path;
  }
}
