/*
 * Exports one report per request to a file on disk. The request is a Properties object carrying
 * the report name, customer or supplier number, invoice number and report type. The public entry
 * points find the report path and choose the purchase-order branch or the invoice branch by the
 * report's name. They then check and parse the numeric request values and pass them to a private
 * worker. The worker sets up the Engine and its database connections, runs it, picks the folder
 * and file name, writes the page data and returns the written path or null. typeOfExport selects
 * the mode: 0 uses a per-customer subfolder, 1 needs no customer number, and 2 takes the file name
 * from the request. Outcomes are reported through writeMessage to the report server UI.
 */
package obvatia.reportserver;

import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.HelperTools;

import com.inet.report.Engine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Properties;
import java.util.ResourceBundle;

public class ExportReport {

    /**
     * Uses the given reportName as the report file directly, with no path lookup, and always
     * exports as "pdf" in mode 0.
     */
    public static String exportInvoiceToPDF(Properties requestProp, String reportName, String workstation,
                String msgRptNotFound, String pdfExportPath, ResourceBundle res)throws Exception
    {
        return exportInvoice("pdf",requestProp, reportName, workstation,
                msgRptNotFound, pdfExportPath, res);
    }

    /**
     * Unlike the overload above, this one resolves the report path from the request's "report"
     * property through exportReport, in mode 0.
     */
    public static String exportInvoiceToPDF(Properties requestProp, String workstation,
                String exportPath, ResourceBundle res) throws Exception
    {
        return exportReport("pdf",requestProp, workstation, exportPath, res);
    }

    public static String exportReport(String exportType, Properties requestProp, 
                String workstation,
                String pdfExportPath, 
                ResourceBundle res) throws Exception 
    {
        // A plain call without a mode flag runs in mode 0, which requires a customernumber in the
        // request.
        return exportReport(exportType,requestProp, workstation, pdfExportPath, res, 0);
    }

    public static String exportReport(String exportType,Properties requestProp,
                String workstation,
                String pdfExportPath,
                ResourceBundle res,boolean docuWare
    ) throws Exception
    {
        /*
         * Call exportReport method with the proper type of export (for DocuWare or not)
         * - 0 - not DocuWare export; customernumber value is needed
         * - 1 - DocuWare export; customernumber value is not needed
         */
        int typeOfExport = 0;
        if(docuWare){
            typeOfExport = 1; // DocuWare export
        }
        return exportReport(exportType,requestProp, workstation, pdfExportPath, res, typeOfExport);
    }

    /**
     * Central public entry point. It returns the exported file path, or null when the report is
     * missing, nothing was exported or anything failed. Every Throwable inside the try block is
     * handled and turned into null, including a missing resource key or a NumberFormatException
     * from the branch methods, so callers rarely see the declared exception.
     */
    public static String exportReport(String exportType,Properties requestProp, 
        String workstation,
        String pdfExportPath, 
        ResourceBundle res,
        int typeOfExport) throws Exception {
		
        try 
        {
            String report;
            String reportNotFound;
            String action = res.getString("msgExport");
            String fileExportName = null;

            reportNotFound = "";
            // A null path means Utils found no report file for the name taken from the "report"
            // property; the same name is extracted again for the message and for the branch test.
            report = Utils.getReportPath(RptServerUtils.extractRptName(requestProp.getProperty("report")));
            if (report == null) 
            {
                reportNotFound = res.getString("msgRptNotFound");
                ReportListener.getReportServerUI().addMessage(
                res.getString("msgUser") + ": "
                + workstation + "; "
                + res.getString("msgReport") + " " + reportNotFound + ": "
                + Utils.getReportFileName(RptServerUtils.extractRptName(requestProp.getProperty("report")))
                + ";" + action + ".");
                return null;
            }
            // The test is case-insensitive. Purchase orders ignore typeOfExport, because
            // exportPurchaseOrder always ends in mode 0.
            if (RptServerUtils.extractRptName(requestProp.getProperty("report")).toLowerCase().startsWith("purchaseorder")) 
            {
                fileExportName = ExportReport.exportPurchaseOrder(exportType,requestProp, report,
                workstation, "", pdfExportPath, res);
            } else {
                // An empty msgRptNotFound is passed on, so the success and error messages built
                // later carry an empty not-found part.
                fileExportName = ExportReport.exportInvoice(exportType,requestProp, report,
                workstation, "", pdfExportPath, res, typeOfExport);
            }
            return fileExportName;
        }
        catch (Throwable th)
        {
            ExceptionHandler.handle(th);
            ReportListener.getReportServerUI().addMessage("Unexpected exception " + th.getMessage());
        }
        return null;
    }

    /**
     * Requires invoicenumber, used as the order number, customernumber, used as the supplier
     * number, and reporttype. Each missing value produces a message with report type 4 and a null
     * result. A non-numeric value throws NumberFormatException to the caller.
     */
    public static String exportPurchaseOrder(String exportType,
                Properties requestProp, String reportName, String workstation,
                String msgRptNotFound, String pdfExportPath, ResourceBundle res)  throws Exception {
		
        if (ExceptionHandler.isDebugWorkingMode()) {
            System.out.println("requestProp.keys=" + requestProp.keySet());
            System.out.println("requestProp.values=" + requestProp.values());
            System.out.println("exportReportToPDF reportName=" + reportName + " workstation="
                    + workstation + " reportNotFound=" + msgRptNotFound + " pdfExportPath="
                    + pdfExportPath);
        }
        // reportFileName is only used in messages; when reportName is null it falls back to the
        // request's report name.
        String reportFileName = Utils.getReportFileName(reportName != null ? reportName : RptServerUtils
                .extractRptName(requestProp.getProperty("report")));
            
        String s = requestProp.getProperty("invoicenumber");
        if (s == null) 
        {
            // Report type 4 matches no label in writeMessage, so failure messages name no document
            // kind.
            writeMessage(reportFileName, null, workstation, msgRptNotFound, 4, res, "msgPurchase");
            return null;
        }
        long number = Long.parseLong(s);
        s = requestProp.getProperty("customernumber");
        if (s == null) 
        {
            writeMessage(reportFileName, null, workstation, msgRptNotFound, 4, res, res.getString("msgErrPurchaseNo"));
            return null;
        }
        long supplierNumber = Long.valueOf(s).longValue();

        s = requestProp.getProperty("reporttype");
        if (s == null) 
        {
            writeMessage(reportFileName, null, workstation, msgRptNotFound, 4, res, res.getString("msgErrReportType"));
            return null;
        }
        int reportType = Integer.parseInt(s);
        // Goes through the seven-argument worker overload, which fixes mode 0, so the file is
        // written under a subfolder named after the supplier number.
        String fileExportName = exportInvoice(exportType,requestProp,
        pdfExportPath, reportName, supplierNumber, reportType, number);
        if (fileExportName != null) 
        {
                // The success message uses the parsed reportType, so it gets the matching document
                // label.
                writeMessage(reportFileName, fileExportName, workstation, msgRptNotFound, reportType, res, null);
        }
        return fileExportName;
    }

    public static String exportInvoice(String exportType,
                Properties requestProp, String reportName, String workstation,
                String msgRptNotFound, String pdfExportPath, ResourceBundle res)  throws Exception {
        // Defaults to mode 0, so customernumber is required.
        return exportInvoice(exportType, requestProp, reportName, workstation, msgRptNotFound, pdfExportPath, res, 0);
    }

    /**
     * Modes 0 and 2 require customernumber, and mode 1 skips it. All modes require invoicenumber
     * and reporttype, and mode 2 also reads filenameforexport. Validation failures are reported
     * with mode-specific formatting through writeMessage and return null.
     */
    public static String exportInvoice(String exportType,
                Properties requestProp, String reportName, String workstation,
                String msgRptNotFound, String pdfExportPath, ResourceBundle res,
                int typeOfExport)  throws Exception {
		
        if (ExceptionHandler.isDebugWorkingMode()) 
        {
            System.out.println("requestProp.keys=" + requestProp.keySet());
            System.out.println("requestProp.values=" + requestProp.values());
            System.out.println("exportReportToPDF reportName=" + reportName + " workstation="+ workstation + " reportNotFound=" + msgRptNotFound + " pdfExportPath="+ pdfExportPath);
            System.out.println("typeOfExport = " + typeOfExport);
        }
        String reportFileName = Utils.getReportFileName(reportName != null ? reportName : RptServerUtils.extractRptName(requestProp.getProperty("report")));
        // Stays -1 in mode 1; the worker only uses the customer number for the folder in mode 0.
        long customerNumber = -1;
        String s = "";
        // if it is not for DocuWare
        if(typeOfExport == 0 || typeOfExport == 2){
            s = requestProp.getProperty("customernumber");
            if(s == null) {
                writeMessage(reportFileName, null, workstation, msgRptNotFound, 4, res, res.getString("msgErrCust"), typeOfExport);
                return null;
            }
            // In mode 2 the number is parsed and so checked for format, but the worker does not
            // use it for the path.
            customerNumber = Long.parseLong(s);
        }

        s = requestProp.getProperty("invoicenumber");
        if(s == null) {
            writeMessage(reportFileName, null, workstation, msgRptNotFound, 4, res, res.getString("msgErrInvNo"), typeOfExport);
            return null;
        }
        // Behaves like Long.parseLong here; a non-numeric value throws NumberFormatException.
        long invoiceNumber = Long.valueOf(s).longValue();

        s = requestProp.getProperty("reporttype");
        if(s == null) {
            writeMessage(reportFileName, null, workstation, msgRptNotFound, 4, res, res.getString("msgErrReportType"), typeOfExport);
            return null;
        }
        int reportType = Integer.parseInt(s);
        
        String filenameforexport = null;
        // If the property is absent, the worker's string concatenation produces the file name
        // "null" followed by the extension.
        if(typeOfExport == 2) {
            s = requestProp.getProperty("filenameforexport");
            filenameforexport = s;
        }

        // Passing typeOfExport on makes the worker pick the folder and naming rule for the same
        // mode used in validation.
        String fileExportName = exportInvoice(exportType,requestProp, pdfExportPath, reportName, customerNumber, reportType, invoiceNumber, filenameforexport, typeOfExport);

        if(fileExportName != null) {
            writeMessage(reportFileName, fileExportName, workstation, msgRptNotFound, reportType, res, null, typeOfExport);
        }
        return fileExportName;
    }

    private static void writeMessage(String reportFileName, String fileExportName,
			String workstation, String msgRptNotFound, int reportType,
			ResourceBundle res, String finalErrorMessage) {
        
        // Messages from the purchase-order path always use mode 0 and so include the workstation.
        writeMessage(reportFileName, fileExportName, workstation, msgRptNotFound, reportType, res, finalErrorMessage, 0);
    }

    /**
     * Builds one UI line: action and export words, a document label chosen by reportType, the
     * "msgReport1" text, then the exported path and/or the error text. For example, reportType 2
     * with path /exp/42/S_7.pdf gives " <msgAction>: <msgExport> <msgStatement> <msgReport1>
     * /exp/42/S_7.pdf". Mode 0 prefixes user and workstation, modes 1 and 2 omit them, and any
     * other mode throws IllegalArgumentException.
     */
    private static void writeMessage(String reportFileName, String fileExportName,
			String workstation, String msgRptNotFound, int reportType,
			ResourceBundle res, String finalErrorMessage,
            int typeOfExport) {
		
        // msg - to create message
        String msg = " " + res.getString("msgAction") + ": " + res.getString("msgExport") + " ";
        // Labels exist for types 1–3 and 5–10; type 4 and any other value add no label, leaving a
        // double space.
        if(reportType == 1)
            msg += res.getString("msgInvoice");
        else if(reportType == 2)
            msg += res.getString("msgStatement");
        else if(reportType == 3)
            msg += res.getString("msgAppendix");
        else if(reportType == 5)
            msg += res.getString("msgPayByList");
        else if(reportType == 6)
            msg += res.getString("msgWebOrder");
        else if(reportType == 7)
            msg += res.getString("msgDeliveryNote");
        else if(reportType == 8)
            msg += res.getString("msgWeighingTicket");
        else if(reportType == 9)
            msg += res.getString("msgSalesNote");
        else if(reportType == 10)
            msg += res.getString("msgClientDeliveryNote");
        msg += " " + res.getString("msgReport1") + " ";

        // On success only the path is appended and on failure only the error text, since callers
        // pass one of them and null for the other.
        if(fileExportName != null){
            msg += fileExportName;
        }
        if(finalErrorMessage != null){
            msg += finalErrorMessage;
        }
        // if the message should be for current customer
        // if it is not for DocuWare
        switch(typeOfExport){
            case 0:
                msg = res.getString("msgUser") + ": "+ workstation + "; "
                    + res.getString("msgReport") + " " + msgRptNotFound
                    + ": " + reportFileName + ";" + msg + ".";
                break;
            case 1: // DocuWare export
                msg = res.getString("msgReport") + " " + msgRptNotFound
                    + ": " + reportFileName + ";" + msg + ".";
                break;
            // Same layout as mode 1: no workstation prefix.
            case 2:
                msg = res.getString("msgReport") + " " + msgRptNotFound
                    + ": " + reportFileName + ";" + msg + ".";
                break;
            default:
                throw new IllegalArgumentException(
                    "Invalid parameter typeOfExport in call writeMessage(): " + typeOfExport);
        }
        ReportListener.getReportServerUI().addMessage(msg);
		// Only failure messages also go to the log; success messages go to the UI only.
		if(finalErrorMessage != null){
			ExceptionHandler.addToLog(msg);
		}
		
	}

    private static String exportInvoice(String exportType, 
                Properties requestProps,
                String exportPath, String reportName,
                long customerNumber, int reportType, long invoiceNumber) {
        // Fixes mode 0 and no explicit file name.
        return exportInvoice(exportType, requestProps, exportPath, reportName, customerNumber, reportType, invoiceNumber, null, 0);
        
    }
	
    /**
     * Worker that does the real export. It returns the written file path, or null if the report
     * produced no records or anything failed. In every case the finally block records the number
     * of exported pages under "PdfPagesExported" in the caller's requestProps and closes all
     * connections and the output stream.
     */
    private static String exportInvoice(String exportType, 
                Properties requestProps,
                String exportPath, 
                String reportName,
                long customerNumber, 
                int reportType, 
                long invoiceNumber, 
                String filenameforexport,
                int typeOfExport
                )
    {
        FileOutputStream fos = null;
        File pdfFile;
        Engine eng = null;
        String s = null;
        int pageCount = 0;
        int noOfRecords = 0;
        Connection conn = null;
        Connection connSub = null;
        ArrayList<Connection> connectionList = new ArrayList<Connection>();
        try 
        {
            // Works on a copy, so export_fmt and other engine settings stay out of the caller's
            // Properties; only PdfPagesExported is written back to the original.
            Properties requestProp = (Properties)requestProps.clone();
            if (ExceptionHandler.isDebugWorkingMode()) 
            {
                System.out.println();
                System.out.println("*** exporting report ");
                System.out.println("*** requestProp = " + requestProp);
                System.out.println("*** exportPath = " + exportPath);
                System.out.println("*** reportName = " + reportName);
                System.out.println("*** customerNumber = " + customerNumber);
                System.out.println("*** reportType = " + reportType);
                System.out.println("*** invoiceNumber = " + invoiceNumber);
                System.out.println("*** exportType = " + exportType);
                System.out.println("*** filenameforexport = " + filenameforexport);
                System.out.println("*** typeOfExport = " + typeOfExport);
                System.out.println();
            }
            // the export path is required
            if(exportPath == null)
                throw new RuntimeException(
                "Invalid parameter exportPath in call exportInvoice()");
		        // Subreport engines are kept so that their record counts can be added to the main
		        // count after execution.
		        ArrayList<Engine> subEngines = new ArrayList<Engine>();
                // Engine creation and connection wiring are serialized across threads that lock on
                // ABSEngineFactory.class; execution itself runs after the lock is released.
                synchronized (ABSEngineFactory.class)
                {
                    requestProp.setProperty("export_fmt", exportType);
                    eng = new Engine(exportType);
                    conn = MainReportServer.getInstance().getDatabaseConnection();
                    eng.setReportFile(reportName);
                    eng.setConnection(conn);
                    eng.setConnectionCloseOnFinishing(true);
                    ReportListener.enableBindVariablesUsage(eng);
                    ReportListener.setEnginePropertiesFromRequest(eng, requestProp, ReportListener.getReportServerUI());
                    int subReportCount = eng.getSubReportCount();
                    Engine subEngine;
                    if (subReportCount > 0) 
                    {
                        for (int i = 0; i < subReportCount; i++) 
                        {
                            subEngine = eng.getSubReport(i);
                            // Each subreport gets its own connection, recorded in connectionList
                            // so that the finally block can close it.
                            connSub = MainReportServer.getInstance().getDatabaseConnection();
                            connectionList.add(connSub);
                            if (connSub == null) {
                                throw new NullPointerException(i
                                + " Cannot connect database !");
                            }
                            subEngine.setConnection(connSub);
                            subEngine.setConnectionCloseOnFinishing(true);
                            ReportListener.enableBindVariablesUsage(subEngine);
                            ReportListener.updateConnectionInfo(subEngine, requestProp);
                            subEngines.add(subEngine);
                        }
                    }

                }
                // The wait for the engine to finish comes later; folder and file-name setup happen
                // before it.
                eng.execute();
        		
				
                // Accepts either slash style, so "/exp" and "/exp/" both become "/exp/" before
                // folders are appended.
                if (!( exportPath.endsWith("\\") || exportPath.endsWith("/") ) )
                        exportPath += File.separator;
				
                String folderExport = exportPath;
                switch(typeOfExport){
                    case 0:
                        // Example: exportPath "/exp" and customer 42 give "/exp/42/".
                        folderExport = exportPath + customerNumber + File.separator;
                        break;
                    case 1: // DocuWare, It is not current customer's path
                        folderExport = exportPath;
                        break;
                    case 2:
                        folderExport = exportPath;
                        break;
                    default:
                        throw new IllegalArgumentException(
                            "Invalid parameter typeOfExport in call exportInvoice(): " + typeOfExport);
                }
                // checkFolderExists signals a missing folder through FileNotFoundException, and
                // the catch then creates it.
                try{
                    ABSUtil.checkFolderExists(folderExport);
                }catch(FileNotFoundException fnfe){
                    HelperTools.makeFolder(folderExport);
                }

                String exportFileName = folderExport;
                switch(typeOfExport){
                    case 0: // it is for current client
                        // Example in mode 0: prefix "Inv", invoice 1001 and type pdf give
                        // "/exp/42/Inv_1001.pdf". Report type 5 drops the number and gives
                        // "/exp/42/Inv.pdf", so a later type 5 export replaces the earlier file.
                        String prefixFileNameExported = Utils.getPrefixFileNameExported(reportName);
                        if (reportType == 5){
                            exportFileName += prefixFileNameExported + "."+ exportType; // PayByList: without invoice number
                        } else {
                            exportFileName += prefixFileNameExported + "_";
                            exportFileName += "" + invoiceNumber + "."+ exportType;
                        }
                        break;
                    case 1: // DocuWare export
                        // Web orders get a timestamp with second resolution, "WebOrders_1001_"
                        // plus yyyyMMdd_HHmmss, so repeated exports of one order keep separate
                        // files.
                        if(reportType == 6){ // Web order
                            final SimpleDateFormat sdf = 
                                new SimpleDateFormat("yyyyMMdd_HHmmss");
                            exportFileName += "WebOrders_" + invoiceNumber + "_" + 
                                sdf.format(Calendar.getInstance().getTime()) + "."
                                + exportType;
                        } else {
                            // Other mode 1 types are named only by number, "1001.pdf", directly in
                            // exportPath.
                            exportFileName += "" + invoiceNumber + "."+ exportType;
                        }
                        break;
                    case 2: // file name given in the request
                        exportFileName += filenameforexport  + "."+ exportType;
                        // Rejects request-supplied names that resolve outside the export folder or
                        // to the folder itself, for example "../x".
                        if (!isInsideFolder(folderExport, exportFileName)) {
                            throw new IllegalArgumentException(
                                "Invalid parameter filenameforexport in call exportInvoice(): " + filenameforexport);
                        }
                        break;
                    default:
                        throw new IllegalArgumentException(
                            "Invalid parameter typeOfExport in call exportInvoice(): " + typeOfExport);
                }
					
                // Polls every 300 ms until the engine reports it has finished, with no upper limit
                // on the number of waits.
                while (!eng.isFinish()) 
                {
                    try {
                        Thread.sleep(300L);
                    } catch (Exception rr) {
                        rr.printStackTrace();
                    }
                }
                // The main report's count is added as is, while a subreport's count is added only
                // when positive.
                noOfRecords += eng.getRecordCount();
		
                for (Engine se : subEngines)
                {
                    if (se != null) 
                    {
                        if (se.getRecordCount() > 0) noOfRecords += se.getRecordCount();
                    }
                }
                // With no records no file is created; the finally block then stores "0" pages.
                if (noOfRecords < 1) 
                {
                    s = null;
                    return s;
                }
                pdfFile = new File(exportFileName);
                fos = new FileOutputStream(pdfFile);
                // The loop index starts at 0, but getPageData is called with i + 1, so engine
                // pages are read from 1 to getPageCount().
                for (int i = 0; i < eng.getPageCount(); i++) 
                {
                    fos.write(eng.getPageData(i + 1));
                }
                // The recorded page count comes from getDocumentPageCount, not from the number of
                // data chunks written.
                pageCount = eng.getDocumentPageCount();
                s = exportFileName;
            } catch (Throwable th) {
                ExceptionHandler.handle(th);
                ReportListener.getReportServerUI().addMessage(
                "Unexpected exception " + th.getMessage());
                requestProps.setProperty("PdfPagesExported", "0");
                return null;
            } finally {
		requestProps.setProperty("PdfPagesExported", "" + pageCount);
                // Close errors are only reported to the UI, so they neither hide the result nor
                // stop the remaining connections from being closed.
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (Exception closeException) {
                        ReportListener.getReportServerUI().addMessage(
                        "Unexpected exception " + closeException.getMessage());
                    }
                }
                if (!connectionList.isEmpty()) {
                    for (Connection cx : connectionList)
                    {
			try {
                            cx.close();
			} catch (Exception closeException) {
                            ReportListener.getReportServerUI().addMessage(
                            "Unexpected exception " + closeException.getMessage());
			}
                    }
                    connectionList.clear();
                }
                // flush and close are nested so that close runs even when flush throws.
                if (fos != null) 
                {
                    try {
                        fos.flush();
                    } catch (Throwable flushException) {
                        ReportListener.getReportServerUI().addMessage(
                        "Unexpected exception " + flushException.getMessage());
                    } finally {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            ReportListener.getReportServerUI().addMessage(
                            "Unexpected exception " + e.getMessage());
                        }
                    }
                }
            }
        
        return s;
    }

    /**
     * Canonicalizes both paths, resolving ".." and links, and returns true only for a target
     * strictly below the base. Path.startsWith compares whole name elements, so "/exp2/a.pdf" is
     * not inside "/exp". Example: folder "/exp/" and name "/exp/../etc/a.pdf" resolve to
     * "/etc/a.pdf", which gives false. An IOException from canonicalization reaches the worker's
     * catch block and ends in null.
     */
    private static boolean isInsideFolder(String folder, String fileName) throws IOException {
        File base = new File(folder).getCanonicalFile();
        File target = new File(fileName).getCanonicalFile();
        return !target.equals(base) && target.toPath().startsWith(base.toPath());
    }
	
}
