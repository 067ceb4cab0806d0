package obvatia.bl.session;

/**
 * The database session logging settings (keys LogDBSessionRepServer and LogStackTraceRepServer).
 */
public class DatabaseSettingsLoggingInfo {

  private final boolean logDBSessionRepServer;
  private final boolean logStackTraceRepServer;

  public DatabaseSettingsLoggingInfo(boolean logDBSessionRepServer, boolean logStackTraceRepServer) {
    this.logDBSessionRepServer = logDBSessionRepServer;
    this.logStackTraceRepServer = logStackTraceRepServer;
  }

  /** @return whether the client data is attached to the report's database sessions */
  public boolean isLogDBSessionRepServer() {
    return logDBSessionRepServer;
  }

  /** @return whether the client's stack trace goes into the session's client info */
  public boolean isLogStackTraceRepServer() {
    return logStackTraceRepServer;
  }
}
