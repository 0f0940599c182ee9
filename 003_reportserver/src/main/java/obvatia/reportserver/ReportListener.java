/*
 * Prepares report-server requests in two stages and logs what users do.
 * checkProperties(Properties, Object) adds database login properties for non-Oracle servers,
 * resolves the report path, logs the requested action to the UI and can export a finalized invoice
 * to PDF. The overload that takes an Engine runs against an opened engine: it switches cursor
 * sharing, records client session details on the engine's connection and reloads server
 * properties. setEnginePropertiesFromRequest applies paper size, margins, prompt values, locale
 * and print date, then setSubreportsSettings walks the main report and its subreports to translate
 * text labels and replace numeric and date fields with generated string formulas. The UI proxy
 * sits in a static field that the static helpers read, so it must be set before they log.
 */
package obvatia.reportserver;

import obvatia.util.ExceptionHandler;

import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.Fields;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.Listener;
import com.inet.report.Paragraph;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.Text;
import com.inet.report.TextPart;
import com.inet.report.cache.Cache;

import java.net.URLDecoder;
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

/**
 * A Listener bound to a port. The resource bundle, the color flag and the UI proxy are static, so
 * every instance in the JVM shares them.
 */
public class ReportListener extends Listener
{
    /**
     * Passed to the field-coloring and number-formatting helpers. It is package-visible and not
     * final, so other code in the package can change it at run time.
     */
    static boolean disableColors = false;
    /**
     * Loaded once when the class is initialized. If the bundle is missing, class initialization
     * fails and the listener cannot be created. Its keys (msgRptNotFound, msgRptView, msgRptPrint,
     * msgRptRefresh, msgRptExport, msgUser, msgReport) build every log line below.
     */
    static ResourceBundle res = ResourceBundle
            .getBundle("FrameReportServer_Res");
    public static final int STANDARD = 1;
    public static final int CUSTOMER = 2;
    /**
     * Static field. The constructor and setReportServerUI write it through this, so the last
     * listener constructed or updated decides where all static helpers send their messages.
     */
    private static ProxyReportServerUI reportServerUI;

    /**
     * Passes the port to Listener, stores the UI proxy and registers an ABSEngineFactory with the
     * report cache. From then on the cache gets its engines from that factory.
     */
    public ReportListener(ProxyReportServerUI reportServerUI, int portNumber)
            throws Exception {
        super(portNumber);
        this.reportServerUI = reportServerUI;
        Cache.setEngineFactory(new ABSEngineFactory());
    }

    /**
     * Replaces the UI proxy for every instance and for the static helpers, because the field is
     * static.
     */
    public void setReportServerUI(ProxyReportServerUI reportServerUI) {
        this.reportServerUI = reportServerUI;
    }

    /**
     * Gives other classes the same static UI proxy that this class logs to.
     */
    public static ProxyReportServerUI getReportServerUI() {
        return reportServerUI;
    }

    /**
     * Check properties and fill out some mandatory properties
     * 
     * @param requestProp
     *            Properties for the report from request
     * @param extra
     *            Reserved (not used)
     */
    public void checkProperties(Properties requestProp, Object extra) {
        // If any step throws, the handler and the UI are told and the method returns with
        // requestProp only partly changed. For example, the database properties are set but
        // "report" still holds its raw value.
        try {
            // Get Database properties
            setDatabase(requestProp);
            // Get The name of report:
            String reportNotFound = "";
            // The raw "report" value goes through extractRptName and then getReportPath. A null
            // result means the report was not found; the not-found text is then added to every log
            // line, and the file name shown falls back to the extracted name.
            String report = Utils
                    .getReportPath(RptServerUtils.extractRptName(requestProp.getProperty("report")));
            if (report == null) {
                reportNotFound = res.getString("msgRptNotFound");
            }
            // The workstation is read into a local variable and removed from the request, so later
            // steps no longer see it in the properties. Every log line below uses the local copy.
            String workstation = requestProp.getProperty("workstation");
            requestProp.remove("workstation");
            // make message
            // 1) User: workstation; 2)Export 3)Report: 'report name'
            String actionMsg = " Action: ";
            String action = actionMsg;
            // The cmd value picks the action text and flags. The checks are separate ifs, but cmd
            // can equal only one literal, so at most one suffix is added. For example, get_lpg
            // with a non-empty invoicenumber gives action " Action: " + msgRptPrint, inetPreview
            // false and printOfFinalizedInvoice true.
            String cmd = requestProp.getProperty("cmd");
            boolean printOfFinalizedInvoice = false;
            boolean previewOfFinalizedInvoice = false;
            // The empty default means the PDF export always gets a non-null path.
            String pdfExportPath = requestProp.getProperty("pdfexportpath", "");
            // The empty default means absoperation is never null, so only its length decides
            // whether it counts.
            String absoperation = requestProp.getProperty("absoperation", "");
            String invoicenumber = requestProp.getProperty("invoicenumber");
            boolean absPreview = false;
            boolean inetPreview = false;
            if (cmd != null) {
                // get_pg is a page view. It marks an invoice preview only when invoicenumber is
                // non-empty.
                if (requestProp.getProperty("cmd").equalsIgnoreCase("get_pg")) {
                    inetPreview = true;
                    action += res.getString("msgRptView");
                    previewOfFinalizedInvoice = invoicenumber != null
                            && invoicenumber.length() > 0;
                }
                // Both get_lpg and get_pg_count are treated as printing, and with an invoice
                // number both count as printing a finalized invoice.
                if (requestProp.getProperty("cmd").equalsIgnoreCase("get_lpg")
                        || requestProp.getProperty("cmd")
                                .equalsIgnoreCase("get_pg_count")) {
                    inetPreview = false;
                    action += res.getString("msgRptPrint");
                    printOfFinalizedInvoice = invoicenumber != null
                            && invoicenumber.length() > 0;
                }
                // A refresh counts as a preview but never sets either invoice flag.
                if (requestProp.getProperty("cmd").equalsIgnoreCase("rfsh")) {
                    inetPreview = true;
                    action += res.getString("msgRptRefresh");
                }
                // An export is logged right away. Because inetPreview becomes true, the
                // plain-print message further down is not added again, unless absoperation
                // overrides absPreview.
                if (requestProp.getProperty("cmd").equalsIgnoreCase("export")) {
                	
                    inetPreview = true;
                    action += res.getString("msgRptExport");
                    String s = res.getString("msgUser") + ": " + workstation
                            + "; " + res.getString("msgReport") + " "
                            + reportNotFound
                            + ": "
                            + Utils.getReportFileName(report != null ? report
                                    : RptServerUtils.extractRptName(requestProp.getProperty("report")))
                            + ";" + action + ".";
                    reportServerUI.addMessage(s);
                }
            }
            // For get_pg_limit all logging and the invoice export are skipped, and only "report"
            // is rewritten at the end. A request without cmd still enters this block, with every
            // flag false.
            if (requestProp.getProperty("cmd") == null
                    || !requestProp.getProperty("cmd").equalsIgnoreCase(
                            "get_pg_limit")) {
                // A non-empty absoperation decides absPreview by its first character alone: "p"
                // gives true and anything else gives false. An empty value copies inetPreview. For
                // example, cmd get_pg with absoperation "x" gives inetPreview true but absPreview
                // false.
                if (absoperation != null && absoperation.length() > 0) {
                    absPreview = absoperation.substring(0, 1).equals("p");
                } else {
                    absPreview = inetPreview;
                }
                // Logs plain prints only, meaning no preview on either side and no invoice. For
                // example, get_lpg with no invoicenumber and an empty absoperation gives both
                // preview flags false, so the line is logged. A request without cmd is logged with
                // the bare " Action: " text.
                if ((!inetPreview && !absPreview && !previewOfFinalizedInvoice && !printOfFinalizedInvoice)) {
                    String s = res.getString("msgUser") + ": " + workstation
                            + "; " + res.getString("msgReport") + " "
                            + reportNotFound
                            + ": "
                            + Utils.getReportFileName(report != null ? report
                                    : RptServerUtils.extractRptName(requestProp.getProperty("report")))
                            + ";" + action + ".";
                    reportServerUI.addMessage(s);
                }
                // "Report Server Messages: User: workstation; 1) Preview or
                // Print; 2) Report: report name."
                boolean firstPage = false;

                // A page view is logged only when page is "1", so paging through a preview does
                // not log again. Both preview flags must be true and neither invoice flag set.
                // firstPage is also used by the invoice check below.
                String page = requestProp.getProperty("page");
                if (page != null) {
                    if (requestProp.getProperty("page").equalsIgnoreCase("1")) {
                        firstPage = true;
                        if (inetPreview
                                && absPreview
                                && !previewOfFinalizedInvoice
                                && !printOfFinalizedInvoice) {
                            // "Report Server Messages: User: workstation; 1)
                            // Preview or Print; 2) Report: report name."
                            String s = res.getString("msgUser") + ": "
                                    + workstation + "; "
                                    + res.getString("msgReport") + " "
                                    + reportNotFound
                                    + ": "
                                    + Utils.getReportFileName(report != null ? report
                                                    : RptServerUtils.extractRptName(requestProp.getProperty("report")))
                                    + ";" + action + ".";
                            reportServerUI.addMessage(s);
                        }
                    }
                } else {
                    // When no page is given, a line is logged only if the report was not found.
                    // This line carries no action text. reportNotFound starts as "", so the null
                    // check never fails here.
                    if (reportNotFound != null && reportNotFound.length() > 0) {
                        // "Report Server Messages: User: workstation; 1) Report
                        // 2) Report name"
                    	
                        String s = res.getString("msgUser") + ": " + workstation
                                + "; " + res.getString("msgReport") + " " + reportNotFound
                                + ": "
                                + Utils.getReportFileName(report != null ? report
                                                : RptServerUtils.extractRptName(requestProp.getProperty("report")));
                        reportServerUI.addMessage(s);
                    }
                }
                // Exports an invoice when a finalized invoice is printed and the client is not
                // previewing, or when it is previewed on page 1 with absPreview true. Gating on
                // firstPage keeps a multi-page preview to one export. The report path passed on
                // may be null.
                if ((printOfFinalizedInvoice && !absPreview)
                        || (previewOfFinalizedInvoice && firstPage && absPreview)) {
                    // "Report Server Messages: User: workstation; 1) Preview or
                    // Print; 2) Report: report name and create PDF form file.";
                    String s = res.getString("msgUser") + ": " + workstation
                            + "; " + res.getString("msgReport") + " "
                            + reportNotFound
                            + ": "
                            + Utils.getReportFileName(report != null ? report
                                    : RptServerUtils.extractRptName(requestProp.getProperty("report")))
                            + ";" + action + ".";
                    reportServerUI.addMessage(s);

                    ExportReport.exportInvoiceToPDF(requestProp, report,
                            workstation, reportNotFound, pdfExportPath, res);
                }
            }
            // Replaces the raw name with the resolved path for the engine. When the report was not
            // found, report is null; Properties rejects null values with a NullPointerException,
            // which the catch below reports as an unexpected exception.
            requestProp.setProperty("report", report);
        } catch (Exception ex) {
            // The handler gets the full exception; the UI gets only its message text.
            ExceptionHandler.handle(ex);
            reportServerUI.addMessage("Unexpected exception "
                    + ex.getMessage());
        }
    }

    /**
     * Enable Bind Variables usage for reducing "hard parsing"
     *
     * @param engine
     */
    public static void enableBindVariablesUsage(Engine engine){
    	// Only the exact, case-sensitive value "true" turns this on. "TRUE", "1" or a missing
    	// property leave the session unchanged.
    	String enableBindVariablesUsage=MainReportServer.getInstance().getStringPropertyValue("EnableBindVariables");
    	if (enableBindVariablesUsage!=null && enableBindVariablesUsage.equals("true")){
            Connection con = null;
            Statement stmt = null;
            try {
            	// Uses the connection of the engine's first datasource, so the setting applies to
            	// the session that runs that report's queries.
            	con=engine.getDatabaseTables().getDatasource(0).getConnection();
                if (con != null) {
                	stmt = con.createStatement();
                	// An Oracle session setting that lets statements differing only in literals
                	// share parsed cursors. It applies only to this connection's session and must
                	// run before the report queries it should affect.
                	stmt.execute("alter session set cursor_sharing=similar");
                	// Only the statement is closed; the connection stays open because the engine
                	// still owns it.
                	stmt.close();
	            }
			} catch (ReportException f)
			{
                // Failures are only logged, so a report still runs without the session setting.
                ExceptionHandler.handle(f);
                reportServerUI.addMessage("Unexpected exception "
                          + f.getMessage());

			} catch (SQLException f) {
                ExceptionHandler.handle(f);
                // Same reporting as for the report exception, so a rejected statement does not
                // stop the request.
                reportServerUI.addMessage("Unexpected exception "
                          + f.getMessage());
	            }
    	}
    }
    
    /**
     *  Update client connection information for the
     * 	current connection of the report engine
     * @param engine
     * @param requestProp
     */
    public static void updateConnectionInfo(Engine engine, Properties requestProp)
    {
    	// Returns without logging when either argument is missing. It also returns when session
    	// logging is disabled in the database logging settings.
    	if ( requestProp == null || engine == null )
    		return;
    	
    	// Test if there is need to log the information about client DB session
    	if ( ! DatabaseLoggingInfoForReportServer.getInstance().getDatabaseSettingsLoggingInfo().isLogDBSessionRepServer() )
    		return;
    	
    	// Any failure below, including a malformed stack-trace encoding or a connection error, is
    	// printed and abandons the whole update. The report itself is not affected.
    	try
        {
	    	//Get client connection parameters from request
    		String dbWorkstationCode = null;
    		String dbSystemUserName = null;
    		String dbCurrentBusinessUnitCode = null;
    		String dbAppSrvHostName = null;
    		String dbAppSrvPortNr = null;
    		
    		// Keys are looked up in lower case (here "dbinfotype"), so the request must carry
    		// lower-case names for any value to be found.
    		String dbInfoType = requestProp.getProperty("dbInfoType" .toLowerCase());
    		
    		// Only "1" selects client-side details. Any other or missing value selects the
    		// application-server host and port instead.
    		boolean isClientInfo = dbInfoType != null && dbInfoType.equalsIgnoreCase("1" );
    		
    		// Only one group of values is read; the other group stays null and is passed on as
    		// null.
    		if ( isClientInfo )
	    	{
		    	dbWorkstationCode = requestProp.getProperty("dbWktCode".toLowerCase());
		    	dbSystemUserName = requestProp.getProperty("dbSysUserName".toLowerCase());
		    	dbCurrentBusinessUnitCode = requestProp.getProperty("dbBUCode".toLowerCase());
    		}	
	    	else
	    	{
		    	dbAppSrvHostName = requestProp.getProperty("dbAppSrvHostName".toLowerCase());
		    	dbAppSrvPortNr = requestProp.getProperty("dbAppPortNr".toLowerCase());
    		}
	    	
	    	
    		//Test if it is necessary to save the stack trace
    		String dbClientStackTrace = null;
	    	// The stack trace is read only when its own setting is on. It arrives URL-encoded and
	    	// is decoded as ISO-8859-1; a bad escape throws and ends the update in the outer
	    	// catch.
	    	if ( DatabaseLoggingInfoForReportServer.getInstance().getDatabaseSettingsLoggingInfo().isLogStackTraceRepServer( ) )
	    	{
	    		String encodedStackTrace = requestProp.getProperty( "dbClientStackTrace".toLowerCase( ) );
	    		if ( encodedStackTrace != null )
	    		{
	    			dbClientStackTrace = URLDecoder.decode( encodedStackTrace, "ISO-8859-1" );
	    		}
	    	}
	    	
	    	//Get report name
	    	String rptFileName = Utils.getReportFileName( Utils.getReportPath(RptServerUtils.extractRptName(requestProp.getProperty("report")) ));
	    	
	    	//Get Host Name & Port Nr for Report Server
	    	String host = MainReportServer.getInstance().getHostNameFromPropertiesFile();
	    	// Concatenating with "" turns the numeric port into a String for the logging call.
	    	String port = "" + MainReportServer.getInstance().getPortNumber();
	    	
	    	//Get current connection of crystal report
	    	Connection conn = engine.getDatabaseTables().getDatasource(0).getConnection();
	    	// A missing or closed connection skips the update silently. Otherwise the report file
	    	// name, the client or app-server details and this server's host and port are attached
	    	// to the session.
	    	if ( conn != null && ! conn.isClosed() )
	    	{
	    		((DatabaseLoggingInfoForReportServer)DatabaseLoggingInfoForReportServer.getInstance()).updateConnectionInfoForReportServer( conn, rptFileName, isClientInfo, dbSystemUserName
	    				,dbWorkstationCode, dbCurrentBusinessUnitCode
	    				,dbAppSrvHostName, dbAppSrvPortNr, dbClientStackTrace, host, port );	
	    	}
	    	
        }
        catch( Exception ex ){ ex.printStackTrace(); }
    }
    
    /**
     * Check properties and fill out some mandatory properties
     * @param engine Crystal Report engine, currently open
     * @param requestProp Properties for the report
     * @param extra Reserved (not used)
     */
    public void checkProperties(Engine engine, Properties requestProp, Object extra)
    {
    	//Enable Bind Variables
    	enableBindVariablesUsage( engine );
    	//Update connection Info
    	updateConnectionInfo( engine, requestProp );
    	
    	// The steps above run in order: cursor sharing, then session details, then a reload of
    	// properties. The EnableBindVariables value used for this request was read before the
    	// reload, so a changed setting takes effect on the next request.
    	if (MainReportServer.isDebugMode()) {
        	System.out.println("2 checkProperties = " + requestProp);
        }
        // Reloads settings that can be edited while the server runs. A failure is reported and the
        // settings already loaded stay in use.
        try {
        	//Get the new properties that can be update online 
			MainReportServer.getInstance().loadProperties();
			
			
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
	        reportServerUI.addMessage("Unexpected exception "
	                + ex.getMessage());
		}
        return;
    }

    /**
     * Fills in driver, host, catalog, user and password from server settings, but only when the
     * server is not Oracle; Oracle requests are left unchanged. It runs first in checkProperties,
     * so these values stay set even if later steps fail. An exception is printed and leaves any
     * properties already set in place.
     */
    private static void setDatabase(Properties requestProp) {
        try {
            if (!MainReportServer.getInstance().isServerTypeOracle()) {
                // A fixed value of the dll property for the non-Oracle path.
                requestProp.setProperty("dll", "pdssql.dll");
                requestProp.setProperty("host", MainReportServer.getInstance()
                        .getDBServerName());
                requestProp.setProperty("catalog", MainReportServer
                        .getInstance().getDBSID());
                requestProp.setProperty("user", MainReportServer.getInstance()
                        .getDBUser());
                requestProp.setProperty("password", MainReportServer
                        .getInstance().getDBPass());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies server and request settings to an opened engine: paper size and margins, then prompt
     * values, then locale and print date, then the per-report formatting pass. Only
     * ReportException is caught; runtime exceptions such as a missing locale propagate to the
     * caller.
     */
    public static void setEnginePropertiesFromRequest(Engine engine,
            Properties requestProp, ProxyReportServerUI reportServerUI) {
        try {
            // Get the report name without the path
            String reportName = Utils
                    .getReportFileName(RptServerUtils.extractRptName(requestProp
                            .getProperty("report")));
            // Drops the last four characters, expected to be the extension. "invoice.rpt" becomes
            // "invoice", which gives the keys "invoiceWidth" and "invoiceHeight" and is later used
            // as the label-key prefix. A name shorter than four characters throws
            // StringIndexOutOfBoundsException, which is not caught here.
            reportName = reportName.substring(0, reportName.length() - 4);
            // Only positive values are applied, so 0 or a negative number means "leave the
            // report's own size".
            int width = MainReportServer.getInstance().getPropertyValue(
                    reportName + "Width");
            // Checks only for the value of report width
            if (width > 0) {
                engine.getReportProperties().setPaperWidth(width);
            }

            int height = MainReportServer.getInstance().getPropertyValue(
                    reportName + "Height");
            // Checks only for the value of report height
            if (height > 0) {
                engine.getReportProperties().setPaperHeight(height);
            }

            // Margins are global, not per report, and are applied only when positive, so a
            // configured 0 cannot force a zero margin.
            int marginLeft = MainReportServer.getInstance().getPropertyValue(
                    "MarginLeft");
            if (marginLeft > 0) {
                engine.getReportProperties().setMarginLeft(marginLeft);
            }

            int marginTop = MainReportServer.getInstance().getPropertyValue(
                    "MarginTop");
            if (marginTop > 0) {
                engine.getReportProperties().setMarginTop(marginTop);
            }

            int marginRight = MainReportServer.getInstance().getPropertyValue(
                    "MarginRight");
            if (marginRight > 0) {
                engine.getReportProperties().setMarginRight(marginRight);
            }

            int marginBottom = MainReportServer.getInstance().getPropertyValue(
                    "MarginBottom");
            if (marginBottom > 0) {
                engine.getReportProperties().setMarginBottom(marginBottom);
            }

            // The global PaperWidth and PaperHeight are applied after the per-report sizes, so
            // they win when both are set. For example, invoiceWidth 12000 and PaperWidth 11000 end
            // at 11000.
            int paperWidth = MainReportServer.getInstance().getPropertyValue(
                    "PaperWidth");
            if (paperWidth > 0) {
                engine.getReportProperties().setPaperWidth(paperWidth);
            }

            int paperHeight = MainReportServer.getInstance().getPropertyValue(
                    "PaperHeight");
            if (paperHeight > 0) {
                engine.getReportProperties().setPaperHeight(paperHeight);
            }
            String propName = null;
            String propValue = null;
            boolean abscustomreport = false;

            // Boolean.valueOf is true only for "true" in any case. Any other value, or the "false"
            // default, selects the param_ naming.
            abscustomreport = Boolean.valueOf(requestProp.getProperty(
                    "abscustomreport", "false"));
            Fields fields = engine.getFields();
            int promptFieldsCount = fields.getPromptFieldsCount();
            // The loop index is both the prompt's position and the index passed to setPrompt, so
            // values are matched by position in the engine's prompt list.
            for (int i = 0; i < promptFieldsCount; i++) {
                propName = fields.getPromptField(i).getName();

                if (abscustomreport) {
                    // For a prompt named StartDate, custom reports read "promptstartdate" and
                    // others read "param_startdate". In both cases only the prompt name is
                    // lower-cased.
                    propValue = requestProp.getProperty(
                            "prompt" + propName.toLowerCase()); // From
                                                                // custom
                } else {
                    propValue = requestProp.getProperty(
                            "param_" + propName.toLowerCase()); // From
                                                                // Hypersoft
                }
                // A prompt with no matching request value keeps whatever value the engine already
                // has.
                if (propValue != null) {
                    if (abscustomreport){
                    	// Custom reports receive the raw string with no date or time conversion.
                    	engine.setPrompt(propValue, i);
                    }
                    else {
                    	// 9 = date prompt, 15 = date-time prompt
                    	if (fields.getPromptField(i).getPromptType() == 9
                    		|| fields.getPromptField(i).getPromptType() == 15) {
                        	// The literal text "null" is passed through unchanged, not converted.
                        	if (propValue.equals("null")) {
                        									engine.setPrompt(propValue, i);
                    			}
                    		else {
                    				try {
                    					String date = "";
                    					// Reads fixed positions, so the value must look like
                    					// yyyy-MM-dd. Year 0-4, month 5-7 and day 8-10 become
                    					// Date(yyyy,MM,dd); the separator characters are ignored.
                    					if (fields.getPromptField(i).getPromptType() == 9) {
                    						date = "Date(" + propValue.substring(0, 4) + ","
                        					+ propValue.substring(5, 7) + ","
                        					+ propValue.substring(8, 10) + ")";
                    					} else {
                    						// Also reads hour 11-13, minute 14-16 and second
                    						// 17-19, so the value must look like yyyy-MM-dd
                    						// HH:mm:ss. A shorter value throws, the error is
                    						// logged, and the prompt keeps its previous value.
                    						date = "DateTime(" + propValue.substring(0, 4) + ","
                    						+ propValue.substring(5, 7) + ","
                    						+ propValue.substring(8, 10) + ","
                    						+ propValue.substring(11, 13) + ","
                    						+ propValue.substring(14, 16) + ","
                    						+ propValue.substring(17, 19) + ")";
                    					}
                    					engine.setPrompt(date, i);
                    				} catch (Exception ex) {
                    					ExceptionHandler.handle(ex);
                    				}
                    			}
                    	} else {
                    		// 10 = time prompt
                    		if (fields.getPromptField(i).getPromptType() == 10) {
                    			if (propValue.equals("null")) {
                        			engine.setPrompt(propValue, i);
                        		} else {
                        			try {
                        				// Time prompts are reformatted by the utility helper. If
                        				// it throws, the error is logged and the prompt is left as
                        				// it was.
                        				String time = Utils
                        				.getTimeFromStringToString(propValue);
                        				engine.setPrompt(time, i);
                        			} catch (Exception ex) {
                        				ExceptionHandler.handle(ex);
                        			}
                        		}
                    		} else {
                    			// All other prompt types receive the request string as is.
                    			engine.setPrompt(propValue, i);
                    		}
                    	}
                    }
                }
                
            }
            
            // The country defaults to the language string. For example, locale "de" with no
            // localecountry gives new Locale("de","de"), and Locale stores the country as "DE". A
            // missing locale makes the constructor throw NullPointerException, which propagates.
            String localeLanguage = requestProp.getProperty("locale");
            String localeCountry = requestProp.getProperty("localecountry");
            if (localeCountry == null) {
                localeCountry = localeLanguage;
            }
            Locale localeOfReport = new Locale(localeLanguage, localeCountry);
            // The returned index identifies this locale to the report format functions and is
            // passed to formatDateTime for every date field.
            int indexLocale = ReportFormatFunctions.addLocale(localeOfReport);
            // add the users print date from clientside and set it on the engine.            
            String userPrintDateStr = requestProp.getProperty("userprintdate");
            Date userPrintDate = null;            
            // A blank or missing value leaves the engines' print date untouched. Otherwise the
            // value is URL-decoded and parsed as yyyy-MM-dd HH:mm:ss; if parsing fails, the
            // current time is used instead.
            if (userPrintDateStr != null && !"".equals(userPrintDateStr.trim())) {
            	try {
            		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            		userPrintDate = sdf.parse(URLDecoder.decode(userPrintDateStr, "ISO-8859-1"));
            	} catch (Exception e) {
            		// in case of an exception getting the date - set it to current date.                        
            		e.printStackTrace(); 
            		userPrintDate = new Date(System.currentTimeMillis());
            	}
            }            
            
            // reportName here has no extension, which the label lookup and the tailor-made check
            // below rely on.
            setSubreportsSettings( engine, localeOfReport, indexLocale, reportName, userPrintDate );

        } catch (ReportException e) {
            ExceptionHandler.handle(e);
            reportServerUI.addMessage("Unexpected exception "
                    + e.getMessage());

        }
    }
    
    /**
     * Translate labels and format number and date fields of the report and its subreports. 
     * @param engine
     * @param localeOfReport
     * @param indexLocale
     * @param reportName
     * @param userPrintDate Date
     */
    private static void setSubreportsSettings( Engine engine, Locale localeOfReport, int indexLocale, String reportName, Date userPrintDate )
    {
    	// Numbers the generated formula fields ABS1, ABS2 and so on. The counter keeps running
    	// across the main report and all subreports.
    	int nameIndex = 1; //index for the name of the formula field
        try
        {
        	ResourceBundle propsResourceLabels = null;
        	
	        //Verify the need to translate labels
	        String absTranslation = MainReportServer.getInstance().getStringPropertyValue( "TranslateLabelPerReport" );
	        
	        // Either "1" or "true" in any case turns on per-report label translation. Null or any
	        // other value turns it off.
	        boolean translateLabelsPerReport = absTranslation == null ? false :
	    		absTranslation.equalsIgnoreCase( "1" ) || absTranslation.equalsIgnoreCase( "true" );
	        
	        
	        // The extension removed earlier is added back so the check sees a full file name.
	        boolean isTaylorMadeRpt = Utils.isTaylorMadeReport(Utils.getReportFileName(reportName)+ ".rpt");
	        
	        boolean translateLabels = false;
	        if ( translateLabelsPerReport )
	        {
	        	Locale localeEngine 	= engine.getLocale();
	    		String localeLanguage 	= localeOfReport !=null ? localeOfReport.getLanguage() : localeEngine.getLanguage();
	    		String localeString		= localeLanguage + "_" + localeOfReport.getCountry();
	    		String resourceFileName = MainReportServer.getResourceFileName( localeLanguage );
	    		// Translation needs a resource file for the language, plus either a tailor-made
	    		// report or a language other than English. So an "en" standard report is left as
	    		// is, while an "en" tailor-made report is still translated.
	    		translateLabels 		= resourceFileName != null && translateLabelsPerReport && (isTaylorMadeRpt || !localeLanguage.toLowerCase().equals( "en" ) );

	    		if (translateLabels)
	    		{
	    			try {
				     			// Tailor-made reports first try the bundle named "Custom" plus the
				     			// resource file name, and fall back to the standard bundle when it
				     			// is missing.
				     			if (isTaylorMadeRpt)
				     			{
					     			try {
							     			propsResourceLabels = ResourceBundle.getBundle( "Custom" + MainReportServer.getResourceFileName(), new Locale( localeLanguage, localeOfReport.getCountry() ) );
					     			}catch (MissingResourceException mre) {
							     			propsResourceLabels = ResourceBundle.getBundle( MainReportServer.getResourceFileName(), new Locale( localeLanguage, localeOfReport.getCountry() ) );
					     				
					     			}
				     			}else	{
					     			propsResourceLabels = ResourceBundle.getBundle( MainReportServer.getResourceFileName(), new Locale( localeLanguage, localeOfReport.getCountry() ) );
				     			}
			    		} catch( Exception exc ) {
				    		// Any failure to load a bundle turns translation off for the whole
				    		// run. It is logged only for standard reports.
				    		if (!isTaylorMadeRpt) ExceptionHandler.handle( exc );
			    			translateLabels = false;
			    		}
	    		}
        	}
            Engine mainReport = engine;
            // Index 0 holds the main report and index i+1 holds subreport i. With two subreports
            // the array has three entries.
            Engine[] subreports = new Engine[ mainReport.getSubReportCount() + 1 ];
            subreports[ 0 ] = engine; // put main report as first report
            for( int subReport = 0; subReport < mainReport.getSubReportCount(); subReport++ )
            {
                subreports[ subReport + 1 ] = engine.getSubReport( subReport );
            }
            
            String decimalSeparator = 
                    MainReportServer.getInstance().getStringPropertyValue(
                            "DecimalSeparator");
            String thousandSeparator = 
                    MainReportServer.getInstance().getStringPropertyValue(
                            "ThousandSeparator");
            // Surrounding spaces are trimmed and only the first character is kept; a blank value
            // becomes null. For example, " ,. " becomes ",".
            if (decimalSeparator != null) {
                decimalSeparator = decimalSeparator.trim();
                if (decimalSeparator.length() > 0) {
                    decimalSeparator = decimalSeparator.substring(0, 1);
                }
                if (decimalSeparator.length() == 0) {
                    decimalSeparator = null;
                }
            }
            
            if (thousandSeparator != null) {
                thousandSeparator = thousandSeparator.trim();
                if (thousandSeparator.length() > 0) {
                    thousandSeparator = thousandSeparator.substring(0, 1);
                }
                if (thousandSeparator.length() == 0) {
                    thousandSeparator = null;
                }
            }
            
            // Numbers are reformatted when at least one separator is configured. The thousands
            // separator is applied later only to elements that use one.
            boolean formatNumbers =                    
            	(decimalSeparator != null && decimalSeparator.length() == 1) ||
                (thousandSeparator != null && thousandSeparator.length() == 1);
            
            for( int subReport = 0; subReport < subreports.length; subReport++ )
            {
                // The parameter is reused as the loop variable. From here on, engine means the
                // current report and mainReport keeps the original.
                engine = subreports[ subReport ];
                // a date that will be used when date & time is formatted or a formula used to return print date.
                // Setting the date on the engine tries to store the user print date in order to use it whenever print date is needed 
                if (userPrintDate != null) {
                	// Every engine, subreports included, gets the same user print date, so
                	// print-date formulas agree across the whole document.
                	engine.setPrintDate(userPrintDate);
                }
                // Subreports take the main report's locale, so every part formats alike.
                if (engine != mainReport)
                	engine.setLocale(mainReport.getLocale() );
                
                // Groups are numbered from 1. Each group that repeats its header is also set to
                // repeat it within the footer.
                for( int kg = 1; kg <= engine.getGroupCount(); kg++ )
                {
                    Group gr = engine.getGroup( kg );
                    if( gr.getRepeatGroupHeader() )
                        gr.setRepeatGroupHeaderWithinFooter( true );
                }
                
                Fields fields = engine.getFields();
                List sections = engine.getSections();
                // A report without sections is treated as empty, so no elements are visited.
                if (sections == null)
                    sections = new Vector();
                int secCount = sections.size();
                
                for (int s = 0; s < secCount; s++){
                    Section section = (Section)sections.get(s);
                    Vector elementsV = section.getElementsV();
                    for (int i = 0; elementsV != null && i < elementsV.size(); i++) {
                        Element elem = (Element)elementsV.elementAt(i);
                        if (elem == null) {
                        	continue;
                        }
                        try{
                        	// Each text part is stripped of spaces and new lines. Blank parts and
                        	// version labels are skipped. The lookup key is the lower-cased report
                        	// name, a dot and the label with its case kept: report "Invoice" with
                        	// label "Total" looks up "invoice.Total". A missing key leaves the
                        	// text unchanged.
                        	if ( translateLabels && elem instanceof Text){
        	                	for (int paragraph = 0; paragraph < ((Text) elem).getParagraphCount(); paragraph++){
        	                		Paragraph para = ((Text) elem).getParagraph(paragraph);
        	    	                for (int part = 0; part < para.getPartCount(); part++)  {
        	    	                	Element elemPart = para.getPart(part);
        	    	                	if (elemPart instanceof TextPart) {
        	    			                TextPart tPart 	= (TextPart)elemPart;
        	    			                String label    = tPart.getText();
        	    			                label           = Utils.trimNewLineAndSpaceChars(label); //remove space and the new line
        	    			                
        	    			                if ( label == null || label.trim().length() <= 0 || Utils.isVersionLabel( label ) )
        	    			                {
        	    			                	continue;
        	    			                }
        	    			                
        	    			                String searchLabel 	= reportName.toLowerCase()+ "." + label;
        	    			                String newLabel    	= null;
        	    							try{
	        	    			                newLabel    = propsResourceLabels.getString( searchLabel );
		    									}
			        			               catch(MissingResourceException mre)	{
	        			        				newLabel = null; 			                    		
	        			                    }

			                            	if ( newLabel != null )
		    			                	{
		    			                	 	tPart.setText( newLabel);		    			                	 	
		    			                	}
       	    	                	}
        	    	                }
        	                	}
        	                }
		                }catch(Throwable translateTh){
		                	// Throwable is caught, so a translation error never stops formatting
		                	// of the same element. It is logged only for standard reports.
		                	if (!isTaylorMadeRpt) ExceptionHandler.handle( translateTh );
        					//If any exception is thrown here, since this is only a translation of labels,
		                	//then the showing of the exception is not mandatory:
		                }
		                
                        // Only field elements that are not suppressed are reformatted. The number
                        // step and the date step each skip the element when their helper returns
                        // no formula.
                        if (elem instanceof FieldElement) {
                            FieldElement fElem = (FieldElement) elem;
                            Field field = fElem.getField();
                            String formula = null;
                            // value type 6 = number
                            if ( formatNumbers && field.getValueType() == 6 && !fElem.isSuppress() ) {
                            	// set colors
                            	if(MainReportServer.isDebugMode())
                            		Utils.setColorsForFormattedFields(fElem,255,disableColors);
                            	
                            	// The thousands separator goes to the helper only if the element
                            	// already uses one. Otherwise the helper gets null, so a grouping
                            	// separator is not added to numbers that had none.
                            	formula = FormatReportFields.formatNumber(fElem, 
                            			decimalSeparator,
                            			fElem.getUseThousandsSeparator() && thousandSeparator != null ? thousandSeparator : null,
                            			disableColors );
                            	
                            	// field type 13 = formula field
                            	if(MainReportServer.isDebugMode() && field.getType() == 13){
                            		// In debug mode, formula fields log their old name and formula
                            		// next to the formula that will replace them.
                            		ExceptionHandler.addToLog("oldFormula=" + ((FormulaField) field).getName() + "=" + ((FormulaField) field).getFormula());
                            		ExceptionHandler.addToLog("newFormula(ABS" + nameIndex +")=" + formula);
                            		ExceptionHandler.addToLog("");
                            	}
                            	
                            	if( formula == null )
                                    continue;
                            }
                            
                            // value types 9 = date, 15 = date-time, 10 = time
                            if( (field.getValueType() == 9 || 
                                 field.getValueType() == 15 ||
                                 field.getValueType() == 10) 
                                && !fElem.isSuppress() )
                            {
                                // Date, date-time and time values are formatted with the locale
                                // added earlier, selected by indexLocale.
                                formula = FormatReportFields.formatDateTime(fElem, indexLocale);
                                
                                if( formula == null )
                                    continue;
                                
                                if(MainReportServer.isDebugMode()){
	                                ExceptionHandler.addToLog("newDateFormatFormula(ABS" + nameIndex +")=" + formula);
	                                ExceptionHandler.addToLog("");
                                }
                            }
                            
                            // A formula from either step becomes a new string-valued formula
                            // field, and the element is switched to display it.
                            if( formula != null )
                            {
                                String msg = "";
                                if(MainReportServer.isDebugMode()) {
                                }

                                // Post-increment: the first generated field is ABS1 and the
                                // counter then holds 2.
                                String name = "ABS"+nameIndex++;                                
                                FormulaField ff = fields.addFormulaField(name, formula, 0);
                                if(MainReportServer.isDebugMode()) {
                                }
                                
                                // value type 11 = string
                                ff.setValueType(11);
                                ff.setFormulaType(0);
                                int x = fElem.getX();
                                int y = fElem.getY();
                                int w = fElem.getWidth();
                                int h = fElem.getHeight();
                                
                                if(field.getValueType() == 6){
	                                // right-align numbers that use the default alignment
	                                if (0 == fElem.getHorAlign()){
	                                	// This changes alignment only for numeric elements that
	                                	// still use the default, so explicit alignments are kept.
	                                	fElem.setHorAlign(3);
	                                }
                                }
                                if(MainReportServer.isDebugMode())
                                {
                                	// set colors
                                	Utils.setColorsForFormattedFields(fElem,disableColors);
                                }
                                
                                // From now on the element shows the formula's string result. The
                                // original field stays in the report's field list.
                                fElem.setField(ff);
                            }
                        }
                    }
                }
            }
            // Drops this method's reference to the label bundle.
            propsResourceLabels = null;
        }
        catch( Exception e )
        {
        	// Any exception ends the pass. Elements and subreports already changed stay changed
        	// and the rest are left untouched.
        	ExceptionHandler.handle( e );
      	
        }
    }

    /**
     * A manual check of Utils.trimComments on two inputs: a comment at the end of a line followed
     * by more text, and a comment starting a second line. Output is printed only in debug mode.
     */
    public static void main(String[] args) {
        String formula = "";
        String rez = "";
        formula = "a //123\nb ";
        rez = Utils.trimComments(formula);
        if (MainReportServer.isDebugMode()){
            System.out.println("formula1=" + formula);
            System.out.println("rez1=" + rez);
        }

        formula = "a \n//123 b ";
        rez = Utils.trimComments(formula);
        if (MainReportServer.isDebugMode()){
            System.out.println("formula2=" + formula);
            System.out.println("rez2=" + rez);
        }

    }

}
