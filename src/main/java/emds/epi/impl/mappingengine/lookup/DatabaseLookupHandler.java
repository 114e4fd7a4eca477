package emds.epi.impl.mappingengine.lookup;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.LookupTable;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.DatabaseConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.mapping.LookupTableHandler;
import emds.epi.impl.util.ResourceHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * <p/>
 * This handler performs its operations based on the configuration
 * of a {@link LookupTable}.
 * <p/>
 * It will access a database to lookup a value in the configured lookup table.
 * <p/>
 * <p/>
 * This is a read-only component that may be accessed by various threads.
 * It's public API is therefore thread-safe, but not its internals.
 */
public class DatabaseLookupHandler implements LookupTableHandler {

    private LookupTable table;
    private String defaultValue;
    private boolean throwExceptionOnMiss;

    private String statementSQL;

    /**
     * Creates a table handler instance.
     *
     * @param table specifies which type of lookup should be performed.
     */
    public DatabaseLookupHandler (LookupTable table) throws EpiBaseException {
        this.table = table;
        defaultValue = table.getDefaultValue();
        throwExceptionOnMiss = !table.isUseDefaultWhenMissing();
        // Table and column names are joined into the SQL once, from the LookupTable configuration;
        // only the key is bound per call. Value column V, table T and key column K give "select V
        // from T where K = ?".
        statementSQL = "select " + table.getValueColumn() + " from " + table.getTableName() +
                " where " + table.getKeyColumn() + " = ?";
    }

    /**
     * The connection is fetched from the landscape factory again on every lookup, using the
     * table's database reference.
     */
    private Connection getDatabaseConnection () throws EpiBaseException {
        LandscapeDirectory landscape = (LandscapeDirectory) ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
        DatabaseConnectionFactory databaseFactory = landscape.getConnectionFactory(table.getDatabaseReference(), DatabaseConnectionFactory.class);
        return databaseFactory.getConnection(true);
    }

    public String lookup (String key) throws EpiBaseException {
        Connection connection = getDatabaseConnection();
        PreparedStatement statement = null;
        ResultSet resSet = null;
        try {
            statement = connection.prepareStatement(statementSQL);
            statement.setString(1, key);
            resSet = statement.executeQuery();
            // Only the first row is used, so other rows for the same key are ignored.
            if (resSet.next()) {
                return resSet.getString(1);
            } else {
                // A missing key throws only when the table is not set to use the default value.
                if (throwExceptionOnMiss) {
                    throw new TechnicalException("Failed to resolve value for key " + key, false);
                } else {
                    // "no error found"
                    return defaultValue;
                }
            }
        } catch (SQLException sql) {
            // Database errors are wrapped, so callers see TechnicalException for both a miss and
            // an SQL failure.
            throw new TechnicalException("Failed to resolve key from database", sql, true);
        } finally {
            // The result set and the statement are closed on every path, including the value
            // return and both throws.
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
        }
    }

}
