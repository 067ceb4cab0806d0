// Stand-in for i-net Clear Reports (com.inet.report.cache.EngineFactoryImpl): makes an engine per request.
package com.inet.report.cache;

import com.inet.report.Engine;
import com.inet.report.ReportException;

import java.util.Properties;

/** Creates the engine for a request. */
public class EngineFactoryImpl {

  /** A new engine (format "export_fmt", default "txt") with the report file in "report" loaded. */
  public Engine createEngine(Properties props) throws ReportException {
    String report = props.getProperty("report");
    if (report == null) {
      throw new ReportException("No report given");
    }
    Engine engine = new Engine(props.getProperty("export_fmt", "txt"));
    engine.setReportFile(report);
    return engine;
  }
}
