/*
 * Runs the example scenario's Java mapping 20 and XSLT mapping 21 through the mapping service,
 * plus a scenario "pools" that is generated into a temporary directory with two Java mappings.
 * Setup registers RECORDER as the QueueEngine only while pools boots, so the reservations made at
 * install land in reserved; it then restores the previous engine. The tests cover context
 * variables, which message builder the XSLT path asks for under each quality of service, and
 * target validation. They also cover the context class loader after a failure, pool sizes, generic
 * mapping calls with import fallback, and MessageContextVariable lookups. The runtime context is
 * released after each test because process sets the quality of service on it.
 */
package emds.epi.impl.mappingengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageMapping;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.server.baseservices.ArchiveService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.mapping.ExecutableMapping;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageFactory;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.mapping.ValidationType;
import emds.stub.HostFixture;
import emds.stub.MessageStoreStandIn;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Java and XSLT mappings of the example scenario (ids 20, 21) through the mapping service. */
class JavaXsltMappingTest {
  /**
   * NO_CARRIER is the input whose result lacks a carrier and so fails target validation.
   */
  private static final String ORDER = "stubs/example/order.xml", NO_CARRIER = "stubs/example/order-without-carrier.xml";
  /**
   * Keyed by the mapping's qualified name; filled when pools boots and cleared on uninstall, both
   * times while RECORDER is registered.
   */
  private static final Map<String, Integer> reserved = new HashMap<>();
  /** Records the quality of service reserved per mapping while it is the "QueueEngine". */
  private static final QueueFactory RECORDER = new QueueFactory() {
    public void acquireQualityOfService(String name, int count) {
      reserved.put(name, count);
    }
    public void releaseQualityOfService(String name) {
      reserved.remove(name);
    }
  };
  private static String example, pools;
  private static MappingServiceImpl service;
  private static MessageStoreStandIn store;

  /** A scenario "pools": Java mappings 1 (parallel) and 2 (not), both order -> invoice; {partner}5 is imported as 2. */
  @BeforeAll
  static void boot(@TempDir Path dir) throws Exception {
    example = HostFixture.boot(HostFixture.EXAMPLE);
    service = (MappingServiceImpl) ServiceRegistry.getServiceInstance("MappingService", MappingServiceImpl.class);
    store = (MessageStoreStandIn) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
    // The current engine is kept so it can be put back once pools has booted.
    Object queue = ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
    ServiceRegistry.registerService("QueueEngine", RECORDER);
    // Both message types point at the example's schema files by absolute path, with backslashes
    // turned into slashes.
    String types = "kind=MessageType\nxsd=" + new File(HostFixture.EXAMPLE, "order.xsd").getAbsolutePath().replace('\\', '/');
    String java = "kind=JavaMessageMapping\nmainClass=example.OrderToInvoiceMapping\nsource=3\ntarget=4\n";
    // Per artifact: order and invoice become message types 3 and 4, and m1 and m2 become Java
    // mappings 1 and 2 between them, with m1 parallel. The scenario text maps the import
    // {partner}5 to id 2.
    pools = HostFixture.boot(HostFixture.scenario(dir, "pools", "import.{partner}5=2\n", Map.of("order", types + "\nid=3",
        "invoice", types.replace("order.xsd", "invoice.xsd") + "\nid=4", "m1", java + "id=1\nparallel=true", "m2", java + "id=2")));
    ServiceRegistry.registerService("QueueEngine", queue);
  }

  @AfterEach
  void release() {
    RuntimeContext.obtainContext().release();
  }

  private static Reference<MessageMapping> ref(String scenario, String id) {
    return ReferenceFactory.createReferenceFromParameters(scenario, "MessageMapping", id, MessageMapping.class);
  }

  private static Map<String, Object> vars(String file) throws Exception {
    Map<String, Object> vars = new HashMap<>();
    vars.put("MSG", store.read(new File(file)));
    return vars;
  }

  private static String text(Message message) throws Exception {
    return ((DOMRepresentation) message.getContent(DOMRepresentation.class)).getDocument().getDocumentElement().getTextContent();
  }

  /** Runs an example mapping as a process step does, under the given quality of service. */
  private static Message process(String id, String file, QualityOfService qos, ValidationType validation) throws Exception {
    // Set before the mapping is taken, so the run sees this quality of service.
    RuntimeContext.setQualityOfService(qos);
    ExecutableMapping mapping = service.getExclusiveMappingReference(ref(example, id), 1000);
    try {
      return mapping.processMapping(new LocalVars(vars(file)), false, validation);
    } finally {
      service.releaseMappingReference(mapping);
    }
  }

  @Test
  void javaMappingThroughGenericMappingCallReadsContextVariable() throws Exception {
    String out = HostFixture.run(example, "map", "20", ORDER, "CURRENCY=USD");
    assertTrue(out.contains("currency=\"USD\""), out);
    assertTrue(out.matches("(?s).*<carrier>DHL</carrier>.*<amount>19.00</amount>.*<amount>120.00</amount>.*<total>139.00</total>.*"), out);
  }

  @Test
  void xsltMappingOnDomAndSaxBuilderPaths() throws Exception {
    List<Class<?>> asked = new ArrayList<>();
    ServiceRegistry.registerService("MessageStore", new MessageStore() {
      public <T> T getMessageBuilder(QName root, Map<String, String> p, Class<T> type, boolean mass) throws EpiBaseException {
        asked.add(type);
        return store.getMessageBuilder(root, p, type, mass);
      }
      public <T> T getMessageBuilder(QName root, Map<String, String> p, Class<T> type, QualityOfService q, boolean mass) throws EpiBaseException {
        return store.getMessageBuilder(root, p, type, q, mass);
      }
      public MessageFactory getMessageFactory(String id) throws EpiBaseException {
        return store.getMessageFactory(id);
      }
    });
    try {
      for (QualityOfService qos : new QualityOfService[] { QualityOfService.VOLATILE, QualityOfService.PERSISTENT }) {
        asked.clear();
        String out = text(process("21", ORDER, qos, ValidationType.FULL));
        assertTrue(out.matches("(?s)\\s*Acme Ltd\\s*DE\\s*DHL\\s*2 x A-100\\s*19.00\\s*1 x A-7X\\s*120.00\\s*139.00\\s*"), out);
        // The first builder asked for must be the SAX builder under PERSISTENT and the DOM builder
        // under VOLATILE.
        assertEquals(qos == QualityOfService.PERSISTENT ? "MessageSAXBuilder" : "MessageDOMBuilder", asked.get(0).getSimpleName());
      }
    } finally {
      ServiceRegistry.registerService("MessageStore", store);
    }
  }

  @Test
  void targetValidationRejectsWrongResult() throws Exception {
    // Each pair is a mapping id and a quality of service, so mapping 21 is checked on both builder
    // paths.
    String[][] runs = { { "20", "VOLATILE" }, { "21", "VOLATILE" }, { "21", "PERSISTENT" } };
    for (String[] run : runs) {
      Exception e = assertThrows(TechnicalException.class,
          () -> process(run[0], NO_CARRIER, QualityOfService.valueOf(run[1]), ValidationType.FULL));
      StringBuilder chain = new StringBuilder();
      // The word carrier may sit in any exception of the cause chain, so all messages are joined
      // before the check.
      for (Throwable t = e; t != null; t = t.getCause()) chain.append(t.getMessage());
      assertTrue(chain.toString().contains("carrier"), chain.toString());
      assertFalse(((TechnicalException) e).canRepeatAction());
    }
    // Without validation the same input maps, so the rejections above come from validating the
    // target.
    assertTrue(text(process("21", NO_CARRIER, QualityOfService.VOLATILE, ValidationType.NO)).contains("12.75"));
  }

  @Test
  void xsltMessageParameterWithoutDomIsRejectedAndLoaderRestored() throws Exception {
    Map<String, Object> vars = vars(ORDER);
    // A Message proxy with no content is passed as the CURRENCY parameter: getMessageID answers
    // "no-dom", and every other method answers null.
    vars.put("CURRENCY", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Message.class },
        (proxy, method, args) -> method.getName().equals("getMessageID") ? "no-dom" : null));
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    ExecutableMapping mapping = service.getExclusiveMappingReference(ref(example, "21"), 1000);
    try {
      Exception e = assertThrows(TechnicalException.class, () -> mapping.processMapping(new LocalVars(vars), false, ValidationType.NO));
      assertTrue(e.getMessage().contains("no-dom"), e.getMessage());
    } finally {
      service.releaseMappingReference(mapping);
    }
    // The thread's context class loader must be the one saved before the call, even though the
    // mapping threw.
    assertSame(loader, Thread.currentThread().getContextClassLoader());
  }

  @Test
  void poolSizeNonParallelSingleInstanceAndUninstallReleasesReservation() throws Exception {
    for (String id : new String[] { "1", "2" }) {
      // The parallel mapping is expected to reserve and pool 4 instances, the other only 1.
      int size = id.equals("1") ? 4 : 1;
      assertEquals(size, reserved.get(ref(pools, id).getQualifiedName()));
      List<ExecutableMapping> taken = new ArrayList<>();
      for (int i = 0; i < size; i++) {
        taken.add(service.getExclusiveMappingReference(ref(pools, id), 50));
      }
      // With every instance taken, the next request fails after the wait of 50, and the failure is
      // marked repeatable.
      TechnicalException full = assertThrows(TechnicalException.class, () -> service.getExclusiveMappingReference(ref(pools, id), 50));
      assertTrue(full.canRepeatAction());
      taken.forEach(service::releaseMappingReference);
    }
    Object queue = ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
    // RECORDER is registered again so the release done by uninstall reaches reserved.
    ServiceRegistry.registerService("QueueEngine", RECORDER);
    try {
      service.onUnInstall(ref(pools, "1"), new DeploymentManager());
    } finally {
      ServiceRegistry.registerService("QueueEngine", queue);
    }
    assertFalse(reserved.containsKey(ref(pools, "1").getQualifiedName()));
    // After uninstall, a request yields null instead of an exception.
    assertNull(service.getExclusiveMappingReference(ref(pools, "1"), 50));
  }

  @Test
  void genericMappingCallImportFallbackAndNotFound() throws Exception {
    ArchiveService archive = (ArchiveService) ServiceRegistry.getServiceInstance("ArchiveService", ArchiveService.class);
    // The caller class is loaded through the pools scenario's class loader; the calls below
    // resolve ids within pools.
    Class<?> caller = archive.getScenarioClassLoader(pools).loadClass("example.ScenarioCall");
    // imported original, unknown id
    assertTrue(text(GenericMappingCall.invoke(caller, "99", vars(ORDER), "{partner}5")).contains("139.00"));
    // no import for the original: falls back to the id
    assertTrue(text(GenericMappingCall.invoke(caller, "2", vars(ORDER), "{partner}6")).contains("139.00"));
    // Neither id 99 nor an import for {partner}6 exists, so the call fails.
    assertThrows(TechnicalException.class, () -> GenericMappingCall.invoke(caller, "99", vars(ORDER), "{partner}6"));
    // With String.class as the caller, the call is expected to fail.
    assertThrows(TechnicalException.class, () -> GenericMappingCall.invoke(String.class, "2", vars(ORDER)));
  }

  @Test
  void messageContextVariableArrayAndNotAMessageErrors() throws Exception {
    Map<String, Object> vars = vars(ORDER);
    vars.put("ARR", new Object[] { "a", "b" });
    vars.put("TEXT", "x");
    // Must run before the lookups, which read the variables given here.
    MessageContextVariable.prepareMapping("s", new LocalVars(vars));
    MessageContextVariable context = new MessageContextVariable();
    // Index 1 selects the second array element.
    assertEquals("b", MessageContextVariable.getVariable("ARR", 1));
    assertEquals("order", context.getMessageContent("MSG").getLocalName());
    // TEXT holds a String, so an indexed lookup on it fails.
    assertThrows(TechnicalException.class, () -> MessageContextVariable.getVariable("TEXT", 0));
    assertThrows(TechnicalException.class, () -> context.getMessageContent("TEXT"));
    // The element of ARR at index 0 is a String, not a message.
    assertThrows(TechnicalException.class, () -> context.getMessageContent("ARR", 0));
  }
}
