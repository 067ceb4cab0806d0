package obvatia.reportserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for the report names that the report clients send.
 */
public class RptServerUtils {

  private static final String FILE_PROTOCOL = "file:";
  private static final String RPT_EXTENSION = ".rpt";

  /**
   * Returns the .rpt path of a report property, without the "file:" protocol and URL decoration
   * (escapes, query or anchor behind the .rpt name).
   *
   * @param reportProperty the report as sent by the client, e.g. "file:///reports/invoice.rpt?x=1"
   * @return the plain path, e.g. "/reports/invoice.rpt"; null for null
   */
  public static String extractRptName(String reportProperty) {
    if (reportProperty == null) {
      return null;
    }
    String name = reportProperty.trim();
    if (name.indexOf('%') >= 0) {
      name = URLDecoder.decode(name.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
    if (name.regionMatches(true, 0, FILE_PROTOCOL, 0, FILE_PROTOCOL.length())) {
      name = name.substring(FILE_PROTOCOL.length());
      while (name.startsWith("//")) {
        name = name.substring(1);
      }
    }
    int end = name.toLowerCase().indexOf(RPT_EXTENSION);
    if (end >= 0) {
      name = name.substring(0, end + RPT_EXTENSION.length());
    }
    return name;
  }
}
