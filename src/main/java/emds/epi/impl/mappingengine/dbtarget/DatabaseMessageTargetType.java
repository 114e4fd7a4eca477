/*
 * Extends MessageType by putting one text line in front of its serialized form. That line holds
 * the marshalled database reference. serializeTo writes the line, ending in '\n', and then lets
 * the superclass write the rest. initFrom reads bytes up to a line break into the reference and
 * passes the remaining stream to the superclass, so both methods must keep this order.
 */
package emds.epi.impl.mappingengine.dbtarget;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceConverter;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * Represents a message type, which contains the database connection info.
 * @deprecated
 */
@Deprecated
public class DatabaseMessageTargetType extends MessageType {

    // Written as the first line by serializeTo and reported through getReferenceElements.
    private Reference<DatabaseEnvironmentEntry> databaseReference;


    public DatabaseMessageTargetType (String processScenarioID, long ID) {
        super(processScenarioID, ID);
    }

    @Override
    public void getReferenceElements (ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
        super.getReferenceElements(scenario, referenceList);
        // The field is added as is, so the list gets null if neither initFrom nor
        // setDatabaseReference has set a reference.
        referenceList.add(databaseReference);
    }

    @Override
    public void initFrom (InputStream inputStream) throws XMLStreamException, IOException {
        StringBuilder builder = new StringBuilder(40);
        int c = inputStream.read();
        // Reading stops at end of stream (-1), at a zero byte, at LF (10) or at CR (13). Each byte
        // becomes one char, so a multi-byte character is read as several chars.
        while (c > 0 && c != 10 && c != 13) {
             builder.append((char) c);
             c = inputStream.read();
        }
        // After a CR, one more byte is read and dropped as the LF of a CRLF pair.
        if (c == 13) {
            c = inputStream.read();
        }
        String strDBRef = builder.toString();
        this.databaseReference = ReferenceConverter.unmarshal(strDBRef);
        super.initFrom(inputStream);
    }

    @Override
    public void serializeTo (OutputStream writer) throws XMLStreamException, IOException {
        String strDBRef = ReferenceConverter.marshal(databaseReference);
        writer.write(strDBRef.getBytes());
        // This '\n' is the terminator that initFrom scans for, and the superclass data follows it
        // directly.
        writer.write('\n');
        super.serializeTo(writer);
    }

    public void setDatabaseReference(Reference<DatabaseEnvironmentEntry> databaseReference) throws EpiBaseException {
        this.databaseReference = databaseReference;
    }

    public Reference<DatabaseEnvironmentEntry> getDatabaseReference() {
        return databaseReference;
    }
}
