// Stand-in for i-net Clear Reports (com.inet.report.PropertiesChecker): the request hook of the report server.
package com.inet.report;

import java.util.Properties;

/** Called by the {@link RequestListener} for each request: before and after the engine is created. */
public interface PropertiesChecker {
  void checkProperties(Properties requestProp, Object extra) throws ReportException;

  void checkProperties(Engine engine, Properties requestProp, Object extra) throws ReportException;
}
