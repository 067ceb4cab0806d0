/*
 * Polls the report server's latest license and adopts it when its ID differs from the one last
 * seen, starting with the license read at construction. On each such change it re-checks the SNMP
 * license and starts the server's timers if that check just enabled the module.
 */
package obvatia.reportserver;

import obvatia.bl.applicationaccess.LicenseInfo;
import obvatia.util.ExceptionHandler;

public class ReportServerLicenseCheckTimer implements Runnable {

    private LicenseInfo currentLicenseInfo;
    private MainReportServer mainReportServer = MainReportServer.getInstance();

    public ReportServerLicenseCheckTimer() {
        currentLicenseInfo = mainReportServer.getLatestLicense();
    }

    @Override
    public void run() {
        LicenseInfo licenseInfo = mainReportServer.getLatestLicense();
        if (licenseInfo != null && licenseInfo.getID() != currentLicenseInfo.getID()) {
            currentLicenseInfo = licenseInfo;

            boolean oldSnmpModuleEnabled = mainReportServer.isSnmpModuleEnabled();
            mainReportServer.checkSnmpLicense();
            boolean newSnmpModuleEnabled = mainReportServer.isSnmpModuleEnabled();
            // Timers start only on a disabled-to-enabled transition; a new license that keeps or
            // drops the module starts nothing here.
            if (!oldSnmpModuleEnabled && newSnmpModuleEnabled) {
                ExceptionHandler.addToLog("SNMP Agent will be started because the new license contains the module!");
                mainReportServer.startTimers();
            }
        }        
    }
 
}
