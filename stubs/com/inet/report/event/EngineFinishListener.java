// Stand-in for i-net Clear Reports (com.inet.report.event.EngineFinishListener).
package com.inet.report.event;

import java.util.EventListener;

/** Told when an engine has finished. */
public interface EngineFinishListener extends EventListener {
  void engineFinish(EngineFinishEvent event);
}
