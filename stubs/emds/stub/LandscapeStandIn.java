// Stand-in for the server's landscape directory: directories, JDBC databases by URL and global variables per scenario.
package emds.stub;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.server.landscape.DatabaseConnectionFactory;
import emds.epi.decl.server.landscape.FileConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.impl.landscapedirectory.OrchestraFile;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Landscape entries come from the scenario descriptor: dir.NAME (a folder), db.NAME.url/.user/.password/.sql/.rows
 * (a JDBC database, set up from the SQL file) and var.NAME (a global variable).
 */
public class LandscapeStandIn implements LandscapeDirectory {
//****************************************************************************
  /** Type names of the references to landscape entries. */
  static final String DIRECTORY = "Directory", DATABASE = "DatabaseEnvironmentEntry";
  private final Map<Reference<?>, Object> factories = new ConcurrentHashMap<>();
  private final Map<String, String> variables = new ConcurrentHashMap<>();
  public void addScenario(String scenarioId, File folder, Properties descriptor) throws Exception {
    for (String key : descriptor.stringPropertyNames()) {
      String value = PersistenceStandIn.get(descriptor, key);
      if (key.startsWith("dir.")) {
        File dir = PersistenceStandIn.file(folder, value).getCanonicalFile();
        FileConnectionFactory files = path -> new OrchestraFile(path == null ? dir : new File(dir, path));
        factories.put(ReferenceFactory.createReferenceFromParameters(scenarioId, DIRECTORY, key.substring(4), Object.class), files);
      } else if (key.startsWith("var.")) {
        variables.put(scenarioId + '/' + key.substring(4), value);
      } else if (key.startsWith("db.") && key.endsWith(".url")) {
        String name = key.substring(3, key.length() - 4);
        Database db = new Database(value, PersistenceStandIn.get(descriptor, "db." + name + ".user", ""),
            PersistenceStandIn.get(descriptor, "db." + name + ".password", ""));
        String sql = PersistenceStandIn.get(descriptor, "db." + name + ".sql");
        String rows = PersistenceStandIn.get(descriptor, "db." + name + ".rows");
        if (sql != null) db.setUp(PersistenceStandIn.file(folder, sql), rows == null ? null : PersistenceStandIn.file(folder, rows));
        factories.put(ReferenceFactory.createReferenceFromParameters(scenarioId, DATABASE, name, Object.class), db);
      }
    }
  }
//****************************************************************************
  @Override
  public <T> T getConnectionFactory(Reference<?> ref, Class<T> type) throws EpiBaseException {
    Object factory = ref == null ? null : factories.get(ref);
    if (!type.isInstance(factory)) throw new ConfigurationException("No " + type.getSimpleName() + " for " + ref);
    return type.cast(factory);
  }
  @Override
  public String getGlobalVariable(String scenarioId, String name) {
    return variables.get(scenarioId + '/' + name);
  }
//****************************************************************************
  /** One connection per database, kept open (callers do not close it). */
  private static class Database implements DatabaseConnectionFactory {
    private final String url, user, password;
    private Connection connection;

    Database(String url, String user, String password) {
      this.url = url;
      this.user = user;
      this.password = password;
    }

    @Override
    public synchronized Connection getConnection(boolean autoCommit) throws EpiBaseException {
      try {
        if (connection == null || connection.isClosed()) connection = DriverManager.getConnection(url, user, password);
        connection.setAutoCommit(autoCommit);
        return connection;
      } catch (SQLException e) {
        throw new TechnicalException("Failed to connect to " + url, e, true);
      }
    }

    /** Runs the statements of the SQL file (split at ';'); one holding '?' runs once per line of the rows file (comma-separated values). */
    void setUp(File sql, File rows) throws Exception {
      List<String[]> data = new ArrayList<>();
      for (String line : rows == null ? List.<String>of() : Files.readAllLines(rows.toPath())) {
        if (!line.isBlank()) data.add(line.split(","));
      }
      Connection c = getConnection(true);
      for (String statement : Files.readString(sql.toPath()).split(";")) {
        if (statement.isBlank()) continue;
        try (PreparedStatement ps = c.prepareStatement(statement)) {
          if (statement.indexOf('?') < 0) {
            ps.execute();
            continue;
          }
          for (String[] row : data) {
            for (int i = 0; i < row.length; i++) ps.setString(i + 1, row[i].trim());
            ps.execute();
          }
        }
      }
    }
  }
//****************************************************************************
}
