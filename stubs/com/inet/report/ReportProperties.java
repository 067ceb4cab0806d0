// Stand-in for i-net Clear Reports (com.inet.report.ReportProperties): paper size and margins.
package com.inet.report;

/** Paper and margins in twips (default A4 portrait, 720 twip margins); the page height sets the lines per page. */
public class ReportProperties {
  private int paperWidth = 11906;
  private int paperHeight = 16838;
  private int marginLeft = 720;
  private int marginTop = 720;
  private int marginRight = 720;
  private int marginBottom = 720;

  ReportProperties() {
  }

  public int getPaperWidth() { return paperWidth; }
  public void setPaperWidth(int twips) { paperWidth = twips; }

  public int getPaperHeight() { return paperHeight; }
  public void setPaperHeight(int twips) { paperHeight = twips; }

  public int getMarginLeft() { return marginLeft; }
  public void setMarginLeft(int twips) { marginLeft = twips; }

  public int getMarginTop() { return marginTop; }
  public void setMarginTop(int twips) { marginTop = twips; }

  public int getMarginRight() { return marginRight; }
  public void setMarginRight(int twips) { marginRight = twips; }

  public int getMarginBottom() { return marginBottom; }
  public void setMarginBottom(int twips) { marginBottom = twips; }
}
