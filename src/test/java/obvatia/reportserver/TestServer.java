/*
 * Prepares a temporary install folder with config files, an H2 database holding a SALES table, and
 * report files. install leaves that folder for a child process to use, while start also runs the
 * server in this JVM on it. The RMI port is picked at construction and written into
 * ReportServer.properties. The HTTP port is learned afterwards from the start message, so get
 * works only once httpPort is set. Tests then talk to the server through get and read its console
 * messages through message, which searches CallbackStorage.
 */
package obvatia.reportserver;

import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.reportserver.callback.CallbackStorage;
import obvatia.reportserver.callback.LogEntry;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.function.BooleanSupplier;

/**
 * An install folder with an H2 database and report files, and the report server started on it as Main starts it.
 */
final class TestServer {

  final Path install;
  final int rmiPort;
  int httpPort;

  private TestServer(Path install) throws IOException {
    this.install = install;
    // The OS picks a free port, and freePort releases it at once; the server binds it later, from
    // the settings file.
    this.rmiPort = freePort();
  }

  /** Writes an install folder: config, database, reports. */
  static TestServer install(String extraSettings) throws Exception {
    TestServer server = new TestServer(Files.createTempDirectory("reportserver"));
    server.writeInstall(extraSettings);
    return server;
  }

  /** Writes the install and starts the server on it. */
  static TestServer start(String extraSettings) throws Exception {
    TestServer server = install(extraSettings);
    String[] args = {"-Install", server.install.toString(), "-version", "1.0.0"};
    // Logging is set up before mainFunction runs. message must find the start line as soon as
    // mainFunction returns, or start fails.
    MainReportServer.readArgsAndInitLog(args);
    MainReportServer.initLoggerContext();
    MainReportServer.mainFunction(args, null);
    // Keeps only the digits after "reports on port" in the start message.
    server.httpPort = Integer.parseInt(message("Report Server started").replaceAll(".*reports on port (\\d+).*", "$1"));
    return server;
  }

  private void writeInstall(String extraSettings) throws Exception {
    Path config = Files.createDirectories(install.resolve("config"));
    // log4j2.xml is copied from config/ relative to the working directory, so tests must run from
    // the project root.
    Files.copy(Paths.get("config", "log4j2.xml"), config.resolve("log4j2.xml"));
    Files.writeString(config.resolve("crystalclear.properties"), "listener.port=0\n");
    // Other tests rely on or rewrite Delay=0 and DBMaxNumberofSessions=4. extraSettings is
    // appended after the fixed keys.
    Files.writeString(config.resolve("ReportServer.properties"), "NSReportServerHost=localhost\n"
        + "NSReportServerRMIPort=" + rmiPort + "\nDelay=0\nDBUrl=" + dbUrl() + "\nDBUser=sa\nDBPassword=\n"
        + "DBMaxNumberofSessions=4\nReportsFolder=reports\n" + extraSettings);
    try (Connection conn = DriverManager.getConnection(dbUrl(), "sa", ""); Statement stmt = conn.createStatement()) {
      // The three dates fall on both sides of 2012-01-01, so a From prompt of that date keeps
      // Alpha and Gamma and drops Beta.
      stmt.execute("create table SALES (NAME varchar(20), AMOUNT decimal(10,2), CREATED date)");
      stmt.execute("insert into SALES values ('Alpha', 1234.5, date '2012-06-15'), ('Beta', 20, date '2011-01-01'),"
          + " ('Gamma', 3.25, date '2013-02-01')");
    }
    // sales has a From date prompt bound into its SQL and a two-part header text. It also has
    // name, amount (number type 6 with thousands separator) and date fields. A kind-13 formula
    // field carries a trailing // comment, and the salescount subreport sits beside it.
    report("STANDARD", "sales", "title=Sales\nsql=select NAME, AMOUNT, CREATED from SALES where CREATED >= {?From}"
        + " order by NAME\nprompt.0.name=From\nprompt.0.type=9\nsection.0.element.0=text\n"
        + "section.0.element.0.text=Customer|Amount\n" + field(1, 0, "Command.NAME", 11)
        + field(1, 1, "Command.AMOUNT", 6) + "section.1.element.1.useThousandsSeparator=true\n"
        + field(1, 2, "Command.CREATED", 9) + "section.1.element.3=field\nsection.1.element.3.kind=13\n"
        + "section.1.element.3.name=Doubled\nsection.1.element.3.valueType=6\n"
        + "section.1.element.3.formula={Command.AMOUNT} * 2 // doubled\nsubreport.0=salescount.rpt\n");
    report("STANDARD", "salescount", "title=Count\nsql=select count(*) as N from SALES\n"
        + field(0, 0, "Command.N", 11));
    report("STANDARD", "Invoice", "title=Invoice\nsql=select NAME, AMOUNT from SALES order by NAME\n"
        + field(0, 0, "Command.NAME", 11));
    report("STANDARD", "purchaseorder", "title=Purchase order\nsql=select NAME from SALES\n"
        + field(0, 0, "Command.NAME", 11));
    report("STANDARD", "empty", "title=Empty\nsql=select NAME from SALES where 1 = 0\n"
        + field(0, 0, "Command.NAME", 11));
  }

  /**
   * Builds the property lines of one database field. For example, field(1, 0, "Command.NAME", 11)
   * gives section.1.element.0=field, plus its refName and valueType lines.
   */
  static String field(int section, int element, String refName, int valueType) {
    String key = "section." + section + ".element." + element;
    return key + "=field\n" + key + ".refName=" + refName + "\n" + key + ".valueType=" + valueType + "\n";
  }

  /** Writes reports/&lt;folder&gt;/&lt;name&gt;.rpt. */
  Path report(String folder, String name, String content) throws IOException {
    Path dir = Files.createDirectories(install.resolve("reports").resolve(folder));
    return Files.writeString(dir.resolve(name + ".rpt"), content);
  }

  String dbUrl() {
    // An H2 file database under the install folder, so each install has its own data.
    return "jdbc:h2:" + install.resolve("db").resolve("abs");
  }

  /** GETs the query from the request listener: "status body". */
  String get(String query) throws IOException {
    HttpURLConnection http = (HttpURLConnection) URI.create("http://127.0.0.1:" + httpPort + "/?" + query).toURL()
        .openConnection();
    // Statuses from 400 up are read from the error stream, so "500 Report not found !" comes back
    // as text rather than as an IOException.
    try (InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
      return http.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** The newest message that the server sent to its console containing the text; fails when there is none. */
  static String message(String text) {
    String found = null;
    for (LogEntry entry : CallbackStorage.getInstance().getRealTimeLogEntries()) {
      if (entry.getLogEntry().contains(text)) {
        found = entry.getLogEntry();
      }
    }
    assertTrue(found != null, "no message with " + text + " in " + CallbackStorage.getInstance().getRealTimeLogEntries());
    return found;
  }

  /** Waits up to 20 s for the condition. */
  static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
    // Makes up to 200 checks 100 ms apart. The assertion checks the condition once more, so a
    // condition that turns true at the very end still passes.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
    assertTrue(condition.getAsBoolean(), what);
  }

  /** The text of a file, "" while it does not exist. */
  static String read(Path file) {
    try {
      // A missing file reads as "", so waitFor can poll a log before it exists.
      return Files.exists(file) ? Files.readString(file) : "";
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
