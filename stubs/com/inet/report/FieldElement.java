// Stand-in for i-net Clear Reports (com.inet.report.FieldElement): a field element and its format settings.
package com.inet.report;

/** An element that shows a field; its format settings come from the report file (see stubs/README.md). */
public class FieldElement extends Element {
  private Field field;
  boolean suppress;
  boolean useThousandsSeparator;
  String decimalSeparatorSymbol = ".";
  String thousandsSeparatorSymbol = ",";
  FormulaField nDecimalPlacesFormula;
  int nDecimalPlaces = 2;
  FormulaField roundingFormula;
  int rounding = 2;
  boolean allowFieldClipping = true;
  int width = 1440;
  String zeroValueString;
  boolean suppressIfZero;
  boolean useLeadingZero = true;
  int negativeType = 1;
  int dateTimeOrder;
  int secondType;
  int horAlign;

  FieldElement(Field field) { this.field = field; }
  public Field getField() { return field; }

  public void setField(Field field) { this.field = field; }
  public boolean isSuppress() { return suppress; }

  public boolean getUseThousandsSeparator() { return useThousandsSeparator; }
  public String getDecimalSeparatorSymbol() { return decimalSeparatorSymbol; }

  public void setDecimalSeparatorSymbol(String symbol) { this.decimalSeparatorSymbol = symbol; }
  public String getThousandsSeparatorSymbol() { return thousandsSeparatorSymbol; }

  public void setThousandsSeparatorSymbol(String symbol) { this.thousandsSeparatorSymbol = symbol; }

  /** The formula for the number of decimals, null when none. */
  public FormulaField getNDecimalPlacesFormula() { return nDecimalPlacesFormula; }

  public int getNDecimalPlaces() { return nDecimalPlaces; }

  /** The rounding formula, null when none. */
  public FormulaField getRoundingFormula() { return roundingFormula; }

  public int getRounding() { return rounding; }

  public boolean isAllowFieldClipping() { return allowFieldClipping; }

  /** Width in twips. */
  public int getWidth() { return width; }

  public String getZeroValueString() { return zeroValueString; }

  public boolean getSuppressIfZero() { return suppressIfZero; }
  public boolean getUseLeadingZero() { return useLeadingZero; }

  public int getNegativeType() { return negativeType; }
  public int getDateTimeOrder() { return dateTimeOrder; }

  public int getSecondType() { return secondType; }
  public int getHorAlign() { return horAlign; }

  public void setHorAlign(int horAlign) { this.horAlign = horAlign; }
}
