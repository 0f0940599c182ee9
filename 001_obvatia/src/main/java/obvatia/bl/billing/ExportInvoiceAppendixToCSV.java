/*
 * Turns invoice appendix data into CSV files in two stages. The prepare methods run inside a
 * database transaction and copy appendix rows into a staging table, tagged with an export session
 * number and an export type (invoice, client or costs per wearer). The export methods later read
 * back the unexported rows of one session and type, write them to files in a per-customer
 * subfolder of the configured export directory, and then delete the written rows. Settings,
 * charset, separator and the process log are loaded lazily by initializeExport whenever the
 * current plant differs from the one last loaded.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDCSVExport;
import obvatia.dal.customer.IPDCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class ExportInvoiceAppendixToCSV extends MethodObject {

    /**
     * Resource bundle for the log and error messages; it is only assigned in initializeExport, so
     * every message lookup relies on that method having run first.
     */
    protected ABSResourceBundle res;
    
    // CSV constants
    public static String SEPARATOR = ","; // CSV file separator
    /**
     * Every written row, in all three export kinds, ends with this carriage return plus line feed
     * pair.
     */
    public static final String CRLF = "\r\n"; // new row
    public static final String CR = "\r"; // new row
    public static final String LF = "\n"; // new row
    public static final String SPACE = " "; 
    public static final String PIPE = "|";
    public static final String TAB = "    ";
    public static final String EXTENSION = ".CSV";
    /**
     * A pair of double quotes, which is what a null text value is written as, so the column count
     * of a row stays the same whether or not the value is present.
     */
    public static final String EMPTY = "\"\"";
    private static final String QUOTE = "\"";
    public static final int NO_OF_DECIMALS = 2;
        
    /**
     * Base folder read from the CSVEXPORTDIR setting; each bill-to customer gets its own subfolder
     * below it, and it is set to null if the setting cannot be read.
     */
    private String exportDirectory;
    private String csvFileNamePrefix;
    
    // character encoding
    private Charset asciiCharset;
    /**
     * Name returned by ABSUtil for the EXPORTCHARSET setting; asciiCharset is built from it and
     * used for every OutputStreamWriter this class opens.
     */
    protected String charsetName = "";
 
    /**
     * The output streams are fields rather than locals so that the finally blocks, and the
     * row-by-row wearer export that spans several calls, can reach and close the currently open
     * file.
     */
    private FileOutputStream fos;
    private OutputStreamWriter osw;
    
    private Session session;
    private SimpleDateFormat dateFormat;
    
    /**
     * Process log for the current run; created by initializeExport and ended by closeLog.
     */
    private ScheduledProcessLogFile logProcessing = null;
    /**
     * Id of the log job row created in initializeExport; it stays -1 when no job row was created,
     * and closeLog only updates the job's end time when it is above -1.
     */
    long absLogProcessJobID = -1l; 
    
    private IPDCSVExport pdCSVExport;
    private IPDCustomer pdCustomer;
    
    /**
     * Prefix from the CSVCLIENTEXPFILEPREFIX setting, used only for the client appendix file
     * names.
     */
    private String csvClientFileNamePrefix;
    
    /**
     * Plant that the settings were last loaded for; each entry point compares it with the
     * session's current plant and calls initializeExport again when it is null or different.
     */
    Plant lastPlant;
    
    /**
     * Base name for the process log; each entry point sets it to the name of its export kind just
     * before it calls initializeExport.
     */
    private String logFileName = "ExportInvoiceAppendixToCSV";
    /**
     * These three fields carry state between successive calls of exportToCostsPerWearerCSV: which
     * customer folder is open, which invoice file is open, and which export session the rows came
     * from.
     */
    private String previousBillToCustomer = "";
    private String previousInvoiceNo = "";
    private long previousExportNo = -1l;
    /**
     * Gates the costs per wearer path in both prepareExport and exportToCSV; it stays false when
     * the module lookup fails.
     */
    boolean hasWearerInvoiceCategory = false;
    
    /**
     * Only stores the session and checks for the module; settings are not loaded here but on first
     * use through the lastPlant check.
     */
    public ExportInvoiceAppendixToCSV(Session newSession) {
        
        this.session = newSession;
        // Day-month-year pattern used only to stamp the process log with today's date.
        dateFormat = new SimpleDateFormat("ddMMyyyy");
        
        try
        {
            // Check if the plant has the wearer invoice category module
            hasWearerInvoiceCategory = AppServer.getInstance().hasModule(newSession.getCurrentBusinessUnit().getPlant().getCode(), "WEARERINVOICECATEGORY"); 
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
                   
    }
    
    /**
     * Loads everything the export methods depend on for the session's current plant: the resource
     * bundle, the process log (plus a job row when logging does not go to a file), the charset,
     * the separator, the export folder and both file name prefixes. A failing setting is logged
     * and leaves its default, so a run continues with partial settings.
     */
    public void initializeExport() throws ServerArchipelException
    {
        // the bundle is needed by the error messages below
        res = ABSResourceBundle.getBundle("ExportInvoiceAppendixToCSV_Res");

        Plant plant = session.getCurrentBusinessUnit().getPlant();
                        
        int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plant);
        // A job row is created only for a known destination that is not the plain file
        // destination; with -1 or the file destination, absLogProcessJobID keeps its earlier
        // value.
        if((settingLogDestination > -1) && (settingLogDestination != ScheduledProcessLogFile.LOG_DESTINATION_FILE))
        { 
            // add entry to table AbsLogProcessJob
            long workstation_id = (session.getWorkstation() != null) ? session.getWorkstation().getID() : -1l;
            long systemUser_ID = (session.getSysUserProfile() != null) ? session.getSysUserProfile().getID() : -1l;
            AbsLogProcessJob absLogProcessJob = AppServer.getInstance().createAbsLogProcessJobObject("PrintAppendixes", plant.getID(), workstation_id,systemUser_ID );
            if(absLogProcessJob != null) absLogProcessJobID = absLogProcessJob.getID();
        }
        // The log is created after the job id is known because the id is passed into it.
        logProcessing = new ScheduledProcessLogFile( logFileName, 
                                                     dateFormat.format( Calendar.getInstance().getTime()), 
                                                     absLogProcessJobID,
                                                     settingLogDestination);
                                
        // Zero is the fallback both when the setting is absent and when reading it fails; ABSUtil
        // maps the number to a charset name before Charset.forName is called.
        int chset = 0;
        try
        {
            // get characterset 
            chset = AppServer.getInstance().getIntSettingValue(plant, "EXPORTCHARSET");
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting")+ " " + "EXPORTCHARSET");
            chset = 0;
        }
        charsetName = ABSUtil.getCharsetForSystemSetting(chset);
        asciiCharset = Charset.forName(charsetName);
        
        try {
            // Only the value 2 switches to a semicolon. SEPARATOR is static, so the value set here
            // is shared by all instances, and nothing in this class sets it back to a comma.
            if(AppServer.getInstance().getIntSettingValue(plant, "CSVGRIDEXPORTSEPARATOR") == 2)
            {
                SEPARATOR = ";"; // Microsoft Excel Value separator
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting")+ " " + "CSVGRIDEXPORTSEPARATOR");
        }

        // Starts as an empty string and becomes null only when reading the setting throws.
        exportDirectory = "";
        try
        {
            // get the exportdirectory from the system settings
            exportDirectory = AppServer.getInstance().getStringSettingValue(plant, "CSVEXPORTDIR");
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting")+ " " + "CSVEXPORTDIR");
            exportDirectory = null;
        }
        try
        {
            // get the CSV file name prefix from the system settings
            csvFileNamePrefix = AppServer.getInstance().getStringSettingValue(plant, "CSVEXPFILENAMEPREFIX");
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting")+ " " + "CSVEXPFILENAMEPREFIX");

        }
        // get the client CSV file name prefix from the system settings
        try
        {
            csvClientFileNamePrefix = AppServer.getInstance().getStringSettingValue(plant, "CSVCLIENTEXPFILEPREFIX");
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting")+ " " + "CSVCLIENTEXPFILEPREFIX");

        }
        // Recorded last, so that a failure earlier in this method leaves lastPlant unchanged and
        // the next entry point tries the initialisation again.
        lastPlant = plant;
    }
    
    /**
     * Runs one of the three prepare methods inside a single transaction of its own, chosen by
     * appendixCsvType: 30 for invoice rows, 36 for client rows, and 37 for wearer rows only when
     * the module is present. Any other value stages nothing but still commits the empty
     * transaction.
     */
    public void prepareExport(InvoiceHeader invoiceHeader
            , long csvExportSessionNo, int decimals
            , int appendixCsvType) throws ServerArchipelException  {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(session);
            if (appendixCsvType == 30) {
                prepareInvoiceExportWithinTrans(trans, invoiceHeader, csvExportSessionNo, decimals);
            } else if (appendixCsvType == 36) {
                prepareClientCSVExportWithinTrans(trans, invoiceHeader, csvExportSessionNo, decimals);
            } else if (appendixCsvType == 37 && hasWearerInvoiceCategory) {
                prepareCostsPerWearerCSVExportWithinTrans(trans, invoiceHeader, csvExportSessionNo, decimals);
            }
            // Commit is reached even when single rows failed to insert, because the prepare
            // methods catch those per row; the rows that did insert are kept.
            trans.commit();
        } catch (ServerArchipelException ex) {
            // Only a ServerArchipelException rolls back and is passed on to the caller; other
            // exceptions go to the server handler.
            trans.rollback(); 
            throw ex;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // The transaction is released in every outcome, including the rethrow above.
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    
    /**
     * Copies the invoice appendix rows for one invoice into the staging table under the given
     * session number with export type 0. The caller supplies the transaction, so nothing is
     * committed here. With no rows returned, nothing is written.
     */
    public void prepareInvoiceExportWithinTrans(Transaction trans, InvoiceHeader invoiceHeader
            , long csvExportSessionNo
            , int decimals) throws ServerArchipelException
    {
        // Re-initialising here also resets the process log name for this export kind.
        if((lastPlant == null) || (!lastPlant.equals(session.getCurrentBusinessUnit().getPlant())))
        {
            logFileName = "ExportInvoiceAppendixToCSV";
            initializeExport();
        }
                
        // The decimals argument is passed through to the data layer; this class does no rounding
        // of its own.
        ArrayList vInvoiceAppendixCSV = pdCSVExport.getInvoiceAppendixCSV(trans, invoiceHeader.getID(), decimals);

        // check if there are any records to be exported and export it
        if (vInvoiceAppendixCSV != null && vInvoiceAppendixCSV.size() > 0) 
        {            
            CSVExport csvExport;
            Iterator it = vInvoiceAppendixCSV.iterator();
            while (it.hasNext()) {
                
                csvExport = (CSVExport) it.next();

                csvExport.setCsvExportSessionNo(csvExportSessionNo);          
                // The type byte is what the matching export method filters on later: 0 here, 1 for
                // client rows, 2 for wearer rows.
                csvExport.setCsvExportType((byte)0 /*Invoice CSV*/);                
                try {
                    // A failed insert is written to the process log with priority 1 and the loop
                    // continues, so one bad row does not stop the others from being staged.
                    pdCSVExport.create(csvExport);
                }
                catch(ServerArchipelException ex)
                {
                    try
                    {
                        addToLog(logProcessing,res.getString("msgCouldNotInsert1")+ " " + invoiceHeader.getInvoiceNumber() +
                         res.getString("msgCouldNotInsert2") + " " + csvExport.getLineNumber() + " " + res.getString("msgCouldNotInsert3") + " " + 
                         csvExport.getCostcenterCode() + " " + res.getString("msgCouldNotInsert4"),1);
                    }
                    catch(Exception e){ ExceptionHandlerServer.handle(e); }

                }
            }
        } 
    }
                
    /**
     * Writes the files for all three kinds in a fixed order for the same session number. Each
     * called method ends the process log in its own finally block, and the wearer files are
     * written only when the module is present.
     */
    public void exportToCSV(long csvExportSessionNo) throws ServerArchipelException 
    {
                    exportToInvoiceCSV(csvExportSessionNo);
                    exportToClientCSV(csvExportSessionNo);
                    if(hasWearerInvoiceCategory)
                    {
                      prepareExportToCostsPerWearerCSV(csvExportSessionNo);
                    }
    }
    
    /**
     * Reads the staged rows of type 0 that are still marked as not exported, groups them by
     * bill-to customer, and writes one timestamped file per customer into that customer's
     * subfolder. After each file is closed, that customer's staged rows are deleted. A missing
     * export folder is logged and nothing is written.
     */
    public void exportToInvoiceCSV(long csvExportSessionNo) throws ServerArchipelException 
    {
        try {
            
            // Settings are loaded here as well because this method can be called in a run where no
            // prepare method ran.
            if((lastPlant == null) || (!lastPlant.equals(session.getCurrentBusinessUnit().getPlant())))
            {
                logFileName = "ExportInvoiceAppendixToCSV";
                initializeExport();
            }
            
            // Check if the directory exists
            File dir = new File(exportDirectory);
            
            // Only the base folder has to exist in advance; customer subfolders are created below
            // it as needed.
            if(!dir.exists())
            {   
                addToLog(logProcessing,res.getString("InvalidCSVEXPORTDIRvalue1")+ " "+exportDirectory+" "+res.getString("InvalidCSVEXPORTDIRvalue2"),1);
                     
                return;
            }
                /**
                 * Create a new CSV file, by making a
                 * selection. Make an empty selection
                 * criteria SelectionCriteria object
                 */
                SelectionCriteria sc = new SelectionCriteria();

                // add sessionno to selection criteria
                sc.addCondition("CSVEXPORTSESSIONNO", 1, csvExportSessionNo, 9);
                // The EXPORTED = N condition plus the session number restrict the query to rows
                // staged for this session that are not yet marked as exported.
                sc.addCondition("EXPORTED", 1, "N", 9);
                sc.addCondition("CSVEXPORTTYPE", 1, (byte) 0 /*Invoice CSV*/, 9);
                
                // invoke getCollection()
                ArrayList listCSVExport = pdCSVExport.getCollection(sc);

                // Returning here still runs the finally block, so the log is ended even when there
                // is nothing to export.
                if(listCSVExport == null || listCSVExport.size() == 0)
                {
                    return;
                }
                // Maps each bill-to customer number to its rows, keeping the order of the query
                // within each list. Hashtable enumeration has no defined order, so the order in
                // which customer files are written is unspecified.
                Hashtable allInvoicesPerBillToCustomer = new Hashtable();
                ArrayList listInvoices = null;
                
                Iterator it = listCSVExport.iterator();

                CSVExport csvExport;
                
                while (it.hasNext()) {
                    csvExport = (CSVExport) it.next();
                    
                    // Because the same list object is put back under the same key, the put below
                    // only matters for the first row of a customer.
                    if(allInvoicesPerBillToCustomer.containsKey(csvExport.getBillToCustomerNo()))
                    {
                        listInvoices = (ArrayList)allInvoicesPerBillToCustomer.get(csvExport.getBillToCustomerNo()); 
                    }
                    else
                    {
                        listInvoices = new ArrayList();
                    }                    
                    listInvoices.add(csvExport);
                    allInvoicesPerBillToCustomer.put(csvExport.getBillToCustomerNo(), listInvoices);
                }
                                
                String csvFileSeparator;
                
                Enumeration allBillToCustomer = allInvoicesPerBillToCustomer.keys();
                
                while(allBillToCustomer.hasMoreElements())
                {
                    // The customer number must parse as a long for the separator lookup; a
                    // customer with no separator of its own falls back to the shared SEPARATOR.
                    String billToCustomerNo = (String)allBillToCustomer.nextElement();
                    
                    // Get the CSV file separator 
                    csvFileSeparator = pdCustomer.getCsvFileSeparatorByCustomerNo(Long.parseLong(billToCustomerNo));
                    if (csvFileSeparator == null)
                        csvFileSeparator = SEPARATOR;
                    
                    listInvoices = (ArrayList)allInvoicesPerBillToCustomer.get(billToCustomerNo);
                    
                    // Check if the Directory for the customer exists otherwise create it.
                    HelperTools.makeFolder(exportDirectory+File.separatorChar +billToCustomerNo);  
                    
                    // Make a filename from csv_prefix_date_time.CSV
                    DateFormat format = new SimpleDateFormat("yyMMdd_HHmmss");
                    // Names have the form prefix_yyMMdd_HHmmss.CSV, so two files for the same
                    // customer made within the same second get the same name.
                    String filename = csvFileNamePrefix+"_"+ format.format(new Date());
                    filename = filename.concat(EXTENSION);

                    File file = new File(exportDirectory+File.separatorChar+billToCustomerNo, filename);                                                                        
                    // createNewFile does nothing if the file is already there; the stream below
                    // then opens in append mode because the file exists, so rows are added to an
                    // existing file of the same name.
                    file.createNewFile();
                    
                    fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
                    osw = new OutputStreamWriter(fos,asciiCharset);
                    
                    Iterator iter = listInvoices.iterator();
                    
                    // The tax line state is reset for each customer, so the skipping rule below
                    // never crosses from one customer's file into another's.
                    boolean taxLine = false;
                    boolean prevTaxLine = false;
                    String prevTaxLineCode = null;
                    
                    while (iter.hasNext())
                    {
                        csvExport = (CSVExport)iter.next();
                        
                        // A row counts as a tax line when its line type code is the string "18".
                        taxLine = csvExport.getInvoiceLineTypeCode().equals(String.valueOf(18));
                        
                        // check if the previous invoiceline is the same tax line, if yes then do not show it, otherwise show it...
                        if( ( taxLine && prevTaxLine)
                                && csvExport.getCode().equals(prevTaxLineCode)
                                )
                        {
                            // A tax line directly following a written tax line with the same code
                            // is left out. The previous-row state is only updated for written
                            // rows, so a whole run of identical tax lines collapses to one.
                            // Example: tax A, tax A, tax B writes the first A and B only.
                            continue; // do not show this invoiceline
                        }
                        
                        // Builds one row of 24 columns. Text values are wrapped in double quotes,
                        // and null text values become a quoted empty field. Numbers pass through
                        // formatDecimal, and the last column has no trailing separator.
                        StringBuffer sbuffHeader = new StringBuffer();
                        
                        // set invoice data
                        sbuffHeader.append( csvExport.getInvoiceNo() + csvFileSeparator );
                        sbuffHeader.append( csvExport.getBillToCustomerNo() + csvFileSeparator );
                        sbuffHeader.append( csvExport.getDelToCustomerNo() + csvFileSeparator );
                        // The delivery customer name is quoted with no null check, so a null value
                        // is written as the text null inside the quotes.
                        sbuffHeader.append( QUOTE + csvExport.getDelToCustomerName() + QUOTE + csvFileSeparator );
                        sbuffHeader.append( csvExport.getYear() + csvFileSeparator );
                        sbuffHeader.append( csvExport.getWeek() + csvFileSeparator );
                        // set costcenter
                        if ( csvExport.getCostcenterCode() != null)
                            sbuffHeader.append( QUOTE + csvExport.getCostcenterCode() + QUOTE + csvFileSeparator );
                        else
                            sbuffHeader.append( getEmptyFields(1) + csvFileSeparator );

                        if ( csvExport.getCostcenterName() != null)
                            sbuffHeader.append( QUOTE + csvExport.getCostcenterName() + QUOTE + csvFileSeparator );
                        else
                            sbuffHeader.append( getEmptyFields(1) + csvFileSeparator );

                        sbuffHeader.append( csvExport.getInvoiceLineTypeCode() + csvFileSeparator );
                        sbuffHeader.append( QUOTE + csvExport.getInvoiceLineTypeDesc() + QUOTE + csvFileSeparator );
                        if ( csvExport.getActivityCode() != null)
                            sbuffHeader.append( QUOTE+ csvExport.getActivityCode() + QUOTE + csvFileSeparator );
                        else
                            sbuffHeader.append (getEmptyFields(1) + csvFileSeparator);
                        if ( csvExport.getActivityDesc() != null)
                            sbuffHeader.append( QUOTE + csvExport.getActivityDesc() + QUOTE + csvFileSeparator );
                        else
                            sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);

                        // code = articlenumber 
                        sbuffHeader.append( QUOTE + csvExport.getCode() + QUOTE + csvFileSeparator );
                        sbuffHeader.append( QUOTE + csvExport.getDescription() + QUOTE + csvFileSeparator );
                        // sizedescription
                        if ( csvExport.getSizeDescription() != null)
                            sbuffHeader.append( QUOTE + csvExport.getSizeDescription() + QUOTE + csvFileSeparator );
                        else
                            sbuffHeader.append( getEmptyFields(1) + csvFileSeparator );

                        // finishing method description
                        if ( csvExport.getFinishingmethodDescription()!= null)
                            sbuffHeader.append( QUOTE + csvExport.getFinishingmethodDescription() + QUOTE + csvFileSeparator );
                        else
                            sbuffHeader.append( getEmptyFields(1) + csvFileSeparator );
                                                                                                                            
                        // Quantity, amount and discount are passed to formatDecimal without a null
                        // check, so these values must be present in every staged row; price and
                        // tax percentage have checks because they can be null.
                        sbuffHeader.append( formatDecimal(csvExport.getQuantity(),csvFileSeparator) + csvFileSeparator );

                        if ( csvExport.getRegistrationunitCode()!= null) // registrationunit code
                            sbuffHeader.append( QUOTE + csvExport.getRegistrationunitCode() + QUOTE + csvFileSeparator );
                        else
                            sbuffHeader.append( getEmptyFields(1) + csvFileSeparator );
                        
                        // For example, with a semicolon separator a price of 12.50 is written as
                        // 12,50, so its decimal mark cannot be read as a column break.
                        if ( csvExport.getPrice() != null) // price is null for Order invoicelines
                            sbuffHeader.append( formatDecimal(csvExport.getPrice(),csvFileSeparator) + csvFileSeparator );
                        else
                            sbuffHeader.append( getEmptyFields(1) + csvFileSeparator );

                        sbuffHeader.append( formatDecimal(csvExport.getAmount(),csvFileSeparator) + csvFileSeparator );
                        
                        if ( csvExport.getTaxpercentage() != null) // tax percentage is null for Order invoicelines
                            sbuffHeader.append( formatDecimal(csvExport.getTaxpercentage(),csvFileSeparator) + csvFileSeparator );
                        else
                            sbuffHeader.append( getEmptyFields(1) + csvFileSeparator );
                        
                        sbuffHeader.append( formatDecimal(csvExport.getDiscountpercentage(),csvFileSeparator) + csvFileSeparator );
                        // add costspecificationcode and description - if they are filled in
                        if ( csvExport.getCostspecificationCode() != null)
                            sbuffHeader.append( QUOTE + csvExport.getCostspecificationCode() + QUOTE + csvFileSeparator );
                        else
                            sbuffHeader.append( getEmptyFields(1) + csvFileSeparator );

                        // A cost specification description of exactly ** is written as an empty
                        // field, the same as a null one.
                        if ( csvExport.getCostspecificationDescription() != null 
                                && ! csvExport.getCostspecificationDescription().equals("**"))
                            sbuffHeader.append( QUOTE + csvExport.getCostspecificationDescription() + QUOTE );
                        else
                            sbuffHeader.append( getEmptyFields(1) );
                        
                        // add new line
                        sbuffHeader.append(CRLF);
                        
                        // remember invoicelinetype and code
                        prevTaxLineCode = csvExport.getCode();
                        // Updated only after a row has been built, so skipped rows never change
                        // the comparison for the next row.
                        prevTaxLine = taxLine;
                         
                        try {
                            osw.write(sbuffHeader.toString());
                        }
                        catch (IOException iox) {
                            ExceptionHandlerServer.handle(iox);
                        }
                    }
                    
                    // Flushed and closed per customer before that customer's staged rows are
                    // deleted, so rows are only removed once their file has been written out.
                    osw.flush();
                    
                    // The rows for this customer are removed by customer number, session number
                    // and type 0, which keeps other customers and other export types in the
                    // staging table.
                    osw.close();
                    
                    // delete the exported records in db
                    pdCSVExport.deleteExportedCSV(billToCustomerNo, csvExportSessionNo, (byte) 0 /*Invoice CSV*/);

               }
        } catch (ServerArchipelException | IOException ex) {
            // A ServerArchipelException from the data layer here is handled and not passed on; the
            // loop over the remaining customers stops at that point.
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                // Closing again in finally covers an exception thrown halfway through a file; the
                // fields still point to the last streams opened.
                if ( osw != null)
                osw.close();
                if(fos != null)
                fos.close();
            
            } catch (Exception ex) {
                  ExceptionHandlerServer.handle(ex);
            }
           // Every run of this method ends the process log and sets the job end time, whatever the
           // outcome.
           closeLog();    
                
        }
    }
    
    /**
     * A ServerArchipelException from the log is only written to the server log, but an IOException
     * is passed on to the caller.
     */
    private void addToLog(ScheduledProcessLogFile fw,String message, int priority) throws IOException
    {
        try
        {
            fw.addMessageLine(message, priority, true);
        }
        catch(ServerArchipelException ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }
    
    /**
     * Ends the log file and then stamps the job end time. A failure of the timestamp update is
     * caught separately, so it never masks the ending of the log.
     */
    private void closeLog()
    {
        try
        {
            if(logProcessing != null) logProcessing.end();

            // Only runs when initializeExport created a job row.
            if(absLogProcessJobID > -1)
            {
                try
                {
                    AppServer.getInstance().updateAbsLogProcessJobForEndTimestamp(absLogProcessJobID);
                }
                catch(Exception ex)
                {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "ExportInvoiceAppendixToCSV");
                    
                }
            }
        }
        catch(ServerArchipelException ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }
    
    /**
     * getEmptyFields creates a string with a number of empty fields.
     * A number of "" are added do the string.
     * 
     * @param noOfFields definiton of number of empty fields
     * @return empty fields
     */
    private String getEmptyFields(int noOfFields) {
        // The buffer capacity equals the field count, although each field is two characters; for
        // example, 3 gives three quoted empty fields back to back.
        StringBuffer sbuf = new StringBuffer(noOfFields);

        for (int i = 0; i < noOfFields; i++) {
            sbuf.append(EMPTY);
        }

        return sbuf.toString();
    }
    /**
     * Swaps the decimal mark so it does not clash with the separator: with ; every dot becomes a
     * comma, and with , every comma becomes a dot. Any other separator, such as a tab, leaves the
     * value unchanged. The input must not be null, since indexOf is called on it.
     */
    private String formatDecimal(String hlp,String csvFileSeparator)
    {
        if ( csvFileSeparator.equals(";") && (hlp.indexOf(".")> -1)) {
            hlp=hlp.replace(".", ",");
        }
        if ( csvFileSeparator.equals(",")&& (hlp.indexOf(",")> -1)) {
            hlp=hlp.replace(",",".");
        }
        return hlp;
    }
    
    /**
     * Same staging as the invoice variant, but the rows come from the client delivery notes of the
     * invoice and are tagged with type 1. Insert failures are logged and skipped, and committing
     * is left to the caller.
     */
    public void prepareClientCSVExportWithinTrans(Transaction trans, InvoiceHeader invoiceHeader,
            long csvExportSessionNo,
            int decimals) throws ServerArchipelException
    {
        // The log name set here is the client one, so a first call through this path names the log
        // after the client export.
        if((lastPlant == null) || (!lastPlant.equals(session.getCurrentBusinessUnit().getPlant())))
        {
            logFileName = "ExportClientAppendixToCSV";
            initializeExport();
        }
                
        // Unlike the invoice variant, the whole invoice header is passed to the data layer, not
        // only its id.
        ArrayList clientDeliveryNotesAppendixCSVList = pdCSVExport.getClientDeliveryNotesAppendixCSV(trans, invoiceHeader, decimals);

        if (clientDeliveryNotesAppendixCSVList != null && clientDeliveryNotesAppendixCSVList.size() > 0) {
            Iterator it = clientDeliveryNotesAppendixCSVList.iterator();            
            CSVExport csvExport = null;

            while (it.hasNext()) {
                csvExport = (CSVExport) it.next();
                csvExport.setCsvExportSessionNo(csvExportSessionNo);
                // Type 1 is the value exportToClientCSV later selects on.
                csvExport.setCsvExportType((byte)1 /*ClientApp CSV*/);
                try {
                    pdCSVExport.create(csvExport);
                }
                catch(ServerArchipelException ex)
                {
                    try
                    {
                        addToLog(logProcessing,res.getString("msgCouldNotInsert1")+ " " + invoiceHeader.getInvoiceNumber() +
                         res.getString("msgCouldNotInsert2") + " " + csvExport.getLineNumber() + " " + res.getString("msgCouldNotInsert3") + " " + 
                         csvExport.getCostcenterCode() + " " + res.getString("msgCouldNotInsert4"),1);
                    }
                    catch(Exception e){ ExceptionHandlerServer.handle(e); }

                }        
            }
        } 
    }

    /**
     * Stages the costs per wearer rows for one invoice with type 2. prepareExport only reaches
     * this method when the plant has the wearer invoice category module.
     */
    public void prepareCostsPerWearerCSVExportWithinTrans(Transaction trans, InvoiceHeader invoiceHeader
            , long csvExportSessionNo
            , int decimals) throws ServerArchipelException
    {
        // Re-initialising here names the log after the costs per wearer export.
        if((lastPlant == null) || (!lastPlant.equals(session.getCurrentBusinessUnit().getPlant())))
        {
            logFileName = "ExportCostsPerWearerAppendixToCSV";
            initializeExport();
        }
                
        // Insert failures below are logged per row in the same way as in the other two prepare
        // methods.
        ArrayList costsPerWearerAppendixCSVList = pdCSVExport.getCostsPerWearerAppendixCSV(trans, invoiceHeader, decimals);

        if (costsPerWearerAppendixCSVList != null && costsPerWearerAppendixCSVList.size() > 0) {
            Iterator it = costsPerWearerAppendixCSVList.iterator();            
            CSVExport csvExport = null;

            while (it.hasNext()) {
                csvExport = (CSVExport) it.next();
                csvExport.setCsvExportSessionNo(csvExportSessionNo);
                // Type 2 is the value prepareExportToCostsPerWearerCSV later selects on.
                csvExport.setCsvExportType((byte)2 /*CostsPerWearer CSV*/);
                try {
                    pdCSVExport.create(csvExport);
                }
                catch(ServerArchipelException ex)
                {
                    try
                    {
                        addToLog(logProcessing,res.getString("msgCouldNotInsert1")+ " " + invoiceHeader.getInvoiceNumber() +
                         res.getString("msgCouldNotInsert2") + " " + csvExport.getLineNumber() + " " + res.getString("msgCouldNotInsert3") + " " + 
                         csvExport.getCostcenterCode() + " " + res.getString("msgCouldNotInsert4"),1);
                    }
                    catch(Exception e){ ExceptionHandlerServer.handle(e); }

                }        
            }
        } 
    }    
    /**
     * Client counterpart of exportToInvoiceCSV: it selects staged rows of type 1, groups them by
     * bill-to customer, and writes one timestamped file per customer with the client prefix. After
     * each file it deletes that customer's rows of type 1. Only IOException is caught here, so a
     * ServerArchipelException reaches the caller after the finally block has run.
     */
    public void exportToClientCSV(long csvExportSessionNo) throws ServerArchipelException 
    {
        
        try {
           
            // The lastPlant check repeats here so that this method also works when it is called on
            // its own.
            if((lastPlant == null) || (!lastPlant.equals(session.getCurrentBusinessUnit().getPlant())))
            {
                logFileName = "ExportClientAppendixToCSV";
                initializeExport();
            }

            // Check if the directory exists
            File dir = new File(exportDirectory);
            
            if(!dir.exists())
            {   
                addToLog(logProcessing,res.getString("InvalidCSVEXPORTDIRvalue1")+ " "+exportDirectory+" "+res.getString("InvalidCSVEXPORTDIRvalue2"),1);
                     
                return;
            }
                /**
                 * Create a new CSV file, by making a
                 * selection. Make an empty selection
                 * criteria SelectionCriteria object
                 */
                SelectionCriteria sc = new SelectionCriteria();

                // add sessionno to selection criteria
                sc.addCondition("CSVEXPORTSESSIONNO", 1, csvExportSessionNo, 9);
                sc.addCondition("EXPORTED", 1, "N", 9);
                // Type 1 keeps this query apart from invoice and wearer rows staged under the same
                // session number.
                sc.addCondition("CSVEXPORTTYPE", 1, (byte) 1 /*ClientApp CSV*/, 9);
                
                // invoke getCollection()
                ArrayList listCSVExport = pdCSVExport.getCollection(sc);

                if(listCSVExport == null || listCSVExport.size() == 0)
                {
                    return;
                }
                
                // Same grouping as in the invoice export: one list per bill-to customer, kept in
                // query order, with the customer enumeration order unspecified.
                Hashtable allInvoicesPerBillToCustomer = new Hashtable();
                ArrayList listInvoices = null;
                
                Iterator it = listCSVExport.iterator();

                CSVExport csvExport;
                
                while (it.hasNext()) {
                    csvExport = (CSVExport) it.next();
                    
                    if(allInvoicesPerBillToCustomer.containsKey(csvExport.getBillToCustomerNo()))
                    {
                        listInvoices = (ArrayList)allInvoicesPerBillToCustomer.get(csvExport.getBillToCustomerNo()); 
                    }
                    else
                    {
                        listInvoices = new ArrayList();
                    }                    
                    listInvoices.add(csvExport);
                    allInvoicesPerBillToCustomer.put(csvExport.getBillToCustomerNo(), listInvoices);
                }
                                
                String csvFileSeparator;
                
                Enumeration allBillToCustomer = allInvoicesPerBillToCustomer.keys();
                
                while(allBillToCustomer.hasMoreElements())
                {
                    // As in the invoice export, the customer number has to be numeric for the
                    // separator lookup.
                    String billToCustomerNo = (String)allBillToCustomer.nextElement();
                    // Get the CSV file separator 
                    csvFileSeparator = pdCustomer.getCsvFileSeparatorByCustomerNo(Long.parseLong(billToCustomerNo));
                    if (csvFileSeparator == null)
                        csvFileSeparator = SEPARATOR;
                    
                    listInvoices = (ArrayList)allInvoicesPerBillToCustomer.get(billToCustomerNo);
                    
                    // Check if the Directory for the customer exists otherwise create it.
                    HelperTools.makeFolder(exportDirectory+File.separatorChar +billToCustomerNo);                            
                    // Make a filename from client_csv_prefix_date_time.CSV
                    DateFormat format = new SimpleDateFormat("yyMMdd_HHmmss");
                    // Names follow the form clientprefix_yyMMdd_HHmmss.CSV and land in the same
                    // customer subfolder as the invoice files.
                    String filename = csvClientFileNamePrefix +"_"+ format.format(new Date());
                    filename = filename.concat(EXTENSION);

                    File file = new File(exportDirectory+File.separatorChar+billToCustomerNo, filename);                                                                        
                    file.createNewFile();
                    
                    // Append mode is true after createNewFile, so rows are added to an existing
                    // file with the same name.
                    fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
                    osw = new OutputStreamWriter(fos,asciiCharset);
                    
                    Iterator iter = listInvoices.iterator();
                    
                    boolean taxLine = false;
                    boolean prevTaxLine = false;
                    String prevTaxLineCode = null;
                    
                    while (iter.hasNext())
                    {
                        csvExport = (CSVExport)iter.next();

                        // The same tax line skipping as in the invoice export applies, with its
                        // state reset for each customer.
                        taxLine = csvExport.getInvoiceLineTypeCode().equals(String.valueOf(18));
                        
                        // check if the previous invoiceline is the same tax line, if yes then do not show it, otherwise show it...
                        if( ( taxLine && prevTaxLine)
                                && csvExport.getCode().equals(prevTaxLineCode)
                                )
                        {
                            continue; // do not show this invoiceline
                        }
                        
                        StringBuffer sbuffHeader = new StringBuffer();
                        
                        // set invoice data
                        sbuffHeader.append( csvExport.getInvoiceNo() + csvFileSeparator );
                        sbuffHeader.append( csvExport.getBillToCustomerNo() + csvFileSeparator );
                        sbuffHeader.append( csvExport.getDelToCustomerNo() + csvFileSeparator );
                        sbuffHeader.append( QUOTE + csvExport.getDelToCustomerName() + QUOTE + csvFileSeparator );
                        sbuffHeader.append( csvExport.getYear() + csvFileSeparator );
                        sbuffHeader.append( csvExport.getWeek() + csvFileSeparator );
                        // set costcenter
                        if ( csvExport.getCostcenterCode() != null)
                            sbuffHeader.append( QUOTE + csvExport.getCostcenterCode() + QUOTE + csvFileSeparator );
                        else
                            sbuffHeader.append( getEmptyFields(1) + csvFileSeparator );

                        if ( csvExport.getCostcenterName() != null)
                            sbuffHeader.append( QUOTE + csvExport.getCostcenterName() + QUOTE + csvFileSeparator );
                        else
                            sbuffHeader.append( getEmptyFields(1) + csvFileSeparator );

                        // The cost specification columns sit directly after the cost centre here,
                        // earlier in the row than in the invoice file.
                        if (csvExport.getCostspecificationCode() != null)
                            sbuffHeader.append( QUOTE + csvExport.getCostspecificationCode() + QUOTE + csvFileSeparator );
                        else
                            sbuffHeader.append( getEmptyFields(1) + csvFileSeparator );
                        
                        if (csvExport.getCostspecificationDescription() != null && !csvExport.getCostspecificationDescription().equals("**"))
                            sbuffHeader.append( QUOTE + csvExport.getCostspecificationDescription() + QUOTE + csvFileSeparator );
                        else
                            sbuffHeader.append( getEmptyFields(1) + csvFileSeparator );

                        sbuffHeader.append( csvExport.getInvoiceLineTypeCode() + csvFileSeparator );
                        sbuffHeader.append( QUOTE + csvExport.getInvoiceLineTypeDesc() + QUOTE + csvFileSeparator );
                        if ( csvExport.getActivityCode() != null)
                            sbuffHeader.append( QUOTE+ csvExport.getActivityCode() + QUOTE + csvFileSeparator );
                        else
                            sbuffHeader.append (getEmptyFields(1) + csvFileSeparator);
                        if ( csvExport.getActivityDesc() != null)
                            sbuffHeader.append( QUOTE + csvExport.getActivityDesc() + QUOTE + csvFileSeparator );
                        else
                            sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);

                        // code = articlenumber 
                        sbuffHeader.append( QUOTE + csvExport.getCode() + QUOTE + csvFileSeparator );
                        
                        // sizedescription
                        if ( csvExport.getSizeDescription() != null)
                            sbuffHeader.append( QUOTE + csvExport.getSizeDescription() + QUOTE + csvFileSeparator );
                        else
                            sbuffHeader.append( getEmptyFields(1) + csvFileSeparator );

                        // finishing method description
                        if ( csvExport.getFinishingmethodDescription()!= null)
                            sbuffHeader.append( QUOTE + csvExport.getFinishingmethodDescription() + QUOTE + csvFileSeparator );
                        else
                            sbuffHeader.append( getEmptyFields(1) + csvFileSeparator );
                                                                                                                            
                        sbuffHeader.append( formatDecimal(csvExport.getQuantity(),csvFileSeparator) + csvFileSeparator );

                        if ( csvExport.getRegistrationunitCode()!= null) // registrationunit code
                            sbuffHeader.append( QUOTE + csvExport.getRegistrationunitCode() + QUOTE + csvFileSeparator );
                        else
                            sbuffHeader.append( getEmptyFields(1) + csvFileSeparator );
                        
                        if ( csvExport.getPrice() != null) // price is null for Order invoicelines
                            sbuffHeader.append( formatDecimal(csvExport.getPrice(),csvFileSeparator) + csvFileSeparator );
                        else
                            sbuffHeader.append( getEmptyFields(1) + csvFileSeparator );

                        sbuffHeader.append( formatDecimal(csvExport.getAmount(),csvFileSeparator) + csvFileSeparator );
                                                                                                                                                            
                        // The description is quoted without a null check and comes after the
                        // amount in this layout.
                        sbuffHeader.append( QUOTE + csvExport.getDescription()+ QUOTE + csvFileSeparator );

                        if ( csvExport.getTaxpercentage() != null) // tax percentage is null for Order invoicelines
                            sbuffHeader.append( formatDecimal(csvExport.getTaxpercentage(),csvFileSeparator) + csvFileSeparator );
                        else
                            sbuffHeader.append( getEmptyFields(1) + csvFileSeparator );
                        
                        sbuffHeader.append( formatDecimal(csvExport.getDiscountpercentage(),csvFileSeparator) + csvFileSeparator );
                        
                        // Client columns follow from here; the row has 34 columns in all, and
                        // every one of them, the last included, ends with a separator.
                        if ( csvExport.getAdminNumber() != null)
                            sbuffHeader.append( QUOTE +csvExport.getAdminNumber()+QUOTE + csvFileSeparator );
                        else
                            sbuffHeader.append( getEmptyFields(1) + csvFileSeparator);

                        sbuffHeader.append( csvExport.getClientNumber() + csvFileSeparator );
                       
                        if ( csvExport.getClientName() != null)
                            sbuffHeader.append( QUOTE + csvExport.getClientName() + QUOTE + csvFileSeparator );
                        else
                            sbuffHeader.append( getEmptyFields(1) + csvFileSeparator);
                        
                        if ( csvExport.getClientInvoiceCategoryCode() != null)
                            sbuffHeader.append( QUOTE +csvExport.getClientInvoiceCategoryCode()+QUOTE + csvFileSeparator );
                        else
                            sbuffHeader.append( getEmptyFields(1) + csvFileSeparator);
                        
                        if ( csvExport.getClientInvoiceCategoryCode() != null)
                            sbuffHeader.append( QUOTE +csvExport.getClientInvoiceCategoryCode()+QUOTE + csvFileSeparator );
                        else
                            sbuffHeader.append( getEmptyFields(1) + csvFileSeparator);

                        if ( csvExport.getClientRemark()!= null) // client remark
                            sbuffHeader.append( QUOTE + csvExport.getClientRemark() + QUOTE + csvFileSeparator );
                        else
                            sbuffHeader.append( getEmptyFields(1) + csvFileSeparator );                        
                        
                        if ( csvExport.getClientSignal()!= null)
                            sbuffHeader.append( QUOTE + csvExport.getClientSignal() + QUOTE + csvFileSeparator );
                        else
                            sbuffHeader.append( getEmptyFields(1) + csvFileSeparator );
                        
                        // The delivery note number and the in-between table price are written as
                        // they are, without quotes and without formatDecimal.
                        sbuffHeader.append( csvExport.getClientDeliveryNoteNumber() + csvFileSeparator );
                        sbuffHeader.append( csvExport.getPriceInBetweenTable() + csvFileSeparator );
                        
                        if ( csvExport.getPublicServiceNumber() != null)
                            sbuffHeader.append( QUOTE +csvExport.getPublicServiceNumber()+ QUOTE + csvFileSeparator );
                        else
                            sbuffHeader.append( getEmptyFields(1) + csvFileSeparator);
                        
                        // add new line
                        sbuffHeader.append(CRLF);
                        
                        // remember invoicelinetype and code
                        prevTaxLineCode = csvExport.getCode();
                        // As in the invoice export, the state is only updated for rows that were
                        // written.
                        prevTaxLine = taxLine;                        
                        try {
                            osw.write(sbuffHeader.toString());
                        }
                        catch (IOException iox) {
                            ExceptionHandlerServer.handle(iox);
                        }
                    }
                    
                    // The rows are deleted with type 1 only after the file has been flushed and
                    // closed.
                    osw.flush();
                    
                    osw.close();
                    
                    // delete the exported records in db
                    pdCSVExport.deleteExportedCSV(billToCustomerNo, csvExportSessionNo,(byte)1 /*ClientApp CSV*/);

               }                
        } catch (IOException ex) {
            // Only IOException is handled here; other exceptions pass through the finally block to
            // the caller.
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                if ( osw != null)
                osw.close();
                if(fos != null)
                fos.close();
            
            } catch (Exception ex) {
                  ExceptionHandlerServer.handle(ex);
            }
           // Ends the log and the job timestamp, whatever the outcome.
           closeLog();    
                
        }
    }
    
    /**
     * Loops for every CSV export record and calls exportToCostsPerWearerCSV 
     * @param csvExportSessionNo
     * @throws ServerArchipelException 
     */
    public void prepareExportToCostsPerWearerCSV(long csvExportSessionNo) throws ServerArchipelException 
    {
                
        // The lastPlant check and folder test match the other export methods. A missing folder is
        // logged and the method returns, which still runs closeLog.
        try {                
            if((lastPlant == null) || (!lastPlant.equals(session.getCurrentBusinessUnit().getPlant())))
            {
                logFileName = "ExportCostsPerWearerAppendixToCSV";
                initializeExport();
            }
            // Check if the directory exists
            File dir = new File(exportDirectory);
            
            // If the base folder does not exist, no wearer file is written for any customer.
            if(!dir.exists())
            {   
                addToLog(logProcessing,res.getString("InvalidCSVEXPORTDIRvalue1")+ " "+exportDirectory+" "+res.getString("InvalidCSVEXPORTDIRvalue2"),1);
                     
                return;
            }
                /**
                 * Create a new CSV file, by making a
                 * selection. Make an empty selection
                 * criteria SelectionCriteria object
                 */
                SelectionCriteria sc = new SelectionCriteria();

                // add sessionno to selection criteria
                sc.addCondition("CSVEXPORTSESSIONNO", 1, csvExportSessionNo, 9);
                sc.addCondition("EXPORTED", 1, "N", 9);
                // Type 2 restricts the selection to costs per wearer rows of this session.
                sc.addCondition("CSVEXPORTTYPE", 1, (byte) 2 /*CostsPerWearer CSV*/, 9);

                // this method loops through records
                // and calls exportToCostsPerWearerCSV
                // for every record
                pdCSVExport.exportCollectionForCostsPerWearerAppendixCSV(sc, this);
                                                
                // Per record, exportToCostsPerWearerCSV deletes a customer's rows only when the
                // next customer starts, so the last customer's rows are deleted here once the data
                // layer returns. The check skips the delete when no record was processed.
                try {
                    // delete the exported records in db
                    if (previousBillToCustomer != null && !previousBillToCustomer.equals("") && previousExportNo != -1l)
                        pdCSVExport.deleteExportedCSV(previousBillToCustomer, previousExportNo, (byte) 2 /*CostsPerWearer CSV*/);
                    // Closes the file that the last record left open.
                    if(osw != null)
                        osw.close();
                    if(fos != null)
                        fos.close();
            
                } catch (Exception ex) {
                      ExceptionHandlerServer.handle(ex);
                }
                                          
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Runs even though exportToCostsPerWearerCSV already ended the log once for each
            // record.
            closeLog();    
                
        }
    }
    
    /**
     * Restores the fields that exportToCostsPerWearerCSV compares against, so that the next record
     * is treated as a new customer and a new invoice. The stream references are dropped without
     * being closed.
     */
    public void resetValuesForExportToCostsPerWearerCSV()
    {
        fos = null;
        osw = null;
        previousBillToCustomer = "";
        previousInvoiceNo = "";
        previousExportNo = -1l;
    }
        
    /**
     * Writes a single staged wearer row and relies on fields kept from the previous call. A change
     * of bill-to customer deletes the previous customer's staged rows and creates the new folder,
     * and a change of invoice number closes the current file and starts
     * WearerInvoice_<invoice>.CSV afresh. Rows therefore have to arrive grouped by customer and by
     * invoice, or files get rewritten.
     */
    public void exportToCostsPerWearerCSV(CSVExport csvExport) throws ServerArchipelException 
    {
        // A null row is ignored without touching any state or the log.
        if (csvExport == null)
            return;
        // Settings are checked on every call, but only reloaded when the plant has changed.
        if((lastPlant == null) || (!lastPlant.equals(session.getCurrentBusinessUnit().getPlant())))
        {
            logFileName = "ExportCostsPerWearerAppendixToCSV";
            initializeExport();
        }
        try
        {
            // Start and end dates are written as yyyyMMdd using the session locale.
            DateFormat format = new SimpleDateFormat("yyyyMMdd", session.getLocale()); // format for the date fields
            
            String csvFileSeparator;
            
            String billToCustomerNo = csvExport.getBillToCustomerNo();
            // Remembered so that the caller can delete the last customer's rows with the right
            // session number after all records are done.
            previousExportNo = csvExport.getCsvExportSessionNo();
            // Get the CSV file separator 
            csvFileSeparator = csvExport.getCsvFileSeparator();
            // The separator comes from the staged row itself rather than from a customer lookup,
            // and falls back to the shared SEPARATOR when it is null.
            if (csvFileSeparator == null)
                csvFileSeparator = SEPARATOR;

            // Check the directory change
            if (!previousBillToCustomer.equals(csvExport.getBillToCustomerNo()))
            {
                // delete the exported records in db
                pdCSVExport.deleteExportedCSV(previousBillToCustomer, csvExport.getCsvExportSessionNo(), (byte) 2 /*CostsPerWearer CSV*/);
                // Check if the Directory for the customer exists otherwise create it.
                HelperTools.makeFolder(exportDirectory+File.separatorChar +billToCustomerNo);            
                // Updated only after the delete and the folder creation, so the delete above still
                // targets the customer that was just finished.
                previousBillToCustomer = csvExport.getBillToCustomerNo();                
            }
            // Check the file change
            if (!previousInvoiceNo.equals(csvExport.getInvoiceNo()))
            {
                // Closing before a new file is opened makes sure the previous invoice file is
                // complete before this one starts.
                if (osw != null)
                    osw.close();
                if (fos != null)
                    fos.close();

                // Make a filename from WearerInvoice_invoiceno.CSV
                String filename = "WearerInvoice_"+csvExport.getInvoiceNo();
                filename = filename.concat(EXTENSION);

                File file = new File(exportDirectory+File.separatorChar+billToCustomerNo, filename);    
                // Deleting first means a repeated run replaces the invoice file instead of
                // appending to it.
                if (file.exists())
                    file.delete();
                
                file.createNewFile();

                // The file has just been created empty, so opening in append mode writes from the
                // start.
                fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
                // Only set once the new file is open, so a failure above leaves the same invoice
                // to be retried on the next row.
                previousInvoiceNo = csvExport.getInvoiceNo();
            }
            // A new writer is wrapped around the same stream on every call; the flush below pushes
            // each row through before the writer reference is replaced.
            osw = new OutputStreamWriter(fos,asciiCharset);

            StringBuffer sbuffHeader = new StringBuffer();
                        
                // The six columns are written unquoted, each followed by the separator: wearer
                // number, amount, invoice number, end date, start date and wearer name.
                sbuffHeader.append(csvExport.getWearerNumber() + csvFileSeparator );
                sbuffHeader.append(formatDecimal(csvExport.getAmount(),csvFileSeparator) + csvFileSeparator );
                sbuffHeader.append(csvExport.getInvoiceNo() + csvFileSeparator );
                // The end date comes before the start date in the row, and both must be non-null
                // for the formatter.
                sbuffHeader.append(format.format(csvExport.getEndDate()) + csvFileSeparator);
                sbuffHeader.append(format.format(csvExport.getStartDate()) + csvFileSeparator);
                sbuffHeader.append(csvExport.getWearerName() + csvFileSeparator );
                sbuffHeader.append(CRLF);
                
                try {
                    osw.write(sbuffHeader.toString());
                }
                catch (IOException iox) {
                    ExceptionHandlerServer.handle(iox);
                }
                // Flushing after every row matters because the writer object is replaced on the
                // next call and would otherwise hold buffered text.
                osw.flush();
                
        } catch (IOException ex) {
            // On an IOException, both streams are closed, so the next row of the same invoice
            // writes into a closed stream and is reported through the handler again.
            ExceptionHandlerServer.handle(ex);
            try {
                if ( osw != null)
                    osw.close();
                if(fos != null)
                    fos.close();

            } catch (Exception ex2) {
                  ExceptionHandlerServer.handle(ex2);
            }
        } finally {
            // Runs after each record, so the process log is ended once per row in addition to the
            // final call made by prepareExportToCostsPerWearerCSV.
            closeLog();                    
        }
    }
}
