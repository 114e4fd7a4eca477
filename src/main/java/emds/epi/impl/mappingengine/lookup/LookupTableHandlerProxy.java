package emds.epi.impl.mappingengine.lookup;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.LookupTable;
import emds.epi.decl.server.mapping.LookupTableHandler;

/**
 * This is a proxy for a lookup table handle.
 * Only upon the first call to the <code>lookup</code>
 * method will it instantiate the internal implementation.
 */
public class LookupTableHandlerProxy implements LookupTableHandler {

    private LookupTable table;
    private volatile LookupTableHandler handle;

    /**
     * Creates a table handler instance.
     *
     * @param table specifies which type of lookup should be performed.
     */
    public LookupTableHandlerProxy (LookupTable table) throws EpiBaseException {
        this.table = table;
    }

    /**
     * The handler is created on the first lookup under a lock on this proxy, so concurrent first
     * calls build it once. If the factory throws, handle stays null and the next call tries again.
     */
    public String lookup (String key) throws EpiBaseException {
        if (handle == null) {
            synchronized (this) {
                if (handle == null) {
                    handle = LookupTableFactory.createLookupTableHandler(table);
                }
            }
        }
        return handle.lookup(key);
    }

}
