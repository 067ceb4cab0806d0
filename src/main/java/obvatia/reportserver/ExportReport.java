/*
 * Turns report requests, given as Properties, into files rendered by the report engine in the
 * format named by requestType (for example "pdf"). The public entry points resolve the report path
 * and send purchase orders and all other reports to separate paths. Each path reads the numbers it
 * needs from the request and calls the private engine-driven exportInvoice. That method picks the
 * folder and file name from typeOfExport, writes the pages and closes every database connection it
 * opened. writeMessage reports each outcome on the report server UI. The exported page count goes
 * back into the caller's Properties as "PdfPagesExported".
 */
package obvatia.reportserver;

import obvatia.dal.ConnectionPoolUtils;
import obvatia.dal.IAbsConnectionHelper;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSFileUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.HelperTools;

import com.inet.report.Engine;
import com.inet.report.ReportException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * All members are static, so the class is used without an instance and keeps no state between
 * calls.
 */
public class ExportReport {

	public ExportReport() {

	}

    /**
     * Skips the report lookup of exportReport because the caller supplies the report path; the
     * call uses "pdf" and export type 0.
     */
    public static String exportInvoiceToPDF(Properties requestProp,
                                            String report, String workstation,
                                            String reportNotFound,
                                            String pdfExportPath,
                                            ResourceBundle res) throws Exception {
        return exportInvoice("pdf", requestProp, report, workstation,
                             reportNotFound, pdfExportPath, res);
    }

    /**
     * Lets exportReport resolve the report path from the "report" request property; the result is
     * always a PDF with export type 0.
     */
    public static String exportInvoiceToPDF(Properties requestProp,
                                            String workstation,
                                            String pdfExportPath,
                                            ResourceBundle res) throws Exception {
        return exportReport("pdf", requestProp, workstation, pdfExportPath,res);
    }


    /**
     * Exports the report named in the request. Purchase order reports are exported through
     * {@link #exportPurchaseOrder(String, Properties, String, String, String, String, ResourceBundle)},
     * all others through
     * {@link #exportInvoice(String, Properties, String, String, String, String, ResourceBundle, int)}.
     * @return the name of the exported file, or null if nothing was exported
     */
    public static String exportReport(String requestType,
                                      Properties requestProp,
                                      String workstation,
                                      String pdfExportPath,
                                      ResourceBundle res) throws Exception {
        // Type 0 stores the file in a sub folder named after the customer number and requires
        // "customernumber" in the request.
        return exportReport(requestType, requestProp, workstation, pdfExportPath,
                            res, 0 );
    }

    public static String exportReport(String requestType,
                                      Properties requestProp,
                                      String workstation,
                                      String pdfExportPath,
                                      ResourceBundle res, boolean docuWare) throws Exception {
        // Maps the flag onto the int export type: true gives 1 (file straight in pdfExportPath, no
        // customer number needed), false gives 0.
        int typeOfExport = 0;
        if (docuWare){
        	typeOfExport = 1;
        }
        return exportReport(requestType, requestProp, workstation, pdfExportPath,
                res, typeOfExport );

    }

    public static String exportReport(String requestType,
    								Properties requestProp,
    								String workstation,
    								String pdfExportPath,
    								ResourceBundle res,
    								int typeOfExport) throws Exception {
    	// Every exception is caught here and shown on the UI, so callers of this overload get null
    	// instead of an exception, including for a non-numeric number in the request.
    	try {
    		String action=res.getString("msgExport");
    		String reportNotFound="";
    		String report = Utils.getReportPath(RptServerUtils.extractRptName(requestProp.getProperty("report")));
    		// A null path means the report file could not be found; the lookup is repeated only to
    		// name the missing file in the message.
    		if (report==null){
    			reportNotFound=res.getString("msgRptNotFound");
    			MainReportServer.getInstance().getReportServerUI().addMessage(res.getString("msgUser") + ": " + workstation + "; " + 
    				res.getString("msgReport") + " "+ reportNotFound +": "+Utils.getReportFileName(RptServerUtils.extractRptName(requestProp.getProperty("report")))+";"+action+".");
    			return null;
    		}
    		String exportFileName = null;
    		// The test ignores case, so a report named "PurchaseOrder_A" takes the purchase order
    		// path. reportNotFound is passed as "" because the report was found.
    		if (RptServerUtils.extractRptName(requestProp.getProperty("report")).toLowerCase().startsWith("purchaseorder")) {
    			exportFileName = exportPurchaseOrder(requestType, requestProp, report,workstation,
    					"", pdfExportPath, res);
    		} else {
    			exportFileName = exportInvoice(requestType, requestProp, report, workstation,
    					"", pdfExportPath, res, typeOfExport);
    		}
    		return exportFileName;
    	} catch (Exception e) {
    		ExceptionHandler.handle(e);
    		MainReportServer.getInstance().getReportServerUI().addMessage("Unexpected exception " + e.getMessage());
    	}
    	return null;
    }

    /**
     * Exports a purchase order using the invoice number, customer (supplier) number and
     * report type taken from the request.
     * @return the name of the exported file, or null if nothing was exported
     * @throws Exception
     */
    public static String exportPurchaseOrder(String requestType,
                                             Properties requestProp,
                                             String report, String workstation,
                                             String reportNotFound,
                                             String pdfExportPath,
                                             ResourceBundle res) throws
            Exception {
        // In debug mode the whole request is printed to standard output before any check.
        if (ExceptionHandler.isDebugWorkingMode()) {

            System.out.println("requestProp.keys=" + requestProp.keySet());
            System.out.println("requestProp.values=" + requestProp.values());
            System.out.println("exportReportToPDF " + "reportName=" + report +
                               " workstation=" + workstation +
                               " reportNotFound=" + reportNotFound +
                               " pdfExportPath=" + pdfExportPath);
        }
        long number;
        long supplierNumber ;
        int reportType;
        String strValue;
        // When report is null, the file name for messages is taken from the "report" request
        // property instead.
        String reportFileName = Utils.getReportFileName(report != null?report:RptServerUtils.extractRptName(requestProp.getProperty("report")));
        strValue = requestProp.getProperty("invoicenumber");
        // Report type 4 is passed to writeMessage because it matches none of its branches, so the
        // error message carries no document kind.
        if (strValue == null) {
            writeMessage(reportFileName, null, workstation, reportNotFound, 4, res,
                         res.getString("msgPurchase"));
            return null;
        }
        // Long.parseLong throws NumberFormatException on a non-numeric value; this method does not
        // catch it.
        number = Long.parseLong(strValue);
        strValue = requestProp.getProperty("customernumber");
        if (strValue == null) {
            writeMessage(reportFileName, null, workstation, reportNotFound, 4, res,
                         res.getString("msgErrPurchaseNo"));
            return null;
        }
        // "customernumber" holds the supplier number here; it is passed as the customer number and
        // names the sub folder, e.g. exportPath + "77" + separator for supplier 77.
        supplierNumber = Long.parseLong(strValue);
        strValue = requestProp.getProperty("reporttype");
        if (strValue == null) {
            writeMessage(reportFileName, null, workstation, reportNotFound, 4, res,
                         res.getString("msgErrReportType"));
            return null;
        }
        reportType = Integer.parseInt(strValue);
        // The seven-argument exportInvoice uses export type 0, no file name from the request and
        // no delivery customer.
        String exportFileName = exportInvoice(requestType, requestProp, pdfExportPath, report,
                                      supplierNumber, reportType,
                                      number);
        // A null result means the export was skipped or failed; the private exportInvoice has
        // already logged that, so only success is reported here.
        if (exportFileName != null) {
            writeMessage(reportFileName, exportFileName, workstation, reportNotFound, reportType, res, null);
        }
        return exportFileName;
    }

    public static String exportInvoice(String requestType,
                                       Properties requestProp, String report,
                                       String workstation,
                                       String reportNotFound,
                                       String pdfExportPath,
                                       ResourceBundle res) throws Exception {
        // Type 0 needs "customernumber", "invoicenumber" and "reporttype" in the request.
        return exportInvoice(requestType, requestProp, report, workstation,
        		reportNotFound, pdfExportPath, res, 0);
    }

    public static String exportInvoice(String requestType,
    								   Properties requestProp, String report,
    								   String workstation,
    								   String reportNotFound,
    								   String pdfExportPath,
    								   ResourceBundle res, int typeOfExport) throws Exception {
    	if (ExceptionHandler.isDebugWorkingMode()) {
    		System.out.println("requestProp.keys=" + requestProp.keySet());
    		System.out.println("requestProp.values=" + requestProp.values());
    		System.out.println("exportReportToPDF " + "reportName=" + report +
    				" workstation=" + workstation +
    				" reportNotFound=" + reportNotFound +
    				" pdfExportPath=" + pdfExportPath);
    		System.out.println("typeOfExport = " + typeOfExport);
    	}
    	// Both numbers start at -1: type 1 never reads the customer number, and a missing
    	// "deltocustnumber" keeps the delivery customer prefix off type 3 file names.
    	long customerNumber = -1;
    	long deltoCustNumber = -1;
    	long invoiceNumber;
    	String strValue;
    	int reportType;

    	String reportFileName = Utils.getReportFileName(report != null?report:RptServerUtils.extractRptName(requestProp.getProperty("report")));
    	// the customer number is only required for export types 0, 2 and 3
    	if ( typeOfExport == 0 || typeOfExport == 2 
    			|| typeOfExport == 3) {

    		strValue = requestProp.getProperty("customernumber");
    		if (strValue == null) {
    			writeMessage(reportFileName, null, workstation, reportNotFound, 4,
    					res, res.getString("msgErrCust"),typeOfExport);
    			return null;
    		}
    		customerNumber = Long.parseLong(strValue);    		
    	}
    	
    	// The delivery customer number is optional for every type but is used only by type 3.
    	strValue = requestProp.getProperty("deltocustnumber");
    	if (strValue != null) {
    		deltoCustNumber = Long.parseLong(strValue);    		
    	}
    	
        strValue = requestProp.getProperty("invoicenumber");
        if (strValue == null) {
            writeMessage(reportFileName, null, workstation, reportNotFound, 4,
                         res, res.getString("msgErrInvNo"),typeOfExport);
            return null;
        }
        invoiceNumber = Long.parseLong(strValue);
        // The report type selects the label in writeMessage and some file name rules, e.g. 5 drops
        // the invoice number for type 0.
        strValue = requestProp.getProperty("reporttype");
        if (strValue == null) {
            writeMessage(reportFileName, null, workstation, reportNotFound, 4,
                         res, res.getString("msgErrReportType"),typeOfExport);
            return null;
        }
        reportType = Integer.parseInt(strValue);
        
        // Only type 2 takes the file name from the request; for other types the name is built from
        // the numbers.
        String filenameforexport = null;
        // A type other than 0 to 3 passes these checks, but the private exportInvoice rejects it
        // and returns null, so no success message follows.
        if(typeOfExport == 2){
        	strValue = requestProp.getProperty("filenameforexport");
        	filenameforexport = strValue;
        }
       
        String exportFileName = exportInvoice(requestType, requestProp, pdfExportPath, report,
                                               customerNumber, reportType,
                                               invoiceNumber, 
                                               filenameforexport, 
                                               typeOfExport, 
                                                deltoCustNumber);
        if (exportFileName != null) {
            writeMessage(reportFileName, exportFileName, workstation, reportNotFound,
                             reportType, res, null,typeOfExport);
        }
        return exportFileName;
    }

    /**
     * @param finalErrorMessage if not null it is appended to the message, and the message
     * 							is also added to the log using {@link obvatia.util.ExceptionHandler#addToLog(String)}.
     */
    private static void writeMessage(String report, String exportFileName,
                                     String workstation, String reportNotFound,
                                     int reportType, ResourceBundle res,
                                     String finalErrorMessage){
		// Type 0 makes the message start with the user's workstation.
		writeMessage(report, exportFileName,workstation, reportNotFound,reportType, res,finalErrorMessage, 0);
    }
	
    /**
     * Shows the export message on the report server UI.
     * @param finalErrorMessage if not null it is appended to the message and the message is also logged
     * @param typeOfExport 0 to 3; any other value throws an IllegalArgumentException
     */
    private static void writeMessage(String report, String exportFileName,
                                     String workstation, String reportNotFound,
                                     int reportType, ResourceBundle res,
                                     String finalErrorMessage, int typeOfExport) {
        // The message starts with the action and export captions, then the document kind chosen by
        // reportType. Types 4, 11 and any other unlisted value add no kind.
        String msg = " "+res.getString("msgAction")+": "+res.getString("msgExport")+" ";
        if (reportType == 1) {
            msg += res.getString("msgInvoice");
        } else if (reportType == 2) {
            msg += res.getString("msgStatement");
        } else if (reportType == 3){
        	msg += res.getString("msgAppendix");        	
        }else if (reportType == 5) {
        	msg += res.getString("msgPayByList");        	
        }else if (reportType == 6) {
        	msg += res.getString("msgWebOrder");        	
        }else if (reportType == 7) {
        	msg += res.getString("msgDeliveryNote");        	        	
        }else if (reportType == 8) {
        	msg += res.getString("msgWeighingTicket");
        }else if (reportType == 9) {
        	msg += res.getString("msgSalesNote");
        }else if (reportType == 10) {
        	msg += res.getString("msgClientDeliveryNote");
        }
        msg += " "+res.getString("msgReport1")+" ";
        if (exportFileName != null) {
            msg += exportFileName;
        }
        
        // The error text is appended with no separator, and it also decides whether the message
        // goes to the log below.
        if (finalErrorMessage != null)
            msg += finalErrorMessage;
        
        // Types 0 and 3 add "msgUser: workstation; " in front, while 1 and 2 give "msgReport
        // reportNotFound: report;msg." without the user. E.g. type 1 with report "inv.rpt" gives
        // msgReport, a space, reportNotFound, ": inv.rpt;", the message and a final dot.
        switch (typeOfExport) {
	        case 0:
	        case 3:
	        	msg = res.getString("msgUser") + ": " + workstation + "; " + 
	        			res.getString("msgReport") + " "+ reportNotFound +": "+report+";"+msg+".";
	        	break;
	        case 1:
	        	msg = res.getString("msgReport") + " "+ reportNotFound +": "+report+";"+msg+".";
	        	break;
	        case 2:
	        	msg = res.getString("msgReport") + " "+ reportNotFound +": "+report+";"+msg+".";
	        	break;
	        default :
	        	throw new IllegalArgumentException("Invalid parameter typeOfExport in call " +
	        										"writeMessage(): " +
	        										typeOfExport);    		
        }
        
        MainReportServer.getInstance().getReportServerUI().addMessage(msg);
        if (finalErrorMessage != null) {
            ExceptionHandler.addToLog(msg);
        }
    }
    
    /**
     * The short form uses export type 0, no file name from the request and -1 as delivery
     * customer, so no delivery prefix appears.
     */
    private static String exportInvoice(String requestType,
			   Properties originalRequestProp, String exportPath,
			   	String reportName, long customerNumber, int reportType,
				long invoiceNumber) {
    	return exportInvoice(requestType, originalRequestProp, exportPath, reportName,
                customerNumber, reportType, invoiceNumber,
                null, 0, -1);    	
    }

    /**
     * Runs the report engine and writes the result to a file below exportPath.
     * The number of exported pages is stored in the "PdfPagesExported" property of originalRequestProp.
     *
     * @param customerNumber is significant only for typeOfExport 0, 2 and 3;
     * 							for 0 and 3 it names the sub folder of exportPath.
     * @param typeOfExport 0 to 3; any other value is rejected
     * @return the name of the exported file, or null if nothing was exported
     */
	private static String exportInvoice(String requestType,
										Properties originalRequestProp,
                                		String exportPath, String reportName,long customerNumber, 
                                		int reportType, long invoiceNumber,
                                		String filenameforexport, int typeOfExport, long deltoCustNumber) {

		// The eng and connection variables live outside the try so the finally block can release
		// whatever was created before a failure.
		Engine eng = null;
		FileOutputStream osFile = null;
		int pdfPagesExported = 0;
		Connection parentConnection = null;
		Connection subConnection = null;
		Properties requestProp = null;
		ArrayList<Connection> connList = new ArrayList<Connection>();
		boolean emptyReport = true;
		int numberOfRecords = 0;
		
		try {

			// Works on a copy so "export_fmt" and the engine settings never reach the caller's
			// request; only "PdfPagesExported" is written back to the original.
			requestProp = (Properties)originalRequestProp.clone();
			
			if (ExceptionHandler.isDebugWorkingMode()){
				System.out.println();
				System.out.println("*** exporting report ");
				System.out.println("*** requestProp = " + requestProp);
				System.out.println("*** exportPath = " + exportPath);
				System.out.println("*** reportName = " + reportName);
				System.out.println("*** customerNumber = " + customerNumber);
				System.out.println("*** reportType = " + reportType);
				System.out.println("*** invoiceNumber = " + invoiceNumber);
				System.out.println("*** exportType = " + requestType);
				System.out.println("*** filenameforexport = " + filenameforexport);
				System.out.println("*** typeOfExport = " + typeOfExport);
				System.out.println();
			}
			
			// Thrown inside the try, so it is caught below as a RuntimeException and the method
			// returns null.
			if (exportPath == null){
				throw new RuntimeException("Invalid parameter exportPath in call exportInvoice()");
			}
			
			ArrayList<Engine> listSubEngine = new ArrayList<Engine>();			
			// Engine creation and setup run in blocks synchronized on ABSEngineFactory.class, so
			// concurrent exports set up their engines one at a time. The later execute and page
			// reading run outside the lock.
			synchronized (ABSEngineFactory.class) {
				requestProp.setProperty("export_fmt", requestType);
				eng = new Engine(requestType);
				parentConnection = MainReportServer.getInstance().getDatabaseConnection();
				eng.setReportFile(reportName);
				eng.setConnection(parentConnection);
				// The engine is told to close its connection when done; closeDatabaseConnection
				// copes with connections the engine has already closed.
				eng.setConnectionCloseOnFinishing(true);
				ABSPropertiesChecker.enableBindVariablesUsage(eng);					
				//Get properties of eng object and set property for Engine
				ABSPropertiesChecker.setEnginePropertiesFromRequest(eng, requestProp);
				
				int countSubEngine = eng.getSubReportCount();
				if (countSubEngine > 0){
					for(int i=0; i<countSubEngine; i++){
						Engine sub_eng = eng.getSubReport(i);						
						
						// Each sub report gets a connection of its own. It is added to connList
						// before the null check so that connections already taken are still closed
						// in finally after the failure.
						subConnection = MainReportServer.getInstance().getDatabaseConnection();
						connList.add(subConnection);
						if (subConnection == null){
							// The message starts with the sub report index, e.g. "2 Cannot connect
							// database !" for the third one.
							throw new NullPointerException(i + " Cannot connect database !");								
						}
						sub_eng.setConnection(subConnection);
						sub_eng.setConnectionCloseOnFinishing(true);		
						ABSPropertiesChecker.enableBindVariablesUsage(sub_eng);
						
						//Get properties of sub_eng object and set property for Engine
						ABSPropertiesChecker.updateConnectionInfo(sub_eng, requestProp);
						listSubEngine.add(sub_eng);      	            	              	                		                		                		
					}
				}				
			}
			
			// Rendering may run on after execute returns; the wait loop further down polls
			// isFinish before counting records or reading pages.
			eng.execute();
			
			// Adds a trailing separator, e.g. "/data/out" becomes "/data/out/", so the folder and
			// file names below can be appended directly.
			if (!exportPath.endsWith("\\") && !exportPath.endsWith("/"))
				exportPath += File.separator;

			
			//checking folder exists
			String folName = exportPath;
			
			// Types 0 and 3 use a customer sub folder, e.g. "/data/out/" with customer 1234 gives
			// "/data/out/1234/". Types 1 and 2 write straight into exportPath.
			switch (typeOfExport) {
				case 0 :
				case 3:
					folName = exportPath + customerNumber + File.separator;
					break;
				case 1:
					folName = exportPath;
					break;
				case 2:
					folName = exportPath;
					break;
				default :
					throw new IllegalArgumentException("Invalid parameter typeOfExport in call exportInvoice(): " +
							typeOfExport);
			}
			
			// checkFolderExists signals a missing folder with FileNotFoundException, which is the
			// only case that creates the folder.
			try {
				ABSFileUtils.checkFolderExists(folName);
			} catch (FileNotFoundException fnfe) {
				// the folder does not exist yet, so create it
				HelperTools.makeFolder(folName);
			} 

			
			String pdfFileName = folName;

			// With prefix P, invoice 5678 and "pdf", type 0 gives "P_5678.pdf", or "P.pdf" for
			// report type 5. Type 1 gives "5678.pdf", or for report type 6 "WebOrders_5678_" plus
			// a yyyyMMdd_HHmmss time stamp. Type 2 gives the request name plus ".pdf".
			switch (typeOfExport) {
			case 0 :
				String invoiceFileNamePrefix = Utils.getPrefixFileNameExported(reportName);
				
				if (reportType == 5) {	
					pdfFileName += invoiceFileNamePrefix+ "." + requestType;	
				}else{
					pdfFileName += invoiceFileNamePrefix + "_";	
					pdfFileName += invoiceNumber + "." + requestType;
				};
				break;
			case 1 :
				if (reportType == 6) {
					SimpleDateFormat format= new SimpleDateFormat("yyyyMMdd_HHmmss") ;
					pdfFileName += "WebOrders_" + invoiceNumber + "_"+ format.format(ABSCalendar.getInstance().getTime())+ "." + requestType;
					
				}else{
					pdfFileName += invoiceNumber + "." + requestType;	
				}				
				break;
			case 2 :		
				
				pdfFileName += filenameforexport + "." + requestType;
				break;
			case 3:
				// Type 3 puts the delivery customer first, e.g. 42 gives "42_P_5678.pdf", unless
				// it is not positive or the report type is 11, 12 or 13.
				if ((deltoCustNumber > 0) && (reportType != 12)
						&& (reportType != 13)
						&& (reportType != 11)){
					pdfFileName += deltoCustNumber + "_" ;
				}
				
				pdfFileName += Utils.getPrefixFileNameExported(reportName) + "_";	
				pdfFileName += invoiceNumber + "." + requestType;
				break;
			default :
				throw new IllegalArgumentException("Invalid parameter typeOfExport " +
						"in call exportInvoice(): " +
						typeOfExport);
			}

			// wait until the report engine has finished
			while (!eng.isFinish()) {
			    try {
			        Thread.sleep(300);
			    } catch (InterruptedException ie) {
			    	Thread.currentThread().interrupt();
			    }
			}
			
			numberOfRecords += eng.getRecordCount();
			
			if (listSubEngine.size() > 0){
				for(Engine subEng : listSubEngine){
					if (subEng != null){
						// Counts of the main report and of each sub report with more than zero
						// records are added together; zero and negative counts add nothing.
						if (subEng.getRecordCount() > 0) numberOfRecords += subEng.getRecordCount();
					}
				}
				
			}		
			
			ExceptionHandler.addToLogNoDialogMessage("exporting report: " + pdfFileName);
			
			emptyReport = isEmptyReport(eng);
			
			// Both tests must hold to skip the file, e.g. 0 records with 5000 bytes of page data
			// is still exported. A skipped report returns null with 0 exported pages.
			if( numberOfRecords < 1 && emptyReport) {
				ExceptionHandler.addToLogNoDialogMessage("Report: " + pdfFileName + " will not be exported, " + numberOfRecords + " records, empty report = " + emptyReport);
				return null;
			}
			
			File pdfFile = new File(pdfFileName);
			// Checks the canonical path, so a name that climbs out of the folder, such as a type 2
			// name with "../", is rejected. The IOException is caught below and the method returns
			// null.
			if (!isInsideFolder(new File(folName), pdfFile)) {
				throw new IOException("Invalid export file name: " + pdfFileName);
			}
			osFile = new FileOutputStream(pdfFile);

			// The engine numbers pages from 1, so index i reads page i + 1.
			for (int i = 0; i < eng.getPageCount(); i++) {
			    osFile.write(eng.getPageData(i + 1));
			}

			pdfPagesExported = eng.getDocumentPageCount();
			
			// The finally block still runs after this return, storing the page count and closing
			// the connections and the file.
			return pdfFileName;

		} catch (ReportException re) {
			ExceptionHandler.handle(re);
			MainReportServer.getInstance().getReportServerUI().addMessage("Unexpected exception " + re.getMessage());
			// This "0" is overwritten in finally by pdfPagesExported, which is still 0 on these
			// paths because the page count is set only after every step that can throw.
			originalRequestProp.setProperty("PdfPagesExported", "0");
			
		} catch (IOException e) {
			ExceptionHandler.handle(e);
			MainReportServer.getInstance().getReportServerUI().addMessage("Unexpected exception " + e.getMessage());
			originalRequestProp.setProperty("PdfPagesExported", "0");
			
		} catch(RuntimeException run){
			ExceptionHandler.handle(run);
			MainReportServer.getInstance().getReportServerUI().addMessage("Unexpected exception " + run.getMessage());
			originalRequestProp.setProperty("PdfPagesExported", "0");
			
		} finally {
			// The original request always receives the count; it stays 0 unless the pages were
			// written.
			originalRequestProp.setProperty("PdfPagesExported", pdfPagesExported + "");
			if (parentConnection != null)
				closeDatabaseConnection(parentConnection);
			
			
			if (!connList.isEmpty()) {
				for (Connection each : connList) {
					closeDatabaseConnection(each);
				}
				connList.clear();
			}
			
			// The file is flushed and closed here rather than before the return, so an exception
			// while writing still closes the stream. Flush and close errors only go to the UI.
			if (osFile != null) {
				try {
					osFile.flush();
				} catch (Exception exd) {
					MainReportServer.getInstance().getReportServerUI().addMessage("Unexpected exception " + exd.getMessage());
				} finally {
					try {
						osFile.close();
					} catch (IOException ioe) {
						MainReportServer.getInstance().getReportServerUI().addMessage("Unexpected exception " + ioe.getMessage());	
					}
				}
			}
		}

		// Reached only after one of the catch blocks above, so callers receive null on failure.
		return null;
	}

	/**
	 * Closes the connection through the report server; a connection that is already closed
	 * and no longer valid is invalidated instead.
	 *
	 * @param conn
	 */
	private static void closeDatabaseConnection(Connection conn) {
		// The engine may already have closed the connection because setConnectionCloseOnFinishing
		// was set, so the helper decides whether a normal close is still possible.
		try{
			IAbsConnectionHelper helper = MainReportServer.getInstance().getHelper();
			boolean valid = helper.isValidConnection(conn);
			if( (conn.isClosed() == true) && (!valid) ){
				// the connection is already closed, so only invalidate it
				tryToInvalidateConnection(conn);
			}
			else{
				//ok go on and call the helper method
				MainReportServer.getInstance().closeDatabaseConnection(conn);
			}
		}
		catch(SQLException sqle){
			// SQLExceptions from isClosed or the helpers are only logged, so one bad connection
			// does not stop the others in connList from closing.
			ExceptionHandler.handleWithLogOnly(sqle, sqle.getMessage());
		}
	}

	/**
	 * Propagates only the SQLException from conn.hashCode-based lookup setup; errors from
	 * invalidateConnection are handled inside.
	 */
	private static void tryToInvalidateConnection(Connection conn) throws SQLException {
		// remove the connection from the transaction pool of obvatia.dal.ConnectionPoolUtils
		// before invalidating it
		TransactionReportServer trans = new TransactionReportServer("" + conn.hashCode(), "-" );
		// The pool key comes from the connection's hashCode passed as a string to
		// TransactionReportServer.
		ConnectionPoolUtils.removeFromTransPool(trans.getConnectionHashCode());
		IAbsConnectionHelper helper = MainReportServer.getInstance().getHelper();
		try{
			helper.invalidateConnection(conn);
		}
		catch(SQLException sqle){
			// an already closed connection is only noted in the log file
			if(  sqle.getMessage().contains("The connection is closed")  ){
				ExceptionHandler.addToLog("The database connection is already closed by Report Engine: " +  sqle.getMessage());
			}
			else{
				ExceptionHandler.handleWithLogOnly(sqle, sqle.getMessage());
			}
		}
		finally{
			// Runs even after a failed invalidation so the helper can recycle every invalid
			// connection it holds.
			helper.recycleInvalidConnections();
		}
	}
	
	/**
	 * Both paths are made canonical, resolving "..", ".", and symbolic links, before comparing
	 * them as strings.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		// The added separator stops a sibling with the same start from passing, e.g. "/out/12/"
		// does not match "/out/123/a.pdf".
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Checks whether the rendered report data is smaller than 2000 bytes.
	 * @param eng
	 * @return true if the report is considered empty
	 */
	private static boolean isEmptyReport(Engine eng){
		boolean isEmptyReport = false;
		// All page data is copied into memory only to measure it; the pages are read again from
		// the engine when the file is written.
		try ( ByteArrayOutputStream reportContent = new ByteArrayOutputStream();){
			
			for (int i = 0; i < eng.getPageCount(); i++) {
				reportContent.write(eng.getPageData(i + 1));
			}
			
			// The 2000 byte limit is combined with the record count by the caller: only a report
			// under the limit with no records is skipped.
			isEmptyReport= reportContent.size() < 2000;
			
			ExceptionHandler.addToLogNoDialogMessage("ReportContent.size() = " + reportContent.size());
		}catch(Exception ex){
			// On any exception the result stays false, so the report counts as not empty and the
			// record count alone decides.
			MainReportServer.getInstance().getReportServerUI().addMessage("b.Unexpected exception " + ex.getMessage());
		}
		
		return isEmptyReport;
		
	}
	
}
