/*
 * Formats values for report fields: dates and times through per-locale formatter sets kept in a
 * shared static list, numbers through DecimalFormat with rounding, zero handling, sign placement
 * and field clipping, and digit strings as text for an Interleaved 2 of 5 barcode. A locale must
 * be registered with addLocale first, and the index it returns is what the getFormat overloads
 * take as indexLocale to pick a formatter set. The getFormat overloads unbox their options and
 * turn Time, Timestamp and java.util.Date values into java.sql.Date before switching on
 * orderDateTime. formatNumberInet resolves its boxed options, delegates to formatNumber, then
 * moves the sign and clips the result.
 */
package obvatia.reportserver;

import obvatia.util.ExceptionHandler;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Formatting helpers for reports: Date, Time and DateTime fields,
 * numbers and Interleaved 2 of 5 barcode text.
 */
public class ReportFormatFunctions {
    /**
     * Shared by every thread and every report; each entry is an ABSDateTimeFormat built for one
     * locale, and its position is the indexLocale the getFormat methods use, so entries are only
     * appended or cleared all at once.
     */
    private static List locales = Collections.synchronizedList(new ArrayList());
    
    //-------------------------------------------------------------
    // Registers the locale once and returns its index in the list
    //-------------------------------------------------------------
    public static int addLocale(Locale newLocale)
    {
        // Locking the list makes the scan and the append one atomic step, so two threads
        // registering the same locale cannot both append it; a synchronized list guards its own
        // methods with this same monitor, so clear() also waits for this block.
        synchronized (locales)
        {
            Iterator it = locales.iterator();
            int i = 0;
        
            while (it.hasNext())
            {
                ABSDateTimeFormat fmt = (ABSDateTimeFormat)it.next();
            
                // Locales are compared by their toString form, e.g. registering en_US then de_DE
                // returns 0 and 1, and registering en_US again returns 0.
                if (fmt.locale.toString().equals(newLocale.toString()))
                    return i;
            
                i++;
            }
        
            ABSDateTimeFormat fmt = new ABSDateTimeFormat(newLocale);
            locales.add(fmt);
        
            // The new entry is last, so its index is size minus one.
            return locales.size() - 1;
        }
    }

    /**
     * Any index handed out earlier then no longer points at a formatter, and getFormat with it
     * fails in locales.get until locales are registered again.
     */
    public static void removeAllLocales()
    {
        locales.clear();
    }

    /**
     * Returns the text unchanged, null included.
     */
    public static String dummy(String stringValue) {
        return stringValue;
    }

    //-------------------------------------------------------------
    // Overloads for the different value types a report may pass;
    // dates and times end in the Date or Timestamp formatter.
    //-------------------------------------------------------------
    public static String getFormat(String dateFormatted, Number indexLocale, Number orderDateTime, Number secondsType) {
        // Text that is already formatted passes through, whatever the other arguments.
        return dateFormatted;
    }

    /**
     * Chosen when the value's static type is Object; null stays null, strings pass through, and a
     * type that is not handled yields its class name as the field text.
     */
    public static String getFormat(Object datetime, Number indexLocale, Number orderDateTime, Number secondsType) {
        if (datetime == null)
            return null;

        if( datetime instanceof Timestamp )
            return getFormat(new java.sql.Date(((Timestamp) datetime).getTime()), indexLocale, orderDateTime, secondsType);
        if (datetime instanceof Time)
            return getFormat((Time) datetime, indexLocale, orderDateTime, secondsType);
        if (datetime instanceof Date)
            return getFormat((Date) datetime, indexLocale, orderDateTime, secondsType);
        
        if (datetime instanceof String)
            return (String)datetime;
        // Timestamp, Time and java.sql.Date all extend java.util.Date, so this general test must
        // stay after them or it would catch them first.
        if (datetime instanceof java.util.Date)
            return getFormat(new java.sql.Date(((java.util.Date) datetime).getTime()), indexLocale, orderDateTime, secondsType);
        
        return datetime.getClass().getName();
    }

    /**
     * Same dispatch as the Number version but for Integer options; each is unboxed with intValue,
     * so a null option throws NullPointerException.
     */
    public static String getFormat(Object datetime, Integer indexLocale, Integer orderDateTime, Integer secondsType) {
        if (datetime == null)
            return null;

        if( datetime instanceof Timestamp )
            return getFormat(new java.sql.Date(((Timestamp) datetime).getTime()), indexLocale.intValue(), orderDateTime.intValue(), secondsType.intValue());
        if (datetime instanceof Time)
            return getFormat((Time) datetime, indexLocale.intValue(), orderDateTime.intValue(), secondsType.intValue());
        if (datetime instanceof Date)
            return getFormat((Date) datetime, indexLocale.intValue(), orderDateTime.intValue(), secondsType.intValue());
        
        if (datetime instanceof String)
            return (String)datetime;
        if (datetime instanceof java.util.Date)
            return getFormat(new java.sql.Date(((java.util.Date) datetime).getTime()), indexLocale.intValue(), orderDateTime.intValue(), secondsType.intValue());
        
        return datetime.getClass().getName();
    }

    /**
     * The Time's milliseconds are wrapped in a java.sql.Date so one formatter path serves both;
     * orderDateTime 3 selects the time-only formatters.
     */
    public static String getFormat(Time time, Number indexLocale, Number orderDateTime, Number secondsType) {
        Date date = new java.sql.Date(time.getTime());
        return getFormat(date, indexLocale.intValue(), orderDateTime.intValue(), secondsType.intValue());
    }

    public static String getFormat(Time time, int indexLocale, int orderDateTime, int secondsType) {
        Date date = new java.sql.Date(time.getTime());
        return getFormat(date, indexLocale, orderDateTime, secondsType);
    }

    public static String getFormat(Date date, Number indexLocale, Number orderDateTime, Number secondsType) {
        return getFormat(date, indexLocale.intValue(), orderDateTime.intValue(), secondsType.intValue());
    }

    /**
     * Reached when the value's static type is Object and the options are ints, so no typed int
     * overload matches; it prints the value to standard output and gives an empty field.
     */
    public static String getFormat(Object test, int indexLocale, int orderDateTime, int secondsType) {
        System.out.println(test);
        return "";
    }

    /**
     * orderDateTime 0 is date then time, 1 time then date, 2 date only, 3 time only; secondsType 2
     * picks the variant without seconds and any other value keeps them, and an orderDateTime
     * outside 0 to 3 falls through to the empty string.
     */
    public static String getFormat(java.sql.Date date, int indexLocale, int orderDateTime, int secondsType) {
        if (date == null)
            return "";
        // indexLocale must come from addLocale; an index outside the list makes locales.get throw
        // IndexOutOfBoundsException.
        ABSDateTimeFormat fmt = (ABSDateTimeFormat)locales.get(indexLocale);
        
        switch (orderDateTime) {
            // Date + Time
            case 0:
                if (secondsType != 2)
                    return (fmt.fmtDateTimeSeconds.format(date));
                else
                    return (fmt.fmtDateTimeNoSeconds.format(date));
            
            // Time + Date
            case 1:
                if (secondsType != 2)
                    return (fmt.fmtTimeSecondsDate.format(date));
                else
                    return (fmt.fmtTimeNoSecondsDate.format(date));
            
            // Date
            case 2:
                // The date-only layout ignores secondsType.
                return (fmt.fmtDate.format(date));

            // Time
            case 3:
                if (secondsType != 2)
                    return (fmt.fmtTimeSeconds.format(date));
                else
                    return (fmt.fmtTimeNoSeconds.format(date));
        }

        return "";
    }
    
    public static String getFormat(java.sql.Timestamp date, Number indexLocale, Number orderDateTime, Number secondsType) {
        return getFormat(date, indexLocale.intValue(), orderDateTime.intValue(), secondsType.intValue());
    }
    
    /**
     * Same selection as the java.sql.Date version; the Object overloads convert a Timestamp to
     * java.sql.Date before dispatch, so they never reach this method.
     */
    public static String getFormat(java.sql.Timestamp date, int indexLocale, int orderDateTime, int secondsType) {
        if (date == null)
            return "";
        ABSDateTimeFormat fmt = (ABSDateTimeFormat)locales.get(indexLocale);
        
        switch (orderDateTime) {
            // Date + Time
            case 0:
                if (secondsType != 2)
                    return (fmt.fmtDateTimeSeconds.format(date));
                else
                    return (fmt.fmtDateTimeNoSeconds.format(date));
            
            // Time + Date
            case 1:
                if (secondsType != 2)
                    return (fmt.fmtTimeSecondsDate.format(date));
                else
                    return (fmt.fmtTimeNoSecondsDate.format(date));
            
            // Date
            case 2:
                return (fmt.fmtDate.format(date));

            // Time
            case 3:
                if (secondsType != 2)
                    return (fmt.fmtTimeSeconds.format(date));
                else
                    return (fmt.fmtTimeNoSeconds.format(date));
        }

        return "";
    }

    /**
     * Rounds halves away from zero, working on the absolute value; without the snaps, round(1.005,
     * 2) would give 1.0 because 1.005 * 100 is 100.49999999999999 in double arithmetic, while the
     * second snap turns it into 100.5, Math.round gives 101 and the result is 1.01; round(-1.005,
     * 2) gives -1.01.
     */
    public static double round(double num, int decimals) {
        boolean neg = false;
        // rounding is done on the absolute value, the sign is restored at the end
        if (num < 0) {
            num = -num;
            neg = true;
        }

        // we are using epsilon=0.000001, so we can ommit numbers entered
        // as 2.33333333333333 and we will get as final result correct round
        num = Math.round(num * (1.0 / 0.000001)) / (1.0 / 0.000001);

        // An exact power of ten for decimals 0 to 9; factor is an int, so larger counts overflow
        // it, and a zero or negative count leaves it 1 and rounds to a whole number.
        int factor = 1;
        for (int i = 0; i < decimals; i++)
            factor = factor * 10;
        num = num * factor;
        
        // we need this because of multiplication : num = 72.89 * 10.0 = 728.8999999999, and
        // Math.round(num) will not cut properly as need
        num = Math.round(num * (1.0 / 0.000001)) / (1.0 / 0.000001);
        num = Math.round(num);
        num = num / factor;

        if (neg)
          return -num;

        return num;
    }

    public static String formatNumberInet(
        Number n,
        Boolean suppressIfZero,
        Number fieldsClipping,
        Boolean useLeadingZero,
        String zeroValueString,
        Number nDecimalPlaces, Number nDecimalPlaces2,
        Number roundingType, Number roundingType2, Boolean roundingInet,
        Number negativeType,
        String decimalSeparator) {
        if (n == null)
            return "";

        // A null thousands separator makes formatNumber turn grouping off.
        return formatNumberInet(
            n, suppressIfZero, fieldsClipping, useLeadingZero, zeroValueString,
            nDecimalPlaces, nDecimalPlaces2, roundingType, roundingType2, roundingInet, negativeType, decimalSeparator, null);
    }

    public static String formatNumberInet(
        Number n,
        Boolean suppressIfZero,
        Number fieldsClipping,
        Boolean useLeadingZero,
        String zeroValueString,
        Number nDecimalPlaces, Number nDecimalPlaces2,
        Number roundingType, Number roundingType2, Boolean roundingInet,
        Number negativeType,
        String decimalSeparator, String thousandsSeparator) {
        if (n == null)
            return "";

        // The first non-null member of each option pair wins, e.g. nDecimalPlaces null and
        // nDecimalPlaces2 2 gives two decimals; fieldsClipping, roundingInet and negativeType are
        // unboxed directly, so they and at least one member of each pair must be non-null or
        // NullPointerException is thrown.
        String rez = formatNumberInet(
            n, suppressIfZero, fieldsClipping.intValue(), useLeadingZero, zeroValueString,
            nDecimalPlaces != null ? nDecimalPlaces.intValue() : nDecimalPlaces2.intValue(),
            roundingType != null ? roundingType.intValue() : roundingType2.intValue(), roundingInet.booleanValue(), negativeType.intValue(),
            decimalSeparator,thousandsSeparator);
        // In debug working mode the result and all raw options, both members of each pair
        // included, go to the ExceptionHandler log.
        if (ExceptionHandler.isDebugWorkingMode())
            ExceptionHandler.addToLog(rez + "=formatNumberInet(n=" + n.doubleValue() + " suppressIfZero=" + suppressIfZero + 
                " fieldsClipping=" + fieldsClipping.longValue() +
                " useLeadingZero=" + useLeadingZero +" zeroValueString=" + zeroValueString +
                " nDecimalPlaces=" + nDecimalPlaces + " nDecimalPlaces2=" + nDecimalPlaces2 +
                " roundingType=" + (roundingType == null ? "null" :  ("" + roundingType.longValue())) +
                " roundingType2=" + (roundingType2 == null ? "null" :  ("" + roundingType2.longValue())) + 
                " roundingInet=" + roundingInet + " negativeType=" + negativeType.longValue() +
                " decimalSeparator=" + decimalSeparator + " thousandsSeparator=" + thousandsSeparator + ")");
        return rez;
    }
    
    /**
     * Returns the plain double value of the number as text.
     */
    public static String formatNumberInet(
        Number n) {
        
        if (ExceptionHandler.isDebugWorkingMode())
            System.out.println("formatNumberInet(" + n.doubleValue() + ")");
        // Uses Java's default double-to-text conversion, e.g. 5 becomes 5.0, with no locale
        // separators or rounding; a null number throws NullPointerException.
        return n.doubleValue() + "";
    }

    public static String formatNumberInet(
        Number n,
        Boolean suppressIfZero,
        int fieldsClipping,
        Boolean useLeadingZero,
        String zeroValueString,
        int nDecimalPlaces,
        int roundingType,
        boolean roundingInet,
        int negativeType,
        String decimalSeparator,
        String thousandsSeparator) {
        
        if (n == null)
            return "";
        
        if (ExceptionHandler.isDebugWorkingMode())
            ExceptionHandler.addToLog("called formatNumberInet(n=" + n + ", "+ nDecimalPlaces + ", " + roundingType +
                ", " + negativeType + ", \"" + decimalSeparator + "\", \"" + thousandsSeparator + "\")");
        
        // The value is rounded to the same number of places it is shown with.
        int roundingDecimals = nDecimalPlaces;
       
        // we will have negative sign, only if it's real value is negative
        boolean negatives = true;
        
        // Only type 0 turns negatives off, which makes formatNumber print the absolute value;
        // types 1 to 3, and any other value, keep the minus sign DecimalFormat puts in front.
        switch (negativeType) {
            //plain
            case 0:
                negatives = false;
                break;

            //sign before
            case 1:
                negatives = true;
                break;

            //sign after
            case 2:
                negatives = true;
                break;

            //brackets
            case 3:
                negatives = true;
                break;
        }
       
        // Afterwards type 2 turns -12.50 into 12.50- and type 3 into (12.50); every type above 3
        // is given brackets as well, while types 0 and 1 keep the text as formatted.
        String formatted = formatNumber(
            n,
            suppressIfZero,
            nDecimalPlaces,
            roundingDecimals,
            negatives,
            decimalSeparator,
            thousandsSeparator,
            useLeadingZero,
            zeroValueString);
       
        // sign after and brackets move the sign of a negative value
        if (negativeType >= 2 && formatted != null && formatted.startsWith("-"))
            formatted = (negativeType == 2) ? formatted.substring(1) + "-" : "(" + formatted.substring(1) + ")";
       
        // too long values are replaced by '#' characters of the field width
        if( fieldsClipping >= 0 && formatted != null && formatted.length() > fieldsClipping ) {
            // A result longer than fieldsClipping becomes exactly fieldsClipping '#' characters,
            // e.g. width 4 turns 12345.6 into ####; a negative width turns clipping off, and width
            // 0 turns any non-empty text into an empty string.
            formatted = "";
            for( int i=0; i<fieldsClipping; i++ )
                formatted = formatted.concat("#");
        }
       
        return formatted;
    }

    public static String formatNumber(
        Number n,
        boolean suppressIfZero,
        int decimals,
        int roundingDecimals,
        boolean negatives,
        boolean useLeadingZero,
        String zeroValueString) {
        
        // separators are null, so the symbols of the default locale are used
        return formatNumber(n, suppressIfZero, decimals, roundingDecimals,
            negatives, null, null, useLeadingZero, zeroValueString);
    }
    
    public static String formatNumber(
        Number n,
        boolean suppressIfZero,
        int decimals,
        int roundingDecimals,
        boolean negatives,
        String decimalSeparator,
        String thousandsSeparator,
        boolean useLeadingZero,
        String zeroValueString) {
        // DecimalFormat.getInstance follows the default locale, so separators not given here come
        // from it; a given separator contributes only its first character, and an empty string
        // throws StringIndexOutOfBoundsException.
        DecimalFormat nfDecimal = (DecimalFormat) DecimalFormat.getInstance();
        
        if (decimalSeparator != null || thousandsSeparator != null) {
            DecimalFormatSymbols symbols = nfDecimal.getDecimalFormatSymbols();
            
            if (decimalSeparator != null)
                symbols.setDecimalSeparator(decimalSeparator.charAt(0));
                      
            if (thousandsSeparator != null)
                symbols.setGroupingSeparator(thousandsSeparator.charAt(0));

            nfDecimal.setDecimalFormatSymbols(symbols);
        }
                                                   
        // Grouping is on only when a thousands separator is passed, so the default locale's
        // grouping character is never used alone.
        nfDecimal.setGroupingUsed(thousandsSeparator != null);
            
        // Only the minimum is set, so zeros pad to decimals places, e.g. 2.5 with 2 decimals
        // prints 2.50.
        nfDecimal.setMinimumFractionDigits(decimals);

        double val = n.doubleValue();
        
        // With negatives off the absolute value is formatted, so -3 prints as 3.
        if (!negatives && val < 0)
                val = -val;

        // A positive count rounds to that many decimals; zero rounds to a whole number through one
        // decimal of a tenth, e.g. 1234.56 becomes 123.456, then 123.5, then 1235; a negative
        // count -k rounds to multiples of 10^k, e.g. -2 turns 12345 into 12.345 thousands, 12.3,
        // then 12300.
        if(roundingDecimals > 0)
            val = round(val,roundingDecimals);
        else if (roundingDecimals == 0)
            val = round(val / 10, 1) * 10;
        else
        {
            double d = 10;
            for (int i = 0; i < -1 * roundingDecimals; i++)
              d *= 10.0;

            val = round(val / d, 1) * d;
        }

        String s = nfDecimal.format(val);
        
        boolean hasZeroValue = false;
        
        try {
            // Parsing the text back decides zero by what is shown rather than by val, so a value
            // that prints as all zeros counts as zero; if parsing fails the error goes to
            // ExceptionHandler and the value is treated as non-zero.
            Number numberFormatted = nfDecimal.parse(s);
            hasZeroValue = numberFormatted.doubleValue() == 0;
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
        
        // the value counts as zero when the formatted text is only 0 or e.g. 0,00
            s = (suppressIfZero && (hasZeroValue)) ? "" : s;
      
        // zeroValueString must be non-null; it replaces a zero result only when suppression has
        // not already emptied it, so suppressIfZero wins over the replacement text.
        if( zeroValueString.length() > 0 && s != null && s.length() > 0 && ( hasZeroValue )  ) {
            s = zeroValueString;
        }
      
        // Uses the rounded val and skips the bare 0 and the zero replacement text; with separator
        // "," the text 0,50 becomes ,50, and otherwise the first 0 anywhere is dropped, e.g. -0,50
        // becomes -,50; with a null separator the prefix test is just "0", so the first character
        // goes.
        boolean deleteLeadingZero = Math.abs(val) < 1 && !useLeadingZero;
        if( deleteLeadingZero && s != null && s.length() > 0 && !"0".equals(s) && !s.equals(zeroValueString) ) {
            if( s.startsWith("0" + ((decimalSeparator == null) ? "" : decimalSeparator) ) )
                s = s.substring(1, s.length());
            else {
                int i = s.indexOf("0");
                if( i >= 0 )
                    s = s.substring(0, i) + s.substring(i+1, s .length());
            }
        }

        return s;
    }

    /**
     * Non-digits are dropped, digits are weighted 3 and 1 alternately from the right, and the
     * check digit brings the total to a multiple of 10; e.g. 123 weighs 3*3 + 2*1 + 1*3 = 14, so
     * the check digit is 6 and the data becomes 1236. A null argument throws at trim.
     */
    public static String Interleaved2of5Mod10(String DataToEncode) {
        String Printable_string = "";       //This value returned if anything is wrong.
        String OnlyCorrectData = "";        //Does the string contain non numeric characters.
        StringBuilder DataToPrint = new StringBuilder(""); //This is the data that will be converted to barcode font text.
        int i = 1;                         //Used for interating
        int weightedTotal = 0;
        int CheckDigit = 0;
        DataToEncode = DataToEncode.trim();

        //Strip out non-numeric data from string.
        for (i = 1; i <= DataToEncode.length(); i++) {
            int CurrentChar;
            CurrentChar = DataToEncode.charAt(i - 1);
            // Keeps exactly the characters 0 to 9.
            if (CurrentChar < '9' + 1 && CurrentChar > '0' - 1) {
                OnlyCorrectData += DataToEncode.charAt(i - 1);
            }
        }
        DataToEncode = OnlyCorrectData;
        //Append the mod 10 check digit
        {
            int Factor = 3;
            for (i = DataToEncode.length(); i >= 1; i--) {
                int CurrentChar = (DataToEncode.charAt(i - 1) - '0');
                weightedTotal += CurrentChar * Factor;
                // Alternates 3, 1, 3 because 4 - 3 is 1 and 4 - 1 is 3.
                Factor = 4 - Factor;
            }
            i = weightedTotal % 10;
            if (i != 0) {
                CheckDigit = 10 - i;
            } else {
                CheckDigit = 0;
            }
            DataToEncode = DataToEncode + CheckDigit;
        }
        // Digits are encoded in pairs, so an odd count gets a leading 0; empty input gets check
        // digit 0 and becomes 00.
        if ((DataToEncode.length() % 2 == 1)) {
            DataToEncode = "0" + DataToEncode;
        }

        for (i = 1; i <= DataToEncode.length(); i += 2) {
            // Each pair gives a value 0 to 99; 0 to 93 map to characters 33 to 126 and 94 to 99 to
            // characters 197 to 202, e.g. 12 becomes '-' and 36 becomes 'E'.
            int CurrentChar = (((DataToEncode.charAt(i - 1) - '0') * 10) + (DataToEncode.charAt(i) - '0'));
            if (CurrentChar < 94) {
                DataToPrint.append((char) (CurrentChar + 33));
            }
            if (CurrentChar > 93) {
                DataToPrint.append((char) (CurrentChar + 103));
            }

        }
        // The pair characters are wrapped between U+00CB and U+00CC and followed by a space, so
        // 123 yields U+00CB, '-', 'E', U+00CC and that space.
        Printable_string += "\u00cb" + DataToPrint.toString() + "\u00cc ";
        return Printable_string;
    }

    /**
     * Both numeric overloads return a fixed text naming the argument type, not barcode text.
     */
    public static String Interleaved2of5(int n) {
      return "-int-";
    }

    public static String Interleaved2of5(long n) {
      return "-long-";
    }

    /**
     * Same pairing as Interleaved2of5Mod10 but without a check digit, so 123 becomes 0123, pairs
     * 01 and 23, characters '"' and '8'; empty input has no pairs and yields only the wrapping
     * characters and the space.
     */
    public static String Interleaved2of5String(String DataToEncode) {
        String Printable_string = "";			//This value returned if anything is wrong.
        String OnlyCorrectData = "";		//Does the string contain non numeric characters.
        StringBuilder DataToPrint = new StringBuilder("");		//This is the data that will be converted to barcode font text.
        int i = 1;								//Used for interating

        DataToEncode = DataToEncode.trim();

        //Strip out non-numeric data from string.
        for (i = 1; i <= DataToEncode.length(); i++) {
            int CurrentChar;
            CurrentChar = DataToEncode.charAt(i - 1);
            if (CurrentChar < '9' + 1 && CurrentChar > '0' - 1) {
                OnlyCorrectData += DataToEncode.charAt(i - 1);
            }
        }
        DataToEncode = OnlyCorrectData;

        if ((DataToEncode.length() % 2 == 1)) {
            DataToEncode = "0" + DataToEncode;
        }

        for (i = 1; i <= DataToEncode.length(); i += 2) {
            int CurrentChar = (((DataToEncode.charAt(i - 1) - '0') * 10) + (DataToEncode.charAt(i) - '0'));
            if (CurrentChar < 94) {
                DataToPrint.append((char) (CurrentChar + 33));
            }
            if (CurrentChar > 93) {
                DataToPrint.append((char) (CurrentChar + 103));
            }
        }
        Printable_string += "\u00cb" + DataToPrint.toString() + "\u00cc ";
        return Printable_string;
    }
}
