// Stand-in for i-net Clear Reports (com.inet.report.Element): base class of the report elements.
package com.inet.report;

/** An element of a section (or a part of a paragraph). */
public class Element {
  private int foreColor;

  Element() {
  }

  public int getForeColor() { return foreColor; }
  public void setForeColor(int foreColor) { this.foreColor = foreColor; }
}
