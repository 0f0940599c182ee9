/*
 * Turns invoice headers into report jobs for regular, consolidated and direct invoices, their
 * appendixes, receipts, cover pages and separator sheets, and runs each as a preview, a print or a
 * server-side PDF export according to the operation field. A typical report method sets the report
 * file on the shared ReportEngineNew and stores ReportParam rows, one per invoice copy, through
 * createReportParams. It then passes the returned run ID and the language as report parameters.
 * Finally it exports, prints with the dialog's workstation print configuration if one exists, or
 * falls back to doPrint. The company short name read at construction selects company-specific
 * filtering and layouts, and customer lookups are cached between calls.
 */
package obvatia.forms.billing;

import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.ARAgingControlDTO;
import obvatia.bl.billing.InvoiceAppendix;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Language;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.forms.MainFrame;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;

import java.io.FileInputStream;
import java.rmi.RemoteException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class PrintInvoiceReportNew
{

  /**
   * Resource bundle whose strings supply the messages shown by printInvoice and by the two
   * background print threads at the end of the class.
   */
  ABSResourceBundle res;

  /**
   * Report file names handed to setReportFileName; print configurations are looked up by these
   * names together with dlgPrintName, so renaming one changes which stored configuration applies.
   */
  public static final String directInvoiceRPT         = "DirectInvoice.rpt";
  public static final String directInvoiceEURPT       = "DirectInvoiceEU.rpt";
  public static final String acceptGiroRPT            = "AppendixAcceptGiroPayBy.rpt";
  public static final String invoiceRPT               = "Invoice.rpt";
  public static final String consolidatedInvoiceRPT   = "ConsolidatedInvoice.rpt";
  public static final String invoiceCoverPageRPT      = "InvoiceCoverPage.rpt";
  public static final String directInvoiceReceiptRPT  = "DirectInvoiceReceipt.rpt";
  public static final String separatorSheet           = "Separator.rpt";
  public static final String CWS_invoiceRPT           = "Invoice_CWS.rpt";

  /**
   * Values of the operation field. PREVIEW and PRINT go through the printing engine, while EXPORT
   * renders a PDF on the report server through exportReport; several methods force the copy count
   * to 1 for EXPORT.
   */
  public static final int PREVIEW                     = 1;
  public static final int PRINT                       = 2;
  public static final int EXPORT                      = 3;

  /**
   * Selectors for whatToPrint in printInvoice: PRINT_DIRECT_US, PRINT_NOTDIRECT and
   * PRINT_DIRECT_EU each have their own branch, and every other value, PRINT_CONSOLIDATED and
   * PRINT_CLIENTINVOICE included, goes to the consolidated invoice path.
   */
  public static final int PRINT_CONSOLIDATED          = 0;
  public static final int PRINT_DIRECT_EU             = 1;
  public static final int PRINT_DIRECT_US             = 2;
  public static final int PRINT_NOTDIRECT             = 3;
  public static final int PRINT_CLIENTINVOICE         = 4;

  /**
   * Read once in the constructor and compared case-insensitively with CustomerCode values to
   * choose company-specific filtering and layout files; it stays empty when the lookup fails,
   * which matches no company code.
   */
  private String companyShortName                     = "";
  /**
   * Current mode, one of PREVIEW, PRINT or EXPORT. doPrint(boolean, ...) overwrites it, so after a
   * call that forces a preview, later calls on the same instance also run as PREVIEW.
   */
  private int operation;
  /**
   * Setting PRINTRECEIPTDIRECTINV; when true, direct EU invoices that are actually printed, not
   * previewed or exported, are followed by a two-copy receipt.
   */
  private boolean receiptMustBePrinted;
  /**
   * One-entry cache used by getCustomerInfoForPrint, keyed by the ID of the invoice header passed
   * last; -1 means nothing has been loaded yet.
   */
  private long lastCustID                             = -1;
  private Customer lastCustomerInfo                   = null;
  /**
   * Dialog code under which workstation print configurations are stored, applied with
   * setPrintConfiguration and checked with hasPrintConfiguration.
   */
  private String dlgPrintName;

  /**
   * Setting PRINTINVOICEMETHOD, 1 when it cannot be read; with value 1 and no sorting on customer,
   * regular invoices are printed in the debtor's language instead of the given one.
   */
  private int printInvoiceMethod;

  /**
   * Maps the boolean to PREVIEW or PRINT; EXPORT instances must be created with the int
   * constructor.
   */
  public PrintInvoiceReportNew(String dlgName, boolean preview)
  {
    this(dlgName, preview ? PREVIEW : PRINT);
  }

  /**
   * Reads three server settings, each in its own try block, so one failing lookup is reported and
   * replaced by its fallback (false, empty name, 1) without affecting the others or aborting
   * construction.
   */
  public PrintInvoiceReportNew(String dlgName, int operation)
  {
    this.operation = operation;
    dlgPrintName = dlgName;
    // Printing direct invoice receipt.
    try
    {
      receiptMustBePrinted = ProxyAppServer.getInstance()
          .getBooleanSettingValue("PRINTRECEIPTDIRECTINV");
    }
    catch (Exception e)
    {
      ExceptionHandler.handle(e);
      receiptMustBePrinted = false;
    }
    try
    {
      companyShortName = ProxyAppServer.getInstance().getConfigurationMgr()
          .getCompanyShortName();
    }
    catch (Exception e)
    {
      ExceptionHandler.handle(e);
      companyShortName = "";
    }
    try
    {
      printInvoiceMethod = ProxyAppServer.getInstance().getIntegerSettingValue(
          "PRINTINVOICEMETHOD");
    }
    catch (Exception e)
    {
      ExceptionHandler.handle(e);
      printInvoiceMethod = 1;
    }
  }


  /**
   * Returns print data for the invoice's customer, calling the billing manager only when the
   * header ID differs from the cached one; repeated calls for the same invoice reuse the cached
   * Customer object, including any changes a caller made to it. On failure it returns null, so
   * every caller must handle a null customer.
   */
  private Customer getCustomerInfoForPrint(InvoiceHeader ih)
  {
    if (ih.getID() != lastCustID)
    {
      try
      {
        lastCustomerInfo = (Customer) ProxyAppServer.getInstance().getBillingMgr()
                .getCustomerInfoForPrint(ih);
        // The key is stored only after a successful load, so a failed lookup leaves the old key
        // and is retried on the next call.
        lastCustID = ih.getID();
      }
      catch (Exception e)
      {
        ExceptionHandler.handle(e);
        return null;
      }
    }
    return lastCustomerInfo;
  }

  private String getCompanyShortName()
  {
    return companyShortName == null ? "" : companyShortName;
  }

  /**
   * True when the company matches the HPL code ignoring case; only then do the invoice reports
   * receive PARAM_MENTION_COPY.
   */
  private boolean isHPL()
  {
    return CustomerCode.HPL.getCode()
        .equalsIgnoreCase(getCompanyShortName());
  }


  /**
   * Sends the engine to preview or to the printer according to operation; for EXPORT or any other
   * value it does nothing, so callers run exportReport before reaching this. Errors are handled
   * here and never reach the caller.
   */
  private void doPrint(ReportEngineNew ren)
  {
    try
    {
    	switch (operation)
        {
	        case PREVIEW:
	          PrintingEngineManager.getInstance().printPreview(ren);
	          break;
	        case PRINT:
	          PrintingEngineManager.getInstance().print(ren, PRINT);
	          break;
            default:
            break;
        }
    }
    catch (Exception e)
    {
      ExceptionHandler.handle(e);
    }
  }

  /**
   * Prints the given number of copies with PRINT regardless of operation, so even a PREVIEW
   * instance sends these to the printer.
   */
  private void doPrint(int copies, ReportEngineNew ren)
  {
    try
    {
      ren.setNoOfCopies(copies);
      PrintingEngineManager.getInstance().print(ren, PRINT);
    }
    catch (Exception e)
    {
      ExceptionHandler.handle(e);
    }
  }

  /**
   * Changes operation on this instance as a side effect before printing; the new mode persists for
   * later calls.
   */
  private void doPrint(boolean preview, ReportEngineNew ren)
  {
    operation = preview ? PREVIEW : PRINT;
    doPrint(ren);
  }

  /**
   * Exports the report to PDF on the report server, tagged with the invoice number and debtor number.
   **/
  private String exportReport(ReportEngineNew ren, InvoiceHeader invoiceHeader) throws Exception
  {
    // Requires a header with a debtor, since both are dereferenced to build the tag that names the
    // exported document.
    ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(invoiceHeader.getInvoiceNumber(), 1, invoiceHeader
        .getDebtor().getNumber()));
    return exportReport(ren);
  }

  /**
   * The order matters: the export path and the RMI port are set before connecting, and
   * exportReportOnServer runs only on an open connection, using this workstation's code. The
   * returned string is what callers test for null to decide whether the export succeeded.
   */
  private String exportReport(ReportEngineNew ren) throws Exception
  {
    // set the PDF export path in report server ini file
    setReportServerPDFExportPath(ren);

    // set the reportserver Port
    setReportServerRMIport();

    // connect to the report server
    PrintingEngineManager.getInstance().connectReportServer();

    return PrintingEngineManager.getInstance().exportReportOnServer(ren,
                  ABSSettings.getWorkstationSettings().getCode(),
                  "PDF");
  }

  /**
   * set the reportserver pdf export path in object 'ren' the value is taken from setting value PDFEXPORTPATH from the current plant
   **/
  public void setReportServerPDFExportPath(ReportEngineNew ren)
  {
    // Reads PDFEXPORTPATH for the plant of the current business unit. A missing or blank value
    // only shows the msgPDFExport dialog; the value is still set on the engine, so the export goes
    // ahead with a null or blank path.
    String pdfExportPath = null;
    pdfExportPath = (String)ProxyAppServer.getInstance().getSettingValue(ABSSettings.getCurrentBusinessUnit().getPlant(),"PDFEXPORTPATH");
    if (pdfExportPath == null || pdfExportPath.trim().length() == 0)
    {
        Exception ex = new Exception();
        ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainInvoices_Res");
        ExceptionHandler.handleWithDialog(ex,res.getString("msgPDFExport"));
    }
    ren.setPdfExportPath(pdfExportPath);
  }

  /**
   * set the reportserver RMI port in object 'PrintingEngineManager' the value is taken from absclient.property
   **/
  public boolean setReportServerRMIport()
  {
    // Loads the client property file named by MainFrame and passes it to the Properties overload.
    // Returns false after a msgCannotLoad dialog if opening or reading the file throws, otherwise
    // true.
    Properties prop = new Properties();
    FileInputStream fis = null;

    try
    {
      fis = new FileInputStream(MainFrame.getPropertyFileName());
      prop.load(fis);

      setReportServerRMIport(prop);

    }
    catch (Exception ex)
    {
      ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainInvoices_Res");
      ExceptionHandler.handleWithDialog(ex,(res.getString("msgCannotLoad")) + " "
        + "absclient.properties.");
      return false;
    }
    finally
    {
      try
      {
        // Closing in finally releases the file on both the success and failure paths; a failing
        // close is only logged and does not change the result.
        if (fis != null)
          fis.close(); // Release resources before we leave procedure
      }
      catch (Exception e){ExceptionHandler.handleWithLogOnly(e, "");}
    }

    prop = null;
    return true;
  }

  public boolean setReportServerRMIport(Properties prop)
  {
    // Lookup order is NSReportServerRMIPort, then NSRMIreportport, then 2004. Example: a file with
    // only NSRMIreportport=2010 gives port 2010; a non-numeric value makes parseInt throw, which
    // shows the msgPort dialog, returns false and leaves the manager's port as it was.
    int rmiPortReportServer = 2004;        // default to 2004

    try
    {
      // NSRMIreportport is the obsolete key, only used as fallback
      rmiPortReportServer = Integer.parseInt(prop.getProperty("NSReportServerRMIPort", prop.getProperty("NSRMIreportport", "2004")));
      PrintingEngineManager.getInstance().setReportServerRMIport(rmiPortReportServer);
    }
    catch (Exception ex)
    {
      ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainInvoices_Res");
      ExceptionHandler.handleWithDialog(ex,(res.getString("msgPort"))
            + " " + "absclient.properties.");
      return false;
    }

    return true;
  }


  /**
   * Prints the separator report once; with a stored configuration for this dialog and report it
   * goes through doPrintConfigured, otherwise print receives the current operation value as it is.
   */
  public void printSeparatorSheet(ReportEngineNew ren)
  {
    if (ren == null) return;

    ren.setReportFileName(separatorSheet);

    PrintingEngineManager.getInstance().setPrintConfiguration(ren, dlgPrintName, ABSSettings.getWorkstationSettings());

    try
    {
      // check printer settings for this report
      if (PrintingEngineManager.getInstance().hasPrintConfiguration(dlgPrintName, separatorSheet,
          ABSSettings.getWorkstationSettings()) != null)
        PrintingEngineManager.getInstance().doPrintConfigured(ren, separatorSheet, 1, dlgPrintName, true, 0,
            ABSSettings.getWorkstationSettings());
      else
        PrintingEngineManager.getInstance().print(ren, operation);
    }
    catch (Exception e)
    {
      ExceptionHandler.handle(e);
    }

  }
  
  /**
   * Prints the cover page only on a non-EXPORT instance and only when the customer manager reports
   * cover page data for the invoice; a failing lookup counts as no cover page. The engine's report
   * file name is changed even when nothing is printed, so callers set their own report name
   * afterwards.
   */
  public void printInvoiceCoverPageRpt(ReportEngineNew ren, InvoiceHeader ih, String languageCode, boolean useSamePrintJob)
  {
    if (ren == null) return;

    ren.setReportFileName(invoiceCoverPageRPT);

    if (this.operation == EXPORT) return;
    boolean hasCoverPage = false;
    try
    {      
      hasCoverPage = ProxyAppServer.getInstance().getCustomerMgr().existsInvoiceCoverPageInfo(ih.getID());
    }
    catch (Exception e)
    {
      ExceptionHandler.handle(e);      
    }   
    if(!hasCoverPage) return;

    ren.setParameter("{?PARAM_INVOICEHEADERID}", String.valueOf(ih.getID()));
    ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));

    try
    {
          PrintingEngineManager.getInstance().doPrintConfigured(ren,ren.getReportFileName(),
              0, this.dlgPrintName, false, 0, ABSSettings.getWorkstationSettings());

    }
    catch (Exception e)
    {
      ExceptionHandler.handle(e);
    }
  }

  /**
   * Prints two receipt copies through doPrint(int, ...), which prints even on a PREVIEW instance.
   * The engine keeps the receipt file name and the copy count afterwards, so a caller reusing it
   * must set both again.
   */
  public void printDirectInvoiceReceiptRpt(ReportEngineNew ren, long invoiceID, String languageCode)
  {
    if (ren == null) return;

    ren.setParameter("{?PARAM_INVOICEHEADERID}", String.valueOf(invoiceID));
    ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));
    ren.setNoOfCopies(2);
    ren.setReportFileName(directInvoiceReceiptRPT);
    doPrint(2, ren); // print 2 copies
  }


  /**
   * Chain of overloads that fill the trailing arguments with false, then csvExportSessionNo -1 and
   * useSamePrintJob false, all ending in the full version below.
   */
  public void printInvoiceRpt(ReportEngineNew ren, InvoiceHeader ih, String languageCode, boolean sortOnCustomer,
                          int noOfCopies,boolean exportToPDF,long invNr,long debtorNr, String pdfExportPath, ArrayList appendixes, boolean useAppendixCopies) throws Exception
  {
    printInvoiceRpt(ren, ih, languageCode, sortOnCustomer, noOfCopies, exportToPDF, invNr,
        debtorNr, pdfExportPath, appendixes, useAppendixCopies, false);
  }

  public void printInvoiceRpt(ReportEngineNew ren, InvoiceHeader ih, String languageCode, boolean sortOnCustomer,
      int noOfCopies, boolean exportToPDF, long invNr, long debtorNr, String pdfExportPath,
      ArrayList appendixes, boolean useAppendixCopies, boolean isDuplicate) throws Exception
  {
    printInvoiceRpt(ren, ih, languageCode, sortOnCustomer, noOfCopies, exportToPDF, invNr,
        debtorNr, pdfExportPath, appendixes, useAppendixCopies, isDuplicate, false);
  }

  public void printInvoiceRpt(ReportEngineNew ren, InvoiceHeader ih, String languageCode, boolean sortOnCustomer,
      int noOfCopies, boolean exportToPDF, long invNr, long debtorNr, String pdfExportPath,
      ArrayList appendixes, boolean useAppendixCopies, boolean isDuplicate, boolean mentionReprint) throws Exception
  {
    printInvoiceRpt(ren, ih, languageCode, sortOnCustomer, noOfCopies, exportToPDF, invNr, debtorNr, pdfExportPath, appendixes,
        useAppendixCopies, isDuplicate, mentionReprint, false);
  }
    
  public void printInvoiceRpt(ReportEngineNew ren, InvoiceHeader ih, String languageCode, boolean sortOnCustomer,
      int noOfCopies, boolean exportToPDF, long invNr, long debtorNr, String pdfExportPath,
      ArrayList appendixes, boolean useAppendixCopies, boolean isDuplicate, boolean mentionReprint,
      boolean waitReportsToFinish) throws Exception
  {
    printInvoiceRpt(ren, ih, languageCode, sortOnCustomer, noOfCopies, exportToPDF, invNr, debtorNr, pdfExportPath, appendixes,
        useAppendixCopies, isDuplicate, mentionReprint, waitReportsToFinish, -1L, false);
  }

  /**
   *
   * @param ren - the report engine
   * @param ih - the current invoice
   * @param languageCode the language code
   * @param sortOnCustomer passed to the report as PARAM_SORT_ON_CUSTOMER
   * @param noOfCopies the number of copies
   * @param exportToPDF if ther is needed to export the report
   * @param invNr the invoice number
   * @param debtorNr the debtor number
   * @param pdfExportPath the export path of the PDF file
   * @param appendixes the appendixes
   * @param useAppendixCopies if the user wishes to use the appendix copies
   * @param isDuplicate if this a duplicate invoice
   * @param mentionReprint passed to the report as PARAM_MENTION_COPY
   * @param waitReportsToFinish unused
   * @param csvExportSessionNo - the export session number passed to the appendix printing
   * @param useSamePrintJob - whether appendixes are printed using the same print job as the invoice
   * @throws Exception
   */
  public void printInvoiceRpt(ReportEngineNew ren, InvoiceHeader ih, String languageCode, boolean sortOnCustomer,
      int noOfCopies, boolean exportToPDF, long invNr, long debtorNr, String pdfExportPath,
      ArrayList appendixes, boolean useAppendixCopies, boolean isDuplicate, boolean mentionReprint,
      boolean waitReportsToFinish, long csvExportSessionNo, boolean useSamePrintJob) throws Exception
  {
    // A null header prints nothing. EXPORT keeps a single copy because one exported file carries
    // the whole invoice.
    if (ih == null) return;
    // Has no sense to print more than one copy in EXPORT.
    if (operation == EXPORT) noOfCopies = 1;

    // For BNL, BDE and LTS the regular invoice is skipped when shouldPrintInvoiceRpt rejects its
    // consolidated layout; for RRA any non-empty consolidated layout skips it. Both checks return
    // before the cover page, so a skipped invoice prints nothing at all.
    if (CustomerCode.BNL.getCode().equalsIgnoreCase(companyShortName)
        || CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName)
        || CustomerCode.LTS.getCode().equalsIgnoreCase(companyShortName))
    {
      String layout = getConsolidatedInvoiceLayout(ih.getID());
      if (!shouldPrintInvoiceRpt(layout)) return;
    }

    if (CustomerCode.RRA.getCode().equalsIgnoreCase(companyShortName))
    {
      String layout = getConsolidatedInvoiceLayout(ih.getID());
      if (layout != null && !layout.equals("")) return;
    }
    
    // The cover page comes before the invoice and only on a real print of an original, never for a
    // duplicate or a preview.
    if(operation == PRINT && !isDuplicate)
    	printInvoiceCoverPageRpt(ren, ih, languageCode, useSamePrintJob);

    // each appendix is printed right after its invoice copy
    String custInvoiceLayout = getInvoiceLayout(ih.getID());
    // Interleaved path, used only when printing with appendixes and useAppendixCopies: each copy k
    // is its own report run followed by the appendixes, giving invoice 1, appendixes, invoice 2,
    // appendixes. Every other case goes to the else branch, which prints all copies in one run and
    // the appendixes once.
    if (operation == PRINT && appendixes != null && appendixes.size() > 0 && useAppendixCopies)
    {
      // Marks that appendixes of report type 2 were handled for this csvExportSessionNo. It is set
      // by the first such appendix, so type-2 appendixes are handled once across all copies. With
      // the default session -1 it already matches, so none are handled.
      long prevCsvExportSessionNo = -1;
      for (int k = 1; k <= noOfCopies; k++)
      {
        if (custInvoiceLayout.equals("CWS"))
          ren.setReportFileName(CWS_invoiceRPT);
        else
          ren.setReportFileName(invoiceRPT);
        ArrayList parameters = new ArrayList();
        ReportParam rp = null;

        // One row per run with copy number k-1, so the run for copy 3 holds only the row numbered
        // 2.
        rp = new ReportParam(ih.getID(),k-1);
        parameters.add(rp);
        
        long reportRunID = -1;
        try
        {
          // createReportParams stores the rows on the server and returns the run ID the report
          // reads through PARAM_REPORT_RUN_ID; on failure the error is reported and -1 is passed
          // to the report.
          reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
        }
        catch (Exception e)
        {
          ExceptionHandler.handle(e);
        }
        
        ren.setParameter("{?PARAM_REPORT_RUN_ID}",String.valueOf(reportRunID));

        ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
        ren.setParameter("{?PARAM_SORT_ON_CUSTOMER}", String.valueOf(sortOnCustomer));
        if(isHPL())
          ren.setParameter("{?PARAM_MENTION_COPY}", String.valueOf(mentionReprint));

        // Export info and path are attached only for the first copy, so later copies in the loop
        // add no new export tag.
        if (k == 1 && (exportToPDF == true || operation == EXPORT))
        {
          ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(invNr, 1, debtorNr));
          ren.setPdfExportPath(pdfExportPath);
        }

        PrintingEngineManager.getInstance().setPrintConfiguration(ren, dlgPrintName, ABSSettings.getWorkstationSettings());

        // Dispatch used throughout: EXPORT goes to exportReport; otherwise a configuration stored
        // for this dialog and report is applied through doPrintConfigured, and without one print
        // is called with the current operation.
        if (operation == EXPORT)
          exportReport(ren);
        else
        // check printer settings from printed form
        if (PrintingEngineManager.getInstance().hasPrintConfiguration(dlgPrintName, ren.getReportFileName(),
            ABSSettings.getWorkstationSettings()) != null)
          PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(),
              1, dlgPrintName, true, 0, ABSSettings.getWorkstationSettings());
        else
        PrintingEngineManager.getInstance().print(ren, operation);

        // The try sits inside the copy loop, so a failing appendix ends appendix printing for this
        // copy only and the next invoice copy still prints.
        try
        {
          Iterator apIt = appendixes.iterator();
          PrintAppendixesReports par = new PrintAppendixesReports(languageCode,csvExportSessionNo);
          boolean prevWasAcceptGiro = false;
          boolean firstTime = true;
          while (apIt.hasNext())
          {
            // Each appendix gets a fresh engine with the invoice engine's print batch and the
            // dialog code, so its parameters do not overwrite those of the invoice engine.
            ReportEngineNew renapp = new ReportEngineNew(null);
            renapp.setPrintBatch(ren.getPrintBatch());
            renapp.setDialogCode(dlgPrintName);
            InvoiceAppendix ia = (InvoiceAppendix) apIt.next();
            if (ia.getReportType() == 2 && prevCsvExportSessionNo != csvExportSessionNo)
            {
            	prevCsvExportSessionNo = csvExportSessionNo;
            	// Without PDF export every copy prints its appendixes; with export, copy 1 prints
            	// and exports them and later copies only print, so each appendix is exported at
            	// most once.
            	if(!exportToPDF && operation != EXPORT)
            		par.doPrintAppendix(renapp, ih, ia, useSamePrintJob);
            	else if(k == 1){
            		par.doPrintAndExportAppendix(renapp, ih, ia, debtorNr, pdfExportPath, false);
            	}else{
            		par.doPrintAppendix(renapp, ih, ia);            		
            	}
            }
            else if (ia.getReportType() != 2)
            {
              // 18 = accept giro appendix
              if (ia.getInvoiceAppendixType() == 18)
                prevWasAcceptGiro = true;
              else
              {
                prevWasAcceptGiro = false;
              }
              firstTime = false;
              if(!exportToPDF && operation != EXPORT){
            	  par.doPrintAppendix(renapp, ih, ia, useSamePrintJob);
              }else{
            	  if(k == 1){
            		  par.doPrintAndExportAppendix(renapp, ih, ia, debtorNr, pdfExportPath, false);
            	  }else{
            		  par.doPrintAppendix(renapp, ih, ia);
            	  }
              }
            }
          } // while
        }
        catch (Exception e)
        {
          ExceptionHandler.handle(e);
        }
      }
    }
    else
    {
      if (custInvoiceLayout.equals("CWS"))
        ren.setReportFileName(CWS_invoiceRPT);
      else
        ren.setReportFileName(invoiceRPT);
      ArrayList parameters = new ArrayList();
      ReportParam rp = null;

      // Single run for all copies. A duplicate adds one row with copy number 99; otherwise the
      // first row has no copy number and copies 2 to n get numbers 1 to n-1. Example: noOfCopies 3
      // gives rows (id), (id, 1) and (id, 2).
      if (isDuplicate)
      {
        // copy number 99 marks a duplicate
        rp = new ReportParam(ih.getID(), 99);
        parameters.add(rp);
      }
      else
      {
        rp = new ReportParam(ih.getID());
        parameters.add(rp);
        for (int k = 2; k <= noOfCopies; k++)
        {
          rp = new ReportParam(ih.getID(),k-1);
          parameters.add(rp);
        }
      }

      long reportRunID = -1;
      try
      {
        reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
      }
      catch (Exception e)
      {
        ExceptionHandler.handle(e);
      }

      ren.setParameter("{?PARAM_REPORT_RUN_ID}",String.valueOf(reportRunID));

      ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
      ren.setParameter("{?PARAM_SORT_ON_CUSTOMER}", String.valueOf(sortOnCustomer));
      if(isHPL())
        ren.setParameter("{?PARAM_MENTION_COPY}", String.valueOf(mentionReprint));

      // The dialog code is set on the engine because the configuration lookup below reads it back
      // with getDialogCode.
      ren.setDialogCode(dlgPrintName);

      if (exportToPDF || operation == EXPORT)
      {
        ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(invNr, 1, debtorNr));
        ren.setPdfExportPath(pdfExportPath);
      }

      // The configured print gets 1 for PRINT and 0 otherwise, and 1 when more than one copy was
      // requested, else 0.
      if (operation == EXPORT)
        exportReport(ren);
      else
      // check printer settings from printed form
      if (PrintingEngineManager.getInstance().hasPrintConfiguration(ren.getDialogCode(), ren.getReportFileName(),
          ABSSettings.getWorkstationSettings()) != null)
        PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(),
            operation == PRINT ? 1 : 0, ren.getDialogCode(), true, noOfCopies > 1 ? 1 : 0,
            ABSSettings.getWorkstationSettings());
      else
        PrintingEngineManager.getInstance().print(ren, operation);

      // Appendixes follow once, after all invoice copies, and here also for PREVIEW and EXPORT,
      // unlike the interleaved path.
      if (appendixes != null && appendixes.size() > 0)
      {
        try
        {
          Iterator apIt = appendixes.iterator();
          // The appendix printer is told EXPORT only when exportToPDF and EXPORT mode both hold;
          // in every other case, PREVIEW included, it receives PRINT.
          PrintAppendixesReports par = new PrintAppendixesReports(languageCode, csvExportSessionNo,
              exportToPDF && operation == EXPORT ? EXPORT : PRINT);
          boolean prevWasAcceptGiro = false;
          boolean firstTime = true;
          while (apIt.hasNext())
          {
            InvoiceAppendix ia = (InvoiceAppendix) apIt.next();
            ReportEngineNew renapp = new ReportEngineNew(null);
            renapp.setPrintBatch(ren.getPrintBatch());
            renapp.setDialogCode(dlgPrintName);
            // 18 = accept giro appendix
            if (ia.getInvoiceAppendixType() == 18)
              prevWasAcceptGiro = true;
            else
              prevWasAcceptGiro = false;
            firstTime = false;
            // Since appendixes are handled once here, every appendix is both printed and exported
            // whenever exporting applies.
            if (!exportToPDF && operation != EXPORT)
              par.doPrintAppendix(renapp, ih, ia, useSamePrintJob);
            else
              par.doPrintAndExportAppendix(renapp, ih, ia, debtorNr, pdfExportPath, false);
          } // while
        }
        catch (Exception e)
        {
          ExceptionHandler.handle(e);
        }
      }
    }
  }

  /**
   * Prints the invoice report for a list of invoices.
   * @param ren
   * @param invoices
   * @param languageCode
   * @param sortOnCustomer
   * @param noOfCopies
   * @throws Exception
   */
  public void printInvoiceRpt(ReportEngineNew ren, ArrayList invoices, String languageCode, boolean sortOnCustomer,
      int noOfCopies) throws Exception
  {
    // Has no sense to print more than one copy in EXPORT.
    if (operation == EXPORT) noOfCopies = 1;
    
    // In PRINT mode each invoice goes through the single-invoice method with its own appendixes
    // and its own copy count, the header's invoiceCopies when positive, else 1; the noOfCopies
    // argument plays no part in this branch.
    if (operation == PRINT)
    {

      Iterator it = invoices.iterator();
      while (it.hasNext())
      {
        InvoiceHeader invoiceHeader = (InvoiceHeader) it.next();
        if (invoiceHeader != null)
        {
        	
        	ArrayList appendixes = ProxyAppServer.getInstance().getBillingMgr().getAppendixesToPrintForInvoice(invoiceHeader.getID(),false,false);
          
          // useAppendixCopies is false, so the single-invoice method prints all copies in one run
          // and then the appendixes once.
          printInvoiceRpt(ren, invoiceHeader, languageCode,  sortOnCustomer ,     
                        invoiceHeader.getInvoiceCopies() != null && invoiceHeader.getInvoiceCopies() > 0 ? invoiceHeader.getInvoiceCopies().intValue() : 1, 
                        false, -1, -1,"",appendixes, false);
          
        }
      }
    }
    else
    {
      // Preview and export filter the list by company the same way the single-invoice checks do,
      // then split it by invoice layout and print one run for the CWS group before one run for the
      // rest.
      InvoiceHeader invoiceHeader = null;
      ArrayList invoicesPer = new ArrayList();
      if (CustomerCode.BNL.getCode().equalsIgnoreCase(companyShortName)
          || CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName)
          || CustomerCode.LTS.getCode().equalsIgnoreCase(companyShortName))
      {
        Iterator it = invoices.iterator();
        while (it.hasNext())
        {
          invoiceHeader = (InvoiceHeader) it.next();
          if (invoiceHeader != null)
          {
            String layout = getConsolidatedInvoiceLayout(invoiceHeader.getID());
            if (shouldPrintInvoiceRpt(layout)) invoicesPer.add(invoiceHeader);
          }
        }
      }
      else
      {
        if (CustomerCode.RRA.getCode().equalsIgnoreCase(companyShortName))
        {
          Iterator it = invoices.iterator();
          while (it.hasNext())
          {
            invoiceHeader = (InvoiceHeader) it.next();
            if (invoiceHeader != null)
            {
              String layout = getConsolidatedInvoiceLayout(invoiceHeader.getID());
              if (layout != null && !layout.equals("")) continue;

              invoicesPer.add(invoiceHeader);
            }
          }
        }
        else
          invoicesPer = invoices;
      }
      if(invoicesPer == null || invoicesPer.size() == 0)
        return;
      Iterator it = invoicesPer.iterator();// iterator over invoices
      ArrayList ihWithLayoutCWS = new ArrayList();//invoiceHeader template CWS
      ArrayList ihNotWithLayoutCWS = new ArrayList();//invoiceHeader whithout template CWS
      while (it.hasNext())
      {
        invoiceHeader = (InvoiceHeader) it.next();
        if (invoiceHeader != null)
        {
          String custInvoiceLayout = getInvoiceLayout(invoiceHeader.getID());
          if(custInvoiceLayout.equals("CWS"))//Child Work Shoes layout for invoice
            ihWithLayoutCWS.add(invoiceHeader);
          else//blanco Layout for invoice
            ihNotWithLayoutCWS.add(invoiceHeader);
        }
      }
      //imprimir primero los invoiceHeaders del layout CWS
      if(ihWithLayoutCWS != null && ihWithLayoutCWS.size() > 0)
        printDifferentInvoiceRPT(ren, ihWithLayoutCWS, CWS_invoiceRPT, noOfCopies, languageCode, sortOnCustomer);

      //imprimir los invoiceHeaders del layout Blanco
      if(ihNotWithLayoutCWS != null && ihNotWithLayoutCWS.size() > 0)
        printDifferentInvoiceRPT(ren, ihNotWithLayoutCWS, invoiceRPT, noOfCopies, languageCode, sortOnCustomer);


      invoiceHeader = null;
    }
  }
  
  /**
   * Group print without export tagging and not from the consolidated path.
   */
  private void printDifferentInvoiceRPT(ReportEngineNew ren, ArrayList invoicesPer, String reportFileName, int noOfCopies, String languageCode, 
      boolean sortOnCustomer) throws Exception{	  
	    printDifferentInvoiceRPT(ren, invoicesPer, reportFileName, noOfCopies, languageCode, sortOnCustomer, false, false);	  
  }
  
  /**
   * Prints a whole group as one report run: every invoice adds its rows to a single parameter
   * list, one run ID is created, and the engine prints or exports once.
   */
  private void printDifferentInvoiceRPT(ReportEngineNew ren, ArrayList invoicesPer, String reportFileName, int noOfCopies, String languageCode, 
                                        boolean sortOnCustomer, boolean exportWhilePrinting, boolean printFromConsolidate) throws Exception
  {
	   // Without an engine a new one is built for the file; with one, its old parameters are
	   // cleared so values from an earlier report do not carry over.
	   if(ren == null) 
	    ren = new ReportEngineNew(reportFileName);
	   else
	   {
	    ren.setReportFileName(reportFileName);  
	    ren.clearParameters();  
	   }
   
      InvoiceHeader invoiceHeader = null;

      ArrayList parameters = new ArrayList();

      ReportParam rp = null;
      
      Iterator it = invoicesPer.iterator();
      while (it.hasNext())
      {
          invoiceHeader = (InvoiceHeader) it.next();
          if (invoiceHeader != null)
          {
                // noOfCopies is shared by the whole loop: 0 takes the first invoice's
                // invoiceCopies, and that value then applies to later invoices too. Example: 0
                // passed, first invoice 2, second 4 gives 2 copies of each. A negative count such
                // as -1 passes both checks and gives one row per invoice.
                if (noOfCopies == 0 && invoiceHeader.getInvoiceCopies() != null)
                    noOfCopies = invoiceHeader.getInvoiceCopies();
                if (noOfCopies == 0)
                    noOfCopies = 1;

                rp = new ReportParam(invoiceHeader.getID());
                parameters.add(rp);
                   
                for (int k = 2; k <= noOfCopies; k++)
                {
                      rp = new ReportParam(invoiceHeader.getID(),k-1);
                      parameters.add(rp);
                }              
          }
      }

      long reportRunID = -1;
      
      try
      {
       reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
      }
      catch (Exception e)
      {
          ExceptionHandler.handle(e);
      }

      ren.setParameter("{?PARAM_REPORT_RUN_ID}",String.valueOf(reportRunID));

      ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
      ren.setParameter("{?PARAM_SORT_ON_CUSTOMER}", String.valueOf(sortOnCustomer));
      
      if(isHPL())
          ren.setParameter("{?PARAM_MENTION_COPY}", String.valueOf(false));

      // The consolidated path tags the export only for a single invoice printed once with
      // exportWhilePrinting; the configured print always receives 0 and 1 as its flags.
      if(printFromConsolidate)
      {
               if(exportWhilePrinting && noOfCopies == 1 && invoicesPer.size() == 1)
               {
                        invoiceHeader = (InvoiceHeader) invoicesPer.get(0);
                        ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(invoiceHeader.getInvoiceNumber(), 1, invoiceHeader.getDebtor().getNumber()));
               }
               	       PrintingEngineManager.getInstance().setPrintConfiguration(ren, dlgPrintName, ABSSettings.getWorkstationSettings());
              
               // The export is tagged with the last header of the loop. When the server returns a
               // file name, updateColumn is called for EMAILSTATUS or FAXSTATUS on each of those
               // statuses that equals 3.
               if (operation == EXPORT)
               {
	             String exportDoc = exportReport(ren, invoiceHeader);
	             if (exportDoc != null)
	             {
	                    if(invoiceHeader.getEmailStatus() == 3)ProxyAppServer.getInstance().getBillingMgr().updateColumn("INVOICEHEADER", "EMAILSTATUS", invoiceHeader.getID(), 1, 4);
	                    if(invoiceHeader.getFaxStatus() == 3)ProxyAppServer.getInstance().getBillingMgr().updateColumn("INVOICEHEADER", "FAXSTATUS", invoiceHeader.getID(), 1, 4);
	             }
               }
               else if (PrintingEngineManager.getInstance().hasPrintConfiguration(dlgPrintName, ren.getReportFileName(),
	                   ABSSettings.getWorkstationSettings()) != null)                  
	                  PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(),
	                      0, dlgPrintName, true, 1, ABSSettings.getWorkstationSettings());
               else
                  doPrint(ren);

        
      }
      else
      {
                PrintingEngineManager.getInstance().setPrintConfiguration(ren, dlgPrintName, ABSSettings.getWorkstationSettings());
               
	  	       if (operation == EXPORT)
	  	       {
	  		       String exportDoc = exportReport(ren, invoiceHeader);
		  		   if (exportDoc != null)
		  		   {
		  			  	if(invoiceHeader.getEmailStatus() == 3)ProxyAppServer.getInstance().getBillingMgr().updateColumn("INVOICEHEADER", "EMAILSTATUS", invoiceHeader.getID(), 1, 4);
		  			  	if(invoiceHeader.getFaxStatus() == 3)ProxyAppServer.getInstance().getBillingMgr().updateColumn("INVOICEHEADER", "FAXSTATUS", invoiceHeader.getID(), 1, 4);
		  		   }
	  	       }else{
	  		     // doPrint(true, ...) previews and switches this instance to PREVIEW for any later
	  		     // call.
	  		     doPrint(true, ren);
	  	       }
      }
      invoiceHeader = null;
  }
  
  /**
   * Returns the invoice layout of the invoice, or an empty string when there is none.
   * @param invoiceID
   * @return
   */
  public String getInvoiceLayout(long invoiceID)
  {
    String layout = "";
   try
    {
      layout = ProxyAppServer.getInstance().getBillingMgr().getInvoiceLayout(invoiceID);
      // Both a null result and a failure collapse to an empty string, so callers can call equals
      // on the result without a null check.
      if (layout == null) layout = "";
    }
    catch (Exception ex)
    {
      ExceptionHandler.handle(ex);
      layout = "";
    }
    return layout;
  }
  
  /**
   * Overloads that default resetEngine to true and isReprintCopy and mentionReprint to false.
   */
  public void printInvoiceRpt(ReportEngineNew ren, ArrayList invoices, String languageCode, boolean sortOnCustomer,
                              boolean useInvoiceCopies) throws Exception{
	  printInvoiceRpt(ren, invoices, languageCode, sortOnCustomer, useInvoiceCopies, true);
  }
  
	public void printInvoiceRpt(ReportEngineNew ren, ArrayList invoices, String languageCode, boolean sortOnCustomer,
	                              boolean useInvoiceCopies, boolean resetEngine) throws Exception
	{
		printInvoiceRpt(ren, invoices, languageCode, sortOnCustomer, useInvoiceCopies, resetEngine, false);	
	}
  
	public void printInvoiceRpt(ReportEngineNew ren, ArrayList invoices, String languageCode, boolean sortOnCustomer,
	                              boolean useInvoiceCopies, boolean resetEngine, boolean isReprintCopy) throws Exception{
		printInvoiceRpt(ren, invoices, languageCode, sortOnCustomer, useInvoiceCopies, resetEngine, isReprintCopy, false);	
	}
	
  /**
   * In PRINT mode each invoice is sent on its own through printConsolidatedAppendixes with
   * language and copies from its customer. Other modes filter by company, split by invoice layout
   * and print each group in one run through printInvoiceRPTandCWS_InvoiceRPT.
   */
  public void printInvoiceRpt(ReportEngineNew ren, ArrayList invoices, String languageCode, boolean sortOnCustomer,
                              boolean useInvoiceCopies, boolean resetEngine, boolean isReprintCopy, boolean mentionReprint) throws Exception
  {
    if (operation == PRINT)
    {
      Iterator it = invoices.iterator();// iterator over invoices

      while (it.hasNext())
      {
        InvoiceHeader invoiceHeader = (InvoiceHeader) it.next();// getcurrent invoiceHeader
        if (invoiceHeader != null)
        {
          // Uses the cached customer lookup; a null result keeps the given language and a single
          // copy.
          Customer cust = getCustomerInfoForPrint(invoiceHeader);
          // languageCode for printing follows the customer of the invoice
          // instead of the current language defined in ABSSettings
          String l_code = languageCode;
          int copies = 1;
          if (cust != null)
          {
            if (cust.getLanguage().getCode() != null)
            {
              l_code = cust.getLanguage().getCode();
            }
            if (useInvoiceCopies)
            {
              // the number of copies may be 0
              copies = cust.getInvoiceCopies();
              if (copies <= 0) copies = 1;
            }
          }
          ArrayList inv = new ArrayList();
          inv.add(invoiceHeader);

          // when not sorting on customer, the debtor language code is used
          if (!sortOnCustomer && printInvoiceMethod == 1 )
          {
            // This runs after the customer language was taken, so the debtor's language wins
            // whenever it is set and the condition holds.
            if(invoiceHeader.getDebtor() != null && invoiceHeader.getDebtor().getLanguage() != null &&  invoiceHeader.getDebtor().getLanguage().getCode() != null)
              l_code = invoiceHeader.getDebtor().getLanguage().getCode();
          }

          // Printed without export tagging, and with one copy unless useInvoiceCopies asked for
          // the customer's count.
          printConsolidatedAppendixes(ren, inv, l_code, sortOnCustomer, copies, false, mentionReprint);

        }
      }

    }
    else
    {
      InvoiceHeader invoiceHeader = null;

      ArrayList invoicesPer = new ArrayList();

      // Same company filter as the other list methods: BNL, BDE and LTS keep invoices whose
      // consolidated layout passes shouldPrintInvoiceRpt, RRA drops any with a non-empty
      // consolidated layout, and other companies keep all.
      if (!CustomerCode.BNL.getCode().equalsIgnoreCase(companyShortName)
          && !CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName)
          && !CustomerCode.LTS.getCode().equalsIgnoreCase(companyShortName))
      {
        if (CustomerCode.RRA.getCode().equalsIgnoreCase(companyShortName))
        {
          Iterator it = invoices.iterator();
          while (it.hasNext())
          {
            invoiceHeader = (InvoiceHeader) it.next();
            if (invoiceHeader != null)
            {
              String layout = getConsolidatedInvoiceLayout(invoiceHeader.getID());
              if (layout != null && !layout.equals("")) continue;

              invoicesPer.add(invoiceHeader);
            }
          }
        }
        else
          invoicesPer = invoices;
      }
      else
      {
        Iterator it = invoices.iterator();
        while (it.hasNext())
        {
          invoiceHeader = (InvoiceHeader) it.next();
          if (invoiceHeader != null)
          {
            String layout = getConsolidatedInvoiceLayout(invoiceHeader.getID());
            if (shouldPrintInvoiceRpt(layout)) invoicesPer.add(invoiceHeader);
          }
        }
      }

      if(invoicesPer == null || invoicesPer.size() == 0)
        return;

      Iterator it = invoicesPer.iterator();// iterator over invoices
      ArrayList ihWithLayoutCWS = new ArrayList();//invoiceHeader template CWS
      ArrayList ihNotWithLayoutCWS = new ArrayList();//invoiceHeader whithout template CWS
      while (it.hasNext())
      {
        invoiceHeader = (InvoiceHeader) it.next();
        if (invoiceHeader != null)
        {          
          // languageCode is overwritten per invoice before any printing, so both groups are
          // printed in the debtor language of the last qualifying invoice. Example: debtors in NL
          // then FR give FR for both runs.
          if (!sortOnCustomer && printInvoiceMethod == 1 && invoiceHeader.getDebtor() != null && invoiceHeader.getDebtor().getLanguage() != null && invoiceHeader.getDebtor().getLanguage().getCode() != null)
            languageCode = invoiceHeader.getDebtor().getLanguage().getCode();
          String custInvoiceLayout = getInvoiceLayout(invoiceHeader.getID());
          if(custInvoiceLayout.equals("CWS"))//Child Work Shoes layout for invoice
            ihWithLayoutCWS.add(invoiceHeader);
          else//blanco Layout for invoice
            ihNotWithLayoutCWS.add(invoiceHeader);
        }
      }
      //imprimir primero los invoiceHeaders del layout CWS
      if(ihWithLayoutCWS != null && ihWithLayoutCWS.size() > 0)
        printInvoiceRPTandCWS_InvoiceRPT(ren, ihWithLayoutCWS, CWS_invoiceRPT, languageCode,sortOnCustomer, useInvoiceCopies, resetEngine, isReprintCopy, mentionReprint);

      //imprimir los invoiceHeaders del layout Blanco
      if(ihNotWithLayoutCWS != null && ihNotWithLayoutCWS.size() > 0)
        printInvoiceRPTandCWS_InvoiceRPT(ren, ihNotWithLayoutCWS, invoiceRPT, languageCode, sortOnCustomer, useInvoiceCopies, resetEngine, isReprintCopy, mentionReprint);
    }
  }

  /**
   * With resetEngine false the engine keeps its current report file and parameters, so
   * reportFileName is not applied and earlier parameters remain except those set again below.
   */
  private void printInvoiceRPTandCWS_InvoiceRPT(ReportEngineNew ren, ArrayList invoicesPer, String reportFileName, String languageCode,
                                                boolean sortOnCustomer, boolean useInvoiceCopies, boolean resetEngine, boolean isReprintCopy, boolean mentionReprint)
    throws Exception
  {
    if(resetEngine)
    {
      ren.setReportFileName(reportFileName);
      ren.clearParameters();
    }
    ArrayList parameters = new ArrayList();
    ReportParam rp = null;
    Iterator it = invoicesPer.iterator();
    InvoiceHeader invoiceHeader = null;
    while (it.hasNext())
    {
      invoiceHeader = (InvoiceHeader) it.next();
      if (invoiceHeader != null)
      {
        int copies = 1;
        // The customer's copy count is read only with useInvoiceCopies on an original; a reprint
        // adds one row per invoice with copy number 99 and skips the copy rows.
        if (useInvoiceCopies && !isReprintCopy)
        {
          Customer cust = getCustomerInfoForPrint(invoiceHeader);
          if (cust != null)
          {
            // the number of copies may be 0
            copies = cust.getInvoiceCopies();
            if (copies <= 0) copies = 1;
          }
        }
        if(isReprintCopy)
        {
          rp = new ReportParam(invoiceHeader.getID(), 99);
          parameters.add(rp);
          continue;
        }
        rp = new ReportParam(invoiceHeader.getID());
        parameters.add(rp);
        for (int k = 2; k <= copies; k++)
        {
          rp = new ReportParam(invoiceHeader.getID(),k-1);
          parameters.add(rp);
        }
      }
    }

  long reportRunID = -1;
  try
  {
   reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
  }
  catch (Exception e)
  {
      ExceptionHandler.handle(e);
  }

  ren.setParameter("{?PARAM_REPORT_RUN_ID}",String.valueOf(reportRunID));

  ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
  ren.setParameter("{?PARAM_SORT_ON_CUSTOMER}", String.valueOf(sortOnCustomer));
  if(isHPL())
    ren.setParameter("{?PARAM_MENTION_COPY}", String.valueOf(mentionReprint));

  Workstation ws = ABSSettings.getWorkstationSettings();

  PrintingEngineManager.getInstance().setPrintConfiguration(ren, dlgPrintName, ws);

  // On export the PDF is tagged with the last header of the list; otherwise doPrint(true, ...)
  // previews and leaves this instance in PREVIEW.
  if (operation == EXPORT)
  {
      exportReport(ren, invoiceHeader);
  }
   else
       doPrint(true, ren);
    invoiceHeader = null;
 }



   /**
    * Same as below with printAppendixes true, so accept giro appendixes are printed during
    * export-while-printing.
    */
   public void printConsolidatedInvoiceRpt(ReportEngineNew ren, InvoiceHeader invoiceHeader, String languageCode,
                                         boolean useInvoiceCopies, ArrayList consAppendixes, boolean useAppendixCopiesAsInvoiceCopies,
                                         boolean exportWhilePrinting, long csvExportSessionNo) throws Exception{
     printConsolidatedInvoiceRpt(ren, invoiceHeader, languageCode,useInvoiceCopies, consAppendixes, 
                                 useAppendixCopiesAsInvoiceCopies, exportWhilePrinting, csvExportSessionNo, true);
   }
   	
  /**
   * Prints the consolidated invoice first, then each appendix. With exportWhilePrinting, accept
   * giro appendixes (type 18) are only printed, and only when printAppendixes is set, while all
   * others are printed and exported with the debtor number and the engine's PDF path. Without it
   * every appendix is printed with the session number.
   */
  public void printConsolidatedInvoiceRpt(ReportEngineNew ren, InvoiceHeader invoiceHeader, String languageCode,
                                          boolean useInvoiceCopies, ArrayList consAppendixes, boolean useAppendixCopiesAsInvoiceCopies,
                                          boolean exportWhilePrinting, long csvExportSessionNo, boolean printAppendixes) throws Exception
  {
    if (consAppendixes == null || consAppendixes.size() == 0)
    {
      printConsolidatedInvoiceRpt(ren, invoiceHeader, languageCode, useInvoiceCopies, exportWhilePrinting);
      return;
    }

    printConsolidatedInvoiceRpt(ren, invoiceHeader, languageCode, useInvoiceCopies, exportWhilePrinting);
  
    try
    {
      Iterator iaIt = consAppendixes.iterator();
      while (iaIt.hasNext())
      {
        InvoiceAppendix ia1 = ((InvoiceAppendix) iaIt.next());
         if (exportWhilePrinting)
         {
            // 18 = accept giro appendix
            if (ia1.getInvoiceAppendixType() == 18)
            {
              if(printAppendixes)
                new PrintAppendixesReports(languageCode,-1).doPrintAppendix(invoiceHeader, ia1);
              continue;
            }
            
            // Exported appendixes get no language code, and the debtor must be present on the
            // header.
            new PrintAppendixesReports(null,csvExportSessionNo).doPrintAndExportAppendix(invoiceHeader, ia1, invoiceHeader.getDebtor().getNumber(), ren.getPdfExportPath(), false);
            continue;
         }    
          new PrintAppendixesReports(languageCode,csvExportSessionNo).doPrintAppendix(invoiceHeader, ia1);
      }
    }
    catch (Exception e)
    {
        ExceptionHandler.handle(e);
    }
  }
  
  /**
   * Uses this instance's company name for the static rule below.
   */
  private boolean shouldPrintInvoiceRpt(String layout){
    return shouldPrintInvoiceRpt(companyShortName, layout);
  }
  
  /**
   * Tells whether the regular invoice report should be printed for the given company
   * and consolidated invoice layout.
   */
  public static boolean shouldPrintInvoiceRpt(String companyShortName, String layout)
  {
    // BNL and LTS suppress the regular invoice for layouts 2, 3, 2EU and 3EU, and when the name is
    // LTS also for any layout starting with 2; BDE suppresses it only for layout 1. Other
    // companies get false, which is why callers check this only for BNL, BDE and LTS. Example: LTS
    // with 2X gives false, BNL with 2X gives true.
    if (CustomerCode.BNL.getCode().equalsIgnoreCase(companyShortName) ||
        CustomerCode.LTS.getCode().equalsIgnoreCase(companyShortName))
    {
      if (layout != null &&
         (layout.equals("2") || layout.equals("3") || layout.equals("2EU") ||
          layout.equals("3EU") || (companyShortName.equalsIgnoreCase("LTS") && layout.startsWith("2")))) return false;
      return true;
    }

    if (CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName))
    {
      if (layout != null && layout.equals("1")) return false;
    	return true;
    }
    
    return false;
  }

  /**
   * Returns an empty string when the invoice has no consolidated layout or the lookup fails, so
   * callers can call equals and startsWith directly.
   */
  public String getConsolidatedInvoiceLayout(long consInvoiceID)
  {
    String layout = "";
    try
    {
      layout = ProxyAppServer.getInstance().getBillingMgr().getConsolidatedInvoiceLayout(consInvoiceID);

      if (layout == null) layout = "";
    }
    catch (Exception ex)
    {
      ExceptionHandler.handle(ex);
      layout = "";
    }
    return layout;
  }
  
  public void printConsolidatedInvoiceRpt_BNL(ReportEngineNew ren, InvoiceHeader invoiceHeader, int copies, String languageCode) throws Exception
  {
    // default report file name, overwritten below
    ren.setReportFileName(consolidatedInvoiceRPT);
    // Layout file choice, where later checks override earlier ones: default Layout3, Layout2 for
    // BDE and Layout1 for LTS; then 1 or 1EU gives Layout1 and 2 or 2EU Layout2; LTS also maps any
    // 1x or 2x prefix. CSW ends with Layout1 for CWS and the plain file otherwise. Example: BDE
    // with layout 3 keeps Layout2.
    String layout = getConsolidatedInvoiceLayout(invoiceHeader.getID());

    String reportFileName = "ConsolidatedInvoice.Layout3.rpt";
    if (CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName))
    {
      reportFileName = "ConsolidatedInvoice.Layout2.rpt";
    }
    if (CustomerCode.LTS.getCode().equalsIgnoreCase(companyShortName))
    {
      reportFileName = "ConsolidatedInvoice.Layout1.rpt";
    }
    // Overwriting default if condition fulfilled
    if (layout.equals("1") || layout.equals("1EU"))
    {
      reportFileName = "ConsolidatedInvoice.Layout1.rpt";
    }
    else if (layout.equals("2") || layout.equals("2EU"))
    {
      reportFileName = "ConsolidatedInvoice.Layout2.rpt";
    }
    
    if (CustomerCode.LTS.getCode().equalsIgnoreCase(companyShortName))
    {
       if (layout.startsWith("1"))
       {
          reportFileName = "ConsolidatedInvoice.Layout1.rpt";
       }
       if (layout.startsWith("2"))
       {
          reportFileName = "ConsolidatedInvoice.Layout2.rpt";
       }      
    }       

    if (CustomerCode.CSW.getCode().equalsIgnoreCase(companyShortName))
    {
      if (layout.equals("CWS"))
      {
          reportFileName = "ConsolidatedInvoice.Layout1.rpt";
      }
      else{
          reportFileName = "ConsolidatedInvoice.rpt";
      }
    }

    ren.setReportFileName(reportFileName);
    
    ArrayList parameters = new ArrayList();
    
    ReportParam rp = null;
    
    // Rows for copies 1 to copies carry numbers 0 to copies-1; a count of 0 or less adds no rows.
    for ( int k = 1; k <= copies; k++)
    {
        rp = new ReportParam(invoiceHeader.getID(), k-1);
        parameters.add(rp);
    }    
    
    long reportRunID = -1;
    try
    {
        reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
    }
    catch (Exception e)
    {
        ExceptionHandler.handle(e);
    }
      
    ren.setParameter("{?PARAM_REPORT_RUN_ID}",String.valueOf(reportRunID));    
    
    ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);

    if (operation == EXPORT)
        exportReport(ren, invoiceHeader);
    else
    if (PrintingEngineManager.getInstance().hasPrintConfiguration(dlgPrintName, ren.getReportFileName(),
        ABSSettings.getWorkstationSettings()) != null)
      PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(),
          0, dlgPrintName, true,1, ABSSettings.getWorkstationSettings());
    else
      doPrint(ren); // print copies
  }

  /**
   * Divides the consolidated invoices according to their consolidated invoice layout
   * and prints each group with the report of that layout.
   * @param ren
   * @param invoices
   * @param languageCode
   * @param useInvoiceCopies
   */
  public void printConsolidatedInvoiceRpt_BNL(ReportEngineNew ren, ArrayList invoices, String languageCode,
                                          boolean useInvoiceCopies) throws Exception
  {
    //in this method the invoices will be divided according the layout
    ArrayList layout_1_invocies = new ArrayList();
    ArrayList layout_2_invocies = new ArrayList();
    ArrayList layout_3_invocies = new ArrayList();

    Iterator it = invoices.iterator();
    InvoiceHeader invoiceHeader = null;
    String layout = "";
    while (it.hasNext())
    {
      invoiceHeader = (InvoiceHeader) it.next();
      if (invoiceHeader != null)
      {
        layout = getConsolidatedInvoiceLayout(invoiceHeader.getID());
        // CSW sorts CWS into group 1 and everything else into group 2. Other companies put 1 or
        // 1EU, or for LTS any 1 prefix, into group 1, then 2 or 2EU, or LTS 2 prefixes, into group
        // 2, and the rest, empty layouts included, into group 3.
        if (CustomerCode.CSW.getCode().equalsIgnoreCase(companyShortName))
        {
          if (layout.equals("CWS"))
            layout_1_invocies.add(invoiceHeader);
          else
            layout_2_invocies.add(invoiceHeader);
        }
        else
        {
          if (layout.equals("1") || layout.equals("1EU")
                || (CustomerCode.LTS.getCode().equalsIgnoreCase(companyShortName) && layout.startsWith("1")) )
              layout_1_invocies.add(invoiceHeader);
          else
            if (layout.equals("2") || layout.equals("2EU")
                  || (CustomerCode.LTS.getCode().equalsIgnoreCase(companyShortName) && layout.startsWith("2")) )
                layout_2_invocies.add(invoiceHeader);
            else
                layout_3_invocies.add(invoiceHeader);
        }
      }
    }
    
    // Each non-empty group prints as one run labelled 1, 2 or 3; the label is non-null, so the
    // called method picks a file from it instead of handing the list back here.
    if(layout_1_invocies != null && layout_1_invocies.size() > 0)
      printConsolidatedInvoiceRpt(ren, layout_1_invocies, languageCode, useInvoiceCopies, "1");
    if(layout_2_invocies != null && layout_2_invocies.size() > 0)
      printConsolidatedInvoiceRpt(ren, layout_2_invocies, languageCode, useInvoiceCopies, "2");
    if(layout_3_invocies != null && layout_3_invocies.size() > 0)
      printConsolidatedInvoiceRpt(ren, layout_3_invocies, languageCode, useInvoiceCopies, "3");

  }

  public void printConsolidatedInvoiceRpt(ReportEngineNew ren, ArrayList invoices, String languageCode,
                                          boolean useInvoiceCopies)throws Exception
  {

    // A null layout lets the next method decide whether company grouping is needed.
    printConsolidatedInvoiceRpt(ren, invoices, languageCode, useInvoiceCopies, null);
  }

  public void printConsolidatedInvoiceRpt(ReportEngineNew ren, ArrayList invoices, String languageCode,
                                          boolean useInvoiceCopies, String consLayout)throws Exception
  {
    // With no layout for BNL, BDE, CSW or LTS the invoices are first grouped by their consolidated
    // layout, and each group comes back here with its label.
    if (consLayout == null &&
        (CustomerCode.BNL.getCode().equalsIgnoreCase(companyShortName) || CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName) || 
        CustomerCode.CSW.getCode().equalsIgnoreCase(companyShortName)|| CustomerCode.LTS.getCode().equalsIgnoreCase(companyShortName)))
    {
      printConsolidatedInvoiceRpt_BNL(ren, invoices, languageCode, useInvoiceCopies);
      return;
    }
    
    ren.setReportFileName(consolidatedInvoiceRPT);
    
    if(consLayout != null){

      // Same override order as the single-invoice _BNL method, except that CSW maps label 1 to
      // Layout1 and every other label to the plain consolidated file.
      String reportFileName = "ConsolidatedInvoice.Layout3.rpt";
      if (CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName))
      {
        reportFileName = "ConsolidatedInvoice.Layout2.rpt";
      }
      if (CustomerCode.LTS.getCode().equalsIgnoreCase(companyShortName))
      {
        reportFileName = "ConsolidatedInvoice.Layout1.rpt";
      }
      if (consLayout.equals("1") || consLayout.equals("1EU"))
      {
        reportFileName = "ConsolidatedInvoice.Layout1.rpt";
      }
      else if (consLayout.equals("2") || consLayout.equals("2EU"))
      {
        reportFileName = "ConsolidatedInvoice.Layout2.rpt";
      }
      if (CustomerCode.LTS.getCode().equalsIgnoreCase(companyShortName))
      {
        if (consLayout.startsWith("1"))
        {
          reportFileName = "ConsolidatedInvoice.Layout1.rpt";
        }
        if (consLayout.startsWith("2"))
        {
          reportFileName = "ConsolidatedInvoice.Layout2.rpt";
        }
      }
      if (CustomerCode.CSW.getCode().equalsIgnoreCase(companyShortName))
      {
        if (consLayout.equals("1")){
            reportFileName = "ConsolidatedInvoice.Layout1.rpt";
        }
        else{            
           reportFileName = "ConsolidatedInvoice.rpt";
        }
      }

      ren.setReportFileName(reportFileName);
    }

    ArrayList parameters = new ArrayList();
    
    ReportParam rp = null;
    
    Iterator it = invoices.iterator();
    InvoiceHeader invoiceHeader = null;
    while (it.hasNext())
    {
        invoiceHeader = (InvoiceHeader) it.next();
        if (invoiceHeader != null)
        {
            rp = new ReportParam(invoiceHeader.getID());
            parameters.add(rp);
            
            if (useInvoiceCopies)
            {                
                // Copies come from the header's customer, 1 without a customer and at least 1; the
                // rows follow the usual pattern of a first row without copy number, then numbers 1
                // to n-1.
                int copies = (invoiceHeader.getCustomer() != null ? invoiceHeader
                        .getCustomer().getInvoiceCopies() : 1);
                if (copies <= 0)
                    copies = 1;

                for (int k = 2; k <= copies; k++)
                {
                    rp = new ReportParam(invoiceHeader.getID(),k - 1);
                    parameters.add(rp);
                }
            }
        }
    }    
    
    long reportRunID = -1;
    try
    {
        reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
    }
    catch (Exception e)
    {
        ExceptionHandler.handle(e);
    }
      
    ren.setParameter("{?PARAM_REPORT_RUN_ID}",String.valueOf(reportRunID));
    
    ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);    

    // The export is tagged with the last header of the loop.
    if (operation == EXPORT)
        exportReport(ren, invoiceHeader);
    else
     if (PrintingEngineManager.getInstance().hasPrintConfiguration(dlgPrintName, ren.getReportFileName(),
        ABSSettings.getWorkstationSettings()) != null)
        PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(),
           0, dlgPrintName, true,1, ABSSettings.getWorkstationSettings());
    else
       doPrint(ren); // print copies

    invoiceHeader = null;
  }
  
  /**
   * Prints a single consolidated invoice.
   * @param exportWhilePrinting when printing, the invoice is also exported afterwards.
   */
  public void printConsolidatedInvoiceRpt(ReportEngineNew ren, InvoiceHeader invoiceHeader, String languageCode,
                                          boolean useInvoiceCopies, boolean exportWhilePrinting) throws Exception
  {
   
    // On a print the cover page comes first, before the engine is switched to the consolidated
    // report.
    if (operation == PRINT && invoiceHeader != null)
    {
      printInvoiceCoverPageRpt(ren, invoiceHeader, languageCode, false);
    }
    ren.setReportFileName(consolidatedInvoiceRPT);

    String layout = "";
    if(CustomerCode.BNL.getCode().equalsIgnoreCase(companyShortName) || CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName) || CustomerCode.LTS.getCode().equalsIgnoreCase(companyShortName))
    {
        layout = getConsolidatedInvoiceLayout(invoiceHeader.getID());

        // Same default-then-override choice as printConsolidatedInvoiceRpt_BNL, but without the
        // LTS default, so LTS with layout 3 gets Layout3 here.
        String reportFileName = "ConsolidatedInvoice.Layout3.rpt";
        if (CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName))
          reportFileName = "ConsolidatedInvoice.Layout2.rpt";
        if (layout.equals("1") || layout.equals("1EU"))
        {
          reportFileName = "ConsolidatedInvoice.Layout1.rpt";
        }
        else if (layout.equals("2") || layout.equals("2EU"))
        {
          reportFileName = "ConsolidatedInvoice.Layout2.rpt";
        }
        if (CustomerCode.LTS.getCode().equalsIgnoreCase(companyShortName))
        {
          if (layout.startsWith("1"))
          {
            reportFileName = "ConsolidatedInvoice.Layout1.rpt";
          }
          if (layout.startsWith("2"))
          {
            reportFileName = "ConsolidatedInvoice.Layout2.rpt";
          }
        }
        if (CustomerCode.CSW.getCode().equalsIgnoreCase(companyShortName))
        {
        	if (layout.equals("CSW"))
            {
                reportFileName = "ConsolidatedInvoice.Layout1.rpt";
            }
            else{            
               reportFileName = "ConsolidatedInvoice.rpt";
            }
        	
        }
        ren.setReportFileName(reportFileName);
    }//end First if "CustomerCode.BNL" or "CustomerCode.BDE"
    
    ArrayList parameters = new ArrayList();
    
    ReportParam rp = null;

    if(invoiceHeader != null)
    {
        
      rp = new ReportParam(invoiceHeader.getID());
      parameters.add(rp);
      // With useInvoiceCopies the header must carry a customer, since its copy count is read
      // directly.
      if (useInvoiceCopies){
        int copies = 1;                
        copies = invoiceHeader.getCustomer().getInvoiceCopies();          
        if (copies <= 0)
            copies = 1;
        if(	operation == EXPORT )
        	copies = 1;//one exported file will suffice
        for (int k = 2; k <= copies; k++){                
            rp = new ReportParam(invoiceHeader.getID(),k - 1);
            parameters.add(rp);
        }
      }  
    
    }
      
    long reportRunID = -1;
    try
    {
        reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
    }
    catch (Exception e)
    {
        ExceptionHandler.handle(e);
    }
      
    ren.setParameter("{?PARAM_REPORT_RUN_ID}",String.valueOf(reportRunID));
    ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);

    PrintingEngineManager.getInstance().setPrintConfiguration(ren, dlgPrintName, ABSSettings.getWorkstationSettings());


    if (operation == EXPORT)
    {
     exportReport(ren, invoiceHeader);
    }
    else
      if (PrintingEngineManager.getInstance().hasPrintConfiguration(dlgPrintName, ren.getReportFileName(),
        ABSSettings.getWorkstationSettings()) != null)
        PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(),
            0, dlgPrintName, false,0, ABSSettings.getWorkstationSettings());
    else
         doPrint(ren);

    //this will cause a recursive call, but it is ok
    if(operation != EXPORT && exportWhilePrinting){
      (new PrintInvoiceReportNew(dlgPrintName, EXPORT)).
      printConsolidatedInvoiceRpt(ren, invoiceHeader, languageCode, useInvoiceCopies, false);      
    }
    
    
  }
  
  /**
   * This method prints an array of Invoices, it will take care to place the invoice report 
   * according to the InvoiceLayout. 
   * @param consolidatedAppendixes the invoices to print
   * @param languageCode
   * @param sortOnCustomer
   * @param noOfCopies
   * @param exportWhilePrinting
   * @throws Exception
   */
  public void printConsolidatedAppendixesAndExport(ReportEngineNew ren, ArrayList consolidatedAppendixes,String languageCode,
                                                      boolean sortOnCustomer,int noOfCopies, boolean exportWhilePrinting) throws Exception{
                                                    
    // Without export the whole list is one pass. With export each invoice goes alone: a single
    // copy is printed and tagged, while n copies print n-1 plain and one more tagged. Example: 3
    // copies give a run of 2, then a tagged run of 1.
    if(!exportWhilePrinting){
      printConsolidatedAppendixes(ren, consolidatedAppendixes, languageCode, sortOnCustomer, noOfCopies, false);
      return;
    }
    Iterator it = consolidatedAppendixes.iterator();
    while(it.hasNext()){
      InvoiceHeader invoiceHeader = (InvoiceHeader)it.next();
      ArrayList oneinvoiceInList = new ArrayList();
      oneinvoiceInList.add(invoiceHeader);
      if(noOfCopies == 1)
        printConsolidatedAppendixes(ren, oneinvoiceInList, languageCode, sortOnCustomer, noOfCopies, true);
      else{
        printConsolidatedAppendixes(ren, oneinvoiceInList, languageCode, sortOnCustomer, noOfCopies - 1, false);
        printConsolidatedAppendixes(ren, oneinvoiceInList, languageCode, sortOnCustomer, 1, true);
      }
      oneinvoiceInList.clear();
      oneinvoiceInList = null;
    }
  }

  /**
   * This method prints an array of Invoices, it will take care to place the invoice report 
   * according to the InvoiceLayout. 
   * @param ren
   * @param invoices: array of invoices
   * @param languageCode
   * @param sortOnCustomer
   * @param noOfCopies
   * @param exportWhilePrinting: when a single invoice with a single copy is printed, its invoice info
   * is set on the engine so it is exported with the print.
   * @throws Exception
   */
   private void printConsolidatedAppendixes(ReportEngineNew ren, ArrayList invoices, String languageCode,
                                           boolean sortOnCustomer, int noOfCopies, boolean exportWhilePrinting)throws Exception{

        // Delegates with mentionReprint false.
        printConsolidatedAppendixes(ren, invoices, languageCode, sortOnCustomer, noOfCopies, exportWhilePrinting, false);
   }

   /**
    * Filters like the other paths, except that for BNL, BDE and LTS only the first invoice's
    * consolidated layout is checked, and a rejection drops the whole list. The remaining invoices
    * are split by invoice layout and printed as groups with printFromConsolidate set.
    */
   private void printConsolidatedAppendixes(ReportEngineNew ren, ArrayList invoices, String languageCode,
                                            boolean sortOnCustomer, int noOfCopies, boolean exportWhilePrinting, boolean mentionReprint)throws Exception
   {
        if(invoices == null || invoices.size() == 0)
          return;

        if (CustomerCode.BNL.getCode().equalsIgnoreCase(companyShortName)
              || CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName)
              || CustomerCode.LTS.getCode().equalsIgnoreCase(companyShortName))
        {
        		  String layout = getConsolidatedInvoiceLayout(((InvoiceHeader) invoices.get(0)).getID());
              if (!shouldPrintInvoiceRpt(layout)) return;
        }

        ArrayList invoicesPer = new ArrayList();

        if (CustomerCode.RRA.getCode().equalsIgnoreCase(companyShortName))
        {
            Iterator it = invoices.iterator();
            InvoiceHeader invoiceHeader = null;
            while (it.hasNext())
            {
              invoiceHeader = (InvoiceHeader) it.next();
              if (invoiceHeader != null)
              {
                String layout = getConsolidatedInvoiceLayout(invoiceHeader.getID());
                if (layout != null && !layout.equals("")) continue;

                invoicesPer.add(invoiceHeader);
              }
           }
        }
        else
        {
            invoicesPer = invoices;
        }

          if(invoicesPer == null || invoicesPer.size() == 0)
            return;
          // EXPORT keeps one copy, so the group run carries one row per invoice.
          if(operation == EXPORT)
            noOfCopies = 1;//one exported file will suffice


        Iterator it = invoicesPer.iterator();// iterator over invoices
        ArrayList ihWithLayoutCWS = new ArrayList();//invoiceHeader template CWS
        ArrayList ihNotWithLayoutCWS = new ArrayList();//invoiceHeader whithout template CWS
        while (it.hasNext())
        {
          InvoiceHeader invoiceHeader = (InvoiceHeader) it.next();
          if (invoiceHeader != null)
          {
            String custInvoiceLayout = getInvoiceLayout(invoiceHeader.getID());
            if(custInvoiceLayout.equals("CWS"))//Child Work Shoes layout for invoice
              ihWithLayoutCWS.add(invoiceHeader);
            else//blanco Layout for invoice
              ihNotWithLayoutCWS.add(invoiceHeader);
          }
        }
        
        boolean printFromConsolidate = true;
          //imprimir primero los invoiceHeaders del layout CWS
        if(ihWithLayoutCWS != null && ihWithLayoutCWS.size() > 0)
          printDifferentInvoiceRPT(ren, ihWithLayoutCWS, CWS_invoiceRPT, noOfCopies, languageCode, sortOnCustomer, exportWhilePrinting, printFromConsolidate);

        //imprimir los invoiceHeaders del layout Blanco
        if(ihNotWithLayoutCWS != null && ihNotWithLayoutCWS.size() > 0)
          printDifferentInvoiceRPT(ren, ihNotWithLayoutCWS, invoiceRPT, noOfCopies, languageCode, sortOnCustomer, exportWhilePrinting, printFromConsolidate);

   }

   /**
   * This method prints a pair of invoice and appendixes.
   * @param ren: reportEngine
   * @param childInvoice: the invoice to be processed
   * @param languageCode: languageCode to print the report
   * @param noOfCopies
   * @throws Exception
   */
   public void printConsolidatedAppendix(ReportEngineNew ren, InvoiceHeader childInvoice, String languageCode, int noOfCopies,
                                         ArrayList appendixes, boolean useAppendixCopies,
                                         boolean exportWhilePrinting, long csvExportSessionNo) throws Exception{
    if(operation == EXPORT)
      noOfCopies = 1;//one exported file will suffice

    if (childInvoice == null)
    return;
    // For BNL, BDE and LTS a rejected layout only suppresses the invoice report and the appendixes
    // still print, whereas RRA returns before printing anything.
    boolean printChildInvoiceRpt = true;
    if (CustomerCode.BNL.getCode().equalsIgnoreCase(companyShortName)
              || CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName)
              || CustomerCode.LTS.getCode().equalsIgnoreCase(companyShortName))
    {
        String layout = getConsolidatedInvoiceLayout(childInvoice.getID());
        if(!shouldPrintInvoiceRpt(layout))
          printChildInvoiceRpt = false;
    }

    if (CustomerCode.RRA.getCode().equalsIgnoreCase(companyShortName))
    {
        String layout = getConsolidatedInvoiceLayout(childInvoice.getID());
      // For RRA, any non-empty consolidated layout means the child invoice is not printed here.
      if (layout != null && !layout.equals(""))
        return;
    }


    //printed the childInvoice First
    String custInvoiceLayout = getInvoiceLayout(childInvoice.getID());

    // && binds tighter than ||, so exportWhilePrinting alone selects the per-copy path, even
    // without appendixes or in PREVIEW.
    if((operation == PRINT && appendixes != null && appendixes.size() > 0) && useAppendixCopies || exportWhilePrinting){
      for (int k = 1; k <= noOfCopies; k++){
        // When the invoice report is suppressed only the first pass runs, printing the appendixes
        // once; otherwise each copy prints the invoice and then its appendixes. Example:
        // suppressed with 3 copies, only k=1 prints anything.
        if(printChildInvoiceRpt || k <= 1 )
        {
          if(printChildInvoiceRpt){
            if (custInvoiceLayout.equals("CWS"))
              ren.setReportFileName(CWS_invoiceRPT);
            else
              ren.setReportFileName(invoiceRPT);

            ArrayList parameters = new ArrayList();
            ReportParam rp = new ReportParam(childInvoice.getID(),k-1);
            parameters.add(rp);
            
            long reportRunID = -1;
            try
            {
                reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
            }
            catch (Exception e)
            {
                ExceptionHandler.handle(e);
            }
              
            ren.setParameter("{?PARAM_REPORT_RUN_ID}",String.valueOf(reportRunID));            

            ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
            ren.setParameter("{?PARAM_SORT_ON_CUSTOMER}", String.valueOf(false));
            if(isHPL())
              ren.setParameter("{?PARAM_MENTION_COPY}", String.valueOf(false));
            
            // Only the first copy is tagged for export, with the child invoice's number and
            // debtor.
            if(k == 1 && exportWhilePrinting){
              ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(childInvoice.getInvoiceNumber(), 1, childInvoice.getDebtor().getNumber()));
            }

            PrintingEngineManager.getInstance().setPrintConfiguration(ren, dlgPrintName,
                                                                       ABSSettings.getWorkstationSettings());

            if (operation == EXPORT){
              exportReport(ren, childInvoice);
            }
            else if (PrintingEngineManager.getInstance().hasPrintConfiguration(dlgPrintName, ren.getReportFileName(),
                ABSSettings.getWorkstationSettings()) != null)
                              PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(),
                              0, dlgPrintName, true,1, ABSSettings.getWorkstationSettings());
                else
                              doPrint(ren); // print number of copies
          }
          if(appendixes != null && appendixes.size() > 0){

              try
              {
                  Iterator apIt = appendixes.iterator();
                   // PRINT passes through, and any other mode, PREVIEW included, is handed to the
                   // appendix printer as EXPORT.
                   int apOperation = operation == PRINT ? PRINT : EXPORT;
                  PrintAppendixesReports par = new PrintAppendixesReports(languageCode, csvExportSessionNo,apOperation);
                  while(apIt.hasNext())
                  {
                    InvoiceAppendix ia = (InvoiceAppendix) apIt.next();
                    // With export, the first copy prints and exports its appendixes, and later
                    // copies only print them.
                    if(k == 1 && exportWhilePrinting){
                      par.doPrintAndExportAppendix(childInvoice, ia, childInvoice.getDebtor().getNumber(), ren.getPdfExportPath(), false);                                        
                    }
                    else
                      par.doPrintAppendix(childInvoice, ia);
                  }               
              }
              catch (Exception e)
              {
                  ExceptionHandler.handle(e);
              }

          }
        }
      }
    }
    else{
      // One run whose rows cover copies 1 to noOfCopies with numbers 0 to n-1, then the appendixes
      // once, only for PRINT or EXPORT and on the invoice engine itself.
      if(printChildInvoiceRpt){
        if (custInvoiceLayout.equals("CWS"))
          ren.setReportFileName(CWS_invoiceRPT);
        else
          ren.setReportFileName(invoiceRPT);
        
        ArrayList parameters = new ArrayList();
        
        ReportParam rp = null;
        
        for (int k = 1; k <= noOfCopies; k++){
            rp = new ReportParam(childInvoice.getID(),k - 1);
            parameters.add(rp);
        } 

        long reportRunID = -1;
        try
        {
            reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
        }
        catch (Exception e)
        {
            ExceptionHandler.handle(e);
        }
          
        ren.setParameter("{?PARAM_REPORT_RUN_ID}",String.valueOf(reportRunID));

        ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
        ren.setParameter("{?PARAM_SORT_ON_CUSTOMER}", String.valueOf(false));
        if(isHPL())
          ren.setParameter("{?PARAM_MENTION_COPY}", String.valueOf(false));
        PrintingEngineManager.getInstance().setPrintConfiguration(ren, dlgPrintName, ABSSettings.getWorkstationSettings());  

        if (operation == EXPORT){
          exportReport(ren, childInvoice);
        }
        else if (PrintingEngineManager.getInstance().hasPrintConfiguration(dlgPrintName, ren.getReportFileName(),
            ABSSettings.getWorkstationSettings()) != null)
                          PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(),
                          0, dlgPrintName, true,1, ABSSettings.getWorkstationSettings());
            else
                          doPrint(ren); // print number of copies
      }
      
      if((operation == PRINT || operation == EXPORT) && appendixes != null && appendixes.size() > 0){
            try
            {
                Iterator apIt = appendixes.iterator();
                int apOperation = operation == PRINT ? PRINT : EXPORT;
                PrintAppendixesReports par = new PrintAppendixesReports(languageCode, csvExportSessionNo,apOperation);                
                while(apIt.hasNext()){
                  InvoiceAppendix ia = (InvoiceAppendix) apIt.next();
                    par.doPrintAppendix(ren, childInvoice, ia);
                }
            }
            catch (Exception e)
            {
                ExceptionHandler.handle(e);
            }

      }

    }
   }

   /**
    *
    * @param ren
    * @param ih
    * @param ascending
    * @throws Exception
    */
  public boolean printDirectInvoiceEURpt(ReportEngineNew ren, InvoiceHeader ih, boolean ascending) throws Exception
  {
    // Public entry that also prints the receipt when the settings ask for it.
    return printDirectInvoiceEURpt(ren, ih, ascending, true);
  }

  /**
   * Language and copies come from the cached customer lookup, which replaces the header's own
   * customer at once; without one the current language and one copy are used. Returns false on
   * every path.
   */
  private boolean printDirectInvoiceEURpt(ReportEngineNew ren, InvoiceHeader ih, boolean ascending, boolean printAlsoReceipt) throws Exception
  {
    ren.setReportFileName(directInvoiceEURPT);

    ArrayList params = new ArrayList();

    String languageCode = ABSSettings.getCurrentLanguage().getCode();
    Customer cust = ih.getCustomer();

    cust = getCustomerInfoForPrint(ih);

    int copies = 1;
    if (cust != null)
    {
      languageCode = cust.getLanguage().getCode();
      copies = cust.getInvoiceCopies();
    }
    if (copies <= 0) copies = 1;
    
    ReportParam rp = new ReportParam(ih.getID());
    params.add(rp);
    
    // First row without copy number, then rows 1 to copies-1 for the remaining copies.
    for(int k=2;k<=copies;k++)
    {
        rp = new ReportParam(ih.getID(), k-1);
        params.add(rp);
    }        
    
    ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));
    ren.setParameter("{?PARAM_ASCENDING}", String.valueOf(ascending));        

    long reportRunIDPerInvoice = -1;
    try
    {
        reportRunIDPerInvoice = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(params);
    }
    catch (Exception e)
    {
        ExceptionHandler.handle(e);
    }
      
    ren.setParameter("{?PARAM_REPORT_RUN_ID}",String.valueOf(reportRunIDPerInvoice));

    boolean retVal = false;

    PrintingEngineManager.getInstance().setPrintConfiguration(ren, dlgPrintName, ABSSettings.getWorkstationSettings());

    if (operation == EXPORT)
        exportReport(ren, ih);
    else
    // check printer settings from printed form
    if (PrintingEngineManager.getInstance().hasPrintConfiguration(dlgPrintName, ren.getReportFileName(),
                ABSSettings.getWorkstationSettings()) != null){
      PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(),
                0, dlgPrintName, true, 0, ABSSettings.getWorkstationSettings());
      retVal = false;
    }else{
      // Without a stored configuration the customer's count is also set on the engine before
      // doPrint.
      ren.setNoOfCopies(copies);
      doPrint(ren); // printCopies
    }      

    // The receipt follows only on a real print and only when both the setting and printAlsoReceipt
    // allow it.
    if ((operation == PRINT) && receiptMustBePrinted && printAlsoReceipt)
      printDirectInvoiceReceiptRpt(ren, ih.getID(), languageCode);

    return retVal;
  }
  
  /*
   * This routine prints the direct invoice and its appendixes.
   *
   * @param ren
   * @param ih
   * @param ascending
   * @param appendixes
   * @throws Exception
   */
  public void printDirectInvoiceEURptWithAppendixes(ReportEngineNew ren, InvoiceHeader ih, boolean ascending, ArrayList appendixes,
                                                    long csvExportSessionNo) throws Exception
  {
      printDirectInvoiceEURptWithAppendixes(ren, ih, ascending, appendixes, csvExportSessionNo, false);  
  } 
  
  public void printDirectInvoiceEURptWithAppendixes(ReportEngineNew ren, InvoiceHeader ih, boolean ascending, 
                                                    ArrayList appendixes, long csvExportSessionNo, boolean defaultPreviewAppendix) throws Exception
  {
    // Copies come from the header's customer, not from the cached lookup, and are at least 1.
    int copies = 1;
    if(ih.getCustomer() != null) copies = ih.getCustomer().getInvoiceCopies();
    if (copies <= 0) copies = 1;
    printDirectInvoiceEURptWithAppendixes(ren,ih,ascending,appendixes,copies,csvExportSessionNo,defaultPreviewAppendix);
  }

  private void printDirectInvoiceEURptWithAppendixes(ReportEngineNew ren, InvoiceHeader ih, boolean ascending,
                                                    ArrayList appendixes, int copies, long csvExportSessionNo, boolean defaultPreviewAppendix) throws Exception
  {
    // With no appendixes this is the plain direct EU print, which also handles copies and the
    // receipt.
    if (appendixes == null || appendixes.size() == 0)
    {
      printDirectInvoiceEURpt(ren, ih, ascending);
      return;
    }
    
    String languageCode = ABSSettings.getCurrentLanguage()
    .getCode();
    Customer cust = ih.getCustomer();
    if (cust != null)
    {
         // as we want to ALTER the cusomer copies setting afterwards i should
         // create a copy!
         Customer cc = (Customer) cust.makeCopy();
         // overwrite!!!
         cc = getCustomerInfoForPrint(ih);
         // Only the language is taken from the cached lookup; the copy is replaced before it is
         // used.
         if (cc != null) languageCode = cc.getLanguage().getCode();
    }  
            
    if (copies <=1)
    {            
        boolean invoicePreviewed = printDirectInvoiceEURpt(ren,ih,ascending);
        
        // printDirectInvoiceEURpt returns false on every path, so defaultPreviewAppendix becomes
        // false and the appendixes use PRINT.
        if(!invoicePreviewed)
            defaultPreviewAppendix = false;            
        
        int operationAppendix = defaultPreviewAppendix ? PREVIEW : PRINT;

        try
        {
          Iterator iaIt = appendixes.iterator();
          while(iaIt.hasNext())
          {
            InvoiceAppendix ia1 = ((InvoiceAppendix) iaIt.next());
            new PrintAppendixesReports(languageCode, csvExportSessionNo, operationAppendix).doPrintAppendix(ih, ia1);
          }
        }
        catch (Exception e)
        {
            ExceptionHandler.handle(e);
        }
      return;
    }

    // The invoice copies are printed one by one, each followed by its appendixes.
    if (ih.getCustomer() != null && ih.getCustomer().getInvoiceCopies() > 1)
        ih.getCustomer().setInvoiceCopies(1);
    
    try
    {      
      for(int i = 1; i <= copies; i++){
          
        ren.setReportFileName(directInvoiceEURPT);
    
        ArrayList params = new ArrayList();
        ReportParam rp = new ReportParam(ih.getID(), i - 1);
        params.add(rp);
        long reportRunIDPerInvoice = -1;
        // Not wrapped in its own try, so a failing run creation ends the remaining copies through
        // the outer catch.
        reportRunIDPerInvoice = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(params);
          
        ren.setParameter("{?PARAM_REPORT_RUN_ID}",String.valueOf(reportRunIDPerInvoice)); 
          
        ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));
        ren.setParameter("{?PARAM_ASCENDING}", String.valueOf(ascending));
        
        PrintingEngineManager.getInstance().setPrintConfiguration(ren, dlgPrintName, ABSSettings.getWorkstationSettings());
    
        if (operation == EXPORT)
            exportReport(ren, ih);
        else
        // check printer settings from printed form
        if (PrintingEngineManager.getInstance().hasPrintConfiguration(dlgPrintName, ren.getReportFileName(),
                ABSSettings.getWorkstationSettings()) != null)
          PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(),
                0, dlgPrintName, true, copies, ABSSettings.getWorkstationSettings());
        else
              doPrint(ren); // invoice
          
        // Each copy is followed by its receipt on a real print, then by all appendixes.
        if ((operation == PRINT) && receiptMustBePrinted)
            printDirectInvoiceReceiptRpt(ren, ih.getID(), languageCode);

        Iterator iaIt = appendixes.iterator();
            while (iaIt.hasNext())
            {
              InvoiceAppendix ia1 = ((InvoiceAppendix) iaIt.next());
              new PrintAppendixesReports(languageCode, csvExportSessionNo).doPrintAppendix(ih, ia1);
            }
        }// for
    }catch(Exception e){
        ExceptionHandler.handle(e);
    }
  }

  public void printDirectInvoiceEURpt(ReportEngineNew ren, ArrayList invoices, String languageCode, boolean ascending, boolean makeUseOfInvoiceCopies)
  throws Exception
  {
    // Printing with receipts sends each invoice through the single-invoice method, which adds its
    // receipt, and returns; every other case builds one run for all invoices.
    if (operation == PRINT)
    {
        if (receiptMustBePrinted)
        {
            Iterator it = invoices.iterator();
            while (it.hasNext())
            {
                InvoiceHeader invoiceHeader = (InvoiceHeader) it.next();
                if (invoiceHeader != null)
                {
                    printDirectInvoiceEURpt(ren, invoiceHeader, ascending, true);
                }
            }
            return;
        }            
    }                        
       
    ren.setReportFileName(directInvoiceEURPT);
    ren.clearParameters();

    ArrayList parameters = new ArrayList(); 
    ReportParam rp = null;
    
    Iterator it = invoices.iterator();
    InvoiceHeader invoiceHeader = null;
    boolean moreThanOneCopyPrinted = false;
    while (it.hasNext())
    {
        invoiceHeader = (InvoiceHeader) it.next();
        if (invoiceHeader != null)
        {
            // Copies are the header's invoiceCopies when requested and above 1, else 1, with copy
            // numbers 0 to n-1. Example: 3 gives rows numbered 0, 1 and 2.
            int howManyCopies = ( makeUseOfInvoiceCopies && invoiceHeader.getInvoiceCopies() != null && invoiceHeader.getInvoiceCopies().intValue() > 1)? invoiceHeader.getInvoiceCopies().intValue() : 1;
            if ( howManyCopies > 1 ) moreThanOneCopyPrinted = false;
            for(int k = 1; k <= howManyCopies; k++)
            {
                rp = new ReportParam(invoiceHeader.getID(), k - 1);
                parameters.add(rp);
            }
        }
    }        
      
    long reportRunID = -1;
    try
    {
        reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
    }
    catch (Exception e)
    {
        ExceptionHandler.handle(e);
    }
      
    ren.setParameter("{?PARAM_LANGUAGECODE}",languageCode);
    ren.setParameter("{?PARAM_ASCENDING}", String.valueOf(ascending));              
    ren.setParameter("{?PARAM_REPORT_RUN_ID}",String.valueOf(reportRunID));                
    
    // The export is tagged with the last header of the loop.
    if (operation == EXPORT)
        exportReport(ren, invoiceHeader);
    else
    if (PrintingEngineManager.getInstance().hasPrintConfiguration(dlgPrintName, ren.getReportFileName(),
                  ABSSettings.getWorkstationSettings()) != null)
        PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(),
                  0, dlgPrintName, true, moreThanOneCopyPrinted ? 1 : 0, ABSSettings.getWorkstationSettings());
    else            
        doPrint(ren);       
    invoiceHeader = null;
  }

  public void printDirectInvoiceRpt(ReportEngineNew ren, InvoiceHeader ih, String languageCode, boolean ascending)
  throws Exception
  {
    // Single copy through the counted variant.
    printDirectInvoiceRpt(ren, ih, languageCode, ascending, 1);
  }
  
  /**
   * 
   * @param ren
   * @param ih
   * @param languageCode
   * @param ascending
   * @param copies: the number of copies to print
   * @throws Exception
   */
  public void printDirectInvoiceRpt(ReportEngineNew ren, InvoiceHeader ih, String languageCode, boolean ascending, int copies) throws Exception
  { 

    ren.setReportFileName(directInvoiceRPT);

    ArrayList parameters = new ArrayList();        
    ReportParam rp = null;
    
    if (ih != null)
    {
        // The row is keyed by invoice number, not by header ID as the regular invoice rows are.
        rp = new ReportParam(ih.getInvoiceNumber());
        if (   CustomerCode.HUE.getCode().equalsIgnoreCase(companyShortName)
            || CustomerCode.SWL.getCode().equalsIgnoreCase(companyShortName)
            || CustomerCode.WMU.getCode().equalsIgnoreCase(companyShortName)
            || CustomerCode.AMM.getCode().equalsIgnoreCase(companyShortName)) 
        {
            // For these four companies the row carries the invoice's four financial amounts: index
            // 0 to Number7, 1 to Number3, 2 to Number5 and 3 to Number6.
            ArrayList amnts = ProxyAppServer.getInstance().getBillingMgr().getFinancialAmountsForInvoice(ih.getInvoiceNumber());
            rp.setNumber7Value(((Double)amnts.get(0)).doubleValue());
            rp.setNumber3Value(((Double)amnts.get(1)).doubleValue());
            rp.setNumber5Value(((Double)amnts.get(2)).doubleValue());
            rp.setNumber6Value(((Double)amnts.get(3)).doubleValue());                       
        }        
        parameters.add(rp);
    }
    
    long reportRunID = -1;
    try
    {
        reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
    }
    catch (Exception e)
    {
        ExceptionHandler.handle(e);
    }
          
    ren.setParameter("{?PARAM_REPORT_RUN_ID}",String.valueOf(reportRunID));
    ren.setParameter("{?PARAM_ASCENDING}", String.valueOf(ascending));
    ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);

    if (operation == EXPORT)
    {
      String exportDoc = exportReport(ren, ih);
      if (exportDoc != null)
      {
          // After a successful export, the email and fax status columns are updated when the
          // debtor's billing info asks for that channel and the amount to pay is not zero.
          if(ih.getDebtor() != null && ih.getDebtor().getCustomerBillingInfo() != null && ih.getDebtor().getCustomerBillingInfo().isSendDirectInvoiceByEmail() && ih.getPayThisAmount() != 0.0)ProxyAppServer.getInstance().getBillingMgr().updateColumn("INVOICEHEADER","EMAILSTATUS",ih.getID(),1,4);
          if(ih.getDebtor() != null && ih.getDebtor().getCustomerBillingInfo() != null && ih.getDebtor().getCustomerBillingInfo().isSendDirectInvoiceByFax() && ih.getPayThisAmount() != 0.0)ProxyAppServer.getInstance().getBillingMgr().updateColumn("INVOICEHEADER","FAXSTATUS",ih.getID(),1,4);
      }
    }else{    
        /*
         * the printer configuration of the printed form is only used for reports other than
         * Invoice.rpt and DirectInvoice.rpt; otherwise we follow the ordinary way
         */
        if(!"Invoice.rpt".equalsIgnoreCase(ren.getReportFileName()) && 
          !"DirectInvoice.rpt".equalsIgnoreCase(ren.getReportFileName())
          && PrintingEngineManager.getInstance().hasPrintConfiguration(dlgPrintName, ren.getReportFileName(),
              ABSSettings.getWorkstationSettings()) != null && !CustomerCode.AMM.getCode().equalsIgnoreCase(companyShortName))
            PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(),
                              0, dlgPrintName, true, copies, ABSSettings.getWorkstationSettings());
          else
          {
            // One copy uses the mode-aware doPrint; more copies use doPrint(int, ...), which
            // prints even on a PREVIEW instance.
            if(copies == 1)
              doPrint(ren);
            else
              doPrint(copies, ren); // printCopies    
          }
        }
  }
  
  /**
   * 
   * @param ren
   * @param ih
   * @param ascending
   * @param copies: the number of copies to print
   * @param pdfExportPath: when not null, the report is also exported to PDF
   * @param sendPDFByEmail
   * @param sendPDFByFax
   * @throws Exception
   */
  public void printDirectInvoiceRptForStatement(ReportEngineNew ren, InvoiceHeader ih, boolean ascending, int copies, String pdfExportPath, boolean sendPDFByEmail, boolean sendPDFByFax) throws Exception{ 
    // The configuration is applied before the dispatch below checks for it.
    ren.setReportFileName(directInvoiceRPT);
    PrintingEngineManager.getInstance().setPrintConfiguration(ren, dlgPrintName, ABSSettings.getWorkstationSettings());
    ArrayList parameters = new ArrayList();        
    ReportParam rp = null;
    String languageCode = ABSSettings.getCurrentLanguage().getCode();
    if (ih != null)
    {
      rp = new ReportParam(ih.getInvoiceNumber());        
      // The language comes from the cached customer lookup, falling back to the current language.
      Customer cust = getCustomerInfoForPrint(ih);
      if (cust != null)
        languageCode = cust.getLanguage().getCode();
      
      if (   CustomerCode.HUE.getCode().equalsIgnoreCase(companyShortName)
          || CustomerCode.SWL.getCode().equalsIgnoreCase(companyShortName)
          || CustomerCode.WMU.getCode().equalsIgnoreCase(companyShortName)
          || CustomerCode.AMM.getCode().equalsIgnoreCase(companyShortName)) 
      {
        if(cust != null){
          // Aging amounts for the customer: current to Number7, 30 days to Number3, 60 to Number5,
          // and 90 plus 120 to Number6.
          ArrayList amnts = getFinancialAmounts(cust.getID());
          double amt00 = ((Double)amnts.get(0)).doubleValue();
          double amt30 = ((Double)amnts.get(1)).doubleValue();
          double amt60 = ((Double)amnts.get(2)).doubleValue();
          double amt90 = ((Double)amnts.get(3)).doubleValue();
          rp.setNumber3Value(amt30);
          rp.setNumber5Value(amt60);
          rp.setNumber6Value(amt90);
          rp.setNumber7Value(amt00);
        }
      }       
      parameters.add(rp);
    }
    
    long reportRunID = -1;
    try
    {
        reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
    }
    catch (Exception e)
    {
        ExceptionHandler.handle(e);
    }
    ren.setParameter("{?PARAM_REPORT_RUN_ID}",String.valueOf(reportRunID));
    ren.setParameter("{?PARAM_ASCENDING}", String.valueOf(ascending));
    ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);

    if (operation == EXPORT)
      exportReport(ren, ih);
    else{
        /*
         * check the printer configuration of the printed form;
         * if there is none, we follow the ordinary way
         */
        if(copies == 1){
          if (PrintingEngineManager.getInstance().hasPrintConfiguration(dlgPrintName, ren.getReportFileName(),
                ABSSettings.getWorkstationSettings()) != null)
            PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(),
                0, dlgPrintName, true, 1, ABSSettings.getWorkstationSettings());
           else
            doPrint(ren);
        }else{
             if (PrintingEngineManager.getInstance().hasPrintConfiguration(dlgPrintName, ren.getReportFileName(),
                ABSSettings.getWorkstationSettings()) != null)
                PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(),
                                  0, dlgPrintName, true, ren.getNoOfCopies(), ABSSettings.getWorkstationSettings());
             else
                 doPrint(copies, ren); // printCopies    
        }
        
        // A non-null pdfExportPath also exports the same engine as PDF right after printing,
        // connecting directly instead of going through exportReport. On a non-null result the
        // flags choose which status columns are updated, and the header must have a debtor.
        if(pdfExportPath != null){
            ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(ih.getInvoiceNumber(), 1, ih.getDebtor().getNumber()));
            PrintingEngineManager.getInstance().connectReportServer();
            String exportedFileName = PrintingEngineManager.getInstance().exportReportOnServer(ren, ABSSettings.getWorkstationSettings().getCode(), "PDF");
            if (exportedFileName != null){
                if(sendPDFByEmail)ProxyAppServer.getInstance().getBillingMgr().updateColumn("INVOICEHEADER","EMAILSTATUS",ih.getID(),1,4);
                if(sendPDFByFax)ProxyAppServer.getInstance().getBillingMgr().updateColumn("INVOICEHEADER","FAXSTATUS",ih.getID(),1,4);
            }
        }
        
    }    
    
  }

  /**
   * Prints one or more direct invoices at once.
   * @param ascending sort oder
   * @param passNumbers true if invoices holds invoice numbers,
   *                    false if it holds invoice headers
   */
  public void printDirectInvoiceRpt(ReportEngineNew ren, ArrayList invoices, String languageCode, boolean ascending,
                                    boolean passNumbers) throws Exception{
    
    // Delegates without customer copies.
    printDirectInvoiceRpt(ren, invoices, languageCode, ascending, passNumbers, false);
    
  }

  public void printDirectInvoiceRptImprov(ReportEngineNew ren, ArrayList invoices, String languageCode, boolean ascending,
                                    boolean passNumbers, boolean useInvoiceCopies) throws Exception
  {             
    // Single-run mode, without the audit module and without appendixes.
    printDirectInvoiceRptImprov(ren, invoices, languageCode, ascending, passNumbers, useInvoiceCopies, false, false); 
  }
    
  public void printDirectInvoiceRptImprov(ReportEngineNew ren, ArrayList invoices, String languageCode, boolean ascending,
                                          boolean passNumbers, boolean useInvoiceCopiesCustLevel, boolean hasModuleCUSTOMERAUDITREPORTS, boolean directInvoiceAppendixesToPrint) throws Exception
  {
    // Without appendixes all invoices go into one direct invoice run whose rows the billing
    // manager builds. With appendixes each invoice prints copy by copy, each copy followed by its
    // appendixes when the audit module flag is set.
    if (!directInvoiceAppendixesToPrint)
    {
      // all direct invoices in one report
      ren.setReportFileName(directInvoiceRPT);
      PrintingEngineManager.getInstance().setPrintConfiguration(ren, dlgPrintName, ABSSettings.getWorkstationSettings());
      ArrayList parameters = new ArrayList();

      InvoiceHeader invoiceHeader = null;

      if (PrintingEngineManager.getInstance().hasPrintConfiguration(dlgPrintName, ren.getReportFileName(),
          ABSSettings.getWorkstationSettings()) != null
          && !CustomerCode.AMM.getCode().equalsIgnoreCase(companyShortName))
      {
        // With a stored configuration, except for AMM, the configuration's number of copies is
        // passed to the row builder as well.
        parameters = ProxyAppServer.getInstance().getBillingMgr().paramReportsPrintDirectInvoice(invoices,
                                         passNumbers, useInvoiceCopiesCustLevel,
                                         ABSSettings.getFormPrintConfiguration().getNumberOfCopies());            
      }
      else
      {
        parameters = ProxyAppServer.getInstance().getBillingMgr().paramReportsPrintDirectInvoice(invoices,
                                         passNumbers, useInvoiceCopiesCustLevel);            
      }
        
      long reportRunID = -1;
      try
      {
          reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
      }
      catch (Exception e)
      {
          ExceptionHandler.handle(e);
      }
        
      ren.setParameter("{?PARAM_REPORT_RUN_ID}",String.valueOf(reportRunID));
      ren.setParameter("{?PARAM_ASCENDING}", String.valueOf(ascending));
      ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);

      ren.setDialogCode(dlgPrintName);
      if (operation == EXPORT)
      {
        if (invoices != null && invoices.size() > 0)
        {
            if (!passNumbers)
            {
                // the last invoice is used for the export info
                invoiceHeader = (InvoiceHeader)invoices.get(invoices.size()-1);
            }
            else
            {
              Long invNr = (Long)invoices.get(invoices.size()-1);
              if (invNr != null)
              {
                invoiceHeader = new InvoiceHeader();                             
                invoiceHeader.setInvoiceNumber(invNr.longValue());
              }
            }
        }                 
        if(invoiceHeader != null)
        {  
           invoiceHeader = ProxyAppServer.getInstance().getBillingMgr().getInvoiceHeaderByNumber(invoiceHeader.getInvoiceNumber());            
           exportReport(ren, invoiceHeader);   
        }
      }
      else
      if (PrintingEngineManager.getInstance().hasPrintConfiguration(dlgPrintName, ren.getReportFileName(),
                  ABSSettings.getWorkstationSettings()) != null) 
                  PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(),
                                  0, dlgPrintName, true,
                                  useInvoiceCopiesCustLevel ? 1 : 0, ABSSettings.getWorkstationSettings());
      else
      { 
         // The engine gets 1 copy when the customer level counts and 0 otherwise.
         ren.setNoOfCopies(useInvoiceCopiesCustLevel ? 1 : 0);
         doPrint(ren); // invoice 
      }     
    }
    else
    {
        // each direct invoice copy is printed on its own, followed by its appendixes
        if (invoices != null && invoices.size() > 0)
        {
            InvoiceHeader invoiceHeader = null;
            Customer custForPrint = null;
            Iterator it = invoices.iterator();
            while (it.hasNext())
            {
                // With passNumbers the entry is a Long invoice number; null entries are skipped
                // and the header is reloaded by number.
                if (!passNumbers)
                {
                  invoiceHeader = (InvoiceHeader)it.next();
                }
                else
                {
                     Long invNr = (Long)it.next();
                     if (invNr == null) continue;
                     invoiceHeader = new InvoiceHeader();            
                     invoiceHeader.setInvoiceNumber(invNr.longValue());
                     invoiceHeader = ProxyAppServer.getInstance().getBillingMgr().getInvoiceHeaderByNumber(invoiceHeader.getInvoiceNumber());
                }

                custForPrint = getCustomerInfoForPrint(invoiceHeader);

                // A customer copy count of 0 skips the invoice. Without the customer level the
                // count is forced to 1 on the cached Customer, which stays cached for later calls
                // with the same header ID.
                if(custForPrint.getInvoiceCopies() == 0)
                    continue;
                int copyNumber = 0;
                if(!useInvoiceCopiesCustLevel)
                  custForPrint.setInvoiceCopies(1);
                int printCicle =1;
                while(printCicle <= custForPrint.getInvoiceCopies()){
                  ren.setReportFileName(directInvoiceRPT);
                  PrintingEngineManager.getInstance().setPrintConfiguration(ren, dlgPrintName, ABSSettings.getWorkstationSettings());

                  ArrayList onlyOneInvoiceOnce = new ArrayList();
                  onlyOneInvoiceOnce.add(invoiceHeader);
                  ArrayList parameters = ProxyAppServer.getInstance().getBillingMgr().paramReportsPrintDirectInvoice(onlyOneInvoiceOnce,
                                                   false, false);
                  
                  // The rows are built for one copy, and only the first row receives this pass's
                  // copy number 0, 1, 2 and so on.
                  if(parameters.size() > 0 )
                    ((ReportParam)parameters.get(0)).setCopyNumber(copyNumber);
                    
                  long reportRunID = -1;
                  try
                  {
                      reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
                  }
                  catch (Exception e)
                  {
                      ExceptionHandler.handle(e);
                  }
                    
                  ren.setParameter("{?PARAM_REPORT_RUN_ID}",String.valueOf(reportRunID));                  
                  ren.setParameter("{?PARAM_ASCENDING}", String.valueOf(ascending));
                  ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
    
                  int defaultOperationApp = operation;
                  if (operation == EXPORT)
                  {
                    // Same last-entry fallback as the single-run path, used only when the current
                    // header is null.
                    if (invoiceHeader == null && invoices.size() > 0)
                    {
                        if (!passNumbers)
                        {
                            // the last invoice is used for the export info
                            invoiceHeader = (InvoiceHeader)invoices.get(invoices.size()-1);
                        }
                        else
                        {
                          Long invNr = (Long)invoices.get(invoices.size()-1);
                          if (invNr != null)
                          {
                            invoiceHeader = new InvoiceHeader();                             
                            invoiceHeader.setInvoiceNumber(invNr.longValue());
                          }
                        }
                    }                 
                    if(invoiceHeader != null)
                         {  
                           invoiceHeader = ProxyAppServer.getInstance().getBillingMgr().getInvoiceHeaderByNumber(invoiceHeader.getInvoiceNumber());            
                           exportReport(ren, invoiceHeader);
                         }
                  }
                  else
                  if (PrintingEngineManager.getInstance().hasPrintConfiguration(dlgPrintName, ren.getReportFileName(),
                              ABSSettings.getWorkstationSettings()) != null) 
                  {
                      FormPrintConfiguration fpc = ABSSettings.getFormPrintConfiguration();
                      // With a stored configuration, the form's preview flag also decides the mode
                      // used for the appendixes below.
                      defaultOperationApp = fpc.isPreview() ? PREVIEW : PRINT;
                      
                      PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(),
                                      0, dlgPrintName, true,
                                      useInvoiceCopiesCustLevel ? 1 : 0, ABSSettings.getWorkstationSettings());
                  }
                  else
                  {
                     ren.setNoOfCopies(useInvoiceCopiesCustLevel ? 1 : 0);
                     doPrint(ren); 
                  }                
                  
                  if(hasModuleCUSTOMERAUDITREPORTS){
                    try
                    {
                      if (invoiceHeader != null)
                      {
                        invoiceHeader = ProxyAppServer.getInstance().getBillingMgr().getInvoiceHeaderByNumber(invoiceHeader.getInvoiceNumber());
                      }
                        
                      // The header is reloaded by number before its appendixes are fetched, so
                      // they reflect its current state.
                      ArrayList appendixes = ProxyAppServer.getInstance().getBillingMgr().getAppendixesToPrintForInvoice(invoiceHeader.getID(),true,false,true);                    
                      Iterator apIt = appendixes.iterator();
                      int operationApp = defaultOperationApp;                          
                      
                      //check if printing or previewing on the appendix form we are using
                      //in case there is printer and so the form is set no preview
                      if (PrintingEngineManager.getInstance().hasPrintConfiguration(dlgPrintName, "Appendixes.rpt",
                            ABSSettings.getWorkstationSettings()) != null)
                      {
                          FormPrintConfiguration fpc = ABSSettings.getFormPrintConfiguration();
                          if(fpc != null)
                              operationApp = fpc.isPreview() ? PREVIEW : PRINT;
                      }
                      
                      PrintAppendixesReports par = new PrintAppendixesReports(languageCode, -1, operationApp);
                      while(apIt.hasNext())
                      {
                          InvoiceAppendix ia = (InvoiceAppendix) apIt.next();
                          par.doPrintAppendix(invoiceHeader, ia, false);
                      }
                                          
                    }
                    catch (Exception e)
                    {
                        ExceptionHandler.handle(e);
                    }  
                  }
                  printCicle++;
                  copyNumber++;
                }//end while
            }
        }

    }
  }

  /**
   * One run with one row per invoice number. The copy count comes from the engine when a
   * configuration exists (not for AMM), else from the customer when useInvoiceCopies is set, else
   * 0.
   */
  public void printDirectInvoiceRpt(ReportEngineNew ren, ArrayList invoices, String languageCode, boolean ascending,
                                    boolean passNumbers, boolean useInvoiceCopies) throws Exception
  {
    ren.setReportFileName(directInvoiceRPT);
    PrintingEngineManager.getInstance().setPrintConfiguration(ren, dlgPrintName, ABSSettings.getWorkstationSettings());
    ArrayList parameters = new ArrayList();        
   
    ReportParam rp = null;
    Iterator it = invoices.iterator();
    InvoiceHeader invoiceHeader = null;
    while (it.hasNext())
    {
      invoiceHeader = null;
      if (!passNumbers)
         invoiceHeader = (InvoiceHeader)it.next();
      else
      {
          Long invNr = (Long)it.next();
          if (invNr == null) continue;
          invoiceHeader = new InvoiceHeader();            
          invoiceHeader.setInvoiceNumber(invNr.longValue());
      }
      if (invoiceHeader != null)
      {
          int invoiceCopies = 0;
          invoiceHeader = ProxyAppServer.getInstance().getBillingMgr().getInvoiceHeaderByNumber(invoiceHeader.getInvoiceNumber());
          Customer cust = invoiceHeader.getCustomer();
          cust = getCustomerInfoForPrint(invoiceHeader);
          
          if (PrintingEngineManager.getInstance().hasPrintConfiguration(dlgPrintName, ren.getReportFileName(),
                ABSSettings.getWorkstationSettings()) != null && !CustomerCode.AMM.getCode().equalsIgnoreCase(companyShortName)) 
                invoiceCopies = ren.getNoOfCopies();
          else
                invoiceCopies = useInvoiceCopies ? cust.getInvoiceCopies() : 0;          
          
          rp = new ReportParam(invoiceHeader.getInvoiceNumber(), 0);                
          if (   CustomerCode.HUE.getCode().equalsIgnoreCase(companyShortName)
              || CustomerCode.SWL.getCode().equalsIgnoreCase(companyShortName)
              || CustomerCode.WMU.getCode().equalsIgnoreCase(companyShortName)
              || CustomerCode.AMM.getCode().equalsIgnoreCase(companyShortName)) 
          {
              if(cust != null){
                ArrayList amnts = getFinancialAmounts(cust.getID());
                double amt00 = ((Double)amnts.get(0)).doubleValue();
                double amt30 = ((Double)amnts.get(1)).doubleValue();
                double amt60 = ((Double)amnts.get(2)).doubleValue();
                double amt90 = ((Double)amnts.get(3)).doubleValue();
                rp.setNumber3Value(amt30);
                rp.setNumber5Value(amt60);
                rp.setNumber6Value(amt90);
                rp.setNumber7Value(amt00);
              }
          }   
          parameters.add(rp);
        
          // Extra copies are copies of the base row, so the amounts carry over with copy numbers 1
          // to n-1. Example: 3 gives copy numbers 0, 1 and 2; a count of 0 or 1 keeps only the
          // base row.
          if(invoiceCopies > 1){
            for(int k = 1; k < invoiceCopies;k++){
              ReportParam rpCopy = (ReportParam)rp.makeCopy();
              rpCopy.setCopyNumber(k);
              parameters.add(rpCopy);
            }
          }
      }
    }
    
    long reportRunID = -1;
    try
    {
        reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
    }
    catch (Exception e)
    {
        ExceptionHandler.handle(e);
    }
    
    ren.setParameter("{?PARAM_REPORT_RUN_ID}",String.valueOf(reportRunID));    
    ren.setParameter("{?PARAM_ASCENDING}", String.valueOf(ascending));
    ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);

    // The export is tagged with the last header processed, and only its EMAILSTATUS is updated
    // when a file name comes back.
    if (operation == EXPORT)
    {
        ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(invoiceHeader.getInvoiceNumber(), 1, invoiceHeader.getDebtor().getNumber()));
        String fileName = exportReport(ren);
        if (fileName != null)
          ProxyAppServer.getInstance().getBillingMgr().updateColumn("INVOICEHEADER","EMAILSTATUS",invoiceHeader.getID(),1,4);
    }
    else
    if (PrintingEngineManager.getInstance().hasPrintConfiguration(dlgPrintName, ren.getReportFileName(),
                  ABSSettings.getWorkstationSettings()) != null) 
            PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(),
                                0, dlgPrintName, true, useInvoiceCopies ? 1 : 0, ABSSettings.getWorkstationSettings());
    else
        doPrint(ren); // print copies        
  }
  /**
   * Returns four aging amounts for a customer ID: current, 30, 60, and 90 plus 120 combined.
   * Example: 100 at 90 days and 50 at 120 give 150 at index 3. It selects open items not belonging
   * to a consolidated child, by customer or, for pay-by customers, by debtor or pay-by customer.
   * On failure the default DTO's values are used.
   */
  private ArrayList getFinancialAmounts(long debtorID){
    ArrayList arr = new ArrayList(4);
    ARAgingControlDTO arAgingControlDTO = new ARAgingControlDTO();
    
    try
    {   
      SelectionCriteria   sc1 = new SelectionCriteria();
      sc1.addCondition("open", 1, "null", 9);
      sc1.addCondition("not_child_consolid", 1, "null", 9);
      Customer cust = (Customer) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(debtorID, Customer.class);
      CustomerBillingInfo cbi = cust.getCustomerBillingInfo();
      if (cbi == null || cbi.getPayByCustomerType() == 0)
        sc1.addCondition("customer", 1, Long.valueOf(debtorID), 9);
      else
        sc1.addCondition("debtorOrPayByCust", 1, Long.valueOf(debtorID), 9);
          
      arAgingControlDTO = ProxyAppServer.getInstance().getBillingMgr().getFinancialAggingInformation(sc1);
    }
    catch (Exception ex)
    {
      ExceptionHandler.handleWithLogOnly(ex, "Error Printing Direct Invoice");
    }
    arr.add(0, new Double(arAgingControlDTO.getAmountCurrent()));
    arr.add(1, new Double(arAgingControlDTO.getAmount30()));
    arr.add(2, new Double(arAgingControlDTO.getAmount60()));
    arr.add(3, new Double(arAgingControlDTO.getAmount90() + arAgingControlDTO.getAmount120()));
    return arr;
  }

  public boolean printInvoice(ReportEngineNew ren, int whatToPrint, ArrayList invoices, Language language, JFrame parentFrame)throws Exception{
    // Delegates with invoice copies disabled.
    return printInvoice(ren, whatToPrint, invoices, language, parentFrame, false);
  }

  /**
   * The work goes to a fresh instance whose mode is EXPORT when this one exports, otherwise
   * PREVIEW, or PRINT when Invoice.rpt has a non-preview configuration for this dialog. This
   * instance's own operation is left unchanged. Returns false only when exporting with ASCII
   * printing on.
   */
  public boolean printInvoice(ReportEngineNew ren, int whatToPrint, ArrayList invoices, Language language, JFrame parentFrame, boolean enableUseOfInvoiceCopies)throws Exception{
     boolean export = (this.operation == PrintInvoiceReportNew.EXPORT);
     int preview = PrintInvoiceReportNew.PREVIEW;
     FormPrintConfiguration fpc = null;
     //in this method we test if we are making print preview
     if((fpc = PrintingEngineManager.getInstance().hasPrintConfiguration(dlgPrintName, "Invoice.rpt",
                        ABSSettings.getWorkstationSettings())) != null && !fpc.isPreview())
          preview = PrintInvoiceReportNew.PRINT;

    if (whatToPrint == PRINT_DIRECT_US)
    {
       boolean exportToASCII = false;                 
       try
       {
            exportToASCII = ProxyAppServer.getInstance().getBooleanSettingValue(
            "ASCIIPRINTDIRECTINVOICE");
       }
       catch (Exception ex)
       {
            exportToASCII = false;
            ExceptionHandler.handleWithLogOnly(ex, res.getString("msgError"));
       }

       if ( export && exportToASCII )
           return false;
       
       // ASCII printing sends the invoice IDs to the server on a background thread: several
       // invoices use the progress thread, a single one the message thread.
       if (exportToASCII)
       {
           ArrayList myList = new ArrayList();        
           Iterator it = invoices.iterator();
           while (it.hasNext())
           {
               InvoiceHeader invoiceHeader = (InvoiceHeader) it.next();
               if (invoiceHeader != null)
               {
                  myList.add(Long.valueOf(invoiceHeader.getID()));
               }
           }
                      
           try
           {
                if(myList.size() > 1)
                  new MyPrintInvoicesThread(myList, true).start();
                else
                  new MyPrintThread(myList, true, parentFrame).start();
           }
           catch (Exception e)
           {
               ExceptionHandler.handle(e);
           }
       }
       else            
         new PrintInvoiceReportNew(dlgPrintName, export ? EXPORT : preview).printDirectInvoiceRpt(ren, invoices, language.getCode(), true, false, enableUseOfInvoiceCopies);
    }
    else if (whatToPrint == PRINT_NOTDIRECT)
       new PrintInvoiceReportNew(dlgPrintName, export ? EXPORT : preview).printInvoiceRpt(ren, invoices, language.getCode(), true, enableUseOfInvoiceCopies ? 0 : -1);
    else if (whatToPrint == PRINT_DIRECT_EU)
         new PrintInvoiceReportNew(dlgPrintName, export ? EXPORT : preview).printDirectInvoiceEURpt(ren, invoices, language.getCode(), true, enableUseOfInvoiceCopies);
    else
       new PrintInvoiceReportNew(dlgPrintName, export ? EXPORT : preview).printConsolidatedInvoiceRpt(ren, invoices, language.getCode(), enableUseOfInvoiceCopies);   
    
    return true;
  }
  
  /**
   * One Invoice.rpt run for all invoices, one row each and no extra copies, in the current
   * language when it translates descriptions, else the plant's language reloaded by ID. An EXPORT
   * instance has no export branch here. Errors are handled inside and never thrown.
   */
  public void printInvoiceRpt_Fast(ReportEngineNew ren, ArrayList invoices, boolean sortOnCustomer, boolean mentionReprint) {
    
      if(invoices == null || invoices.size() == 0)
      return;      
      
    try
    {
        String languageCode = ABSSettings.getCurrentLanguage().getCode();
        Language language = null;
        if(ABSSettings.getCurrentLanguage().isTranslateDescription())
                language = ABSSettings.getCurrentLanguage();
        else
                language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();     
        
        // reload the language to get its translated language code
        try
        {
            language = (Language)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
        }
        catch (Exception ex)
        {
            ExceptionHandler.handle(ex);
        }
        languageCode = language.getCode();
        

        ren.setReportFileName(invoiceRPT);
        
        ArrayList parameters = new ArrayList();

        InvoiceHeader invoiceHeader = null;
            
        Iterator it = invoices.iterator();
          
        while (it.hasNext())
        {
            invoiceHeader = (InvoiceHeader) it.next();
            
            ReportParam rp = new ReportParam(invoiceHeader.getID());
            parameters.add(rp);
        }
        
        long reportRunID = -1;
        try
        {
            reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
        }
        catch (Exception e)
        {
            ExceptionHandler.handle(e);
        }

        ren.setParameter("{?PARAM_REPORT_RUN_ID}",String.valueOf(reportRunID));        
        
        ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
        ren.setParameter("{?PARAM_SORT_ON_CUSTOMER}", String.valueOf(sortOnCustomer));
        
        if(isHPL())
            ren.setParameter("{?PARAM_MENTION_COPY}", String.valueOf(mentionReprint));

        if (PrintingEngineManager.getInstance().hasPrintConfiguration(dlgPrintName, invoiceRPT,
              ABSSettings.getWorkstationSettings()) != null)
                PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(),
                                      0, dlgPrintName, true, 1, ABSSettings.getWorkstationSettings());
        else
                doPrint(ren); 

    }
    catch (Exception e)
    {
        ExceptionHandler.handle(e);
    }
  }

    void printAcceptGiro(ReportEngineNew ren, long payByCustID, Date minInvoiceDate,
                          Date maxInvoiceDate) throws Exception
    {
        ren.setReportFileName(acceptGiroRPT);

        // String.valueOf on a java.sql.Date gives the yyyy-mm-dd form, and a null date gives the
        // text null.
        ren.setParameter("{?PARAM_FROM_INVOICEDATE}", String.valueOf(minInvoiceDate));
        ren.setParameter("{?PARAM_TO_INVOICEDATE}", String.valueOf(maxInvoiceDate));
        ren.setParameter("{?PARAM_PAYBYCUSTOMER_ID}", String.valueOf(payByCustID));

        PrintingEngineManager.getInstance().setPrintConfiguration(ren, dlgPrintName, ABSSettings.getWorkstationSettings());

        // In EXPORT mode only the parameters and configuration are set; nothing is printed or
        // exported.
        if (operation != EXPORT)
        {
            // the print configuration is looked up by report name only,
            // with 'null' as the dialog name
            if (PrintingEngineManager.getInstance().hasPrintConfiguration(null,
                ren.getReportFileName(), ABSSettings.getWorkstationSettings()) != null)
            {
                PrintingEngineManager.getInstance().doPrintConfigured(ren,
                    ren.getReportFileName(), 0, dlgPrintName, true,
                    ren.getNoOfCopies(), ABSSettings.getWorkstationSettings());
            }
            else
                doPrint(ren);
        }
    }
    
    /**
     * Background job that asks the billing manager to print the given invoice IDs under this
     * dialog, then clears the list and confirms on parentFrame, or shows an error dialog.
     */
    private class MyPrintThread extends Thread
    {
        
        private ArrayList myIDList;
        
        private boolean sortOrder;
            
        private JFrame parentFrame;
        
        MyPrintThread(ArrayList myIDList, boolean sortOrder, JFrame parentFrame) throws RemoteException
        {
            // A daemon thread does not keep the JVM running if the application exits first.
            this.setDaemon(true);
            this.myIDList = myIDList;
            this.sortOrder = sortOrder;
            this.parentFrame = parentFrame;
        }
        
        public void run()
        {
            try
            {
                ProxyAppServer.getInstance()
                        .getBillingMgr().printInvoices(null, myIDList, sortOrder, true, dlgPrintName);
                myIDList.clear();
                JOptionPane.showMessageDialog(parentFrame, PrintInvoiceReportNew.this.res
                        .getString("msgDirectInvoicePrintJob"), "", JOptionPane.INFORMATION_MESSAGE);
            }
            catch (Exception e)
            {
                ExceptionHandler.handleWithDialog(e, PrintInvoiceReportNew.this.res.
                        getString("msgDirectInvoicePrintErr"), parentFrame);
            }
        }
    }
    
    /**
     * Background job for several invoices whose progress is shown in a dialog fed through a
     * callback object. Cancellation ends the dialog, disposing it if ending fails; other errors
     * dispose it and show an error dialog.
     */
    private class MyPrintInvoicesThread extends Thread implements ABSProcessListener
    {
        
        private ArrayList myIDList;
        
        private boolean sortOrder;
        
        private JGenerationProgress progressDlg;
        
        MyPrintInvoicesThread(ArrayList myIDList, boolean sortOrder) throws RemoteException
        {
            this.myIDList = myIDList;
            this.sortOrder = sortOrder;
            
            progressDlg = new JGenerationProgress(PrintInvoiceReportNew.this.res
                    .getString("titlePrintingInvoices"), false, true, true);
            progressDlg.setSize(600,300);
            progressDlg.setVisible(true);
            progressDlg.addABSProcessListener(this);
               
            // The callback object is named from this thread's hash code; run passes it to
            // printInvoices so the server can report progress to the dialog.
            CallbackObject callbackObj = new CallbackObject(hashCode() + "");
            progressDlg.setCallbackObject(callbackObj);

            CallbackThread callbackThread = new CallbackThread(progressDlg, callbackObj);
            callbackThread.start();            
        }
        
        /**
         * Required by ABSProcessListener; both callbacks do nothing here.
         */
        public void processFinished()
        {
            
        }
        
        public void processStarted()
        {
            
        }
        
        public void run()
        {
            try
            {
                ProxyAppServer.getInstance().getBillingMgr().printInvoices(progressDlg.getCallbackObject(), myIDList, this.sortOrder, true);
                myIDList.clear();
            }
            catch (ProcessCancelledException pce)
            {
                try
                {
                    progressDlg.endProcess();
                }
                catch (Exception e)
                {  
                    progressDlg.dispose();
                }                    
            }
            catch (Exception ex)
            {
                progressDlg.dispose();
                ExceptionHandler.handleWithDialog(ex,PrintInvoiceReportNew.this.res.getString("msgDirectInvoicePrintErr"));
            }
        }       
    }
}
