package emds.epi.impl.mappingengine.lookup;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.LookupTable;
import emds.epi.decl.server.mapping.LookupTableHandler;

/**
 * This factory will use the LookupTable object to select
 * the proper LookupTableStrategy and return an instance
 * of an implementation of the strategy.
 * <p/>
 * <p/>
 * It is stateless and therefore may be invoked by multiple
 * threads concurrently.
 */
public class LookupTableFactory {


    /**
     * Returns an instance of the appropriate lookup table strategy.
     * The <code>table</code> provided contains the information
     * for which strategy and concrete configuration it must create and
     * return a lookup table handle.
     *
     * @param table specifies the type of and configuration for the
     *              lookup to be performed.
     * @return an instance implementing the appropriate lookup strategy.
     *
     * @throws EpiBaseException in case creating a new strategy fails.
     */
    public static LookupTableHandler createLookupTableHandler (LookupTable table) throws EpiBaseException {
        // 2: properties file
        if (table.getMode() == 2) {
            // Mode codes: 2 is a properties file, 0 an internal table, 3 a database table, 1 an
            // internal table with regular expressions. Any other value throws below. The
            // properties handler loads its file in its constructor, so a load failure surfaces
            // here.
            return new PropertyLookupHandler (table);

        // 0: internal table
        } else if (table.getMode() == 0) {
            return new InternalLookupHandler (table);

        // 3: database table
        } else if (table.getMode() == 3) {
            return new DatabaseLookupHandler (table);

        // 1: internal table with regular expressions
        } else if (table.getMode() == 1) {
            return new InternalLookupRegExpHandler (table);

        }

        throw new TechnicalException("The required strategy is not available", false);

    }


}
