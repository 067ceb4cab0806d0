// Stand-in for i-net Clear Reports (com.inet.report.ReportException): the engine's checked exception.
package com.inet.report;

/** A failure of the report engine. */
public class ReportException extends Exception {
  private static final long serialVersionUID = 1L;

  public ReportException(String message) { super(message); }
  public ReportException(String message, Throwable cause) { super(message, cause); }
}
