package obvatia.forms.billing;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CustomerCode;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * class to print (preview) statements on screen, or directly send to printer
 */
public class PrintStatementReport
{

 public static final String statementRPT = "Statement.rpt";
 public static final String testStatementRPT = "TestStatement.rpt";

 /**
  * Defaults to 1, which is PREVIEW. The constructor overwrites it. Only PREVIEW and PRINT cause
  * any output in doPrint.
  */
 private int operation = PREVIEW;
 /**
  * Stays 0 if the setting cannot be read. Zero falls into the due-date aging branch.
  */
 private int arAggingMethod;

 /** indicates preview */
 public static final int PREVIEW = 1;
 /** indicates printing */
 public static final int PRINT = 2;

 /**
  * Kept empty when the lookup fails, which turns off the HUE/WMU last-payment data.
  */
 private String companyShortName = "";
 
 private ARTransaction lastPaymentOld = null;
 /**
  * -1 means no debtor has been cached yet.
  */
 private long lastDebtorOld = -1;

 private String dlgName; // name of the dialog -> needed to give through constructor to PrintingEngineManager

 /** Creates a new instance of PrintStatementReport */
 public PrintStatementReport(String pDlgName, int pOperation)
 {
  operation = pOperation;
  try
  {
   // This is compared with the customer codes to turn on the last-payment fields for HUE and WMU.
   companyShortName = ProxyAppServer.getInstance().getConfigurationMgr().getCompanyShortName();
  }
  catch(Exception ex)
  {ExceptionHandler.handle(ex); companyShortName = "";}
  dlgName = pDlgName;
  //get aging method
  try
  {
   arAggingMethod = ProxyAppServer.getInstance().getIntegerSettingValue("ARAGINGMETHOD");
  }
  catch(Exception ex)
  {
   ExceptionHandler.handle(ex);
  }
 }
 
 public boolean isHUE()
 {
  return (CustomerCode.HUE.getCode().equalsIgnoreCase(companyShortName));
 }
 
 public boolean isWMU()
 {
  return (CustomerCode.WMU.getCode().equalsIgnoreCase(companyShortName));
 }

 private void doPrint(ReportEngineNew ren)
 {
  try
  {
   // Any operation other than PREVIEW or PRINT does nothing here.
   switch (operation)
   {
    case PREVIEW:
     PrintingEngineManager.getInstance().printPreview(ren);
     break;

    case PRINT:
     // Sends the report to the printer configured for this workstation.
     PrintingEngineManager.getInstance().doPrintConfigured(ren,ren.getReportFileName(),0,dlgName,true,0, ABSSettings.getWorkstationSettings());
     break;
   }
  }
  catch(Exception ex)
  {ExceptionHandler.handle(ex);}
 }

 /**
  * print statements with statementCopies property from custBillInfo
  * @param statements ArrayList Long of statements to print
  */
 public void printStatements(ArrayList statements, int sortOn)
 {
  try
  {
   ReportEngineNew ren = new ReportEngineNew(statementRPT);
   ArrayList parameters = new ArrayList();

   ReportParam rp = null;
   for(Iterator it=statements.iterator();it.hasNext();)
   {
    Long stNo = (Long)it.next();
    InvoiceHeader ih = null;
    // copies stays 1 when the lookup fails or the stored count is below 1. At least one copy is
    // always printed.
    int copies = 1;
    try
    {
     ih = (InvoiceHeader)ProxyAppServer.getInstance().getBillingMgr().getStatementInfoForExport(stNo.longValue());
     copies = ih.getDebtor().getCustomerBillingInfo().getStatementCopies();
     if(copies < 1)
      copies = 1;
    }
    catch(Exception ex)
    {ExceptionHandler.handle(ex);}
//HUE && WMU

    String remitt = "";
	double lastAmt = 0;
	Date lastARDate = null;    

    if(CustomerCode.HUE.getCode().equalsIgnoreCase(companyShortName) || CustomerCode.WMU.getCode().equalsIgnoreCase(companyShortName))
    {

     // ih is null here if the statement lookup above threw, so the dereference fails. That ends
     // the whole batch in the outer catch.
     ArrayList finData = getLastPaymentInfo(ih.getDebtor().getID());

     if(finData != null)
     {
      if( finData.size()==3)
      {
       lastAmt = ((Double) finData.get(0)).doubleValue();
       remitt = (String)finData.get(1);
       lastARDate = (Date)finData.get(2);
      }
     }
    }

    // Each copy adds its own parameter row with its copy number, starting at 0. All statements and
    // copies go into a single report run.
    for(int k=0;k<copies;k++)
    {
     // Aging method 1 uses an empty ReportParam. Method 2 takes its aging dates from the
     // statement's invoice date. Any other value takes them from the aging due date the billing
     // manager returns for this statement.
     if(arAggingMethod == 1)
      rp = new ReportParam();
     else if(arAggingMethod == 2)
      rp = ABSUtil.fillDateValuesForAggingMethodPerMonth(ih.getInvoiceDate(),arAggingMethod,true);
     else  //older invoice due date included
     {
      Date dueDate = ABSUtil.fromLongToDate(ProxyAppServer.getInstance().getBillingMgr().getARAgingDueDate(ih.getID()));
      rp = ABSUtil.fillDateValuesForAggingMethodPerMonth(dueDate,arAggingMethod,true);
     }
     // The report reads the statement number, last payment amount, remit identification and last
     // payment date from these fields.
     rp.setNumberValue(stNo.longValue());
     rp.setCopyNumber(k);
     rp.setNumber3Value(lastAmt);
     rp.setStringValue(remitt);
     rp.setDateValue5(lastARDate);
     parameters.add(rp);
    }
   }
   // All the rows are stored on the server under a single run ID. The report reads its
   // per-statement values through PARAM_REPORT_RUN_ID.
   long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);

   ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
   ren.setParameter("{?PARAM_SORT_ON}",String.valueOf(sortOn));

   doPrint(ren);
  }
  catch(Exception ex)
  {ExceptionHandler.handle(ex);}
 }

 /**
  * print test statements for the given customer and chain code range
  * @param cutOffDate test statement cutoff date
  * @param statementDate date used as statement date
  * @param frequency frequency id
  * @param includeZero include zero amounts
  */
 public void printTestStatements(Date cutOffDate, Date statementDate, long minCustomer,long maxCustomer, long frequency,boolean includeZero, String minChainCode, String maxChainCode, long layoutID, long defaultBUId)
 {

   try
  {
   ReportEngineNew ren = new ReportEngineNew(testStatementRPT);

   // The dates are passed in the String.valueOf form of java.sql.Date, which is yyyy-mm-dd, or
   // "null" when the date is absent.
   ren.setParameter("{?PARAM_CUTOFFDATE}", String.valueOf(cutOffDate));
   ren.setParameter("{?PARAM_STATEMENTDATE}", String.valueOf(statementDate));



   // A null chain-code range is widened to run from a space up to "ZZZZZZ".
   ren.setParameter("{?PARAM_MIN_CHAINCODE}", String.valueOf(minChainCode==null ? " ":minChainCode));
   ren.setParameter("{?PARAM_MAX_CHAINCODE}", String.valueOf(maxChainCode==null ? "ZZZZZZ" : maxChainCode));
   ren.setParameter("{?PARAM_MIN_CUSTOMERNR}", String.valueOf(minCustomer));
   ren.setParameter("{?PARAM_MAX_CUSTOMERNR}",String.valueOf(maxCustomer));
   ren.setParameter("{?PARAM_FREQUENCY_ID}", String.valueOf(frequency));
   ren.setParameter("{?PARAM_LAYOUT_ID}", String.valueOf(layoutID));
   ren.setParameter("{?PARAM_INCLUDEZEROAMT}", String.valueOf(includeZero));
   ren.setParameter("{?PARAM_BUSINESSUNIT_ID}", String.valueOf(defaultBUId));


   // Test statements always go to the configured printer, even when operation is PREVIEW.
   PrintingEngineManager.getInstance().doPrintConfigured(ren,ren.getReportFileName(),0,dlgName,true,0, ABSSettings.getWorkstationSettings());
    }
  catch(Exception ex)
  {ExceptionHandler.handle(ex);}
 }


 public void printStatements(ReportEngineNew ren, ArrayList statements, int sortOn, boolean attachInvoices)
 {
  // With attachments, each statement prints as its own report, followed right away by its
  // invoices. This keeps the pages together in the output. Null entries in the list are skipped.
  if(attachInvoices) //per statement first statement then due to invoices
  {
   for(Iterator it=statements.iterator();it.hasNext();)
   {
    Long stNo = (Long)it.next();
    if(stNo == null)
     continue;
    printStatement(stNo.longValue(), sortOn);
    attachAndPrintInvoices(ren,stNo.longValue(),PrintStatementReport.PRINT);
   }
  }
  else
   printStatements(statements, sortOn);
 }

 
 
 /**
  * prints one statement, so that its invoices can be printed right behind it
  * @param statementNr long
  * @param sortOn int
  */
 private void printStatement(long statementNr, int sortOn)
 {
  try
  {
   ReportEngineNew ren = new ReportEngineNew(statementRPT);
   String remitt = "";
   double lastAmt = 0;
   Date lastARDate = null;   
	
   if(CustomerCode.HUE.getCode().equalsIgnoreCase(companyShortName) || CustomerCode.WMU.getCode().equalsIgnoreCase(companyShortName))
   {
    // This looks the statement up a second time so it can find the debtor, in addition to the
    // lookup below.
    ArrayList finData = getLastPaymentInfoFromNr(statementNr);

    if(finData != null)
    {
     if( finData.size()==3)
     {
		 lastAmt = ((Double) finData.get(0)).doubleValue();
		 remitt = (String)finData.get(1);
		 lastARDate = (Date)finData.get(2);
     }
    }
   }

   ArrayList parameters = new ArrayList();
   // If the lookup fails, the default InvoiceHeader is kept, and the aging-date branches below
   // read it instead.
   InvoiceHeader ih = new InvoiceHeader();
   try
   {
    ih = (InvoiceHeader)ProxyAppServer.getInstance().getBillingMgr().getStatementInfoForExport(statementNr);
   }
   catch(Exception ex)
   {ExceptionHandler.handle(ex);}
   ReportParam rp = null;
   if(arAggingMethod == 1)
    rp = new ReportParam();
   else if(arAggingMethod == 2)
    rp = ABSUtil.fillDateValuesForAggingMethodPerMonth(ih.getInvoiceDate(),arAggingMethod,true);
   else  //older invoice due date included
   {
    Date dueDate = ABSUtil.fromLongToDate(ProxyAppServer.getInstance().getBillingMgr().getARAgingDueDate(ih.getID()));
    rp = ABSUtil.fillDateValuesForAggingMethodPerMonth(dueDate,arAggingMethod,true);
   }

   rp.setNumberValue(statementNr);
   rp.setCopyNumber(0);
   rp.setNumber3Value(lastAmt);
   rp.setStringValue(remitt);
   rp.setDateValue5(lastARDate);
   parameters.add(rp);


   long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);

   ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
   ren.setParameter("{?PARAM_SORT_ON}",String.valueOf(sortOn));

   // This always prints, whatever the operation set in the constructor.
   PrintingEngineManager.getInstance().doPrintConfigured(ren,ren.getReportFileName(),0,dlgName,true,0, ABSSettings.getWorkstationSettings());
  }
  catch(Exception ex)
  {ExceptionHandler.handle(ex);}
 }

 public void printAttachedInvoices(ReportEngineNew ren, ArrayList statements)
 {
  printAttachedInvoices(ren, statements, null);
 }

 public void printAttachedInvoices(ReportEngineNew ren, ArrayList statements, ArrayList<Date> printStatementCutOffDateList)
 {
  try
  {
   ArrayList invoices = null;
   // The cutoff dates are converted to a list of longs before they go to the billing manager. The
   // three-argument overload that takes the date list passes it on as it is.
   invoices = ProxyAppServer.getInstance().getBillingMgr().getInvoicesToPrintForStatement(statements, ABSUtil.fromDateListToLongList(printStatementCutOffDateList));

   if((invoices != null) && (invoices.size() > 0))
   {
    // The invoice printer is given a preview flag worked out from operation, and the invoices are
    // printed as one batch.
    PrintInvoiceReportNew p = new PrintInvoiceReportNew(dlgName, (operation == PREVIEW));
    //print invoice rpt -> without statement attached rpt -> set debtorStatementID in call to true
    p.printDirectInvoiceRpt(ren, invoices,ABSSettings.getCurrentLanguage().getCode(), true, false);
   }
  }
  catch(Exception ex)
  {ExceptionHandler.handle(ex);}
 }

 /**
  * print invoice rpt's of statement
  * @param ren ReportEngineNew
  * @param statementNr long statement number
  * @param operation int PREVIEW,PRINT OR EXPORT
  */
 private void attachAndPrintInvoices(ReportEngineNew ren, long statementNr,int operation)
 {
  attachAndPrintInvoices(ren,statementNr, operation, null, false, false);
 }

 /**
  * print invoice rpt's of statement
  * @param ren ReportEngineNew
  * @param statementNr long statement number
  * @param operation int PREVIEW,PRINT OR EXPORT
  * @param pdfExportPath String -> path to export pdf, null if no export wanted
  * @param sendPDFByEmail boolean
  * @param sendPDFByFax boolean
  */
 private void attachAndPrintInvoices(ReportEngineNew ren, long statementNr,int operation, String pdfExportPath, boolean sendPDFByEmail, boolean sendPDFByFax)
 {
  attachAndPrintInvoices(ren,statementNr, operation, pdfExportPath, sendPDFByEmail, sendPDFByFax, null);
 }
 
 /**
  * print invoice rpt's of statement
  * @param ren ReportEngineNew
  * @param statementNr long statement number
  * @param operation int PREVIEW,PRINT OR EXPORT
  * @param pdfExportPath String -> path to export pdf, null if no export wanted
  * @param sendPDFByEmail boolean
  * @param sendPDFByFax boolean
  * @param printStatementCutOffDateList ArrayList Date of selected persisted cutoffs
  */
 private void attachAndPrintInvoices(ReportEngineNew ren, long statementNr,int operation, String pdfExportPath, boolean sendPDFByEmail, boolean sendPDFByFax, ArrayList printStatementCutOffDateList)
 {
  try
  {
   ArrayList invoices = null;
   ArrayList nr = new ArrayList();
   nr.add(Long.valueOf(statementNr));
   invoices = ProxyAppServer.getInstance().getBillingMgr().getInvoicesToPrintForStatement(nr, printStatementCutOffDateList);

   if((invoices != null) && (invoices.size() > 0))
   {
    // Each invoice is printed on its own, so it can be exported or sent for this statement.
    PrintInvoiceReportNew p = new PrintInvoiceReportNew(dlgName, operation);
    //print invoice rpt -> without statement attached rpt -> set debtorStatementID in call to true
    for(Iterator it = invoices.iterator();it.hasNext();)
    {
     InvoiceHeader h = (InvoiceHeader)it.next();
     p.printDirectInvoiceRptForStatement(ren, h,true, 1, pdfExportPath, sendPDFByEmail, sendPDFByFax);
    }
   }
  }
  catch(Exception ex)
  {ExceptionHandler.handle(ex);}
 }

  /**
   * executes only the PDF export of statements
   * <br>statements with attached invoices (if set) will also be exported as PDF
   * @param statements ArrayList Long of statements
   * @param sortOn int
   */
  public void exportStatementsAndAttachedInvoices(ArrayList statements, int sortOn)
  {
   exportStatementsAndAttachedInvoices(statements, sortOn, null, null);
  }

  /**
   * executes only the PDF export of statements
   * <br>statements with attached invoices (if set) will also be exported as PDF
   * @param statements ArrayList Long of statements
   * @param sortOn int
   * @param printInvoiceDate Date (not used)
   */
  public void exportStatementsAndAttachedInvoices(ArrayList statements, int sortOn, Date printInvoiceDate)
  {
   exportStatementsAndAttachedInvoices(statements, sortOn, printInvoiceDate, null);
  }
  
  /**
   * executes only the PDF export of statements
   * <br>statements with attached invoices (if set) will also be exported as PDF
   * @param statements ArrayList Long of statements
   * @param sortOn int
   * @param printInvoiceDate Date (not used)
   * @param progressDlg JGenerationProgress, may be null
   */
  public void exportStatementsAndAttachedInvoices(ArrayList statements, int sortOn, Date printInvoiceDate, JGenerationProgress progressDlg)
  {
   String pdfExportPath = null;
   try
   {
    pdfExportPath = (String)ProxyAppServer.getInstance().getSettingValue(ABSSettings.getCurrentBusinessUnit().getPlant(), "PDFEXPORTPATH");
   }
   catch(Exception e)
   {ExceptionHandler.handle(e); return;}

   try
   {
    // If the report server RMI port cannot be set, nothing is exported.
    if(!SendReports.setReportServerRMIport())
     return;

    ReportEngineNew ren = null;
    // The loop checks for a cancel before each statement. A null progressDlg means the loop runs
    // to the end of the list.
    for(Iterator it=statements.iterator();it.hasNext() && (progressDlg == null || !progressDlg.isProcessCancelled());)
    {
     ren = new ReportEngineNew(statementRPT);
     //for big statement printing -> the temp file must be created on the report server
     SendReports.setReportServerPDFExportPath(ren);

     Long stNo = (Long)it.next();
     boolean exportToPDF = false;
     boolean sendPDFByEmail = false;
     boolean sendPDFByFax = false;
     boolean attachInvoices = false;

     InvoiceHeader ih = null;

     try
     {
      ih = (InvoiceHeader)ProxyAppServer.getInstance().getBillingMgr().getStatementInfoForExport(stNo.longValue());
      sendPDFByEmail = ih.getDebtor().getCustomerBillingInfo().isSendStatementByEMail();
      sendPDFByFax = ih.getDebtor().getCustomerBillingInfo().isSendStatementByFax();
      attachInvoices = ih.getDebtor().getCustomerBillingInfo().isAttachInvoiceCopies();
     }
     catch(Exception billExc)
     {ExceptionHandler.handle(billExc); return;}

     String remitt = "";
	 double lastAmt = 0.0;
	 Date lastARDate = null;   
	    

	 if(CustomerCode.HUE.getCode().equalsIgnoreCase(companyShortName) || CustomerCode.WMU.getCode().equalsIgnoreCase(companyShortName))
	 {
	  ArrayList finData = getLastPaymentInfo(ih.getDebtor().getID());

	  if(finData != null)
	  {
	   if( finData.size()==3)
	   {
		lastAmt = ((Double) finData.get(0)).doubleValue();
		remitt = (String)finData.get(1);
		lastARDate = (Date) finData.get(2);
	   }
	  }
	 }

     ReportParam rp = null;
     if(arAggingMethod == 1)
      rp = new ReportParam();
     else if(arAggingMethod == 2)
      rp = ABSUtil.fillDateValuesForAggingMethodPerMonth(ih.getInvoiceDate(),arAggingMethod,true);
     else  //older invoice due date included
     {
      Date dueDate = ABSUtil.fromLongToDate(ProxyAppServer.getInstance().getBillingMgr().getARAgingDueDate(ih.getID()));
      rp = ABSUtil.fillDateValuesForAggingMethodPerMonth(dueDate,arAggingMethod,true);
     }
     rp.setNumberValue(stNo.longValue());
     rp.setCopyNumber(0);
     rp.setNumber3Value(lastAmt);
     rp.setStringValue(remitt);
     rp.setDateValue5(lastARDate);

   ArrayList parameters = new ArrayList();
   parameters.add(rp);

   long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);

     ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
     ren.setParameter("{?PARAM_SORT_ON}",String.valueOf(sortOn));

     // Only debtors who receive statements by e-mail or fax are exported. For the others, the
     // report engine is built but never run.
     exportToPDF = (sendPDFByEmail || sendPDFByFax);

     if(exportToPDF)
     {
      //set to hashmap in reportengine with invoice number + operation + debtorID
      ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(ih.getInvoiceNumber(),2,ih.getDebtor().getNumber()));
      // The export goes through the report server, and the file is written to the export path set
      // on ren above.
      PrintingEngineManager.getInstance().connectReportServer(); //export must be done through report server (big reports)
      String exportedFileName = PrintingEngineManager.getInstance().exportReportOnServer(ren,ABSSettings.getWorkstationSettings().getDescription(),false);

      // A null file name counts as a failed export. The status columns get 3 on failure and 1 on
      // success. The trailing 4 is passed the same way in both cases.
      if(exportedFileName != null)
      {
	    if(sendPDFByEmail)
	     ProxyAppServer.getInstance().getBillingMgr().updateColumn("INVOICEHEADER", "EMAILSTATUS", ih.getID(), 1, 4);   //!!!  confirm 1, error 3
	    if(sendPDFByFax)
	     ProxyAppServer.getInstance().getBillingMgr().updateColumn("INVOICEHEADER", "FAXSTATUS", ih.getID(), 1, 4);   //!!!  confirm 1, error 3
      }
      else
      {
	    if(sendPDFByEmail)
	     ProxyAppServer.getInstance().getBillingMgr().updateColumn("INVOICEHEADER", "EMAILSTATUS", ih.getID(), 3, 4);   //!!!  confirm 1, error 3
	    if(sendPDFByFax)
	     ProxyAppServer.getInstance().getBillingMgr().updateColumn("INVOICEHEADER", "FAXSTATUS", ih.getID(), 3, 4);   //!!!  confirm 1, error 3
      }
      if(progressDlg != null)
       progressDlg.setMessage("Export statement "+stNo+" to "+pdfExportPath);
     // Attached invoices are exported only when the statement itself was exported, using operation
     // 3 and the same send flags.
     if(attachInvoices)
        attachAndPrintInvoices(ren,stNo.longValue(),3,pdfExportPath, sendPDFByEmail, sendPDFByFax);
     }
     else if(progressDlg != null)
      progressDlg.setMessage("Statement "+stNo+" has not been exported...");


     if(progressDlg != null)
      progressDlg.incrementBar();
    }
   }
    catch(Exception ex)
    {ExceptionHandler.handle(ex);}
   }

 /**
  * print and/or export to pdf the statements for all selected debtors/statements
  * @param statements ArrayList stNr's (Long)
  */
 public void printAndExportStatementsToPDF(ArrayList statements, int sortOn)
 {
  printAndExportStatementsToPDF(statements, sortOn, null, 0, false);
 }

  /**
  * print and/or export to pdf the statements for all selected debtors/statements
  * @param statements ArrayList stNr's (Long)
  */
 public void printAndExportStatementsToPDF(ArrayList statements, int sortOn, ArrayList printStatementCutOffDateList, int statementEmailAndPrint, boolean reprint)
 {
  printAndExportStatementsToPDF(statements, sortOn, printStatementCutOffDateList, statementEmailAndPrint, reprint, null);
 }

 /**
  * print and/or export to pdf the statements for all selected debtors/statements
  * @param statements ArrayList stNr's (Long)
  * @param printStatementCutOffDateList ArrayList Date of printed statement selected cutoffdate -> used for attach invoices
  * @param statementEmailAndPrint int 0 or 1 -> all statements will be printed; 2 -> only statements not sent by e-mail will be printed
  * @param reprint boolean
  * @param progressDlg JGenerationProgress, may be null
  */
 public void printAndExportStatementsToPDF(ArrayList statements, int sortOn, ArrayList printStatementCutOffDateList, int statementEmailAndPrint, boolean reprint, JGenerationProgress progressDlg)
 {
  String pdfExportPath = null;
  try
  {
   pdfExportPath = (String)ProxyAppServer.getInstance().getSettingValue(ABSSettings.getCurrentBusinessUnit().getPlant(), "PDFEXPORTPATH");
  }
  catch(Exception e)
  {ExceptionHandler.handle(e); return;}

  try
  {
   ArrayList parameters = new ArrayList();
   ReportParam rp = null; 
   ReportEngineNew ren = null;
   // The loop stops early when the progress dialog reports a cancel. Statements already handled
   // stay printed or exported.
   for(Iterator it = statements.iterator();it.hasNext() && (progressDlg == null || !progressDlg.isProcessCancelled());)
   {
    ren = new ReportEngineNew(statementRPT);
    Long statementNo = (Long)it.next();
    boolean exportToPDF = false;
    InvoiceHeader ih = new InvoiceHeader();
    boolean sendPDFByEmail = false;
    boolean sendPDFByFax = false;
    boolean attachInvoices = false;
    int copies = 1;

    try
    {
     ih = (InvoiceHeader)ProxyAppServer.getInstance().getBillingMgr().getStatementInfoForExport(statementNo.longValue());
     sendPDFByEmail = ih.getDebtor().getCustomerBillingInfo().isSendStatementByEMail();
     sendPDFByFax = ih.getDebtor().getCustomerBillingInfo().isSendStatementByFax();
     exportToPDF = (sendPDFByEmail || sendPDFByFax);
     attachInvoices = ih.getDebtor().getCustomerBillingInfo().isAttachInvoiceCopies();
     copies = ih.getDebtor().getCustomerBillingInfo().getStatementCopies();
     if(copies < 1)
      copies = 1;
    }
    catch(Exception billExc)
    {ExceptionHandler.handle(billExc); return;}

    String remitt = "";
	double lastAmt = 0.0;
	Date lastARDate = null;    

    if(CustomerCode.HUE.getCode().equalsIgnoreCase(companyShortName) || CustomerCode.WMU.getCode().equalsIgnoreCase(companyShortName))
    {
     ArrayList finData = getLastPaymentInfo(ih.getDebtor().getID());

     if(finData != null)
     {
      if( finData.size()==3)
      {
		lastAmt = ((Double) finData.get(0)).doubleValue();
		remitt = (String)finData.get(1);
		lastARDate = (Date)finData.get(2);
      }
     }
    }

    // parameters is reused across statements, so it is cleared here. Each report run then holds
    // only the current statement's row.
    parameters.clear();

     if(arAggingMethod == 1)
      rp = new ReportParam();
     else if(arAggingMethod == 2)
      rp = ABSUtil.fillDateValuesForAggingMethodPerMonth(ih.getInvoiceDate(),arAggingMethod,true);
     else  //older invoice due date included
     {
      Date dueDate = ABSUtil.fromLongToDate(ProxyAppServer.getInstance().getBillingMgr().getARAgingDueDate(ih.getID()));
      rp = ABSUtil.fillDateValuesForAggingMethodPerMonth(dueDate,arAggingMethod,true);
     }
     rp.setNumberValue(statementNo.longValue());
     rp.setCopyNumber(0);
     rp.setNumber3Value(lastAmt);
     rp.setStringValue(remitt);
     rp.setDateValue5(lastARDate);
     parameters.add(rp);

    long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);

    ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
    ren.setParameter("{?PARAM_SORT_ON}",String.valueOf(sortOn));

    if(exportToPDF)
    {
     //set to hashmap in reportengine with invoice number + operation + debtorID
     ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(ih.getInvoiceNumber(),2,ih.getDebtor().getNumber()));
     ren.setPdfExportPath(pdfExportPath);
    }

    //print unless only mailed statements are wanted and this one is sent by e-mail
    if(statementEmailAndPrint == 0 ||
      statementEmailAndPrint == 1 ||
      (statementEmailAndPrint == 2 && !sendPDFByEmail)
      )
    {
     PrintingEngineManager.getInstance().print(ren);
    }

    // The first copy was already printed above with copy number 0. This second run carries
    // copies-1 parameter rows numbered 0 to copies-2. For example, copies = 3 gives rows 0 and 1
    // in one report run, so three statements print in total.
    ReportEngineNew statementRen = ren;
    if(copies > 1)
    {
	 ren = new ReportEngineNew(statementRPT);
	 parameters.clear();
	     
     for(int i = 0; i < copies-1; i++) //exclude first copy
     {		  					  
	  if(arAggingMethod == 1)
       rp = new ReportParam();
	  else if(arAggingMethod == 2)
       rp = ABSUtil.fillDateValuesForAggingMethodPerMonth(ih.getInvoiceDate(),arAggingMethod,true);
	  else  //older invoice due date included
      {
       Date dueDate = ABSUtil.fromLongToDate(ProxyAppServer.getInstance().getBillingMgr().getARAgingDueDate(ih.getID()));
       rp = ABSUtil.fillDateValuesForAggingMethodPerMonth(dueDate,arAggingMethod,true);
	  }		    	   	
      rp.setNumberValue(statementNo.longValue());
      rp.setCopyNumber(i);
      rp.setNumber3Value(lastAmt);
      // Only these extra-copy rows set Number2Value to the aging method. The other parameter rows
      // in this class leave it untouched.
      rp.setNumber2Value(arAggingMethod);
      rp.setStringValue(remitt);
      rp.setDateValue5(lastARDate);
      parameters.add(rp);
	     }
	
     reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);

     ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
     ren.setParameter("{?PARAM_SORT_ON}",String.valueOf(sortOn));

     if(statementEmailAndPrint == 0 ||
       statementEmailAndPrint == 1 ||
       (statementEmailAndPrint == 2 && !sendPDFByEmail)
      )
     {
       PrintingEngineManager.getInstance().print(ren);
     }
    }

    // ren here is the last engine built. When copies > 1 that is the extra-copies engine,
    // otherwise the first-copy engine. The invoices that follow use whichever one it is; the
    // PDF export uses the first-copy engine.
    if(attachInvoices )
    {
     if(statementEmailAndPrint == 0 ||
      statementEmailAndPrint == 1 ||
      (statementEmailAndPrint == 2 && !sendPDFByEmail)
      )
     attachAndPrintInvoices(ren,statementNo.longValue(),PrintStatementReport.PRINT, pdfExportPath, sendPDFByEmail, sendPDFByFax, printStatementCutOffDateList);
    }

    // The PDF export runs after printing and whatever the statementEmailAndPrint mode, so mailed
    // or faxed statements are always exported.
    if(exportToPDF)
    {
     //set to hashmap in reportengine with invoice number + operation + debtorID
     statementRen.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(ih.getInvoiceNumber(),2,ih.getDebtor().getNumber()));
     PrintingEngineManager.getInstance().connectReportServer(); //export must be done through report server (big reports)
     String exportedFileName = PrintingEngineManager.getInstance().exportReportOnServer(statementRen,ABSSettings.getWorkstationSettings().getDescription(),false);

     if(exportedFileName != null)
     {
	  if(sendPDFByEmail)
	   ProxyAppServer.getInstance().getBillingMgr().updateColumn("INVOICEHEADER", "EMAILSTATUS", ih.getID(), 1, 4);   //!!!  confirm 1, error 3
	  if(sendPDFByFax)
	   ProxyAppServer.getInstance().getBillingMgr().updateColumn("INVOICEHEADER", "FAXSTATUS", ih.getID(), 1, 4);   //!!!  confirm 1, error 3
     }
     else
     {
	  if(sendPDFByEmail)
	   ProxyAppServer.getInstance().getBillingMgr().updateColumn("INVOICEHEADER", "EMAILSTATUS", ih.getID(), 3, 4);   //!!!  confirm 1, error 3
	  if(sendPDFByFax)
	   ProxyAppServer.getInstance().getBillingMgr().updateColumn("INVOICEHEADER", "FAXSTATUS", ih.getID(), 3, 4);   //!!!  confirm 1, error 3
     }
     if(progressDlg != null)
      progressDlg.setMessage("Export statement "+statementNo+" to "+pdfExportPath);
    } else if(progressDlg != null)
     progressDlg.setMessage("Statement "+statementNo+" has not been exported...");

    if(progressDlg != null)
     progressDlg.incrementBar();
   }	 //for statements
  }
  catch(Exception ex)
  {ExceptionHandler.handle(ex);}
 }

  /**
   * Returns null if the statement or its debtor cannot be loaded.
   */
  public ArrayList getLastPaymentInfoFromNr(long statementNr)
  {
   try
   {
    InvoiceHeader ih = (InvoiceHeader)ProxyAppServer.getInstance().getBillingMgr().getStatementInfoForExport(statementNr);
    return getLastPaymentInfo(ih.getDebtor().getID());
   }
   catch(Exception billExc)
   {ExceptionHandler.handle(billExc); return null;}
  }

  /**
   * read last AR transaction
   * @param custID long
   * @return ArrayList if arlist.size()==3-> arlist.get(0)->Double amount; arlist.get(1)-> String remitt.ident; arlist.get(2)->Date ARTransaction date
   */
  private ArrayList getLastPaymentInfo(long custID)
  {
	ArrayList result = null;
	
	// Cache of the last payment looked up, keyed by debtor ID. A repeat call for the same debtor
	// reuses lastPaymentOld with no server call. When the debtor had no payment, lastPaymentOld
	// stays null, so the next call for that debtor asks the server again. The result is null when
	// nothing was found or the lookup failed.
	if((lastPaymentOld == null) || (lastDebtorOld != custID) || (lastDebtorOld == -1))
	{

     try
     {
      ARTransaction lastPayment = null;
      // For WMU the lookup is made with the extra boolean argument. Every other company uses the
      // one-argument overload.
      if (isWMU())
      	lastPayment = ProxyAppServer.getInstance().getBillingMgr().getLastCollectedARTransaction(custID, true);
      else
      	lastPayment = ProxyAppServer.getInstance().getBillingMgr().getLastCollectedARTransaction(custID);
      if(lastPayment != null)
      {
       result = new ArrayList();

       result.add(Double.valueOf(lastPayment.getAmount()));
       result.add(lastPayment.getRemitIdentification());
       result.add(lastPayment.getArtransactionDate());
      }
      // The cache is updated only after a lookup that did not throw. A null payment is stored too,
      // which forces the next call for the same debtor back through the server path.
      lastPaymentOld = lastPayment;
      lastDebtorOld = custID;
     }
     catch(Exception ex)
     {ExceptionHandler.handle(ex);}
	}
	else
	{
	 // The cached branch always returns all three entries: amount, remit identification and
	 // transaction date. Callers rely on size()==3 to unpack them.
	 result = new ArrayList();

	 result.add(Double.valueOf(lastPaymentOld.getAmount()));
	 result.add(lastPaymentOld.getRemitIdentification());
	 result.add(lastPaymentOld.getArtransactionDate());
	}
	
    return result;
  }
}
