// Stand-in for the server's persistence service: keeps process scenarios and loads them from scenario folders.
package emds.stub;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.*;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.mapping.proc.MappingScript;
import emds.util.type.ArgumentTypes;
import emds.util.type.Parameter;
import emds.util.type.SimpleTypes;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

/**
 * Keeps the deployed scenarios. A scenario folder holds scenario.properties and one
 * elements/*.properties file per element (format: README, "Stand-ins (stubs/)").
 */
public class PersistenceStandIn implements PersistenceService {
//****************************************************************************
  private static final List<String> MODES = List.of("internal", "regexp", "properties", "database");
  private final Map<String, ProcessScenario> scenarios = new ConcurrentHashMap<>();
  @Override
  public ProcessScenario getProcessScenario(String scenarioId) {
    return scenarios.get(scenarioId);
  }
  @Override
  public ProcessScenarioReader getProcessScenarioReader(String scenarioId) {
    return scenarios.get(scenarioId);
  }
//****************************************************************************
  /** Loads the folder's elements and imports as the scenario of the descriptor. */
  public ProcessScenario load(File folder, Properties descriptor) throws Exception {
    String sid = get(descriptor, "id");
    ProcessScenario scenario = new ProcessScenario(sid);
    List<String> classPath = new ArrayList<>();
    for (String entry : get(descriptor, "classpath", "").split(",")) {
      if (!entry.isBlank()) classPath.add(file(folder, entry.trim()).getCanonicalPath());
    }
    scenario.setClassPath(classPath);
    File[] files = new File(folder, "elements").listFiles((dir, name) -> name.endsWith(".properties"));
    Arrays.sort(files == null ? new File[0] : files);
    for (File file : files == null ? new File[0] : files) {
      scenario.add(element(sid, folder, file));
    }
    for (String key : descriptor.stringPropertyNames()) {
      if (!key.startsWith("import.")) continue;
      ScenarioElement local = null;
      for (ScenarioElement e : scenario.getElements()) {
        if (String.valueOf(e.getId()).equals(get(descriptor, key))) local = e;
      }
      if (local == null) throw new ConfigurationException(key + ": no element " + get(descriptor, key));
      QName original = QName.valueOf(key.substring(7));
      scenario.addImport(ReferenceFactory.createReferenceFromParameters(original.getNamespaceURI(), local.getType(),
          original.getLocalPart(), Object.class), local.getReference());
    }
    scenarios.put(sid, scenario);
    return scenario;
  }
//****************************************************************************
  private ScenarioElement element(String sid, File folder, File file) throws Exception {
    Properties p = read(file);
    long id = Long.parseLong(get(p, "id"));
    String kind = get(p, "kind", "");
    ScenarioElement element;
    switch (kind) {
      case "MessageType":
        MessageType type = new MessageType(sid, id);
        type.setContentBytes(bytes(folder, get(p, "xsd")));
        type.setSchemaLocation(get(p, "xsd"));
        element = type;
        break;
      case "JarFile":
        JarFile jar = new JarFile(sid, id);
        jar.setPath(file(folder, get(p, "path")).getCanonicalPath());
        element = jar;
        break;
      case "LookupTable":
        element = table(sid, id, p);
        break;
      case "JavaMessageMapping":
        JavaMessageMapping java = new JavaMessageMapping(sid, id);
        java.setJARFile(ref(sid, "JarFile", get(p, "jar"), JarFile.class));
        java.setMainClass(get(p, "mainClass"));
        element = mapping(java, sid, p);
        break;
      case "XSLTMessageMapping":
        XSLTMessageMapping xslt = new XSLTMessageMapping(sid, id);
        xslt.setJARFile(ref(sid, "JarFile", get(p, "jar"), JarFile.class));
        xslt.setMainFile(get(p, "mainFile"));
        String xsl = get(p, "xsl");
        xslt.setInlineXSTL(xsl == null ? null : new String(bytes(folder, xsl), StandardCharsets.UTF_8));
        element = mapping(xslt, sid, p);
        break;
      case "InternalMessageMapping":
        InternalMessageMapping internal = new InternalMessageMapping(sid, id);
        internal.setMappingDefinition(bytes(folder, get(p, "definition")));
        element = mapping(internal, sid, p);
        break;
      case "MappingScript":
        element = mapping(script(sid, id, folder, p), sid, p);
        break;
      default:
        throw new ConfigurationException(file + ": unknown kind '" + kind + "'");
    }
    element.setName(get(p, "name", file.getName().replaceFirst("\\.properties$", "")));
    return element;
  }
//****************************************************************************
  private static MappingScript script(String sid, long id, File folder, Properties p) throws Exception {
    MappingScript script = new MappingScript(sid, id);
    script.setScriptText(new String(bytes(folder, get(p, "script")), StandardCharsets.UTF_8));
    script.setJARFileRef(ref(sid, "JarFile", get(p, "jar"), JarFile.class));
    script.setImports(get(p, "imports", "").isEmpty() ? new String[0] : get(p, "imports").split("\\s*,\\s*"));
    script.setUseTypedTarget(Boolean.parseBoolean(get(p, "typedTarget")));
    Map<String, String> namespaces = new LinkedHashMap<>();
    for (String key : p.stringPropertyNames()) {
      if (key.startsWith("ns.")) namespaces.put(key.equals("ns.default") ? "" : key.substring(3), get(p, key));
    }
    script.setNamespaces(namespaces);
    return script;
  }
//****************************************************************************
  private static MessageMapping mapping(MessageMapping mapping, String sid, Properties p) {
    mapping.setSource(ref(sid, "MessageType", get(p, "source"), MessageType.class));
    mapping.setTarget(ref(sid, "MessageType", get(p, "target"), MessageType.class));
    mapping.setParallelExecution(Boolean.parseBoolean(get(p, "parallel")));
    List<Parameter> params = new ArrayList<>();
    // NAME:USAGE:TYPE[:messageTypeId][:required]
    for (String n : numbers(p, "param.")) {
      String[] f = get(p, "param." + n).split("\\s*:\\s*");
      Reference<MessageType> messageType = null;
      boolean required = false;
      for (int i = 3; i < f.length; i++) {
        if (f[i].equals("required")) required = true;
        else messageType = ref(sid, "MessageType", f[i], MessageType.class);
      }
      params.add(new Parameter(f[0], Parameter.UsagePattern.valueOf(f[1]),
          f[2].equals("message") ? ArgumentTypes.MESSAGE : SimpleTypes.getType(f[2]), messageType, required));
    }
    mapping.setProperties(params);
    return mapping;
  }
//****************************************************************************
  private static LookupTable table(String sid, long id, Properties p) {
    LookupTable table = new LookupTable(sid, id);
    table.setMode(MODES.indexOf(get(p, "mode")));
    table.setDefaultValue(get(p, "default"));
    table.setUseDefaultWhenMissing(Boolean.parseBoolean(get(p, "useDefault")));
    for (String n : numbers(p, "key.")) {
      table.getInternalLookup().add(new LookupElement(get(p, "key." + n), get(p, "value." + n, "")));
    }
    table.setFileName(get(p, "file"));
    table.setReloadDynamically(Boolean.parseBoolean(get(p, "reload")));
    table.setDirectoryReference(ref(sid, LandscapeStandIn.DIRECTORY, get(p, "directory"), Object.class));
    table.setDatabaseReference(ref(sid, LandscapeStandIn.DATABASE, get(p, "database"), DatabaseEnvironmentEntry.class));
    table.setTableName(get(p, "table"));
    table.setKeyColumn(get(p, "keyColumn"));
    table.setValueColumn(get(p, "valueColumn"));
    return table;
  }
//****************************************************************************
  private static <T> Reference<T> ref(String sid, String type, String id, Class<T> cls) {
    return id == null ? null : ReferenceFactory.createReferenceFromParameters(sid, type, id, cls);
  }
  /** The numeric suffixes of the keys that start with prefix, in number order. */
  private static List<String> numbers(Properties p, String prefix) {
    return p.stringPropertyNames().stream().filter(k -> k.startsWith(prefix)).map(k -> k.substring(prefix.length()))
        .sorted(Comparator.comparingInt(Integer::parseInt)).collect(Collectors.toList());
  }
//****************************************************************************
  static String get(Properties p, String key) {
    String value = p.getProperty(key);
    return value == null ? null : value.trim();
  }
  static String get(Properties p, String key, String fallback) {
    String value = get(p, key);
    return value == null ? fallback : value;
  }
//****************************************************************************
  private static byte[] bytes(File folder, String name) throws Exception {
    if (name == null) return null;
    return Files.readAllBytes(file(folder, name).toPath());
  }
  /** A path of the descriptor: absolute, or relative to the scenario folder. */
  static File file(File folder, String path) {
    File file = new File(path);
    return file.isAbsolute() ? file : new File(folder, path);
  }
//****************************************************************************
  static Properties read(File file) throws Exception {
    Properties p = new Properties();
    try (Reader in = Files.newBufferedReader(file.toPath())) {
      p.load(in);
    }
    return p;
  }
//****************************************************************************
}
