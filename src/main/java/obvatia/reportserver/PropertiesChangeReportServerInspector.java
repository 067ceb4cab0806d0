package obvatia.reportserver;

import obvatia.util.ABSSystemUtils;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;

import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PropertiesChangeReportServerInspector {

  /**
   * The logger.
   */
  protected final Logger logger = LogManager.getLogger();
  private ScheduledExecutorService propertiesReloaderService;

  /**
   * Default constructor.
   */
  public PropertiesChangeReportServerInspector() {
    refresh();
  }

  /**
   * Start periodic reloading of the configuration.
   */
  public void startMonitoring() {
    propertiesReloaderService = Executors.newSingleThreadScheduledExecutor();
    propertiesReloaderService.scheduleAtFixedRate(this::refresh, 10, 120, TimeUnit.SECONDS);
  }

  /**
   * Shutdown monitoring changes.
   */
  public void stopMonitoring() {
    ABSSystemUtils.shutdownAndAwaitTerminationExecutorService(propertiesReloaderService, 1000);
  }

  /**
   * Reload INET properties and log the current configuration.
   */
  public void refresh() {
    try {
      // Do not do anything in case when DB connection is not established
      if (!MainReportServer.getInstance().isDBConnectionEstablished(true)) {
        return;
      }
      // Anyway attempt to reload INET properties
      MainReportServer.getInstance().loadINETProperties();
      Configuration configuration = ConfigurationManager.getInstance().get(4, "ABS");
      if (configuration == null) {
        return;
      }
      Properties propertiesConfiguration = configuration.getProperties();
      Set<Object> keySet = propertiesConfiguration.keySet();
      logger.debug("\n------displayReportServerConfiguration-------");
      keySet.forEach(key -> logger.debug(key + "=" + propertiesConfiguration.get(key)));
    } catch (Exception e) {
      logger.debug("Cannot re-load INETProperties: " + e.getMessage());
    }
  }

}
