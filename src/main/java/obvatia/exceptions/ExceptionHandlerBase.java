package obvatia.exceptions;

import obvatia.util.MessageQueueThread;

/**
 * Holds the error-log writer shared by the exception handlers.
 */
public class ExceptionHandlerBase {

  /** The current error-log writer, null until a log file is set. */
  protected static volatile MessageQueueThread errorLog;

  /**
   * @return the current error-log writer, or null before a log file is set
   */
  public static MessageQueueThread getErrorLog() {
    return errorLog;
  }
}
