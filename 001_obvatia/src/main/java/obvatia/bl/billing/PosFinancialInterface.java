/*
 * Writes semicolon-separated export files for one plant: customers, invoices, purchase orders and
 * stock receipts, plus a daily invoice CSV. Each run also writes a fixed-width text log. The
 * constructor reads the export charset and debug level settings, builds the shared number and date
 * formats, and loads four AR transaction types. export(int) then resolves the target directory and
 * file name, opens a writer in that charset, hands it to one exporter, commits the shared
 * transaction, and deletes the data file if nothing was written. Exporters write one data line per
 * record and one log line per record, and mark exported rows through the data-access objects
 * inside the same transaction. The success flag is reset per run and cleared only by the purchase
 * order exporter, which makes export throw after cleanup.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.billing.IPDGenericInvoiceHeaderForExport;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.garment.IPDReceiveInStockHistory;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

/**
 * One instance serves one plant and one transaction. currentDate is fixed at construction, so a
 * new instance is needed for a run that must see a later date.
 */
public class PosFinancialInterface extends MethodObject {

    /**
     * Static and reassigned by every constructor, so the static helpers (showMessage,
     * exportoneInvDailyLine) use the language of the most recently constructed instance. It must
     * be set before any of them runs.
     */
    protected static ABSResourceBundle res;
    /**
     * Terminator appended to every data line and every log line.
     */
    private static final String CRLF = "" + '\r' + '\n';
    private static final String CR = "" + '\r';
    private static final String LF = "" + '\n';
    private static final String SPACE = " ";
    private static final String DASH = "-";
    /**
     * Filler character used to draw the dashed separator lines in the log.
     */
    private static final char DASH_CH = '-';
    private static final String SEMICOLON = ";";
    private static final String DOUBLEQUOTES = "\"";
    private static final String TAB = "    ";
    //POS EXPORTS TYPES
    public static final int EXPORT_TYPE_CUSTOMERS = 1;
    /**
     * These codes select the file prefix, the log file suffix and the exporter used by export and
     * createLogFile.
     */
    public static final int EXPORT_TYPE_INVOICES = 2;
    public static final int EXPORT_TYPE_PURCHASEORDERS = 3;
    public static final int EXPORT_TYPE_RECEIPTS = 4;
    /**
     * The daily invoice export differs from the other types: it uses its own directory setting and
     * writes a .csv file instead of .dat.
     */
    public static final int EXPORT_INVDAILY = 5;
    /**
     * In this file this code is used only by createLogFile, to name a log.
     */
    public static final int IMPORT_PAYMENTS = 6;
    /**
     * Every amount is rounded to this many decimals with ABSUtil.round before it is formatted.
     */
    private static final int MAX_NUMBER_OF_DECIMALS = 2;
    /**
     * Charset of the data file, resolved in the constructor from the EXPORTCHARSET plant setting
     * through ABSUtil.getCharsetForSystemSetting.
     */
    private Charset asciiCharset;
    private String charsetName = "";
    /**
     * Shared transaction for every load, every export-marking update and the final commit in
     * export.
     */
    private Transaction trans;
    private Plant plant;
    
    /**
     * Data-access objects used to load the rows to export and to record that rows were exported.
     */
    private IPDGenericInvoiceHeaderForExport pdInvoiceHeaderForExport;
    private IPDPlant pdPlant;
    private IPDCustomer pdCustomer;
    private IPDPurchaseOrderHeader pdPurchaseOrderHeader;
    private IPDPurchaseOrderLine pdPurchaseOrderLine;
    private IPDReceiveInStockHistory pdReceiveInStockHistory;
    private IPDARTransactionType pdARTransactionType;
    private IPDSysUserProfile pdSysUserProfile;
    /**
     * Looked up in the constructor by type letter and number. In this file they are only printed
     * when debug output is on.
     */
    ARTransactionType credit5;
    ARTransactionType credit2;
    ARTransactionType debit1;
    ARTransactionType debit2;
    /**
     * Integer format with no fraction digits and no grouping. Example: 1234567 becomes "1234567",
     * with no thousands separator. It is static, so every constructor rebuilds it.
     */
    private static NumberFormat nf0;
    /**
     * Always exactly two fraction digits, no grouping, and the default locale's decimal separator.
     * Example: 1234.5 becomes "1234.50", or "1234,50" under a comma locale, which is why the daily
     * export replaces commas with dots.
     */
    private static NumberFormat nfAmount;
    /**
     * The month abbreviation follows the default locale of the JVM.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Static because exportoneInvDailyLine is static and formats invoice dates with it.
     */
    private static SimpleDateFormat dateFormat_dailyInv;
    /**
     * Construction time, passed to the customer query to choose which customers to export.
     */
    private Date currentDate = null;
    /**
     * Reset to true at the start of each export. Only exportPurchaseOrders sets it to false, and
     * export then throws after closing its files.
     */
    private boolean success = true;
    /**
     * Starts at 1 and is replaced by the DEBUG_LEVEL plant setting, or 0 if the setting cannot be
     * read. Values above SHOWMSG_DEBUG_LEVEL print the transaction type IDs.
     */
    private int DEBUG_LEVEL = 1;
    private static final int SHOWMSG_DEBUG_LEVEL = 2;

    /**
     * The order matters: res is loaded first because the catch blocks for unreadable settings
     * below use res.getString for their messages.
     */
    public PosFinancialInterface(Session session, Transaction trns, Plant pl) throws ServerArchipelException {
        this.trans = trns;
        this.plant = pl;
        res = ABSResourceBundle.getBundle("PosFinancialInterface_Res", ABSUtil.getLocale(session.getCurrentLanguage().getCode()));
        pdPlant.loadInfo(trans, plant);
        int chset = 0;
        try {
            // A missing or unreadable EXPORTCHARSET setting is only logged, and charset code 0 is
            // passed on to ABSUtil.getCharsetForSystemSetting.
            chset = AppServer.getInstance().getIntSettingValue(plant, "EXPORTCHARSET");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting")
                    + " " + "EXPORTCHARSET");
            chset = 0;
        }
        try {
            DEBUG_LEVEL = AppServer.getInstance().getIntSettingValue(plant, "DEBUG_LEVEL");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting")
                    + " " + "DEBUG_LEVEL");
            DEBUG_LEVEL = 0;
        }
        charsetName = ABSUtil.getCharsetForSystemSetting(chset);

        // Charset.forName throws an unchecked exception if the resolved name is unsupported, so
        // construction fails before any file is touched.
        asciiCharset = Charset.forName(charsetName);
        dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
        dateFormat_dailyInv = new SimpleDateFormat("dd-MM-yyyy");
        // With parseIntegerOnly and zero fraction digits, a double such as 12.6 formats as "13",
        // using NumberFormat's default half-even rounding.
        nf0 = NumberFormat.getInstance();
        nf0.setMinimumFractionDigits(0);
        nf0.setMaximumFractionDigits(0);
        nf0.setParseIntegerOnly(true);
        nf0.setGroupingUsed(false);

        nfAmount = NumberFormat.getInstance();
        nfAmount.setMinimumFractionDigits(2);
        nfAmount.setMaximumFractionDigits(2);
        nfAmount.setGroupingUsed(false);

        // A java.sql.Date built from the current milliseconds, so it keeps the time of day
        // internally.
        currentDate = new Date(Calendar.getInstance().getTime().getTime());

        credit5 = pdARTransactionType.getARTransactionType(trans, "C", 5);

        credit2 = pdARTransactionType.getARTransactionType(trans, "C", 2);

        debit1 = pdARTransactionType.getARTransactionType(trans, "D", 1);

        debit2 = pdARTransactionType.getARTransactionType(trans, "D", 2);

        // Debug output goes to standard out, not to the process log file.
        if (DEBUG_LEVEL > SHOWMSG_DEBUG_LEVEL) {
            System.out.println("CREDIT2 = " + credit2.getID() + ", CREDIT5 = " + credit5.getID());
            System.out.println("DEBIT1 = " + debit1.getID() + ", DEBIT2 = " + debit2.getID());
        }

    }

    /**
     * Parses dd-MM-yyyy text and returns null when parsing fails. SimpleDateFormat is lenient by
     * default, so an out-of-range day or month rolls over instead of failing.
     */
    private Date getDateFromString(String input) {
        java.util.Date result = null;
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        try {
            result = df.parse(input);
        } catch (ParseException pex) {
            result = null;
        }

        // The Calendar step only carries the parsed instant into a java.sql.Date.
        if (result != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(result);
            return new Date(cal.getTime().getTime());
        } else {
            return null;
        }

    }

    /**
     * Resolves the directory, creates the data file, runs one exporter, commits, then closes the
     * writers and deletes the file if it is still empty. IOExceptions are passed to
     * ExceptionHandlerServer.handle. A ServerArchipelException from an exporter skips the commit
     * but still runs the cleanup in finally.
     */
    public void export(int exportType) throws ServerArchipelException {
        FileWriter logProcessing = null;
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        File directory = null;
        String printFileName = "";

        File file = null;
        try {
            // The log name is precise only to the minute. Opening with append = logF.exists()
            // makes two runs of the same type within one minute share one log file.
            File logF = createLogFile("PosFinancialInterface", exportType);
            logProcessing = new FileWriter(logF, logF.exists());

            String dirPath = "";
            try {
                // The daily invoice export reads FINEXPDIRDAILYSYSTEM. Every other type reads
                // FINEXPORTDIRECTORY.
                if (exportType == EXPORT_INVDAILY) {
                    dirPath = AppServer.getInstance().getStringSettingValue(plant, "FINEXPDIRDAILYSYSTEM");
                } else {
                    dirPath = AppServer.getInstance().getStringSettingValue(plant, "FINEXPORTDIRECTORY");
                }
            } catch (Exception ex) {
                // A settings failure is logged and leaves dirPath null, which the next check
                // treats the same as an unset directory.
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting")
                        + " " + "FINEXPORTDIRECTORY"
                        + " " + " OR " + "FINEXPDIRDAILYSYSTEM");
                dirPath = null;
            }
            // No directory means no file and no commit: the log gets a message and the method
            // returns. The finally block still runs and closes the log again, which does nothing
            // on an already closed FileWriter.
            if (dirPath == null || dirPath.trim().equals("")) {
                showMessage(logProcessing, res.getString("msgNoDirectory"));
                closeLog(logProcessing);
                return;
            }
            //Make directory if not exists
            HelperTools.makeFolder(dirPath);

            // The name is precise only to the second. Two runs of the same type in the same second
            // get the same name and, through the append mode below, write into the same file.
            SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyHHmmss");
            String hlp = "POSINTERFACE";

            // An export type with no case here keeps the POSINTERFACE prefix.
            switch (exportType) {
                case EXPORT_TYPE_CUSTOMERS:
                    hlp = "posarbcus";
                    break;
                case EXPORT_TYPE_INVOICES:
                    hlp = "posarbinv";
                    break;
                case EXPORT_TYPE_PURCHASEORDERS:
                    hlp = "pospobord";
                    break;
                case EXPORT_TYPE_RECEIPTS:
                    hlp = "pospobrct";
                    break;                    
                case EXPORT_INVDAILY:
                    hlp = "pos_artrans";
                    break;
            }
            if (exportType == EXPORT_INVDAILY) {
                printFileName = hlp + sdf.format(Calendar.getInstance().getTime()) + ".csv";
            } else {
                printFileName = hlp + sdf.format(Calendar.getInstance().getTime()) + ".dat";
            }

            directory = new File(dirPath);
            file = new File(directory, printFileName);
            try {
                // createNewFile returns false when the file already exists. An IOException (for
                // example, an invalid directory) is logged and rethrown to the outer catch, and
                // finally then deletes the zero-length file.
                file.createNewFile();
            } catch (IOException ioe) {
                showMessage(logProcessing, res.getString("msgDirectoryInvalid"));
                this.closeLog(logProcessing);
                throw ioe;
            }
            // file.exists() is true after createNewFile, so the stream always opens in append
            // mode.
            fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
            osw = new OutputStreamWriter(fos, asciiCharset);
            success = true;


            // An unknown export type runs no exporter. The empty file is deleted in finally, but
            // the transaction is still committed.
            switch (exportType) {
                case EXPORT_TYPE_CUSTOMERS:
                    this.exportCustomers(plant, osw, logProcessing);
                    break;

                case EXPORT_TYPE_INVOICES:
                    this.exportInvoices(plant, osw, logProcessing);
                    break;

                case EXPORT_TYPE_PURCHASEORDERS:
                    this.exportPurchaseOrders(plant, osw, logProcessing);

                    break;
                case (EXPORT_TYPE_RECEIPTS):
                    this.exportReceipts(plant, osw, logProcessing);
                    break;
                case (EXPORT_INVDAILY):
                    this.exportInvDaily(plant, osw, logProcessing);
                    break;
            }
            // The commit covers every export-marking update an exporter made. It is reached only
            // if the exporter returned without throwing.
            trans.commit();
        } catch (IOException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                if (osw != null) {
                    osw.close();
                }
                if (fos != null) {
                    fos.close();
                }
                // A file with zero bytes (no exported rows) is removed. A failed delete is raised
                // as ServerArchipelException, caught just below and only logged.
                if (file != null) {
                    //Delete an empty export file
                    if (file.length() < 1) {
                        boolean isDeleted = file.delete();
                        if (!isDeleted) {
                            throw new ServerArchipelException("Error deleting directory!");
                        }
                    }
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
            try {
                if (logProcessing != null) {
                    logProcessing.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }
        // Checked after the commit and after the files are closed, so purchase order headers that
        // passed are already marked when this exception reports the failed ones.
        if (!success) {
            throw new ServerArchipelException("POS process failed");
        }
    }

    /**
     * The log uses FileWriter's default charset, not the data file charset.
     */
    protected static void addToLog(FileWriter fw, String message)
            throws IOException {
        fw.write(message + CRLF);
    }

    /**
     * Builds <fileName><type suffix>_<yyyyMMdd_HHhmm>.txt inside a processes subfolder of the log
     * folder, creating the subfolder if needed. Example: the invoice export gives
     * PosFinancialInterfaceINV_ followed by the timestamp. An unknown type gets no suffix.
     */
    protected File createLogFile(String fileName, int exportType) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
        String logMask = sdf.format(cal.getTime());
        switch (exportType) {
            case EXPORT_TYPE_CUSTOMERS:
                fileName += "CUST";
                break;

            case EXPORT_TYPE_INVOICES:
                fileName += "INV";
                break;

            case EXPORT_TYPE_PURCHASEORDERS:
                fileName += "PO";
                break;

            case EXPORT_TYPE_RECEIPTS:
                fileName += "RECEIPTS";
                break;
            case EXPORT_INVDAILY:
                fileName += "INVDAILY";
                break;
            case IMPORT_PAYMENTS:
                fileName += "IMPPAYMENTS";
                break;                
        }
        fileName += "_" + logMask + ".txt";
        String folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "processes";
        HelperTools.makeFolder(folder);
        return new File(folder, fileName);
    }

    /**
     * Close failures are logged only, so a broken log never stops the export.
     */
    private void closeLog(FileWriter fw) {
        try {
            if (fw != null) {
                fw.close();
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("expToPos"));
        }
    }

    /**
     * A null writer is ignored, and write failures are logged instead of thrown. Log problems
     * therefore never abort an export.
     */
    protected static void showMessage(FileWriter fw, String message) {
        if (fw != null) {
            try {
                addToLog(fw, message);
            } catch (IOException ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
            }
        }
    }

    /**
     * Writes one CREATE or UPDATE line per customer returned by the export query. A customer that
     * fails validation is logged with its error and is not written or marked.
     */
    private void exportCustomers(Plant plant, OutputStreamWriter osw, FileWriter log)
            throws ServerArchipelException, IOException {
        showMessage(log, res.getString("logExpCustomers"));

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String hlp = sdf.format(Calendar.getInstance().getTime());
        showMessage(log, res.getString("logExportDateTime") + hlp);
        showMessage(log, "");

        int col[] = new int[7];
        col[0] = 10;
        col[1] = 10;
        col[2] = 20;
        col[3] = 30;
        col[4] = 30;
        col[5] = 14;
        col[6] = 100;
        // Total log width is the column widths plus one per column for the separating spaces:
        // 10+10+20+30+30+14+100+7 = 221 dashes.
        int maxLength = col[0] + col[1] + col[2] + col[3] + col[4] + col[5] + col[6] + col.length;
        hlp = formatString(res.getString("colCust_Action"), col[0]) + SPACE
                + formatString(res.getString("colCust_Plant"), col[1]) + SPACE
                + formatString(res.getString("colCust_CustomerNumber"), col[2]) + SPACE
                + formatString(res.getString("colCust_Name"), col[3]) + SPACE
                + formatString(res.getString("colCust_City"), col[4]) + SPACE
                + formatString(res.getString("colCust_DateActive"), col[5]) + SPACE
                + formatString(res.getString("colCust_Status"), col[6]);
        showMessage(log, hlp);

        hlp = formatString(DASH, maxLength, false, DASH_CH);
        showMessage(log, hlp);

        int totalExported = 0;
        int totalErrors = 0;

        // The query gets the construction date and the plant language. Which customers it returns
        // is decided there.
        ArrayList customers = pdCustomer.getAllCustomersForPosExport(trans, currentDate, plant.getLanguage());
        if (customers != null && customers.size() > 0) {
            Customer cust = null;
            String status = "";
            boolean ok = false;
            String line = "";
            String msg = "";
            String action = "";

            // ok and status are reset per customer, so one rejected customer does not affect the
            // next.
            for (Iterator it = customers.iterator(); it.hasNext();) {
                cust = (Customer) it.next();
                line = "";
                msg = "";
                status = res.getString("logStatusOK");
                ok = true;
                // Field order after the fixed leading field: action, customer number, business
                // unit code, district, date active, area code, phone, name, address lines, city,
                // state, postal code, country, remark, fixed terms and credit flag, statement
                // flag, date active again, date inactive. The customer number goes through
                // formatString, which truncates before padding: 4521 becomes "0004521", and an
                // eight-digit number keeps only its first seven digits.
                line = "ABS" + SEMICOLON;

                // A customer with no financial export date has never been exported and gets
                // CREATE. Any other customer gets UPDATE.
                if (cust.getExportDateFin() == null) {
                    action = "CREATE";
                } else {
                    action = "UPDATE";
                }
                //0. Action
                line += action + SEMICOLON;
                //1. customer number, zero-padded to 7
                line += formatString(nf0.format(cust.getNumber()), 7, true, '0') + SEMICOLON;


                //2. business unit code, zero-padded to 3
                line += formatString(fmt(cust.getDefaultBU().getCode()), 3, true, '0') + SEMICOLON;
                //3. district
                line += nf0.format(cust.getCustomerBillingInfo().getDistrict()) + SEMICOLON;
                //4. date active
                line += dateFormat.format(cust.getDateActive()) + SEMICOLON;
                //5. phone

                ArrayList checkPhone = this.checkPhoneNumber(cust.getPhoneNo());
                // checkPhoneNumber returns a two-element list [area, phone], and either element
                // may be null. fmt turns null into an empty field.
                String area = (String) checkPhone.get(0);
                String ph = (String) checkPhone.get(1);

                line += fmt(area) + SEMICOLON; //Area code
                line += fmt(ph) + SEMICOLON; //phone

                //6. Name
                if (ok) {
                    // ok is true when this point is reached. The checks below clear it, and every
                    // later block is guarded so that a rejected line stops growing.
                    line += fmt(cust.getLegalName()) + SEMICOLON;
                }
                //7 - 10. Address
                if (ok) {
                    line += fmt(cust.getMailAddress().getStreet()) + SEMICOLON; //address 1
                    line += fmt(cust.getMailAddress().getStreet2()) + SEMICOLON; //address 2
                    line += fmt(cust.getMailAddress().getCity()) + SEMICOLON; //city
                    //State code must be two characters
                    if (cust.getMailAddress().getState() != null && cust.getMailAddress().getState().length() == 2) {
                        // Only an exactly two-character state is accepted. Anything else,
                        // including null, rejects the whole customer, and the status shows the bad
                        // value (empty for null, because of fmt).
                        line += fmt(cust.getMailAddress().getState()) + SEMICOLON; //State
                    } else {
                        ok = false;
                        status = res.getString("errCustState") + " " + fmt(cust.getMailAddress().getState()); //State invalid
                    }

                }
                // After a rejection these fields are skipped and the partial line is discarded, so
                // no half-written record reaches the file.
                if (ok) {
                    line += fmt(cust.getMailAddress().getZipCode()) + SEMICOLON; //Postal Code
                    line += fmt(cust.getCountry().getCode()) + SEMICOLON; //Country code
                    line += fmt(cust.getRemark()) + SEMICOLON; //Remark        
                }
                //11. Payment terms
                if (ok) {
                    // The payment terms and credit-check fields are fixed literals, not read from
                    // the customer.
                    line += "30 NET" + SEMICOLON;
                }
                //12. Credit checking
                if (ok) {
                    // The last field is empty when the inactive date equals
                    // ABSUtil.getABSMaxDate(), and otherwise holds that date. The line ends with
                    // CRLF here, so only accepted lines are terminated.
                    line += "YES" + SEMICOLON;
                    //13. 
                    line += nf0.format(cust.getCustomerBillingInfo().getStatementFlagCode()) + SEMICOLON;
                    //14. Date active
                    line += dateFormat.format(cust.getDateActive()) + SEMICOLON;
                    //15. Date inactive, empty if not terminated
                    line += (ABSUtil.compareSQLDates(cust.getDateInactive(), ABSUtil.getABSMaxDate()) == 0 ? "" : dateFormat.format(cust.getDateInactive())) + CRLF;
                }
                // Each accepted line is flushed right away, so the data file holds every line
                // written before any later exception.
                if (ok) {
                    osw.write(line);
                    osw.flush();
                }

                // A log line is written for every customer, accepted or rejected, with the status
                // in the last column.
                msg = formatString(action, col[0]) + SPACE
                        + formatString(cust.getDefaultBU().getCode(), col[1]) + SPACE
                        + formatString(nf0.format(cust.getNumber()), col[2]) + SPACE
                        + formatString(cust.getLegalName(), col[3]) + SPACE
                        + formatString(cust.getMailAddress().getCity(), col[4]) + SPACE
                        + formatString(dateFormat.format(cust.getDateActive()), col[5]) + SPACE
                        + formatString(status, col[6]);

                showMessage(log, msg);
                if (ok) {
                    // Only accepted customers are marked through updateCustomerForPosExport.
                    // Rejected ones keep their export state unchanged.
                    pdCustomer.updateCustomerForPosExport(trans, cust.getID());
                    totalExported++;
                } else {
                    totalErrors++;
                }
            }
        }
        // The footer repeats the dashed rule and reports the exported and rejected counts.
        hlp = formatString(DASH, maxLength, false, DASH_CH);
        showMessage(log, hlp);
        hlp = res.getString("logExportedLines") + SPACE + nf0.format(totalExported);
        showMessage(log, hlp);
        hlp = res.getString("logNotExportedLines") + SPACE + nf0.format(totalErrors);
        showMessage(log, hlp);
        showMessage(log, SPACE);

    }

    /*
     * Returns true if at most one not yet exported customer has the given legal name.
     */
    private boolean checkCustomerLegalName(String legalName, ArrayList customers) {
        int i = 0;
        Iterator it = customers.iterator();
        Customer cust = null;
        while (it.hasNext()) {
            cust = (Customer) it.next();
            // Customers that were already exported are not counted. The count includes the
            // customer being checked, so one match returns true and two or more return false.
            if (cust.getExportDateFin() == null) {
                if (cust.getLegalName().equals(legalName)) {
                    i++;
                }
            }
        }
        return (i > 1) ? false : true;
    }

    /**
     * Keeps only the digits 0-9 and splits them into [area, phone]. Example: "(012) 345-6789"
     * gives digits "0123456789", so area is "012" and phone is the last seven, "3456789".
     */
    private ArrayList checkPhoneNumber(String input) {

        String myString = input;
        if (myString == null) {
            myString = "";
        }
        String hlp = "";
        StringBuilder sb = new StringBuilder(hlp);
        char c = ' ';
        for (int i = 0; i < myString.length(); i++) {
            c = myString.charAt(i);
            if (c == '0' || c == '1' || c == '2' || c == '3'
                    || c == '4' || c == '5' || c == '6' || c == '7'
                    || c == '8' || c == '9') {
                sb.append(myString.charAt(i));
            }

        }
        hlp = sb.toString();
        String area = null;
        String phone = null;
        // With 8 or 9 digits the area is the first three and the phone is the rest: "12345678"
        // gives "123" and "45678". With 10 or more digits the phone is the last seven and any
        // digits between them are dropped.
        if (hlp.length() > 7) {
            area = hlp.substring(0, 3);
            if (hlp.length() >= 10) {
                phone = hlp.substring(hlp.length() - 7, hlp.length());
            } else {
                phone = hlp.substring(3, hlp.length());
            }

        } else {
            // Seven digits or fewer give no area code. No digits at all (including null input)
            // give a null phone.
            area = null;
            phone = hlp.trim().equals("") ? null : hlp;
        }
        ArrayList result = new ArrayList(2);
        result.add(0, area);
        result.add(1, phone);

        return result;
    }

    /**
     * Exports every line of each invoice returned by getInvoicesForPosExport as a CREATE record,
     * after first checking that every line's turnover group code is all digits. An invoice that
     * fails that check is logged once and counted as a single error.
     */
    private void exportInvoices(Plant plant, OutputStreamWriter osw, FileWriter log)
            throws ServerArchipelException, IOException {
        showMessage(log, res.getString("logExpInvoices"));

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String hlp = sdf.format(Calendar.getInstance().getTime());
        showMessage(log, res.getString("logExportDateTime") + hlp);
        showMessage(log, "");

        int col[] = new int[7];
        col[0] = 10;
        col[1] = 20;
        col[2] = 20;
        col[3] = 14;
        col[4] = 8;
        col[5] = 20;
        col[6] = 100;
        // Log width: 10+20+20+14+8+20+100 column characters plus 7 separators = 199.
        int maxLength = col[0] + col[1] + col[2] + col[3] + col[4] + col[5] + col[6] + col.length;
        // The column headings are split over two log rows, with the sub-headings underneath.
        hlp = formatString(res.getString("colInv_Action"), col[0]) + SPACE //Action
                + formatString(res.getString("colInv_Customer"), col[1], true, ' ') + SPACE //Customer number
                + formatString(res.getString("colInv_Invoice"), col[2], true, ' ') + SPACE //Invoice Number
                + formatString(SPACE, col[3]) + SPACE //Invoice Date
                + formatString(res.getString("colInv_Line"), col[4], true, ' ') + SPACE //Line number 
                + formatString(res.getString("colInv_InvoiceAmount"), col[5], true, ' ') + SPACE
                + formatString(res.getString("colInv_Status"), col[6]); //Status
        showMessage(log, hlp);

        hlp = formatString(SPACE, col[0]) + SPACE //Action
                + formatString(res.getString("colInv_CustNr"), col[1], true, ' ') + SPACE //Customer number
                + formatString(res.getString("colInv_InvNr"), col[2], true, ' ') + SPACE //Invoice number
                + formatString(res.getString("colInv_Date"), col[3]) + SPACE //Invoice Date
                + formatString(res.getString("colInv_LineNr"), col[4], true, ' ') + SPACE //Line number 
                + formatString(res.getString("colInv_InvAmount"), col[5], true, ' ') + SPACE //Amount                
                + formatString(SPACE, col[6]); //Status
        showMessage(log, hlp);

        hlp = formatString(DASH, maxLength, false, DASH_CH);
        showMessage(log, hlp);


        int totalExported = 0;
        int totalErrors = 0;

        // The lines are not part of the header query result. They are loaded separately for each
        // invoice in the loop.
        ArrayList invoices = pdInvoiceHeaderForExport.getInvoicesForPosExport(trans);
        if (invoices != null && invoices.size() > 0) {
            InvoiceHeader ih = null;
            InvoiceLine il = null;
            Iterator itLines = null;

            String status = "";
            boolean ok = false;
            String line = "";

            String msg = "";
            String action = "";

            boolean invOK = true;

            for (Iterator it = invoices.iterator(); it.hasNext();) {
                ih = (InvoiceHeader) it.next();
                ih.setInvoiceLines(pdInvoiceHeaderForExport.getInvoiceLinesForPosExport(trans, ih.getID()));

                // An invoice with no lines is neither logged, counted nor marked. It is still
                // removed from the list at the end of the iteration.
                if (ih != null && ih.getInvoiceLines() != null && ih.getInvoiceLines().size() > 0) {
                    invOK = true;
                    itLines = ih.getInvoiceLines().iterator();
                    // First pass, validation only. It stops at the first line whose turnover group
                    // code contains anything other than digits and logs only that line. A line
                    // with no turnover group passes.
                    while (invOK && itLines.hasNext()) {
                        il = (InvoiceLine) itLines.next();
                        il.setInvoiceHeader(ih);
                        action = "CREATE";

                        if (il.getTurnoverGroup() != null && !ABSUtil.containsJustDigits(il.getTurnoverGroup().getCode())) {
                            invOK = false;
                            status = res.getString("errInvTurnoverGroupCode") + il.getTurnoverGroup().getCode();
                            // The logged amount follows the same rule as the export: the
                            // adjustment amount replaces the line amount when an adjustment reason
                            // is set.
                            double amountToExport = il.getAmount();
                            if (il.getAdjustmentReason() != null) {
                                amountToExport = il.getAdjustmentAmount();
                            }
                            msg = formatString(action, col[0]) + SPACE
                                    + formatString(nf0.format(ih.getDebtor().getNumber()), col[1], true, ' ') + SPACE
                                    + formatString(nf0.format(ih.getInvoiceNumber()), col[2], true, ' ') + SPACE
                                    + formatString(dateFormat.format(ih.getInvoiceDate()), col[3]) + SPACE
                                    + formatString(nf0.format(il.getLineNumber()), col[4], true, ' ') + SPACE
                                    + formatString(nfAmount.format(ABSUtil.round(amountToExport, MAX_NUMBER_OF_DECIMALS)), col[5], true, ' ') + SPACE
                                    + formatString(status, col[6]);

                            showMessage(log, msg);
                        }
                    }

                    //No Error(s)
                    if (invOK) {
                        // Second pass, run only when the first pass found no bad code. Here every
                        // line is formatted and written.
                        itLines = ih.getInvoiceLines().iterator();
                        while (itLines.hasNext()) {
                            il = (InvoiceLine) itLines.next();
                            line = "";
                            msg = "";
                            status = res.getString("logStatusOK");
                            ok = true;
                            // Field order after the fixed leading field: action, debtor number,
                            // INVOICE, business unit, district, invoice number, invoice date
                            // twice, the header's pay-this amount (repeated on every line),
                            // reference, line number, account string, line amount, 1, product
                            // text, location number, quantity, price.
                            line += "ABS" + SEMICOLON;
                            action = "CREATE";
                            //0. Action
                            line += action + SEMICOLON;
                            //1. debtor number, zero-padded to 7
                            line += formatString(fmt(nf0.format(ih.getDebtor().getNumber())), 7, true, '0') + SEMICOLON;


                            //2.
                            line += "INVOICE" + SEMICOLON;
                            //3. business unit code, zero-padded to 3
                            String plantStr = formatString(ih.getInvoiceBusinessUnit().getCode(), 3, true, '0');
                            line += plantStr + SEMICOLON;  //Plant
                            //4. district
                            line += fmt(nf0.format(ih.getDebtor().getCustomerBillingInfo().getDistrict())) + SEMICOLON;
                            //5.
                            line += fmt(nf0.format(ih.getInvoiceNumber())) + SEMICOLON; //InvoiceNumber

                            //6
                            line += dateFormat.format(ih.getInvoiceDate()) + SEMICOLON; //date

                            //7.
                            line += dateFormat.format(ih.getInvoiceDate()) + SEMICOLON; //date
                            //8
                            line += fmt(nfAmount.format(ABSUtil.round(ih.getPayThisAmount(), MAX_NUMBER_OF_DECIMALS))) + SEMICOLON;

                            //9. reference, max 30 characters
                            String reference = fmt(il.getDescription());
                            // The reference is the line description cut to 30 characters. fmt has
                            // already replaced null with an empty string.
                            reference = reference != null && !reference.equals("") ? reference.substring(0, Math.min(30, reference.length())) : reference;
                            line += reference + SEMICOLON;
                            //10. line number
                            line += fmt(nf0.format(il.getLineNumber())) + SEMICOLON;
                            hlp = "";
                            // The turnover group code is forced to six characters: "12345678"
                            // becomes "123456" and "42" becomes "000042". A missing group becomes
                            // "000000" through the check below.
                            if (il.getTurnoverGroup() != null) {
                                hlp = il.getTurnoverGroup().getCode();
                                //Consider only first 6 digits
                                if (hlp.length() > 6) {
                                    hlp = hlp.substring(0, 6);
                                } else {
                                    //Add zeros from left
                                    hlp = formatString(hlp, 6, true, '0');
                                }
                            }
                            if (hlp == null || hlp.equals("")) {
                                hlp = "000000";
                            }

                            // A non-digit code makes this line fail. It is logged and counted as
                            // an error, but not written.
                            if (!ABSUtil.containsJustDigits(hlp)) {
                                ok = false;
                                status = res.getString("errInvTurnoverGroupCode") + hlp;
                            }


                            // Example: business unit code 7 padded to "007" and group code
                            // "000042" give "01.007.000042.01.000.00000".
                            hlp = "01." + plantStr + "." + hlp + ".01.000.00000";

                            line += hlp + SEMICOLON;

                            //In case of an adjustment the adjusted amount is exported
                            double amountToExport = il.getAmount();
                            if (il.getAdjustmentReason() != null) {
                                amountToExport = il.getAdjustmentAmount();
                            }
                            line += fmt(nfAmount.format(ABSUtil.round(amountToExport, MAX_NUMBER_OF_DECIMALS))) + SEMICOLON;

                            line += "1" + SEMICOLON;
                            hlp = "";

                            // Product lines with a wearer put the wearer number and full name in
                            // front of the line code and description in the product text field.
                            if (il instanceof InvoiceLineProduct && ((InvoiceLineProduct) il).getWearerEmployment() != null) {
                                hlp = fmt(nf0.format(((InvoiceLineProduct) il).getWearerEmployment().getWearer().getWearerNumber())) + SPACE
                                        + fmt(((InvoiceLineProduct) il).getWearerEmployment().getWearer().getFullName()) + SPACE;
                            }
                            hlp += fmt(il.getCode()) + SPACE + fmt(il.getDescription());
                            line += hlp + SEMICOLON; //product name
                            //11. 
                            line += formatString(fmt(nf0.format(ih.getCustomer().getNumber())), 10, true, ' ') + SEMICOLON; //Location number
                            //12 QTY
                            hlp = String.valueOf(il.getBilledQty());
                            hlp = hlp.substring(0, hlp.indexOf('.'));
                            line += formatStringSeparator(hlp) + SEMICOLON;

                            //13 price
                            if (il.getPrice() > 0.0) {
                                hlp = nfAmount.format(ABSUtil.round(il.getPrice(), MAX_NUMBER_OF_DECIMALS));                        
                                int first_pos = hlp.indexOf('.');
                                if (first_pos < 0) {
                                    line += formatStringSeparator(hlp) + CRLF;                                        
                                }else{
                                    line += formatStringSeparator(hlp.substring(0,first_pos)) + hlp.substring(first_pos, hlp.length()) + CRLF;                                        
                                }                                
                            } else {
                                // '0' joined to the String CRLF produces the text "0\r\n", not a
                                // character sum.
                                line += '0' + CRLF;
                            }

                            if (ok) {
                                osw.write(line);
                                osw.flush();
                            }

                            msg = formatString(action, col[0]) + SPACE
                                    + formatString(nf0.format(ih.getDebtor().getNumber()), col[1], true, ' ') + SPACE
                                    + formatString(nf0.format(ih.getInvoiceNumber()), col[2], true, ' ') + SPACE
                                    + formatString(dateFormat.format(ih.getInvoiceDate()), col[3]) + SPACE
                                    + formatString(nf0.format(il.getLineNumber()), col[4], true, ' ') + SPACE
                                    + formatString(nfAmount.format(ABSUtil.round(amountToExport, MAX_NUMBER_OF_DECIMALS)), col[5], true, ' ') + SPACE
                                    + formatString(status, col[6]);

                            showMessage(log, msg);
                            // invOK no longer controls anything in this pass. Each line's result
                            // only affects the two counters.
                            invOK = invOK && ok;
                            if (ok) {
                                totalExported++;
                            } else {
                                totalErrors++;
                            }

                        }
                        // Reached after the second pass whatever the individual line results, so
                        // the invoice is marked exported once its lines have been processed.
                        pdInvoiceHeaderForExport.updateInvoiceForPosExport(trans, ih.getID());
                    } else {
                        // The invoice rejected in the first pass counts as one error, however many
                        // lines it has.
                        totalErrors++;
                    }

                }
                // Removing the processed invoice from the list means the list shrinks as the loop
                // advances.
                it.remove();
            }
        }
        hlp = formatString(DASH, maxLength, false, DASH_CH);
        showMessage(log, hlp);
        hlp = res.getString("logExportedLines") + SPACE + nf0.format(totalExported);
        showMessage(log, hlp);
        hlp = res.getString("logNotExportedLines") + SPACE + nf0.format(totalErrors);
        showMessage(log, hlp);
        showMessage(log, SPACE);

    }

    /*
     * Inserts a comma after every third character, counted from the left.
     */
    private String formatStringSeparator(String hlp) {
        StringBuilder new_hlp = new StringBuilder("");            
        for (int i = 0; i < hlp.length(); i++) {
            // Commas are placed by position from the left, not in thousands groups: "1234567"
            // becomes "123,456,7" and "1234" becomes "123,4".
            if (i != 0 && i % 3 == 0) {
                new_hlp.append(",");
            }                
            new_hlp.append(hlp.charAt(i));
        }
        return new_hlp.toString();

    }

    /**
     * Writes purchase order lines grouped by header. A header's lines are written only when every
     * line in its pass is valid. The method returns the number of lines written.
     */
    private long exportPurchaseOrders(Plant plant, OutputStreamWriter osw, FileWriter log)
            throws ServerArchipelException, IOException {
        showMessage(log, res.getString("logExpPOH"));

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String hlp = sdf.format(Calendar.getInstance().getTime());
        showMessage(log, res.getString("logExportDateTime") + hlp);
        showMessage(log, "");
        int col[] = new int[8];
        col[0] = 10;
        col[1] = 15;
        col[2] = 15;
        col[3] = 15;
        col[4] = 15;
        col[5] = 15;
        col[6] = 15;
        col[7] = 40;

        // The loop sums all eight widths (10 + 15 × 6 + 40 = 140) and adds one per column, giving
        // 148 dashes.
        int maxLength = 0;
        for (int i = 0; i <= 7; i++) {
            maxLength += col[i];
        }
        maxLength += col.length;

        hlp = formatString(res.getString("colInv_Action"), col[0]) + SPACE //Action
                + formatString(res.getString("colSupplier"), col[1]) + SPACE //Supplier
                + formatString(res.getString("colPoh_Number"), col[2]) + SPACE //Order
                + formatString(res.getString("colInv_Date"), col[3]) + SPACE //Date
                + formatString(res.getString("colPol_Line"), col[4]) + SPACE //Line number 
                + formatString(res.getString("colQty"), col[5]) + SPACE
                + formatString(res.getString("colPol_Amount"), col[6]) + SPACE
                + formatString(res.getString("colCust_Status"), col[7]); //Status
        showMessage(log, hlp);

        hlp = formatString(DASH, maxLength, false, DASH_CH);
        showMessage(log, hlp);

        int totalExported = 0;
        int totalErrors = 0;

        ArrayList pohList = pdPurchaseOrderHeader.getPOHForPosExport(trans);
        // With nothing to export, the method logs errNoRows and returns before the footer and
        // totals.
        if (pohList == null || pohList.size() == 0) {
            hlp = res.getString("errNoRows");
            showMessage(log, hlp);
            return 0;
        }
        PurchaseOrderHeader poh = null;
        PurchaseOrderLine pol = null;
        Iterator itLines = null;

        String status = "";
        boolean okPOH = false;
        boolean okPOL = false;
        String line = "";

        String msg = "";
        String action = "";

        String line_poh = "";
        int intAction;
        ArrayList polForUpdate = null;
        HashMap itemPolForUpdate = null;

        for (Iterator itPOH = pohList.iterator(); itPOH.hasNext();) {
            poh = (PurchaseOrderHeader) itPOH.next();
            // Headers without lines are skipped without a log entry.
            if (poh == null || poh.getAllPurchaseOrderLines() == null || poh.getAllPurchaseOrderLines().size() == 0) {
                continue;
            }
            // getAction_POH returns 0, 1, 2 or -1. Codes 0 and 1 start as CREATE and 2 as CANCEL.
            // For -1, action keeps its previous value and the per-line logic below picks the line
            // action.
            intAction = getAction_POH(poh);

            //A completed order that was not yet exported gets a CREATE and a CANCEL pass
            int maxActionPO = 0;
            line = "";

            if (intAction == 0) {
                maxActionPO = 1;
            }

            if (intAction == 0 || intAction == 1) {
                action = "CREATE";
            } else if (intAction == 2) {
                action = "CANCEL";
                maxActionPO = 0;
            }


            // For code 0 the loop runs twice: first as CREATE with quantity code 0, then as CANCEL
            // with quantity code 4. Each pass rebuilds the header part and re-reads every line.
            for (int k = 0; k <= maxActionPO; k++) {
                if (k == 1) {
                    intAction = 4; //cancel
                    action = "CANCEL";
                }
                // The header part is shared by every line of the pass: order number, supplier
                // number, approval date, Standard, business unit code padded to 3, then the plant
                // address fields.
                line_poh = nf0.format(poh.getPurchaseOrderNumber()) + SEMICOLON; //3
                line_poh += nf0.format(poh.getSupplier().getSupplierNumber()) + SEMICOLON; //4
                line_poh += dateFormat.format(poh.getApprovalDate()) + SEMICOLON; //5

                //6
                line_poh += "Standard" + SEMICOLON;

                //7
                line_poh += formatString(poh.getBusinessUnit().getCode(), 3, true, '0') + SEMICOLON;

                //Delivery address 
                //8
                line_poh += fmt(poh.getBusinessUnit().getPlant().getAddress().getStreet() != null ? poh.getBusinessUnit().getPlant().getAddress().getStreet() : "") + SEMICOLON;

                //9        
                line_poh += fmt(poh.getBusinessUnit().getPlant().getAddress().getStreet2() != null ? poh.getBusinessUnit().getPlant().getAddress().getStreet2() : "") + SEMICOLON;

                //10
                String city = fmt(poh.getBusinessUnit().getPlant().getAddress().getCity() != null ? poh.getBusinessUnit().getPlant().getAddress().getCity() : "");
                // Address fields are cut to the widths the file allows: city 25, state 2, postal
                // code 10. Example: a 30-character city keeps its first 25 characters.
                city = !city.equals("") ? (city.length() > 25 ? city.substring(0, 25) : city) : city;
                line_poh += city + SEMICOLON; //City

                //11                        
                String state = fmt(poh.getBusinessUnit().getPlant().getAddress().getState() != null ? poh.getBusinessUnit().getPlant().getAddress().getState() : "");
                state = !state.equals("") ? (state.length() > 2 ? state.substring(0, 2) : state) : state;
                line_poh += state + SEMICOLON; //State

                //12                        
                String zipcode = fmt(poh.getBusinessUnit().getPlant().getAddress().getZipCode() != null ? poh.getBusinessUnit().getPlant().getAddress().getZipCode() : "");
                zipcode = !zipcode.equals("") ? (zipcode.length() > 10 ? zipcode.substring(0, 10) : zipcode) : zipcode;
                line_poh += zipcode + SEMICOLON; //Postal Code

                //13                        
                line_poh += fmt(poh.getBusinessUnit().getPlant().getAddress().getCounty() != null ? poh.getBusinessUnit().getPlant().getAddress().getCounty() : "") + SEMICOLON; //County


                // polForUpdate buffers each line's data text, log text and status, so the header
                // pass can be written or dropped as a whole.
                itLines = poh.getAllPurchaseOrderLines().iterator();
                okPOH = true;
                polForUpdate = new ArrayList();

                while (itLines.hasNext()) {
                    int polIntAction = intAction;
                    String polAction = new String(action);
                    pol = (PurchaseOrderLine) itLines.next();
                    // For code -1 the line quantity code becomes 3. A line already exported with
                    // its ordered quantity unchanged becomes CANCEL only if its cancelled quantity
                    // changed. Any other line becomes UPDATE.
                    if (polIntAction == -1) { //UPDATE or CANCEL
                        polIntAction = 3;
                        if (pol.getFinExpDate() != null && ABSUtil.compareTimestamps(pol.getFinExpDate(), ABSUtil.getABSMaxTimestamp(), false) != 0
                                && pol.getQuantityOrdered() == pol.getFinExpQtyOrdered()) { //already exported, check cancelled quantity only
                            if (pol.getQuantityCancelled() != pol.getFinExpQtyCancelled()) {
                                polAction = "CANCEL";
                            }
                        } else {
                            polAction = "UPDATE";
                        }
                    }
                    int maxactionPOL = 0;
                    // When both the ordered and the cancelled quantity differ from the exported
                    // ones, the line yields two records. The first uses quantity code 5 (ordered
                    // difference). Example: ordered 10 (exported 8) and cancelled 3 (exported 1)
                    // give 2, then a CANCEL of 1 − 3 = −2.
                    if (pol.getQuantityOrdered() != pol.getFinExpQtyOrdered() && pol.getQuantityCancelled() != pol.getFinExpQtyCancelled()) {
                        maxactionPOL = 1;
                        polIntAction = 5;
                    }

                    for (int j = 0; j <= maxactionPOL; j++) {

                        if (j == 1 && maxactionPOL == 1) { //create cancel order
                            polAction = "CANCEL";
                            polIntAction = 6;
                        }

                        // Each record repeats the fixed leading field and the action before the
                        // shared header part.
                        line = "ABS" + SEMICOLON + polAction + SEMICOLON;
                        line += line_poh;

                        //14, tax code

                        msg = "";
                        status = res.getString("logStatusOK");
                        okPOL = true;

                        // Only tax codes T and R are accepted. Any other value, or none, fails the
                        // line and leaves the tax field out of the partial text.
                        if (pol.getTaxCode() != null && (pol.getTaxCode().equals("T") || pol.getTaxCode().equals("R"))) {
                            line += pol.getTaxCode() + SEMICOLON; //Tax rate
                        } else {
                            status = res.getString("errTaxCode");
                            okPOL = false;
                        }
                        //15 Payment term
                        if (okPOL) {
                            // Checked only after the tax code passed. The supplier's terms must
                            // exactly match one of the strings in isValidPaymentTerms.
                            String descPaymentTerm = poh.getSupplier().getPaymentTerms();
                            if (!isValidPaymentTerms(descPaymentTerm)) {
                                status = res.getString("errPaymentTerms");
                                okPOL = false;
                            } else {
                                line += fmt(descPaymentTerm) + SEMICOLON;
                            }

                        }
                        //16 remark
                        if (poh.getRemark() == null || poh.getRemark().equals("")) {
                            // A remark containing a double quote or semicolon, or longer than 100
                            // characters, is replaced by an empty field.
                            line += SEMICOLON;
                        } else {
                            String remark = poh.getRemark();
                            if (!remark.contains(DOUBLEQUOTES) && !remark.contains(";") && remark.length() <= 100) {
                                remark = fmt(poh.getRemark());
                                line += remark.substring(0, Math.min(100, remark.length())) + SEMICOLON;
                            } else {
                                line += SEMICOLON;
                            }
                        }
                        //16.1, remark of the approving user
                        if (poh.getApprovalUser_id() != -999L) {
                            // Any exception while loading the approving user is swallowed. The
                            // finally block still adds the separator, so the field count stays the
                            // same.
                            try {
                                SysUserProfile systemUser = new SysUserProfile(poh.getApprovalUser_id());
                                pdSysUserProfile.loadInfo(trans, systemUser);
                                line += fmt(systemUser.getRemark());
                            } catch (Exception e) {
                            } finally {
                                line += SEMICOLON;
                            }
                        } else {
                            line += SEMICOLON;
                        }
                        //17

                        line += nf0.format(pol.getConfirmationUser_id()) + SEMICOLON;

                        //18. supplier product code + product code + size code
                        String line_desc = pol.getSupplierProductCode() + " " + pol.getProduct().getCode() + " " + pol.getSizeDefinition().getCode();
                        // The description joins the supplier product code, product code and size
                        // code with single spaces.
                        line += line_desc + SEMICOLON;
                        //19 total amount
                        long qtyPOL = this.getQty(pol, polIntAction);
                        line += nfAmount.format(ABSUtil.round(qtyPOL * pol.getPurchasePrice(), MAX_NUMBER_OF_DECIMALS)) + SEMICOLON;
                        //20 quantity
                        line += nfAmount.format(ABSUtil.round(qtyPOL, 2)) + SEMICOLON;

                        //21 unit of measure
                        line += "EACH" + SEMICOLON;
                        //22 price
                        line += nfAmount.format(ABSUtil.round(pol.getPurchasePrice(), MAX_NUMBER_OF_DECIMALS)) + SEMICOLON;
                        hlp = "";

                        // Unlike the invoice export, the code is neither padded nor cut here. A
                        // missing code becomes "000000" and fails the line, and a non-digit code
                        // fails it too.
                        if (pol.getTurnoverGroup() != null) {
                            hlp = pol.getTurnoverGroup().getCode();

                        }
                        if (hlp == null || hlp.equals("")) {
                            hlp = "000000";
                            okPOL = false;
                            status = res.getString("msgErrTurnoverGroup");
                        }

                        if (okPOL && !ABSUtil.containsJustDigits(hlp)) {
                            okPOL = false;
                            status = res.getString("errInvTurnoverGroupCode") + hlp;
                        }
                        String plantStr = formatString(poh.getBusinessUnit().getCode(), 3, true, '0');
                        hlp = "01." + plantStr + "." + hlp + ".01.000.00000";



                        line += hlp + SEMICOLON;

                        // The log text stops before the status. The status is added with the last
                        // column's width once the header's outcome is known.
                        msg = formatString(polAction, col[0]) + SPACE
                                + formatString(nf0.format(poh.getSupplier().getSupplierNumber()), col[1]) + SPACE
                                + formatString(nf0.format(poh.getPurchaseOrderNumber()), col[2]) + SPACE
                                + formatString(poh.getFinExpDate() == null ? "" : dateFormat.format(poh.getFinExpDate()), col[3]) + SPACE
                                + formatString(nf0.format(pol.getConfirmationUser_id()), col[4]) + SPACE
                                + formatString(nfAmount.format(ABSUtil.round(qtyPOL * pol.getPurchasePrice(), MAX_NUMBER_OF_DECIMALS)), col[5]) + SPACE
                                + formatString(nfAmount.format(ABSUtil.round(qtyPOL, 2)), col[6]) + SPACE;

                        //the status is added to the log line when the order is written
                        if (okPOL) {
                            // The in-memory export values are updated as soon as the line passes,
                            // before the header outcome is known. The cancelled quantity is
                            // updated only on the last record of a split, so the CANCEL record
                            // still sees the old cancelled value in getQty code 6.
                            pol.setFinExpDate(new Timestamp(System.currentTimeMillis()));
                            pol.setFinExpQtyOrdered(pol.getQuantityOrdered());
                            if (j == maxactionPOL) {
                                pol.setFinExpQtyCancelled(pol.getQuantityCancelled());
                            }
                        } else {
                            okPOH = false;

                        }
                        // Each entry holds the line object, its data text, its log text and its
                        // status, read back under the same keys below.
                        itemPolForUpdate = new HashMap();
                        itemPolForUpdate.put("POL", pol);
                        itemPolForUpdate.put("msgDatFile", line);
                        itemPolForUpdate.put("msgLogFile", msg);
                        itemPolForUpdate.put("status", status);
                        polForUpdate.add(itemPolForUpdate);
                    } //for quantity
                }

                // All lines passed: each is written, logged with its status and persisted with
                // updatePOLForPosExport, then the header is marked. For a two-pass header this
                // happens once per pass.
                if (okPOH) {
                    Iterator itPolForUpdate = polForUpdate.iterator();
                    while (itPolForUpdate.hasNext()) {
                        HashMap h = (HashMap) itPolForUpdate.next();
                        osw.write((String) h.get("msgDatFile") + CRLF);
                        osw.flush();
                        String logMsg = (String) h.get("msgLogFile") + formatString((String) h.get("status"), col[7]);
                        showMessage(log, logMsg);
                        //update each POL with finexpdate and finexpquantity
                        pdPurchaseOrderLine.updatePOLForPosExport(trans, (PurchaseOrderLine) h.get("POL"));
                        totalExported++;
                    }
                    pdPurchaseOrderHeader.updatePOHForPosExport(trans, poh.getID());
                } else {
                    // One failing line drops the whole header pass. Lines that were OK are logged
                    // with the logStatusOKNotExported text, every line counts as an error, and
                    // success is cleared so export throws after the commit.
                    Iterator itPolForUpdate = polForUpdate.iterator();
                    while (itPolForUpdate.hasNext()) {
                        HashMap h = (HashMap) itPolForUpdate.next();
                        String newStatus = (String) h.get("status");
                        if (newStatus.equals(res.getString("logStatusOK"))) {
                            newStatus = res.getString("logStatusOKNotExported");
                        }
                        String logMsg = (String) h.get("msgLogFile") + formatString(newStatus, col[7]);
                        showMessage(log, logMsg);
                        totalErrors++;
                    }
                    success = false;
                }

            }

        }
        hlp = formatString(DASH, maxLength, false, DASH_CH);
        showMessage(log, hlp);
        hlp = res.getString("logExportedLines") + SPACE + nf0.format(totalExported);
        showMessage(log, hlp);
        hlp = res.getString("logNotExportedLines") + SPACE + nf0.format(totalErrors);
        showMessage(log, hlp);
        showMessage(log, SPACE);

        return totalExported;

    }

    /**
     * "Not yet exported" means the header's financial export date is null or equals
     * ABSUtil.getABSMaxDate(). The status check comes first, so a status "50" header that was
     * never exported returns 0, not 1.
     */
    private int getAction_POH(PurchaseOrderHeader poh) {
        /*
         0  status 50 (completed) and not yet exported
         1  not yet exported
         2  status 50, exported and changed after the last export
         -1 otherwise
         */
        if ("50".equals(poh.getStatus().getCode())
                && (poh.getFinExpDate() == null || ABSUtil.compareSQLDates(poh.getFinExpDate(), ABSUtil.getABSMaxDate()) == 0)) {
            return 0;
        } else if (poh.getFinExpDate() == null || ABSUtil.compareSQLDates(poh.getFinExpDate(), ABSUtil.getABSMaxDate()) == 0) {
            return 1;
        }
        // Code 2 needs an export date that is strictly earlier than the header's timestamp. An
        // exported header with any other status returns -1, changed or not.
        if ("50".equals(poh.getStatus().getCode())
                && poh.getFinExpDate() != null
                && ABSUtil.compareSQLDates(poh.getFinExpDate(), ABSUtil.getABSMaxDate()) != 0
                && ABSUtil.compareSQLDates(poh.getFinExpDate(), poh.getTimestamp()) < 0) //2
        {
            return 2;
        }
        return -1;
    }

    private long getQty(PurchaseOrderLine pol, int action) {

        // Signed quantity for each action code. Codes 0, 1, 2 and 4 come from the header, and 3, 5
        // and 6 are set per line in exportPurchaseOrders. Example for code 4: cancelled 3 gives
        // −3.
        if (action == 4) {
            //cancel: negative cancelled quantity
            return -1 * pol.getQuantityCancelled();
        } else if (action == 0) {
            return pol.getQuantityOrdered();
        } else if (action == 1) {
            //create: ordered - cancelled
            return pol.getQuantityOrdered() - pol.getQuantityCancelled();

        } else if (action == 2) {
            // A rise in the cancelled quantity gives a negative result: exported 1 and now 3 gives
            // −2.
            return pol.getFinExpQtyCancelled() - pol.getQuantityCancelled();
        } //pol is created                       
        else if (action == 3 && (pol.getFinExpDate() == null || (ABSUtil.compareTimestamps(pol.getFinExpDate(), ABSUtil.getABSMaxTimestamp(), false) == 0))) {
            // Code 3 gives ordered minus cancelled only for a line never exported (export date
            // null or equal to ABSUtil.getABSMaxTimestamp()). An exported line with code 3 falls
            // through to 0.
            return pol.getQuantityOrdered() - pol.getQuantityCancelled();
        } else if (action == 5) {
            //ordered quantity changed since the last export
            if (pol.getQuantityOrdered() != pol.getFinExpQtyOrdered()) {
                // Ordered increase since the last export: 10 now against 8 exported gives 2.
                return pol.getQuantityOrdered() - pol.getFinExpQtyOrdered();
            }

        } else if (action == 6) {
            if (pol.getQuantityCancelled() != pol.getFinExpQtyCancelled()) {
                return pol.getFinExpQtyCancelled() - pol.getQuantityCancelled();
            }

        }
        // Reached for unknown codes and when codes 5 or 6 find no difference, so such records
        // carry a quantity of 0.
        return 0;
    }

    /**
     * Writes one CREATE line per stock receipt history row from getRSHForPosExport, with no
     * validation. Every non-null row counts as exported, so the error total stays 0. This method
     * writes no export mark back.
     */
    private void exportReceipts(Plant plant, OutputStreamWriter osw, FileWriter log)
            throws ServerArchipelException, IOException {

        showMessage(log, res.getString("logExpPOH"));

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String hlp = sdf.format(Calendar.getInstance().getTime());
        showMessage(log, res.getString("logExportDateTime") + hlp);
        showMessage(log, "");
        int col[] = new int[7];
        col[0] = 12;
        col[1] = 20;
        col[2] = 20;
        col[3] = 20;
        col[4] = 30;
        col[5] = 30;

        // col[6] is never assigned and is not summed: 12+20+20+20+30+30 plus 7 separators = 139.
        int maxLength = col[0] + col[1] + col[2] + col[3] + col[4] + col[5] + col.length;

        hlp = formatString(res.getString("colPoh_Number"), col[0]) + SPACE //Order
                + formatString(res.getString("colSupplier"), col[1]) + SPACE //Supplier
                + formatString(res.getString("colReceiptNr"), col[2]) + SPACE //Reference                
                + formatString(res.getString("colInv_Date"), col[3]) + SPACE //Date
                + formatString(res.getString("colPol_Line"), col[4]) + SPACE //Line number 
                + formatString(res.getString("colQty"), col[5]);
        showMessage(log, hlp);

        hlp = formatString(DASH, maxLength, false, DASH_CH);
        showMessage(log, hlp);

        int totalExported = 0;
        int totalErrors = 0;

        ArrayList srhList = pdReceiveInStockHistory.getRSHForPosExport(trans, plant);
        // An empty result is logged with errNoRows and returns before the footer.
        if (srhList == null || srhList.size() == 0) {
            hlp = res.getString("errNoRows");
            showMessage(log, hlp);
            return;
        }

        ReceiveInStockHistory rsh = null;
        String line = "";
        String msg = "";


        for (Iterator itSRH = srhList.iterator(); itSRH.hasNext();) {
            rsh = (ReceiveInStockHistory) itSRH.next();
            if (rsh == null) {
                continue;
            }


            // Field order: action, order number, system user ID, receipt number, business unit
            // code padded to 3, row ID, receive date, quantity with two decimals, EACH, location
            // code, and row code as the last field with no trailing separator.
            line = "ABS" + SEMICOLON + "CREATE" + SEMICOLON;

            line += nf0.format(rsh.getPurchaseOrderNumber()) + SEMICOLON; //3
            line += nf0.format(rsh.getSystemUserID()) + SEMICOLON;
            //Receiptnumber
            line += nf0.format(rsh.getReceiptNumber()) + SEMICOLON;
            //business unit code, zero-padded to 3
            line += formatString(rsh.getProcessBusinessUnit().getCode(), 3, true, '0') + SEMICOLON;
            line += nf0.format(rsh.getID()) + SEMICOLON; //4
            line += dateFormat.format(rsh.getReceiveDate()) + SEMICOLON; //5
            line += nfAmount.format(ABSUtil.round(rsh.getQuantity(), 2)) + SEMICOLON;
                   
            line += "EACH" + SEMICOLON;
            line += fmt(rsh.getLocationCode()) + SEMICOLON;
            line += fmt(rsh.getRowCode());

            osw.write(line + CRLF);
            osw.flush();

            msg = formatString(nf0.format(rsh.getPurchaseOrderNumber()), col[0]) + SPACE
                    + formatString(nf0.format(rsh.getSystemUserID()), col[1]) + SPACE
                    + formatString(nf0.format(rsh.getReceiptNumber()), col[2]) + SPACE
                    + formatString(rsh.getReceiveDate() == null ? "" : dateFormat.format(rsh.getReceiveDate()), col[3]) + SPACE
                    + formatString(nf0.format(rsh.getID()), col[4]) + SPACE
                    + formatString(nfAmount.format(ABSUtil.round(rsh.getQuantity(), 2)), col[4]);


            showMessage(log, msg);
            totalExported++;
        }

        hlp = formatString(DASH, maxLength, false, DASH_CH);
        showMessage(log, hlp);
        hlp = res.getString("logExportedLines") + SPACE + nf0.format(totalExported);
        showMessage(log, hlp);
        hlp = res.getString("logNotExportedLines") + SPACE + nf0.format(totalErrors);
        showMessage(log, hlp);
        showMessage(log, SPACE);

    }

    /*
     * Writes one invoice of the daily invoice export (header line and invoice lines).
     * Returns the number of exported lines and the number of errors.
     */
    public static ArrayList exportoneInvDailyLine(Transaction trans, Plant plant, InvoiceHeader ih, OutputStreamWriter osw, FileWriter log)
            throws ServerArchipelException, IOException {

        // The result always holds two Longs, [exported lines, errors]. An invoice that is null or
        // has no lines gives [0, 0]. This method is static but reads res, nf0, nfAmount and
        // dateFormat_dailyInv, so a PosFinancialInterface must have been constructed first.
        ArrayList result = new ArrayList();

        if (ih == null || ih.getInvoiceLines() == null || ih.getInvoiceLines().size() == 0) {
            result.add(Long.valueOf(0));
            result.add(Long.valueOf(0));
            return result;
        }

        Iterator itLines = ih.getInvoiceLines().iterator();

        String status = "";
        boolean okExp = false;
        String line = "";

        String msg = "";

        long totalExported = 0;
        long totalErrors = 0;
        double amountToExport = 0;
        Product prod = null;
        String accKey = "";
        String wearerName = "";
        String wearerNr = "";

        InvoiceLine ihl;
        InvoiceLineProduct ihlp;
        status = res.getString("logStatusOK");
        okExp = true;
        // The header record starts with IH. Its detail records, written below, start with ID.
        line += "IH" + SEMICOLON;

        //0. debtor legacy number                

        if (ih.getDebtor().getLegacyCustomerNumber() == null || ih.getDebtor().getLegacyCustomerNumber().equals("")) {
            // The debtor and the bill-to customer both need a legacy number. The debtor is checked
            // first, so its failure sets the status when both are missing.
            status = res.getString("msgErrLegacyCode"); //legacy code is mandatory
            okExp = false;
        } else if (ih.getCustomer().getLegacyCustomerNumber() == null || ih.getCustomer().getLegacyCustomerNumber().equals("")) {
            status = res.getString("msgErrLegacyCode"); //legacy code is mandatory
            okExp = false;
        }
        String billToCustNr = "";

        if (okExp) {
            // accKey is the first eight characters of the debtor's legacy number, put through
            // fmt_csv (semicolons to commas, upper case). The bill-to number takes the first seven
            // characters of the customer's legacy number and is then zero-padded to 7, so "4521"
            // becomes "0004521".
            accKey = fmt_csv(ih.getDebtor().getLegacyCustomerNumber().substring(0, Math.min(8, ih.getDebtor().getLegacyCustomerNumber().length())));
            billToCustNr = fmt_csv(ih.getCustomer().getLegacyCustomerNumber().substring(0, Math.min(7, ih.getCustomer().getLegacyCustomerNumber().length())));
            //Length 7
            billToCustNr = formatString(billToCustNr, 7, true, '0');
        }

        line += accKey + SEMICOLON;

        // Fields that follow: bill-to number, debtor name cut to 25 and upper-cased, pay-this
        // amount with commas replaced by dots, invoice number, invoice date as dd-MM-yyyy, house
        // number (empty when -1), business unit code, customer number, then the delivery address
        // fields.
        line += "0000" + SEMICOLON;

        //2
        line += billToCustNr + SEMICOLON;

        //3. debtor name, max 25 characters
        line += fmt_csv(ih.getDebtor().getName() != null ? ih.getDebtor().getName().substring(0, Math.min(25, ih.getDebtor().getName().length())) : "") + SEMICOLON;

        //4. Amount
        line += String.valueOf(nfAmount.format(ABSUtil.round(ih.getPayThisAmount(), MAX_NUMBER_OF_DECIMALS))).replaceAll(",", ".") + SEMICOLON;

        //5. 
        line += nf0.format(ih.getInvoiceNumber()) + SEMICOLON;
        //6. 
        line += dateFormat_dailyInv.format(ih.getInvoiceDate()) + SEMICOLON;
        //7.
        line += (ih.getHouseNumber() != -1 ? nf0.format(ih.getHouseNumber()) : "") + SEMICOLON; //Reference number
        //8.
        line += ih.getInvoiceBusinessUnit().getCode() + SEMICOLON;

        //DevCode
        line += ih.getCustomer().getNumber() + SEMICOLON;
        //DevAddr1
        line += (ih.getDeliveryAddress().getStreet() == null ? "" : ih.getDeliveryAddress().getStreet()) + SEMICOLON;
        //DevAddr2
        line += (ih.getDeliveryAddress().getStreet2() == null ? "" : ih.getDeliveryAddress().getStreet2()) + SEMICOLON;
        //DevCity
        line += ih.getDeliveryAddress().getCity() + SEMICOLON;
        //DevState
        line += (ih.getDeliveryAddress().getState() == null ? "" : ih.getDeliveryAddress().getState()) + SEMICOLON;
        //DevZip
        line += (ih.getDeliveryAddress().getZipCode() == null ? "" : ih.getDeliveryAddress().getZipCode()) + SEMICOLON;

        // The header line counts as one exported line. Detail lines are written only after it.
        if (okExp) {
            osw.write(line + CRLF);
            osw.flush();
            totalExported++;

            //for each invoiceline export 
            itLines = ih.getInvoiceLines().iterator();
            while (itLines.hasNext()) {

                ihl = (InvoiceLine) itLines.next();
                // The exported amount is the adjustment amount when an adjustment reason is set,
                // and the line amount otherwise.
                amountToExport = ihl.getAmount();
                if (ihl.getAdjustmentReason() != null) {
                    amountToExport = ihl.getAdjustmentAmount();
                }
                //Invoice number
                line = "ID" + SEMICOLON + nf0.format(ih.getInvoiceNumber()) + SEMICOLON;

                prod = null;
                wearerName = "";
                // The wearer number defaults to "000". A real number keeps at most its first three
                // characters and is not padded: 12345 gives "123" and 7 gives "7". The value -1
                // maps back to "000".
                wearerNr = "000";


                if (ihl instanceof InvoiceLineProduct) {
                    ihlp = (InvoiceLineProduct) ihl;

                    if (ihlp.getWearerEmployment() != null && ihlp.getWearerEmployment().getWearer() != null) {
                        wearerNr = String.valueOf(ihlp.getWearerEmployment().getWearer().getWearerNumber());
                        if (wearerNr == null || wearerNr.equals("") || wearerNr.equals("-1")) {
                            wearerNr = "000";
                        } else {
                            //Wearer nr length 3
                            wearerNr = wearerNr.substring(0, Math.min(3, wearerNr.length()));
                        }

                    }

                }

                line += accKey + SEMICOLON;
                line += wearerNr + SEMICOLON;

                //billtocustnr
                line += billToCustNr + SEMICOLON;

                // Product lines put their billing method in this field. Other lines leave it
                // empty.
                if (ihl instanceof InvoiceLineProduct) {
                    ihlp = (InvoiceLineProduct) ihl;
                    line += String.valueOf(ihlp.getBillingMethod()) + SEMICOLON;
                    prod = ihlp.getProduct();
                    wearerName = fmt_csv(ihlp.getWearerEmployment() != null && ihlp.getWearerEmployment().getWearer() != null ? ihlp.getWearerEmployment().getWearer().getFullName() : "");
                } else {
                    line += SEMICOLON;
                }

                //11, Product group
                status = res.getString("logStatusOK");
                if (ihl instanceof InvoiceLineProduct) {
                    // For a product line without a legacy product group code: if the product and
                    // group exist but the code is empty, the line is logged, counted as an error
                    // and skipped without being written. If the product or group is missing, the
                    // first three characters of the line type description are used instead.
                    if (prod == null || prod.getProductGroup() == null || prod.getProductGroup().getLegacyProductGroupCode() == null || prod.getProductGroup().getLegacyProductGroupCode().equals("")) {
                        if (prod != null && prod.getProductGroup() != null && (prod.getProductGroup().getLegacyProductGroupCode() == null || prod.getProductGroup().getLegacyProductGroupCode().equals(""))) {
                            status = res.getString("msgErrLegacyCode"); //legacy code is mandatory
                            msg = formatString(nf0.format(ih.getInvoiceNumber()), 10) + SPACE
                                    + formatString(nf0.format(ih.getDebtor().getNumber()), 25) + SPACE
                                    + formatString(nf0.format(ih.getCustomer().getNumber()), 25) + SPACE
                                    + formatString(ih.getInvoiceDate() == null ? "" : dateFormat_dailyInv.format(ih.getInvoiceDate()), 15) + SPACE
                                    + formatString(ihl.getCode(), 22) + SPACE
                                    + formatString(nfAmount.format(ABSUtil.round(amountToExport, MAX_NUMBER_OF_DECIMALS)), 22) + SPACE
                                    + formatString(status, 25);

                            showMessage(log, msg);
                            totalErrors++;

                            // continue skips both the write and the exported count for this line.
                            // The invoice header has already been written.
                            continue;

                        } else if (ihl.getInvoiceLineType() != null) {

                            String desc = ihl.getInvoiceLineType().getDescription(plant.getLanguage()).getDescription();
                            desc = desc != null && !desc.equals("") ? desc.substring(0, Math.min(3, desc.length())) : "";
                            line += desc + SEMICOLON; //product groupcode

                        }
                    } else {
                        // A legacy product group code longer than three characters is cut to its
                        // first three.
                        String prodCode = prod.getProductGroup().getLegacyProductGroupCode();
                        prodCode = prodCode.substring(0, Math.min(3, prodCode.length()));
                        line += prodCode + SEMICOLON; //product groupcode
                    }

                } else if (ihl.getInvoiceLineType() != null) {

                    // Non-product lines take the first three characters of the line type
                    // description. With no line type, this field is not added at all.
                    String desc = ihl.getInvoiceLineType().getDescription(plant.getLanguage()).getDescription();
                    desc = desc != null && !desc.equals("") ? desc.substring(0, Math.min(3, desc.length())) : "";
                    line += desc + SEMICOLON; //product groupcode

                }

                // Without a wearer name, the line description upper-cased through fmt_csv fills
                // the name field, which is cut to 15 characters.
                if (wearerName.equals("") && ihl.getDescription() != null) {
                    wearerName = fmt_csv(ihl.getDescription());
                }

                // When neither a wearer name nor a description exists, this field is left
                // empty.
                if (!wearerName.equals("")) {
                    line += wearerName.substring(0, Math.min(15, wearerName.length()));
                }
                // Fields that follow: product code cut to 9, quantity (billed plus adjustment
                // billed) with dot decimals, the line type number, and the amount with dot
                // decimals.
                line += SEMICOLON;

                //15. Product code
                line += (ihl.getCode() != null ? fmt_csv(ihl.getCode().substring(0, Math.min(9, ihl.getCode().length()))) : "") + SEMICOLON; //Product code
                //Quantity
                line += String.valueOf(nfAmount.format(ABSUtil.round(ihl.getBilledQty() + ihl.getAdjustmentBilledQty(), MAX_NUMBER_OF_DECIMALS))).replaceAll(",", ".") + SEMICOLON;
                //16. item type
                line += nf0.format(ihl.getInvoiceLineType().getType()) + SEMICOLON;
                //17 amount
                line += String.valueOf(nfAmount.format(ABSUtil.round(amountToExport, MAX_NUMBER_OF_DECIMALS))).replaceAll(",", ".");
                // A delivery scheme code, when present, is added as an extra final field. Product
                // lines with one therefore have one more field than the other lines.
                if (ihl instanceof InvoiceLineProduct) {
                    ihlp = (InvoiceLineProduct) ihl;
                    line += (ihlp.getDeliverySchemeCode() != null ? ";" + ihlp.getDeliverySchemeCode() : "");
                }

                msg = formatString(nf0.format(ih.getInvoiceNumber()), 10) + SPACE
                        + formatString(nf0.format(ih.getDebtor().getNumber()), 25) + SPACE
                        + formatString(nf0.format(ih.getCustomer().getNumber()), 25) + SPACE
                        + formatString(ih.getInvoiceDate() == null ? "" : dateFormat_dailyInv.format(ih.getInvoiceDate()), 15) + SPACE
                        + formatString(ihl.getCode(), 22) + SPACE
                        + formatString(nfAmount.format(ABSUtil.round(amountToExport, MAX_NUMBER_OF_DECIMALS)), 22) + SPACE
                        + formatString(status, 25);

                showMessage(log, msg);
                totalExported++;

                osw.write(line + CRLF);
                osw.flush();

            }

            result.add(Long.valueOf(totalExported));
            result.add(Long.valueOf(totalErrors));

        } else {
            // An invoice that fails the legacy-number check produces only this log line with empty
            // line columns. It returns [0, 1], so the whole invoice counts as one error.
            msg = formatString(nf0.format(ih.getInvoiceNumber()), 10) + SPACE
                    + formatString(nf0.format(ih.getDebtor().getNumber()), 25) + SPACE
                    + formatString(nf0.format(ih.getCustomer().getNumber()), 25) + SPACE
                    + formatString(ih.getInvoiceDate() == null ? "" : dateFormat_dailyInv.format(ih.getInvoiceDate()), 15) + SPACE
                    + formatString("", 22) + SPACE
                    + formatString("", 22) + SPACE
                    + formatString(status, 25);

            showMessage(log, msg);
            result.add(Long.valueOf(0));
            result.add(Long.valueOf(1));
            return result;
        }


        return result;


    }

    /**
     * The invoice loading and the per-invoice writing happen inside getDailyInvoicesForPosExport,
     * which gets the writer and the log. This method adds the log heading and the totals it
     * returns.
     */
    private void exportInvDaily(Plant plant, OutputStreamWriter osw, FileWriter log)
            throws ServerArchipelException, IOException {
        showMessage(log, res.getString("logExpInvDaily"));

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String hlp = sdf.format(Calendar.getInstance().getTime());
        showMessage(log, res.getString("logExportDateTime") + hlp);
        showMessage(log, "");

        int col[] = new int[8];
        col[0] = 10;
        col[1] = 25;
        col[2] = 25;
        col[3] = 15;
        col[4] = 22;
        col[5] = 22;
        col[6] = 25;

        // col[7] is never assigned but col.length still adds 8: 10+25+25+15+22+22+25+8 = 152.
        int maxLength = col[0] + col[1] + col[2] + col[3] + col[4] + col[5] + col[6] + col.length;
        hlp = formatString(res.getString("colInv_Invoice"), col[0]) + SPACE //Invoice
                + formatString(res.getString("colDebtor"), col[1]) + SPACE //Debtor
                + formatString(res.getString("colBill"), col[2]) + SPACE //Bill to
                + formatString(res.getString("colInv_Date"), col[3]) + SPACE //Invoice Date
                + formatString(res.getString("colInvLine"), col[4]) + SPACE //Invoice line 
                + formatString(res.getString("colInvLineAmount"), col[5]) + SPACE
                + formatString(res.getString("colInv_Status"), col[6]); //Status
        showMessage(log, hlp);

        hlp = formatString(DASH, maxLength, false, DASH_CH);
        showMessage(log, hlp);


        long totalExported = 0;
        long totalErrors = 0;

        // The call is expected to return [exported, errors] as Longs. A null result leaves both
        // totals at zero.
        ArrayList dataExport = pdInvoiceHeaderForExport.getDailyInvoicesForPosExport(trans, plant, osw, log);

        if (dataExport != null) {
            totalExported = ((Long) dataExport.get(0)).longValue();
            totalErrors = ((Long) dataExport.get(1)).longValue();
        }


        // When nothing was exported, errNoRows is logged and the footer is skipped, even if errors
        // were counted.
        if (totalExported == 0) {
            hlp = res.getString("errNoRows");
            showMessage(log, hlp);
            return;
        }



        hlp = formatString(DASH, maxLength, false, DASH_CH);
        showMessage(log, hlp);
        hlp = res.getString("logExportedLines") + SPACE + nf0.format(totalExported);
        showMessage(log, hlp);
        hlp = res.getString("logNotExportedLines") + SPACE + nf0.format(totalErrors);
        showMessage(log, hlp);
        showMessage(log, SPACE);

    }

    /**
     * The match is exact and case-sensitive, with no trimming, against six fixed term strings. The
     * matching text itself is written to the purchase order line.
     */
    private boolean isValidPaymentTerms(String desc) {
        if (desc == null) {
            return false;
        }


        if (desc.equals("1% 10 NET 30") || desc.equals("1% 15 NET 30")
                || desc.equals("2% 10 NET 30") || desc.equals("2% 15 NET 30")
                || desc.equals("IMMEDIATE") || desc.equals("NET 30")) {
            return true;
        }

        return false;
    }

    /*
     **************************
     * Format functions
     **************************
     */
    private static String formatString(String str, int strLen, boolean rightAlign) {
        // Shorthand that pads with spaces.
        return formatString(str, strLen, rightAlign, ' ');
    }

    /**
     * Null becomes an empty string. Text longer than strLen is cut from the right, so "ABCDEFGH"
     * with width 3 keeps "ABC". The result is trimmed and then passed to ABSUtil.LeftPad for right
     * alignment or ABSUtil.rightPad otherwise, with strLen and the filler, which gives the
     * zero-padded fields used above.
     */
    private static String formatString(String str, int strLen, boolean rightAlign, char filler) {
        String hlp = str;
        if (hlp == null) {
            hlp = "";
        }
        if (hlp.length() > strLen) {
            hlp = hlp.substring(0, strLen);
        }
        if (rightAlign) {
            hlp = ABSUtil.LeftPad(hlp.trim(), strLen, filler);
        } else {
            hlp = ABSUtil.rightPad(hlp.trim(), strLen, filler);
        }
        return hlp;
    }

    /**
     * Shorthand for left-aligned text padded with spaces, used for every log column.
     */
    private static String formatString(String str, int strLen) {
        return formatString(str, strLen, false, ' ');
    }

    private static String formatString(String str, int strLen, char filler) {
        return formatString(str, strLen, false, filler);
    }

    /**
     * A negative number becomes an empty string before padding. Too-long numbers keep the
     * rightmost digits when truncLeft is set: 123456 with width 4 gives "3456", and "1234"
     * otherwise.
     */
    private String formatNumber(long nr, int strLen, boolean leadZero, boolean truncLeft) {
        String hlp = String.valueOf(nr);
        if (nr < 0) {
            hlp = "";
        }
        hlp = hlp.trim();

        if (hlp.length() > strLen) {
            if (truncLeft) {
                hlp = hlp.substring(hlp.length() - strLen, hlp.length());
            } else {
                hlp = hlp.substring(0, strLen);
            }
        }
        if (leadZero) {
            hlp = ABSUtil.LeftPad(hlp, strLen, '0');
        } else {
            hlp = ABSUtil.LeftPad(hlp, strLen, ' ');
        }
        return hlp;
    }

    /**
     * Null becomes an empty string. LF and CR are removed one at a time, so a CR LF pair is gone
     * before the third replacement runs.
     */
    private static String removeCrLF(String input) {
        String sbuf = "";

        if (input == null) {
            return "";
        }

        sbuf = input.replaceAll(LF, "");
        sbuf = sbuf.replaceAll(CR, "");
        sbuf = sbuf.replaceAll(CRLF, "");

        return sbuf;
    }

    /**
     * Removes line breaks and deletes semicolons so a value cannot split or shift fields in a
     * record: "A;B" becomes "AB". Null becomes an empty field.
     */
    private String fmt(String input) {
        if (input == null) {
            return "";
        }

        String out = removeCrLF(input);

        out = out.replaceAll(SEMICOLON, "");

        return out;
    }

    /**
     * For the daily CSV, semicolons become commas instead of being deleted, and the text is
     * upper-cased with the default locale: "a;b" becomes "A,B".
     */
    private static String fmt_csv(String input) {
        if (input == null) {
            return "";
        }

        String out = removeCrLF(input);

        out = out.replaceAll(SEMICOLON, ",");
        out = out.toUpperCase();

        return out;
    }
}
