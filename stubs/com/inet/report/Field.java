// Stand-in for i-net Clear Reports (com.inet.report.Field): base class of the report fields.
package com.inet.report;

/**
 * A field: what a field element shows. Kinds ({@link #getType()}): 10 special, 11 summary, 13 formula,
 * 14 database, 16 prompt. Value types: 6 number, 9 date, 10 time, 11 string, 15 date-time.
 */
public abstract class Field {
  private final String name;
  private int valueType;

  Field(String name, int valueType) {
    this.name = name;
    this.valueType = valueType;
  }

  public abstract int getType();

  public int getValueType() { return valueType; }
  public void setValueType(int valueType) { this.valueType = valueType; }

  public String getName() { return name; }
}
