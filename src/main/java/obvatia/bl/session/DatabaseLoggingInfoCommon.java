package obvatia.bl.session;

import obvatia.util.ReportServerPropertiesImpl;

/**
 * Reads the database session logging settings; the rest is left to subclasses.
 */
public abstract class DatabaseLoggingInfoCommon implements IDatabaseLoggingInfo {

  /**
   * Read from ReportServer.properties on each call: "true" or "1" switch a setting on.
   */
  @Override
  public DatabaseSettingsLoggingInfo getDatabaseSettingsLoggingInfo() {
    ReportServerPropertiesImpl properties = ReportServerPropertiesImpl.getInstance();
    return new DatabaseSettingsLoggingInfo(isOn(properties.getProperty("LogDBSessionRepServer")),
        isOn(properties.getProperty("LogStackTraceRepServer")));
  }

  private static boolean isOn(String value) {
    return "true".equalsIgnoreCase(value) || "1".equals(value);
  }
}
