// Stand-in for i-net Clear Reports (com.inet.report.FormulaField): a formula (rendered as its text).
package com.inet.report;

/** A formula field; the stand-in does not evaluate formulas, it prints their text. */
public class FormulaField extends Field {
  private final String formula;
  private int formulaType;

  FormulaField(String name, String formula, int valueType) {
    super(name, valueType);
    this.formula = formula;
  }

  @Override
  public int getType() { return 13; }
  public String getFormula() { return formula; }

  public int getFormulaType() { return formulaType; }
  public void setFormulaType(int formulaType) { this.formulaType = formulaType; }
}
