/*
 * Runs the monitoring timers and inspectors directly against one server that startServer brings up
 * once for the whole class. All tests therefore share its connection pool and its engine
 * configuration. Each test calls run or refresh itself instead of waiting for a schedule.
 * Connections taken from MainReportServer are given back inside each test, because the pool allows
 * only DBMaxNumberofSessions=4 sessions.
 */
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
    // Rewrites crystalclear.properties with a new key x. refresh must reload the file into
    // configuration (4, "ABS"), where x is read back as "changed".
    Files.writeString(server.install.resolve("config").resolve("crystalclear.properties"), "listener.port=0\nx=changed\n");
    new PropertiesChangeReportServerInspector().refresh();
    assertEquals("changed", ConfigurationManager.getInstance().get(4, "ABS").getProperties().getProperty("x"));
  }

  @Test
  void transactionsInUseAreListedUntilGivenBack() throws Exception {
    assertTrue(server.get("report=sales.rpt&cmd=get_pg&page=1&param_from=2012-01-01").contains("Alpha"));
    // The report name given here is what showUsedTransactionsAsText lists for the connection until
    // it is closed.
    Connection conn = MainReportServer.getInstance().getDatabaseConnection(true, "tracked.rpt");
    String inUse = ConnectionPoolUtils.showUsedTransactionsAsText();
    assertTrue(inUse.startsWith("Transactions in use: 1\n") && inUse.contains("tracked.rpt"), inUse);
    new TransactionsInUseInspector().refresh();
    MainReportServer.getInstance().closeDatabaseConnection(conn);
    assertFalse(ConnectionPoolUtils.showUsedTransactionsAsText().contains("tracked.rpt"));
  }

  @Test
  void openCursorsWithoutOracleGiveTheirConnectionBack() throws Exception {
    // Five runs against H2 would use up the four sessions if each run kept its connection. The
    // getDatabaseConnection below proves that none was kept.
    for (int i = 0; i < 5; i++) {
      OpenCursorsReportServerInspector.getInstance().retrieveOpenCursors();
    }
    new MemoryReportServerInspector().refresh();
    Connection conn = MainReportServer.getInstance().getDatabaseConnection(false, null);
    assertNotNull(conn, "the session cap of 4 is not used up");
    MainReportServer.getInstance().closeDatabaseConnection(conn);
  }
}
