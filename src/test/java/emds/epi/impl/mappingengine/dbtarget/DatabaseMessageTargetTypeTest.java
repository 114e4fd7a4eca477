/*
 * Round-trips a DatabaseMessageTargetType through serializeTo and initFrom. One instance gets a
 * database reference and XSD content and is written to a byte buffer. Fresh instances are then
 * rebuilt from the raw bytes and from a copy whose first line break is turned into CRLF. Each
 * rebuilt copy must give back the same reference, identical content bytes, the root element name
 * declared in the schema, and the reference through getReferenceElements.
 */
package emds.epi.impl.mappingengine.dbtarget;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

class DatabaseMessageTargetTypeTest {

  @Test
  void serializeToAndInitFromKeepReferenceAndSchema() throws Exception {
    // The schema declares one global element, row in namespace urn:t, which getMessageTypeRootName
    // must give back as the QName {urn:t}row.
    byte[] xsd = ("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:t'>"
        + "<xs:element name='row' type='xs:string'/></xs:schema>").getBytes(StandardCharsets.UTF_8);
    Reference<DatabaseEnvironmentEntry> db = ReferenceFactory.createReferenceFromParameters("s", "Database", "main",
        DatabaseEnvironmentEntry.class);
    DatabaseMessageTargetType type = new DatabaseMessageTargetType("s", 5);
    type.setDatabaseReference(db);
    type.setContentBytes(xsd);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    type.serializeTo(out);
    // replaceFirst changes only the first "\n", so reading must also accept a CR before that first
    // line break.
    String crlf = new String(out.toByteArray(), StandardCharsets.UTF_8).replaceFirst("\n", "\r\n");

    for (byte[] stored : new byte[][] { out.toByteArray(), crlf.getBytes(StandardCharsets.UTF_8) }) {
      DatabaseMessageTargetType copy = new DatabaseMessageTargetType("s", 5);
      copy.initFrom(new ByteArrayInputStream(stored));
      assertEquals(db, copy.getDatabaseReference());
      assertArrayEquals(xsd, copy.getContentBytes());
      assertEquals(new QName("urn:t", "row"), copy.getMessageTypeRootName());
      List<Reference<?>> refs = new ArrayList<>();
      // The list is filled in place and must then hold exactly the database reference.
      copy.getReferenceElements(null, refs);
      assertEquals(List.of(db), refs);
    }
  }
}
