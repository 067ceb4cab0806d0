package obvatia.reportserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ExportReport's exports on the running server: invoice types 0 to 3, DocuWare and purchase orders.
 */
class ExportReportTest {

  private static final ResourceBundle RES = ResourceBundle.getBundle("FrameReportServer_Res");
  private static TestServer server;
  private static String exportPath;

  @BeforeAll
  static void startServer() throws Exception {
    server = TestServer.start("");
    exportPath = server.install.resolve("export").toString();
  }

  private static Properties request(String report, String... keyValues) {
    Properties props = new Properties();
    props.setProperty("report", report);
    for (int i = 0; i < keyValues.length; i += 2) {
      props.setProperty(keyValues[i], keyValues[i + 1]);
    }
    return props;
  }

  private static void assertExported(String fileName, String exported) {
    assertEquals(Path.of(exportPath, fileName).toString(), exported);
    assertTrue(TestServer.read(Path.of(exported)).contains("Alpha"), exported);
  }

  @Test
  void eachInvoiceTypeWritesItsFileWhereTheCodeSays() throws Exception {
    Properties type0 = request("Invoice.rpt", "customernumber", "5", "invoicenumber", "10", "reporttype", "1");
    assertExported("5/Invoice_10.pdf", ExportReport.exportReport("pdf", type0, "WS", exportPath, RES, 0));
    assertEquals("1", type0.getProperty("PdfPagesExported"));
    assertTrue(TestServer.message("Invoice_10.pdf").startsWith("User: WS; Report : Invoice.rpt; Action: Export invoice"));

    assertExported("5/Invoice.pdf", ExportReport.exportReport("pdf", request("Invoice.rpt", "customernumber", "5",
        "invoicenumber", "11", "reporttype", "5"), "WS", exportPath, RES, 0));
    assertExported("12.pdf", ExportReport.exportReport("pdf", request("Invoice.rpt", "invoicenumber", "12",
        "reporttype", "2"), "WS", exportPath, RES, true));
    assertEquals("Report : Invoice.rpt; Action: Export statement file " + exportPath + "/12.pdf.",
        TestServer.message("12.pdf"));
    String webOrder = "WebOrders_13_" + new SimpleDateFormat("yyyyMMdd_").format(new Date());
    assertTrue(ExportReport.exportReport("pdf", request("Invoice.rpt", "invoicenumber", "13", "reporttype", "6"),
        "WS", exportPath, RES, 1).startsWith(Path.of(exportPath, webOrder).toString()));
    assertExported("named.xls", ExportReport.exportReport("xls", request("Invoice.rpt", "customernumber", "5",
        "invoicenumber", "14", "reporttype", "1", "filenameforexport", "named"), "WS", exportPath, RES, 2));
    assertExported("6/7_Invoice_15.pdf", ExportReport.exportReport("pdf", request("Invoice.rpt", "customernumber", "6",
        "deltocustnumber", "7", "invoicenumber", "15", "reporttype", "1"), "WS", exportPath, RES, 3));
    assertExported("6/Invoice_16.pdf", ExportReport.exportReport("pdf", request("Invoice.rpt", "customernumber", "6",
        "deltocustnumber", "7", "invoicenumber", "16", "reporttype", "12"), "WS", exportPath, RES, 3));
  }

  @Test
  void purchaseOrdersAreExportedForTheirSupplier() throws Exception {
    assertExported("9/purchaseorder_20.pdf", ExportReport.exportInvoiceToPDF(request("purchaseorder.rpt",
        "customernumber", "9", "invoicenumber", "20", "reporttype", "1"), "WS", exportPath, RES));
  }

  @Test
  void aMissingNumberGivesItsMessageAndNoFile() throws Exception {
    assertNull(ExportReport.exportReport("pdf", request("Invoice.rpt", "invoicenumber", "30", "reporttype", "1"),
        "WS30", exportPath, RES, 0));
    assertTrue(TestServer.message("WS30").endsWith(": missing customer number."));
    assertNull(ExportReport.exportReport("pdf", request("Invoice.rpt", "customernumber", "31", "reporttype", "1"),
        "WS31", exportPath, RES, 3));
    assertTrue(TestServer.message("WS31").endsWith(": missing invoice number."));
    assertNull(ExportReport.exportReport("pdf", request("Invoice.rpt", "customernumber", "32", "invoicenumber", "32"),
        "WS32", exportPath, RES, 0));
    assertTrue(TestServer.message("WS32").endsWith(": missing report type."));
    assertNull(ExportReport.exportInvoiceToPDF(request("purchaseorder.rpt", "customernumber", "33", "reporttype", "1"),
        "WS33", exportPath, RES));
    assertTrue(TestServer.message("WS33").endsWith(": missing purchase order number."));
    assertNull(ExportReport.exportReport("pdf", request("nowhere.rpt"), "WS34", exportPath, RES));
    assertTrue(TestServer.message("WS34").contains("Report not found: nowhere.rpt"));
    assertFalse(Files.exists(Path.of(exportPath, "31")) || Files.exists(Path.of(exportPath, "32")));
  }

  @Test
  void emptyReportsAndNamesOutsideTheFolderAreNotExported() throws Exception {
    assertNull(ExportReport.exportReport("pdf", request("empty.rpt", "customernumber", "40", "invoicenumber", "40",
        "reporttype", "1"), "WS", exportPath, RES, 0));
    assertFalse(Files.exists(Path.of(exportPath, "40", "empty_40.pdf")));

    assertNull(ExportReport.exportReport("pdf", request("Invoice.rpt", "customernumber", "5", "invoicenumber", "41", "reporttype", "1",
        "filenameforexport", "../outside"), "WS", exportPath, RES, 2));
    assertFalse(Files.exists(server.install.resolve("outside.pdf")));
    assertTrue(TestServer.message("Invalid export file name").contains("outside.pdf"));
  }
}
