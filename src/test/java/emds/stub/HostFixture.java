package emds.stub;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/** Test helper: boots the example host (stand-ins + MappingService) on a scenario folder. */
public final class HostFixture {
//****************************************************************************
  public static final File EXAMPLE = new File("stubs/example");
//****************************************************************************
  private HostFixture() {
  }
//****************************************************************************
  /** Deploys the folder's scenario; returns its id. */
  public static String boot(File folder) throws Exception {
    return ExampleHost.deploy(folder);
  }
//****************************************************************************
  /**
   * Writes a scenario folder in dir: scenario.properties (id, the compiled stubs/ as class path,
   * caller example.ScenarioCall, then the given lines) and elements/NAME.properties per entry.
   */
  public static File scenario(Path dir, String id, String descriptor, Map<String, String> elements) throws Exception {
    String classes = new File(ExampleHost.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    Files.writeString(dir.resolve("scenario.properties"), "id=" + id + "\nclasspath=" + classes.replace("\\", "/")
        + "\ncaller=example.ScenarioCall\n" + descriptor);
    Files.createDirectories(dir.resolve("elements"));
    for (Map.Entry<String, String> e : elements.entrySet()) {
      Files.writeString(dir.resolve("elements/" + e.getKey() + ".properties"), e.getValue());
    }
    return dir.toFile();
  }
//****************************************************************************
  /** Runs a host command (map, check, lookup, validate) on a deployed scenario. */
  public static String run(String scenarioId, String command, String... args) throws Exception {
    return ExampleHost.run(scenarioId, command, args);
  }
//****************************************************************************
}
