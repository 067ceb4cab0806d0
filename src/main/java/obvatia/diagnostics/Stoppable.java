package obvatia.diagnostics;

/**
 * Something a Timer stops.
 */
public interface Stoppable {

  void stop();
}
