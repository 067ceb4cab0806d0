/*
 * Builds locale-dependent SimpleDateFormat patterns and formatters. The date pattern starts from
 * the JDK short date style, has its dots fixed for some locales, and is widened to two-digit day
 * and month and a four-digit year. Time patterns are 12-hour with AM/PM for the USA and 24-hour
 * elsewhere, optionally with seconds. The constructor joins these into seven formatters: date,
 * time, date then time, and time then date, each time variant with and without seconds.
 */
package obvatia.reportserver;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ABSDateTimeFormat {

	/**
	 * Each instance owns its own SimpleDateFormat objects, which are stateful and not thread-safe,
	 * so an instance should not be shared across threads.
	 */
	Locale locale = null;

	SimpleDateFormat fmtDate = null;
	SimpleDateFormat fmtTimeNoSeconds = null;
	SimpleDateFormat fmtTimeSeconds = null;
	SimpleDateFormat fmtDateTimeNoSeconds = null;
	SimpleDateFormat fmtDateTimeSeconds = null;
	SimpleDateFormat fmtTimeNoSecondsDate = null;
	SimpleDateFormat fmtTimeSecondsDate = null;

	public ABSDateTimeFormat(Locale locale) {
		super();
		this.locale = locale;
		String formatDate = getDatePattern(locale);
		String formatTimeNoSeconds = getTimePattern(locale, false);
		String formatTimeSeconds = getTimePattern(locale, true);

        fmtDate = new SimpleDateFormat(formatDate, locale);
        fmtTimeNoSeconds = new SimpleDateFormat(formatTimeNoSeconds, locale);
		fmtTimeSeconds = new SimpleDateFormat(formatTimeSeconds, locale);
		// Combined patterns are joined with one space; for a short pattern "M/d/yy" in the USA
		// this gives "MM/dd/yyyy hh:mm a".
		fmtDateTimeNoSeconds = new SimpleDateFormat(formatDate + " " + formatTimeNoSeconds, locale);
		fmtDateTimeSeconds = new SimpleDateFormat(formatDate + " " + formatTimeSeconds, locale);
        fmtTimeNoSecondsDate = new SimpleDateFormat(formatTimeNoSeconds + " " + formatDate, locale);
        fmtTimeSecondsDate = new SimpleDateFormat(formatTimeSeconds + " " + formatDate, locale);
	}

	public static String getDatePattern(Locale locale) {
		SimpleDateFormat f = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale);
		String pattern = f.toPattern();

		pattern = correctWrongCLDRDatePattern(locale, pattern);

		//-- days and months always have 2 digits, years 4 digits
		if (pattern.indexOf("MM")<0) {
			// Doubles the first M in place, so "M/d/yy" becomes "MM/d/yy".
			int pos = pattern.indexOf("M");
			pattern = pattern.substring(0,pos) + "M" + pattern.substring(pos,pattern.length());
		}

		if (pattern.indexOf("dd")<0) {
			int pos = pattern.indexOf("d");
			pattern = pattern.substring(0,pos) + "d" + pattern.substring(pos,pattern.length());
		}

		// Each pass doubles the first y, so "yy" needs two passes to reach "yyyy".
		while (true){
			if (pattern.indexOf("yyyy")<0){
				int pos = pattern.indexOf("y");
				pattern = pattern.substring(0,pos) + "y" + pattern.substring(pos,pattern.length());
			}
			else{
				break;
			}
		}

		return pattern;
	}

	private static String correctWrongCLDRDatePattern(Locale locale, String pattern) {
		//-- correct wrong java data pattern received from CLDR for some locales
		//-- example hu : 	"yyyy. MM. dd."
		//-- the space after each dot is removed for these locales
		List<Locale> localesWrongPattern = new ArrayList<>();
		localesWrongPattern.add(new Locale("hu", "HU"));
		localesWrongPattern.add(new Locale("hr", "HR"));
		localesWrongPattern.add(new Locale("ko", "KR"));
		localesWrongPattern.add(new Locale("sk", "SK"));
		localesWrongPattern.add(new Locale("sl", "SI"));

		// Matching uses Locale.equals, so language alone (e.g. "hu" without country) is not
		// corrected.
		if (localesWrongPattern.stream().anyMatch(p -> p.equals(locale))) {
			return pattern.replace(". ", ".");
		}

		return pattern;
	}

	public static String getTimePattern(Locale locale, boolean includeSeconds){
		String pattern = null;
		String isoCountry = locale.getISO3Country();
		String seconds = includeSeconds ? ":ss" : "";

		// Any language with country US, such as es_US, also gets the 12-hour pattern.
		if (isoCountry != null && "USA".equals(isoCountry)) {
			pattern = "hh:mm" + seconds + " a";
		}
		else {
			pattern = "HH:mm" + seconds;
		}

		return pattern;
	}
}
