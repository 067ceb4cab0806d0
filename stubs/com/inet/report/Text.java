// Stand-in for i-net Clear Reports (com.inet.report.Text): a text label.
package com.inet.report;

import java.util.List;

/** A text element: a list of paragraphs. */
public class Text extends Element {
  private final List<Paragraph> paragraphs;

  Text(List<Paragraph> paragraphs) { this.paragraphs = paragraphs; }
  public int getParagraphCount() { return paragraphs.size(); }

  public Paragraph getParagraph(int index) { return paragraphs.get(index); }
}
