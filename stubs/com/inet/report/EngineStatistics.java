// Stand-in for i-net Clear Reports (com.inet.report.EngineStatistics): timings of one engine.
package com.inet.report;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/** Timings measured by the engine: CPU times (thread CPU time) and system (wall clock) times in nanoseconds. */
public class EngineStatistics {
  private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();
  long renderStartDate;
  long dataFetchingCpu;
  long loadingCpu;
  long mainExecutionCpu;
  long subExecutionCpu;
  long dataFetchingSystem;
  long loadingSystem;
  long executionSystem;

  EngineStatistics() {
  }

  static long cpuTime() {
    return THREADS.isCurrentThreadCpuTimeSupported() ? THREADS.getCurrentThreadCpuTime() : 0;
  }

  /** Start of execute(), epoch millis (0 before). */
  public long getRenderStartDate() { return renderStartDate; }

  public long getDataFetchingCpuTime() { return dataFetchingCpu; }

  public long getLoadingCpuTime() { return loadingCpu; }

  /** execute() without its subreports. */
  public long getMainExecutionCpuTime() { return mainExecutionCpu; }

  public long getSubExecutionCpuTime() { return subExecutionCpu; }

  /** Loading plus execution. */
  public long getTotalCpuTime() { return loadingCpu + mainExecutionCpu + subExecutionCpu; }

  public long getDataFetchingSystemTime() { return dataFetchingSystem; }

  public long getLoadingSystemTime() { return loadingSystem; }
  public long getExecutionSystemTime() { return executionSystem; }

  public long getTotalSystemTime() { return loadingSystem + executionSystem; }
}
