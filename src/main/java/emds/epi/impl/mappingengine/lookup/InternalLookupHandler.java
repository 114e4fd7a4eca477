/*
 * Answers lookups from an in-memory map that the constructor builds once from the table's internal
 * elements, each source mapped to its target.
 */
package emds.epi.impl.mappingengine.lookup;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.LookupElement;
import emds.epi.decl.modell.LookupTable;
import emds.epi.decl.server.mapping.LookupTableHandler;

import java.util.HashMap;
import java.util.Map;

public class InternalLookupHandler implements LookupTableHandler {

    private Map<String, String> data = new HashMap<String, String>();
    private String defaultValue;
    private boolean throwExceptionOnMiss;

    /**
     * Creates a table handler instance.
     */
    public InternalLookupHandler (LookupTable table) {
        for (LookupElement element : table.getInternalLookup()) {
            // When two elements share a source, the later one overwrites the earlier.
            data.put(element.getSource(), element.getTarget());
        }
        defaultValue = table.getDefaultValue();
        // A miss throws unless the table says to use the default.
        throwExceptionOnMiss = !table.isUseDefaultWhenMissing();
    }

    public String lookup (String key) throws EpiBaseException {
        // containsKey is checked rather than testing get for null, so a key mapped to a null
        // target returns null, not the default.
        if (data.containsKey(key)) {
            return data.get(key);
        } else {
            if (throwExceptionOnMiss) {
                throw new TechnicalException("Failed to resolve value for key " + key, false);
            } else
            // "no error found"
            {
                return defaultValue;
            }
        }
    }

}
