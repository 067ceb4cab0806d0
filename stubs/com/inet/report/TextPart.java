// Stand-in for i-net Clear Reports (com.inet.report.TextPart): a piece of text in a paragraph.
package com.inet.report;

/** A piece of plain text. */
public class TextPart extends Element {
  private String text;

  TextPart(String text) { this.text = text; }
  public String getText() { return text; }

  public void setText(String text) { this.text = text; }
}
