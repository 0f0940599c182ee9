/*
 * Sends exported invoice, client-invoice and statement PDFs to customer contacts by email or fax,
 * and records the result in invoice status columns and in logs. The scheduled path starts at
 * sendInvoicesByEmail or sendInvoicesByFax, which set the sendEmail flag and call sendInvoices.
 * That method runs exportInvoicesToPDF, fetches the invoices and pay-by customers ready to send,
 * picks up each one's files from a folder named after the debtor or customer number under
 * PDFEXPORTPATH, sends them and commits each item on its own. The static sendInvoice and
 * sendAllInvoices serve interactive callers: they report through a callback and a text log named
 * by writeSendInvoicesLog, and return MailMessage results. Fax sends coordinate through the static
 * FaxLock flag, and fill, getHeader and getMsgEmailSent lay out the fixed-width log columns.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.JarNotFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.fax.ABSFaxSender;
import obvatia.mail.MailSender;
import obvatia.pdf.PdfUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSProperties;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Instances hold per-run state for the scheduled path: the data-access objects, the sendEmail flag
 * and the current sender. The static methods take what they need as parameters and share only
 * faxLock, colSizes and the formatting helpers with it.
 */
public class EmailInvoicesProcess extends MethodObject { 
    
    /**
     * Used by exportInvoicesToPDF to export the appendixes of each non-client invoice after its
     * main PDF is written.
     */
    private ApplicationAccessService applicationAccessService;
    
	private final static String SPACE = " ";
	/**
	 * Line terminator for text written directly to an OutputStreamWriter by writeMsg,
	 * writeSendInvoicesLog and writeMsgSent; the scheduled log goes through
	 * ScheduledProcessLogFile instead.
	 */
	public static String NEWLINE = "\r\n";

	/**
	 * Padding modes for fill. A value other than these three falls through the switch and leaves
	 * the trimmed, possibly truncated text without padding.
	 */
	public static final int LEFT = 1;
	public static final int RIGHT = 2;
	public static final int CENTER = 3;

	/**
	 * Starting values for the fax port and flow control. The fax paths replace them with
	 * getComport and getFlowControl, which also return 1 when the property is absent.
	 */
	public static final int COMPORT_DEFAULT = 1;
	public static final int FLOWCONTROL_DEFAULT = 1;

	/**
	 * Column widths of the fixed-width send log, in order: customer number, name, send-to address
	 * and file name. getHeader and getMsgEmailSent index it by position and writeMsgSent uses the
	 * last entry, so changing it alters every log layout at once.
	 */
	public static int[] colSizes = { 10, 40, 60, 255 };

	/**
	 * Data-access objects for invoices, email settings, business units, customers, contacts and
	 * languages. sendInvoices and exportInvoicesToPDF use them without null checks, so they have
	 * to be set before either runs.
	 */
	IPDInvoiceHeader pdInvoiceHeader;
	IPDEmailSetting pdEmailSetting;
	IPDBusinessUnit pdBusinessUnit;
	IPDCustomer pdCustomer;
	IPDContactPerson pdContactPerson;
	IPDLanguage pdLanguage;
	
	/**
	 * Supplies the locale for the resource bundles, and the current business unit whose plant
	 * exportInvoicesToPDF exports under.
	 */
	Session session;
	
	/**
	 * Created anew by sendInvoices for each run according to sendEmail, then reused for every item
	 * in that run. Server credentials are pushed onto mailSender again before each send because
	 * the plant can change between items.
	 */
	MailSender mailSender = null;
	ABSFaxSender faxSender = null;

	/**
	 * Selects email (true) or fax (false) for sendInvoices, its file filters and its log text.
	 * Each public entry point assigns it before delegating, so it is instance state and not a
	 * parameter.
	 */
	boolean sendEmail = true;
	
	/**
	 * Static, so the scheduled instances and the static sendInvoice and sendAllInvoices all
	 * coordinate fax sends through this one flag. Callers synchronize on it and use wait and
	 * notifyAll around its state.
	 */
	static FaxLock faxLock = new FaxLock();
	
	/**
	 * Name of the properties file read by readFile, resolved inside the configuration folder.
	 */
	private static final String settingsFile = "faxsettings.properties";
	
	/**
	 * Only the session is set here; the data-access fields and applicationAccessService are left
	 * null by this constructor.
	 */
	public EmailInvoicesProcess(Session session){ 
		this.session = session;
	}
	
	/**
	 * Scheduled entry for email. processType selects the document type through getDocumentType and
	 * whether direct invoices are handled through isDirectInvoice.
	 */
	public void sendInvoicesByEmail(Transaction trans, PlantProcess plantprocess, int processType) throws Exception {
		sendEmail = true;
		sendInvoices(trans, plantprocess, processType);
	}

	/**
	 * Scheduled entry for fax. It differs from the email entry only in the flag, so both share all
	 * the lookup, export and logging code.
	 */
	public void sendInvoicesByFax(Transaction trans, PlantProcess plantprocess, int processType) throws Exception {
		sendEmail = false;
		sendInvoices(trans, plantprocess, processType);
	}

	/**
	 * Runs one batch: export pending PDFs, fetch what is ready, send invoices one by one, send
	 * pay-by lists to customers without invoices, then log totals. Each item commits or rolls back
	 * trans on its own, so one failure leaves earlier sends recorded. Missing plant settings
	 * (export path, mail server data, the email setting row) end the whole run by rethrowing,
	 * while problems with a single item only raise the error count and change the plant process
	 * status at the end.
	 */
	private void sendInvoices(Transaction trans, PlantProcess plantprocess, int processType) throws Exception {
		Plant plant = plantprocess.getPlant();
		AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
		ABSResourceBundle res = null;
		ScheduledProcessLogFile log = null;

		// For example processType 21 gives 1, 138 gives 3 and any unlisted value gives 2. The same
		// number selects the resource label below and is passed to every data query.
		int documentType = getDocumentType(processType);
		
		String docType = null;
		
		ArrayList<Long> checkedInvoices = null;
		ArrayList<InvoiceHeader> invoices = null;
		ArrayList<Customer> payByCustomers = null;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
		
		long absLogProcessJobID = -1;
		// Log destination passed to ScheduledProcessLogFile: 1 when there is no job, otherwise 2
		// or 0 depending on the job's isWriteAlsoInFile flag.
		int systemSettingLogDestination = 1;
		try { 
			res = ABSResourceBundle.getBundle("SendInvoice_Res", session.getLocale());
			
			
			if (documentType == 1) {
				docType = res.getString("Invoices");
			}
			else
			if (documentType == 3) {
				docType = res.getString("clientInvoices");
			}
			else {
				docType = res.getString("Statements");
			}

			if (absLogProcessJob != null) {
				absLogProcessJobID = absLogProcessJob.getID();
				systemSettingLogDestination = absLogProcessJob.isWriteAlsoInFile() ? 2 : 0;
			}
			// The log title joins the mode and the localized document label, e.g. BatchEmail
			// followed by the Invoices string, and the current time is passed with it.
			log = new ScheduledProcessLogFile((sendEmail ? "BatchEmail" : "BatchFax") + docType, 
				ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())), absLogProcessJobID, systemSettingLogDestination);

			try { 
				// An export failure is logged but not rethrown, so the run still sends whatever
				// PDFs already sit in the export folders.
				exportInvoicesToPDF(trans, plant.getID(), documentType, isDirectInvoice(processType));
			} catch (Exception ex) {
				writeError(log, res.getString("Error_while1") + SPACE + 
						   res.getString("msgExporting_pdf")  + SPACE + res.getString("Reason_") + SPACE + ex.getMessage()); 
			}
			
			try { 
				// Both queries are also filtered by sendEmail, so email and fax runs pick up
				// different sets. A failure of either is logged and ends the run.
				invoices = pdInvoiceHeader.getInvoicesReadyToSend(trans, plant.getID(), 
					                                              documentType, isDirectInvoice(processType), sendEmail); 
				payByCustomers = pdCustomer.getAllPayByCustomers(trans, plant.getID(), 
											                     documentType, isDirectInvoice(processType), sendEmail); 
			} catch (Exception ex) {
				writeError(log, res.getString("Error_while") + SPACE + docType + SPACE + 
                                res.getString("to_be_emailed_") + res.getString("Reason_") + ex.getMessage());
				throw ex;
			}
			
			// The run ends early only when both queries return null. Empty lists fall through,
			// send nothing and still log zero totals. The pay-by message is left out for document
			// type 3, matching the summary at the end.
			if (invoices == null && payByCustomers == null) {
				writeError(log, res.getString("No") + SPACE + docType + SPACE + res.getString("to") + SPACE + 
						   (sendEmail ? res.getString("email") : res.getString("fax")) + SPACE + res.getString("have_been_found_"));
				if (documentType != 3) {
					writeError(log, res.getString("No") + SPACE + res.getString("payByListsForCustomersWithNoInvoices") + SPACE + 
						       res.getString("to") + SPACE +  (sendEmail ? res.getString("email") : res.getString("fax")) + SPACE + 
						       res.getString("have_been_found_"));
				}
				return;
			}
			
			if (invoices == null) {
				invoices = new ArrayList<InvoiceHeader>();
			}
			
			if (payByCustomers == null) {
				payByCustomers = new ArrayList<Customer>();
			}
			
			String msg = res.getString("System_Setting") + SPACE + "PDFEXPORTPATH" + SPACE + res.getString("for_plant") + 
						 SPACE + plant.getCode() + SPACE + res.getString("not_defined_process");
			String pdfExportPath = null;

			try {
				pdfExportPath = AppServer.getInstance().getStringSettingValue(plant, "PDFEXPORTPATH");
				// Makes the path end in a separator so debtor folder names can be appended
				// directly; for example /data/pdf becomes /data/pdf/ on a host whose separator is
				// a slash. A null setting fails at endsWith and is reported through the same
				// catch.
				if (!(pdfExportPath.endsWith("\\") || pdfExportPath.endsWith("/"))) {
					pdfExportPath += File.separator;
				}
			} catch (Exception e) { 
				write(log, msg); 
				throw e;
			}
            
			boolean isPDFMerge = false;
			msg = res.getString("System_Setting") + SPACE + "EMAILMERGEPDF" + SPACE + res.getString("for_plant") + 
                  SPACE + plant.getCode() + SPACE + res.getString("not_defined_process");
			try {
				// Only the value 1 turns merging on. A missing setting is logged and merging stays
				// off; the run does not stop.
				isPDFMerge = (AppServer.getInstance().getIntSettingValue(plant, "EMAILMERGEPDF") == 1);
			} catch (Exception e) { 
				write(log, msg); 
			}
			
			// Status ID passed to getConsolidatedInvoicesToPrint when a consolidated parent
			// invoice is handled.
			long statusSettled = AppServer.getInstance().getStatusID("IN", "2", session.getLocale());

			String smtpServerName = null;
			int mailPort = 0;
			String mailUserName = null;
			String mailUserPass = null;
			EmailSetting emailSetting = null; 

			int comportNumber = COMPORT_DEFAULT;
			int flowcontrol = FLOWCONTROL_DEFAULT;
			String modemInitString = null;
			if (!sendEmail){
				// Each getter reopens the fax properties file, so these three calls read it three
				// times.
				comportNumber = EmailInvoicesProcess.getComport();
				flowcontrol = EmailInvoicesProcess.getFlowControl();
				modemInitString = EmailInvoicesProcess.getModemInitString();
			}
			InvoiceHeader ih;
			// Any nonzero DEBUG_LEVEL turns on the detailed log lines and the senders' own debug
			// output.
			boolean debug = AppServer.getInstance().getIntSettingValue(plant, "DEBUG_LEVEL") != 0;
			// lastInvoiceHeaderID holds the ID of the last business unit seen and lastPlantID the
			// last plant ID. Both start at -1, so the first invoice loads settings unless an ID
			// equals -1. lastPlantID carries over to the pay-by loop, which skips the reload when
			// its first customer belongs to the plant already loaded.
			long lastInvoiceHeaderID = -1; 
			long lastPlantID = -1; 
			// hasHeader makes writeHeader run once, just before the first send, so a run that
			// sends nothing has no column header in its log.
			boolean hasHeader = false;
			if (sendEmail) {
				mailSender = new MailSender();
				mailSender.setDebug(debug);
			}
			else {
				faxSender = new ABSFaxSender();
				faxSender.setDebug(debug);
			}
			// Set from the subject markers of each email setting loaded. They are only ever set to
			// true, so once a plant's subject carries a marker the flag stays on for later plants
			// in the same run.
			boolean hasBillToTemplate = false;
			boolean hasDelToTemplate = false;
			boolean allSentSuccessfull = true;
			int sendErrors = 0;
			int sendSuccess = 0;
			// Invoice numbers, not header IDs, already handled in this run. The split-up branch
			// checks it so that a group split by cost center is sent only once.
			checkedInvoices = new ArrayList<Long>();
			for (int i = 0; i < invoices.size(); i++) {
				ih = invoices.get(i);
				
				if (sendEmail) {
					// Settings are reloaded only when the business unit differs from the previous
					// invoice's, and then only if that unit belongs to another plant. Consecutive
					// invoices of one unit reuse what is already loaded.
					if (ih.getInvoiceBusinessUnit().getID() != lastInvoiceHeaderID) {
						lastInvoiceHeaderID = ih.getInvoiceBusinessUnit().getID();
						BusinessUnit bu = new BusinessUnit(ih.getInvoiceBusinessUnit().getID());
						pdBusinessUnit.load(trans, bu);
						if (bu.getPlant().getID() != lastPlantID) {
							lastPlantID = bu.getPlant().getID();
							msg = res.getString("System_Setting") + SPACE + "SMTPSERVERNAME" + SPACE + 
								  res.getString("for_plant") + SPACE + plant.getCode() + SPACE + res.getString("not_defined_process");
							try {
								smtpServerName = AppServer.getInstance().getStringSettingValue(bu.getPlant(), 
																									  			  "SMTPSERVERNAME");
							} catch (Exception e) { 
								writeError(log, msg); 
								throw e;
							}
							
							// A null value is handled like a failed lookup: it is logged and the
							// run ends with the same message.
							if (smtpServerName == null) { 
								writeError(log, msg);
								throw new Exception(msg);
							}
							
							msg = res.getString("System_Setting") + SPACE + "MAILUSERNAME" + SPACE + 
								  res.getString("for_plant") + SPACE + plant.getCode() + SPACE + res.getString("not_defined_process");
							try {
								mailUserName = AppServer.getInstance().getStringSettingValue(bu.getPlant(),  "MAILUSERNAME");
							} catch (Exception e) { 
								writeError(log, msg); 
								throw e;
							}
							if (mailUserName == null) { 
								writeError(log, msg);
								throw new Exception(msg);
							}
							
							msg = res.getString("System_Setting") + SPACE + "MAILUSERPASSWORD" + SPACE + 
								  res.getString("for_plant") + SPACE + plant.getCode() + SPACE + res.getString("not_defined_process");
							try {
								mailUserPass = AppServer.getInstance().getStringSettingValue(bu.getPlant(), 
																										   "MAILUSERPASSWORD");
							} catch (Exception e) { 
								writeError(log, msg); 
								throw e;
							}
							if (mailUserPass == null) { 
								writeError(log, msg);
								throw new Exception(msg);
							}
							
							msg = res.getString("System_Setting") + SPACE + "MAILPORT" + SPACE + 
								  res.getString("for_plant") + SPACE + plant.getCode() + SPACE + res.getString("not_defined_process");
							try {
								mailPort = AppServer.getInstance().getIntSettingValue(bu.getPlant(), "MAILPORT");
							} catch (Exception e) { 
								writeError(log, msg); 
								throw e;
							}
							
							// A port of 0 counts as not defined.
							if (mailPort == 0) { 
								writeError(log, msg);
								throw new Exception(msg);
							}

							SelectionCriteria sc = new SelectionCriteria();
							sc.addCondition("PLANT_ID", 1, Long.valueOf(bu.getPlant().getID()), 9);
							// Client invoices (document type 3) read the email setting stored
							// under document type 24; other types use their own number. Exactly
							// one matching row is required, and zero or several rows end the run.
							if (documentType == 3) {
								sc.addCondition("documentType", 1, Long.valueOf(24L), 9);
							}
							else {
								sc.addCondition("documentType", 1, Long.valueOf(documentType), 9);
							}
							ArrayList<EmailSetting> alEmailSettings = pdEmailSetting.getCollection(trans, sc); 
						
							if (alEmailSettings == null || alEmailSettings.size() != 1) {
								msg = res.getString("Email_Settings_for") + SPACE + plant.getCode() + SPACE + 
									  res.getString("for_document_type") + SPACE + docType + SPACE + res.getString("not_defined_process");
								writeError(log, msg); 
								throw new Exception(msg);						
							}
							emailSetting = alEmailSettings.get(0);
							
							// get the type of template used on the email subject
							if (emailSetting.getSubject().contains("#B")) {
								hasBillToTemplate = true;
							}
							if (emailSetting.getSubject().contains("#D")) {
								hasDelToTemplate = true;
							}							
						}
					}
				}
			
				if (debug) {
					write(log, "Start process of invoice header=" + ih.getInvoiceNumber());
				}
				
				// Everything for one invoice runs inside this try. Any exception rolls back trans,
				// counts one error and moves on to the next invoice.
				try { 
					// if it is a Parent Invoice of Consolidated Invoices
					ArrayList<InvoiceHeader> invoicesFound = new ArrayList<InvoiceHeader>();
					if (!isDirectInvoice(processType) && 
						getDocumentType(processType) == 1 &&
						ih.getParentInvoiceHeaderID() != -999 && 
						ih.getID() == ih.getParentInvoiceHeaderID()) {
						// The group is looked up with the parent's number and date as both ends of
						// the range and restricted to statusSettled. The result becomes
						// invoicesFound, the set of invoices whose files are attached.
						invoicesFound = pdInvoiceHeader.getConsolidatedInvoicesToPrint(trans, null, -1L, -1L, -1L, -1L,
							ih.getInvoiceNumber(), ih.getInvoiceNumber(), ih.getInvoiceDate(), ih.getInvoiceDate(), statusSettled,
							false, true, true, false, true, -1L);
						if (debug) {
							write(log, "\tfound " + invoicesFound.size() + " consolidated invoices for " + ih.getInvoiceNumber());
						}
					}
					// if is a Consolidated child invoices of one Parent Invoice
					// if this is the case skip the sending of the email now
					// because it will be sent together with its Parent Invoice
					else
					if (!isDirectInvoice(processType) && 
						getDocumentType(processType) == 1 &&
						ih.getParentInvoiceHeaderID() != -999 && 
						ih.getID() != ih.getParentInvoiceHeaderID()) {
						if (debug) {
							write(log, "\tChild invoice: " + ih.getInvoiceNumber());
						}
						continue; // this will skip the current invoice if it is a invoice child of a consolidated invoice parent
					}
					// if it is a parent invoice, search for additional splitup invoices
					else
					if (getDocumentType(processType) == 1 &&
						ih.getSplitUpCode() != null) {
						// search for child invoices to this parent
						invoicesFound = pdInvoiceHeader.getAddSplitUpInvoices(trans, 
								ih.getID(), ih.getCustomer().getID(), ih.getInvoiceDate(), 
								ih.getInvoiceFrequency().getID(), ih.getInvoiceBusinessUnit().getID());
						if (debug) {
							write(log, "\tfound splitup invoices for " + ih.getInvoiceNumber());
						}
						
						// get the minimum invoice number
						InvoiceHeader min_invoice = ih;
						// Picks the lowest invoice number in the split-up group, including the
						// current one. For example, with the current invoice 1005 and found
						// invoices 1003 and 1007, min_invoice becomes 1003, so whichever member is
						// processed first sends one email for the whole group under the header of
						// 1003.
						for (InvoiceHeader ihSplitup : invoicesFound) {
							if (ihSplitup.getInvoiceNumber() < min_invoice.getInvoiceNumber()) min_invoice = ihSplitup;
						}
						if (debug) {
							write(log, "\tsearch if minInvoice " + min_invoice.getInvoiceNumber() + " was already sent");
						}

						// If the lowest number is already recorded, an earlier member of this
						// group was handled in this run.
						boolean sendNow = true;
						for (int j=0; j<checkedInvoices.size(); j++) {
							if (min_invoice.getInvoiceNumber() == checkedInvoices.get(j)) {
								sendNow = false;
								break;							  
							}
						}
						// The group was already handled, so this invoice is only marked with email
						// status 2, committed and counted as a success without a new send.
						if (!sendNow) {
							write(log, res.getString("Splitup_Invoice_per") + ih.getInvoiceNumber() + 
									   res.getString("already_tried_to_send"));
							pdInvoiceHeader.updateEmailStatus(trans, ih.getID(), 2);
							trans.commit();
							sendSuccess++;
							checkedInvoices.add(ih.getInvoiceNumber());
							continue;
						}
						else {
							if (debug) {
								write(log, "\tsend this Minimum Invoice Number from those invoices Splitted by Cost Center ");
							}
							// When another member has the lowest number, its full export data is
							// loaded so that the recipient and the debtor folder come from it.
							if (!min_invoice.equals(ih)) {
								min_invoice = pdInvoiceHeader.getInvoiceInfoForExport(trans, min_invoice);
							}

							// The current invoice joins the group list so its files are attached
							// as well. The numbers of every listed invoice are then added to
							// checkedInvoices before any send, so they stay recorded even if this
							// send fails.
							invoicesFound.add(ih);
							
							// From here on ih is the lowest-numbered member: its contact, debtor
							// folder and number drive the send, the status update and the log.
							ih = min_invoice;
						}
					}
					else {
						// A plain invoice forms a group of one.
						invoicesFound.add(ih);
					}
					
					// add all invoices that will be sent to the checked list
					// this prevents the send of duplicated invoice
					invoicesFound.stream().map(ihx -> {return ihx.getInvoiceNumber();}).forEach(checkedInvoices::add);
		
					String toEmail = null;
					String toFax = null;
					// A missing address or fax number counts as one error and skips the invoice;
					// nothing has been written to the database for it yet.
					if (sendEmail) {
						toEmail = ih.getContactPerson().getEMail();
						if (toEmail == null) {
							allSentSuccessfull = false;
							sendErrors++;
							writeError(log, res.getString("Error_while_sending") + SPACE + docType + SPACE + ih.getInvoiceNumber() + "." + SPACE + res.getString("To_Email_not_found_"));
							continue; 
						}
					}
					else {
						toFax = ih.getContactPerson().getFax();
						if (toFax == null) { 
							allSentSuccessfull = false;
							sendErrors++;
							writeError(log, res.getString("Error_while_sending1") + SPACE + docType + SPACE + ih.getInvoiceNumber() + "." + SPACE + res.getString("Fax_number_not_found_"));
							continue; 
						}
					}
					
					if (debug) { 
						write(log, "\tsearch file(s) to export:");
					}
                    
					// Files are looked up in a folder named after the debtor number under the
					// export path, e.g. /data/pdf/ and debtor 4711 give /data/pdf/4711/ with the
					// host separator. A missing folder counts as one error for the invoice.
					String folderExport = pdfExportPath + ih.getDebtor().getNumber() + File.separator; 
					try {
						ABSUtil.checkFolderExists(folderExport);
					} catch (FileNotFoundException fnfe) {
						allSentSuccessfull = false;
						sendErrors++;
						writeError(log, res.getString("Error_while_sending2") + SPACE + (sendEmail ? res.getString("email") : res.getString("fax")) + SPACE + docType + SPACE + ih.getInvoiceNumber() + "." + SPACE + res.getString("Folder") + SPACE + folderExport + SPACE + res.getString("not_found_"));
						continue;
					}
				
					File folderWithExports = new File(folderExport);
					// collect the files of all invoices to send together
					ArrayList<InvoiceHeader> listInvoicesToSend = invoicesFound;
					ArrayList<String> listFilesToSend = new ArrayList<String>();
					ArrayList<String> mergedFilesToSend = new ArrayList<String>();
					
					ArrayList<InvoiceHeader> invoicesSent = new ArrayList<InvoiceHeader>();
					ArrayList<Long> listDelToCustomers = null;
					ArrayList<Long> listBillToCustomers = null;
					boolean isConsolidated = false;
					for (int inv=0; inv<listInvoicesToSend.size(); inv++) {
						InvoiceHeader invoiceToSend = listInvoicesToSend.get(inv);
						long invoiceNumberToSend = invoiceToSend.getInvoiceNumber(); 
						if (debug) {
							write(log, "\tEmail invoice=" + invoiceNumberToSend);
						}
						// The filter sees lower-cased absolute paths. For direct invoices any path
						// containing purchaseorder is refused, and a path ending in _<number>.pdf
						// is accepted; the directinvoice_ and directinvoiceeu_ forms end that way
						// too. Otherwise a path ending in _<number>.pdf or paybylist.pdf is
						// accepted, so a pending pay-by list goes out with an invoice from the
						// same folder. The underscore keeps number 123 from matching a file for
						// 1123.
						File[] filesToSend = folderWithExports.listFiles(new FileFilter() {
							public boolean accept(File pathname) {
								String fileName = pathname.getAbsolutePath().toLowerCase();
								if (isDirectInvoice(processType)) {
                                    if(fileName.indexOf("purchaseorder") != -1){
                                    	return false;
                                    }
									else
                                    return (fileName.endsWith("directinvoice_" + invoiceNumberToSend + ".pdf") ||
                                    	   fileName.endsWith("directinvoiceeu_" + invoiceNumberToSend + ".pdf") ||
                                           fileName.endsWith("_" + invoiceNumberToSend + ".pdf"));
								}
								else {
									if (fileName.endsWith("paybylist.pdf")) return true;
									return fileName.endsWith("_" + invoiceNumberToSend + ".pdf");
								}
						    }
						});
						
						String pdfFileName;
						String debugfileNames = "";
						// sizeBefore marks where this invoice's files start, so an unreadable file
						// removes only this invoice's entries and keeps those already gathered for
						// the group.
						int sizeBefore = listFilesToSend.size();
						for (int j=0; filesToSend!= null && j<filesToSend.length; j++) {
							String fileNameToSend = filesToSend[j].getAbsolutePath();
							if (debug) {
								debugfileNames += filesToSend[j].getPath() + ";";
							}
		
							File file = new File(fileNameToSend);
		
							// listFiles returned the file, but it may be gone or unreadable by
							// now. Such a file counts one error and abandons the rest of this
							// invoice's files.
							if (!file.exists() || !file.canRead()) {
								allSentSuccessfull = false;
								sendErrors++;
								writeError(log, res.getString("Error_while1") + (sendEmail ? res.getString("emailing") : res.getString("sending_fax")) + SPACE + docType + SPACE + invoiceToSend.getInvoiceNumber() + "." + SPACE + res.getString("File") + SPACE + fileNameToSend + SPACE + res.getString("not_found_"));
								// drop the files already collected for this invoice
								while (listFilesToSend.size()>sizeBefore) {
									listFilesToSend.remove(listFilesToSend.size()-1);
								}
								break;
							}
							else {
								String pdfTemplatePath = invoiceToSend.getInvoiceBusinessUnit().getInvoicePdfTemplate();
								// When the business unit has a PDF template, it is overlaid onto
								// the file in place, with input and output the same path, except
								// for files whose name contains acceptgiro. An IOException is
								// logged and the file is still sent without the overlay.
								if (pdfTemplatePath != null && !pdfTemplatePath.isEmpty() && !fileNameToSend.toLowerCase().contains("acceptgiro")) {
									try {
										pdfFileName = fileNameToSend;
										PdfUtils.overlayPdfWholeDocument(pdfFileName, pdfTemplatePath, pdfFileName);
									} catch (IOException e) {
										writeError(log, "Problem with adding the overlay to the document. Message: " + e.getMessage());
									}
								}
							
								listFilesToSend.add(fileNameToSend);
								if (!invoicesSent.contains(invoiceToSend)) {
									invoicesSent.add(invoiceToSend);
								}
							}
						}
						// This checks the files gathered for the whole group so far, so an invoice
						// without files that follows others with files is not counted as an error
						// here.
						if (listFilesToSend.isEmpty()) {
							allSentSuccessfull = false;
							sendErrors++;
							writeError(log, res.getString("Error_while_sending3") + SPACE + (sendEmail ? res.getString("email") : res.getString("fax")) + SPACE + docType + SPACE + invoiceToSend.getInvoiceNumber() + "." + SPACE + res.getString("File_s_not_found_"));
						}
						else {
							// The customer lists and the consolidated flag are built from ih, the
							// header chosen for the send, and they drive the choice of subject
							// below.
							if (hasDelToTemplate) {
								listDelToCustomers = new ArrayList<Long>();
								if (!listDelToCustomers.contains(ih.getCustomer().getNumber())) {
									listDelToCustomers.add(ih.getCustomer().getNumber());
								}
							}
							if (hasBillToTemplate || (hasDelToTemplate && ih.getParentInvoiceHeaderID() != -999)) {
								listBillToCustomers = new ArrayList<Long>();
								if (!listBillToCustomers.contains(ih.getDebtor().getNumber())) {
									listBillToCustomers.add(ih.getDebtor().getNumber());
								}
							}
							if ((hasDelToTemplate || hasBillToTemplate) && ih.getParentInvoiceHeaderID() != -999) {
								isConsolidated = true;
							}
							if (debug && !debugfileNames.equals("")) {
								write(log, "\t" + debugfileNames);
							}
						}
					}

					// send the invoice
					if (sendEmail) {
						if (debug) { 
							write(log, "\tStart sending to email: " + toEmail);
						}
						// Server settings are applied again before each send because the plant,
						// and with it the settings loaded above, may have changed since the
						// previous invoice.
						mailSender.setSmtpServer(smtpServerName);
						mailSender.setMailPort(mailPort);
						mailSender.setUserName(mailUserName);
						mailSender.setPassword(mailUserPass);
					
						// A recipient string may hold several addresses separated by commas or
						// semicolons. CC and BCC come from the email setting and may be null.
						String[] to = getEmailAddresses(toEmail);
						String[] cc = getEmailAddresses(emailSetting.getToCC());
						String[] bcc = getEmailAddresses(emailSetting.getToBCC());

						if (!hasHeader) {
							writeHeader(log, res);
							hasHeader = true;
						}
                        
                        // Merging writes one PDF named after the first invoice of the group, e.g.
                        // 1003_invoicedocuments.pdf, into the debtor folder, from the files in the
                        // order ABSUtil.getFilesInCreationTimestampOrder returns, and then only
                        // that file is sent. invoicesFound cannot be empty here, because
                        // listFilesToSend is not.
                        if(isPDFMerge && !listFilesToSend.isEmpty()) {
                        	List<String> listFilesToMerge = ABSUtil.getFilesInCreationTimestampOrder(listFilesToSend);
                        	PdfUtils.mergePdfFiles(folderExport + invoicesFound.get(0).getInvoiceNumber() + "_invoicedocuments.pdf", listFilesToMerge);
                        	mergedFilesToSend.add(folderExport + invoicesFound.get(0).getInvoiceNumber() + "_invoicedocuments.pdf");
                        	listFilesToSend = mergedFilesToSend;
                        }
                        
						String[] fileVector = new String[listFilesToSend.size()];
						if (listFilesToSend.size() > 0) {

							for (int j=0; j<listFilesToSend.size(); j++) {
								fileVector[j] = listFilesToSend.get(j);
							}
							
							String subject = emailSetting.getSubject();
							// Subject rules: for a consolidated group the bill-to list decides
							// between <Multiple> and one customer number. Otherwise, more than one
							// customer in either list in use gives <Multiple>, and a single
							// customer replaces the matching marker. For example, the subject
							// "Invoices #B" with bill-to customer 4711 and no #D becomes "Invoices
							// 4711".
							if (hasDelToTemplate || hasBillToTemplate) {
								// if consolidated and there are more than 1 customer involved
								// or if not consolidated but multiple customer for delto and for billto together
								if (isConsolidated) {
									if (listBillToCustomers.size() > 1) {
										subject = replaceCustomerInEmailSubjectTemplate(subject, null, true, true, true);
									}
									else
									if (listBillToCustomers.size() == 1) {
										subject = replaceCustomerInEmailSubjectTemplate(subject, listBillToCustomers.get(0), false, true, true);
									}
								}
								else
								if ((hasDelToTemplate && listDelToCustomers.size() > 1) ||
									(hasBillToTemplate && listBillToCustomers.size() > 1)) {
									subject = replaceCustomerInEmailSubjectTemplate(subject, null, true, true, true);
								}
								else {
									// only delto customer
									if (hasDelToTemplate && listDelToCustomers.size() == 1) {
										subject = replaceCustomerInEmailSubjectTemplate(subject, listDelToCustomers.get(0), false, true, false);
									}
									// only bill to customer
									if (hasBillToTemplate && listBillToCustomers.size() == 1) {
										subject = replaceCustomerInEmailSubjectTemplate(subject, listBillToCustomers.get(0), false, false, true);
									} 
								}
							}
							
							mailSender.sendEmail(to, cc, bcc, emailSetting.getFromAccount(), subject, emailSetting.getBody(), fileVector);
			
							// The delay from the email setting goes to Thread.sleep, so it is in
							// milliseconds and spaces out consecutive sends.
							if (emailSetting.getDelay() > 0) {
								Thread.sleep(emailSetting.getDelay());
							}
							writeEmailSent(log, ih.getDebtor().getNumber(), ih.getDebtor().getName(), toEmail, fileVector);
							if (debug) {
								write(log, "\tEnd sending email ");
							}
							
							// Every invoice that contributed a file gets EMAILSTATUS 2. The
							// changes become permanent only at the commit after the send branch.
							if (invoicesSent != null && invoicesSent.size() > 0) {
								for (InvoiceHeader ihSent: invoicesSent) {
									pdInvoiceHeader.updateColumn(trans, "INVOICEHEADER", "EMAILSTATUS", ihSent.getID(), Integer.valueOf(2), 4);
									
									// The stored address is replaced only when one exists and
									// differs from the address used; a null stored address stays
									// null.
									if (ihSent.getEmaiAddress()!=null && !ihSent.getEmaiAddress().equals(toEmail)) {
										pdInvoiceHeader.updateColumn(trans, "INVOICEHEADER", "EMAILADDRESS", ihSent.getID(), toEmail, 12);
									}
								}									
							}
							else {
								pdInvoiceHeader.updateColumn(trans, "INVOICEHEADER", "EMAILSTATUS", ih.getID(), Integer.valueOf(2), 4);
								
								if (ih.getEmaiAddress()!=null && !ih.getEmaiAddress().equals(toEmail)) {
									pdInvoiceHeader.updateColumn(trans, "INVOICEHEADER", "EMAILADDRESS", ih.getID(), toEmail, 12);
								}
								
							}
                            
							// Renaming PayByList.pdf to PayByList_<yyyyMMdd_HHmm>.pdf keeps it
							// from being attached again, because the new name no longer ends in
							// paybylist.pdf. renameTo also returns false when there is no such
							// file, which only adds a log entry.
							File payByListFile = new File(folderExport, "PayByList.pdf");
							boolean fileRenamed = payByListFile.renameTo(new File(folderExport, "PayByList_"+ sdf.format(Calendar.getInstance().getTime()) + ".pdf"));
							
							if(!fileRenamed){
								ExceptionHandlerServer.addToLogOnly(res.getString("Cannot_send_invoices"));
							}
						}
						else {
							// With no files the invoice is set back to email status 1 and
							// committed without counting as a success; the empty list was already
							// counted as an error above.
							writeError(log, res.getString("msgNoFileFound"));
							pdInvoiceHeader.updateEmailStatus(trans, ih.getID(), 1);
							trans.commit();
							continue;
						}
						
						if (debug) {
							write(log, "\t update email status of " + ih.getInvoiceNumber());
						}
					}
					else {
						// The fax sender is initialized for each invoice with the recipient
						// number, the port settings from the properties file and the plant name.
						faxSender.initialize("0", toFax, comportNumber, modemInitString, flowcontrol, plant.getName());
						
						if (!hasHeader) {
							writeHeader(log, res);
							hasHeader = true;
						}
						boolean faxSended = false;
						// Waits for another fax send to finish, in up to 1800 one-second waits,
						// about 30 minutes. An interrupt is swallowed and does not decrease the
						// counter. The flag is taken only if the counter has not run out;
						// otherwise nothing is sent and the invoice counts as an error.
						int timeCounter = 1800;
						synchronized(faxLock){
							while(faxLock.isLocked() && timeCounter > 0) {
								try {
									faxLock.wait(1000);
									--timeCounter;
								}catch(InterruptedException ie){ }
							}
							if(timeCounter > 0){
								faxLock.setLocked(true);
							}
							faxLock.notifyAll();
						}
						
						try {
							// The fax is sent only when the lock was taken. The finally block
							// clears the flag and wakes waiting threads even if sendFax throws, so
							// a failed send does not block later faxes.
							if(timeCounter > 0){
								write(log, res.getString("Calling") + SPACE + toFax + "...");
								faxSended = faxSender.sendFax(listFilesToSend);
							}
						}finally{
							synchronized(faxLock){
								faxLock.setLocked(false);
								faxLock.notifyAll();
							}
						}
						
						// A false result or a skipped send leaves FAXSTATUS unchanged and counts
						// one error.
						if (!faxSended) {
							writeError(log, res.getString("Error_while_sending2") + SPACE + docType + SPACE + ih.getInvoiceNumber() + SPACE + res.getString("to_fax_number") + SPACE + toFax + SPACE + res.getString("_Check_fax_number_and"));
							sendErrors++;
							allSentSuccessfull = false;
							continue;
						}
						
						// The log line for a sent fax puts the fax number in the send-to column.
						writeEmailSent(log, ih.getDebtor().getNumber(), ih.getDebtor().getName(), toFax, listFilesToSend);
						pdInvoiceHeader.updateColumn(trans, "INVOICEHEADER", "FAXSTATUS", ih.getID(), 
								Integer.valueOf(2), 4);
						
					}
					// Commits this invoice's status changes before moving on, so each invoice's
					// outcome is kept on its own.
					trans.commit();
					sendSuccess++;
				} catch (Exception ex) { 
					// The rollback undoes this invoice's uncommitted status updates. An exception
					// with a null message produces a hint to check the email or fax settings in
					// its place.
					trans.rollback();
					allSentSuccessfull = false;
					sendErrors++;
					msg = res.getString("Error_while_sending2") + SPACE + (sendEmail ? res.getString("email") : res.getString("fax")) + SPACE + docType + SPACE + ih.getInvoiceNumber() + SPACE;
					if (ex.getMessage() == null) {
						msg += res.getString("Check_your") + SPACE + 
						       (sendEmail ?res.getString("email") : res.getString("fax")) + SPACE + res.getString("settings") + "!";
					}
					else {
						msg += res.getString("Reason_") + ex.getMessage();
					}
					writeError(log, msg);
					ExceptionHandlerServer.handleWithLogOnly(ex, msg);
				} 	
			}

			// Second pass: customers returned by getAllPayByCustomers get their pending
			// PayByList.pdf sent on its own, with separate counters for the summary.
			int sendErrorsCust = 0;
			int sendSuccessCust = 0;
			Customer customer = null;
			long lastBuID = -1;
			for (int i = 0; i < payByCustomers.size(); i++) {
				customer = payByCustomers.get(i);
				
				if (sendEmail) {
					// Same lazy reload as in the invoice loop, keyed on the customer's default
					// business unit and then its plant, but the unit is not loaded from the
					// database first.
					if (customer.getDefaultBU().getID() != lastBuID) {
						lastBuID = customer.getDefaultBU().getID();
						BusinessUnit bu = customer.getDefaultBU();
						if (bu.getPlant().getID() != lastPlantID) {
							lastPlantID = bu.getPlant().getID();
							msg = res.getString("System_Setting") + SPACE + "SMTPSERVERNAME" + SPACE + 
								  res.getString("for_plant") + SPACE + bu.getPlant().getCode() + SPACE + res.getString("not_defined_process");
							try {
								smtpServerName = AppServer.getInstance().getStringSettingValue(bu.getPlant(), 
																									  			  "SMTPSERVERNAME");
							} catch (Exception e) { 
								writeError(log, msg); 
								throw e;
							}
							
							if (smtpServerName == null) { 
								writeError(log, msg);
								throw new Exception(msg);
							}
							
							msg = res.getString("System_Setting") + SPACE + "MAILUSERNAME" + SPACE + 
								  res.getString("for_plant") + SPACE + bu.getPlant().getCode() + SPACE + res.getString("not_defined_process");
							try {
								mailUserName = AppServer.getInstance().getStringSettingValue(bu.getPlant(),  "MAILUSERNAME");
							} catch (Exception e) { 
								writeError(log, msg); 
								throw e;
							}
							if (mailUserName == null) { 
								writeError(log, msg);
								throw new Exception(msg);
							}
							
							msg = res.getString("System_Setting") + SPACE + "MAILUSERPASSWORD" + SPACE + 
								  res.getString("for_plant") + SPACE + bu.getPlant().getCode() + SPACE + res.getString("not_defined_process");
							try {
								mailUserPass = AppServer.getInstance().getStringSettingValue(bu.getPlant(), 
																										   "MAILUSERPASSWORD");
							} catch (Exception e) { 
								writeError(log, msg); 
								throw e;
							}
							if (mailUserPass == null) { 
								writeError(log, msg);
								throw new Exception(msg);
							}
							
							msg = res.getString("System_Setting") + SPACE + "MAILPORT" + SPACE + 
								  res.getString("for_plant") + SPACE + bu.getPlant().getCode() + SPACE + res.getString("not_defined_process");
							try {
								mailPort = AppServer.getInstance().getIntSettingValue(bu.getPlant(), "MAILPORT");
							} catch (Exception e) { 
								writeError(log, msg); 
								throw e;
							}
							
							if (mailPort == 0) { 
								writeError(log, msg);
								throw new Exception(msg);
							}

							SelectionCriteria sc = new SelectionCriteria();
							sc.addCondition("PLANT_ID", 1, Long.valueOf(bu.getPlant().getID()), 9);
							// Here the document type goes into the email setting query unchanged.
							sc.addCondition("documentType", 1, Long.valueOf(documentType), 9);
							ArrayList<EmailSetting> alEmailSettings = pdEmailSetting.getCollection(trans, sc); 
						
							if (alEmailSettings == null || alEmailSettings.size() != 1) {
								msg = res.getString("Email_Settings_for") + SPACE + bu.getPlant().getCode() + SPACE + 
								      res.getString("for_document_type") + SPACE + docType + SPACE + res.getString("not_defined_process");
								writeError(log, msg); 
								throw new Exception(msg);						
							}
							emailSetting = alEmailSettings.get(0);
						}
					}
				}
				
				try {
					if (debug) {
						write(log, "\tEmail payByList=" + customer.getNumber());
					}
					// search contact person of customer
					ContactPerson contactPerson = pdContactPerson.getInvoiceContactPerson(trans, customer.getID());
				
					// A customer without an invoice contact person is passed over without counting
					// a success or an error.
					if (contactPerson != null) {
						String toEmail = null;
						String toFax = null;
						if (sendEmail) {
							toEmail = contactPerson.getEMail();
							if (toEmail == null) {
								allSentSuccessfull = false;
								sendErrorsCust++;
								writeError(log, res.getString("Error_while_sending") + SPACE + res.getString("paybylistForCustomer") + SPACE + 
										   customer.getNumber() + "." + SPACE + res.getString("To_Email_not_found_"));
								continue; 
							}
						}
						else {
							toFax = contactPerson.getFax();
							if (toFax == null) { 
								allSentSuccessfull = false;
								sendErrorsCust++;
								writeError(log, res.getString("Error_while_sending1") + SPACE + res.getString("paybylistForCustomer") + SPACE + 
										   customer.getNumber() + "." + SPACE + res.getString("Fax_number_not_found_"));
								continue; 
							}
						}
						
						if (debug) { 
							write(log, "\tsearch paybylist.pdf to export:");
						}
                        
						String folderExport = pdfExportPath + customer.getNumber() + File.separator; 
						// A missing customer folder is skipped without a message, while the
						// invoice loop counts a missing folder as an error.
						try {
							ABSUtil.checkFolderExists(folderExport);
						} catch (FileNotFoundException fnfe) { continue; }
					
						File folderWithExports = new File(folderExport);
						ArrayList<String> listFilesToSend = new ArrayList<String>();

						// Only files ending in paybylist.pdf are picked up, so timestamped copies
						// renamed after earlier sends are left alone.
						File[] filesToSend = folderWithExports.listFiles(new FileFilter() {
							public boolean accept(File pathname) {
								String fileName = pathname.getAbsolutePath().toLowerCase();
								return (fileName.endsWith("paybylist.pdf"));
						    }
						});
						
						String debugfileNames = "";
						for (int j=0; filesToSend!= null && j<filesToSend.length; j++) {
							String fileNameToSend = filesToSend[j].getAbsolutePath();
							if (debug) {
								debugfileNames += filesToSend[j].getPath() + ";";
							}
		
							File file = new File(fileNameToSend);
							
							if (!file.exists() || !file.canRead()) {
								allSentSuccessfull = false;
								sendErrorsCust++;
								writeError(log, res.getString("Error_while1") + (sendEmail ? res.getString("emailing") : res.getString("sending_fax")) + SPACE + customer.getNumber() + "." + SPACE + res.getString("File") + SPACE + fileNameToSend + SPACE + res.getString("not_found_"));
								break;
							}
							else {
								listFilesToSend.add(fileNameToSend);
							}
						}
						if (listFilesToSend.size() == 0) {
							allSentSuccessfull = false;
							sendErrorsCust++;
							writeError(log, res.getString("Error_while_sending3") + SPACE + (sendEmail ? res.getString("email") : res.getString("fax")) + SPACE + customer.getNumber() + "." + SPACE + res.getString("File_s_not_found_"));
						}
						else {
							if (sendEmail) {
								if (debug) { 
									write(log, "\tStart sending to email: " + toEmail);
								}
								mailSender.setSmtpServer(smtpServerName);
								mailSender.setMailPort(mailPort);
								mailSender.setUserName(mailUserName);
								mailSender.setPassword(mailUserPass);
							
								String[] to = getEmailAddresses(toEmail);
								String[] cc = getEmailAddresses(emailSetting.getToCC());
								String[] bcc = getEmailAddresses(emailSetting.getToBCC());

								if (!hasHeader) {
									writeHeader(log, res);
									hasHeader = true;
								}
								String[] fileVector = new String[listFilesToSend.size()];

								for (int j=0; j<listFilesToSend.size(); j++) {
									fileVector[j] = listFilesToSend.get(j);
								}

								// Pay-by lists use the subject exactly as configured; customer
								// markers are not replaced here.
								mailSender.sendEmail(to, cc, bcc, emailSetting.getFromAccount(), emailSetting.getSubject(), 
								                     emailSetting.getBody(), fileVector);
			
								if (emailSetting.getDelay() > 0) {
									Thread.sleep(emailSetting.getDelay());
								}
								writeEmailSent(log, customer.getNumber(), customer.getName(), toEmail, fileVector);
								if (debug) {
									write(log, "\tEnd sending email ");
								}
								
								// Renamed after sending for the same reason as in the invoice
								// loop, so the next run does not send the list again.
								File payByListFile = new File(folderExport, "PayByList.pdf");
								boolean fileRenamed = payByListFile.renameTo(new File(folderExport, "PayByList_"+ sdf.format(Calendar.getInstance().getTime()) + ".pdf"));
								
								if(!fileRenamed){
									ExceptionHandlerServer.addToLogOnly(res.getString("Cannot_send_invoices"));
								}
							}
							else {
								faxSender.initialize("0", toFax, comportNumber, modemInitString, flowcontrol, plant.getName());
								
								if (!hasHeader) {
									writeHeader(log, res);
									hasHeader = true;
								}
								
								boolean faxSended = false;
								// Same lock wait as for invoice faxes: up to 1800 one-second
								// waits.
								int timeCounter = 1800;
								synchronized(faxLock){
									while(faxLock.isLocked() && timeCounter > 0) {
										try {
											faxLock.wait(1000);
											--timeCounter;
										}catch(InterruptedException ie){ }
									}
									if(timeCounter > 0){
										faxLock.setLocked(true);
									}
									faxLock.notifyAll();
								}
								
								try {
									if(timeCounter > 0){
										write(log, res.getString("Calling") + SPACE + toFax + "...");
										faxSended = faxSender.sendFax(listFilesToSend);
									}
								}finally{
									synchronized(faxLock){
										faxLock.setLocked(false);
										faxLock.notifyAll();
									}
								}
								
								if (!faxSended) {
									writeError(log, res.getString("Error_while_sending2") + SPACE + docType + SPACE + customer.getNumber() + SPACE + res.getString("to_fax_number") + SPACE + toFax + SPACE + res.getString("_Check_fax_number_and"));
									sendErrorsCust++;
									allSentSuccessfull = false;
									continue;
								}
								
								writeEmailSent(log, customer.getNumber(), customer.getName(), toFax, listFilesToSend);
							}
							// No status column is written for pay-by lists; the commit only closes
							// this customer's unit of work.
							trans.commit();
							sendSuccessCust++;
						}
					}
				} catch (Exception ex) { 
					trans.rollback();
					allSentSuccessfull = false;
					sendErrorsCust++;
					msg = res.getString("Error_while_sending2") + SPACE + (sendEmail ? res.getString("email") : res.getString("fax")) + SPACE + res.getString("paybylistForCustomer") + SPACE + customer.getNumber() + SPACE;

					if (ex.getMessage() == null) {
						msg += res.getString("Check_your") + SPACE + 
						       (sendEmail ?res.getString("email") : res.getString("fax")) + SPACE + res.getString("settings") + "!";
					}
					else {
						msg += res.getString("Reason_") + ex.getMessage();
					}
					writeError(log, msg);
					ExceptionHandlerServer.handleWithLogOnly(ex, msg);
				} 	
			}
			
			// Totals: for example 8 sent and 2 failed give the Total_of sentence with 8, followed
			// by the could_not_be_sent sentence with 2. The failure part is added only when there
			// were errors.
			msg = res.getString("Total_of") + SPACE + sendSuccess + SPACE + docType + SPACE + res.getString("sent_by") + (sendEmail ? res.getString("email") : res.getString("fax")) + ".";
			if (sendErrors > 0) {
				msg += sendErrors + SPACE + docType + SPACE + res.getString("could_not_be_sent") + "!";
			}
			write(log, msg);
			
			// Pay-by totals are left out for document type 3, as in the early exit above.
			if (documentType != 3) {
				msg = res.getString("Total_of") + SPACE + sendSuccessCust + SPACE + res.getString("payByListsForCustomersWithNoInvoices") + SPACE + res.getString("sent_by") + (sendEmail ? res.getString("email") : res.getString("fax")) + ".";
				if (sendErrorsCust > 0) {
					msg += sendErrorsCust + SPACE + res.getString("payByListsForCustomersWithNoInvoices") + SPACE + res.getString("could_not_be_sent") + "!";
				}
				write(log, msg);
			}
			
			// Any failure in either pass sets the plant process to status 6; a run without
			// failures leaves the status untouched.
			if (!allSentSuccessfull) {
				plantprocess.setStatus(6);
			}
		} finally {
			// Runs on every exit, including the early return and rethrown setting errors.
			// log.end() runs once, and a failure there is only logged.
			if (checkedInvoices != null) {
				checkedInvoices.clear();
				checkedInvoices = null;
			}
			
			if (invoices != null) {
				invoices.clear();
				invoices = null;
			}
			try {
				if (log != null) log.end();
				log = null;
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}			
		}
	}
	
	/**
	 * Splits addresses separated by commas or semicolons. A trailing comma is appended so the loop
	 * also takes the last address: "a@x;b@y" becomes "a@x,b@y," and yields {"a@x", "b@y"}. Entries
	 * are not trimmed, so "a@x; b@y" keeps the leading space, and an empty string yields one empty
	 * entry. Null input returns null, which reaches the sender as a null CC or BCC.
	 */
	public static String[] getEmailAddresses(String theEmails) {
		if (theEmails == null) return null;
		String emails = theEmails.replaceAll(";", ",");
	   ArrayList<String> al = new ArrayList<String>();
		emails = emails + ",";
		int index = 0;
		while ((index = emails.indexOf(",")) >= 0) {
			al.add(emails.substring(0, index));
			if (index + 1 > 0) {
				emails = emails.substring(index + 1, emails.length());
			}
		}
		Object[] obj = al.toArray();
		String[] addresses = new String[obj.length];
		for (index = 0; index < obj.length; index++) {
			addresses[index] = (String) obj[index];
		}
		return addresses;
	}

	/**
	 * Normal log line. A failure while writing is caught and passed to
	 * ExceptionHandlerServer.handle.
	 */
	private void write(ScheduledProcessLogFile log, String msg) throws Exception {
		try {
			log.addMessageLine(msg, -1, true);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Error log line, written with the level argument 3 where write passes -1 and true.
	 */
	private void writeError(ScheduledProcessLogFile log, String msg) throws Exception {
		try {
			log.addMessageLine(msg, 3);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Builds the column header from the Customer#, Name, Send_to and Filename labels. Each passes
	 * through fill with RIGHT and truncation to its colSizes width and is followed by a space, so
	 * a label longer than its width is cut.
	 */
	private static String getHeader(ABSResourceBundle res) throws Exception {
		String[] colNames = { 
			res.getString("Customer") + "#", 
			res.getString("Name"), 
			res.getString("Send_to"), 
			res.getString("Filename") 
		};

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < colNames.length; i++) {
			ABSUtil.concatenateStringsToStringBuilder(builder, fill(colNames[i], colSizes[i], RIGHT) + SPACE);
		}
		return builder.toString();
	}

	private void writeHeader(ScheduledProcessLogFile log, ABSResourceBundle res) throws Exception {
		String s = getHeader(res);
		write(log, s);
	}

	/**
	 * Builds one sent line: the customer number filled to 10 columns without truncation, the name
	 * cut or filled to 40, then the send-to address followed by two spaces, then each file's name
	 * from ABSUtil.getFileName with a space on each side. The address and file names are trimmed
	 * after fill, which removes any padding fill added.
	 */
	private static String getMsgEmailSent(long customerNumber, String customerName, String sendTo, 
			                              String[] fileVector) throws Exception {
		String s = "";
		s += fill("" + customerNumber, colSizes[0], LEFT, false) + SPACE;
		s += fill(customerName, colSizes[1], RIGHT) + SPACE;
		s += fill(sendTo, colSizes[2], RIGHT, false).trim() + SPACE + SPACE;
		String filename = null;
		StringBuilder builder = new StringBuilder();
		for(int i=0;i<fileVector.length;i++){
			filename = ABSUtil.getFileName(fileVector[i]);
			ABSUtil.concatenateStringsToStringBuilder(builder, SPACE + fill(filename, colSizes[3], RIGHT, false).trim() + SPACE);
		}
		s += builder.toString();
		return s;
	}
	
	/**
	 * Copies the list into an array and delegates, so both forms produce the same text.
	 */
	private static String getMsgEmailSent(long customerNumber, String customerName, String sendTo, 
            						  ArrayList<String> listFilesToSend) throws Exception{

		String[] fileVector = new String[listFilesToSend.size()];

		for (int j=0; j<listFilesToSend.size(); j++) {
			fileVector[j] = listFilesToSend.get(j);
		}
		return (getMsgEmailSent(customerNumber, customerName, sendTo, fileVector));
	}

	/**
	 * Formats the sent line and writes it as a normal log entry.
	 */
	private void writeEmailSent(ScheduledProcessLogFile log, long customerNumber, String customerName, String sendTo,
			String[] fileVector) throws Exception {
		String s = getMsgEmailSent(customerNumber, customerName, sendTo, fileVector);
		write(log, s);
	}

	/**
	 * List form used by the fax paths; converts to an array and reuses the array form.
	 */
	private void writeEmailSent(ScheduledProcessLogFile log, long customerNumber, String customerName, String sendTo,
			 ArrayList<String> listFilesToSend) throws Exception {

		String[] fileVector = new String[listFilesToSend.size()];

		for (int j=0; j<listFilesToSend.size(); j++) {
			fileVector[j] = listFilesToSend.get(j);
		}
		writeEmailSent(log, customerNumber, customerName, sendTo, fileVector);
	}

	/**
	 * Returns no characters for zero or a negative count.
	 */
	public static String fill(int no) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < no; i++) {
			ABSUtil.concatenateStringsToStringBuilder(builder, SPACE);
		}
		return builder.toString();
	}

	/**
	 * Defaults to LEFT padding with truncation.
	 */
	public static String fill(String value, int columns) {
		return fill(value, columns, LEFT);
	}

	/**
	 * Defaults to truncation, so the result is never longer than columns for LEFT and CENTER input
	 * that was cut.
	 */
	public static String fill(String value, int columns, int padding) {
		return fill(value, columns, padding, true);
	}

	/**
	 * Trims the value first and, when truncate is set, cuts it to the column width; a null value
	 * yields a string of columns spaces. spaces is clamped to 0, so CENTER adds nothing to a value
	 * that is too long.
	 */
	public static String fill(String value, int columns, int padding, boolean truncate) {
		if (value == null) {
			return fill(columns);
		}
		else {
			String s = "";
			s = value.trim();
			if (truncate && s.length() > columns) {
				s = s.substring(0, columns);
			}
			int spaces = columns - s.length();
			if (spaces < 0) {
				spaces = 0;
			}
			switch (padding) {
				case LEFT:
					s = ABSUtil.LeftPad(s, columns, ' ');
					break;
				case RIGHT:
					s = ABSUtil.rightPad(s, columns, ' ');
					break;
				case CENTER:
					// CENTER puts the odd extra space on the left: "ab" in 7 columns leaves 5
					// spaces, 3 before and 2 after.
					s = fill(spaces - spaces/2) + s + fill(spaces/2);
					break;
			}
			return s;
		}
	}

	/**
	 * Sends the right-trimmed message to the callback first and then writes it with NEWLINE to the
	 * stream. If the callback throws ProcessCancelledException, the line is not written to the
	 * stream and the cancellation is swallowed here. Other failures go to the callback as an error
	 * and to the exception handler.
	 */
	private static void writeMsg(OutputStreamWriter log, ProxyCallbackProgressListener proxyPL,
			String msg, boolean error) throws Exception {
		try {
			if(error){
				proxyPL.setErrorMessage(ABSUtil.rightTrim(msg));	
			}else{
				proxyPL.setMessage(ABSUtil.rightTrim(msg));
			}
			log.write(msg + NEWLINE);
			log.flush();
		}catch(ProcessCancelledException pce){ //nothing to do;
		}catch (Exception ex) {
			proxyPL.setErrorMessage(ex.getMessage());
			ExceptionHandlerServer.handle(ex, SPACE, null, Locale.getDefault());
		}
	}

	/**
	 * Form that does not echo lines to the callback.
	 */
	public static String writeSendInvoicesLog(CallbackObject pl, String logName, String msg, boolean sendEmail, 
			Session session, int documentType) throws ServerArchipelException{
		return writeSendInvoicesLog(pl, logName, msg, sendEmail, session, documentType, false);
	}
	
	/**
	 * Creates or extends the text log used by sendInvoice and sendAllInvoices. Called with a null
	 * logName, it creates the processes folder under the log folder if needed, builds a name such
	 * as EmailInvoices_<timestamp>.log, writes a start banner and the column header, and returns
	 * the name. Later calls pass that name back and append msg as one line.
	 */
	public static String writeSendInvoicesLog(CallbackObject pl, String logName, String msg, boolean sendEmail, 
			Session session, int documentType, boolean addCallbackMessage) throws ServerArchipelException{

		OutputStreamWriter log = null;
		FileOutputStream file = null;
		String s;
		ABSResourceBundle res = null;
		
		try {
			res = ABSResourceBundle.getBundle("SendInvoice_Res", session.getLocale());
			boolean firstTime = logName == null;
			

			if (firstTime) {
				String path2 = ABSFolders.getInstance().getLogFolder() 
				                 + File.separator + "processes";
				File dir2 = new File(path2);
				if (!dir2.exists() || !dir2.isDirectory()) {
					// If the folder cannot be created, a message is logged and the method goes on;
					// opening the file below then fails and is handled by the catch.
					boolean folderCreated = dir2.mkdir();
					if(!folderCreated){
						ExceptionHandlerServer.addToLogOnly(res.getString("Cannot_send_invoices"));
					}
				}
				path2 = dir2.getPath(); 
				
				String fileName = null;
				// Only document type 1 gets the Invoices_ prefix; every other type, client
				// invoices included, gets Statements_.
				if (sendEmail) fileName = "Email" + ((documentType == 1) ? "Invoices_" : "Statements_");
				else           fileName = "Fax" + ((documentType == 1) ? "Invoices_" : "Statements_");
				if (logName == null){ 
					logName = path2 + File.separator + fileName + 
					          ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis()))+".log";
				}
			}
			
			// The append flag is the opposite of firstTime, so a new log starts empty and later
			// calls add to its end.
			file = new FileOutputStream(logName, !firstTime);
			log = new OutputStreamWriter(file);

			if (firstTime) {
				String msg2 = null;
				if (sendEmail) msg2 = res.getString("Batch_Email_Reports");
				else           msg2 = res.getString("Batch_Fax_Reports");
				log.write(msg2 + SPACE + res.getString("started_on") + SPACE + new Date());
				log.write(NEWLINE);
				log.flush();
				s = getHeader(res);
				log.write(s + NEWLINE);
				log.flush();
				
				if (addCallbackMessage) {
					pl.setMessage(s);
				}
			}
			else {
				// Appended lines are right-trimmed before NEWLINE is added.
				s = ABSUtil.rightTrim(msg) + NEWLINE;
				log.write(s);
				log.flush();
				
				if (addCallbackMessage && pl != null) {
					pl.setMessage(s);
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, SPACE, null, Locale.getDefault());
		} finally {
			try {
				if (file != null) file.close();
				if (log != null) log.close();
			} catch (Exception ex1) { 
				ExceptionHandlerServer.handle(ex1, SPACE, null, Locale.getDefault());
			}
			file = null;
			log = null;
		}

		return logName;
	}

	/**
	 * Writes the fixed-width sent line to the stream, then sends the callback a localized sentence
	 * naming the invoice, the channel, the recipient and the full file paths, and returns that
	 * sentence. If an error occurs before the sentence is complete, the empty string is returned.
	 */
	private static String writeMsgSent(OutputStreamWriter log, ProxyCallbackProgressListener proxyPL,
						   			   long invoiceNumber, long customerNumber, String customerName, String sendTo,
						   			   ArrayList<String> fileVector,
						   			   boolean sendEmail, ABSResourceBundle res) throws Exception {
		String msg = "";
		try {
			String s = getMsgEmailSent(customerNumber, customerName, sendTo, fileVector);

			log.write(s + NEWLINE);
			log.flush();
			s = res.getString("Invoice") + SPACE + invoiceNumber + SPACE +
					res.getString("sent_successfully_to") + SPACE + 
					(sendEmail ? res.getString("email") : res.getString("fax")) + SPACE + sendTo + "." + 
					res.getString("Files_sent") + SPACE; 
			
			StringBuilder builder = new StringBuilder();
			for(int i=0;i<fileVector.size();i++){
				ABSUtil.concatenateStringsToStringBuilder(builder, fill(fileVector.get(i), colSizes[3], RIGHT, false).trim() + SPACE);
			}
			s += builder.toString();
			msg = ABSUtil.rightTrim(s);
			proxyPL.setMessage(msg);
		} catch (ProcessCancelledException pce) { //nothing to do
		} catch (Exception ex) {
			proxyPL.setErrorMessage(ex.getMessage());
			ExceptionHandlerServer.handle(ex, SPACE, null, Locale.getDefault());
		}
		return msg;
	}

	/**
	 * Sends one invoice interactively: loads it through a new transaction, checks the fax lock and
	 * the mail or fax module, reads the settings of the session's current plant, gathers the
	 * invoice's files and sends them. Problems are reported through the callback and the log named
	 * logName and returned as a MailMessage holding the message and true. A module check failure
	 * returns null. On success the MailMessage holds the address or fax number used and false.
	 */
	public static MailMessage sendInvoice(CallbackObject pl, String logName, long invoiceHeaderID, int documentType, 
			boolean sendEmail, Session session, IPDInvoiceHeader pdInvoiceHeader, IPDEmailSetting pdEmailSetting) throws ServerArchipelException {
		
		String toEmail = null;
		String toFax = null;
		String msg = null;

		Transaction trans = null;
		InvoiceHeader ih = null;

		OutputStreamWriter log = null;
		ProxyCallbackProgressListener proxyPL = null;
		
		ABSResourceBundle res = null;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
		
		try { 
			res = ABSResourceBundle.getBundle("SendInvoice_Res", session.getLocale());
			
			trans = TransactionManager.getInstance().getTransaction(session);
			ih = new InvoiceHeader(invoiceHeaderID);
			// The ID-only header is replaced by the full export data, which supplies contact,
			// debtor and customer.
			ih = pdInvoiceHeader.getInvoiceInfoForExport(trans, ih);
                       
			try { 
				String docType = (documentType == 1 ? res.getString("Invoice") : res.getString("Statement"));
				Plant plant = session.getCurrentBusinessUnit().getPlant();
				boolean debug = AppServer.getInstance().getIntSettingValue(plant, "DEBUG_LEVEL") != 0;

				log = new OutputStreamWriter(new FileOutputStream(logName, true));
				proxyPL = new ProxyCallbackProgressListener(pl);
				proxyPL.setProcessAlreadyStarted();
				
				boolean faxSended = false;
				boolean faxLocked = false;
				// This does not wait as the scheduled path does: if another fax is in progress it
				// reports msgFaxLocked and returns at once. That return comes before the try whose
				// finally clears the flag, so the other sender keeps its lock.
				if(!sendEmail){
					synchronized(faxLock){
						if(faxLock.isLocked()){
							faxLocked = true;
							faxLock.notifyAll();
						}else{
							faxLock.setLocked(true);
							faxLock.notifyAll();
						}
					}
					if(faxLocked){
						String message = res.getString("msgFaxLocked");
						writeMsg(log, proxyPL, message, false);
						return(new MailMessage(message, true));
					}
				}
				
				try { 
                	if (sendEmail) {
                		try {
							// For email, any failure of the mail module check ends the call with
							// null. For fax, a missing module jar is only logged, while other
							// check failures also return null.
							AppServer.getInstance().checkMailApiVersion(ServerMgr.isNoRevision());
						} catch (Exception ex) {
							String message = res.getString("Invalid_module") + SPACE + "ABSMailAPI.jar" + SPACE + res.getString("have_been_found") + SPACE + AppServer.getInstance().getServerVersion()+".";
							writeMsg(log, proxyPL, message, true);
							return(null);
						}
                	} else {
                		try {
							AppServer.getInstance().checkFaxApiVersion(ServerMgr.isNoRevision());
						} catch (JarNotFoundException ex) {
							ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot read fax module version !");
						} catch (Exception ex) {
							String message = res.getString("Invalid_module") + SPACE + "ABSFaxAPI.jar" + SPACE + res.getString("have_been_found") + SPACE + AppServer.getInstance().getServerVersion()+".";
							writeMsg(log, proxyPL, message, true);
							return(null);
						}
					}
                    
					msg = res.getString("System_Setting") + SPACE + "PDFEXPORTPATH" + SPACE + res.getString("for_plant") + SPACE + plant.getCode() + SPACE + res.getString("not_defined_process");
					String pdfExportPath = null;
					try {
						// Same separator handling as in sendInvoices. Failures are reported and
						// rethrown to the catch that returns an error MailMessage.
						pdfExportPath = AppServer.getInstance().getStringSettingValue(plant, "PDFEXPORTPATH");
						if (!(pdfExportPath.endsWith("\\") || pdfExportPath.endsWith("/"))) {
							pdfExportPath += File.separator;
						}
					} catch (Exception e) { 
						writeMsg(log, proxyPL,  msg, true); 
                        throw e;
					}                    
                    
					String smtpServerName = null;
					int mailPort = 0;
					String mailUserName = null;
					String mailUserPass = null;
					EmailSetting emailSetting = null; 
					boolean hasBillToTemplate = false;   
					boolean hasDelToTemplate = false;    
                
					int comportNumber = COMPORT_DEFAULT;
					int flowcontrol = FLOWCONTROL_DEFAULT;
					String modemInitString = null;
                
					if (!sendEmail){
						comportNumber = EmailInvoicesProcess.getComport();
						flowcontrol = EmailInvoicesProcess.getFlowControl();
						modemInitString = EmailInvoicesProcess.getModemInitString();
					}
					
					// Mail server settings are read from the session's plant on each call; any
					// that is missing, or a port of 0, ends the call with an error result.
					if (sendEmail) {
						msg = res.getString("System_Setting") + SPACE + "SMTPSERVERNAME" + SPACE + res.getString("for_plant") + SPACE + plant.getCode() + SPACE + res.getString("not_defined_process");
						try {
							smtpServerName = AppServer.getInstance().getStringSettingValue(plant, "SMTPSERVERNAME");
						} catch (Exception e) { 
							writeMsg(log, proxyPL, msg, true); 
                            throw e;
						}
						
						if (smtpServerName == null) { 
							writeMsg(log, proxyPL, msg, true);
							throw new Exception(msg);
						}
						
						msg = res.getString("System_Setting") + SPACE + "MAILUSERNAME" + SPACE + res.getString("for_plant") + SPACE + plant.getCode() + SPACE + res.getString("not_defined_process");
						try {
							mailUserName = AppServer.getInstance().getStringSettingValue(plant,  "MAILUSERNAME");
						} catch (Exception e) { 
							writeMsg(log, proxyPL, msg, true); 
                            throw e;
						}
						if (mailUserName == null) { 
							writeMsg(log, proxyPL, msg, true);
							throw new Exception(msg);
						}
						
						msg = res.getString("System_Setting") + SPACE + "MAILUSERPASSWORD" + SPACE + res.getString("for_plant") + SPACE + plant.getCode() + SPACE + res.getString("not_defined_process");
						try {
							mailUserPass = AppServer.getInstance().getStringSettingValue(plant, "MAILUSERPASSWORD");
						} catch (Exception e) { 
							writeMsg(log, proxyPL, msg, true); 
                            throw e;
						}
						if (mailUserPass == null) { 
							writeMsg(log, proxyPL, msg, true);
							throw new Exception(msg);
						}
						
						msg = res.getString("System_Setting") + SPACE + "MAILPORT" + SPACE + res.getString("for_plant") + SPACE + plant.getCode() + SPACE + res.getString("not_defined_process");
						try {
							mailPort = AppServer.getInstance().getIntSettingValue(plant, "MAILPORT");
						} catch (Exception e) { 
							writeMsg(log, proxyPL, msg, true); 
                            throw e;
						}
						
						if (mailPort == 0) { 
							writeMsg(log, proxyPL, msg, true);
							throw new Exception(msg);
						}

						SelectionCriteria sc = new SelectionCriteria();
						sc.addCondition("PLANT_ID", 1, Long.valueOf(plant.getID()), 9);
						// Here the document type goes into the email setting query unchanged.
						sc.addCondition("documentType", 1, Long.valueOf(documentType), 9);
						ArrayList<EmailSetting> alEmailSettings = pdEmailSetting.getCollection(trans, sc); 
					
						if (alEmailSettings == null || alEmailSettings.size() != 1) {
							msg = res.getString("Email_Settings_for") + SPACE + session.getCurrentBusinessUnit().getPlant().getCode() + SPACE + 
							       res.getString("for_document_type") + SPACE + docType + SPACE + res.getString("not_defined_process");
							writeMsg(log, proxyPL, msg, true); 
							throw new Exception(msg);						
						}
						emailSetting =  alEmailSettings.get(0);
						
						// get the type of template used on the email subject
						if (emailSetting.getSubject().contains("#B")) {
							// Subject markers are detected as in sendInvoices and decide which
							// replacement rules apply below.
							hasBillToTemplate = true;
						}
						if (emailSetting.getSubject().contains("#D")) {
							hasDelToTemplate = true;
						}							
					}
						
					MailSender mailSender = null;
					ABSFaxSender faxSender = null;
					if (sendEmail) {
						mailSender = new MailSender();
						mailSender.setDebug(debug);
					}
					else {
						faxSender = new ABSFaxSender();
						faxSender.setDebug(debug);
					}
                
					if (sendEmail) {
						// The recipient comes from the invoice's contact person; if it is missing,
						// the call logs and ends with an error result.
						toEmail = ih.getContactPerson().getEMail();
						if (toEmail == null) {
							msg = res.getString("Error_while_sending") + SPACE + docType + SPACE + ih.getInvoiceNumber() + "." + SPACE + res.getString("To_Email_not_found_");
							writeMsg(log, proxyPL, msg, true);
							return(new MailMessage(msg, true));
						}
					}
					else {
						toFax = ih.getContactPerson().getFax();
						if (toFax == null) { 
							msg = res.getString("Error_while_sending1") + SPACE + docType + SPACE + ih.getInvoiceNumber() + "." + SPACE + res.getString("Fax_number_not_found_");
							writeMsg(log, proxyPL, msg, true);
							return(new MailMessage(msg, true));
						}
					}
			
					String folderExport = pdfExportPath + ih.getDebtor().getNumber() + File.separator; 
                    
					try {
						ABSUtil.checkFolderExists(folderExport);
					} catch (FileNotFoundException fnfe) {
						msg = res.getString("Error_while_sending2") + SPACE + (sendEmail ? res.getString("email") : res.getString("fax")) + SPACE + docType + SPACE + ih.getInvoiceNumber() + "." + SPACE + res.getString("Folder") + SPACE + folderExport + SPACE + res.getString("not_found_");
						writeMsg(log, proxyPL, msg, true);
						return(new MailMessage(msg, true));
					}
				
					File folderWithExports = new File(folderExport);

					final long invoiceNumberToSend = ih.getInvoiceNumber(); 

					// Accepts files ending in _<number>.pdf or paybylist.pdf, without the
					// direct-invoice rules of the scheduled path.
					File[] filesToSend = folderWithExports.listFiles(pathname -> {

						String fileName = pathname.getAbsolutePath().toLowerCase();

						return (fileName.endsWith("_" + invoiceNumberToSend + ".pdf") ||
								fileName.endsWith("paybylist.pdf"));

					});
					
					ArrayList<String> listFilesToSend = new ArrayList<String>();
					ArrayList<Long> listDelToCustomers = null;
					ArrayList<Long> listBillToCustomers = null;
					boolean isConsolidated = false;
					boolean error = false;
					String fileNameToSend;
					// Each readable file is added. The first unreadable one stops the loop and
					// sets error.
					for (int j=0; filesToSend!= null && j<filesToSend.length; j++) {
						fileNameToSend = filesToSend[j].getAbsolutePath();
							
						File file = new File(fileNameToSend);
						if (!file.exists() || !file.canRead()) {
							msg = res.getString("Error_while_sending3") + (sendEmail ? res.getString("email") : res.getString("fax")) + SPACE + docType + SPACE + ih.getInvoiceNumber() + "." + SPACE + res.getString("File_s_") + SPACE + fileNameToSend + SPACE + res.getString("not_found_");
							writeMsg(log, proxyPL, msg, true);
							error = true;
							break;
						}
						else {
							listFilesToSend.add(fileNameToSend);
							// The customer lists are created again for each file of the same
							// invoice, so they hold this invoice's customer and debtor numbers.
							if (hasDelToTemplate) {
								listDelToCustomers = new ArrayList<Long>();
								if (!listDelToCustomers.contains(ih.getCustomer().getNumber())) {
									listDelToCustomers.add(ih.getCustomer().getNumber());
								}
							}
							if (hasBillToTemplate || (hasDelToTemplate && ih.getParentInvoiceHeaderID() != -999)) {
								listBillToCustomers = new ArrayList<Long>();
								if (!listBillToCustomers.contains(ih.getDebtor().getNumber())) {
									listBillToCustomers.add(ih.getDebtor().getNumber());
								}
							}
							if ((hasDelToTemplate || hasBillToTemplate) && ih.getParentInvoiceHeaderID() != -999) {
								isConsolidated = true;
							}
						}
					}
		
					// An unreadable file stops the send. The exception is caught below, and an
					// error result is returned.
					if (error) {
						throw new Exception();
					}
					
					if (sendEmail) {
						mailSender.setSmtpServer(smtpServerName);
						mailSender.setMailPort(mailPort);
						mailSender.setUserName(mailUserName);
						mailSender.setPassword(mailUserPass);
				
						String[] to = getEmailAddresses(toEmail);
						String[] cc = getEmailAddresses(emailSetting.getToCC());
						String[] bcc = getEmailAddresses(emailSetting.getToBCC());

						String[] fileVector = null;
						// With no files the call logs cannot_be_sent_No and then reaches the final
						// return built with false.
						if (listFilesToSend.size() > 0) {
							fileVector = new String[listFilesToSend.size()];

							for (int i=0; i<listFilesToSend.size(); i++) {
								fileVector[i] = listFilesToSend.get(i);
							}

							// Same subject rules as in sendInvoices, applied to this single
							// invoice.
							String subject = emailSetting.getSubject();
							if (hasDelToTemplate || hasBillToTemplate) {
								// if consolidated and there are more than 1 customer involved
								// or if not consolidated but multiple customer for delto and for billto together
								if (isConsolidated) {
									if (listBillToCustomers.size() > 1) {
										subject = replaceCustomerInEmailSubjectTemplate(subject, null, true, true, true);
									}
									else
									if (listBillToCustomers.size() == 1) {
										subject = replaceCustomerInEmailSubjectTemplate(subject, listBillToCustomers.get(0), false, true, true);
									}
								}
								else
								if ((hasDelToTemplate && listDelToCustomers.size() > 1) ||
									(hasBillToTemplate && listBillToCustomers.size() > 1)) {
									subject = replaceCustomerInEmailSubjectTemplate(subject, null, true, true, true);
								}
								else {
									// only delto customer
									if (hasDelToTemplate && listDelToCustomers.size() == 1) {
										subject = replaceCustomerInEmailSubjectTemplate(subject, listDelToCustomers.get(0), false, true, false);
									}
									// only bill to customer
									if (hasBillToTemplate && listBillToCustomers.size() == 1) {
										subject = replaceCustomerInEmailSubjectTemplate(subject, listBillToCustomers.get(0), false, false, true);
									} 
								}
							}
				
							mailSender.sendEmail(to, cc, bcc, emailSetting.getFromAccount(), 
												 subject, 
												 emailSetting.getBody(), fileVector);
			
							if (emailSetting.getDelay() > 0) {
								Thread.sleep(emailSetting.getDelay());
							}
							// After the send the log line is written and EMAILSTATUS is set to 2
							// through trans; the stored email address is not updated on this path.
							writeMsgSent(log, proxyPL, ih.getInvoiceNumber(), ih.getDebtor().getNumber(), ih.getDebtor().getName(), toEmail, listFilesToSend, true, res);
							pdInvoiceHeader.updateColumn(trans, "INVOICEHEADER", "EMAILSTATUS", ih.getID(), Integer.valueOf(2), 4);
							
							// Same rename as in the scheduled path, so the pay-by list is not
							// attached to the next send.
							File payByListFile = new File(folderExport, "PayByList.pdf");
							boolean fileRenamed = payByListFile.renameTo(new File(folderExport, "PayByList_"+ sdf.format(Calendar.getInstance().getTime()) + ".pdf"));
							
							if(!fileRenamed){
								ExceptionHandlerServer.addToLogOnly(res.getString("Cannot_send_invoices"));
							}
						}
						else {
							msg = res.getString("Invoice") + SPACE + ih.getInvoiceNumber() + SPACE + res.getString("cannot_be_sent_No");
							writeMsg(log, proxyPL, msg, true);
						}

					}
					else if(listFilesToSend != null && listFilesToSend.size() > 0) {
						// A fax is sent only when files were found. A false result or an exception
						// from sendFax returns an error result.
						faxSender.initialize("0", toFax, comportNumber, modemInitString, flowcontrol, plant.getName());
						
						msg = res.getString("Calling") + SPACE + toFax + "...";
						writeMsg(log, proxyPL, msg, false);
						
						try {
							faxSended = faxSender.sendFax(listFilesToSend);
							if (!faxSended) {
								msg = res.getString("Error_while_sending4") + SPACE + ih.getInvoiceNumber() + SPACE + res.getString("to_fax_number") + SPACE + toFax + SPACE + res.getString("_Check_fax_number_and");
								writeMsg(log, proxyPL, msg, true);
								return(new MailMessage(msg, true));
							}
							
							writeMsgSent(log, proxyPL, ih.getInvoiceNumber(), ih.getDebtor().getNumber(), ih.getDebtor().getName(), toFax, listFilesToSend, false, res);
						}catch(Exception ex){
							msg = res.getString("Error_while_sending4") + SPACE + ih.getInvoiceNumber() + SPACE + res.getString("to_fax_number") + SPACE + toFax + SPACE + ex.getMessage();
							writeMsg(log, proxyPL, msg, true);
							return(new MailMessage(msg, true));
						}
					}
                    else{
						msg = res.getString("Invoice") + SPACE + ih.getInvoiceNumber() + SPACE + res.getString("cannot_be_sent_No");
						writeMsg(log, proxyPL, msg, true);
                    }
				}finally{
					
					// Releases the fax flag for every return or exception inside the inner try.
					// This point is reached only after this call took the flag.
					if(!sendEmail){
						synchronized(faxLock){
							faxLock.setLocked(false);
							faxLock.notifyAll();
						}
					}
				}
			}catch (Exception ex){
				// Any exception from the inner part, including the one thrown for an unreadable
				// file, becomes an error MailMessage that ends with the exception's message.
				msg = res.getString("Invoice") + SPACE + ih.getInvoiceNumber() + SPACE + res.getString("cannot_be_sent_") + SPACE + ex.getMessage();
				ExceptionHandlerServer.handleWithLogOnly(ex, msg);
				return(new MailMessage(msg, true));
			}
		}catch (Exception e) {
			// Failures before the inner part, such as loading the invoice, are only logged;
			// control then reaches the final return.
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}finally {
			// The transaction is released on every exit, and the log stream is closed if it was
			// opened.
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
			if (log != null) {
				try {
					log.close();
					log = null;
				} catch (IOException ioe) {
					ExceptionHandlerServer.handleWithLogOnly(ioe, ioe.getMessage());
				}
			}
		}
		// Success result: the email address or fax number used, with false.
		return (sendEmail ? (new MailMessage(toEmail, false)) : (new MailMessage(toFax, false)));
	}

    /**
     * Sends a selection of invoices together. Email groups the invoices by contact address and
     * sends one message per address; fax puts all files into one fax to the first invoice's
     * number. Settings come from the session's current plant, files are awaited in each debtor
     * folder, and status columns are updated through one transaction committed at the end.
     * Outcomes are added as MailMessage entries to the returned list, which the caller reads in
     * place of exceptions.
     */
    public static ArrayList<MailMessage> sendAllInvoices(CallbackObject pl, String logName, ArrayList<InvoiceHeader> invoices,
                                                         int documentType, boolean sendEmail, Session session, IPDInvoiceHeader pdInvoiceHeader,
                                                         IPDEmailSetting pdEmailSetting, IPDBusinessUnit pdBusinessUnit, String dlgName) throws ServerArchipelException {
    	
    	  String pdfExportPath = null, toEmail = null, toFax = null, msg = null;
          Transaction trans = null;
          InvoiceHeader firstInvoiceHeader = null;
          OutputStreamWriter log = null;
          ProxyCallbackProgressListener proxyPL = null;
          ABSResourceBundle res = null;
          ArrayList<MailMessage> messages = new ArrayList<MailMessage>();
          
          boolean debug = false;
          boolean error = false;
          
          try {
        	
              res = ABSResourceBundle.getBundle("SendInvoice_Res", session.getLocale());
              trans = TransactionManager.getInstance().getTransaction(session);
              
              if (invoices == null || invoices.isEmpty()) {
            	  {
	            	  msg = res.getString("Cannot_send_invoices");
	            	  messages.add(new MailMessage(msg, true));
					  writeMsg(log, proxyPL, msg, true);
	                  return messages;
            	  }
              }
              
              // The company short name is compared with CustomerCode.SMG and CustomerCode.AMM. The
              // first invoice is loaded with the flag set for either; the invoices in the loop
              // below are loaded with the SMG flag only.
              boolean isSMG = CustomerCode.SMG.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
              boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
              
              // firstInvoiceHeader supplies the number, debtor and contact used in most messages
              // and as the fax recipient, whichever invoice a message is about.
              if (documentType == 3) {
            	  firstInvoiceHeader = pdInvoiceHeader.getClientInvoiceInfoForExport(trans, invoices.get(0));
              }
              else {
            	  firstInvoiceHeader = pdInvoiceHeader.getInvoiceInfoForExport(trans, invoices.get(0), isSMG||isAMM);
              }
              
              InvoiceHeader ih;
                            
              try
              {
                  String docType = null;
					if (documentType == 1) {
						docType = res.getString("Invoice");
					}
					else if (documentType == 3) {
						docType = res.getString("clientInvoices");
					}
					else {
						docType = res.getString("Statement");
					}
                  Plant plant = session.getCurrentBusinessUnit().getPlant();
                  
                  debug = AppServer.getInstance().getIntSettingValue(plant, "DEBUG_LEVEL") != 0;
                  
                  log = new OutputStreamWriter(new FileOutputStream(logName, true));
                  
                  proxyPL = new ProxyCallbackProgressListener(pl);
                  proxyPL.setProcessAlreadyStarted();
                  
                  int comportNumber = COMPORT_DEFAULT;
                  int flowcontrol = FLOWCONTROL_DEFAULT;
                  String modemInitString = null;
                  boolean faxSended = false;
                  boolean faxLocked = false;
                  
                  // The fax lock is tried once, as in sendInvoice. When busy, the msgFaxLocked
                  // message is added with false and the list is returned.
                  if (!sendEmail){
                      synchronized(faxLock){
                          if(faxLock.isLocked()){
                              faxLocked = true;
                              faxLock.notifyAll();
                          }else{
                              faxLock.setLocked(true);
                              faxLock.notifyAll();
                          }
                      }
                      if(faxLocked){
                          String message = res.getString("msgFaxLocked");
                          messages.add(new MailMessage(message, false));
						  writeMsg(log, proxyPL, message, false);
                          
                          return messages;
                      }
                  }
                  
                  try{
                      if (sendEmail) {
                          try {
							// A failed module check returns null instead of the message list, even
							// though the message was added to it.
							AppServer.getInstance().checkMailApiVersion(ServerMgr.isNoRevision());
						} catch (Exception ex) {
							String message = res.getString("Invalid_module") + SPACE + "ABSMailAPI.jar" + 
                                                   SPACE + res.getString("have_been_found") + SPACE + 
                                                   AppServer.getInstance().getServerVersion() + ".";
							messages.add(new MailMessage(message, true));
							writeMsg(log, proxyPL, message, true);
							return(null);
						}
                      } else {
                          try {
								AppServer.getInstance().checkFaxApiVersion(ServerMgr.isNoRevision());
							} catch (JarNotFoundException ex) {
								ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot read fax module version !");
							} catch (Exception ex) {
								String message = res.getString("Invalid_module") + SPACE + "ABSFaxAPI.jar" + 
												   SPACE + res.getString("have_been_found")+ SPACE + 
												   AppServer.getInstance().getServerVersion() + ".";
								messages.add(new MailMessage(message, true));
								writeMsg(log, proxyPL, message, true);
								return(null);
							}
                      }
                                           
                      
                      msg = res.getString("System_Setting") + SPACE + "PDFEXPORTPATH" + SPACE +
                              res.getString("for_plant") + SPACE + plant.getCode() + SPACE +
                              res.getString("not_defined_process");
                      try {
                          pdfExportPath = AppServer.getInstance().getStringSettingValue(plant, "PDFEXPORTPATH");
                          if (!(pdfExportPath.endsWith("\\") || pdfExportPath.endsWith("/"))) {
                              pdfExportPath += File.separator;
                          }
                      } catch (Exception e) {
                          messages.add(new MailMessage(msg, true));
						  writeMsg(log, proxyPL, msg, true);
						  
                          throw e;
                      }
                      
                    boolean isPDFMerge = false;
                    
                    msg = res.getString("System_Setting") + SPACE + "EMAILMERGEPDF" + SPACE + res.getString("for_plant") + 
                        SPACE + plant.getCode() + SPACE + res.getString("not_defined_process");
                    
                    try {
                        // Here a missing EMAILMERGEPDF setting ends the batch, while sendInvoices
                        // only leaves merging off.
                        isPDFMerge = (AppServer.getInstance().getIntSettingValue(plant, "EMAILMERGEPDF") == 1);
                    } catch (Exception e) { 
                        messages.add(new MailMessage(msg, true));        	  
                        writeMsg(log, proxyPL, msg, true);

                        throw e;
                    }
                      
                      String smtpServerName = null;
                      int mailPort = 0;
                      String mailUserName = null;
                      String mailUserPass = null;
                      EmailSetting emailSetting = null;
                      boolean hasBillToTemplate = false;
                      boolean hasDelToTemplate = false;
                      
                      if (!sendEmail)
                      {
                          comportNumber = EmailInvoicesProcess.getComport();
                          flowcontrol = EmailInvoicesProcess.getFlowControl();
                          modemInitString = EmailInvoicesProcess.getModemInitString();
                      }
                      
                      if (sendEmail)
                      {
                          msg = res.getString("System_Setting") +
                                  SPACE + "SMTPSERVERNAME" + SPACE +
                                  res.getString("for_plant") + SPACE +
                                  plant.getCode() + SPACE +
                                  res.getString("not_defined_process");
                          try {
                              smtpServerName = AppServer.getInstance().getStringSettingValue(plant, "SMTPSERVERNAME");
                          } catch (Exception e) {
                              messages.add(new MailMessage(msg, true));
							  writeMsg(log, proxyPL, msg, true);
							  
                              throw e;
                          }
                          if (smtpServerName == null) {
                              messages.add(new MailMessage(msg, true));
							  writeMsg(log, proxyPL, msg, true);
                              throw new Exception(msg);
                          }
                          
                          msg = res.getString("System_Setting") +
                                  SPACE + "MAILUSERNAME" + SPACE +
                                  res.getString("for_plant") + SPACE +
                                  plant.getCode() + SPACE +
                                  res.getString("not_defined_process");
                          try {
                              mailUserName = AppServer.getInstance().getStringSettingValue(plant, "MAILUSERNAME");
                          } catch (Exception e) {
							  messages.add(new MailMessage(msg, true));
							  writeMsg(log, proxyPL, msg, true);
							  
							  throw e;
                          }
                          if (mailUserName == null) {
                        	  	messages.add(new MailMessage(msg, true));
  							  	writeMsg(log, proxyPL, msg, true);
							  	throw new Exception(msg);
                          }
                          
                          msg = res.getString("System_Setting") +
                                  SPACE + "MAILUSERPASSWORD" + SPACE +
                                  res.getString("for_plant") + SPACE +
                                  plant.getCode() + SPACE +
                                  res.getString("not_defined_process");
                          try {
                              mailUserPass = AppServer.getInstance().getStringSettingValue(plant, "MAILUSERPASSWORD");
                          } catch (Exception e) {
							  messages.add(new MailMessage(msg, true));
							  writeMsg(log, proxyPL, msg, true);
							  
							  throw e;
                          }
                          if (mailUserPass == null) {
							  messages.add(new MailMessage(msg, true));
							  writeMsg(log, proxyPL, msg, true);
                              throw new Exception(msg);
                          }
                          
                          msg = res.getString("System_Setting") +
                                  SPACE + "MAILPORT" + SPACE +
                                  res.getString("for_plant") + SPACE +
                                  plant.getCode() + SPACE +
                                  res.getString("not_defined_process");
                          try {
                              mailPort = AppServer.getInstance().getIntSettingValue(plant, "MAILPORT");
                          } catch (Exception e) {
							  messages.add(new MailMessage(msg, true));
							  writeMsg(log, proxyPL, msg, true);
							  
							  throw e;
                          }
                          if (mailPort == 0) {
						  	messages.add(new MailMessage(msg, true));
							  writeMsg(log, proxyPL, msg, true);
							  
                              throw new Exception(msg);
                          }
                          
                          SelectionCriteria sc = new SelectionCriteria();
                          sc.addCondition("PLANT_ID", 1, Long.valueOf(plant.getID()), 9);
                          // Client invoices use email setting type 24, as in sendInvoices.
                          if (documentType == 3) {
                        	  sc.addCondition("documentType", 1, Long.valueOf(24L), 9);
                          }
                          else {
                        	  sc.addCondition("documentType", 1, Long.valueOf(documentType), 9);
                          }
                          ArrayList<EmailSetting> alEmailSettings = pdEmailSetting.getCollection(trans, sc);
                          
                          if (alEmailSettings == null || alEmailSettings.size() != 1) {
                                  msg = res.getString("Email_Settings_for") + SPACE + session.getCurrentBusinessUnit().getPlant().getCode() +
                                        SPACE + res.getString("for_document_type") + SPACE + docType + SPACE + 
                                        res.getString("not_defined_process");
                                  
                                  messages.add(new MailMessage(msg, true));
								  writeMsg(log, proxyPL, msg, true);
								  
                                  throw new Exception(msg);
                          }
                          emailSetting =  alEmailSettings.get(0);
                          // get the type of template used on the email subject
                          if (emailSetting.getSubject().contains("#B"))
                          {
                              hasBillToTemplate = true;
                          }
                          if (emailSetting.getSubject().contains("#D"))
                          {
                              hasDelToTemplate = true;
                          }
                      }
                      
                      MailSender mailSender = null;
                      ABSFaxSender faxSender = null;
                      if (sendEmail)
                      {
                          mailSender = new MailSender();
                          mailSender.setDebug(debug);
                      }
                      else
                      {
                          faxSender = new ABSFaxSender();
                          faxSender.setDebug(debug);
                      }
                      
                      // check the contact of the first invoice
                      if (sendEmail)
                      {
                          // The first invoice's contact must have an address, or a fax number in
                          // fax mode, or the batch stops. The fax number read here is the one used
                          // for the whole fax.
                          toEmail = firstInvoiceHeader.getContactPerson().getEMail();
                          if (toEmail == null) {
                              msg = res.getString("Error_while_sending") + SPACE +
                                       	docType + SPACE +
                                          firstInvoiceHeader.getInvoiceNumber() + "." + SPACE +
                                          res.getString("To_Email_not_found_");
                              messages.add(new MailMessage(msg, true));
							  writeMsg(log, proxyPL, msg, true);
							  
                              return messages;
                          }
                      }
                      else
                      {
                          toFax = firstInvoiceHeader.getContactPerson().getFax();
                          if (toFax == null) {
                              msg = res.getString("Error_while_sending1") + SPACE +
                                      	docType + SPACE +
                                          firstInvoiceHeader.getInvoiceNumber() + "." + SPACE +
                                          res.getString("Fax_number_not_found_");
                              messages.add(new MailMessage(msg, true));
							  writeMsg(log, proxyPL, msg, true);
                              
                              return messages;
                          }
                      }
                      
                      // Console output only in debug mode.
                      if (debug) System.out.println("......START SEND INVOICES BY EMAIL " + invoices.size());
                      
                      
                      ArrayList<String> listFilesToSend = new ArrayList<String>();
                      // listFilesToSendPerEmail maps each recipient address to the entries for the
                      // invoices sent to it; the first entry of each list holds a consolidated
                      // group and decides the subject. listFilesToSend collects the fax files and
                      // is reused as a working variable for email.
                      HashMap<String,List<EmailInvoiceInfo>> listFilesToSendPerEmail = new HashMap<String, List<EmailInvoiceInfo>>();
                      ArrayList<Long> listCustomers = new ArrayList<Long>();
                      EmailInvoiceInfo emailInfo = null;
					  
					  
					  for(InvoiceHeader invoice : invoices)
                      {
						  
						  // Each invoice is reloaded in full. The contact address is read in both
						  // modes but required only for email, and a missing one stops the whole
						  // batch.
						  if(documentType == 3) {
							  ih = pdInvoiceHeader.getClientInvoiceInfoForExport(trans, invoice);
	                      }
	                      else {
	                    	  ih = pdInvoiceHeader.getInvoiceInfoForExport(trans, invoice, isSMG);
	                      }
                          
                          toEmail = ih.getContactPerson().getEMail();
                          if (sendEmail && toEmail == null) {
                              msg = res.getString("Error_while_sending") + SPACE +
                                      	docType + SPACE +
                                          ih.getInvoiceNumber() + "." + SPACE +
                                          res.getString("To_Email_not_found_");
                              messages.add(new MailMessage(msg, true));
							  writeMsg(log, proxyPL, msg, true);
 
                              return messages;
                          }
                          
                          // A missing debtor folder also ends the batch with a message.
                          String folderExport = pdfExportPath + ih.getDebtor().getNumber() + File.separator;
                          
                          try {
                              ABSUtil.checkFolderExists(folderExport);
                          } catch (FileNotFoundException fnfe) {
                              String message = res.getString("Error_while_sending2") + SPACE +
                                      			(sendEmail ? res.getString("email") : res.getString("fax")) + SPACE +
                                      			docType + SPACE +
                                      			ih.getInvoiceNumber() + "." + SPACE +
                                      			res.getString("Folder") + SPACE + folderExport + SPACE + 
                                      			res.getString("not_found_");
                              messages.add(new MailMessage(message, true));
							  writeMsg(log, proxyPL, message, true);
							  
                              return messages;
                          }
                          
                          File folderWithExports = new File(folderExport);
                          
                          final long invoiceNumberToSend = ih.getInvoiceNumber();
						  
						  if (debug) {
							  System.out.println("......processing invoice number "+invoiceNumberToSend);
						  }
                          
                          File[] filesToSend = null;
					
						if(debug) {
							writeMsg(log, proxyPL, "\t Checking for files into "+folderExport, false);
		                }
						
						// wait until the exported files of the invoice are available
						final int WAIT_SECONDS = 30;
						// Polls the folder until a matching file appears, to allow for PDFs still
						// being exported. Callers other than the MaintainInvoices dialog jump the
						// counter to 3, so they poll at most 28 times with 27 one-second sleeps,
						// against 30 polls and 29 sleeps for the dialog; no sleep follows the last
						// poll.
						int waitCounter = 1;
						
						boolean debug2 = debug;
						while (((filesToSend == null || filesToSend.length == 0) && waitCounter <= WAIT_SECONDS)) {
							filesToSend = folderWithExports.listFiles(new FileFilter() {
								@Override
								public boolean accept(File pathname) {
									String fileName = pathname.getAbsolutePath().toLowerCase();
									if (debug2) {
										System.out.println("......checking file " + fileName);
									}
									return fileName.endsWith("_" + invoiceNumberToSend + ".pdf")
											|| fileName.endsWith("paybylist.pdf");
								}
							});
					    
							if(dlgName == null || !dlgName.equals("MaintainInvoices")) {
								// batch callers wait less than the invoice dialog
								if (waitCounter < 3) {
									waitCounter = 3;
								}
							}
							
							if ( (filesToSend == null || filesToSend.length == 0) && (waitCounter < WAIT_SECONDS))
							{
								if(debug) {
									writeMsg(log, proxyPL, "\t No files could be read from "+folderExport+" ... waiting 1 second... "+waitCounter, false);
			                    }
								Thread.sleep(1000L);
							}
							waitCounter++;
						}
						if(debug) {
							writeMsg(log, proxyPL, "\t Files found "+(filesToSend == null ? "-none-" : (""+filesToSend.length)), false);
		                }
                          
                          
                          // error is reset for each invoice. It stays true after the loop only
                          // when an unreadable file triggers the throw below, which also skips the
                          // final commit.
                          error = false;
                          String fileNameToSend = "";
                          for (int j=0; filesToSend!= null && j<filesToSend.length; j++) {
                                  fileNameToSend = filesToSend[j].getAbsolutePath();
                                  
                                  File file = new File(fileNameToSend);
                                  if(debug) {
                                      writeMsg(log, proxyPL, "\t\t checking file "+fileNameToSend, false);
                                  }
                                  
                                  // An unreadable file adds an error message and stops checking
                                  // this invoice's remaining files.
                                  if (!file.exists() || !file.canRead()) {
                                          if(debug) {
                                              writeMsg(log, proxyPL, "\t\t checking file "+fileNameToSend+" failed "+"file.exists()="+file.exists()+", file.canRead()="+file.canRead(), false);
                                          }
                                          
                                          msg = res.getString("Error_while_sending3") +
                                                  (sendEmail ? res.getString("email") : res.getString("fax")) + SPACE +
                                                  docType + SPACE +
                                                  ih.getInvoiceNumber() + "." + SPACE +
                                                  res.getString("File_s_") + SPACE +
                                                  fileNameToSend + SPACE + res.getString("not_found_");
                                          
                                          messages.add(new MailMessage(msg, true));
										  writeMsg(log, proxyPL, msg, true);
                                          
                                          error = true;
                                          break;
                                  }
                                  else {
                                          if (sendEmail)
                                          {
                                              if (listFilesToSendPerEmail.containsKey(toEmail)) {
                                                  List<EmailInvoiceInfo> invoicesPerEmailAddress = listFilesToSendPerEmail.get(toEmail);
                                                  // An invoice outside a consolidated group (parent ID
                                                  // -999) for an address already seen appends a new
                                                  // entry that shares the file list of the previous
                                                  // entry, so all such entries point at one growing
                                                  // list. This runs once per file, so an invoice with
                                                  // two files adds two entries.
                                                  if (ih.getParentInvoiceHeaderID()==-999) {
                                                        listFilesToSend = invoicesPerEmailAddress.get(invoicesPerEmailAddress.size() - 1).getListFilesToSend();
                                                        emailInfo = new EmailInvoiceInfo();
                                                        invoicesPerEmailAddress.add(emailInfo);
                                                        if (!listFilesToSend.contains(fileNameToSend)) {
                                                            listFilesToSend.add(fileNameToSend);
                                                        }
                                                        emailInfo.setInvoiceNumber(ih.getInvoiceNumber());
                                                        emailInfo.setInvoiceHeaderID(ih.getID());
                                                        emailInfo.setEmailAddress(ih.getEmaiAddress());
                                                        emailInfo.setListFilesToSend(listFilesToSend);
                                                        if (hasDelToTemplate) {
                                                        	listCustomers = new ArrayList<Long>();
                                                        	listCustomers.add(ih.getCustomer().getNumber());
                                                        	emailInfo.setListDelToCustomers(listCustomers);
                                                        }
                                                        if (hasBillToTemplate) {
	                                                        listCustomers = new ArrayList<Long>();
	                                                    	listCustomers.add(ih.getDebtor().getNumber());
	                                                    	emailInfo.setListBillToCustomers(listCustomers);
                                                        }
                                                    } else {
                                                        // A consolidated invoice joins the first entry for
                                                        // its address. Children other than the parent are
                                                        // recorded by ID for the status update, and their
                                                        // files go into that entry's list.
                                                        emailInfo = invoicesPerEmailAddress.get(0);
                                                        if (ih.getParentInvoiceHeaderID() != ih.getID()) {
                                                            emailInfo.getChildConsolidatedInvoiceIDList().add(ih.getID());
                                                            
                                                        }
                                                        listFilesToSend = emailInfo.getListFilesToSend();
                                                        if (!listFilesToSend.contains(fileNameToSend)) {
                                                            listFilesToSend.add(fileNameToSend);
                                                        }
                                                        emailInfo.setListFilesToSend(listFilesToSend);
                                                    }
                                                    // Customer numbers are added only once per list, and
                                                    // the bill-to list only if it exists.
                                                    if (hasDelToTemplate && 
                                                    	!emailInfo.getListDelToCustomers().contains(ih.getCustomer().getNumber())) {
                                                    	emailInfo.getListDelToCustomers().add(ih.getCustomer().getNumber());
                                                    }
                                                    if ((hasBillToTemplate || (hasDelToTemplate && ih.getParentInvoiceHeaderID() != -999)) &&
                                                        emailInfo.getListBillToCustomers() != null &&
                                                        !emailInfo.getListBillToCustomers().contains(ih.getDebtor().getNumber())) {
                                                    	emailInfo.getListBillToCustomers().add(ih.getDebtor().getNumber());
                                                    }
                                                    if ((hasDelToTemplate || hasBillToTemplate) && ih.getParentInvoiceHeaderID() != -999) {
                                                    	emailInfo.setConsolidated(true);
                                                    }
                                                    listFilesToSendPerEmail.put(toEmail, invoicesPerEmailAddress);
                                              } else {
                                        	      // The first invoice for an address starts an entry
                                        	      // with its own file list, customer lists according
                                        	      // to the subject markers, and the consolidated flag.
                                        	      emailInfo = new EmailInvoiceInfo();
                                        	      emailInfo.setInvoiceNumber(ih.getInvoiceNumber());
                                        	      emailInfo.setInvoiceHeaderID(ih.getID());
                                                  emailInfo.setEmailAddress(ih.getEmaiAddress());
                                        	      listFilesToSend = new ArrayList<String>();
                                                  listFilesToSend.add(fileNameToSend);
                                                  emailInfo.setListFilesToSend(listFilesToSend);
                                                  if (hasDelToTemplate) {
                                                  	listCustomers = new ArrayList<Long>();
                                                  	listCustomers.add(ih.getCustomer().getNumber());
                                                  	emailInfo.setListDelToCustomers(listCustomers);
                                                  }
                                                  if (hasBillToTemplate || (hasDelToTemplate && ih.getParentInvoiceHeaderID() != -999)) {
                                                    listCustomers = new ArrayList<Long>();
                                  	                listCustomers.add(ih.getDebtor().getNumber());
                                      	            emailInfo.setListBillToCustomers(listCustomers);
										            }
										            if ((hasDelToTemplate || hasBillToTemplate) && ih.getParentInvoiceHeaderID() != -999) {
											            emailInfo.setConsolidated(true);
                                              	
                                                    }
                                                    List<EmailInvoiceInfo> invoicesPerEmailAddress = new ArrayList<EmailInvoiceInfo>();
                                                    invoicesPerEmailAddress.add(emailInfo);
                                                    listFilesToSendPerEmail.put(toEmail, invoicesPerEmailAddress);
                                              }
                                          }
                                          else
                                          {
                                              // In fax mode the files of all invoices go into the
                                              // one list sent as a single fax.
                                              listFilesToSend.add(fileNameToSend);
                                          }
                                          
                                          
                                          if (debug)
                                          {
                                                  if (listFilesToSend.size() == 0)
                                                  {
                                                          msg = ABSUtil.getCurrentDateTimeToString() + SPACE +
                                                                  SPACE + "listFilesToSend.size() == 0 because " + fileNameToSend + SPACE + 
                                                                  res.getString("not_found_") + " in " + folderExport;
                                                          
                                                          messages.add(new MailMessage(msg, true));
														  writeMsg(log, proxyPL, msg, true);
                                                  }
                                          }
                                  }
                          }
                          
                          // An unreadable file ends the remaining invoices: the throw is caught by
                          // the catch below, which reports it, and the commit after it is skipped
                          // because error is still true.
                          if (error) {
                                  if (debug)
                                  {
                                          msg = ABSUtil.getCurrentDateTimeToString() + SPACE +
                                                  fileNameToSend + SPACE + "in " + folderExport + SPACE +
                                                  "cannot be read or not exist";
                                          
                                          messages.add(new MailMessage(msg, true));
					                      writeMsg(log, proxyPL, msg, true);
                                  }
                                  
                                  throw new Exception();
                          }
                          
                      }
                      error = false;
                      if (sendEmail) {
                          mailSender.setSmtpServer(smtpServerName);
                          mailSender.setMailPort(mailPort);
                          mailSender.setUserName(mailUserName);
                          mailSender.setPassword(mailUserPass);

                          String[] cc = getEmailAddresses(emailSetting.getToCC());
                          String[] bcc = getEmailAddresses(emailSetting.getToBCC());

                          String[] fileVector = null;
                          // set files and senders
                          Set<String> emailKeySet = listFilesToSendPerEmail.keySet();
                          // One message per address. Status updates happen only after a successful
                          // send, and a failed send moves on to the next address.
                          for (String emailAddress : emailKeySet) {
                              String[] to = getEmailAddresses(emailAddress);
                              // With merging on, each entry's files are merged into
                              // <invoiceNumber>_invoicedocuments.pdf in the folder of the entry's
                              // first file, and only the merged files are sent.
                              if(isPDFMerge) {
                            	  listFilesToSend = new ArrayList<String>(); 
                            	  for(EmailInvoiceInfo eii : listFilesToSendPerEmail.get(emailAddress)) {
                            		  if(eii.getListFilesToSend() != null && !eii.getListFilesToSend().isEmpty()) {
                            			  String folderExport = new File(eii.getListFilesToSend().get(0)).getParent();
                            			  List<String> listFilesToMerge = ABSUtil.getFilesInCreationTimestampOrder(eii.getListFilesToSend());
	                            		  PdfUtils.mergePdfFiles(folderExport + File.separator + eii.getInvoiceNumber() + "_invoicedocuments.pdf", listFilesToMerge);
	                            		  listFilesToSend.add(folderExport + File.separator + eii.getInvoiceNumber() + "_invoicedocuments.pdf");
                            		  }
                            	  }
                              }
                              else {
	                        	  // Without merging, the files of all entries for the address are
	                        	  // joined into one list.
	                        	  listFilesToSend = listFilesToSendPerEmail.get(emailAddress)
	                        		  										.stream()
	                        		  										.flatMap(x -> x.getListFilesToSend().stream())
	                        		  										.collect(Collectors.toCollection(ArrayList::new));
                              }
                              // Entries that share one file list repeat its files when joined,
                              // which the distinct step collapses. The overlay template is taken
                              // from the first invoice's business unit for every address.
                              if (!listFilesToSend.isEmpty()) {
	                              // load the business unit to get its invoice template
	                              pdBusinessUnit.loadInfo(trans, invoices.get(0).getInvoiceBusinessUnit());
	                              
	                              // get the invoice overlay real path
	                              String pdfTemplatePath = invoices.get(0).getInvoiceBusinessUnit().getInvoicePdfTemplate();
	                              
	                              // remove duplicated file names
	                              listFilesToSend = listFilesToSend.stream()
	                            		  										.distinct()
	                            		  										.collect(Collectors.toCollection(ArrayList::new));
	                              
	                              // The overlay is applied in place to every file except
	                              // acceptgiro ones; an IOException is reported and the file is
	                              // sent without it.
	                              if (pdfTemplatePath != null && !pdfTemplatePath.isEmpty() && !listFilesToSend.isEmpty()) {
	                            	  for (String fileToSend : listFilesToSend) {
		                            	 if (!fileToSend.toLowerCase().contains("acceptgiro")) {
			                            	  try {
			                              		PdfUtils.overlayPdfWholeDocument(				
			                              			fileToSend, pdfTemplatePath, fileToSend);
			                            	  } catch (IOException e) {
			                              			writeMsg(log, proxyPL, "Problem with adding the overlay to the document. Continue without templating the document. Message: " + e.getMessage(), true);
			                            	  }
		                            	 }
	                            	  }
	                              }
                              
	                              fileVector = new String[listFilesToSend.size()];
	                              for (int i=0; i<listFilesToSend.size(); i++) {
	                                      fileVector[i] = listFilesToSend.get(i);
	                              }
	                              String subject;

	                              try
	                              {
	                                  subject = emailSetting.getSubject();
	                                  // The subject is decided from the first entry held for
	                                  // emailAddress, where consolidated invoices are gathered.
	                                  emailInfo = listFilesToSendPerEmail.get(emailAddress).get(0);
	                                  // Markers are replaced when the subject has #B, or has #D
	                                  // and the entry either has a bill-to list or is not
	                                  // consolidated. The null check keeps the consolidated branch
	                                  // from reading a bill-to list that was never created.
	                                  if ((hasDelToTemplate && (emailInfo.getListBillToCustomers() != null || !emailInfo.isConsolidated())) || hasBillToTemplate) {
	                                  	if (emailInfo.isConsolidated()) {
	                                  		if (emailInfo.getListBillToCustomers().size() > 1) {
	                                        	subject = replaceCustomerInEmailSubjectTemplate(subject, null, true, true, true);
	                                        }
	                                       	else
	                                        if (emailInfo.getListBillToCustomers().size() == 1) {
	                                        	subject = replaceCustomerInEmailSubjectTemplate(subject, emailInfo.getListBillToCustomers().get(0), false, true, true);
	                                        }
	                                    }
	                                    else
	                                    if ((hasDelToTemplate && emailInfo.getListDelToCustomers().size() > 1) ||
	                                        (hasBillToTemplate && emailInfo.getListBillToCustomers().size() > 1)) {
	                                    	subject = replaceCustomerInEmailSubjectTemplate(subject, null, true, true, true);
										}
	                                    else {
	                                    	// only delto customer
	                                    	if (hasDelToTemplate && emailInfo.getListDelToCustomers().size() == 1) {
	                                    		subject = replaceCustomerInEmailSubjectTemplate(subject, emailInfo.getListDelToCustomers().get(0), false, true, false);
	                                    	}
	                                    	// only bill to customer
	                                    	if (hasBillToTemplate && emailInfo.getListBillToCustomers().size() == 1) {
	                                    		subject = replaceCustomerInEmailSubjectTemplate(subject, emailInfo.getListBillToCustomers().get(0), false, false, true);
	                                    	} 
	                                    }
									  }
	                                  mailSender.sendEmail(to, cc, bcc, emailSetting.getFromAccount(), subject, 
	                                                         emailSetting.getBody(), fileVector);
	                              }
	                              catch (Exception eSend)
	                              {
	                                  // A send failure adds an error naming the first invoice of
	                                  // the batch and the address, then moves on to the next
	                                  // address without touching the status columns.
	                                  msg = ABSUtil.getCurrentDateTimeToString() + SPACE +
										  res.getString("Invoice") + SPACE + firstInvoiceHeader.getInvoiceNumber() + " "
										  + "cannot be sent by Email to: " + emailAddress + "!" + "\n" + "Error: " + eSend.getMessage();
									  messages.add(new MailMessage(msg, true));
	                                  writeMsg(log, proxyPL, msg, true);
									  continue;
	                              }

	                              // Each entry's header ID and every recorded child ID get
	                              // EMAILSTATUS 2.
	                              for(EmailInvoiceInfo emailInvoiceInfo: listFilesToSendPerEmail.get(emailAddress)) {
	                            	  pdInvoiceHeader.updateColumn(trans, "INVOICEHEADER", "EMAILSTATUS", emailInvoiceInfo.getInvoiceHeaderID(), Integer.valueOf(2), 4);
	                            	  for(long childConsolidatedInvoiceID : emailInvoiceInfo.getChildConsolidatedInvoiceIDList()) {
	                            		  pdInvoiceHeader.updateColumn(trans, "INVOICEHEADER", "EMAILSTATUS", childConsolidatedInvoiceID, Integer.valueOf(2), 4);
	                            	  }
	                            	  // Unlike the scheduled path, a null stored address is also
	                            	  // filled with the address used.
	                            	  if ((emailInvoiceInfo.getEmailAddress() == null && emailAddress != null) ||
	                            		  (emailInvoiceInfo.getEmailAddress() != null && !emailInvoiceInfo.getEmailAddress().equals(emailAddress))) {
	                            		  pdInvoiceHeader.updateColumn(trans, "INVOICEHEADER", "EMAILADDRESS", emailInvoiceInfo.getInvoiceHeaderID(), emailAddress, 12);
	                            	  }
	                              }
	                              
	                              if (emailSetting.getDelay() > 0)
	                              {
	                                      Thread.sleep(emailSetting.getDelay());
	                              }
	                              // The success line and message name the first invoice and its
	                              // debtor, whichever invoices the address received.
	                              String message = writeMsgSent(log, proxyPL, firstInvoiceHeader.getInvoiceNumber(), firstInvoiceHeader.getDebtor().getNumber(),
	                              									firstInvoiceHeader.getDebtor().getName(), emailAddress, listFilesToSend, 
	                              									true, res);
	                              messages.add(new MailMessage(message, false));
	                              SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");

	                              // Only the first invoice's debtor folder is checked, and the
	                              // rename is tried only when PayByList.pdf exists there.
	                              File payByListFile = new File(pdfExportPath + firstInvoiceHeader.getDebtor().getNumber() + File.separator, "PayByList.pdf");
	                              if (payByListFile.exists()) {
	                                  boolean fileRenamed = payByListFile.renameTo(new File(pdfExportPath + firstInvoiceHeader.getDebtor().getNumber()+ File.separator, "PayByList_"+ sdf.format(Calendar.getInstance().getTime()) + ".pdf"));
	                                  if(!fileRenamed){
	                                      ExceptionHandlerServer.addToLogOnly(res.getString("Cannot_send_invoices"));
	                                  }
	                              }
                              }
                              else
                              {
                                  msg = res.getString("Invoice") + SPACE + firstInvoiceHeader.getInvoiceNumber() + SPACE + res.getString("cannot_be_sent_No");
                                  if (debug) msg = msg + SPACE + ABSUtil.getCurrentDateTimeToString() + " " + "listFilesToSend is empty";
                                  messages.add(new MailMessage(msg, true));
							      writeMsg(log, proxyPL, msg, true);
                              }
                          }
                      }
                      else if(listFilesToSend != null && !listFilesToSend.isEmpty()) {
                          // One fax carries all collected files to the first invoice's fax number.
                          // On success FAXSTATUS is set to 2 for every invoice passed in; on
                          // failure an error message is added.
                          faxSender.initialize("0", toFax, comportNumber, modemInitString, flowcontrol, plant.getName());
                          
                          String message = res.getString("Calling") + SPACE + toFax + "...";
                          messages.add(new MailMessage(message, false));
						  writeMsg(log, proxyPL, message, false);
                          
                          try {
                              faxSended = faxSender.sendFax(listFilesToSend);
                              if (faxSended) {
                                  for(InvoiceHeader ih2 : invoices) {
                                      pdInvoiceHeader.updateColumn(trans, "INVOICEHEADER", "FAXSTATUS",
                                                                   ih2.getID(), Integer.valueOf(2), 4);
                                  }
                                  
                                  message = writeMsgSent(log, proxyPL, firstInvoiceHeader.getInvoiceNumber(), firstInvoiceHeader.getDebtor().getNumber(),
                                  firstInvoiceHeader.getDebtor().getName(), toFax, listFilesToSend, false, res);
                                  messages.add(new MailMessage(message, false));
                              }
                              else {
                                  msg = res.getString("Error_while_sending4") + SPACE + firstInvoiceHeader.getInvoiceNumber() + SPACE + res.getString("to_fax_number") + SPACE + toFax + SPACE + res.getString("_Check_fax_number_and");
                                  messages.add(new MailMessage(msg, true));
								  writeMsg(log, proxyPL, msg, true);
                              }
                          }catch(Exception ex){
                              msg = res.getString("Error_while_sending4") + SPACE + firstInvoiceHeader.getInvoiceNumber() + SPACE + res.getString("to_fax_number") + SPACE + toFax + SPACE + ex.getMessage();
                              messages.add(new MailMessage(msg, true));
							  writeMsg(log, proxyPL, msg, true);
                          }
                      }
                      else{
                          msg = res.getString("Invoice") + SPACE + firstInvoiceHeader.getInvoiceNumber() + SPACE + res.getString("cannot_be_sent_No");
                          messages.add(new MailMessage(msg, true));
						  writeMsg(log, proxyPL, msg, true);
                      }
                      
                  } catch (Exception e) {
                      // Errors in the send stage are logged and added as one message; the commit
                      // below still runs unless error is set.
                      msg = (debug ? ABSUtil.getCurrentDateTimeToString() + SPACE : "") + res.getString("Invoice") +
                                  SPACE + firstInvoiceHeader.getInvoiceNumber() + SPACE + res.getString("cannot_be_sent_") + SPACE + e.getMessage();
                      ExceptionHandlerServer.handleWithLogOnly(e, msg);
                      messages.add(new MailMessage(msg, true));
                      writeMsg(log, proxyPL, msg, true);
                  } finally {
                      // In fax mode the fax flag is cleared here on every exit from the send
                      // stage.
                      if (!sendEmail) {
                          synchronized (faxLock) {
                              faxLock.setLocked(false);
                              faxLock.notifyAll();
                          }
                      }
                  }
                  
                  // One commit for all status updates of the batch.
                  if (!error){
                      trans.commit();
                  }
                  
              } catch (Exception ex) {
                  msg = (debug ? ABSUtil.getCurrentDateTimeToString() + SPACE : "") + res.getString("Invoice") +
                                  SPACE + firstInvoiceHeader.getInvoiceNumber() + SPACE + res.getString("cannot_be_sent_") + SPACE + ex.getMessage();
                  ExceptionHandlerServer.handleWithLogOnly(ex, msg);
              }
              
              
          } catch (Exception e) {
              // Failures before the send stage, such as loading the first invoice, are only
              // logged, and the returned list may then be empty.
              ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
          } finally {
              if (trans != null) {
                  TransactionManager.getInstance().releaseTransaction(trans);
              }
              if (log != null) {
                  try {
                      log.close();
                  } catch (IOException ioe) {
                      ExceptionHandlerServer.handleWithLogOnly(ioe, ioe.getMessage());
                  }
              }
          }
          return messages;
    }

    /**
     * Process types 25 and 28 handle direct invoices; getDocumentType maps both to 1.
     */
    private static boolean isDirectInvoice(int processType) {
        return (processType == 25 || processType == 28);
    }
	
	/**
	 * Matches the process type that getDocumentType maps to 3.
	 */
	private static boolean isClientInvoice(int processType) {
		return (processType == 138);
	}
    
	/**
	 * Maps a process type to the document type used in queries and labels: 138 gives 3; 21, 25, 26
	 * and 28 give 1; any other value gives 2.
	 */
	private static int getDocumentType(int processType) {
		if (processType == 138) {
			return 3;
		}
		else
		if (processType == 21 ||
			processType == 25 ||
            processType == 26 ||
			processType == 28) {
			return 1;
		}

		return 2;
	}
	
    /**
     * Loads faxsettings.properties from the configuration folder. A failure is only logged and the
     * empty properties are returned, so callers fall back to their defaults.
     */
    private static Properties readFile() {
        ABSProperties prop = new ABSProperties();
        try {
            prop.load(ABSFolders.getInstance().getConfigFolder() + settingsFile);
        }
        catch (Exception ex) {
        	ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
        }
        return prop;
    }
    
    /**
     * Port number from the comport property, 1 by default; a non-numeric value makes
     * Integer.parseInt throw NumberFormatException.
     */
    public static int getComport() {
        Properties prop = readFile();
        return Integer.parseInt(prop.getProperty("comport", "1"));
    }

    /**
     * Same pattern for the flowcontrol property.
     */
    public static int getFlowControl() {
        Properties prop = readFile();
        return Integer.parseInt(prop.getProperty("flowcontrol", "1"));
    }

    /**
     * Modem init string, empty when the property is absent.
     */
    public static String getModemInitString() {
        Properties prop = readFile();
        return prop.getProperty("modeminitstring", "");
    }
    
    /**
     * Writes PDFs for invoices that still need one and marks each with EMAILSTATUS 1. Settings
     * failures are only logged, so the export path or weight unit may stay null or empty. An
     * export failure for one invoice is logged and the loop goes on, unless
     * SendReportsFromServer.testConnection returns false, in which case the exception ends the
     * whole export.
     */
    public void exportInvoicesToPDF(Transaction trans, long plantID, int documentType, boolean directInvoices) throws Exception {
        String pdfExportPath = null;
        String sysSettingWeighingUnit = "";
        boolean isSettlementActive = false;
        try {
            pdfExportPath = AppServer.getInstance().getStringSettingValue(
                new Plant(plantID), "PDFEXPORTPATH");
            sysSettingWeighingUnit = AppServer.getInstance().getStringSettingValue(
            		new Plant(plantID), "WEIGHTUNIT");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "PDFEXPORTPATH = " + pdfExportPath);
        }

        try {
			isSettlementActive = AppServer.getInstance().getBooleanSettingValue(new Plant(plantID), "SETTLEMENTACTIVE");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "SETTLEMENTACTIVE = " + isSettlementActive);
        }

        try {
        	ArrayList<InvoiceHeader> returnData = null;
        	
        	// Client invoices (document type 3) come from their own query; the others are filtered
        	// by directInvoices.
        	if (documentType == 3) {
        		returnData = pdInvoiceHeader.getClientInvoicesToExportToPDF(trans);
        	}
        	else {
				returnData = pdInvoiceHeader.getInvoicesToExportToPDF(trans, -1L, directInvoices);
        	}

			// With nothing to export, the method returns before the report sender is created.
			if (returnData == null || returnData.isEmpty())
				return;

            String pdfInvoiceFileName = null;
            SendReportsFromServer sendReportsFromServer = new SendReportsFromServer(session, 
                                                                                    pdfExportPath, false);	
            for (InvoiceHeader invoiceHeader : returnData) {
                // The invoice type is computed from the header as returned by the export query,
                // before loadInfo fills in the rest.
                int type = SendReportsFromServer.getInvoiceType(
                    invoiceHeader.getID(), 
                    invoiceHeader.getParentInvoiceHeaderID(),
                    invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber(), isSettlementActive);
                pdInvoiceHeader.loadInfo(trans, invoiceHeader);
                // Invoices with nothing to pay are skipped: no PDF and no status change.
                if (invoiceHeader.getPayThisAmount() == 0)
				continue;
                // get the language of the customer
                Language language = pdLanguage.getLanguageForCustomer(trans, invoiceHeader.getCustomer().getID());
                
				try {
					// Report parameters are created from the header ID for every type; case 3
					// replaces them with parameters built from the invoice number.
					long reportRunID = sendReportsFromServer.createReportParamForPeriodicalInvoice(invoiceHeader.getID(), 0);
					if (documentType == 3) {
						pdfInvoiceFileName = sendReportsFromServer.exportPeriodicalInvoice(session.getCurrentBusinessUnit().getPlant(), invoiceHeader, reportRunID,
							language.getCode(), false, null);
					}
					else {
	                    // Types 1, 2 and 3 select the consolidated, EU direct and US direct
	                    // exports; any other type uses the periodical invoice export. Client
	                    // invoices always use the periodical export and get no appendixes.
	                    switch (type) {
	                        case 1:
	                                pdfInvoiceFileName = sendReportsFromServer.exportConsolidatedInvoice(
	                                    session.getCurrentBusinessUnit().getPlant(),
	                                    invoiceHeader, reportRunID, language.getCode());
	                            break;
	                        case 2:
	                            pdfInvoiceFileName = sendReportsFromServer.exportDirectInvoiceEU(
	                                    session.getCurrentBusinessUnit().getPlant(), invoiceHeader, reportRunID,
	                                    language.getCode(), false);
	                            break;
	                        case 3:
	                            reportRunID = sendReportsFromServer.createReportParamForPeriodicalInvoice(invoiceHeader.getInvoiceNumber(), 0);
	                            pdfInvoiceFileName = sendReportsFromServer.exportDirectInvoiceUS(
	                                    session.getCurrentBusinessUnit().getPlant(), invoiceHeader, reportRunID,
	                                    language.getCode(), false);
	                            break;
	                        default:
	                            pdfInvoiceFileName = sendReportsFromServer.exportPeriodicalInvoice(
                                    session.getCurrentBusinessUnit().getPlant(),
                                    invoiceHeader, reportRunID, language.getCode(), false, null);
	                            break;
	                    }
						applicationAccessService.exportInvoiceAppendixes(trans, session.getCurrentBusinessUnit().getPlant(), sendReportsFromServer, invoiceHeader, 
                                                                         language, false, 0, sysSettingWeighingUnit); 
					}
					
                    // Only a non-null file name marks the invoice with EMAILSTATUS 1, written
                    // through pdCustomer.
                    if (pdfInvoiceFileName != null) {
                        pdCustomer.updateColumn(trans, "INVOICEHEADER", "EMAILSTATUS", invoiceHeader.getID(), 1, 4);
                    }
				} catch (Exception e) {
                    if (!sendReportsFromServer.testConnection()) {
                        throw e;
                    }
                    ExceptionHandlerServer.handleWithLogOnly(e, "error in creating pdf invoicenum = " + invoiceHeader.getID());
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Replaces one customer marker in an email subject. The markers are #D and #B, and only a
     * marker at index 1 or later counts. With multiple set, the earlier marker becomes <Multiple>.
     * Otherwise the customer number replaces #D when only replaceDelTo is set, #B when only
     * replaceBillTo is set, and the earlier marker when both are set. A null subject becomes
     * empty.
     */
    public static String replaceCustomerInEmailSubjectTemplate(String subject, Long customerNumber, 
                        boolean multiple, boolean replaceDelTo, boolean replaceBillTo) {
		String newSubject = subject==null?"":subject;
		int posDelTo = newSubject.indexOf("#D");
		int posBillTo = newSubject.indexOf("#B"); 

		// pos is the earlier of the markers found past index 0, or 0 if neither is. Example:
		// "Invoice #D / #B" gives posDelTo 8 and posBillTo 13, so pos is 8, and with multiple the
		// result is "Invoice <Multiple> / #B".
		int pos = posDelTo > 0 ? (posDelTo<posBillTo ? posDelTo : (posBillTo > 0 ? posBillTo : posDelTo)) 
				   : (posBillTo > 0 ? posBillTo : 0); 
				   
		if (posDelTo > 0 || posBillTo > 0) {
			if (multiple) {
				newSubject = (pos > 0 ? newSubject.substring(0, pos) : "") + 
								"<Multiple>" + 
								(pos+2<newSubject.length() ? newSubject.substring(pos+2, newSubject.length()) : ""); 
			}
			else {
				// With customer 4711 and only replaceDelTo, "Invoice #D / #B" becomes "Invoice
				// 4711 / #B"; a null number just removes the marker.
				if (replaceDelTo && !replaceBillTo && posDelTo > 0) {
					newSubject = newSubject.substring(0, posDelTo) + 
									(customerNumber != null ? customerNumber : "") +
									(posDelTo+2<newSubject.length() ? newSubject.substring(posDelTo+2, newSubject.length()) : "");
					
				}
				else if (!replaceDelTo && replaceBillTo && posBillTo > 0) {
					newSubject = newSubject.substring(0, posBillTo) + 
								(customerNumber != null ? customerNumber : "") +
									(posBillTo+2<newSubject.length() ? newSubject.substring(posBillTo+2, newSubject.length()) : "");
				}
				else {
					// Also reached when the requested marker is absent, so the other one is
					// replaced: replaceDelTo alone on "Inv #B" with 4711 gives "Inv 4711". The
					// length checks leave no suffix when the marker ends the subject.
					newSubject = (pos > 0 ? newSubject.substring(0, pos) : "") + 
									(customerNumber != null ? customerNumber : "") +
									(pos+2<newSubject.length() ? newSubject.substring(pos+2, newSubject.length()) : ""); 
				}
			}
		}
		return newSubject;
	}
   /**
    * A flag guarded by synchronizing on the instance. Holders set it before faxing and clear it in
    * finally blocks, and notifyAll wakes callers waiting in sendInvoices. It only coordinates
    * threads within this JVM.
    */
   private static class FaxLock{
        private boolean sendFaxInProgress = false;
        public FaxLock(){
        }
        public void setLocked(boolean locked){
            sendFaxInProgress = locked;
        }
        public boolean isLocked(){
            return(sendFaxInProgress);
        }
    }
    
    /**
     * One email entry in sendAllInvoices: the invoice it stands for, the file list (which may be
     * shared with other entries), the customer numbers for subject markers, child consolidated
     * invoice IDs and the stored email address used for comparison.
     */
    private static class EmailInvoiceInfo{
        private ArrayList<String> listFilesToSend;
        private ArrayList<Long> listDelToCustomers;
        private ArrayList<Long> listBillToCustomers;
        private long invoiceNumber;
        private long invoiceHeaderID;
        private String emailAddress;
        /**
         * Starts as an empty list so sendAllInvoices can add child IDs without a setter.
         */
        private List<Long> childConsolidatedInvoiceIDList = new ArrayList<>();
        private boolean consolidated;
        
        public EmailInvoiceInfo(){
        }
        public void setConsolidated(boolean consolidated) {
            this.consolidated = consolidated;
        }
        public boolean isConsolidated() {
            return consolidated;
        }
        public void setListFilesToSend(ArrayList<String> listFilesToSend){
            this.listFilesToSend = listFilesToSend;
        }
        public ArrayList<String> getListFilesToSend(){
            return(this.listFilesToSend);
        }
        public void setListDelToCustomers(ArrayList<Long> listDelToCustomers){
            this.listDelToCustomers = listDelToCustomers;
        }
        public ArrayList<Long> getListDelToCustomers(){
            return(this.listDelToCustomers);
        }
        public void setListBillToCustomers(ArrayList<Long> listBillToCustomers){
            this.listBillToCustomers = listBillToCustomers;
        }
        public ArrayList<Long> getListBillToCustomers(){
            return(this.listBillToCustomers);
        }
        public long getInvoiceNumber() {
            return invoiceNumber;
        }
        public void setInvoiceNumber(long invoiceNumber) {
            this.invoiceNumber = invoiceNumber;
        }
        public long getInvoiceHeaderID() {
            return invoiceHeaderID;
        }
        public void setInvoiceHeaderID(long invoiceHeaderID) {
            this.invoiceHeaderID = invoiceHeaderID;
        }
        public String getEmailAddress() {
            return emailAddress;
        }
        public void setEmailAddress(String emailAddress) {
            this.emailAddress = emailAddress;
        }
        public List<Long> getChildConsolidatedInvoiceIDList() {
            return childConsolidatedInvoiceIDList;
        }
        public void setChildConsolidatedInvoiceIDList(List<Long> childConsolidatedInvoiceIDList) {
            this.childConsolidatedInvoiceIDList = childConsolidatedInvoiceIDList;
        }
        
        /**
         * Compares the consolidated flag and the three lists only, not the invoice number, header
         * ID or address.
         */
        @Override
        public boolean equals(Object obj){
            if(obj == null || !(obj instanceof EmailInvoiceInfo)){
                return(false);
            }else{
                EmailInvoiceInfo eii = (EmailInvoiceInfo)obj;
                return (
                    eii.isConsolidated() == isConsolidated() &&
                    eii.getListFilesToSend().equals(getListFilesToSend()) &&
                    eii.getListDelToCustomers().equals(getListDelToCustomers()) &&
                    eii.getListBillToCustomers().equals(getListBillToCustomers())
                );
            }
        }
    }
}
