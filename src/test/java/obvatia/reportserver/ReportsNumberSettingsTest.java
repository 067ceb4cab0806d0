/*
 * Writes three report files into a temporary folder and checks what checkReports logs. a.rpt has a
 * shown number field, a string field and a suppressed number field, all marked with thousands
 * separators, plus the subreport sub.rpt. b.rpt has a number field with no separator. The log must
 * name only the shown number fields, those of the subreport included, must also report sub.rpt on
 * its own, and must not mention b.rpt.
 */
package obvatia.reportserver;

import static org.junit.jupiter.api.Assertions.assertFalse;

import obvatia.reportserver.test.ReportsNumberSettings;
import obvatia.util.ExceptionHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ReportsNumberSettings.checkReports on a folder of report files.
 */
class ReportsNumberSettingsTest {

  @Test
  void logsTheShownNumberFieldsThatUseAThousandsSeparator(@TempDir Path folder) throws Exception {
    // Sends the log to <folder>/check.log, which is read below.
    ExceptionHandler.setLogFileName(folder + File.separator, "check");
    String thousands = "section.0.element.%d.useThousandsSeparator=true\n";
    Files.writeString(folder.resolve("a.rpt"), TestServer.field(0, 0, "Command.AMOUNT", 6) + thousands.formatted(0)
        + TestServer.field(0, 1, "Command.NAME", 11) + thousands.formatted(1)
        + TestServer.field(0, 2, "Command.HIDDEN", 6) + thousands.formatted(2) + "section.0.element.2.suppress=true\n"
        + "subreport.0=sub.rpt\n");
    Files.writeString(folder.resolve("sub.rpt"), TestServer.field(0, 0, "Command.TOTAL", 6) + thousands.formatted(0));
    Files.writeString(folder.resolve("b.rpt"), TestServer.field(0, 0, "Command.AMOUNT", 6));

    new ReportsNumberSettings("pdf").checkReports("pdf", folder.toString());

    Path log = folder.resolve("check.log");
    TestServer.waitFor(() -> TestServer.read(log).contains(
        "Thousand separator CHECKED found in a.rpt. Fields are Command.AMOUNT, Command.TOTAL"), TestServer.read(log));
    TestServer.waitFor(() -> TestServer.read(log).contains("found in sub.rpt."), TestServer.read(log));
    assertFalse(TestServer.read(log).contains("found in b.rpt"));
  }
}
