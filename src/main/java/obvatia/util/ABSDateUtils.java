package obvatia.util;

import java.util.concurrent.TimeUnit;

/**
 * Date and time helpers.
 */
public class ABSDateUtils {

  /**
   * @return the nanoseconds as whole milliseconds
   */
  public static long getMilisFromNanoSeconds(long nanos) {
    return TimeUnit.NANOSECONDS.toMillis(nanos);
  }
}
