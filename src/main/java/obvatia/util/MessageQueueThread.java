/*
 * Writes error-log entries to a file away from the caller's thread. add formats an entry and
 * queues it, and run takes queued entries one at a time and appends each, reopening the file for
 * every entry. A shutdown hook drains whatever the daemon thread left queued. Both writers go
 * through writeLock, so no two appends overlap.
 */
package obvatia.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Daemon thread appending queued entries to an error log file.
 * Entries still queued when the JVM exits are written by a shutdown hook.
 */
public class MessageQueueThread extends Thread {

  private static final Logger logger = LogManager.getLogger();

  private final String fileName;
  private final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
  private final Object writeLock = new Object();

  /**
   * @param fileName the file the entries are appended to
   */
  public MessageQueueThread(String fileName) {
    super("MessageQueueThread " + fileName);
    this.fileName = fileName;
    setDaemon(true);
    // Registered in the constructor, so each instance adds its own hook, including instances that
    // are never started.
    Runtime.getRuntime().addShutdownHook(new Thread(this::writeQueued));
  }

  /**
   * Queues an entry: "yyyy-MM-dd HH:mm:ss [user] message detail", then the stack trace if any.
   */
  public void add(String user, String message, String detail, Throwable throwable) {
    StringBuilder entry = new StringBuilder();
    // A null user, message or detail becomes empty text, e.g. add(null, "x", null, null) gives
    // "<time> [] x " plus a line separator.
    entry.append(ABSStringUtils.getCurrentDateTimeToString()).append(" [").append(user == null ? "" : user).append("] ")
        .append(message == null ? "" : message).append(' ').append(detail == null ? "" : detail)
        .append(System.lineSeparator());
    if (throwable != null) {
      StringWriter trace = new StringWriter();
      throwable.printStackTrace(new PrintWriter(trace));
      entry.append(trace);
    }
    queue.add(entry.toString());
  }

  public String getFileName() {
    return fileName;
  }

  @Override
  public void run() {
    try {
      while (true) {
        // take blocks until an entry arrives; the loop ends only on interruption.
        String entry = queue.take();
        synchronized (writeLock) {
          write(entry);
        }
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private void writeQueued() {
    synchronized (writeLock) {
      String entry;
      while ((entry = queue.poll()) != null) {
        write(entry);
      }
    }
  }

  private void write(String entry) {
    File file = new File(fileName);
    // A bare file name has no parent, so mkdirs is skipped.
    if (file.getParentFile() != null) {
      file.getParentFile().mkdirs();
    }
    try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
      out.write(entry);
    } catch (IOException e) {
      // A failed write is only logged to log4j; the entry is lost and the thread keeps running.
      logger.error("Cannot write to error log " + fileName, e);
    }
  }
}
