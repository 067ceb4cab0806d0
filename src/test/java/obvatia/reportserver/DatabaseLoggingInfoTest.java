package obvatia.reportserver;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Database session tagging on report requests, and the heap dump.
 */
class DatabaseLoggingInfoTest {

  @Test
  void sessionTaggingIsOracleOnlyAndEndsInItsLoggedErrorOnH2() throws Exception {
    TestServer server = TestServer.start("LogDBSessionRepServer=true\nLogStackTraceRepServer=true\n");
    assertTrue(server.get("report=Invoice.rpt&cmd=get_pg&page=1&dbinfotype=1&dbwktcode=WS&dbsysusername=user"
        + "&dbclientstacktrace=at%2Bclient").contains("Alpha"));
    Path errorLog = server.install.resolve("log").resolve("ReportServerErrorLog.log");
    TestServer.waitFor(() -> TestServer.read(errorLog).contains("Error Updating DB Connection Info!"),
        TestServer.read(errorLog));
  }

  @Test
  void createHeapDumpWritesTheDumpFile(@TempDir Path folder) throws Exception {
    Path dump = folder.resolve("reportserver.hprof");
    DatabaseLoggingInfoForReportServer.getInstance().createHeapDump(dump.toString(), true);
    assertTrue(Files.size(dump) > 0);
  }
}
