package obvatia.util;

import java.util.Calendar;

/**
 * Calendar factory.
 */
public class ABSCalendar {

  /**
   * @return a calendar set to now, default time zone and locale
   */
  public static Calendar getInstance() {
    return Calendar.getInstance();
  }
}
