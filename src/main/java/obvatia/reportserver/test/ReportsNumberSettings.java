/*
 * Scans a directory for report files ending in .rpt and loads each one into an engine together
 * with its subreports. It logs every report in which a number field element that is not suppressed
 * has the thousands separator turned on. The flag and the list of field names are rebuilt for each
 * file, and results go out only through the shared log.
 */
package obvatia.reportserver.test;

import obvatia.util.ExceptionHandler;

import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.RDC;
import com.inet.report.Section;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class ReportsNumberSettings {

  /**
   * The constructor does nothing with exportType, so checkReports must be given the export type
   * itself.
   */
  public ReportsNumberSettings(final String exportType) throws Exception {
  }

  private void write(final String s) {
      ExceptionHandler.addToLog(s);
  }

  public void checkReports(final String exportType, final String reportsPath) throws Exception {
    final File files = new File(reportsPath);
    // The match ignores case, so "Sales.RPT" is accepted as well as "sales.rpt".
    final String[] fileNames = files.list((dir, name) -> {
        if (!name.toLowerCase().endsWith(".rpt")) {
          return false;
        }
        return true;
      });
      // File.list returns null when the path is not a readable directory, and then nothing is
      // logged.
      if (fileNames == null) {
        return;
      }

      for (int f = 0; f < fileNames.length; f++) {
        StringBuilder fieldsThousandToPrint = new StringBuilder();
        boolean useThousandSeparators = false;
        final String reportName = fileNames[f];
        final String fileName = reportsPath + File.separator + reportName;
        Engine engine = RDC.createEmptyEngine(exportType);
        engine.setReportFile("file:" + fileName);
        Engine mainReport = engine;
        // Slot 0 holds the main report and slots 1 to n hold its subreports, so one loop scans
        // them all; with two subreports the array length is 3.
        Engine[] subreports = new Engine[mainReport.getSubReportCount() + 1];
        subreports[0] = engine;
        for (int subReport = 0; subReport < mainReport.getSubReportCount(); subReport++) {
          subreports[subReport + 1] = engine.getSubReport(subReport);
        }

        for (int subReport = 0; subReport < subreports.length; subReport++) {
          engine = subreports[subReport];
          final List<Section> sections = engine.getSections();
          final int secCount = sections.size();
          for (int s = 0; s < secCount; s++) {
            final Section section = sections.get(s);

            Vector<Element> elementsV = section.getElementsV();

            // A section without an element vector is skipped rather than failing.
            for (int i = 0; elementsV != null && i < elementsV.size(); i++) {
              final Element elem = elementsV.elementAt(i);
              if (elem != null && (elem instanceof FieldElement)) {
                final FieldElement fElem = (FieldElement) elem;
                final Field field = fElem.getField();
                // value type 6: number fields
                if (field.getValueType() == 6) {
                  if (!fElem.isSuppress() && fElem.getUseThousandsSeparator()) {
                    useThousandSeparators = true;
                    // Names are joined only between entries, giving "Amount, Tax".
                    if (fieldsThousandToPrint.length() > 0) {
                        fieldsThousandToPrint.append(", ");
                    }
                    fieldsThousandToPrint.append(fElem.getField().getName());
                  }
                }
              }
            }
          }
        }

        if (useThousandSeparators) {
          // At most one line is written per report, and only when at least one field matched.
          write("Thousand separator CHECKED found in " + reportName + ". Fields are " + fieldsThousandToPrint.toString());
        }

        engine = null;
        mainReport = null;
        subreports = null;
      }
    }
}
