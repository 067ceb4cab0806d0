/*
 * Implements the reporting engine's properties checker, which vets each report request before and
 * after the engine is built. The engine-less checkProperties resolves the requested report path
 * and reads the cmd and absoperation parameters to tell preview, print, refresh and export apart.
 * It posts status lines to the shared server UI, may export a finalized invoice to PDF, and
 * rewrites the "report" property to the resolved path. The engine-aware checkProperties logs the
 * request, may change and tag the database session, and reloads server settings.
 * setEnginePropertiesFromRequest applies paper size, margins, prompts, locale and print date, then
 * hands off to setSubreportsSettings, which walks the main report and every subreport to translate
 * labels and swap number and date fields for generated string formulas.
 */
package obvatia.reportserver;

import obvatia.reportserver.diagnostics.ReportServerDiagnostics;
import obvatia.util.ABSFolders;
import obvatia.util.ExceptionHandler;

import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.Fields;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.Paragraph;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.Text;
import com.inet.report.TextPart;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The resource bundle, the UI reference and the colour flag are static and shared by every
 * instance and by the static helpers; only the logger belongs to an instance.
 */
public class ABSPropertiesChecker implements PropertiesChecker {

	  /**
	   * Every status line sent to the UI takes its labels from this bundle, so a missing key
	   * throws MissingResourceException, which the surrounding catch reports as an unexpected
	   * exception.
	   */
	  static ResourceBundle res;
	  /**
	   * Set lazily by the first engine-less checkProperties call; the static helpers below also
	   * post their errors through this reference.
	   */
	  private static ProxyReportServerUI reportServerUI;
	  
	  /**
	   * Passed to the formatting and debug-colouring helpers; nothing in this class assigns it
	   * another value.
	   */
	  static boolean disableColors = false;
	  private Logger logger = LogManager.getLogger(); 

	  public enum ReportLocationType 
	  {
	      /**
	       * Each constant's folder name is identical to the constant's own name.
	       */
	      STANDARD("STANDARD"), CUSTOMER("CUSTOMER"), ABSMODIFIED("ABSMODIFIED");

	      private String folderName;

	      private ReportLocationType(String folderName) {
	          this.folderName = folderName;
	      }

	      public String getFolderName() {
	          return this.folderName;
	      }
	  };

	  static {
	    // Loaded during class initialisation, so a missing bundle makes the class fail to load
	    // instead of failing a single request.
	    res = ResourceBundle.getBundle("FrameReportServer_Res");
	  }

	  /**
	   * Runs before the engine exists and works only on the request properties, which it may alter
	   * (workstation removed, report rewritten).
	   */
	  public void checkProperties(Properties requestProp, Object extra) throws ReportException {
	    
		if (reportServerUI==null)
			reportServerUI = MainReportServer.getInstance().getReportServerUI();
		// Every exception below is handled and shown in the UI rather than thrown, so the request
		// goes on with whatever property changes were made before the failure.
		try {
	    String reportNotFound = "";
	    // A null path means the report file was not found; the messages then carry the
	    // msgRptNotFound text and fall back to the raw name from the request.
	    String report = Utils.getReportPath(RptServerUtils.extractRptName(requestProp
	        .getProperty("report")));

	    if (report == null) {
	      reportNotFound = res.getString("msgRptNotFound");
	    } // if

	    String workstation = requestProp.getProperty("workstation");

	    // Falls back to the lowercase session-logging key, the same key updateConnectionInfo reads
	    // for the workstation code.
	    if (workstation == null) {
	      workstation = requestProp.getProperty("dbwktcode");
	    } // if

	    // Removing the key means later stages no longer see the workstation in the request
	    // properties.
	    requestProp.remove("workstation");

	    // Each recognised cmd appends its own label to this prefix. The checks are
	    // case-insensitive and mutually exclusive, so at most one label is added.
	    String actionMsg = " Action: ";
	    String action = actionMsg;
	    String cmd = requestProp.getProperty("cmd");
	    boolean printOfFinalizedInvoice = false;
	    boolean previewOfFinalizedInvoice = false;
	    String pdfExportPath = requestProp.getProperty("pdfexportpath", "");
	    String absoperation = requestProp.getProperty("absoperation", "");
	    String invoicenumber = requestProp.getProperty("invoicenumber");
	    boolean absPreview = false;
	    boolean inetPreview = false;

	    if (cmd != null) {
	      // A page request counts as a preview; a non-empty invoicenumber marks it as a
	      // finalized-invoice preview.
	      if ("get_pg".equalsIgnoreCase(requestProp.getProperty("cmd"))) {
		inetPreview = true;
		action += res.getString("msgRptView");
		previewOfFinalizedInvoice = invoicenumber != null && invoicenumber.length() > 0;
	      } // if

	      // Page and page-count requests count as printing; a non-empty invoicenumber marks a
	      // finalized-invoice print.
	      if ("get_lpg".equalsIgnoreCase(requestProp.getProperty("cmd")) ||
	          "get_pg_count".equalsIgnoreCase(requestProp.getProperty("cmd"))) {
		inetPreview = false;
		action += res.getString("msgRptPrint");
		printOfFinalizedInvoice = invoicenumber != null && invoicenumber.length() > 0; 
	      } // if
	      
	      // Refresh and export are logged here at once, whatever the page parameter says.
	      if ("rfsh".equalsIgnoreCase(requestProp.getProperty("cmd"))) {
		 inetPreview = true;
		 action += res.getString("msgRptRefresh");
		 String s =  res.getString("msgUser") + ": " + workstation + "; " + 
			res.getString("msgReport") + " " + reportNotFound + ": /" +
			Utils.getReportFolderName(report != null ? report : 
			RptServerUtils.extractRptName(requestProp.getProperty("report"))) + "/" +
			Utils.getReportFileName(report != null ? report : 
			RptServerUtils.extractRptName(requestProp.getProperty("report"))) + 
			";" + action + ".";
		  reportServerUI.addMessage(s);

	      } // if   
	      
	      if ("export".equalsIgnoreCase(requestProp.getProperty("cmd"))) {
		 inetPreview = true;
		 action += res.getString("msgRptExport");
		 String s =  res.getString("msgUser") + ": " + workstation + "; " + 
		  			res.getString("msgReport") + " " + reportNotFound + ": /" +
		  			Utils.getReportFolderName(report != null ? report : 
		  					RptServerUtils.extractRptName(requestProp.getProperty("report"))) + "/" +
		  			Utils.getReportFileName(report != null ? report : 
		  					RptServerUtils.extractRptName(requestProp.getProperty("report"))) + 
		  			";" + action + ".";
		 reportServerUI.addMessage(s);

	      } // if
	      
	    } // if

	    // Page-limit and group-tree requests skip all logging and export below, but the report
	    // path rewrite at the end still applies.
	    if ( requestProp.getProperty("cmd") == null ||
	        (!"get_pg_limit".equalsIgnoreCase(requestProp.getProperty("cmd")) && 
	         !"get_grouptree".equalsIgnoreCase(requestProp.getProperty("cmd")))) 
	    {
	      // Only the first character of absoperation counts, and it is compared case-sensitively:
	      // "p1" gives true, "P1" or "x" give false. Without absoperation the flag simply follows
	      // inetPreview.
	      if (absoperation != null && absoperation.length() > 0) {
		absPreview = "p".equals(absoperation.substring(0, 1));
	      } // if 
	      else
	    	  absPreview = inetPreview;    

	      // Logs requests that are neither previews nor finalized-invoice jobs, such as a plain
	      // print, once per call.
	      if(!inetPreview && !absPreview && !previewOfFinalizedInvoice && !printOfFinalizedInvoice)
	      {

		String s =  res.getString("msgUser") + ": " + workstation + "; " + 
			res.getString("msgReport") + " " + reportNotFound + ": /" +
			Utils.getReportFolderName(report != null ? report : 
			RptServerUtils.extractRptName(requestProp.getProperty("report"))) + "/" +
			Utils.getReportFileName(report != null ? report : 
			RptServerUtils.extractRptName(requestProp.getProperty("report"))) + 
			";" + action + ".";
		  reportServerUI.addMessage(s);

	      }
	      boolean firstPage = false;
	      String page = requestProp.getProperty("page");

	      if (page != null) {
		// Only page "1" logs a preview, so a multi-page preview produces one message rather than
		// one per page.
		if ("1".equalsIgnoreCase( requestProp.getProperty("page"))) {
		  firstPage = true;
		  if(inetPreview && absPreview && !previewOfFinalizedInvoice && !printOfFinalizedInvoice)
		  {
		    String s =  res.getString("msgUser") + ": " + workstation + "; " + 
					res.getString("msgReport") + " " + reportNotFound + ": /" +
					Utils.getReportFolderName(report != null ? report : 
					RptServerUtils.extractRptName(requestProp.getProperty("report"))) + "/" +
					Utils.getReportFileName(report != null ? report : 
					RptServerUtils.extractRptName(requestProp.getProperty("report"))) + ";" + action + ".";
				  reportServerUI.addMessage(s);
				  // While diagnostics run, the report file is copied into the log folder,
				  // replacing any earlier copy of the same name.
				  if(ReportServerDiagnostics.getInstance().isStarted()) {
						Path reportFile = Paths.get(RptServerUtils.extractRptName(report));
						Files.copy(reportFile, Paths.get(ABSFolders.getInstance().getLogFolder() + File.separator + reportFile.getFileName()), 
								StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);					
					}
		  }
		} 
	      } else {
		// With no page parameter, only a not-found report is logged, and that message has no
		// action part.
		if (reportNotFound != null && reportNotFound.length() > 0) {
		  String s =  res.getString("msgUser") + ": " + workstation + "; " + 
			res.getString("msgReport") + " " + reportNotFound + ": /" +
			Utils.getReportFolderName(report != null ? report : 
			RptServerUtils.extractRptName(requestProp.getProperty("report"))) + "/" +
			Utils.getReportFileName(report != null ? report : 
			RptServerUtils.extractRptName(requestProp.getProperty("report")));
	          reportServerUI.addMessage(s);
		} // if
	      } // if 

	      // Exports a finalized invoice either on a print that is not marked as an ABS preview, or
	      // on the first page of one that is. Example: cmd=get_lpg, invoicenumber=42, no
	      // absoperation gives print=true and absPreview=false, so it exports; cmd=get_pg, page=1,
	      // invoicenumber=42 gives absPreview=true and firstPage=true, so it exports too.
	      if ((printOfFinalizedInvoice && !absPreview) || (previewOfFinalizedInvoice && firstPage && absPreview))
	      {
			String s =  res.getString("msgUser") + ": " + workstation + "; " + 
						res.getString("msgReport") + " " + reportNotFound + ": /" +
						Utils.getReportFolderName(report != null ? report : 
							RptServerUtils.extractRptName(requestProp.getProperty("report"))) + "/" +
							Utils.getReportFileName(report != null ? report : 
								RptServerUtils.extractRptName(requestProp.getProperty("report"))) +
								";" + action + ".";
				  reportServerUI.addMessage(s);
	        ExportReport.exportInvoiceToPDF(requestProp, report, workstation, reportNotFound, pdfExportPath, res);
 	      }

	    } // if CMD condition
	    // Hands the resolved full path on in place of the short name. An unresolved report keeps
	    // the name from the request.
	    if (report != null) {
	      requestProp.setProperty("report", report);
	    } // if
	    
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
	        reportServerUI.addMessage("Unexpected exception " + ex.getMessage());
		}

  }

	/**
	 * Runs once the engine exists. Settings are reloaded only after the session has been prepared,
	 * so changes on disk take effect from the next request.
	 */
	public void checkProperties(Engine engine, Properties requestProp, Object extra)
			throws ReportException 
	{
		printEngineLogData(engine, requestProp);
		enableBindVariablesUsage(engine);
		updateConnectionInfo(engine, requestProp);

		if(MainReportServer.isDebugMode())
			logger.debug("2 checkProperties = " + requestProp);

		try {
			MainReportServer.getInstance().loadProperties();	//refresh settings
		} catch (Exception ex) {
	        ExceptionHandler.handle(ex);
	        reportServerUI.addMessage("Unexpected exception " + ex.getMessage());
		}
	}
	
	private void printEngineLogData(Engine engine, Properties requestProp) throws ReportException
	{

		// Separator line so each engine-level check is easy to find in the log.
		logger.info("===================== CheckProperties from engine =====================");

		logger.info("Request params sent: " + requestProp);

		logger.info("Subreport count: " + engine.getSubReportCount());

	}

	/**
	 * Sets cursor_sharing=similar on the report's database session
	 * when the EnableBindVariables setting is "true".
	 */
	public static void enableBindVariablesUsage(Engine engine) {
		
		// Only the exact lowercase string "true" turns this on; "TRUE" or "1" leave the session
		// unchanged.
		String enableBindVariablesUsage = MainReportServer.getInstance().getStringPropertyValue("EnableBindVariables");
		if(enableBindVariablesUsage==null || !"true".equals(enableBindVariablesUsage))
			return;
		   
		Connection con = null;
		Statement stmt = null;
		
		try {
		 // Only the connection of datasource 0 is altered; a null connection is skipped silently.
		 con = engine.getDatabaseTables().getDatasource(0).getConnection();
		 if(con != null)
		 {
			stmt = con.createStatement();
			stmt.execute("alter session set cursor_sharing=similar");
			stmt.close();
		 }
		} catch (ReportException | SQLException f) {
			// Database or engine errors are reported, and the report still runs without the
			// session change.
			ExceptionHandler.handle(f);
			reportServerUI.addMessage("Unexpected exception " + f.getMessage());
			
		} finally {
			try {
				if (stmt != null)
		  			stmt.close();	
			} catch (SQLException e1) {
				ExceptionHandler.handleWithLogOnly(e1, "");
			}
		}
		return;
	}
	
	/**
	 * Updates connection info regarding the report client 
	 * used for viewing the report.
	 */
	public static void updateConnectionInfo(Engine engine, Properties requestProp) {
		
		// Returns quietly on a null engine or request, or when report-server session logging is
		// switched off in the database logging settings.
		if(requestProp == null || engine == null)
			return;
		
		if(!DatabaseLoggingInfoForReportServer.getInstance().getDatabaseSettingsLoggingInfo().isLogDBSessionRepServer())
			return;

		try {
			
			String dbWorkstationCode 	= null;
			String dbSystemUserName 	= null;
			String dbCurrentBusinessUnitCode= null;
			String dbAppSrvHostName 	 = null;
			String dbAppSrvPortNr 	 	= null;
			
			// Keys are read in lowercase, e.g. "dbwktcode", matching the fallback key used in
			// checkProperties.
			String dbInfoType 	 = requestProp.getProperty("dbInfoType".toLowerCase());
			// "1" selects the client fields; any other value, or none, selects the
			// application-server fields, and the other group stays null in the call below.
			boolean isClientInfo = (dbInfoType != null) && ("1".equalsIgnoreCase(dbInfoType));
		
			//1.Client information received:
			if(isClientInfo){
				 
				dbWorkstationCode = requestProp.getProperty("dbWktCode".toLowerCase());
				dbSystemUserName  = requestProp.getProperty("dbSysUserName".toLowerCase());
				dbCurrentBusinessUnitCode = requestProp.getProperty("dbBUCode".toLowerCase());
			}
			//2.Application Server information received:
			else{
				dbAppSrvHostName   = requestProp.getProperty("dbAppSrvHostName".toLowerCase());
				dbAppSrvPortNr 	   = requestProp.getProperty("dbAppPortNr".toLowerCase());
			}
			
			String dbClientStackTrace = null;
			if(DatabaseLoggingInfoForReportServer.getInstance().getDatabaseSettingsLoggingInfo().isLogStackTraceRepServer()){
				// ----- Get the stack trace from the request: -----
				String encodedStackTrace = requestProp.getProperty("dbClientStackTrace".toLowerCase());
				// The stack trace arrives URL-encoded and is decoded as ISO-8859-1; it is read
				// only when stack-trace logging is enabled.
				if (encodedStackTrace != null)
					dbClientStackTrace = URLDecoder.decode(encodedStackTrace, "ISO-8859-1");
				// ----------------------------------------------    
			}
			
			//dimension used for displaying the CLIENT_INFO according to the requested report
			String rptFileName = Utils.getReportFileName(Utils.getReportPath(RptServerUtils.extractRptName(requestProp.getProperty("report"))));
			
			// This report server's own host and port are sent in both the client and the
			// application-server case.
			String host = MainReportServer.getInstance().getHostNameFromPropertiesFile();
			String port = "" + MainReportServer.getInstance().getPortNumber();

			// Only an open connection is tagged; any failure is written to the log only and never
			// shown in the UI, so viewing is not affected.
			Connection conn = engine.getDatabaseTables().getDatasource(0).getConnection();
			
			if(conn != null && !conn.isClosed()){
				((DatabaseLoggingInfoForReportServer)DatabaseLoggingInfoForReportServer.getInstance()).updateConnectionInfoForReportServer(
						conn,
						rptFileName,					//report name as type
						isClientInfo,
						dbSystemUserName,
						dbWorkstationCode,
						dbCurrentBusinessUnitCode,
						dbAppSrvHostName,
						dbAppSrvPortNr,
						dbClientStackTrace,
						host,
						port);
			}
		} catch (Exception ex) {
	        ExceptionHandler.handleWithLogOnly(ex, "");
		}
		return;
	}

  /**
   * Copies server settings and request parameters onto a freshly built engine, then hands off to
   * setSubreportsSettings for per-element changes.
   */
  public static void setEnginePropertiesFromRequest(Engine engine, Properties requestProp) {
    try {
      String reportName = Utils.getReportFileName(RptServerUtils.extractRptName(requestProp
          .getProperty("report")));
      // Drops the last four characters, the ".rpt" extension, e.g. "Invoice.rpt" becomes
      // "Invoice", which keys the "InvoiceWidth" and "InvoiceHeight" settings.
      reportName = reportName.substring(0, reportName.length() - 4);

      int width = MainReportServer.getInstance().getPropertyValue(reportName + "Width");
      // Only positive values are applied; zero or a negative value leaves the report's own setting
      // in place.
      if (width > 0) {
        engine.getReportProperties().setPaperWidth(width);
      }
      int height = MainReportServer.getInstance().getPropertyValue(reportName + "Height");
      if (height > 0) {
        engine.getReportProperties().setPaperHeight(height);
      }

      int marginLeft = MainReportServer.getInstance().getPropertyValue("MarginLeft");
      if (marginLeft > 0) {
        engine.getReportProperties().setMarginLeft(marginLeft);
      }
      int marginTop = MainReportServer.getInstance().getPropertyValue("MarginTop");
      if (marginTop > 0) {
        engine.getReportProperties().setMarginTop(marginTop);
      }
      int marginRight = MainReportServer.getInstance().getPropertyValue("MarginRight");
      if (marginRight > 0) {
        engine.getReportProperties().setMarginRight(marginRight);
      }
      int marginBottom = MainReportServer.getInstance().getPropertyValue("MarginBottom");
      if (marginBottom > 0) {
        engine.getReportProperties().setMarginBottom(marginBottom);
      }

      // Applied after the per-report size, so a positive global PaperWidth or PaperHeight
      // overrides the per-report value.
      int paperWidth = MainReportServer.getInstance().getPropertyValue("PaperWidth");
      if (paperWidth > 0) {
        engine.getReportProperties().setPaperWidth(paperWidth);
      }
      int paperHeight = MainReportServer.getInstance().getPropertyValue("PaperHeight");
      if (paperHeight > 0) {
        engine.getReportProperties().setPaperHeight(paperHeight);
      }

      String propName = null;
      String propValue = null;
      boolean abscustomreport;
      // Picks the key prefix for prompt values. For a prompt named "StartDate" the key is
      // "promptstartdate" in a custom report and "param_startdate" otherwise; custom reports pass
      // the value through unchanged.
      abscustomreport = Boolean.parseBoolean(requestProp.getProperty("abscustomreport", "false"));
        Fields fields = engine.getFields();
        int promptFieldsCount = fields.getPromptFieldsCount();
        // The loop index is both the prompt field's position and the position given to setPrompt.
        for (int i = 0; i < promptFieldsCount; i++) {
          propName = fields.getPromptField(i).getName();
          if (abscustomreport) {
            propValue = requestProp.getProperty("prompt" + propName.toLowerCase());
          } else {
            propValue = requestProp.getProperty("param_" + propName.toLowerCase());
          }
          if (propValue != null) {
            if (abscustomreport) {
              engine.setPrompt(propValue, i);
            } else {
              // prompt types: 9 = date, 15 = date/time, 10 = time
              if (fields.getPromptField(i).getPromptType() == 15 || 
                  fields.getPromptField(i).getPromptType() == 9) {
                // The literal "null" is passed through as is, so a date prompt can be left without
                // a value.
                if ("null".equals(propValue)) {//do not format <No value> date field
                  engine.setPrompt(propValue, i);
                } else {
                  // The substrings assume the fixed layouts shown in the examples; a shorter value
                  // throws, the error is handled, and that prompt stays unset.
                  try {
                    String date = "";
                    if (fields.getPromptField(i).getPromptType() == 9) {
                      // 2012-06-15
                      // Formated date to be Date(2012,06,15) and not Date(20120615);
                      date = "Date(" + propValue.substring(0, 4) + "," + propValue.substring(5, 7) + "," + propValue.substring(8, 10) + ")";
                    } else {
                      // 2012-03-07 12:00:00
                      // Formated date to be DateTime(2012,03,07,12,00,00) and not DateTime(20120307120000);
                      date = "DateTime(" + propValue.substring(0, 4) + "," + propValue.substring(5, 7) + "," + propValue.substring(8, 10) + "," + propValue.substring(11, 13) + "," + propValue.substring(14,16) + "," + propValue.substring(17,19) + ")";
                    }
                    engine.setPrompt(date, i);
                  } catch (Exception ex) {
                    ExceptionHandler.handle(ex);
                  }
                }
              } else {
				  // Time prompts go through the time conversion helper. Every other type, and the
				  // literal "null", is passed through raw.
				  if(fields.getPromptField(i).getPromptType() == 10 && !"null".equals(propValue)) {
					try {
					  String time = Utils.getTimeFromStringToString(propValue);
					  engine.setPrompt(time, i);
					} catch (Exception ex) {
					  ExceptionHandler.handle(ex);
					}
				  } else
                    engine.setPrompt(propValue, i);
              }
            }
          }
        }
      String localeLanguage = requestProp.getProperty("locale");
      String localeCountry = requestProp.getProperty("localecountry");

      // With no language in the request, both language and country come from the JVM default, and
      // any localecountry sent is ignored; "de" with no country gives Locale("de", "").
      if(localeLanguage == null) {
          localeLanguage = Locale.getDefault().getLanguage();
          localeCountry  = Locale.getDefault().getCountry();
      }

      Locale localeOfReport = new Locale(localeLanguage, localeCountry == null ? "" : localeCountry);
      // The returned index is passed down to the date/time formatting of every field element.
      int indexLocale = ReportFormatFunctions.addLocale(localeOfReport);

      String userPrintDateStr = requestProp.getProperty("userprintdate");
      Date userPrintDate = null;
      // Missing or blank means no print date is set. An unparsable value is logged and replaced by
      // the current time.
      if (userPrintDateStr != null && !"".equals(userPrintDateStr.trim())) {
        try {
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          userPrintDate = sdf.parse(URLDecoder.decode(userPrintDateStr, "ISO-8859-1"));
        } catch (Exception e) {
          ExceptionHandler.handleWithLogOnly(e, "");
          userPrintDate = new Date(System.currentTimeMillis());
        }
      }

      setSubreportsSettings(engine, localeOfReport, indexLocale, reportName, userPrintDate);
    } catch (ReportException e) {
        ExceptionHandler.handle(e);
        reportServerUI.addMessage("Unexpected exception " + e.getMessage());
    }
  }

  /**
   * Visits the main report and each subreport, translating text labels and replacing visible
   * number and date fields with string formula fields named ABS1, ABS2 and so on.
   */
  private static void setSubreportsSettings(Engine engine, Locale localeOfReport, int indexLocale,
      String reportName, Date userPrintDate) {
    // One counter runs across the main report and all subreports, so each generated formula name
    // is used only once within the report.
    int nameIndex = 1;
    try {

      ResourceBundle propsResourceLabels = null;
      String absTranslation = MainReportServer.getInstance().getStringPropertyValue("TranslateLabelPerReport");
      // Accepts "1" or "true" in any letter case; anything else, or no setting, turns translation
      // off.
      boolean translateLabelsPerReport = (absTranslation == null) ? false :
    	  (("1".equalsIgnoreCase(absTranslation)) || ("true".equalsIgnoreCase(absTranslation)));

      // reportName arrives without its extension, so ".rpt" is appended back for the check.
      boolean isTaylorMadeRpt = Utils.isTaylorMadeReport(Utils.getReportFileName(reportName) + ".rpt");
      boolean translateLabels = false;
      if (translateLabelsPerReport) {
    	Locale localeEngine = engine.getLocale();
    	String localeLanguage = (localeOfReport != null) ? localeOfReport.getLanguage() : localeEngine.getLanguage();
    	String resourceFileName = MainReportServer.getResourceFileName(localeLanguage);

    	// Translation needs a resource file for the language and either an isTaylorMadeRpt report
    	// or a language other than English; a standard English report is never translated.
    	translateLabels = (resourceFileName != null) && translateLabelsPerReport &&
                      (isTaylorMadeRpt || !("en".equalsIgnoreCase(localeLanguage)));
        if (translateLabels) {
          try {
        	// isTaylorMadeRpt reports first try the Custom-prefixed bundle, then the standard
        	// bundle with no fallback to the JVM default locale.
        	if(isTaylorMadeRpt) {
              try {
                    propsResourceLabels = ResourceBundle.getBundle(
                        "Custom" + MainReportServer.getResourceFileName(),
                        new Locale(localeLanguage, localeOfReport.getCountry()));
                } catch(MissingResourceException mre) {
                    propsResourceLabels = ResourceBundle.getBundle(
                        MainReportServer.getResourceFileName(),
                        new Locale(localeLanguage, localeOfReport.getCountry()), ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
                }
        	}
        	else {
                propsResourceLabels = ResourceBundle.getBundle(
                        MainReportServer.getResourceFileName(),
                        new Locale(localeLanguage, localeOfReport.getCountry()));
        	}
          } catch (Exception exc) {
            // Any failure to load labels turns translation off; errors are reported only for
            // reports that are not isTaylorMadeRpt.
            if (!isTaylorMadeRpt)
              ExceptionHandler.handle(exc);
            translateLabels = false;
          }
        }
      }
      Engine mainReport = engine;//main report engine
      // Slot 0 holds the main report and slot i+1 holds subreport i, so one loop below covers
      // every engine.
      Engine[] subreports = new Engine[mainReport.getSubReportCount() + 1];
      subreports[0] = engine;
      for (int subReport = 0; subReport < mainReport.getSubReportCount(); subReport++)
        subreports[subReport + 1] = engine.getSubReport(subReport);
      String decimalSeparator = MainReportServer.getInstance().getStringPropertyValue("DecimalSeparator");
      String thousandSeparator = MainReportServer.getInstance().getStringPropertyValue("ThousandSeparator");
      
      // Each separator is trimmed and cut to its first character, e.g. " ,. " becomes ","; blank
      // becomes null. Number formatting runs when at least one separator remains.
      if(decimalSeparator != null){                	  
    	  decimalSeparator = decimalSeparator.trim();
    	  if(decimalSeparator.length() > 0)
    		  decimalSeparator = decimalSeparator.substring(0, 1);
          if(decimalSeparator.length() == 0)
          	  decimalSeparator  = null;
      }
      
      if (thousandSeparator != null){
    	  thousandSeparator = thousandSeparator.trim();
          if(thousandSeparator.length() > 0)
        	  thousandSeparator = thousandSeparator.substring(0, 1);
          if (thousandSeparator.length()==0)
          	  thousandSeparator = null;
      }
      
      boolean formatNumbers = (decimalSeparator != null && decimalSeparator.length() == 1) ||
    		 				  (thousandSeparator != null && thousandSeparator.length() == 1);

      for (int subReport = 0; subReport < subreports.length; subReport++) {
    	
        engine = subreports[subReport];
        // Every engine, subreports included, gets the same user print date.
        if (userPrintDate != null)
          engine.setPrintDate(userPrintDate);
        if (engine != mainReport) 
        {
          // Subreports take the main report's locale so their output matches it.
          engine.setLocale(mainReport.getLocale());//set to be the same local of the main report engine
        }//if

        // Groups are numbered from 1; any group that repeats its header also repeats it within the
        // footer.
        for (int kg = 1; kg<=engine.getGroupCount(); kg++) { //put on all sub-reports
          Group gr = engine.getGroup(kg);
          if ( gr.getRepeatGroupHeader() )
            gr.setRepeatGroupHeaderWithinFooter(true);
        }

	    Fields fields = engine.getFields();
        List<Section> sections = engine.getSections();
        
        // A null section list is treated as empty, so that engine gets only the date and locale
        // settings above.
        if (sections == null) {
        	sections = new Vector<Section>();
        }
        
        int secCount = sections.size();
        
        //iterates through every section of the subreport
        for (int s = 0; s < secCount; s++) {
          
        	Section section = sections.get(s);
          	Vector elementsV = section.getElementsV();
          
          	//iterates through every element from the section
          	for (int i = 0; elementsV != null && i < elementsV.size(); i++) {
            
        		Element elem = (Element) elementsV.elementAt(i);
              	
        		if(elem != null) {
	            
	        		try{
	          
	        			//translate label: start	
	        			if (translateLabels && elem instanceof Text) {
	        				
	        				//iterates through every paragraph from the current element
	        				for (int paragraph = 0; paragraph < ((Text) elem).getParagraphCount(); paragraph++) {
	                  
	        					Paragraph para = ((Text) elem).getParagraph(paragraph);
	                  
	        					//iterates through every part from the current paragraph
	        					for (int part = 0; part < para.getPartCount(); part++) {
	                    
	        						Element elemPart = para.getPart(part);
	                    
	        						if (elemPart instanceof TextPart) {
	        							TextPart tPart = (TextPart) elemPart;
	        							String label = tPart.getText();
	        							label = Utils.trimNewLineAndSpaceChars(label);
	                      
	        							if (label != null && label.trim().length() > 0 && !Utils.isVersionLabel(label)) {
	        								String searchLabel = reportName.toLowerCase() + "." + label;
	                        
	        								//searches the label in the recources file associated to report
	        								String newLabel = null;
	        								try {
	        									newLabel = propsResourceLabels.getString(searchLabel);
		        			          
	        								} catch(MissingResourceException mre) {
			        			            newLabel = null;
	        								}
										
	        								if (newLabel != null) 
	        									tPart.setText(newLabel);
	        							}// if
	        						}// if
	        					}//for
	        				}//for
		  
	        			}//if
	        			//translte label: end	
	        		} catch(Throwable translateTh) {
	        			// Throwable is caught so a translation problem on one element never stops
	        			// the formatting steps below for that element.
	        			if (!isTaylorMadeRpt)
	        				ExceptionHandler.handle(translateTh);
	        		}
	            
	              	if (elem instanceof FieldElement) {
	                
	              		FieldElement fElem = (FieldElement) elem;//current element
	              		Field field = fElem.getField();//field of the current element
	              		String formula = null;
				  
		              	//number formatting (value type 6 = number): start	
		              	if (formatNumbers && field.getValueType() == 6 && !fElem.isSuppress()) {
		                
		              		if(MainReportServer.isDebugMode())
		              			Utils.setColorsForFormattedFields(fElem, 255, disableColors);//colors n values red for debug purpose
		              		
		              		//formats every number field from the report according to the settings found into the configuration file
		              		formula = FormatReportFields.formatNumber(fElem, decimalSeparator, 
		                                  fElem.getUseThousandsSeparator() && thousandSeparator != null ? 
		                                  thousandSeparator : null, disableColors );
		              		
		              		if(MainReportServer.isDebugMode() && field.getType() == 13) {
		                
		              			ExceptionHandler.addToLog("oldFormula=" + ((FormulaField) field).getName() + "=" + ((FormulaField) field).getFormula());
		              			ExceptionHandler.addToLog("newFormula(ABS" + nameIndex + ")=" + formula);
		              			ExceptionHandler.addToLog("");
		              		}//if
		              		
		              		// A null formula means the element is left as it is, and continue also
		              		// skips the date step and the field replacement for it.
		              		if (formula == null) {
		              			continue;
		              		}//if
		              	}//if number formatting: end
			  
		              	//date/time formatting (value types 9, 15, 10): start
		              	if ((field.getValueType() == 9 || field.getValueType() == 15 || field.getValueType() == 10) && !fElem.isSuppress()) {
		                
		              		formula = FormatReportFields.formatDateTime(fElem, indexLocale);//formats th date/time from current field element
		                
		              		if (formula == null)	{
		              			continue;
		              		} else 	{
		              			if(MainReportServer.isDebugMode()) {
		              				ExceptionHandler.addToLog("newDateFormatFormula(ABS" + nameIndex + ")=" + formula);
		              				ExceptionHandler.addToLog("");
		              			}//if
		              		}//if
		              	}//if date/time formatting: end
			  
			    		// The new formula field, with value type 11 (string), takes the element's
			    		// binding; the original field stays in the report's field list.
			    		if (formula != null) {
		
			    			String name = "ABS" + nameIndex++;
		
			    			FormulaField ff = fields.addFormulaField(name, formula, 0);//add "ABS" field
	            
				            ff.setValueType(11);
				            ff.setFormulaType(0);
		
			    			//numbers are by default aligned right, but since we have converted the field value into string
			    			//they have to be explicitelly aligned right
			    			if (field.getValueType() == 6 && 0 == fElem.getHorAlign()) {
			    				// A default-aligned number (0) is set to 3 so the string result
			    				// keeps the right alignment numbers normally have.
			    				fElem.setHorAlign(3);
			    			}//if
		
			    			if(MainReportServer.isDebugMode())
			    				Utils.setColorsForFormattedFields(fElem, disableColors);
			    			fElem.setField(ff);
			    		}//if
	              	}//if
        		}//if
          	}//for	
        }//for
      }//for    
    } catch (Exception e) {
        // Any exception here stops processing of all remaining elements and engines, and is then
        // handled.
        ExceptionHandler.handle(e);
    }
  }//setSubreportsSettings
}
