/*
 * Calls the static helpers of ReportFormatFunctions and ABSDateTimeFormat directly, with no
 * server. addLocale returns an index, and getFormat takes that index instead of a Locale. The
 * first test therefore depends on the registry's contents and ends by clearing it with
 * removeAllLocales. The expected strings fix the formats: German dates as dd.MM.yyyy, US dates as
 * MM/dd/yyyy, and numbers with the separators and negative style passed as arguments.
 */
package obvatia.reportserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * The formula functions that the formatted report fields call.
 */
class ReportFormatFunctionsTest {

  /**
   * One instant whose day, month, hour, minute and second all differ, so a swapped or missing part
   * shows in the result.
   */
  private static final Timestamp PRINTED = Timestamp.valueOf("2012-06-15 14:05:09");

  @Test
  void getFormatFormatsDatesAndTimesPerRegisteredLocale() {
    int de = ReportFormatFunctions.addLocale(Locale.GERMANY);
    int us = ReportFormatFunctions.addLocale(Locale.US);
    // Registering a Locale equal to one already added returns the same index instead of adding
    // another entry.
    assertEquals(de, ReportFormatFunctions.addLocale(new Locale("de", "DE")));
    assertNotEquals(de, us);

    Date date = new Date(PRINTED.getTime());
    assertEquals("15.06.2012", ReportFormatFunctions.getFormat(date, de, 2, 0));
    assertEquals("06/15/2012", ReportFormatFunctions.getFormat(date, us, 2, 0));
    // The asserted strings show what the last two arguments select. The third picks the parts and
    // their order: 0 is date then time, 1 is time then date, 2 is date only, 3 is time only. The
    // fourth is 0 with seconds and 2 without.
    assertEquals("15.06.2012 14:05:09", ReportFormatFunctions.getFormat(date, de, 0, 0));
    assertEquals("14:05 15.06.2012", ReportFormatFunctions.getFormat(date, de, 1, 2));
    assertEquals("02:05:09 PM", ReportFormatFunctions.getFormat((Object) new Time(PRINTED.getTime()),
        Integer.valueOf(us), Integer.valueOf(3), Integer.valueOf(0)));
    assertEquals("15.06.2012 14:05", ReportFormatFunctions.getFormat((Object) PRINTED, Long.valueOf(de),
        Long.valueOf(0), Long.valueOf(2)));
    // A value that is already a String comes back unchanged.
    assertEquals("already formatted", ReportFormatFunctions.getFormat("already formatted", Long.valueOf(de), 2L, 0L));

    ReportFormatFunctions.removeAllLocales();
    assertEquals("06/15/2012", ReportFormatFunctions.getFormat(date, ReportFormatFunctions.addLocale(Locale.US), 2, 0));
  }

  @Test
  void datePatternsHaveTwoDigitDaysAndMonthsAndFourDigitYears() {
    assertEquals("MM/dd/yyyy", ABSDateTimeFormat.getDatePattern(Locale.US));
    assertEquals("yyyy.MM.dd.", ABSDateTimeFormat.getDatePattern(new Locale("hu", "HU")));
    assertEquals("hh:mm:ss a", ABSDateTimeFormat.getTimePattern(Locale.US, true));
    assertEquals("HH:mm", ABSDateTimeFormat.getTimePattern(Locale.FRANCE, false));
  }

  @Test
  void formatNumberInetAppliesSeparatorsRoundingAndNegativeTypes() {
    // For -1234.567 with 2 places, '.' for thousands and ',' for decimals, negative type 0 drops
    // the sign. The next three calls show that types 1, 2 and 3 give a leading minus, a trailing
    // minus and parentheses.
    assertEquals("1.234,57", ReportFormatFunctions.formatNumberInet(-1234.567, false, -1, true, "", 2, 2, null, 2,
        true, 0, ",", "."));
    assertEquals("-1234.6", ReportFormatFunctions.formatNumberInet(-1234.567, false, -1, true, "", 1, 1, null, 1,
        true, 1, "."));
    assertEquals("1234.6-", ReportFormatFunctions.formatNumberInet(-1234.567, false, -1, true, "", 1, 1, null, 1,
        true, 2, "."));
    assertEquals("(1234.6)", ReportFormatFunctions.formatNumberInet(-1234.567, false, -1, true, "", 1, 1, null, 1,
        true, 3, "."));
    // With the leading-zero flag false, 0.5 loses its leading zero: ",50".
    assertEquals(",50", ReportFormatFunctions.formatNumberInet(0.5, false, -1, false, "", 2, 2, null, 2, true, 1,
        ","));
    // 0.001 is 0 at two places; with the second argument true that gives an empty string. In the
    // next call the flag is false, and the zero string "nil" is shown instead.
    assertEquals("", ReportFormatFunctions.formatNumberInet(0.001, true, -1, true, "", 2, 2, null, 2, true, 1, "."));
    assertEquals("nil", ReportFormatFunctions.formatNumberInet(0, false, -1, true, "nil", 2, 2, null, 2, true, 1,
        "."));
    // Width 3 is too narrow for 123456, so the width is filled with #. A null value gives an empty
    // string.
    assertEquals("###", ReportFormatFunctions.formatNumberInet(123456, false, 3, true, "", 0, 0, null, 0, true, 1,
        "."));
    assertEquals("", ReportFormatFunctions.formatNumberInet(null, false, 3, true, "", 0, 0, null, 0, true, 1, "."));
  }

  @Test
  void roundIsSymmetricAndIgnoresFloatingPointNoise() {
    assertEquals(72.89, ReportFormatFunctions.round(72.885, 2));
    assertEquals(-2.35, ReportFormatFunctions.round(-2.345, 2));
    assertEquals(2.33, ReportFormatFunctions.round(2.33333333333333, 2));
  }

  @Test
  void interleaved2of5EncodesDigitPairsWithAndWithoutCheckDigit() {
    // 1,2,3 weighted 1*3 + 2*1 + 3*3 = 14: check digit 6, pairs 12 and 36
    assertEquals("\u00cb-E\u00cc ", ReportFormatFunctions.Interleaved2of5Mod10(" 1-2 3"));
    // odd length gets a leading zero: pairs 01 and 23
    assertEquals("\u00cb\"8\u00cc ", ReportFormatFunctions.Interleaved2of5String("123"));
    // pairs above 93 move into the upper code page
    assertEquals("\u00cb\u00ca\u00cc ", ReportFormatFunctions.Interleaved2of5String("99"));
  }
}
