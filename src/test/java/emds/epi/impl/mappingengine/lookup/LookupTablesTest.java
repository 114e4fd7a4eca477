/*
 * Runs lookups of the example scenario end to end, booting the host once for all tests. Each
 * lookup goes through the host's lookup command with a table id, a key and an optional original
 * reference. The tests cover an internal table, a regular-expression table where the first
 * matching pattern wins, a properties-file table, a database table, calls with an original
 * reference, and misses that give a default or an exception. The last test deploys its own
 * scenario in a temporary folder to check reloading of a changed file.
 */
package emds.epi.impl.mappingengine.lookup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import emds.epi.decl.exceptions.TechnicalException;
import emds.stub.HostFixture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Lookup tables of the example scenario through GenericLookupTable, called from the scenario's class. */
class LookupTablesTest {
  /**
   * Id of the deployed example scenario; set in boot and shared by all tests.
   */
  private static String example;

  @BeforeAll
  static void boot() throws Exception {
    example = HostFixture.boot(HostFixture.EXAMPLE);
  }

  private static String lookup(String scenario, String... args) throws Exception {
    return HostFixture.run(scenario, "lookup", args);
  }

  @Test
  void internalTable() throws Exception {
    assertEquals("Germany", lookup(example, "10", "DE"));
  }

  @Test
  void regexpTableFirstMatchWins() throws Exception {
    assertEquals("standard article 100", lookup(example, "11", "A-100"));
    assertEquals("special article 7X", lookup(example, "11", "A-7X"));
  }

  @Test
  void propertiesFileTable() throws Exception {
    assertEquals("Swiss Franc", lookup(example, "12", "CHF"));
  }

  @Test
  void databaseTable() throws Exception {
    assertEquals("United Parcel Service", lookup(example, "13", "UPS"));
  }

  @Test
  void importedReferenceFallsBackToId() throws Exception {
    assertEquals("Germany", lookup(example, "99", "DE", "{partner}7"));
    assertEquals("France", lookup(example, "10", "FR", "{partner}8"));
    assertEquals("Switzerland", lookup(example, "10", "CH", "{example}7"));
    // Calling GenericLookupTable.invoke straight from this test class, rather than through the
    // scenario's caller class, must throw TechnicalException.
    assertThrows(TechnicalException.class, () -> GenericLookupTable.invoke(LookupTablesTest.class, "10", "DE"));
  }

  @Test
  void missGivesDefaultOrError() throws Exception {
    assertEquals("unknown country", lookup(example, "10", "XX"));
    assertEquals("unknown carrier", lookup(example, "13", "FEDEX"));
    // Tables 10 and 13 answer a miss with a default text, while a miss in tables 11 and 12 throws.
    assertThrows(TechnicalException.class, () -> lookup(example, "11", "Z-1"));
    assertThrows(TechnicalException.class, () -> lookup(example, "12", "GBP"));
  }

  @Test
  void propertiesFileReloadedAfterChange(@TempDir Path dir) throws Exception {
    Path file = dir.resolve("rates.xml");
    Files.writeString(file, rates("1.00"));
    // Element descriptor for a properties-mode table reading rates.xml from directory alias t,
    // which the scenario descriptor below sets with dir.t=. .
    String table = "kind=LookupTable\nmode=properties\ndirectory=t\nfile=rates.xml\n";
    // Two tables over the same file: id 1 with reload=true and id 2 with reload=false.
    String sid = HostFixture.boot(HostFixture.scenario(dir, "reload", "dir.t=.\n",
        Map.of("dynamic", table + "id=1\nreload=true", "fixed", table + "id=2\nreload=false")));
    assertEquals("1.00", lookup(sid, "1", "EUR"));
    assertEquals("1.00", lookup(sid, "2", "EUR"));
    Files.writeString(file, rates("1.085"));
    // The modification time is moved 5000 ms ahead so that it surely differs from the time seen at
    // the first read, even where the file system stores times coarsely.
    Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + 5000));
    assertEquals("1.085", lookup(sid, "1", "EUR"));
    // Table 2 keeps the value it read first, although the file has changed.
    assertEquals("1.00", lookup(sid, "2", "EUR"));
  }

  /**
   * Builds a java.util.Properties XML document with a single EUR entry.
   */
  private static String rates(String eur) {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
        + "<properties><entry key=\"EUR\">" + eur + "</entry></properties>";
  }
}
