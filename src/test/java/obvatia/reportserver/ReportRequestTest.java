/*
 * Sends HTTP requests to one server started once for the whole class with extra settings. The
 * settings set comma decimals, dot thousands, per-report label translation, and 120-twip margins
 * on a 1440-twip list height. The tests share its database, report folders and four-session pool.
 * Reports added by one test, prompts and list, stay in the install for later tests. Results are
 * checked in the "status body" answer and in the console messages the server records for each
 * workstation.
 */
package obvatia.reportserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Report requests as the ERP clients send them, through the request listener, ABSPropertiesChecker and
 * ABSEngineFactory of the running server.
 */
class ReportRequestTest {

  private static TestServer server;

  @BeforeAll
  static void startServer() throws Exception {
    server = TestServer.start("DecimalSeparator=,\nThousandSeparator=.\nTranslateLabelPerReport=true\n"
        + "MarginTop=120\nMarginBottom=120\nlistHeight=1440\n");
  }

  @Test
  void viewRendersTheRowsFormattedTranslatedAndTellsTheConsole() throws Exception {
    // Only rows from 2012-01-01 on match the From prompt, so Beta, dated 2011, is left out. The
    // German locale turns the Customer label into Kunde.
    String page = server.get("report=sales.rpt&cmd=get_pg&page=1&param_from=2012-01-01&workstation=WS1"
        + "&locale=de&localecountry=DE");

    assertTrue(page.startsWith("200 Sales"), page);
    assertTrue(page.contains("Kunde"), "label translated: " + page);
    assertTrue(page.contains("Alpha\t1.234,50"), "separators from the settings: " + page);
    assertTrue(page.contains("Gamma\t3,25"), page);
    assertFalse(page.contains("Beta"), "the date prompt filters the rows: " + page);
    assertTrue(page.contains("getFormat({Command.CREATED}, "), "dates become ABS formula fields: " + page);
    assertTrue(page.contains("formatNumberInet( ({Command.AMOUNT} * 2), false, -1, true"), page);
    assertFalse(page.contains("doubled"), "formula comments are trimmed: " + page);
    // The salescount subreport has no date filter, so it counts all three rows.
    assertTrue(page.contains("\n3"), "the subreport counts all rows: " + page);
    assertEquals("User: WS1; Report : /STANDARD/sales.rpt; Action: View.", TestServer.message("WS1"));
    String log = TestServer.read(server.install.resolve("logs").resolve("ReportServerRollingFile.log"));
    assertTrue(log.contains("Closed report") && log.contains("Count -- subreport"), "opened reports removed when done");
  }

  @Test
  void eachCommandAnswersAndNamesItsAction() throws Exception {
    // The report is named by a file: URL whose folders do not exist. Each command still finds
    // sales.rpt in the report folders, and with 2000-01-01 every row, Beta included, matches.
    String query = "report=file:%2F%2F%2Fany%2Fwhere%2Fsales.rpt&param_from=2000-01-01&workstation=";
    assertEquals("200 1", server.get(query + "WS2&cmd=get_pg_count"));
    assertTrue(TestServer.message("WS2").endsWith("Action: Print."));
    assertTrue(server.get(query + "WS3&cmd=rfsh").contains("Beta"));
    assertTrue(TestServer.message("WS3").endsWith("Action: Refresh."));
    assertTrue(server.get(query + "WS4&cmd=export").startsWith("200 "));
    assertTrue(TestServer.message("WS4").endsWith("Action: Export."));
  }

  @Test
  void promptsFromTheRequestReachTheQueryInEveryForm() throws Exception {
    // Defines four prompts: D as a date (9), DT as a datetime (15), T as a time (10), and S with
    // the default string type. The first request passes them as param_<name> in plain form. The
    // second, as a custom report, passes them as prompt<name> with Date(...) and Time(...) calls.
    server.report("ABSMODIFIED", "prompts", "sql=select {?D} as D, {?DT} as DT, {?T} as T, {?S} as S\n"
        + "prompt.0.name=D\nprompt.0.type=9\nprompt.1.name=DT\nprompt.1.type=15\nprompt.2.name=T\nprompt.2.type=10\n"
        + "prompt.3.name=S\n" + TestServer.field(0, 0, "Command.D", 11) + TestServer.field(0, 1, "Command.DT", 11)
        + TestServer.field(0, 2, "Command.T", 11) + TestServer.field(0, 3, "Command.S", 11));

    String page = server.get("report=prompts.rpt&cmd=get_pg&page=1&param_d=2012-06-15&param_dt=2012-03-07+12:00:00"
        + "&param_t=12:30&param_s=text");
    assertTrue(page.contains("2012-06-15\t2012-03-07 12:00:00.0\t12:30:00\ttext"), page);

    page = server.get("report=prompts.rpt&cmd=get_pg&page=1&abscustomreport=true&promptd=Date(2001,02,03)"
        + "&promptdt=2001-02-03+04:05:06&promptt=Time(01,02,03)&prompts=custom");
    assertTrue(page.contains("2001-02-03\t2001-02-03 04:05:06.0\t01:02:03\tcustom"), page);
    // prompts.rpt exists only in ABSMODIFIED, so both the resolved path and the console message
    // must name that folder.
    assertTrue(Utils.getReportPath("prompts").endsWith("ABSMODIFIED/prompts.rpt"));
    assertTrue(TestServer.message("prompts.rpt").contains("/ABSMODIFIED/prompts.rpt"));
  }

  @Test
  void paperSettingsOfTheReportDecideThePages() throws Exception {
    server.report("CUSTOMER", "list", "sql=select X from SYSTEM_RANGE(1, 20)\n" + TestServer.field(0, 0, "Command.X", 11));
    // (1440 - 120 - 120) / 240 = 5 lines a page for 20 rows
    assertEquals("200 4", server.get("report=list.rpt&cmd=get_pg_count"));
    // A report placed under CUSTOMER counts as tailor-made.
    assertTrue(Utils.isTaylorMadeReport("list.rpt"));
  }

  @Test
  void aReportNotInTheReportFoldersIsNotFound() throws Exception {
    // A name found in no report folder gives status 500 with this body, and the console message
    // carries the path that was looked up.
    assertEquals("500 Report not found !", server.get("report=missing.rpt&cmd=get_pg&page=1&workstation=WS5"));
    assertTrue(TestServer.message("WS5").contains("Report not found: //missing.rpt"));
  }

  @Test
  void noMoreSessionsThanDBMaxNumberofSessions() throws Exception {
    // Takes all four sessions of DBMaxNumberofSessions=4, so the next request has none left and
    // fails with 500. Giving one back lets the following request through. The rest are returned at
    // the end so later tests keep their sessions.
    List<Connection> held = new ArrayList<>();
    for (int i = 0; i < 4; i++) {
      held.add(MainReportServer.getInstance().getDatabaseConnection(true, "held"));
      assertNotNull(held.get(i));
    }
    assertEquals("500 Cannot connect database !", server.get("report=Invoice.rpt&cmd=get_pg&page=1"));

    MainReportServer.getInstance().closeDatabaseConnection(held.remove(0));
    assertTrue(server.get("report=Invoice.rpt&cmd=get_pg&page=1").contains("Alpha"));
    held.forEach(MainReportServer.getInstance()::closeDatabaseConnection);
  }

  @Test
  void printOfAFinalizedInvoiceExportsItsPdf() throws Exception {
    Path exportPath = server.install.resolve("export");
    // With get_lpg and reporttype=1, the invoice is exported to
    // <pdfexportpath>/<customernumber>/Invoice_<invoicenumber>.pdf, here export/5/Invoice_77.pdf.
    // Its text is checked for Gamma.
    String page = server.get("report=Invoice.rpt&cmd=get_lpg&invoicenumber=77&customernumber=5&reporttype=1"
        + "&workstation=WS6&pdfexportpath=" + exportPath);

    assertTrue(page.startsWith("200 Invoice"), page);
    Path pdf = exportPath.resolve("5").resolve("Invoice_77.pdf");
    assertTrue(TestServer.read(pdf).contains("Gamma"));
    assertEquals("User: WS6; Report : Invoice.rpt; Action: Export invoice file " + pdf + ".",
        TestServer.message("file " + pdf));
  }
}
