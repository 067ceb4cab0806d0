/*
 * Logs JVM heap figures in megabytes at debug level, once when constructed and, after
 * startMonitoring, on a fixed schedule.
 */
package obvatia.reportserver;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MemoryReportServerInspector {

  /**
   * The logger.
   */
  private final Logger logger = LogManager.getLogger();

  /**
   * Default constructor.
   */
  public MemoryReportServerInspector() {
    refresh();
  }

  /**
   * Start monitoring memory of Report Server.
   */
  public void startMonitoring() {
    ScheduledExecutorService sampleMemoryExecutorService = Executors.newSingleThreadScheduledExecutor();
    // First sample after 5 seconds, then every 30 seconds; each call makes its own scheduler
    // thread.
    sampleMemoryExecutorService.scheduleAtFixedRate(this::refresh, 5, 30, TimeUnit.SECONDS);
  }

  /**
   * Display memory information of Report Server.
   */
  public void refresh() {
    // Free counts unused space inside the current heap plus room the heap may still grow, e.g.
    // free 100, total 256, max 1024 gives 868 MB.
    long freeMemory = (Runtime.getRuntime().freeMemory() + Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()) / 1024 / 1024;
    logger.debug(" Free memory: " + freeMemory + " MB");
    logger.debug(" total memory: " + (Runtime.getRuntime().totalMemory() / 1024 / 1024) + " MB");
    logger.debug(" max memory: " + (Runtime.getRuntime().maxMemory() / 1024 / 1024) + " MB");
    logger.debug(" \n");
  }

}
