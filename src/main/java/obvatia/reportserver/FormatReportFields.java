/*
 * Builds number and date/time formatting for report field elements. Depending on the field's type,
 * it either sets separator symbols directly on the element or returns a formula expression string
 * that calls formatNumberInet or getFormat. Number formatting goes from formatNumber to
 * formatSimpleNumber to formatSimpleNumberFormula, which turns the field's value or formula plus
 * the element's decimal, rounding, clipping and zero-value settings into a single call.
 * formatDateTime picks a date/time order from the field's value type and wraps the field
 * reference, formula or a preformatted prompt value in getFormat. The class keeps no state of its
 * own.
 */
package obvatia.reportserver;

import obvatia.util.ExceptionHandler;

import com.inet.report.DatabaseField;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.FormulaField;
import com.inet.report.PromptField;
import com.inet.report.SpecialField;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormatSymbols;

/**
 * Provide functionality how to set required format on the report fields
 * 
 * 
 */
public class FormatReportFields {

    /**
     * Set correct format for the input report element
     * 
     * @param fElem
     *            input report element
     * @param decimalSeparator
     *            symbol for decimal separator
     * @param thousandsSeparator
     *            symbol for thousands separator
     */
    public static String formatNumber(FieldElement fElem,
            String decimalSeparator, String thousandsSeparator, boolean disableColors) {
        // Prompt fields and plain formula fields get a formula string back and the element is left
        // as it is; every other field is changed in place and the method returns null.
        Field field = fElem.getField();
        // prompt fields (16) and plain formula fields (13, formula type 0) are formatted through a formula
        if ((field.getType() == 16)
                || ((field.getType() == 13) && (0 == ((FormulaField) field)
                        .getFormulaType()))) {
            return formatSimpleNumber(fElem, decimalSeparator,
                    thousandsSeparator);
        }
        // A null separator leaves the element's current decimal symbol unchanged.
        if (decimalSeparator != null) {
            fElem.setDecimalSeparatorSymbol(decimalSeparator);
        }
        // The thousands symbol is replaced only when the element already uses grouping; grouping
        // itself is never switched on here.
        if (fElem.getUseThousandsSeparator()) {
            if (thousandsSeparator != null) {
                fElem.setThousandsSeparatorSymbol(thousandsSeparator);
            }
        }
        // Field colouring runs only in debug mode, with disableColors passed straight through.
        if (MainReportServer.isDebugMode())
            Utils.setColorsForFormattedFields(fElem, disableColors);
        return null;
    }

    /**
     * Both accepted field types lead to the same formula builder; any other type returns null.
     */
    private static String formatSimpleNumber(FieldElement fElem,
            String decimalSeparator, String thousandsSeparator) {
        Field field = fElem.getField();

        if (field.getType() == 16) {
            return formatSimpleNumberFormula(fElem, decimalSeparator,
                    thousandsSeparator);
        }
        if (field.getType() == 13) {
            return formatSimpleNumberFormula(fElem, decimalSeparator,
                    thousandsSeparator);
        }
        return null;
    }

    /**
     * Assembles one formatNumberInet(...) expression: the field's value or formula in parentheses,
     * followed by the element's formatting settings as literal arguments or as parenthesised
     * sub-formulas.
     */
    private static String formatSimpleNumberFormula(FieldElement fElem,
            String decimalSeparator, String thousandsSeparator) {
        Field field = fElem.getField();
        String formula = "";
        if (field.getType() == 16) {
            // A null prompt value returns an empty string instead of a formula; any other value is
            // cast to Number and embedded as its double text, so 5 becomes "5.0".
            Object promptValue = ((PromptField) field).getPromptValue();
            if (promptValue == null) {
                return "";
            }
            formula += "" + ((Number) promptValue).doubleValue();
        } else if (field.getType() == 13) {
            formula = ((FormulaField) field).getFormula();
            // Comments are removed from the formula text before it is embedded in the larger
            // expression.
            formula = Utils.trimComments(formula);
        }
        if (formula != null)
            formula = formula.trim();
        if (formula != null)
            formula = Utils.trimNewLineChars(formula);
        // All trailing semicolons are stripped and one " ;" is put back, so "a + b;;" becomes "a +
        // b ;".
        if (formula != null && formula.endsWith(";")) {
            while (formula != null && formula.endsWith(";")) {
                formula = formula.substring(0, formula.length() - 1);
            }
            formula += " ;";
        }
        String formatted = null;
        boolean isEmptyFormula = true;
        String formulaFormatting = null;
        // When the element has a non-blank decimal-places formula, decimals is that formula in
        // parentheses; otherwise it is the fixed count as text, for example "2".
        formulaFormatting = (fElem.getNDecimalPlacesFormula() == null) ? ""
                : Utils.trimComments(fElem.getNDecimalPlacesFormula()
                        .getFormula());
        isEmptyFormula = (fElem.getNDecimalPlacesFormula() == null || formulaFormatting
                .trim().length() == 0) ? true : false;
        String decimals = isEmptyFormula ? ("" + fElem.getNDecimalPlaces())
                : ("(" + formulaFormatting + ")");
        // Rounding follows the same rule as decimals: a non-blank rounding formula in parentheses,
        // or else the fixed rounding value.
        formulaFormatting = (fElem.getRoundingFormula() == null) ? ""
                : Utils.trimComments(fElem.getRoundingFormula().getFormula());
        isEmptyFormula = (fElem.getRoundingFormula() == null || formulaFormatting
                .trim().length() == 0) ? true : false;
        String roundings = isEmptyFormula ? ("" + fElem.getRounding())
                : ("(" + formulaFormatting + ")");
        // -1 means clipping is allowed; otherwise the element width is divided by 60 using integer
        // division, so a width of 1200 gives 20 and a width of 59 gives 0.
        int fieldsClipping = -1;
        if (!fElem.isAllowFieldClipping()) {
            fieldsClipping = fElem.getWidth() / 60;
        }

        String zeroValueString = fElem.getZeroValueString();
        // A null zero-value string and the "<Default Format>" text are both passed as an empty
        // quoted string.
        if (zeroValueString == null || "<Default Format>".equals(zeroValueString)) {
            zeroValueString = "";
        }

        // The arguments are, in order: the value expression, suppress-if-zero, the clip value,
        // leading zero, the zero string, the decimals expression and the raw count, the rounding
        // expression and the raw rounding, whether no rounding formula exists, the negative type,
        // and the decimal separator. A null decimal separator falls back to the default locale's
        // symbol. The thousands argument is left out entirely when its separator is null.
        formatted = "formatNumberInet( ("
                + formula
                + "), "
                + fElem.getSuppressIfZero()
                + ", "
                + fieldsClipping
                + ", "
                + fElem.getUseLeadingZero()
                + ", \""
                + zeroValueString
                + "\" , "
                + decimals
                + ", "
                + fElem.getNDecimalPlaces()
                + ", "
                + roundings
                + ", "
                + fElem.getRounding()
                + ", "
                + (fElem.getRoundingFormula() == null)
                + ", "
                + fElem.getNegativeType()
                + " , \""
                + (decimalSeparator == null ? DecimalFormatSymbols.getInstance().getDecimalSeparator() : decimalSeparator)
                + "\" "
                + (thousandsSeparator == null ? "" : (", \"" + thousandsSeparator + "\""))
                + " )";
        return formatted;
    }

    /**
     * Returns a getFormat(value, locale index, order, second type) expression for special, prompt,
     * database and formula fields, and null for every other field type.
     */
    public static String formatDateTime(FieldElement fElem, int indexLocale) {
        Field field = fElem.getField();
        // special (10), prompt (16), database (14) and formula (13) fields
        if (field.getType() == 10
                || field.getType() == 16
                || field.getType() == 14
                || field.getType() == 13) {
        } else {
            return null;
        }

        // Database fields start from the element's own order; other fields derive it from their
        // value type through getDateTimeOrder, and the branches below may override it.
        int dateTimeOrder = 0;
        if (field.getType() == 14) {
            dateTimeOrder = fElem.getDateTimeOrder();
        } else dateTimeOrder = getDateTimeOrder(field);
        String formula = null;
        // Special types 0 and 1 force the order to 2 and 3 respectively and call the function
        // named by Utils.getOperationName with no arguments.
        if (field.getType() == 10
                && (((SpecialField) field).getSpecialType() == 0 || ((SpecialField) field)
                        .getSpecialType() == 1)) {
            SpecialField spField = ((SpecialField) field);
            dateTimeOrder = (spField.getSpecialType() == 0) ? 2
                    : 3;

            formula = "getFormat(" + Utils.getOperationName(spField) + "()"
                    + ", " + indexLocale + ", " + dateTimeOrder + ", "
                    + fElem.getSecondType() + ")";
        } else if (field.getType() == 14) {
            // For database fields, value type 9 forces order 2 and value type 10 forces order 3;
            // any other value type keeps the element's order.
            if (field.getValueType() == 9) {
                dateTimeOrder = 2;
            }
            if (field.getValueType() == 10) {
                dateTimeOrder = 3;
            }

            formula = "getFormat({"
                    + ((DatabaseField) field).getRefName() + "}, "
                    + indexLocale + ", " + dateTimeOrder + ", "
                    + fElem.getSecondType() + ")";
        } else if (field.getType() == 16) {
            // The prompt value is formatted now in Java and embedded as a quoted literal, so the
            // generated getFormat receives text instead of a field reference. Value types other
            // than 9, 15 and 10 leave formula null.
            Object promptValue = ((PromptField) field).getPromptValue();
            try {
                if (field.getValueType() == 9
                        || field.getValueType() == 15) {
                    formula = "getFormat(\""
                            + ReportFormatFunctions.getFormat((Date) promptValue, 
                            		                               indexLocale, 
                            		                               dateTimeOrder, 
                            		                               fElem.getSecondType()) + "\","
                            + indexLocale + ", " + dateTimeOrder + ", "
                            + fElem.getSecondType() + ")";
                } else if (field.getValueType() == 10) {
                    formula = "getFormat(\""
                            + ReportFormatFunctions.getFormat((Time) promptValue, 
                            		                                   indexLocale, 
                            		                                   dateTimeOrder,
                            		                                   fElem.getSecondType()) + "\","
                            + indexLocale + ", " + dateTimeOrder + ", "
                            + fElem.getSecondType() + ")";
                }
            } catch (Exception ex) {
                // If the Date or Time path throws, for example on a failed cast, the value is
                // retried as a Timestamp.
                if (MainReportServer.isDebugMode())
                    System.out.println("timestamp exception");
                try {
                    formula = "getFormat(\""
                            + ReportFormatFunctions.getFormat((Timestamp) promptValue, 
                            		                                   indexLocale,
                            		                                   dateTimeOrder,
                            		                                   fElem.getSecondType()) + "\","
                            + indexLocale + ", " + dateTimeOrder + ", "
                            + fElem.getSecondType() + ")";
                } catch (Exception e) {
                    // When the Timestamp attempt also fails, the error is only logged and formula
                    // stays as it was, normally null.
                    ExceptionHandler.handleWithLogOnly(e, "");
                }

            }
        } else if (field.getType() == 13) {
            FormulaField fFormula = (FormulaField) field;
            // A formula field whose value type maps to 0 falls back to the element's own date/time
            // order.
            if (dateTimeOrder == 0) {
                dateTimeOrder = fElem.getDateTimeOrder();
            }
            formula = "getFormat( "
                    + Utils.trimComments(fFormula.getFormula()) + ", "
                    + indexLocale + ", " + dateTimeOrder + ", "
                    + fElem.getSecondType() + ")";
        } else if (field.getType() == 11) {
            formula = null;
        }
        return formula;
    }

    /**
     * Maps value type 9 to 2 and 10 to 3; value type 15, any other type, and any exception (which
     * is handled) all give 0.
     */
    private static int getDateTimeOrder(Field field) {
        try {
            if (field.getValueType() == 9) {
                return 2;
            } else if (field.getValueType() == 15) {
                return 0;
            } else if (field.getValueType() == 10) {
                return 3;
            }
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        return 0;
    }
}
