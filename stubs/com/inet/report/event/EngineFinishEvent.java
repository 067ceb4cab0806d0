// Stand-in for i-net Clear Reports (com.inet.report.event.EngineFinishEvent): an engine has finished.
package com.inet.report.event;

import com.inet.report.Engine;

import java.util.EventObject;

/** Sent to the finish listeners of an engine when it has finished (also after a failure). */
public class EngineFinishEvent extends EventObject {
  private static final long serialVersionUID = 1L;

  public EngineFinishEvent(Engine engine) { super(engine); }
  public Engine getEngine() { return (Engine) getSource(); }
}
