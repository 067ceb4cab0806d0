package obvatia.diagnostics;

/**
 * Calls stoppable.stop() on a daemon thread when the maximum duration runs out, unless requestStop() came first.
 * requestStop() may be called from inside stop().
 */
public class Timer {

  private final long maximumDurationMillis;
  private final Stoppable stoppable;
  private boolean stopRequested;

  public Timer(long maximumDurationMillis, Stoppable stoppable) {
    this.maximumDurationMillis = maximumDurationMillis;
    this.stoppable = stoppable;
  }

  public void start() {
    Thread thread = new Thread(this::await, "DiagnosticsTimer");
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * The timer will not call stop(); never waits.
   */
  public synchronized void requestStop() {
    stopRequested = true;
    notifyAll();
  }

  private void await() {
    long end = System.nanoTime() + maximumDurationMillis * 1_000_000L;
    synchronized (this) {
      long left;
      while (!stopRequested && (left = (end - System.nanoTime()) / 1_000_000L) > 0) {
        try {
          wait(left);
        } catch (InterruptedException e) {
          return;
        }
      }
      if (stopRequested) {
        return;
      }
    }
    // outside the lock: stop() may take its own lock and call requestStop()
    stoppable.stop();
  }
}
