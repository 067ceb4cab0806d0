package obvatia.bl.session;

import obvatia.util.MessageQueueThread;

import java.sql.Connection;

/**
 * Database session logging: the settings, the client data attached to a connection, heap dumps.
 */
public interface IDatabaseLoggingInfo {

  DatabaseSettingsLoggingInfo getDatabaseSettingsLoggingInfo();

  /**
   * Attaches the client data to the database session of the connection; errors go to errorLog.
   */
  void updateConnectionInfo(Connection conn, MessageQueueThread errorLog, String clientIdentifier, String moduleName,
                            String actionName, String clientInfo);

  /**
   * Dumps the heap into fileName (only live objects when live).
   */
  void createHeapDump(String fileName, boolean live);
}
