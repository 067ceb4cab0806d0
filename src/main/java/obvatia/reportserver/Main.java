/*
 * Starts the report server: writes a start message, initialises logging, checks that the required
 * server libraries can be loaded and that the jar versions agree, then hands control to
 * MainReportServer.mainFunction. Both checks are skipped when a manual version argument is
 * present. A failure during startup is reported either in a dialog or in the log, depending on
 * whether the server runs with a GUI, and the process exits with status 1. checkVersions raises a
 * RuntimeException whose message is shown to the user by main's catch block.
 */
package obvatia.reportserver;

import obvatia.bl.Version;
import obvatia.bl.VersionDto;
import obvatia.bl.VersionEnum;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.util.ExceptionHandler;
import obvatia.util.ReportServerPropertiesImpl;

import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Report Server application entry point
 *
 */
public class Main {

  public static final String RESOURCES_JAR = "resources.jar";

  public static void main(String[] args) {
    try {
      // The same message goes to both standard output and standard error, so the start time
      // appears in either stream.
      String message = "Report server started at " + new Date().toString();
      System.out.println(message);
      System.err.println(message);
      // Makes Arrays.sort and Collections.sort on objects use the legacy merge sort, which does
      // not throw when a comparator breaks its contract; it is set before any later startup code
      // sorts.
      System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
      // Logging is set up first so that the failures handled below can be written to the log.
      MainReportServer.readArgsAndInitLog(args);
      MainReportServer.initLoggerContext();

      if (Version.getInstance().getVersionManualArgument() == null) {
        checkServerJarIncludes();
      }
      
      // Called inside the try so that any exception it throws is reported and ends startup, like
      // the checks around it.
      ReportServerPropertiesImpl.getInstance();
      if (Version.getInstance().getVersionManualArgument() == null) {
        checkVersions();
      }
    } catch (Exception ex) {
      String message = null;
      // A message ending in ".jar", checked case-insensitively, is treated as a missing jar:
      // "server.jar" becomes "Jar server.jar not found!".
      if (ex.getMessage() != null && ex.getMessage().toLowerCase().endsWith(".jar")) {
        message = "Error initializing Report Server!\nJar " + ex.getMessage()
            + " not found!";
      } else {
        message = "Error initializing Report Server!\n" + ex.getMessage();
      }
      // A GUI start gets a modal error dialog; otherwise the message is only written to the log.
      if (MainReportServer.isStartedWithGUI()) {
        JOptionPane.showMessageDialog(null, message, "Error",
            JOptionPane.ERROR_MESSAGE);
      } else {
        ExceptionHandler.addToLogNoDialogMessage(message);
      }
      System.exit(1);
    }
    // Reached only after initialisation succeeds, because the catch block always exits.
    MainReportServer.mainFunction(args, null);
  }

  /**
   * Tries to load one known class from each server library. The first one missing shows an error
   * dialog, whether or not a GUI is in use, and exits, so the second check never sees a flag left
   * set by the first.
   */
  private static void checkServerJarIncludes() {
    boolean hasMissingJars = false;

    try {
      Class.forName(VersionEnum.SERVER_API.getClassToInstantiate());
    } catch (ClassNotFoundException cnfe) {
      hasMissingJars = true;
    }

    if (hasMissingJars) {
      JOptionPane.showMessageDialog(null, VersionEnum.SERVER_API.getLibraryName() + " should be included in CLASSPATH !", "Error", JOptionPane.ERROR_MESSAGE);
      System.exit(1);
    }

    try {
      Class.forName(VersionEnum.SERVER_COMMON.getClassToInstantiate());
    } catch (ClassNotFoundException cnfe) {
      hasMissingJars = true;
    }
    
    if (hasMissingJars) {
      JOptionPane.showMessageDialog(null, VersionEnum.SERVER_COMMON.getLibraryName() + " should be included in CLASSPATH !", "Error", JOptionPane.ERROR_MESSAGE);
      System.exit(1);
    }
  }
  
  /**
   * Compares the versions of report server, resources, SNMP agent and both server libraries; the
   * first mismatch throws a RuntimeException whose message lists the versions involved.
   */
  private static void checkVersions() throws Exception {
    List<VersionDto> reportServerVersion = null;
    List<VersionDto> snmpAgentVersion = null;
    List<VersionDto> serverApiVersion = null;
    List<VersionDto> serverCommonVersion = null;
    VersionDto resourcesVersion = null;
    reportServerVersion = Version.getInstance().fillVersion(ExceptionHandlerBase.getErrorLog(), Version.PRODUCT_REPORT_SERVER);
    resourcesVersion = Version.getInstance().fillResourcesVersion(ExceptionHandlerBase.getErrorLog());

      snmpAgentVersion = Version.getInstance().fillVersion(ExceptionHandlerBase.getErrorLog(), Version.PRODUCT_SNMP_AGENT);
      serverApiVersion = Version.getInstance().fillServerVersion(ExceptionHandlerBase.getErrorLog(), VersionEnum.SERVER_API);
      serverCommonVersion = Version.getInstance().fillServerVersion(ExceptionHandlerBase.getErrorLog(), VersionEnum.SERVER_COMMON);
    
    /* checking */
    if (!Version.compareBaseAndPatchVersions(reportServerVersion)) {
      // The message reads the base entry at index 0 and the patch entry at index 1 of the list.
      throw new RuntimeException("Invalid reportserver.jar version.\n" 
          + "ReportServer version: " + reportServerVersion.get(0).toString() + "\n"
          + "ReportServer patch version: " + reportServerVersion.get(1).toString());
    }
    // Resources must be compatible with the report server base version; their hashes must also
    // match unless no-revision mode is on or the resources hash is null.
    if (!resourcesVersion.isVersionCompatibleTo(reportServerVersion.get(0)) 
        || (!MainReportServer.isNoRevision() && resourcesVersion.getHash() != null && !resourcesVersion.getHash().equals(reportServerVersion.get(0).getHash()))) {
      throw new RuntimeException("Invalid resources.jar version.\n" 
          + "Resources version: " + resourcesVersion.toString() + "\n"
          + "ReportServer version: " + reportServerVersion.get(0).toString());
    }
    // The SNMP agent checks run only when a version list was obtained for it.
    if (snmpAgentVersion != null) {
      if (!Version.compareBaseAndPatchVersions(snmpAgentVersion)) {
        throw new RuntimeException("Invalid ABSSnmpAgent.jar version.\n" 
            + "ABSSnmpAgent version: " + snmpAgentVersion.get(0).toString() + "\n"
            + "ABSSnmpAgent patch version: " + snmpAgentVersion.get(1).toString());
      }
      if (!Version.compareVersions(reportServerVersion, snmpAgentVersion, MainReportServer.isNoRevision())) {
        // Patch lines are added to the message only when both lists contain exactly two entries.
        boolean displayPatchInfo = reportServerVersion.size() == 2 && snmpAgentVersion.size() == 2;
        throw new RuntimeException("Invalid ABSSnmpAgent.jar version.\n" 
                                    + "ABSSnmpAgent version: " + snmpAgentVersion.get(0).toString() + (displayPatchInfo ? "\nABSSnmpAgent patch version: " + snmpAgentVersion.get(1).toString() : "") + "\n"
                                    + "ReportServer version: " + reportServerVersion.get(0).toString() + (displayPatchInfo ? "\nReportServer patch version: " + reportServerVersion.get(1).toString() : ""));
      }
    }

    // The server API library gets the same base-against-patch check and comparison with the report
    // server as the SNMP agent, but without a null guard.
    if (!Version.compareBaseAndPatchVersions(serverApiVersion)) {
      throw new RuntimeException("Invalid " + VersionEnum.SERVER_API.getLibraryName() + " version.\n" 
          + "Server version: " + serverApiVersion.get(0).toString() + "\n"
          + "Server patch version: " + serverApiVersion.get(1).toString());
    }

    if (!Version.compareVersions(reportServerVersion, serverApiVersion, MainReportServer.isNoRevision())) {
      boolean displayPatchInfo = reportServerVersion.size() == 2 && serverApiVersion.size() == 2;
      throw new RuntimeException("Invalid " + VersionEnum.SERVER_API.getLibraryName() + " version.\n"
                                  + "Server version: " + serverApiVersion.get(0).toString() + (displayPatchInfo ? "\nServer patch version: " + serverApiVersion.get(1).toString() : "") + "\n"
                                  + "ReportServer version: " + reportServerVersion.get(0).toString() + (displayPatchInfo ? "\nReportServer patch version: " + reportServerVersion.get(1).toString() : ""));
    }


    // The patch hashes of the two server libraries must be both non-empty or both missing; exactly
    // one present throws.
    if (serverCommonVersion.get(0).getHashOfPatch() != null && !serverCommonVersion.get(0).getHashOfPatch().isEmpty()) {
      if ((serverApiVersion.get(0).getHashOfPatch() == null || serverApiVersion.get(0).getHashOfPatch().isEmpty())) {
        throw new RuntimeException("Please add both patchserver-api and patchserver-common or remove both of them");				
      }
    } else if ((serverCommonVersion.get(0).getHashOfPatch() == null || serverCommonVersion.get(0).getHashOfPatch().isEmpty()) && (serverApiVersion.get(0).getHashOfPatch() != null && !serverApiVersion.get(0).getHashOfPatch().isEmpty()) ){
      throw new RuntimeException("Please add both patchserver-api and patchserver-common or remove both of them");
    }
    
  }
}
