// Stand-in for i-net Clear Reports (com.inet.report.Datasource): gives the engine's connection.
package com.inet.report;

import java.sql.Connection;

/** A data source: the connection injected into its engine. */
public class Datasource {
  private final Engine engine;

  Datasource(Engine engine) { this.engine = engine; }

  /** The connection given to {@link Engine#setConnection(Connection)} (null when none). */
  public Connection getConnection() throws ReportException { return engine.connection(); }

}
