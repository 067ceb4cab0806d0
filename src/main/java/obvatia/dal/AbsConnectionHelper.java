/*
 * Opens JDBC connections through DriverManager with the stored URL and credentials, and keeps each
 * handed-out connection in a set until it is released or found closed. getConnection runs
 * recycleInvalidConnections first, so connections closed by their holders free their slot before
 * the cap is checked. invalidateConnection only releases, and the set is guarded by the instance
 * lock.
 */
package obvatia.dal;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Connections from DriverManager, at most maxSessions open at once (0 or less: no cap).
 * A connection closed by whoever holds it no longer counts.
 */
public class AbsConnectionHelper implements IAbsConnectionHelper {

  private static final Logger logger = LogManager.getLogger();
  private static final int VALID_TIMEOUT_SECONDS = 5;

  private final String url;
  private final String user;
  private final String password;
  private final int maxSessions;
  /**
   * Identity-based, so connections that are equal by equals() still count as separate sessions.
   */
  private final Set<Connection> open = Collections.newSetFromMap(new IdentityHashMap<>());

  public AbsConnectionHelper(String url, String user, String password, int maxSessions) {
    this.url = url;
    this.user = user;
    this.password = password;
    this.maxSessions = maxSessions;
  }

  /**
   * @throws SQLException "Maximum number of database sessions reached: max" at the cap, or the driver's
   */
  @Override
  public synchronized Connection getConnection() throws SQLException {
    recycleInvalidConnections();
    // With maxSessions 3 and three still open after recycling, this throws; with 0 it never
    // throws.
    if (maxSessions > 0 && open.size() >= maxSessions) {
      throw new SQLException("Maximum number of database sessions reached: " + maxSessions);
    }
    Connection conn = DriverManager.getConnection(url, user, password);
    open.add(conn);
    logger.debug("Database sessions open: {}", open.size());
    return conn;
  }

  @Override
  public void releaseConnection(Connection conn) throws SQLException {
    if (conn == null) {
      return;
    }
    // Only the set change is locked, so closing runs without holding up other callers.
    synchronized (this) {
      open.remove(conn);
    }
    conn.close();
  }

  @Override
  public boolean isValidConnection(Connection conn) {
    try {
      return conn != null && !conn.isClosed() && conn.isValid(VALID_TIMEOUT_SECONDS);
    } catch (SQLException e) {
      return false;
    }
  }

  @Override
  public void invalidateConnection(Connection conn) throws SQLException {
    releaseConnection(conn);
  }

  @Override
  public synchronized void recycleInvalidConnections() {
    open.removeIf(conn -> {
      boolean closed;
      try {
        closed = conn.isClosed();
      } catch (SQLException e) {
        closed = true;
      }
      // A connection whose state can't be read counts as closed; dropping it also removes its
      // transaction, keyed by the same hash code string that getDatabaseConnection adds.
      if (closed) {
        ConnectionPoolUtils.removeFromTransPool("" + conn.hashCode());
      }
      return closed;
    });
  }
}
