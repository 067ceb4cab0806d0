package obvatia.reportserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.reportserver.diagnostics.ReportServerDiagnostics;
import obvatia.util.ExceptionHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

/**
 * Diagnostics started and stopped on the running server, by a call and by the timer.
 */
class DiagnosticsTest {

  @Test
  void diagnosticsZipTheLogsAndTheViewedReportsThenClearThem() throws Exception {
    TestServer server = TestServer.start("");
    Path log = server.install.resolve("log");
    ReportServerDiagnostics diagnostics = ReportServerDiagnostics.getInstance();

    diagnostics.start("7", "admin", 60_000, "localhost", server.rmiPort);
    assertTrue(server.get("report=Invoice.rpt&cmd=get_pg&page=1").startsWith("200"));
    assertTrue(Files.exists(log.resolve("Invoice.rpt")), "the viewed report is copied while diagnostics run");
    ExceptionHandler.addToLog("diagnostics running");
    TestServer.waitFor(() -> TestServer.read(log.resolve("ReportServerErrorLog.log")).contains("diagnostics running"),
        "error log");
    diagnostics.stop();

    assertEquals(Set.of("ReportServerErrorLog.log", "crystalclear.properties", "ReportServerRollingFile.log",
        "Invoice.rpt", "cc.log"), entries(log.resolve("diagnostics-reportserver-localhost_" + server.rmiPort + "-7.zip")));
    assertFalse(Files.exists(log.resolve("Invoice.rpt")));
    assertFalse(Files.exists(log.resolve("cc.log")));

    diagnostics.start("8", "admin", 300, "localhost", server.rmiPort);
    Path byTimer = log.resolve("diagnostics-reportserver-localhost_" + server.rmiPort + "-8.zip");
    TestServer.waitFor(() -> Files.exists(byTimer) && !diagnostics.isStarted(), "the timer stops the diagnostics");
  }

  private static Set<String> entries(Path zip) throws Exception {
    Set<String> names = new TreeSet<>();
    try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
      for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
        names.add(entry.getName());
      }
    }
    return names;
  }
}
