// Stand-in for i-net Clear Reports (com.inet.report.DatabaseTables): the report's data sources.
package com.inet.report;

/** The data sources of a report: the stand-in has exactly one, index 0 (the engine's connection). */
public class DatabaseTables {
  private final Datasource datasource;

  DatabaseTables(Engine engine) { datasource = new Datasource(engine); }

  public Datasource getDatasource(int index) {
    if (index != 0) {
      throw new IndexOutOfBoundsException("No data source " + index);
    }
    return datasource;
  }
}
