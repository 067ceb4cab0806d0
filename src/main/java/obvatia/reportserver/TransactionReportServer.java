/*
 * Pairs a connection hash code with optional report text and renders both, plus a short stack
 * trace, as a log string.
 */
package obvatia.reportserver;

import obvatia.util.ABSStringUtils;

public class TransactionReportServer {
    private String connectionHashCode;
    private String report;

    public TransactionReportServer(String connectionHashCode, String report) {
        this.connectionHashCode = connectionHashCode;
        this.report = report;
    }

    @Override
    public String toString() {
        // The report part appears only when non-null, e.g. "[ abc ] , report: r"; with null report
        // it is "[ abc ]  ", then the trace either way.
        return "[ " + getConnectionHashCode() + " ] " + (report != null ? ", report: " + report : " " ) + ABSStringUtils.getPrintStackTrace(1, 3, false);
    }
    
    public String getConnectionHashCode() {
        return connectionHashCode;
    }

    public void setConnectionHashCode(String connectionHashCode) {
        this.connectionHashCode = connectionHashCode;
    }

    public String getReport() {
        return report;
    }

    public void setReport(String report) {
        this.report = report;
    }


}
