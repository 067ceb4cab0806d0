// Stand-in for i-net Clear Reports (com.inet.report.Paragraph): one line of a text element.
package com.inet.report;

import java.util.List;

/** A paragraph: a list of parts. */
public class Paragraph {
  private final List<Element> parts;

  Paragraph(List<Element> parts) { this.parts = parts; }
  public int getPartCount() { return parts.size(); }

  public Element getPart(int index) { return parts.get(index); }
}
