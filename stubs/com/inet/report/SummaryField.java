// Stand-in for i-net Clear Reports (com.inet.report.SummaryField): a summary (not computed by the stand-in).
package com.inet.report;

/** A summary field; the stand-in prints nothing for it. */
public class SummaryField extends Field {
  SummaryField(String name, int valueType) { super(name, valueType); }

  @Override
  public int getType() { return 11; }
}
