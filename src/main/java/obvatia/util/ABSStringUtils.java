package obvatia.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * String helpers.
 */
public class ABSStringUtils {

  /**
   * @return now as "yyyy-MM-dd HH:mm:ss"
   */
  public static String getCurrentDateTimeToString() {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
  }

  /**
   * Frames from..to (both included) of the caller's stack; frame 0 is the method calling this one.
   * Each frame is written as "at frame", separated by new lines or by a space.
   */
  public static String getPrintStackTrace(int from, int to, boolean newLines) {
    StackTraceElement[] stack = new Throwable().getStackTrace();
    StringBuilder text = new StringBuilder();
    for (int i = Math.max(from, 0) + 1; i <= to + 1 && i < stack.length; i++) {
      if (text.length() > 0) {
        text.append(newLines ? "\n" : " ");
      }
      text.append("at ").append(stack[i]);
    }
    return text.toString();
  }
}
