/*
 * Lazily created singleton that tags Oracle database sessions with who is using them.
 * updateConnectionInfoForReportServer builds the identifier, module, action and client-info
 * strings, from either the terminal client or the application server. updateConnectionInfo then
 * sends all four in one anonymous PL/SQL block, truncating each to a fixed length. Errors go to
 * the error log queue and are not thrown. The class also writes heap dumps through the HotSpot
 * diagnostic MXBean, which is looked up by reflection and cached in a static field.
 */
package obvatia.reportserver;

import obvatia.bl.session.DatabaseLoggingInfoCommon;
import obvatia.bl.session.IDatabaseLoggingInfo;
import obvatia.util.ExceptionHandler;
import obvatia.util.MessageQueueThread;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.management.MBeanServer;

public class DatabaseLoggingInfoForReportServer extends DatabaseLoggingInfoCommon  {

	private static DatabaseLoggingInfoForReportServer instance;


	/**
	 * The instance is created on the first call and returned unchanged on later calls.
	 */
	public static IDatabaseLoggingInfo getInstance() {
		if (instance == null)
			instance = new DatabaseLoggingInfoForReportServer();

		return instance;
	}
	
	/**
	 * Attach client data to the connection - the terminal client (user, workstation, business unit)
	 * or the application server if no client info is requested.
	 */
	public void updateConnectionInfoForReportServer(Connection conn, String reportFileName, boolean isClientInfo,
			String systemUserName, String workstationCode, String businessUnitCode, String appSrvHostName, String appSrvPortNumber, String partOfStackTrace,
			String rptServerHostName, String rptServerPortNumber) {

		// For example, client info with user u1, station W1 and business unit B1 gives "USER: u1
		// STATION: W1 BU: B1"; otherwise the host and port of the application server are used.
		final String clientIdentifier =
			isClientInfo ? "USER: " + systemUserName + " STATION: " + workstationCode + " BU: " + businessUnitCode 
					: "SERVER: " + appSrvHostName + ":" + appSrvPortNumber;
		// With client info, the stack-trace fragment becomes client info and the report file
		// becomes the action; without it, the report file becomes client info and the server
		// host:port becomes the action.
		final String clientInfo =
			isClientInfo 
				? partOfStackTrace
				: reportFileName ;	
		final String actionName =
			isClientInfo 
				? reportFileName
				: appSrvHostName + ":" + appSrvPortNumber;	
		
		// For a report server host rs on port 8080 this gives "ABSSoluteRep@rs:8080", 20
		// characters, well under the 48 kept below.
		final String moduleName =  
				"ABSSoluteRep@" + rptServerHostName + ":" + rptServerPortNumber;

		
		updateConnectionInfo(conn, ExceptionHandler.getErrorLog(), clientIdentifier, moduleName, actionName, clientInfo);	 

	}

	public void updateConnectionInfo(Connection conn, MessageQueueThread errorLog, String clientIdentifier, String moduleName,
			String actionName, String clientInfo) {
		PreparedStatement ps = null;

		try {
			// Oracle
			ps = conn.prepareCall(" BEGIN " +
					"      DBMS_SESSION.SET_IDENTIFIER(?); " +
					"      DBMS_APPLICATION_INFO.SET_MODULE(?, ?); " +
					"      DBMS_APPLICATION_INFO.SET_CLIENT_INFO(?);  END; ");

			// Bind positions run 1 to 4 in placeholder order; SET_MODULE takes the module first
			// and then the action.
			int idx = 1;
			// Values are cut to 64, 48, 32 and 64 characters respectively, so a 70-character
			// identifier keeps its first 64; null values are passed through as null.
			ps.setString(idx++, 
					clientIdentifier != null && clientIdentifier.length() > 64 ? clientIdentifier.substring(0, 64) :  clientIdentifier);
			ps.setString(idx++, 
					moduleName != null && moduleName.length() > 48 ? moduleName.substring(0, 48) :  moduleName);
			ps.setString(idx++, actionName != null && actionName.length() > 32 ? actionName.substring(0, 32) :  actionName);
			ps.setString(idx++,
					clientInfo != null && clientInfo.length() > 64 ? clientInfo.substring(0, 64) :  clientInfo);


			ps.execute();
		} catch (Exception ex) {
			// Failures are reported only through errorLog; with a null errorLog they are dropped.
			if (errorLog != null) errorLog.add("", "Error Updating DB Connection Info!", "", ex);
		} finally {
			try {
				if (ps != null) ps.close();
			} catch (Exception ex) {
				if (errorLog != null) errorLog.add("", "", "", ex);
			}
		}

	}

	// Hotspot mbean to create a heap dump
	private synchronized void initHotspotMBean() {
		// The method is synchronized and the field is static, so the proxy is created once and
		// shared by all callers.
		if (hotspotMBean == null) {
			hotspotMBean = getHotspotMBean();
		}
	}

	// Dumps the heap snapshot into a file.
	@Override
	public void createHeapDump(String fileName, boolean live) {
		initHotspotMBean();
		try {
			// dumpHeap is invoked by reflection, so this class has no compile-time reference to
			// com.sun.management types.
			Class<?> clazz = Class.forName(HOTSPOT_DIAGNOSTIC_MXBEAN_CLASS);
			Method m = clazz.getMethod("dumpHeap", String.class, boolean.class);
			m.invoke(hotspotMBean, fileName, live);
		} catch (RuntimeException re) {
			// Runtime exceptions pass through unchanged, and checked reflection failures are
			// wrapped in a RuntimeException.
			throw re;
		} catch (Exception exp) {
			throw new RuntimeException(exp);
		}
	}

	// Private methods and fields
	private static Object hotspotMBean;
	private static final String HOTSPOT_BEAN_NAME =
			"com.sun.management:type=HotSpotDiagnostic";
	private static final String HOTSPOT_DIAGNOSTIC_MXBEAN_CLASS =
			"com.sun.management.HotSpotDiagnosticMXBean";
	private Object getHotspotMBean() {
		try {
			Class<?> clazz =
					Class.forName(HOTSPOT_DIAGNOSTIC_MXBEAN_CLASS);
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			// The proxy forwards calls to the platform MBean server under the HotSpot diagnostic
			// object name.
			return ManagementFactory.newPlatformMXBeanProxy(server,
							HOTSPOT_BEAN_NAME, clazz);
		} catch (RuntimeException re) {
			throw re;
		} catch (Exception exp) {
			throw new RuntimeException(exp);
		}
	}

}
