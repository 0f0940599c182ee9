package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDGenericInvoiceHeaderForExport;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class EDIFaktSystem extends MethodObject {

  private ABSResourceBundle res1;
  protected Session session;
  protected IPDCustomer pdCustomer;
  protected IPDInvoiceLine pdInvoiceLine;
  protected IPDBusinessUnit pdBusinessUnit;
  protected IPDPlant pdPlant;
  protected IPDGenericInvoiceHeaderForExport pdGenericInvoiceHeaderForExport;
  protected SimpleDateFormat dateTimeFormat;

  protected BusinessUnit businessUnit;
  protected long lastResValueDebtorID = -1;
  protected String charsetName = "";
  private boolean hasEdiFaktLgr;
  private boolean hasEdiFaktVolvo;
  private boolean hasEdiFaktStd;
  private int bookKeepingSystem;

  public void exportInvoicesToEDIFakt(ProxyCallbackProgressListener pl,
                                      Transaction trans, long masterAccountID,
                                      java.sql.Date fromDate,
                                      java.sql.Date toDate) throws
      ServerArchipelException {
    if (bookKeepingSystem == 10) {
      try {
        Customer masterAccount = new Customer(masterAccountID);
        pdCustomer.load(trans, masterAccount);
        pdGenericInvoiceHeaderForExport.exportInvoicesToEDIFakt(trans,
            masterAccount, fromDate, toDate);
      } catch (Exception ex) {
        ExceptionHandlerServer.handle(ex);
      }
    } else {
      FileOutputStream fos = null;
      OutputStreamWriter osw = null;
      FileOutputStream los = null;
      OutputStreamWriter oswlog = null;
      FileOutputStream losV = null;
      OutputStreamWriter oswlogV = null;

      try {
        Customer masterAccount = new Customer(masterAccountID);
        pdCustomer.load(trans, masterAccount);


        File logFile = new File(ABSFolders.getInstance().getLogFolder(),
                                "ExpEDIFAKT_" + masterAccount.getSearchName() +
                                "_" +
                                dateTimeFormat.format(new java.util.Date()) +
                                ".log");
        // The log file is appended to if a file with the same timestamped name already exists, so
        // two runs within the same formatted time share one log.
        los = new FileOutputStream(logFile.getAbsolutePath(),
                                   logFile.exists());
        oswlog = new OutputStreamWriter(los, charsetName);

        businessUnit = new BusinessUnit(session.getCurrentBusinessUnit().
                                        getID());
        pdBusinessUnit.loadInfo(trans, businessUnit);
        pdPlant.loadInfo(trans, businessUnit.getPlant());

        String exportDirName = AppServer.getInstance().getStringSettingValue(
            businessUnit.getPlant(), "EDIFAKTDIRECTORY");
        if (exportDirName == null) {
          pl.setErrorMessage(res1.getString("sysSettingNotDefined"));
          return;
        }

        String exportFileName = AppServer.getInstance().getStringSettingValue(
            businessUnit.getPlant(), "EDIFAKTFILENAME");
        if (exportFileName == null) {
          pl.setErrorMessage(res1.getString("sysSettingNotDefined1"));
          return;
        }

        exportFileName = exportFileName + "_" + masterAccount.getSearchName() +
            ".txt";

        File dir = new File(exportDirName);
        if (!dir.exists()) {
          boolean created = dir.mkdirs();
          if (!created)
            throw new ServerArchipelException("File " + dir.getName() +
                                              " cannot be created!");
        }

        File file = new File(exportDirName, exportFileName);
        // The export file is always overwritten (append false), so each run replaces the previous
        // export for this master account.
        fos = new FileOutputStream(file.getAbsolutePath(), false);
        osw = new OutputStreamWriter(fos, charsetName);

        if (hasEdiFaktLgr) {
          oswlog.write(res1.getString("masterAccount") + ' ' +
                       masterAccount.getNumber() + ' ' +
                       masterAccount.getName() + "\r\n");
          oswlog.write(res1.getString("fromDate") + ' ' +
                       ABSUtil.getDefaultDateFormat().format(fromDate) +
                       ' ' + res1.getString("to") + ' ' +
                       ABSUtil.getDefaultDateFormat().format(toDate) + "\r\n");
        }

        // An ILN number of 0 is treated as unset; export stops here, after the export file has
        // already been truncated.
        if (businessUnit.getILNNumber() == 0) {
          showErrorMessage(pl, oswlog,
                           res1.getString("ILN_Number_not") + ' ' +
                           businessUnit.getCode());
          return;
        }

        // Invoice line types must be loaded before any of the export variants below run.
        retrieveInvoiceLineTypes(pl, trans);

        // The Lgr variant picks its format from the master account's EDI method: 1 and 2 select an
        // exporter, any other value writes nothing.
        if (hasEdiFaktLgr) {
          if (masterAccount.getEdiMethod() == 1) {
            exportToEDIFaktRipplinger(pl, osw, oswlog, trans,
                                      masterAccount, fromDate, toDate);
          } else if (masterAccount.getEdiMethod() == 2) {
            exportToEDIFaktSeeberger(exportDirName, pl, osw, oswlog, trans,
                                     masterAccount, fromDate, toDate);
          }
        }

        // Volvo and Std share one exporter and one log under an INVOICE subfolder; if both flags
        // are set, the Volvo module name wins.
        if (hasEdiFaktVolvo || hasEdiFaktStd) {
          String folder = null;
          // With an empty log folder setting the INVOICE folder is relative to the working
          // directory.
          if (ABSFolders.getInstance().getLogFolder().length() > 0) {
            folder = ABSFolders.getInstance().getLogFolder() +
                File.separatorChar + "INVOICE";
          } else {
            folder = "INVOICE";
          }
          File dir1V = new File(folder);
          if (!dir1V.exists()) {
            boolean created = dir1V.mkdirs();
            if (!created)
              throw new ServerArchipelException("File " + dir1V.getName() +
                                                " cannot be created!");
          }

          File logFileV = new File(folder,
                                   "ExpEDIFAKT_" + masterAccount.getSearchName() +
                                   "_" +
                                   dateTimeFormat.format(new java.util.Date()) +
                                   ".log");
          losV = new FileOutputStream(logFileV.getAbsolutePath(),
                                      logFileV.exists());
          oswlogV = new OutputStreamWriter(losV, charsetName);

          String module = null;
          if (hasEdiFaktVolvo) {
            module = "EDIFAKTVOLVO";
          } else if (hasEdiFaktStd) {
            module = "EDIFAKTSTD";
          }
          exportToEDIFaktVolvo(pl, osw, oswlogV, trans, businessUnit,
                               masterAccount, fromDate, toDate, module);
        }

      } catch (IOException ex) {
        ExceptionHandlerServer.handleWithLogOnly(ex, "");
        try {
          showErrorMessage(pl, oswlog,
                           res1.getString("Error") + ' ' + ex.getMessage());
        } catch (IOException ioe) {
          ExceptionHandlerServer.handle(ioe);
        }
      } finally {
        // Writers are closed before their streams so buffered characters are flushed first; a
        // failure on one close skips the remaining closes.
        try {
          if (osw != null)
            osw.close();
          if (fos != null)
            fos.close();
          if (oswlog != null)
            oswlog.close();
          if (los != null)
            los.close();
          if (oswlogV != null)
            oswlogV.close();
          if (losV != null)
            losV.close();
        } catch (Exception ex) {
          try {
            ExceptionHandlerServer.handle(ex, "", "", false, true, session,
                                          null);
          } catch (Exception e) {}
        }

      }
    }
  }

  /**
   * Returns line lineNr (1-based) of origString split on LF. For "a\nb" and lineNr 2 the result is
   * "b". Null, empty, lineNr <= 0 or a line number beyond the count give "".
   */
  private String getRemarkLine(String origString, int lineNr) {
    if (origString != null && !origString.equals("") && lineNr > 0) {
      String hlp = origString;
      ArrayList lines = new ArrayList();

      char chCR = 13;
      char chLF = 10;

      int minPos = hlp.indexOf(chLF);

      // The loop stops when LF is at index 0, so text starting with an LF is kept as a single
      // line, leading LF included.
      while (minPos > 0) {
        // A CR before the LF stays at the end of the line; chCR is never used.
        lines.add(hlp.substring(0, minPos));

        if ( (minPos + 1) <= hlp.length())
          hlp = hlp.substring(minPos + 1, hlp.length());
        else
          hlp = "";

        minPos = hlp.indexOf(chLF);
      }

      lines.add(hlp);

      if (lines.size() < lineNr)
        return "";
      else
        return (String) lines.get(lineNr - 1);

    } else
      return "";
  }

  /**
   * Writes one residual-value export line per weekly line of each invoice, then, if the
   * consolidated header got invoice lines, a consolidated record. Returns [total excl. VAT, total
   * minus adjustment] as Doubles, or an empty list when nothing was consolidated.
   */
  private ArrayList processResidualValueInvoiceLinesSeeberger(Transaction trans,
      ProxyCallbackProgressListener pl, ArrayList resInvoices,
      Date fromDate, Date toDate,
      OutputStreamWriter exportFile, OutputStreamWriter logFile,
      OutputStreamWriter osw, double taxPerc, String debtorRemark,
      boolean showLogMessage) throws
      ServerArchipelException, IOException {


    Iterator itInvoices = resInvoices.iterator();
    InvoiceHeader cih = null;
    long minInvoiceNumber = -1;
    long maxInvoiceNumber = -1;
    java.sql.Date lastMonday = null;
    boolean invoiceExported = false;
    ArrayList result = new ArrayList();


    while (itInvoices.hasNext()) {


      InvoiceHeader ih = (InvoiceHeader) itInvoices.next();
      long debtorID = ih.getDebtor().getID();


      // lastResValueDebtorID is a field, so the "processing debtor" message is shown only when the
      // debtor changes, including across calls.
      if (lastResValueDebtorID != debtorID) {
        showMessage(pl, logFile,
                    res1.getString("msgProcessingResidualValueInvocies") +
                    ' ' + ih.getDebtor().getNumber());
        lastResValueDebtorID = debtorID;
      }


      // The first invoice creates the consolidated header and draws a new number from the
      // EDIINVNUMBER sequence; all later invoices are merged into it using the first invoice's
      // debtor.
      if (cih == null) {
        cih = new InvoiceHeader();
        cih.setInvoiceNumber(AppServer.getInstance().getSSNextVal(trans,
            businessUnit.getPlant(), "EDIINVNUMBER", session.getLocale()));
        cih.setDebtor(ih.getDebtor());
        cih.setCustomer(ih.getDebtor());
        cih.setInvoiceDate(toDate);
        cih.setInvoiceLines(new ArrayList());
        cih.setStartDate(ih.getStartDate());
        cih.setEndDate(ih.getEndDate());
      } else { // compare min Startdate and max Enddate of all invoices in the consolidation
        // set new StartDate if old one is null or the new date is before the old date
        if (ih.getStartDate() != null &&
            (cih.getStartDate() == null ||
             (cih.getStartDate() != null &&
              obvatia.util.ABSUtil.compareSQLDates(cih.getStartDate(),
                                                    ih.getStartDate()) > 0))) {
          cih.setStartDate(ih.getStartDate());
        }
        // set new EndDate if old one is null or the new date is after the old date
        if (ih.getEndDate() != null &&
            (cih.getEndDate() == null ||
             (cih.getEndDate() != null &&
              obvatia.util.ABSUtil.compareSQLDates(cih.getEndDate(),
                                                    ih.getEndDate()) < 0))) {
          cih.setEndDate(ih.getEndDate());
        }

      }

      // -1 marks "not yet set"; e.g. invoice numbers 105, 101, 109 give min 101 and max 109.
      if (minInvoiceNumber == -1 || minInvoiceNumber > ih.getInvoiceNumber())
        minInvoiceNumber = ih.getInvoiceNumber();
      if (maxInvoiceNumber == -1 || maxInvoiceNumber < ih.getInvoiceNumber())
        maxInvoiceNumber = ih.getInvoiceNumber();


      ArrayList weekInvoices = pdInvoiceLine.
          getResValueLinesForEDIFaktSeeburger(trans, ih,
                                              businessUnit.getPlant().
                                              getLanguage().getID());

      if (weekInvoices == null || weekInvoices.size() == 0) {
        if (showLogMessage) {
          showMessage(pl, logFile,
                      "\t" + res1.getString("Invoice") + ' ' +
                      ih.getInvoiceNumber() +
                      ' ' +
                      res1.getString("not_exported_No_Residual_Lines"));
        }
      } else {

        Iterator itWInvoices = weekInvoices.iterator();


        while (itWInvoices.hasNext()) {


          InvoiceHeader wih = (InvoiceHeader) itWInvoices.next();

          // lastMonday keeps the latest invoice date seen among all weekly lines.
          if (lastMonday == null ||
              ABSUtil.compareSQLDates(lastMonday, wih.getInvoiceDate()) < 0) {
            lastMonday = wih.getInvoiceDate();
          }

          String str = getResidualInvoiceSeebergerAsString(pl, logFile, trans,
              cih, ih, wih,
              taxPerc);
          // A null string means the line was skipped; nothing is written for it.
          if (str != null) {
            exportFile.write(str);
            invoiceExported = true;
          }

        }

        // invoiceExported is never reset per invoice, so after the first exported line every later
        // invoice is reported as exported.
        if (invoiceExported) {
          showMessage(pl, logFile,
                      "\t" + res1.getString("Invoice") + ' ' +
                      ih.getInvoiceNumber() +
                      ' ' + res1.getString("successfully_exported"));
        } else {
          showMessage(pl, logFile,
                      "\t" + res1.getString("Invoice") + ' ' +
                      ih.getInvoiceNumber() +
                      ' ' + res1.getString("not_exported_No_Residual_Line"));
        }

      }
    }


    // The consolidated record depends on invoice lines having been added to cih, which is done
    // outside this method; with none, nothing is written and the result stays empty.
    if (cih != null && cih.getInvoiceLines() != null && cih.getInvoiceLines().size() != 0) {
      String str = getResidualConsolidatedInvoiceSeebergerAsString(trans, cih,
          fromDate, toDate, minInvoiceNumber, maxInvoiceNumber, lastMonday,
          taxPerc, debtorRemark);

      result = new ArrayList(2);
      // The totals are read before the consolidated record is written to the export file.
      result.add(0, new Double(cih.getTotalAmountExclVAT()));
      result.add(1, new Double(cih.getTotalMinusAdjustment()));

      exportFile.write(str);
      exportConsolidatedInvoiceSeeberger(osw, cih, toDate);
    }

    return result;

  }

}
