/*
 * Writes a fixed-width journal text file from a batch of invoices and checks the account codes
 * that each detail line carries. An export call reads plant settings for the target folder and
 * file name, picks the first unused numbered file name, and reports progress to a timestamped log
 * file and to an optional progress listener. It then writes one header record, two detail records
 * per invoice line, a trailer with the running count and total, and a closing text record. The
 * record builders share the detail counters as instance state, so the header must come first and
 * the trailer last. The static methods split a dash- or semicolon-separated code into numeric
 * parts, padded to six, and can ask a remote validation service about them.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.XMLReader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds the state of one export in fields (streams, file name, counters, dates), so one instance
 * should run one export at a time.
 */
public class ExportInvoicesToUnd extends MethodObject {

    /**
     * Shared by all instances and replaced by each constructor with a bundle for that session's
     * language, so the static methods print messages in the language of the most recently built
     * instance.
     */
    protected static ABSResourceBundle res;

    private static final String CRLF = "\r\n";
    private static final String CR = "\r";
    private static final String LF = "\n";
	private static final String SPACE = " ";
	private static final String DASH = "-";
	private static final String SEMICOLON = ";";
    /**
     * Amounts are rounded to two decimals and then written in hundredths without a decimal point.
     */
    private static final int NO_OF_DECIMALS = 2;

	/**
	 * Status codes returned by the split and validation methods; 0 means valid and every failure
	 * is negative.
	 */
	public static final int FOAPAL_ERR_CODE_EMPTY = -1;
	public static final int FOAPAL_ERR_CODE_INVALID = -2;
	public static final int FOAPAL_ERR_CODE_INVALIDLENGTH = -3;
	public static final int FOAPAL_ERR_CODE_VALID = 0;
    /**
     * Returned when the validation service's connection or input stream cannot be opened.
     */
    public static final int FOAPAL_ERR_VALIDATION_EXPIRED = -4;
    
    /**
     * Account code for the second detail record of any line that is not a product line with a
     * finishing method; it splits into 119950, 5505, 85001, 91000 and two empty parts.
     */
    public static final String DEBIT_FOAPAL = "119950-5505-85001-91000";

    private ProxyCallbackProgressListener proxyPL;

    private File directory = null;
    private String printFileName;
	
	private Charset asciiCharset;
	/**
	 * Resolved from the EXPORTCHARSET setting in the constructor; the export file writer encodes
	 * with the matching Charset.
	 */
	protected String charsetName = "";
	private FileOutputStream fos;
	private OutputStreamWriter osw;
	
    /**
     * Base name of the log file; createLogFile adds a minute stamp and .txt.
     */
    protected String PROCESSING_FILE_NAME = "ExportInvoicesToUND";
    private FileWriter logProcessing = null;

    private Session session;

    private IPDInvoiceHeader pdInvoiceHeader;

    private NumberFormat nf0;
    private SimpleDateFormat dateFormat;

    /**
     * Fixed when the object is built, so the file name, the logged export date and the invoice
     * export stamps all use the construction date, not the time each export runs.
     */
    private Date currentDate = null;
    /**
     * Set from the exported invoices before the header is built; the header record prints it as
     * yyyyMMdd.
     */
    private Date lastDateInvoicePeriod = null;

    /**
     * Running count and sum of detail records; reset by getHeaderRecord, raised by
     * getDetailRecord, read by getTrailerRecord and restored when an invoice fails.
     */
    private int numberOfDetailRecords = 0;
    private double totalDetailAmount = 0;

    /**
     * URL of the validation service from FOAPALVALIDATION; stays null if the setting cannot be
     * read.
     */
    private String foapalValidation = null;
    /**
     * Value of FOAPALVALIDATIONRESPONSE, passed as the read timeout of the validation call; stays
     * 0 if the setting fails.
     */
    private int foapalValidationResponse = 0;
    /**
     * Status message of the most recent parsed validation reply, shared by all callers because it
     * is static.
     */
    public static String lastErrorMsg = null;
	
    public ExportInvoicesToUnd(Session session) {
        super();

        this.session = session;

        // Building an instance also switches the static bundle, and with it the messages of the
        // static methods, to this session's language.
        res = ABSResourceBundle.getBundle("ExportInvoicesToUnd_Res",ABSUtil.getLocale(session.getCurrentLanguage().getCode()));
		// A failed setting read is only logged and falls back to setting value 0, which ABSUtil
		// maps to a charset name.
		int chset = 0;
		try {
			chset = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
        } catch (Exception ex) {
        	ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + "EXPORTCHARSET");
			chset = 0;
        }
		charsetName = ABSUtil.getCharsetForSystemSetting(chset);
		asciiCharset = Charset.forName(charsetName);

        try {
            this.foapalValidation = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "FOAPALVALIDATION");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + "FOAPALVALIDATION");
        }

        try {
            this.foapalValidationResponse = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "FOAPALVALIDATIONRESPONSE");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + "FOAPALVALIDATIONRESPONSE");
        }

        dateFormat = new SimpleDateFormat("yyyyMMdd");

        // Whole-number formatter without grouping, so 1234 prints as 1234 rather than 1,234; used
        // for invoice numbers, counts and amounts in hundredths.
        nf0 = NumberFormat.getInstance();
        nf0.setMinimumFractionDigits(0);
        nf0.setMaximumFractionDigits(0);
        nf0.setParseIntegerOnly(true);
        nf0.setGroupingUsed(false);

        this.currentDate = new Date(Calendar.getInstance().getTime().getTime());
    }

    /**
     * Entry for callers with a plain callback: wraps it in a proxy, starts the process, and lets
     * the private method end that process when done (ownProgressWindow true).
     */
    public void exportInvoices(Transaction trans, CallbackObject pl, ArrayList allInvoices, Date exportDate) throws ServerArchipelException {
    	if (pl != null) {
    		this.proxyPL = new ProxyCallbackProgressListener(pl);
    	} else {
    		this.proxyPL = null;
    	}
    	if (this.proxyPL != null) {
    		this.proxyPL.startProcess();
    	}
    	this.exportInvoices(trans, this.proxyPL, allInvoices, exportDate, true);
    }

    /**
     * Entry for callers that already run a progress listener; the private method leaves it open
     * and adds a blank spacer line before its own messages.
     */
    public void exportInvoices(Transaction trans, ProxyCallbackProgressListener proxyPL, ArrayList allInvoices, Date exportDate) throws ServerArchipelException {
    	this.exportInvoices(trans, proxyPL, allInvoices, exportDate, false);
    }

    /**
     * Runs the export inside the caller's transaction. When exportDate is null, each exported
     * invoice is stamped with currentDate and the transaction is committed at the end; a non-null
     * exportDate regenerates a file for those invoices without stamping or committing. Unexpected
     * exceptions are reported and roll the transaction back; cancellation rolls back silently.
     */
    private void exportInvoices(Transaction trans, ProxyCallbackProgressListener proxyPL, ArrayList allInvoices, Date exportDate, boolean ownProgressWindow) throws ServerArchipelException {
		try {
            // The log is opened first so that every later message, including a missing-directory
            // error, is recorded; closeLogAndEndPL closes it in the finally block.
            this.logProcessing = new FileWriter(this.createLogFile(PROCESSING_FILE_NAME));
			String dirPath = "";
			try {
				dirPath = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "FINEXPORTDIRECTORY");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + "FINEXPORTDIRECTORY");
				dirPath = null;
			}
			// Without a target directory nothing is written and the method returns; the finally
			// block still closes the log.
			if (dirPath == null || dirPath.trim().equals("")) {
                this.showErrorMessage(proxyPL, this.logProcessing, res.getString("msgNoDirectory"));
				return;
			}
			
			printFileName = "ExportInvoicesToUND";
			try {
				printFileName = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "FINEXPORTFILENAME");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + "FINEXPORTFILENAME");
				printFileName = null;
			}

            boolean emptyAdded = false;
			// A missing directory is reported and then created; only a failed mkdirs stops the
			// export.
			File fileDir = new File(dirPath.endsWith("" + File.separatorChar) ? dirPath : dirPath + File.separatorChar);
			if (!fileDir.isDirectory()) {
                if (ownProgressWindow == false) {
                    this.showMessage(proxyPL, null, " ");
					emptyAdded = true;
				}
                this.showErrorMessage(proxyPL, null, res.getString("msgFilePath") + " " + dirPath + " " + res.getString("msgCreateExportPath"));
                boolean isCreated = fileDir.mkdirs();
				if (!isCreated) {
					throw new ServerArchipelException("Error creating directory!");
				}
			}

			// An unset file name falls back to the default base name with an error message, but
			// the export goes on.
			if (printFileName == null || printFileName.trim().equals("")) {
                if (ownProgressWindow == false) {
                    this.showMessage(proxyPL, null, " ");
					emptyAdded = true;
				}
                this.showErrorMessage(proxyPL, this.logProcessing, res.getString("msgNoFileNameDefined"));
				printFileName = "ExportInvoicesToUND";
			}
			SimpleDateFormat dateFormat2 = new SimpleDateFormat("MMddyyyy");
			printFileName += dateFormat2.format(this.currentDate);
			// The base name gets the MMddyyyy date, then a sequence number and jv.txt, and the
			// first free name is taken, ending in 01jv.txt, 02jv.txt and so on. Numbers 1 to 99
			// use two zero-filled digits; from 100 on, the number is left-aligned in five
			// characters with trailing zeros, so 100 gives 10000.
			int i = 1;
			String fname = printFileName + formatString("" + i, 2, true, '0') + "jv.txt";
			File dir = new File(dirPath);
			File f = new File(dir, fname);
			// find the first sequence number not used yet
			while (f.exists()) {
				i ++;
				fname = printFileName + ((i < 100) ? formatString("" + i, 2, true, '0') : formatString("" + i, 5, '0')) + "jv.txt";
				f = new File(dir, fname);
			}
            printFileName = fname;

            // With a caller-owned listener, a blank line separates this export's messages from
            // earlier ones unless one was already added above.
            if (proxyPL != null) {
				if (ownProgressWindow == false && emptyAdded == false) {
                    this.showMessage(proxyPL, null, " ");
				}
                this.showMessage(proxyPL, null, res.getString("msgStartExport"));
			}

            // Header lines go to the log and listener before any invoice is read, so even an
            // export that finds no invoices leaves a log with date, user and file name.
            this.writeHeaderInfo(proxyPL, this.logProcessing, dirPath + File.separatorChar + printFileName, this.currentDate, this.session.getSysUserProfile().getName(), exportDate);
            
            // An empty query result ends the export before the file is created, so no journal file
            // is left behind.
            ArrayList invoices = pdInvoiceHeader.getInvoicesForUndExport(trans, allInvoices, exportDate);
            if (invoices == null || invoices.size() == 0) {
                this.showErrorMessage(proxyPL, this.logProcessing, res.getString("msgNoInvoicesFound"));
                return;
            }

            directory = new File(dirPath);
            File file = new File(directory, printFileName);
            // If the name was taken after the existence scan, createNewFile returns false and the
            // export aborts through the generic exception path with a rollback.
            boolean isCreated = file.createNewFile();
            if (!isCreated) {
                throw new ServerArchipelException("Error creating file!");
            }
            // The file was just created empty, so opening it in append mode still starts writing
            // at its beginning.
            fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
            osw = new OutputStreamWriter(fos, asciiCharset);

            if (proxyPL != null) {
                // One progress step per invoice.
                proxyPL.setNoOfSubunitsBar(invoices.size());
            }

            // Must be set before getHeaderRecord, which formats this date into the header.
            this.lastDateInvoicePeriod = pdInvoiceHeader.getLastDayInvoicePeriod(trans, invoices);

            String sbuff = "";
			// Fixed first two fields of every record: the user field is LAUNDRY and the document
			// code is blank, which formatString turns into eight spaces.
			String sysUserStr = "LAUNDRY";
            String docCode = "";
            // Writing the header also resets the detail counters, so it must precede every detail
            // record.
            sbuff = getHeaderRecord(sysUserStr, docCode);
            osw.write(sbuff);
            osw.flush();

            Iterator lineIterator = null;
            InvoiceLine line = null;
            InvoiceHeader invoiceHeader = null;
            String debit = "";
            String credit = "";
            StringBuilder sb = null;
            Iterator invoiceIterator = invoices.iterator();
            while (invoiceIterator.hasNext()) {
                invoiceHeader = (InvoiceHeader) invoiceIterator.next();

                // An invoice's records are collected first and written only after all of its lines
                // succeed, so a failing line leaves none of that invoice in the file.
                sb = new StringBuilder("");
                debit = "";
                credit = "";
                
                this.writeInvoiceInfo(proxyPL, this.logProcessing, invoiceHeader);
                // Snapshot of the counters before the invoice. Example: after 10 records totalling
                // 500.00, an invoice whose second line fails has already added two records for its
                // first line; the catch puts the counters back to 10 and 500.00, so the trailer
                // counts only written records.
                int savedRecords = this.numberOfDetailRecords;
                double savedAmount = this.totalDetailAmount;

	            try {
		            lineIterator = invoiceHeader.getInvoiceLines().iterator();
		            while (lineIterator.hasNext()) {
		                line = (InvoiceLine) lineIterator.next();
		                // Detail records read the invoice number, customer and invoice total
		                // through the line, so the back reference is set first.
		                line.setInvoiceHeader(invoiceHeader);
		                // Each invoice line yields two records with the same unsigned amount: one
		                // with the customer's account code and one with the finishing method's
		                // code or the default code, carrying opposite D/C letters.
		                debit = getDetailRecord(sysUserStr, docCode, line, true);
		                credit = getDetailRecord(sysUserStr, docCode, line, false);

                        sb.append(debit);
                        sb.append(credit);
		            }

                    sbuff = sb.toString();
                    osw.write(sbuff);
                    osw.flush();
                    // Once the invoice's text is written, its counts are kept, so a failure while
                    // stamping the invoice below does not remove records that are already in the
                    // file.
                    savedRecords = this.numberOfDetailRecords;
                    savedAmount = this.totalDetailAmount;

                    // Only a first export stamps the invoice; a regeneration leaves existing
                    // stamps unchanged.
                    if (exportDate == null) {
	                	pdInvoiceHeader.updateInvoicesForUndExport(trans, invoiceHeader.getID(), this.currentDate);
	                }
	            } catch (ServerArchipelException sae) {
		            this.numberOfDetailRecords = savedRecords;
		            this.totalDetailAmount = savedAmount;
		            String errMsg = res.getString("msgInvoiceNotExported") + " " + sae.getMessage();
                    this.showErrorMessage(proxyPL, this.logProcessing, errMsg);
                }
                // Each processed invoice, whether exported or skipped, is removed from the list
                // returned by the query.
                invoiceIterator.remove();

	            if (proxyPL != null) {
		            proxyPL.incrementSubUnitsBar();
	            }
            }
            // The trailer and text records close the file after all invoices, using the counters
            // accumulated by the detail records.
            sbuff = getTrailerRecord(sysUserStr, docCode);
            osw.write(sbuff);
            osw.flush();
            sbuff = getTextRecord(sysUserStr, docCode);
            osw.write(sbuff);
            osw.flush();
            if (proxyPL != null) {
                proxyPL.incrementBar();
            }
            
            if (osw != null) {
                osw.close();
            }
            if (fos != null) {
                fos.close();
            }
			// The commit happens only after the file is fully written and closed, so a write
			// failure rolls back every invoice stamp of this run.
			if (exportDate == null) {
	            // all was ok so far, commit the updated records
	            trans.commit();
			}
        } catch (ProcessCancelledException pce) {
            if (trans != null) {
                trans.rollback();
            }
            return;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            if (trans != null) {
                trans.rollback();
            }
            return;    
        } finally {
            // Closes the streams again for paths that left through an exception; the log, and a
            // self-started progress process, are ended in every case.
            try {
                if (osw != null) {
                    osw.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
            // Only a proxy created by the CallbackObject entry is ended here; a caller-supplied
            // listener stays open.
            this.closeLogAndEndPL((ownProgressWindow ? proxyPL : null), this.logProcessing);
        }
    }

    /**
     * Logs the date, user and target file of the run; the date shown is exportDate for a
     * regeneration, which is announced first, and currentDate otherwise. Does nothing when there
     * is neither a listener nor a log.
     */
    private void writeHeaderInfo(ProxyCallbackProgressListener proxyPL, FileWriter fw, String printFileName, Date currentDate, String userName, Date exportDate) {
        if (proxyPL == null && fw == null) {
            return;
        }
        String hlp = "";
        if (exportDate != null) {
            hlp = res.getString("msgRegenerate");
            this.showMessage(proxyPL, fw, hlp);
        }
        SimpleDateFormat ddf = new SimpleDateFormat("yyyy-MM-dd");
        hlp = res.getString("exportDate") + " " + ddf.format(exportDate == null ? currentDate : exportDate);
        this.showMessage(proxyPL, fw, hlp);
        hlp = res.getString("user") + " " + userName;
        this.showMessage(proxyPL, fw, hlp);
        hlp = res.getString("filename") + " " + printFileName;
        this.showMessage(proxyPL, fw, hlp);
    }
    
    /**
     * Logs the number of the invoice being exported, formatted as a whole number.
     */
    private void writeInvoiceInfo(ProxyCallbackProgressListener proxyPL, FileWriter fw, InvoiceHeader ih) {
        if (proxyPL == null && fw == null) {
            return;
        }
        String hlp = "";
        hlp = res.getString("exportingInvoice") + " " + nf0.format(ih.getInvoiceNumber());
        this.showMessage(proxyPL, fw, hlp);
    }

	/**
	 * Builds the 148-character header record: 8 user, 8 document code, type 1, the period end as
	 * yyyyMMdd and 123 blanks, followed by CRLF.
	 */
	private String getHeaderRecord(String systemUserStr, String docCode) {
        // a new header starts a new set of detail counters
        this.numberOfDetailRecords = 0;
        this.totalDetailAmount = 0;

        String sbuf = "";
        sbuf += formatString(systemUserStr, 8);
        sbuf += formatString(docCode, 8);
        sbuf += formatString("1", 1);
        sbuf += formatString(dateFormat.format(this.lastDateInvoicePeriod), 8);
        sbuf += formatString("", 123);
        sbuf += CRLF;
        return sbuf;
	}

    /**
     * Builds one 148-character type 2 detail record for one side of an invoice line and adds it to
     * the running count and total. It throws ServerArchipelException when the account code is
     * empty, contains a non-digit or has a part longer than six characters, so the caller can drop
     * the whole invoice.
     */
    private String getDetailRecord(String systemUserStr, String docCode, InvoiceLine il, boolean isCustomerDetail) throws ServerArchipelException {
        // The amount is always written unsigned, and the sign of the invoice total decides the D/C
        // letter instead; a line of -12.50 writes 000000001250.
        double amt = ((il.getAmount() < 0) ? (-1D * il.getAmount()) : il.getAmount());
        String hlp = "";
        String sbuf = "";
        sbuf += formatString(systemUserStr, 8);
        sbuf += formatString(docCode, 8);
        sbuf += formatString("2", 1);
        sbuf += formatString("FT01", 4);
        // The invoice number is right-aligned and zero-filled to eight digits, so 4711 becomes
        // 00004711.
        sbuf += formatString(nf0.format(il.getInvoiceHeader().getInvoiceNumber()), 8, true, '0');

        sbuf += formatString(getAmountStr(amt, 12), 12, true, '0');
        hlp = "";
        // The 35-character text is the finishing method description, then " - ", then the customer
        // name. A product line whose method has no description shows only the name. Any line that
        // is not a product line with a finishing method is labelled Generic charges. Longer text
        // is cut at 35 characters.
        if (il instanceof InvoiceLineProduct && ((InvoiceLineProduct) il).getFinishingMethod() != null) {
            if (((InvoiceLineProduct) il).getFinishingMethod().getDescription(session.getCurrentLanguage()) != null) {
                hlp = ((InvoiceLineProduct) il).getFinishingMethod().getDescription(session.getCurrentLanguage()).getDescription();
                if (hlp != null && !hlp.equals("")) {
                    hlp += " - ";
                } else {
                    hlp = "";
                }
            }
        } else {
            hlp = "Generic charges - ";
        }
        hlp += il.getInvoiceHeader().getCustomer().getName().trim();
        sbuf += formatString(hlp, 35);
        // For a negative invoice total the letters swap, so the customer record gets C and the
        // other record gets D.
        if (il.getInvoiceHeader().getPayThisAmount() < 0) {
            hlp = isCustomerDetail ? "C" : "D";
        } else {
            hlp = isCustomerDetail ? "D" : "C";
        }
        sbuf += formatString(hlp, 1);
        // Two blanks, a fixed 1 and six blanks fill the positions between the letter and the
        // account code.
        sbuf += formatString("", 2);
        sbuf += formatString("1", 1);
        sbuf += formatString("", 6);

        String foapalCode = "";

        String addErrMsg = "";
        // The customer side takes its account code from the customer's remark field. The other
        // side uses the finishing method's credit code, or DEBIT_FOAPAL when the line is not a
        // product line with a finishing method.
        if (isCustomerDetail) {
            foapalCode = il.getInvoiceHeader().getCustomer().getRemark();
            addErrMsg += res.getString("errCust1") + " " + il.getInvoiceHeader().getCustomer().getNumber() + res.getString("errCust2");
        } else {
            foapalCode = DEBIT_FOAPAL;
            if (il instanceof InvoiceLineProduct && ((InvoiceLineProduct) il).getFinishingMethod() != null) {
                foapalCode = ((InvoiceLineProduct) il).getFinishingMethod().getCreditFoapalCode();
                addErrMsg += res.getString("errFinMeth1") + " " + ((InvoiceLineProduct) il).getFinishingMethod().getCode() + res.getString("errFinMeth2");
            }
        }

        ArrayList ret = ExportInvoicesToUnd.getFoapalOperationCodesAndParts(foapalCode);
        // With checkPartsAlso false this returns only the split status, so no remote call is made
        // for each record.
        int errCode = ExportInvoicesToUnd.isFoapalCodeValid(this.foapalValidation, this.foapalValidationResponse, ret, foapalCode, false);
        if (errCode != FOAPAL_ERR_CODE_VALID) {
            String errMsg;
            if (errCode == FOAPAL_ERR_CODE_EMPTY) {
                errMsg = res.getString("msgFoapalCodeEmpty") + " " + addErrMsg;
            } else {
                errMsg = res.getString("msgFoapal") + " " + foapalCode + " " + addErrMsg + " " + res.getString("msgIllegalChars");
            }
            throw new ServerArchipelException(errMsg);
        }

        // keep only the list of foapal parts
        if (ret == null || ret.size() != 2 || (ret = (ArrayList) ret.get(1)) == null) {
            ret = null;
        }

        // Each of the six parts fills a six-character, left-aligned, space-padded field;
        // DEBIT_FOAPAL thus gives 119950, 5505 plus two spaces, 85001 plus one space, 91000 plus
        // one space, and two blank fields.
        hlp = getFoapalPart(ret, 0);
        sbuf += formatString(hlp, 6);

        hlp = getFoapalPart(ret, 1);
        sbuf += formatString(hlp, 6);

        hlp = getFoapalPart(ret, 2);
        sbuf += formatString(hlp, 6);

        hlp = getFoapalPart(ret, 3);
        sbuf += formatString(hlp, 6);

        hlp = getFoapalPart(ret, 4);
        sbuf += formatString(hlp, 6);

        hlp = getFoapalPart(ret, 5);
        sbuf += formatString(hlp, 6);

        // 26 trailing blanks bring the record to 148 characters before CRLF.
        sbuf += formatString("", 26);
        sbuf += CRLF;
        this.numberOfDetailRecords += 1;
        // The total is built from the same two-decimal values that the records show, not from the
        // raw amounts.
        this.totalDetailAmount += ABSUtil.round(amt, NO_OF_DECIMALS);
        
        return sbuf;
    }

    /**
     * Builds the 148-character type 3 trailer with the detail count zero-filled to eight digits
     * and the total in hundredths in twelve characters; 3 records totalling 37.50 give 00000003
     * and 000000003750.
     */
    private String getTrailerRecord(String systemUserStr, String docCode) {
        String sbuf = "";
        sbuf += formatString(systemUserStr, 8);
        sbuf += formatString(docCode, 8);
        sbuf += formatString("3", 1);

        sbuf += formatString(nf0.format(this.numberOfDetailRecords), 8, true, '0');
        sbuf += formatString(getAmountStr(this.totalDetailAmount, 12), 12);
        sbuf += formatString("", 111);
        sbuf += CRLF;
        return sbuf;
    }

    /**
     * Builds the closing type 4 record, which is blank after the three common fields and 148
     * characters in all.
     */
    private String getTextRecord(String systemUserStr, String docCode) {
        String sbuf = "";
        sbuf += formatString(systemUserStr, 8);
        sbuf += formatString(docCode, 8);
        sbuf += formatString("4", 1);
        sbuf += formatString("", 50);
        sbuf += formatString("", 81);

        sbuf += CRLF;
        return sbuf;
    }

	/**
	 * Checks only the split status of the code, because checkPartsAlso is false here.
	 */
	public static int isFoapalCodeValid(String url, int timeout, String foapalCode) throws ServerArchipelException {
		return ExportInvoicesToUnd.isFoapalCodeValid(url, timeout, foapalCode, false);
	}
	
    /**
     * Splits the code and validates the result; with checkPartsAlso true, a code that splits
     * cleanly is also sent to the remote service.
     */
    public static int isFoapalCodeValid(String url, int timeout, String foapalCode, boolean checkPartsAlso) throws ServerArchipelException {
        ArrayList ret = ExportInvoicesToUnd.getFoapalOperationCodesAndParts(foapalCode);
        return ExportInvoicesToUnd.isFoapalCodeValid(url, timeout, ret, foapalCode, checkPartsAlso);
    }
	
    /**
     * Expects the two-element list from getFoapalOperationCodesAndParts; any other shape, or a
     * null status, throws. The split status is returned as it is, unless checkPartsAlso is set and
     * the status is 0. In that case the service's answer (0, -2 or -4) replaces it, and a part
     * over six characters gives -3.
     */
    public static int isFoapalCodeValid(String url, int timeout, ArrayList ret, String foapalCode,  boolean checkPartsAlso) throws ServerArchipelException {
        if (ret != null && ret.size() == 2) {
            Integer code = (Integer) ret.get(0);
            if (code == null) {
                throw new ServerArchipelException(res.getString("msgErrValidating") + " " + foapalCode);
            }
            if (checkPartsAlso && code.intValue() == FOAPAL_ERR_CODE_VALID) {
	            ArrayList parts = (ArrayList) ret.get(1);
	            try {
		            code = ExportInvoicesToUnd.validateFoapalCode(url, timeout, getFoapalPart(parts, 0), getFoapalPart(parts, 1), getFoapalPart(parts, 2), getFoapalPart(parts, 3), getFoapalPart(parts, 4), getFoapalPart(parts, 5));
	            } catch (ServerArchipelException sae) {
		            code = FOAPAL_ERR_CODE_INVALIDLENGTH;
	            }
            }
            return code.intValue();
        } else {
            throw new ServerArchipelException(res.getString("msgErrValidating") + " " + foapalCode);
        }
    }

    /**
     * Returns the part at the given index, or an empty string when the list is null, too short or
     * holds null there; throws for a part longer than six characters.
     */
    private static String getFoapalPart(ArrayList parts, int part) throws ServerArchipelException {
		String s = "";
		if (parts != null && parts.size() > part) {
			s = (String) parts.get(part);
			if (s == null) {
				s = "";
			}
			if (s.length() > 6) {
				// res is set only by the constructor, so a static call made before any instance
				// exists gets an empty message here.
				throw new ServerArchipelException(res != null ? res.getString("msgIllegalFoapal") : "");
			}
		}
		return s;
	}
	
    /**
     * Splits a foapal code at dashes and semicolons.
     * @return a list holding the status code (0, -1 if empty, -2 if a part contains a non digit)
     *         and the list of the six parts (null unless the status is 0)
     */
    public static ArrayList getFoapalOperationCodesAndParts(String foapalCode) {
        int part = 0;
        String str = "";
        ArrayList ret = new ArrayList(2);
        // A null or all-blank code returns -1 with no parts.
        if (foapalCode == null || foapalCode.trim().equals("")) {
            ret.add(0, Integer.valueOf(FOAPAL_ERR_CODE_EMPTY));
            ret.add(1, null);
            return ret;
        }

        ArrayList foapalCodes = new ArrayList(6);
        String foapalPart = "";
        // Each separator closes the current part, so consecutive separators give empty parts;
        // 12;;3 gives 12, empty, 3 and three padding empties. Any other non-digit, including a
        // space, returns -2 at once, because only the blank check trims.
        for (int index = 0; index < foapalCode.length(); index++) {
            str = foapalCode.substring(index, index + 1);
            if (str.equals(DASH) || str.equals(SEMICOLON)) {
                foapalCodes.add(part, foapalPart);
                foapalPart = "";
                part++;
            } else {
                if (str.compareTo("0") < 0 || str.compareTo("9") > 0) {
                    ret.add(0, Integer.valueOf(FOAPAL_ERR_CODE_INVALID));
                    ret.add(1, null);
                    return ret;
                }
                foapalPart += str;
            }
        }
        foapalCodes.add(part, foapalPart);
        foapalPart = "";
        // Pads with empty strings up to six parts; a code with more than six parts keeps them all,
        // and the callers read only the first six.
        for (int index = part + 1; index < 6; index++) {
            foapalCodes.add(index, foapalPart);
        }
        ret.add(0, Integer.valueOf(FOAPAL_ERR_CODE_VALID));
        ret.add(1, foapalCodes);
        return ret;
    }

    /**
     * Rounds to two decimals, scales to hundredths and formats as an integer zero-padded to
     * length; 12.5 becomes 1250, and with length 12 it becomes 000000001250. The integer formatter
     * rounds small floating errors such as 1249.9999 to 1250.
     */
    private String getAmountStr(double amt, int length) {
        String str = nf0.format((ABSUtil.round(amt, NO_OF_DECIMALS)*100));
        return formatString(str, length, true, '0');
    }

    private String formatString(String str, int strLen, boolean rightAlign) {
        return formatString(str, strLen, rightAlign, ' ');
    }
    
    /**
     * Treats null as empty, cuts to strLen first and trims only afterwards, then pads to exactly
     * strLen with filler; rightAlign puts the filler on the left. Leading blanks count towards the
     * cut: "  abc" cut to 4 keeps "  ab" and ends as "ab  ".
     */
    private String formatString(String str, int strLen, boolean rightAlign, char filler) {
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

    private String formatString(String str, int strLen) {
        return formatString(str, strLen, false, ' ');
    }
    
    private String formatString(String str, int strLen, char filler) {
        return formatString(str, strLen, false, filler);
    }

    /**
     * Writes a non-negative number in strLen characters, and a negative number as filler only.
     * When the number is too long, truncLeft keeps the last digits (123456 in 4 gives 3456);
     * otherwise the first digits are kept (1234).
     */
    private String formatNumber(long nr, int strLen, boolean leadZero, boolean truncLeft) {
        String hlp = "" + nr;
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
     * Strips LF and CR characters from the text; null gives an empty string.
     */
    private String removeCrLF(String input) {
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
     * Sends the text to the listener and appends it as a line to the log, either of which may be
     * null; a failed log write is only logged, so the export goes on.
     */
    protected void showMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message) {
        if  (proxyPL != null) {
            proxyPL.setMessage(message);
        }
        if (fw != null) {
            try {
                this.addToLog(fw, message);
            } catch (IOException ex) {
            	ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
            }
        }
    }

    /**
     * Same as showMessage, but flags the text as an error on the listener.
     */
    protected void showErrorMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message) {
        if  (proxyPL != null) {
            proxyPL.setErrorMessage(message);
        }
        if (fw != null) {
            try {
                this.addToLog(fw, message);
            } catch (IOException ex) {
            	ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
            }
        }
    }

    /**
     * Same as showMessage, but flags the text as a warning on the listener.
     */
    protected void showWarningMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message) {
        if  (proxyPL != null) {
            proxyPL.setWarningMessage(message);
        }
        if (fw != null) {
            try {
                this.addToLog(fw, message);
            } catch (IOException ex) {
            	ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
            }
        }
    }
    
    /**
     * Every log entry ends with CRLF.
     */
    protected void addToLog(FileWriter fw, String message) throws IOException {
		fw.write(message + CRLF);
    }

    protected File createLogFile(String fileName) {
        return this.createLogFile("INVOICE", fileName);
    }

    /**
     * Adds a yyyyMMdd_HHhmm stamp and .txt to the name and places the file in INVOICE below the
     * configured log folder, or in a relative INVOICE folder when none is set; the folder is
     * created first.
     */
    protected File createLogFile(String directory, String fileName) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
        String logMask = sdf.format(cal.getTime());
        fileName = fileName + "_" + logMask + ".txt";
        String folder = null;
        if (ABSFolders.getInstance().getLogFolder().length() > 0) {
            folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "INVOICE"; 
        } else {
            folder = "INVOICE";
        }
        HelperTools.makeFolder(folder);
        return new File(folder, fileName);
    }

    /**
     * Ends the progress process only when a listener is passed, then closes the log; a close
     * failure is only logged.
     */
    private void closeLogAndEndPL(ProxyCallbackProgressListener proxyPL, FileWriter fw) {
        if (proxyPL != null) {
            proxyPL.endProcess(this.session);
        }
        try {
            if (fw != null) {
                fw.close();
            }
        } catch (Exception ex) {
        	ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("expInvToUnd"));
        }
    }

    /**
     * @return   -4 if the web service could not be reached
     *           -2 if the response could not be read or parsed, or the web service reported the code as invalid
     *            0 if OK
     */
	 
    public static int validateFoapalCode(String url, int timeout, String fund, String org, String acct, String pgm, String actv, String loc) {
    	// Makes the URL end with the servlet name. A base ending in / gets the name appended
    	// directly, any other base gets /InterfaceFoapalValidationServlet, and a URL that already
    	// ends with it, in any letter case, is kept as it is.
    	if (url.endsWith("/")) {
    		url += "InterfaceFoapalValidationServlet";
    	}
    	if (!url.toLowerCase().endsWith("/interfacefoapalvalidationservlet")) {
    		url += "/InterfaceFoapalValidationServlet";
    	}

    	MyHandler handler = new MyHandler();
    	XMLReader parser;
    	// If no SAX parser can be created, the code counts as invalid.
    	try { parser = SAXParserFactory.newDefaultInstance().newSAXParser().getXMLReader(); } catch (Exception e) { return FOAPAL_ERR_CODE_INVALID; }
    	parser.setContentHandler(handler);

    	BufferedReader reader = null;
    	StringBuilder response = null;
    	try {
    		// the response comes from a remote server, so external entities and DTDs are not loaded
    		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

    		URL tester = new URL(url + "?FUND=" + URLEncoder.encode(fund, "UTF-8") + "&ORG=" + URLEncoder.encode(org, "UTF-8") + "&ACCT=" + URLEncoder.encode(acct, "UTF-8") + "&PGM=" + URLEncoder.encode(pgm, "UTF-8") + "&ACTV=" + URLEncoder.encode(actv, "UTF-8") + "&LOC=" + URLEncoder.encode(loc, "UTF-8"));
    		URLConnection conn;
    		// Failing to open the connection or its input stream returns -4, kept apart from -2
    		// for an unreadable reply. The timeout limits only reads, in milliseconds, and 0 waits
    		// without limit.
    		try {
    			conn = tester.openConnection();
    			conn.setReadTimeout(timeout);
    			conn.setDoOutput(false);

    			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
    		} catch (Exception e) {
    			return FOAPAL_ERR_VALIDATION_EXPIRED;
    		}
    		String inputLine = "";
    		response = new StringBuilder("");
    		// Reply lines are joined without separators before parsing.
    		while ((inputLine = reader.readLine()) != null) {
    			response.append(inputLine);
    		}
    		reader.close();
    		
    		handler.initialize();
    		InputSource isx = new InputSource(new ByteArrayInputStream(response.toString().getBytes()));
    		parser.parse(isx);
    	} catch (IOException ioe) {
    		return FOAPAL_ERR_CODE_INVALID;
    	} catch (SAXException saxe) {
    		return FOAPAL_ERR_CODE_INVALID;
    	} finally {
    		if (reader != null) {
    			try {
    				reader.close();
    			} catch (IOException ioe) {
    				ExceptionHandlerServer.handleWithLogOnly(ioe, ioe.getMessage());
    			}
    		}
    	}

    	// Set only when a reply was parsed; the earlier returns leave the previous message in
    	// place.
    	lastErrorMsg = handler.getStatusMessage();

    	// Only a handler code of 1 marks the code invalid.
    	return handler.getCode() == 1 ? FOAPAL_ERR_CODE_INVALID : FOAPAL_ERR_CODE_VALID;
    }
    
 }
