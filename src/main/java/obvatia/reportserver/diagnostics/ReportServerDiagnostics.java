package obvatia.reportserver.diagnostics;

import obvatia.diagnostics.Stoppable;
import obvatia.diagnostics.Timer;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ExceptionHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Provides diagnostics mechanisms for the report server, i.e. archiving and
 * cleaning up the log files after an amount of time.
 */
public class ReportServerDiagnostics implements Stoppable {

    private static final String CC_LOG = "cc.log";
    private boolean started;
    private String id = "";
    private Timer timer;
    private String hostName;
    private int portNumber = -1;

    /**
     * Holder idiom: the instance is created on the first getInstance call, and the JVM's class
     * initialisation makes that creation happen once.
     */
    private static class ReportServerDiagnosticsHolder {
        private static ReportServerDiagnostics instance = new ReportServerDiagnostics();
    }

    private ReportServerDiagnostics() {
    }

    /**
     * Retrieves the report server diagnostics instance.
     *
     * @return the report server diagnostics instance.
     */
    public static ReportServerDiagnostics getInstance() {
        return ReportServerDiagnosticsHolder.instance;
    }

    /**
     * Start the collection of diagnostics information and the timer.
     *
     * @param id              the id of the diagnostics, used in the zip file name.
     * @param user            the user.
     * @param maximumDuration the duration of the diagnostics, after which the timer stops them.
     * @param hostName        the host name where the report server is running.
     * @param portNumber      the port number where the report server is running.
     */
    public void start(String id, String user, long maximumDuration, String hostName, int portNumber) {
        // A second start while running is ignored, and the id, host and port from the first call
        // are kept.
        if (started) {
            return;
        }
        started = true;
        this.id = id;
        this.hostName = hostName;
        this.portNumber = portNumber;
        try {
            // Removes .rpt files and cc.log left over from earlier runs, so the zip holds only
            // this session's output. A failure here is logged and diagnostics still start.
            clearLogFolder();
        } catch (IOException ioe) {
            ExceptionHandler.handleWithLogOnly(ioe,
                    "An exception occurred while trying to clear the log folder for diagnostics!");
        }

        // The timer receives this instance as its Stoppable so it can end the run after
        // maximumDuration.
        timer = new Timer(maximumDuration, this);
        timer.start();
    }

    /**
     * Stop the diagnostics and generate the resulting zip file.
     */
    @Override
    public synchronized void stop() {
        // The flag is cleared before zipping, so a repeated stop from the timer or a user produces
        // only one archive.
        if (!started) {
            return;
        }
        started = false;
        timer.requestStop();
        try {
            zipDiagnosticFiles();
        } catch (IOException ioe) {
            ExceptionHandler.handleWithLogOnly(ioe,
                    "An exception occurred while trying to archive the report server folder for diagnostics!");
        }
    }

    /**
     * Generate the zip file with all the diagnostics information: the error log,
     * the rolling log files, the report files and the cc.log file.
     *
     * @throws IOException if an exception occurs during diagnostics packaging.
     */
    protected void zipDiagnosticFiles() throws IOException {
        String logFolder = ABSFolders.getInstance().getLogFolder();
        String configFolder = ABSFolders.getInstance().getConfigFolder();
        List<String> files = new ArrayList<String>();

        // Add report server error log
        String reportServerErrorLog = logFolder + ExceptionHandler.getFileName("", "ReportServerErrorLog");
        files.add(reportServerErrorLog);

        // Add crystalclear.properties file.
        String crystalClearPropertiesFile = configFolder + "crystalclear.properties";
        files.add(crystalClearPropertiesFile);

        // Add report server rolling files.
        File dirLog = new File(ABSFolders.getInstance().getLogFolderNEW());
        // listFiles returns null if the folder is missing or cannot be read. No rolling files are
        // added then.
        File[] dirLogFiles = dirLog.listFiles();
        if (dirLogFiles != null) {
            for (File file : dirLogFiles) {
                // Substring match, so the name may carry any prefix or suffix.
                if (file.getName().contains("ReportServerRollingFile")) {
                    files.add(file.getAbsolutePath());
                }
            }
        }

        // Add the report files in the log folder.
        File[] reportFiles = Paths.get(ABSFolders.getInstance().getLogFolder()).toFile()
                .listFiles((dir, filename) -> filename.endsWith(".rpt"));
        if (reportFiles != null) {
            for (File reportFile : reportFiles) {
                files.add(reportFile.getAbsolutePath());
            }
        }

        // Add cc.log.
        try (InputStream crystalClearPropertiesFileInputStream = new FileInputStream(crystalClearPropertiesFile)){
            Properties crystalClearProperties = new Properties();
            crystalClearProperties.load(crystalClearPropertiesFileInputStream);
            String logFile = crystalClearProperties.getProperty("log.file");
            // If the log.file property is not set, fall back to cc.log in the log folder.
            if (logFile == null || logFile.isEmpty()) {
                logFile = ABSFolders.getInstance().getLogFolder() + CC_LOG;
            }
            files.add(logFile);
        }

        // Zip the files.
        try {
            // Example: id "42", host "srv1", port 8080 gives
            // "diagnostics-reportserver-srv1_8080-42.zip" in the log folder. On failure the method
            // returns early without clearing, so the .rpt files and cc.log stay in place.
            ABSFileUtils.zipFiles(files, logFolder + getDiagnosticsFileZipName(this.id, this.hostName, this.portNumber));
        } catch (IOException ioe) {
            ExceptionHandler.handleWithLogOnly(ioe, "An exception has occurred while archiving files: " + ioe.getMessage());
            return;
        }

        // Clean up log folder.
        clearLogFolder();
    }

    /**
     * Clean up after archiving takes place.
     */
    protected void clearLogFolder() throws IOException {
        // Walks subfolders too. It deletes only files ending in ".rpt" (case-sensitive) and files
        // named exactly cc.log. A log.file located outside this folder is never deleted. A failed
        // delete is logged and the walk continues.
        Files.walkFileTree(Paths.get(ABSFolders.getInstance().getLogFolder()), new SimpleFileVisitor<Path>() {

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attr) {
                if (file.getFileName().toFile().toString().endsWith(".rpt") || CC_LOG.equals(file.getFileName().toFile().toString())) {
                    try {
                        Files.delete(file);
                    } catch (IOException ioe) {
                        ExceptionHandler.handleWithLogOnly(ioe,
                                "Could not delete file " + file + " while cleaning log folder for diagnostics!");
                    }
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static String getDiagnosticsFileZipName(String id, String hostName, int portNumber) {
        return "diagnostics-reportserver-" + hostName + "_" + portNumber + "-" + id + ".zip";
    }

    /**
     * Returns if the diagnostics is started and on-going.
     *
     * @return true is the diagnostics is started and on-going, false otherwise.
     */
    public boolean isStarted() {
        return this.started;
    }
}
