package obvatia.dal;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Hands out database connections and takes them back.
 */
public interface IAbsConnectionHelper {

  Connection getConnection() throws SQLException;

  /** Gives the connection back (closes it). */
  void releaseConnection(Connection conn) throws SQLException;

  /** @return whether the connection is open and answers */
  boolean isValidConnection(Connection conn);

  /** Drops the connection: it no longer counts and is closed. */
  void invalidateConnection(Connection conn) throws SQLException;

  /** Drops the connections closed meanwhile (e.g. by the report engine), and their transactions. */
  void recycleInvalidConnections();
}
