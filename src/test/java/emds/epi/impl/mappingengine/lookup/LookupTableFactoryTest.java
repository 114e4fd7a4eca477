/*
 * Checks that LookupTableFactory.createLookupTableHandler picks the handler class by the table's
 * mode: 0 gives InternalLookupHandler, 1 InternalLookupRegExpHandler and 3 DatabaseLookupHandler,
 * while mode 4 makes it throw TechnicalException.
 */
package emds.epi.impl.mappingengine.lookup;

import static org.junit.jupiter.api.Assertions.*;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.LookupTable;

import org.junit.jupiter.api.Test;

class LookupTableFactoryTest {

  /**
   * A bare table in scenario s with id 1 where only the mode is set.
   */
  private static LookupTable table(int mode) {
    LookupTable table = new LookupTable("s", 1);
    table.setMode(mode);
    return table;
  }

  @Test
  void choosesHandlerByModeAndRejectsUnknownMode() throws Exception {
    assertInstanceOf(InternalLookupHandler.class, LookupTableFactory.createLookupTableHandler(table(0)));
    assertInstanceOf(InternalLookupRegExpHandler.class, LookupTableFactory.createLookupTableHandler(table(1)));
    assertInstanceOf(DatabaseLookupHandler.class, LookupTableFactory.createLookupTableHandler(table(3)));
    assertThrows(TechnicalException.class, () -> LookupTableFactory.createLookupTableHandler(table(4)));
  }
}
