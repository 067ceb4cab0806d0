// Stand-in for i-net Clear Reports (com.inet.report.PromptField): a report parameter.
package com.inet.report;

/** A prompt; its value comes from {@link Engine#setPrompt(String, int)} or the report's default. */
public class PromptField extends Field {
  private Object promptValue;

  PromptField(String name, int promptType) { super(name, promptType); }

  @Override
  public int getType() { return 16; }

  /** The prompt's value type. */
  public int getPromptType() { return getValueType(); }

  /** BigDecimal, java.sql.Date, Time, Timestamp or String; null when none. */
  public Object getPromptValue() { return promptValue; }

  void setPromptValue(Object promptValue) { this.promptValue = promptValue; }
}
