/*
 * Starts the packaged jar as a child process on temporary install folders and checks it from
 * outside. With a full install it checks the server over HTTP and RMI. With an empty folder it
 * checks the exit code and the error log. Each launch merges the child's output into out.txt
 * inside the install folder. The first test polls that file to learn when the server is up and
 * which HTTP port it chose. That test destroys its process in finally, so the child is ended
 * whether or not an assertion fails.
 */
package obvatia.reportserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.Naming;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The built jar, started as a user starts it: java -jar target/reportserver.jar -Install folder.
 */
class MainIT {

  private static Process startJar(Path install) throws Exception {
    // Standard error is merged into standard output, and both go to out.txt, which the first test
    // polls for the start message.
    return new ProcessBuilder("java", "-jar", new File("target/reportserver.jar").getAbsolutePath(), "-Install",
        install.toString()).redirectErrorStream(true).redirectOutput(install.resolve("out.txt").toFile()).start();
  }

  @Test
  void theJarPassesItsChecksBindsTheManagerAndServesReports() throws Exception {
    TestServer server = TestServer.install("");
    Process process = startJar(server.install);
    try {
      Path out = server.install.resolve("out.txt");
      TestServer.waitFor(() -> TestServer.read(out).contains("Report Server started:"), TestServer.read(out));
      // The (?s) flag lets .* span line breaks, so the whole output collapses to the digits after
      // "reports on port". For example, "...reports on port 8123..." becomes "8123".
      server.httpPort = Integer.parseInt(TestServer.read(out).replaceAll("(?s).*reports on port (\\d+).*", "$1"));

      assertTrue(server.get("report=Invoice.rpt&cmd=get_pg&page=1").contains("Alpha"));
      // The RMI port was written into ReportServer.properties by TestServer.install, so the
      // manager is looked up on that port.
      IReportServerMgr manager = (IReportServerMgr) Naming.lookup("rmi://localhost:" + server.rmiPort
          + "/ReportServerManager");
      assertEquals(2, manager.getServerState());
      assertEquals("ABS", manager.getDBSID());
      assertTrue(TestServer.read(server.install.resolve("logs").resolve("ReportServerRollingFile.log"))
          .contains("Report Server started:"));
    } finally {
      process.destroy();
      // Waits up to 20 seconds for the child to end before the test returns.
      process.waitFor(20, TimeUnit.SECONDS);
    }
  }

  @Test
  void withoutReportServerPropertiesItEndsInTheInitializingError() throws Exception {
    // An empty folder has no config, so startup finds no ReportServer.properties and must exit
    // with code 1. The error log goes to log/, not logs/.
    Path install = Files.createTempDirectory("reportserver");
    Process process = startJar(install);
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    assertEquals(1, process.exitValue());
    String errorLog = TestServer.read(install.resolve("log").resolve("ReportServerErrorLog.log"));
    assertTrue(errorLog.contains("Error initializing Report Server!"), errorLog);
    assertTrue(errorLog.contains("ReportServer.properties"), errorLog);
  }

  @Test
  void withoutReportServerPropertiesTheConsoleEndsInItsError() throws Exception {
    Path install = Files.createTempDirectory("reportserver");
    // The same missing-settings case for the console. MainUI is started by class name with the jar
    // on the classpath, and its error goes to ReportServerGUIErrorLog.log.
    Process process = new ProcessBuilder("java", "-cp", new File("target/reportserver.jar").getAbsolutePath(),
        "obvatia.reportserver.MainUI", "-Install", install.toString()).redirectErrorStream(true)
        .redirectOutput(install.resolve("out.txt").toFile()).start();
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    assertEquals(1, process.exitValue());
    assertTrue(TestServer.read(install.resolve("log").resolve("ReportServerGUIErrorLog.log"))
        .contains("ReportServer.properties"));
  }
}
