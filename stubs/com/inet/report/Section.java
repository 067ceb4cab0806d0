// Stand-in for i-net Clear Reports (com.inet.report.Section): a report section and its elements.
package com.inet.report;

import java.util.Vector;

/** A section of the report. */
public class Section {
  private final Vector<Element> elements = new Vector<>();

  Section() {
  }

  /** The elements of this section, in design order (the live list). */
  public Vector<Element> getElementsV() { return elements; }

}
