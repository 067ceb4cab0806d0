package obvatia.reportserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.dal.ConnectionPoolUtils;

import com.inet.config.ConfigurationManager;

import java.nio.file.Files;
import java.sql.Connection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The licence check that guards the monitoring timers, and the inspectors' runs, on the running server.
 */
class MonitoringTest {

  private static TestServer server;

  @BeforeAll
  static void startServer() throws Exception {
    server = TestServer.start("");
  }

  @Test
  void withoutALicenceTheSnmpModuleStaysOff() {
    MainReportServer reportServer = MainReportServer.getInstance();
    assertNull(reportServer.getLatestLicense());
    new ReportServerLicenseCheckTimer().run();
    reportServer.checkSnmpLicense();
    assertFalse(reportServer.isSnmpModuleEnabled());
  }

  @Test
  void propertiesChangeReloadsTheEngineConfiguration() throws Exception {
    Files.writeString(server.install.resolve("config").resolve("crystalclear.properties"), "listener.port=0\nx=changed\n");
    new PropertiesChangeReportServerInspector().refresh();
    assertEquals("changed", ConfigurationManager.getInstance().get(4, "ABS").getProperties().getProperty("x"));
  }

  @Test
  void transactionsInUseAreListedUntilGivenBack() {
    Connection conn = MainReportServer.getInstance().getDatabaseConnection(true, "tracked.rpt");
    assertTrue(ConnectionPoolUtils.showUsedTransactionsAsText().contains("tracked.rpt"));
    new TransactionsInUseInspector().refresh();
    MainReportServer.getInstance().closeDatabaseConnection(conn);
    assertFalse(ConnectionPoolUtils.showUsedTransactionsAsText().contains("tracked.rpt"));
  }

  @Test
  void openCursorsWithoutOracleGiveTheirConnectionBack() throws Exception {
    for (int i = 0; i < 5; i++) {
      OpenCursorsReportServerInspector.getInstance().retrieveOpenCursors();
    }
    new MemoryReportServerInspector().refresh();
    Connection conn = MainReportServer.getInstance().getDatabaseConnection(false, null);
    assertNotNull(conn, "the session cap of 4 is not used up");
    MainReportServer.getInstance().closeDatabaseConnection(conn);
  }
}
