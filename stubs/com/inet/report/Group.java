// Stand-in for i-net Clear Reports (com.inet.report.Group): a group's header settings.
package com.inet.report;

/** A group of the report (design settings only; the stand-in does not group rows). */
public class Group {
  private final boolean repeatGroupHeader;
  private boolean repeatGroupHeaderWithinFooter;

  Group(boolean repeatGroupHeader) { this.repeatGroupHeader = repeatGroupHeader; }
  public boolean getRepeatGroupHeader() { return repeatGroupHeader; }

  public boolean getRepeatGroupHeaderWithinFooter() { return repeatGroupHeaderWithinFooter; }
  public void setRepeatGroupHeaderWithinFooter(boolean repeat) { this.repeatGroupHeaderWithinFooter = repeat; }
}
