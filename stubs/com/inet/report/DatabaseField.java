// Stand-in for i-net Clear Reports (com.inet.report.DatabaseField): a column of the report's query.
package com.inet.report;

/** A database field; its column is the part of the reference name after the last dot. */
public class DatabaseField extends Field {
  private final String refName;

  DatabaseField(String name, String refName, int valueType) {
    super(name, valueType);
    this.refName = refName;
  }

  @Override
  public int getType() { return 14; }

  /** For example "Command.AMOUNT". */
  public String getRefName() { return refName; }

}
