package obvatia.util;

import obvatia.exceptions.ExceptionHandlerBase;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reports errors and messages to log4j and the error log file, and in a dialog where a parent frame is set.
 * Before a log file is set, entries go to log4j / System.err only.
 */
public class ExceptionHandler extends ExceptionHandlerBase {

  private static final Logger logger = LogManager.getLogger();

  private static volatile Component parentFrame;
  private static volatile boolean debugWorkingMode;

  /**
   * Starts a new error-log writer on folder + getFileName("", name).
   */
  public static synchronized void setLogFileName(String folder, String name) {
    MessageQueueThread log = new MessageQueueThread(folder + getFileName("", name));
    log.start();
    errorLog = log;
  }

  /**
   * @return prefix + name + ".log"
   */
  public static String getFileName(String prefix, String name) {
    return prefix + name + ".log";
  }

  /**
   * Logs the throwable and shows it in a dialog when a parent frame is set and a display is available.
   */
  public static void handle(Throwable t) {
    String message = t.getMessage() != null ? t.getMessage() : t.toString();
    logger.error(message, t);
    toErrorLog(message, t);
    Component parent = parentFrame;
    if (parent != null && !GraphicsEnvironment.isHeadless()) {
      SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE));
    }
  }

  /**
   * Logs the throwable with the message, no dialog.
   */
  public static void handleWithLogOnly(Throwable t, String message) {
    logger.error(message, t);
    toErrorLog(message, t);
  }

  /**
   * Writes the message to the error log (and log4j info).
   */
  public static void addToLog(String message) {
    logger.info(message);
    if (errorLog != null) {
      errorLog.add(user(), message, "", null);
    } else {
      System.err.println(message);
    }
  }

  /**
   * Like addToLog; the message is also printed to System.err.
   */
  public static void addToLogNoDialogMessage(String message) {
    logger.info(message);
    if (errorLog != null) {
      errorLog.add(user(), message, "", null);
    }
    System.err.println(message);
  }

  public static void setParentFrame(Component parent) {
    parentFrame = parent;
  }

  public static boolean isDebugWorkingMode() {
    return debugWorkingMode;
  }

  public static void setDebugWorkingMode(boolean debug) {
    debugWorkingMode = debug;
  }

  private static void toErrorLog(String message, Throwable t) {
    if (errorLog != null) {
      errorLog.add(user(), message, "", t);
    }
  }

  private static String user() {
    return System.getProperty("user.name", "");
  }
}
