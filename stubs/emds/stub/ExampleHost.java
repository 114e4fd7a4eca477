// The example host, the program's start: plays the integration server (registers the stand-ins, deploys a scenario folder, runs one command).
package emds.stub;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageMapping;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.baseservices.ArchiveService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.mapping.ExecutableMapping;
import emds.epi.decl.server.mapping.MappingEngine;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.mappingengine.MappingServiceImpl;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.epi.impl.validation.MessageMappingValidator;
import emds.mapping.ValidationType;
import emds.util.type.ArgumentTypes;
import emds.util.type.Parameter;
import emds.util.type.SimpleType;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.*;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class ExampleHost {
//****************************************************************************
  private static final String USAGE = "usage: <scenario-folder> map|check <mapping-id> <input.xml> [NAME=value ...]"
      + " | lookup <table-id> <key> [original-reference] | validate";
  /** The class that map/lookup call through, per scenario id (descriptor key "caller"). */
  private static final Map<String, String> callers = new HashMap<>();
  private static final Logger logger = Logger.getLogger("emds");
  public static void main(String[] args) {
    if (args.length < 2) {
      System.err.println(USAGE);
      System.exit(2);
    }
    logger.setLevel(Level.WARNING);
    try {
      System.out.println(run(deploy(new File(args[0])), args[1], Arrays.copyOfRange(args, 2, args.length)));
    } catch (Exception e) {
      StringBuilder text = new StringBuilder("error: " + e);
      for (Throwable t = e.getCause(); t != null; t = t.getCause()) text.append("\n  caused by: ").append(t);
      System.err.println(text);
      System.exit(1);
    }
  }
//****************************************************************************
  /**
   * Registers the stand-ins and MappingServiceImpl (once), loads the folder's config.xml if present,
   * loads the scenario and installs every element; returns the scenario id.
   */
  public static synchronized String deploy(File folder) throws Exception {
    if (service("PersistenceService", PersistenceStandIn.class) == null) {
      ServiceRegistry.registerService("PersistenceService", new PersistenceStandIn());
      ServiceRegistry.registerService("ArchiveService", new ArchiveStandIn());
      ServiceRegistry.registerService("MessageStore", new MessageStoreStandIn());
      ServiceRegistry.registerService("LandscapeDirectory", new LandscapeStandIn());
      ServiceRegistry.registerService("QueueEngine", new QueueStandIn());
      ServiceRegistry.registerService("MappingService", new MappingServiceImpl());
    }
    MappingServiceImpl mappingService = service("MappingService", MappingServiceImpl.class);
    File config = new File(folder, "config.xml");
    if (config.isFile()) mappingService.loadConfiguration(XmlConfiguration.read(config));
    Properties descriptor = PersistenceStandIn.read(new File(folder, "scenario.properties"));
    ProcessScenario scenario = service("PersistenceService", PersistenceStandIn.class).load(folder, descriptor);
    String scenarioId = scenario.getUnqiueID();
    service("LandscapeDirectory", LandscapeStandIn.class).addScenario(scenarioId, folder, descriptor);
    callers.put(scenarioId, PersistenceStandIn.get(descriptor, "caller"));
    DeploymentManager manager = new DeploymentManager();
    for (ScenarioElement element : scenario.getElements()) {
      for (Class<?> type : mappingService.getElementTypes()) {
        if (!type.isInstance(element)) continue;
        try {
          mappingService.onInstall(element, manager);
        } catch (EpiBaseException e) {
          // as a server does: the other elements are still installed
          logger.log(Level.WARNING, "Failed to install " + element.getReference(), e);
        }
      }
    }
    return scenarioId;
  }
//****************************************************************************
  /** Runs one command of a deployed scenario and gives its output; the run's context is released afterwards. */
  public static String run(String scenarioId, String command, String... args) throws Exception {
    RuntimeContext.setQualityOfService(QualityOfService.VOLATILE);
    try {
      switch (command) {
        case "lookup":
          return (String) callScenario(scenarioId, "lookup", args[0], args[1], args.length > 2 ? args[2] : null);
        case "map": {
          Map<String, Object> vars = variables(scenarioId, args);
          Map<String, Object> inputs = new HashMap<>(vars);
          return print((Message) callScenario(scenarioId, "map", args[0], vars), vars, inputs);
        }
        case "check":
          return check(scenarioId, args);
        case "validate":
          return validate(scenarioId);
        default:
          throw new IllegalArgumentException(USAGE);
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new IllegalArgumentException(USAGE);
    } finally {
      RuntimeContext.obtainContext().release();
    }
  }
//****************************************************************************
  /** As a process step runs a mapping: exclusive reference, processMapping with target validation, release. */
  private static String check(String scenarioId, String[] args) throws Exception {
    MappingEngine engine = service("MappingService", MappingEngine.class);
    Reference<MessageMapping> ref = ReferenceFactory.createReferenceFromParameters(scenarioId, "MessageMapping", args[0], MessageMapping.class);
    Map<String, Object> vars = variables(scenarioId, args);
    Map<String, Object> inputs = new HashMap<>(vars);
    ExecutableMapping mapping = engine.getExclusiveMappingReference(ref, 10000);
    if (mapping == null) throw new ConfigurationException("No mapping " + ref);
    try {
      ValidationType[] levels = ValidationType.values();
      return print(mapping.processMapping(new LocalVars(vars), false, levels[levels.length - 1]), vars, inputs);
    } catch (EpiBaseException e) {
      String cause = e.getCause() == null ? "" : String.valueOf(e.getCause().getMessage());
      return "validation error: " + e.getMessage() + (e.getMessage().contains(cause) ? "" : " (" + cause + ")");
    } finally {
      engine.releaseMappingReference(mapping);
    }
  }
//****************************************************************************
  private static String validate(String scenarioId) throws Exception {
    ValidationFindings findings = new ValidationFindings();
    MessageMappingValidator validator = new MessageMappingValidator();
    for (ScenarioElement element : service("PersistenceService", PersistenceStandIn.class).getProcessScenario(scenarioId).getElements()) {
      if (validator.getTypeName().equals(element.getType())) validator.validateElement(element, findings);
    }
    return findings.getFindings().isEmpty() ? "no findings" : String.join("\n", findings.getFindings());
  }
//****************************************************************************
  /**
   * The input message is MSG and the mapping's first INPUT/IN_OUT message parameter; NAME=value is
   * converted by the parameter's type (a message parameter's value is an XML file).
   */
  private static Map<String, Object> variables(String scenarioId, String[] args) throws Exception {
    Reference<MessageMapping> ref = ReferenceFactory.createReferenceFromParameters(scenarioId, "MessageMapping", args[0], MessageMapping.class);
    MessageMapping mapping = (MessageMapping) service("PersistenceService", PersistenceStandIn.class).getProcessScenario(scenarioId).load(ref);
    if (mapping == null) throw new ConfigurationException("No mapping " + ref);
    MessageStoreStandIn store = service("MessageStore", MessageStoreStandIn.class);
    Map<String, Object> vars = new HashMap<>();
    Message input = store.read(new File(args[1]));
    vars.put("MSG", input);
    for (Parameter p : mapping.getProperties()) {
      if (p.getType() == ArgumentTypes.MESSAGE && p.getUsagePattern() != Parameter.UsagePattern.OUTPUT) {
        vars.put(p.getName(), input);
        break;
      }
    }
    for (int i = 2; i < args.length; i++) {
      String name = args[i].substring(0, args[i].indexOf('=')), value = args[i].substring(name.length() + 1);
      Object converted = value;
      for (Parameter p : mapping.getProperties()) {
        if (!p.getName().equals(name)) continue;
        if (p.getType() == ArgumentTypes.MESSAGE) converted = store.read(new File(value));
        else if (p.getType() instanceof SimpleType) converted = ((SimpleType) p.getType()).cast(value);
      }
      vars.put(name, converted);
    }
    return vars;
  }
//****************************************************************************
  /** The output message, then every variable that the mapping set or changed. */
  private static String print(Message output, Map<String, Object> vars, Map<String, Object> inputs) throws Exception {
    StringBuilder text = new StringBuilder(output == null ? "(no output message)" : xml(output));
    for (Map.Entry<String, Object> e : new TreeMap<>(vars).entrySet()) {
      if (inputs.get(e.getKey()) == e.getValue()) continue;
      Object value = e.getValue() instanceof Message ? xml((Message) e.getValue()) : e.getValue();
      text.append('\n').append(e.getKey()).append(" = ").append(value);
    }
    return text.toString();
  }
//****************************************************************************
  private static String xml(Message message) throws Exception {
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.INDENT, "yes");
    t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter out = new StringWriter();
    t.transform(new DOMSource(((DOMRepresentation) message.getContent(DOMRepresentation.class)).getDocument()), new StreamResult(out));
    return out.toString().trim();
  }
//****************************************************************************
  /** Calls a static method of the scenario's caller class, loaded by the scenario's class loader. */
  private static Object callScenario(String scenarioId, String method, Object... args) throws Exception {
    ArchiveService archive = service("ArchiveService", ArchiveService.class);
    Class<?> caller = archive.getScenarioClassLoader(scenarioId).loadClass(callers.get(scenarioId));
    Class<?>[] types = method.equals("map") ? new Class<?>[] { String.class, Map.class } : new Class<?>[] { String.class, String.class, String.class };
    try {
      return caller.getMethod(method, types).invoke(null, args);
    } catch (InvocationTargetException e) {
      throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
    }
  }
//****************************************************************************
  private static <T> T service(String name, Class<T> type) {
    return type.cast(ServiceRegistry.getServiceInstance(name, type));
  }
}
