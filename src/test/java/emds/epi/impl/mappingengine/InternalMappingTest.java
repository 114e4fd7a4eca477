/*
 * Boots two scenarios once, the shipped example and one read from src/test/resources/internal. It
 * drives their internal mappings either through the HostFixture command runner or in process,
 * through the registered MappingService as a process step would. The tests cover value mapping
 * with an optional parameter, records skipped when a function fails, the error message left by a
 * failed run, and mappings that do or do not need a source message. They also cover the
 * validator's findings for the second scenario.
 */
package emds.epi.impl.mappingengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.TechnicalContextException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageMapping;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.mapping.ExecutableMapping;
import emds.epi.decl.server.mapping.MappingEngine;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.processengine.LocalVars;
import emds.mapping.ValidationType;
import emds.stub.HostFixture;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Internal mappings through the mapping service (OrchestraMessageMappingHandler) and the validator. */
class InternalMappingTest {
  /**
   * Values returned by HostFixture.boot and passed on as the scenario of each run or reference.
   */
  private static String example, faulty;

  @BeforeAll
  static void boot() throws Exception {
    example = HostFixture.boot(HostFixture.EXAMPLE);
    faulty = HostFixture.boot(new File("src/test/resources/internal"));
  }

  private static String text(Message message) throws Exception {
    // Compares short results by the text of the root element of the message's DOM view.
    return ((DOMRepresentation) message.getContent(DOMRepresentation.class)).getDocument().getDocumentElement().getTextContent();
  }

  /** Runs a mapping as a process step does, on the given variables. */
  private static Message process(String id, Map<String, Object> vars) throws Exception {
    MappingEngine engine = (MappingEngine) ServiceRegistry.getServiceInstance("MappingService", MappingEngine.class);
    // The mapping is taken exclusively with a wait of 1000 and given back in finally, so a failing
    // run does not hold it for later tests.
    ExecutableMapping mapping = engine.getExclusiveMappingReference(
        ReferenceFactory.createReferenceFromParameters(faulty, "MessageMapping", id, MessageMapping.class), 1000);
    try {
      return mapping.processMapping(new LocalVars(vars), false, ValidationType.NO);
    } finally {
      engine.releaseMappingReference(mapping);
    }
  }

  @Test
  void mapsValuesRepetitionFunctionAndOutputParameter() throws Exception {
    String out = HostFixture.run(example, "map", "60", "stubs/example/order.xml", "CURRENCY=USD");
    assertTrue(out.contains("<invoice currency=\"USD\" order=\"4711\""), out);
    assertTrue(out.contains("<customer>ACME LTD</customer>"), out);
    assertTrue(out.matches("(?s).*<description>A-100</description>\\s*<amount>19.00</amount>.*"
        + "<description>A-7X</description>\\s*<amount>120.00</amount>.*<total>139.00</total>.*"), out);
    // The output ends with the output parameter LINES, here 2 for the two order lines.
    assertTrue(out.endsWith("LINES = 2"), out);
    // without the parameter the order's currency
    assertTrue(HostFixture.run(example, "map", "60", "stubs/example/order.xml").contains("currency=\"EUR\""));
  }

  @Test
  void skippedRecordReturnedAsSkippedRecords() throws Exception {
    String out = HostFixture.run(example, "map", "60", "stubs/example/internal/order-bad-item.xml");
    // Everything before SKIPPEDRECORDS is the invoice; the bad item B-2 must be missing there
    // while B-3 is kept.
    String invoice = out.substring(0, out.indexOf("SKIPPEDRECORDS"));
    assertFalse(invoice.contains("B-2"), out);
    assertTrue(invoice.contains("<description>B-3</description>") && invoice.contains("<total>19.60</total>"), out);
    // The skipped record carries the function's error text and the original item element in its
    // own namespace.
    assertTrue(out.matches("(?s).*SKIPPEDRECORDS = <skippedRecords>\\s*<record error=\"quantity must be positive: 0\">"
        + "\\s*<item xmlns=\"urn:example:order\">\\s*<article>B-2</article>.*"), out);
  }

  @Test
  void failingFunctionLeavesErrorMessage() throws Exception {
    TechnicalContextException e = assertThrows(TechnicalContextException.class,
        () -> HostFixture.run(faulty, "map", "6", "stubs/example/internal/order-bad-item.xml"));
    assertFalse(e.canRepeatAction());
    // The error message content is compared as a whole: the function's message followed by
    // location paths.
    assertEquals("quantity must be positive: 0/line/amount/order[1]/item[2]", text(e.getErrorMessage()));
    // the context is cleared: the next run succeeds
    assertTrue(HostFixture.run(faulty, "map", "6", "stubs/example/order.xml").contains("<amount>120.00</amount>"));
  }

  @Test
  void emptySourceRunsWithoutMsgOthersNeedIt() throws Exception {
    Map<String, Object> vars = new HashMap<>(Map.of("STAMP", "x"));
    // Mapping 5 runs without any MSG variable; it reads STAMP into its output and writes STAMP
    // back, so "x" becomes "x+".
    assertEquals("trigger x", text(process("5", vars)));
    assertEquals("x+", vars.get("STAMP"));
    // Mapping 6 needs MSG, so an empty variable map fails with this message.
    TechnicalException e = assertThrows(TechnicalException.class, () -> process("6", new HashMap<>()));
    assertEquals("Missing input variable MSG", e.getMessage());
  }

  @Test
  void validatorFindings() throws Exception {
    String[] findings = HostFixture.run(faulty, "validate").split("\n");
    // Exactly three findings are expected, one per line: a warning and a syntax error for
    // badScript and an error for a function that cannot be found.
    assertEquals(3, findings.length, String.join("\n", findings));
    assertTrue(findings[0].startsWith("WARNING badScript") && findings[0].endsWith("output parameter OUT"), findings[0]);
    assertTrue(findings[1].startsWith("ERROR badScript") && findings[1].contains("SyntaxException"), findings[1]);
    assertTrue(findings[2].startsWith("ERROR unknownFunction") && findings[2].contains("[example.InvoiceFunctions.country(java.lang.String)]"), findings[2]);
  }
}
