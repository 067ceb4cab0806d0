/*
 * Builds one report engine per request and wires it to the database and to the open-report
 * registry. It resolves the requested report to a path, lets the parent factory create the engine,
 * then gives the main engine and each subreport their own connection from MainReportServer. Each
 * engine gets an ABSEngineListener that clears the registry entry when rendering finishes. All of
 * this runs under one class-wide lock. On a runtime or report failure, connections already opened
 * are closed and the registry entry is dropped before the exception is rethrown.
 */
package obvatia.reportserver;

import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.util.ABSStringUtils;

import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.cache.EngineFactoryImpl;

import java.sql.Connection;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ABSEngineFactory extends EngineFactoryImpl {

	private static final Logger logger = LogManager.getLogger();
	
	private ProxyReportServerUI reportServerUI;

	public ProxyReportServerUI getReportServerUI() {
		return reportServerUI;
	}

	public void setReportServerUI(ProxyReportServerUI reportServerUI) {
		this.reportServerUI = reportServerUI;
	}

	@Override
	public Engine createEngine(Properties requestProp) throws ReportException {
		Connection[] connSubs = null;
		Connection conn = null;
		Engine engine = null;
		// The lock is the class object, so calls from every factory instance are serialized,
		// including connection acquisition and property loading.
		synchronized (ABSEngineFactory.class) {
			try {
				// The raw request value is reduced to a report name, then resolved to a path; the
				// path is written back into the request so the parent factory loads that file.
				String report = RptServerUtils.extractRptName(requestProp.getProperty("report"));
				report = Utils.getReportPath(report);
				// The NullPointerException is caught below as a RuntimeException; at this point
				// nothing is open yet, so cleanup does nothing and it is rethrown.
				if (report == null) {
					throw new NullPointerException("Report not found !");
				}
				requestProp.put("report", report);

				// create the engine instance
				engine = super.createEngine(requestProp);

				// create a database connection instance

				conn = MainReportServer.getInstance().getDatabaseConnection(true, report);

				if (conn == null) {
					throw new NullPointerException("Cannot connect database !");
				}


				// The registry label combines the report path, the requesting database user and
				// the current time.
				String openByUser = " User: " + requestProp.getProperty("dbsysusername") + "  at: " + ABSStringUtils.getCurrentDateTimeToString();
				PrintingEngineManager.getInstance().addToOpenedReports(engine.hashCode(), report + openByUser);

				// add the listener that is notified when the engine finishes
				ABSEngineListener engineListener = new ABSEngineListener();
				// The listener removes the registry entry when the engine finishes, since the
				// connection itself is closed by the engine.
				engine.addFinishListener(engineListener);
				// inject the connection to the engine instance
				engine.setConnection(conn);
				// automatically close these connection after the engine finishes
				engine.setConnectionCloseOnFinishing(true);
				// load report server properties
				MainReportServer.getInstance().loadProperties();
				// set properties from request to the engine
				ABSPropertiesChecker.setEnginePropertiesFromRequest(engine, requestProp);
				
				// add connection of subreports
				int subReportCount = engine.getSubReportCount();
				// Each subreport connection is stored in connSubs as soon as it is obtained, so a
				// failure later in the loop can still close it in the catch block.
				if (subReportCount > 0) {
					connSubs = new Connection[subReportCount];
					for (int i = 0; i < subReportCount; i++) {
						Engine subEngine = engine.getSubReport(i);
					
						// A subreport's connection is requested by its title, or by its file path
						// when the title is null.
						Connection subReportConn =  MainReportServer.getInstance().getDatabaseConnection(true, subEngine.getReportTitle() != null ? 
								subEngine.getReportTitle(): subEngine.getReportFile().getPath());

						if (subReportConn == null) {
							throw new NullPointerException(i + " Cannot connect database! \n Check DB connection parameters and/or DBMaxNumberofSessions setting.");
						}
						connSubs[i] = subReportConn;	
						PrintingEngineManager.getInstance().addToOpenedReports(engine.hashCode(), subEngine.getReportTitle() + " -- subreport");
						subEngine.addFinishListener(new ABSEngineListener());
						subEngine.setConnection(subReportConn);
						subEngine.setConnectionCloseOnFinishing(true);
						
						//-- Set bind variables support
						ABSPropertiesChecker.enableBindVariablesUsage(subEngine);
						// Update subreports connection info with the terminal client connection info data - user, workstation etc.
						ABSPropertiesChecker.updateConnectionInfo(subEngine, requestProp);
				    	
					}
				}
			} catch (RuntimeException | ReportException ex) {
				// Cleanup failures are only logged, so the original exception still reaches the
				// caller.
				try {
					if (connSubs != null && connSubs.length > 0) {

						for (int i = 0; i < connSubs.length; i++) {
							if (connSubs[i] != null) {
								MainReportServer.getInstance().closeDatabaseConnection(connSubs[i]);
							}
						}
					}

					// The registry entry is added only after the main connection exists, so it is
					// removed only in that case.
					if (conn != null) {
						if (engine != null){
							PrintingEngineManager.getInstance().removeFromOpenedReports(engine.hashCode());
						}
						MainReportServer.getInstance().closeDatabaseConnection(conn);
					}
				} 
				catch (Exception e) {
					logger.error("", e);
				}
				// The multi-catch rethrow keeps the caller seeing the original RuntimeException or
				// ReportException.
				throw ex;
			}
		}
		return engine;
	}

	
}
