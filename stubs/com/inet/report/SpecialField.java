// Stand-in for i-net Clear Reports (com.inet.report.SpecialField): print date / print time.
package com.inet.report;

/** A special field: type 0 print date, 1 print time (other types print nothing). */
public class SpecialField extends Field {
  private final int specialType;

  SpecialField(String name, int specialType, int valueType) {
    super(name, valueType);
    this.specialType = specialType;
  }

  @Override
  public int getType() { return 10; }
  public int getSpecialType() { return specialType; }
}
