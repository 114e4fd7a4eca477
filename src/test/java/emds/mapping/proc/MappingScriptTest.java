/*
 * Compiles and runs mapping scripts through the mapping service of the booted example scenario.
 * install builds a MappingScript with a fresh id, fixed namespaces and parameters parsed from a
 * compact text. It then adds the script to the scenario held by the persistence service and
 * installs it through onInstall. run takes an exclusive reference to the script, processes it on a
 * variable map whose MSG is the example order, and releases the reference in every case. The tests
 * cover host commands, IN_OUT messages, a failing store, required outputs, compile error lines,
 * prefix and variable checks, global variables, and the Java text that ScriptCompiler generates.
 */
package emds.mapping.proc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.mapping.ExecutableMapping;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.mappingengine.MappingServiceImpl;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.mapping.ValidationType;
import emds.stub.HostFixture;
import emds.stub.MessageStoreStandIn;
import emds.util.type.ArgumentTypes;
import emds.util.type.Parameter;
import emds.util.type.SimpleTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/** Mapping scripts compiled and run through the mapping service (MappingScriptHandler). */
class MappingScriptTest {
  private static String sid;
  /**
   * Grows by one per install, so each script added to the shared scenario gets its own id.
   */
  private static long nextId = 900;

  @BeforeAll
  static void boot() throws Exception {
    sid = HostFixture.boot(HostFixture.EXAMPLE);
  }

  /** Installs a script; params "NAME:USAGE:TYPE[:typeId][:required]" separated by blanks. */
  private static MappingScript install(String text, String params) throws EpiBaseException {
    MappingScript script = new MappingScript(sid, nextId++);
    script.setName("test");
    script.setScriptText(text);
    script.setNamespaces(Map.of("o", "urn:example:order", "gv", "urn:emds:globalvar"));
    List<Parameter> list = new ArrayList<>();
    // Parameter specs are separated by blanks, and the fields of each spec by colons.
    for (String p : params.split(" ")) {
      String[] f = p.split(":");
      // A third field of "message" gives ArgumentTypes.MESSAGE, any other name a simple type; a
      // fourth field other than "required" is a MessageType id. For example,
      // "MSG:IN_OUT:message:1" is a message of type 1 that is not required, and
      // "NOTE:OUTPUT:string:required" is a string with no type reference that is required.
      list.add(new Parameter(f[0], Parameter.UsagePattern.valueOf(f[1]),
          f[2].equals("message") ? ArgumentTypes.MESSAGE : SimpleTypes.getType(f[2]),
          f.length > 3 && !f[3].equals("required") ? ReferenceFactory.createReferenceFromParameters(sid, "MessageType", f[3], MessageType.class) : null,
          p.endsWith(":required")));
    }
    script.setProperties(list);
    ((PersistenceService)ServiceRegistry.getServiceInstance("PersistenceService", null)).getProcessScenario(sid).add(script);
    service().onInstall(script, new DeploymentManager());
    return script;
  }

  private static Map<String, Object> run(MappingScript script) throws Exception {
    Map<String, Object> vars = new HashMap<>();
    vars.put("MSG", ((MessageStoreStandIn)ServiceRegistry.getServiceInstance("MessageStore", null)).read(new File(HostFixture.EXAMPLE, "order.xml")));
    ExecutableMapping mapping = service().getExclusiveMappingReference(script.getReference(), 1000);
    // The finally block gives the exclusive reference back even when processing throws, so it is
    // never left held.
    try {
      mapping.processMapping(new LocalVars(vars), false, ValidationType.NO);
    } finally {
      service().releaseMappingReference(mapping);
    }
    // The same map is returned, now holding the variables as the script left them, including
    // outputs and a replaced MSG.
    return vars;
  }

  private static MappingServiceImpl service() {
    return (MappingServiceImpl)ServiceRegistry.getServiceInstance("MappingService", null);
  }

  private static Document doc(Object message) throws Exception {
    return ((DOMRepresentation)((Message)message).getContent(DOMRepresentation.class)).getDocument();
  }

  @Test
  void untypedScript() throws Exception {
    // Mapping 40 runs through the host's map command, which prints the output message and then a
    // NAME = value line for each variable the mapping set or changed; LINES = 2 is such a line.
    String out = HostFixture.run(sid, "map", "40", "stubs/example/order.xml");
    assertTrue(out.contains("<i:amount>19.00</i:amount>") && out.contains("<i:total>139.00</i:total>"), out);
    assertTrue(out.contains("LINES = 2"), out);
  }

  @Test
  void typedScriptPutsChildrenInSchemaOrder() throws Exception {
    String out = HostFixture.run(sid, "check", "41", "stubs/example/order.xml");
    // Each tag must occur after the previous one; indexOf finds the first occurrence, so for
    // repeated tags such as line> only the first one counts.
    int last = -1;
    for (String tag : new String[] {"customer>", "country>", "carrier>", "line>", "description>", "amount>", "total>"}) {
      assertTrue(out.indexOf("<i:" + tag) > last, out);
      last = out.indexOf("<i:" + tag);
    }
  }

  @Test
  void inOutParameterIsCopiedIntoANewMessage() throws Exception {
    // The script changes customer in an IN_OUT message; the resulting MSG must show Zed and still
    // hold both item elements of the order.
    Map<String, Object> vars = run(install("$MSG/o:customer = \"Zed\";", "MSG:IN_OUT:message:1"));
    Document result = doc(vars.get("MSG"));
    assertEquals("Zed", result.getElementsByTagNameNS("*", "customer").item(0).getTextContent());
    assertEquals(2, result.getElementsByTagNameNS("*", "item").getLength());
  }

  @Test
  void storeWithoutConstructorKeepsTheResultMessage() throws Exception {
    Object store = ServiceRegistry.getServiceInstance("MessageStore", null);
    List<String> removed = new ArrayList<>();
    // The replacement store gives null for any MessageConstructor builder and only records the ids
    // passed to removeMessage, without removing anything.
    ServiceRegistry.registerService("MessageStore", new MessageStoreStandIn() {
      @Override
      public <T> T getMessageBuilder(QName root, Map<String, String> p, Class<T> type, QualityOfService q, boolean mass) throws EpiBaseException {
        return MessageConstructor.class.isAssignableFrom(type) ? null : super.getMessageBuilder(root, p, type, q, mass);
      }
      @Override
      public void removeMessage(String id) {
        removed.add(id);
      }
    });
    // With PERSISTENT quality of service the run must fail with TechnicalException and must not
    // remove any message.
    RuntimeContext.setQualityOfService(QualityOfService.PERSISTENT);
    try {
      assertThrows(TechnicalException.class, () -> run(install("$MSG/o:customer = \"Zed\";", "MSG:IN_OUT:message:1")));
      assertTrue(removed.isEmpty(), removed.toString());
    } finally {
      // Restores the original store and releases the context that setQualityOfService set up, so
      // later tests see the usual host state.
      ServiceRegistry.registerService("MessageStore", store);
      RuntimeContext.obtainContext().release();
    }
  }

  @Test
  void requiredOutputLeftNull() throws Exception {
    // NOTE is a required output that the script never assigns; the ConfigurationException's
    // message must name it.
    MappingScript script = install("int x = 1;", "MSG:INPUT:message:1 NOTE:OUTPUT:string:required");
    assertTrue(assertThrows(ConfigurationException.class, () -> run(script)).getMessage().contains("NOTE"));
  }

  @Test
  void compileErrorAtItsScriptLine() {
    EpiBaseException e = assertThrows(EpiBaseException.class, () -> install("int a = 1;\n// x\nString c = a;\n", "MSG:INPUT:message:1"));
    assertEquals(3, ((SyntaxException)e.getCause()).getLineNr());
    // a parse error at a line end stays on its line
    e = assertThrows(EpiBaseException.class, () -> install("int a = 1;\nint b = ;\nint c = 2;\n", "MSG:INPUT:message:1"));
    assertEquals(2, ((SyntaxException)e.getCause()).getLineNr());
  }

  @Test
  void undeclaredPrefixAndUnknownVariableRejected() {
    SyntaxException e = assertThrows(SyntaxException.class, () -> install("int a = 1;\n$MSG/x:customer = \"\";", "MSG:INPUT:message:1"));
    assertEquals(2, e.getLineNr());
    // $NOPE is neither a declared parameter nor a global variable.
    assertThrows(SyntaxException.class, () -> install("$MSG/o:item[. = $NOPE] = \"\";", "MSG:INPUT:message:1"));
  }

  @Test
  void globalVariableReadInAPath() throws Exception {
    // $gv:COUNTRY is read through the gv prefix, which is bound to urn:emds:globalvar. IN is
    // expected true and OUT false, so the order's country must equal the global COUNTRY value.
    Map<String, Object> vars = run(install("IN = ((Boolean)convert($MSG/o:country[. = $gv:COUNTRY], Boolean.class)).booleanValue();\n"
        + "OUT = ((Boolean)convert($MSG/o:country[. != $gv:COUNTRY], Boolean.class)).booleanValue();",
        "MSG:INPUT:message:1 IN:OUTPUT:boolean:required OUT:OUTPUT:boolean:required"));
    assertEquals(Boolean.TRUE, vars.get("IN"));
    assertEquals(Boolean.FALSE, vars.get("OUT"));
  }

  @Test
  void forLoopAndAppendChildRewrites() throws Exception {
    // ScriptCompiler is used directly here, without the service, with input message MSG and output
    // message OUT.
    List<Parameter> params = List.of(new Parameter("MSG", Parameter.UsagePattern.INPUT, ArgumentTypes.MESSAGE, null, false),
        new Parameter("OUT", Parameter.UsagePattern.OUTPUT, ArgumentTypes.MESSAGE, null, false));
    MappingScript script = new MappingScript("s", 1);
    script.setNamespaces(Map.of("o", "urn:o"));
    String text = "for (Node n : $MSG/o:item) appendChild($OUT/o:a/o:b);\nfor (String s : names) { appendChild($OUT, null, s); }\nx();\nboolean b = $MSG/o:c == null;";
    ScriptCompiler compiler = new ScriptCompiler("s", "t", new String[0], text, script.getNamespaceContext(), params, null);
    compiler.translateToJava();
    String body = compiler.getClassBody();
    // A for loop over a path becomes an Iterator loop over selectR. An appendChild target path
    // becomes selectL of its parent path, plus the namespace URI and qualified name of the last
    // step: $OUT/o:a/o:b gives selectL(OUT,_XPATH2),"urn:o","o:b". Iterators (_it1, _it2) and
    // paths (_XPATH1 to _XPATH3) are numbered in order of appearance.
    assertTrue(body.contains("for ( Iterator _it1 = selectR(MSG,_XPATH1).iterator(); _it1.hasNext(); ) { Node n = (Node)_it1.next();"
        + " appendChild(selectL(OUT,_XPATH2),\"urn:o\",\"o:b\");}\n"), body);
    // A loop over a plain Java expression calls its iterator(), a bare $OUT becomes asNodeSet(OUT,
    // true), a path compared with null is read through selectR, and other lines pass through
    // unchanged.
    assertTrue(body.contains("for (Iterator _it2 =  names.iterator(); _it2.hasNext(); ) { String s = (String)_it2.next();"
        + " { appendChild(asNodeSet(OUT, true), null, s); }}\nx();\nboolean b = selectR(MSG,_XPATH3)== null;"), body);
    assertTrue(body.contains("new BaseXPath(\"o:item\"") && body.contains("new BaseXPath(\"o:a\""), body);
    // No $ may remain once every path is rewritten.
    assertFalse(body.contains("$"), body);
    // appendChild given only a bare variable must be rejected.
    assertThrows(SyntaxException.class, () -> new ScriptCompiler("s", "t", new String[0], "appendChild($OUT);",
        script.getNamespaceContext(), params, null).translateToJava());
  }
}
