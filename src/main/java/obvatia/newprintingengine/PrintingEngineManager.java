/*
 * Keeps, for each engine hash code, the descriptions of the reports that engine has opened,
 * ordered by when each engine first appeared. Each change is logged with the number of engines
 * that still have opened reports. Both methods synchronize on the single instance because the map
 * is a plain LinkedHashMap.
 */
package obvatia.newprintingengine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The opened reports, by engine hash code.
 */
public class PrintingEngineManager {

  private static final Logger logger = LogManager.getLogger();
  private static final PrintingEngineManager instance = new PrintingEngineManager();

  private final Map<Integer, List<String>> openedReports = new LinkedHashMap<>();

  private PrintingEngineManager() {
  }

  public static PrintingEngineManager getInstance() {
    return instance;
  }

  /**
   * Adds a description (report, subreport) to the engine's opened reports.
   */
  public synchronized void addToOpenedReports(int engineHash, String description) {
    // The first description for an engine creates its list; later ones are appended, duplicates
    // included.
    openedReports.computeIfAbsent(engineHash, k -> new ArrayList<>()).add(description);
    logger.info("Opened report [{}] {}; engines with opened reports: {}", engineHash, description, openedReports.size());
  }

  /**
   * Removes the engine's opened reports.
   */
  public synchronized void removeFromOpenedReports(int engineHash) {
    List<String> removed = openedReports.remove(engineHash);
    // Removing an engine hash that has no opened reports logs nothing.
    if (removed != null) {
      logger.info("Closed report [{}] {}; engines with opened reports: {}", engineHash, removed, openedReports.size());
    }
  }
}
