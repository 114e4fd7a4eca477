package emds.epi.decl.server.landscape;

import java.sql.Connection;

import emds.epi.decl.exceptions.EpiBaseException;

/** Gives connections to a database of the landscape. */
public interface DatabaseConnectionFactory {
  Connection getConnection (boolean autoCommit) throws EpiBaseException;
}
