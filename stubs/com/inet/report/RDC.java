// Stand-in for i-net Clear Reports (com.inet.report.RDC): creates engines.
package com.inet.report;

/** Report design entry point. */
public final class RDC {
  private RDC() {
  }

  /** A new engine without a report; give it one with {@link Engine#setReportFile(String)}. */
  public static Engine createEmptyEngine(String exportFormat) { return new Engine(exportFormat); }

}
