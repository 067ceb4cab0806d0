package obvatia.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * System helpers.
 */
public class ABSSystemUtils {

  /**
   * Shuts the service down, waits up to millis for its tasks, then cancels what still runs. Null-safe.
   */
  public static void shutdownAndAwaitTerminationExecutorService(ExecutorService service, long millis) {
    if (service == null) {
      return;
    }
    service.shutdown();
    try {
      if (!service.awaitTermination(millis, TimeUnit.MILLISECONDS)) {
        service.shutdownNow();
      }
    } catch (InterruptedException e) {
      service.shutdownNow();
      Thread.currentThread().interrupt();
    }
  }
}
