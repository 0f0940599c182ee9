/*
 * Runs one scheduled invoice job for one business unit at a time: it opens a set of log files,
 * calls the inherited generateInvoices over the full customer range, and for runs other than
 * simulations finalizes, consolidates and exports the created invoices to PDF. Counts and VAT
 * totals are written onto the InvoiceJobBusinessUnit and InvoiceJobSchedule objects, which
 * writeSummary later reads back from the job's business-unit list. Instance state is shared
 * between calls: filesPerBU gathers log files under "email||buID" keys for closeInvoiceJob to
 * mail, folder is set by generateInvoice and read by sendLogs, and mailSender and emailSetting are
 * configured by getEmailSetting. The expected order is setStartTimestamp, then generateInvoice for
 * each business unit, then writeSummary and closeInvoiceJob. closeInvoiceJob also creates the next
 * schedule when the job auto-schedules.
 */
package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.IScheduledProcessLogFile;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.billing.IPDGenericInvoiceHeaderForExport;
import obvatia.dal.billing.IPDInvoiceJobSchedule;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;

import java.io.File;
import java.io.IOException;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Uses inherited members without declaring them, including res, session, pdInvoiceHeader,
 * pdCustomer, pdWeekStatistics, hasPWBBasis, invoiceCreated, invoiceFinalization and the
 * noOfMissingPrices family of counters.
 */
public class InvoiceJobGenerator extends InvoiceGenerator {
	
	public static final String SPACE = " ";
	public static final String TAB = "\t";
	public static final String POINTS = ":";
	public static final String COMMA = ",";
	
	/**
	 * Base names for the per-run log files. createLogFileForInvoiceJob and
	 * createNewLogFileForInvoiceJob combine each one with the job code, the business-unit code and
	 * the start timestamp.
	 */
	protected String OK_PROCESSING_FILE_NAME = "OK";
	protected String PROCESSING_FILE_NAME = "GenerateInvoiceJob";
	protected String MISSING_PRICE_FILE_NAME = "MissingPrices";
	protected String NOT_PROCESSED_FILE_NAME = "NotProcessedNotes";
	/**
	 * The summary name is passed with an empty business-unit code, so writeSummary produces one
	 * summary file per invoice job rather than one per business unit.
	 */
	public static final String SUMMARY_FILE_NAME = "Summary";
	
	/**
	 * Per-instance counters. generateInvoice assigns noOfInvoiceCreated, and finalizeInvoice adds
	 * to both it and noOfInvoiceFinalized. noOfInvoiceFailed is derived from the difference
	 * between the two.
	 */
	public int noOfInvoiceCreated = 0;
	public int noOfInvoiceFailed = 0;
	public int noOfInvoiceFinalized = 0;
	/**
	 * Maps "emailAddress||businessUnitJobID" to an ArrayList of ScheduledProcessLogFile. It is
	 * filled by generateInvoice and read by closeInvoiceJob, which must build the same key format
	 * to find entries.
	 */
	protected Hashtable filesPerBU = new Hashtable();

	/**
	 * Part of every log file name and the first line of the OK log, so it must be set before
	 * generateInvoice or writeSummary runs.
	 */
	private Timestamp startTimestamp;

	
	/**
	 * One mail sender for the whole instance. getEmailSetting sets its SMTP server, port and
	 * credentials, and sendLogs and sendSummary send through it afterwards.
	 */
	MailSender mailSender = new MailSender();
	/**
	 * Cached by sendLogs: once non-null it is not fetched again there. sendSummary fetches it
	 * again on every call.
	 */
	EmailSetting emailSetting = null; 
	
	/**
	 * Process-log ID handed to every log file and to finalization. It is overwritten on each
	 * public generateInvoice call.
	 */
	public long absLogProcessJob_ID = -1;
	/**
	 * Directory of the current log files, derived in generateInvoice. sendLogs builds attachment
	 * paths from it, so it reflects the most recent generateInvoice call.
	 */
	private String folder = "";

	private ApplicationAccessService applicationAccessService;
	private IPDInvoiceJobSchedule pdInvoiceJobSchedule;
	private IPDEmailSetting pdEmailSetting;
	private IPDGenericInvoiceHeaderForExport pdGenericInvoiceHeaderForExport;
	
	/**
	 * Formats amounts with no grouping and at most six fraction digits. Trailing zeros are
	 * dropped, so 10.0 prints "10". With the HALF_UP mode set below, 1234.1234567 prints
	 * "1234.123457".
	 */
	DecimalFormat df = new DecimalFormat("###########.######");
	
	/**
	 * The rounding mode must be set here, before any amount is formatted in writeLogOkInvoiceJob
	 * or writeSummary.
	 */
	public InvoiceJobGenerator(Session absSess) throws ServerArchipelException {
		super(absSess);
		df.setRoundingMode(RoundingMode.HALF_UP);
	}
	
	/**
	 * Prepares the logs for one business unit of a schedule and delegates the work to the private
	 * generateInvoice. Returns true when the delegated run returns, false when anything thrown on
	 * the way is caught here and logged. All opened logs except some are ended in the finally
	 * block whichever way it exits.
	 */
	public boolean generateInvoice(Transaction trans, InvoiceJobSchedule invoiceJobSched, 
			InvoiceJobBusinessUnit ijbu,
			String invoiceJobLogDir, long absLogProcessJob_ID, boolean usePrevSQ, boolean settingStoreTestInvoiceJob) throws ServerArchipelException {

		// The business-unit code from here goes into every log file name, so logs of different
		// units in the same run don't collide.
		BusinessUnit bu = ijbu.getBusinessUnit();
		this.absLogProcessJob_ID = absLogProcessJob_ID;
		File fileLogProcessing = null;
		ScheduledProcessLogFile logProcessing = null;
		ScheduledProcessLogFile logMissingPrices = null;
		ScheduledProcessLogFile logNotProcessedNotes = null;
		ScheduledProcessLogFile logNotInvoicedActivities = null;
		ScheduledProcessLogFile logOkProcessing = null;
		ScheduledProcessLogFile logNotClosedBatches = null;
		ScheduledProcessLogFile logNotInvoicedCustomers = null;

		try {
			// This File is only used below to find the directory that the log files are written
			// into.
			fileLogProcessing = createLogFileForInvoiceJob(invoiceJobLogDir, invoiceJobSched.getInvoiceJob().getCode(), PROCESSING_FILE_NAME, bu.getCode(), startTimestamp);

			logProcessing = createNewLogFileForInvoiceJob(
					invoiceJobLogDir,
					invoiceJobSched.getInvoiceJob().getCode(),
					PROCESSING_FILE_NAME,
					bu.getCode(), startTimestamp, 
					absLogProcessJob_ID);
			logMissingPrices= createNewLogFileForInvoiceJob(
					invoiceJobLogDir,
					invoiceJobSched.getInvoiceJob().getCode(),
					MISSING_PRICE_FILE_NAME,
					bu.getCode(), startTimestamp, 
					absLogProcessJob_ID);
			// Each init call writes the header of its log before any customer is processed, so the
			// header stays at the top of the file.
			initLogMissingPricesInvoiceJob(logMissingPrices);

			logNotProcessedNotes = createNewLogFileForInvoiceJob(
					invoiceJobLogDir,
					invoiceJobSched.getInvoiceJob().getCode(),
					NOT_PROCESSED_FILE_NAME,
					bu.getCode(), startTimestamp, 
					absLogProcessJob_ID);					
			initLogNotProcessedNotes(logNotProcessedNotes);
			
			// Without PWB basis this log stays null and null is passed on to generateInvoices,
			// which must accept a missing not-closed-batches log.
			if (hasPWBBasis) {
					logNotClosedBatches = createNewLogFileForInvoiceJob(
							invoiceJobLogDir,
							invoiceJobSched.getInvoiceJob().getCode(),
							NOT_CLOSED_BATCHES_FILE_NAME, 
							bu.getCode(), startTimestamp,
							absLogProcessJob_ID);					
					initLogNotClosedBatches(logNotClosedBatches);
			}
			
			logOkProcessing = createNewLogFileForInvoiceJob(
					invoiceJobLogDir,
					invoiceJobSched.getInvoiceJob().getCode(),
					OK_PROCESSING_FILE_NAME,
					bu.getCode(),
					startTimestamp, absLogProcessJob_ID);
			
			logNotInvoicedActivities = createNewLogFileForInvoiceJob(
					invoiceJobLogDir,
					invoiceJobSched.getInvoiceJob().getCode(),
					NOT_INVOICED_ACTIVITTIES_FILE_NAME,
					bu.getCode(),
					startTimestamp, absLogProcessJob_ID);
			
			initLogNotProcessedNotes(logNotInvoicedActivities);

			logNotInvoicedCustomers = createNewLogFileForInvoiceJob(
					invoiceJobLogDir,
					invoiceJobSched.getInvoiceJob().getCode(),
					NOT_INVOICED_ACTIVITTIES_FILE_NAME,
					bu.getCode(),
					startTimestamp, absLogProcessJob_ID);
			
			initLogNotInvoicedCustomers(logNotInvoicedCustomers);

			// Reset on every call because the same generator instance is reused for several
			// business units; otherwise counts from the previous unit would carry over into this
			// unit's logs.
			noOfMissingPrices = 0;
			noOfNotProcessedNotes = 0;			
			noOfNotClosedBatches = 0;
			// Cuts "<logFileName>.log" out of the absolute path to leave the directory. For
			// example "/logs/JOB_X.log" with log name "JOB_X" gives "/logs/". replaceFirst takes a
			// regex, so the dot matches any character.
			folder = fileLogProcessing.getAbsolutePath().replaceFirst(logProcessing.getLogFileName()+".log", "");

			// Rebuilds the job's business-unit list so that the entry with the same ID as ijbu
			// also carries the OK log. writeLogOkInvoiceJob reads it from ijbu, and the list is
			// what writeSummary later walks.
			ArrayList invoiceJobBusinessUnits = new ArrayList();
			Iterator itInvoiceJobBusinessUnits = invoiceJobSched.getInvoiceJob().getAllInvoiceJobBusinessUnits().iterator();
			while (itInvoiceJobBusinessUnits.hasNext()) {
				InvoiceJobBusinessUnit invoiceJobBusinessUnit = (InvoiceJobBusinessUnit) itInvoiceJobBusinessUnits.next();
				// Compared by ID with ==, since the list entry and ijbu may be different objects
				// for the same unit.
				if (ijbu.getID() == invoiceJobBusinessUnit.getID()) {
					invoiceJobBusinessUnit.setFileLogOk(logOkProcessing);
					ijbu.setFileLogOk(logOkProcessing);}
				invoiceJobBusinessUnits.add(invoiceJobBusinessUnit);
			}
			invoiceJobSched.getInvoiceJob().setAllInvoiceJobBusinessUnits(invoiceJobBusinessUnits);
			
			// Only the missing-prices, not-processed-notes and OK logs are queued for mail; the
			// processing and other logs stay on disk.
			ArrayList logFiles = new ArrayList();
			logFiles.add(logMissingPrices);
			logFiles.add(logNotProcessedNotes);
				
			logFiles.add(logOkProcessing);
			String emailAddress = ijbu.getEmailAddress();
			ArrayList files = new ArrayList();
			
			// collect the log files to be mailed per e-mail address and business unit
			if (emailAddress != null && ((invoiceJobSched.getTypeRun() == 0 && ijbu.isSimulationRun()) || (invoiceJobSched.getTypeRun() == 1 && ijbu.isGenerationRun())  )) {
				// Appends to an existing list under the same key, so several schedules for the
				// same unit and address in one run are mailed together.
				if (filesPerBU.containsKey(emailAddress+"||"+ijbu.getID()))
					files = (ArrayList) filesPerBU.get(emailAddress+"||"+ijbu.getID());
				else files = new ArrayList();

				files.addAll(logFiles);
				filesPerBU.put(emailAddress+"||"+ijbu.getID(), files);
			}

			// Does the actual generation, finalization and export. Checked exceptions are handled
			// inside it; runtime exceptions reach the catch below.
			generateInvoice(trans, invoiceJobSched, ijbu, logProcessing, logMissingPrices, logNotProcessedNotes, usePrevSQ, settingStoreTestInvoiceJob, logNotInvoicedActivities, logNotClosedBatches, logNotInvoicedCustomers);

			return true;
		} catch(Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_"));
			return false;
		} finally {
			// The delegated run has already written to and ended the OK log via
			// writeLogOkInvoiceJob, so the end call for it here comes second.
			try {
				if (logProcessing!=null) logProcessing.end();
				if (logMissingPrices!=null) logMissingPrices.end();
				if (logNotProcessedNotes!=null) logNotProcessedNotes.end();
				if (logOkProcessing!=null) logOkProcessing.end();
				if (logNotClosedBatches!=null) logNotClosedBatches.end();
			}
			catch(Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
			}
		}
	
	}
	
	
	/**
	 * Generates the invoices for one business unit. For runs other than simulations it then
	 * finalizes, builds consolidated invoices, fills statistics, optionally cleans up revenue
	 * invoices and exports PDFs, and finally adds this unit's counts and totals to the schedule.
	 */
	private void generateInvoice(Transaction trans, InvoiceJobSchedule invoiceJobSched, InvoiceJobBusinessUnit ijbu, 
								 ScheduledProcessLogFile logProcessing,
								 ScheduledProcessLogFile logMissingPrices,
								 ScheduledProcessLogFile logNotProcessedNotes,
								 boolean usePrevSQ, 
								 boolean settingStoreTestInvoiceJob, 
								 ScheduledProcessLogFile logNotInvoicedActivities, 
								 ScheduledProcessLogFile logNotClosedBatches,								 
								 ScheduledProcessLogFile logNotInvoicedCustomers
								 ) throws Exception {

		// Cleared so that invoices from a previous business unit handled by this instance are not
		// counted again.
		invoiceCreated = new ArrayList();
		// Run type 0 is handled as a simulation throughout: nothing is finalized and the failure
		// count is zero.
		boolean simulationJob = true; 
		if (invoiceJobSched.getTypeRun()!= 0)
			simulationJob = false;

		// When the inherited setup fails, nothing is generated. The public caller still reports
		// success, and the OK log is not written.
		if (!initializeGeneralData(null, logProcessing, trans, false)) {
			return;
		}

			// A cluster's own frequency takes precedence over the job's frequency, the same rule
			// used in closeInvoiceJob and finalizeInvoice.
			Cluster cluster = invoiceJobSched.getInvoiceJob().getCluster();
			InvoiceFrequency invFrequency = invoiceJobSched.getInvoiceJob().getCluster() != null ? 
								invoiceJobSched.getInvoiceJob().getCluster().getInvoiceFrequency() : 
								invoiceJobSched.getInvoiceJob().getInvoiceFrequency();

			
			Date cutOffDate = invoiceJobSched.getCutOffDate();
			Date fromDate = invoiceJobSched.getFromDate();
			Date toDate = invoiceJobSched.getToDate();
			Date invoiceDate = invoiceJobSched.getInvoiceDate();
			Date fromDateInAdvance = invoiceJobSched.getFromDateNextPeriod();
			Date toDateInAdvance = invoiceJobSched.getToDateNextPeriod();
			// Run type 2 marks revenue invoices, which are cleaned up again after finalization
			// further down.
			boolean generateRevenueInvoices = invoiceJobSched.getTypeRun() == 2;
			// Setting value 1 turns on closing activities for the period. Any other value,
			// including an unset 0, leaves it off.
			boolean closeActivitiesForPeriod = AppServer.getInstance().getIntSettingValue(this.session.getCurrentBusinessUnit().getPlant(), "CLOSEACTIVITIESFORPERIOD") == 1;
			// Invoice-in-advance schedules without a cut-off get the day before the next period
			// starts. A next period starting on the 1st therefore cuts off on the last day of the
			// previous month.
			if(cutOffDate == null && fromDateInAdvance != null){
				cutOffDate = getDefaultCutOffDate(invFrequency, fromDateInAdvance);
			}
			
			try {
						  // Passes 0 to 999999999999L in both customer-range pairs so that every
						  // customer of the unit is included. The logs are handed through so that
						  // problems are written per customer.
						  invoiceCreated =  generateInvoices(trans,
								 		 -1,
								 		 null,
								 		 ijbu.getBusinessUnit(),
								 		 cluster,
								 		 invFrequency,
								 		 0, 
								 		 999999999999L,
								 		 true, // withWO 
								 		 cutOffDate, 
								 		 fromDate, 
								 		 toDate, 
								 		 invoiceDate,
								 		 invoiceJobSched.getInvoiceJob().isExcludeCustomersIncluster(),
								 		 fromDateInAdvance, 
								 		 toDateInAdvance, 
								 		 false,   // notClosedActivities
								 		 true,  // fromInvoiceJob
								 		 invoiceJobSched.getResidentialServices(),
								 		 true,
								 		 0,
								 		 999999999999L,
								 		 true, //withWO
								 		 false, //useMaxLaunchDate,
								 		 invoiceJobSched.isGenerateCreditInvoice(),
								 		 false,            // usePreviousInvoice
								 		 false, // invoiceMonthly,
								 		 generateRevenueInvoices, 
								 		 closeActivitiesForPeriod,
								 		 null,
								 		 null,
								 		 null,
								 		 false,
								 		//WeekStatistics
								 		 null, 
								 		//Export Revenue
		 		 null,
		 		 null,
		 		 null,
		 		 null, //exportFileWriter
								 		 simulationJob,
								 		 logProcessing,
								 		 logNotInvoicedActivities,
								 		 logMissingPrices,
								 		 logNotProcessedNotes,
								 		 logNotClosedBatches,
								 		 logNotInvoicedCustomers,
								 		 null
								  );

				showMessage(null, logProcessing, "All customers were processed for invoice creation !!! ");
				
				ArrayList invoiceHeadersID = new ArrayList();
				
				// Accumulated only over the invoices created by this call. Inclusive VAT uses the
				// pay-this amount of each header.
				double totalAmountExclVATforBU = 0;
				double totalAmountInclVATforBU = 0;
			
				if (invoiceCreated != null) {
					for (int k=0; k<invoiceCreated.size(); k++){
						InvoiceHeader invoiceHeader = (InvoiceHeader) invoiceCreated.get(k);
						invoiceHeadersID.add(invoiceHeader.getID());
						
						totalAmountInclVATforBU += invoiceHeader.getPayThisAmount();
						totalAmountExclVATforBU += invoiceHeader.getTotalAmountExclVAT();						
						
						
					}
					showMessage(null, logProcessing, "Invoices Created : "+invoiceCreated.size());
				} 
				
				//link invoiceJobSchedule to invoiceHeaders
				try {
						// Simulation invoices are linked to the schedule only when the store-test
						// setting is on. A failure here is only logged and the run continues.
						if ((invoiceJobSched.getTypeRun() != 0  || settingStoreTestInvoiceJob) && invoiceHeadersID.size() > 0) {
							pdInvoiceHeader.updateInvoiceJob(trans, invoiceHeadersID, invoiceJobSched.getID());
						}
				}
				catch(Exception e)  {
					ExceptionHandlerServer.handleWithLogOnly(e, "INVOICEJOBSCHEDULE_ID can not be set to one invocieheader_id");
				}
				//sum number of invoices and amount
				if (invoiceCreated != null && invoiceCreated.size() > 0) {
					// Assigned, not added. finalizeInvoice later adds the number of consolidated
					// debtors on top of this value.
					noOfInvoiceCreated = invoiceCreated.size();
					ArrayList invoiceJobBusinessUnits = new ArrayList();
					Iterator itInvoiceJobBusinessUnits = invoiceJobSched.getInvoiceJob().getAllInvoiceJobBusinessUnits().iterator();
					while (itInvoiceJobBusinessUnits.hasNext()) {
						InvoiceJobBusinessUnit invoiceJobBusinessUnit = (InvoiceJobBusinessUnit) itInvoiceJobBusinessUnits.next();
						if (ijbu.getID() == invoiceJobBusinessUnit.getID()) {
							invoiceJobBusinessUnit.setNoOfInvoiceCreated(noOfInvoiceCreated);
							invoiceJobBusinessUnit.setTotalAmountInclVATforBU(totalAmountInclVATforBU);
							invoiceJobBusinessUnit.setTotalAmountExclVATforBU(totalAmountExclVATforBU);
						}
						invoiceJobBusinessUnits.add(invoiceJobBusinessUnit);
					}
					invoiceJobSched.getInvoiceJob().setAllInvoiceJobBusinessUnits(invoiceJobBusinessUnits);
				} 
				
				//If the job is not a simulation run: finalize 
				if (invoiceJobSched.getTypeRun() != 0) {
					InvoiceFinalization invoiceFinaliz= new InvoiceFinalization(session);
					
					if (invoiceCreated != null && invoiceCreated.size() > 0)
					{
						ArrayList allFinalizedInvoices = new ArrayList(); 
							ArrayList finalizedNormalInvoices = null;
						       
							try {
								// The cut-off argument is used when the schedule has a period
								// start, otherwise the next-period start. The end date likewise
								// falls back from toDate to the next-period end.
								finalizedNormalInvoices = invoiceFinaliz.finalizeInvoices(null,
										trans,
										invoiceCreated,
										invoiceJobSched.getInvoiceJob().getCluster() != null ? invoiceJobSched.getInvoiceJob().getCluster().getID() : 0 ,
										invoiceJobSched.getInvoiceJob().getInvoiceFrequency() != null ? invoiceJobSched.getInvoiceJob().getInvoiceFrequency().getID() : 0,
										-1 ,
										-1,  
										invoiceJobSched.getFromDate() != null ? cutOffDate:
											invoiceJobSched.getFromDateNextPeriod(),
										true ,
										false , 
										false ,
										true, //creditAmountChange
										invoiceJobSched.getToDate() != null ? invoiceJobSched.getToDate()	: invoiceJobSched.getToDateNextPeriod(),	
										true,
										false,
										-1,
										-1,
										false, 
										false, 
										simulationJob, 
										true,
										absLogProcessJob_ID,
										null,
										false,
										false,
										false);
								
								if(finalizedNormalInvoices != null){
									allFinalizedInvoices.addAll(finalizedNormalInvoices);
								}
								
							} catch (Exception e) {
								ExceptionHandlerServer.handleWithLogOnly(e, "Finalizing invoice error ! ");
							}
						
						// When finalization left the list null, the size call throws, and the
						// catch below logs it as a week-statistics error.
						if(hasWeekStatistics || generateRevenueInvoices){
							try {
								if(finalizedNormalInvoices.size() > 0 ){
									pdWeekStatistics.fillWeekStatistics(trans, finalizedNormalInvoices, generateRevenueInvoices);
								}
								else {
									showMessage(null, logProcessing, "NO finalized normal invoices found to write to WEEKSTATISTICS! ");
								}
								showMessage(null, logProcessing, "ENDED 'STEP4&5: Empty the current period and Fill the WeekStatistics'."+" END Time: ");
							} catch(Exception ex) {
								showErrorMessage(null, logProcessing, new StringBuilder()
									.append("Error while filling WeekStatistics table").append(ex.getMessage()).append(" ")
									.append(" Check error log!").toString());
								ExceptionHandlerServer.handleWithLogOnly(ex, "Error while filling WeekStatistics table");
							}
						}
						
						// Consolidated invoices are built after the normal ones have been
						// finalized, because finalizeInvoice reads the headers back by schedule
						// ID.
						ArrayList finalizedConsolidatedInvoices = finalizeInvoice(trans, 
								invoiceJobSched, 
								ijbu, 
								absLogProcessJob_ID);
						allFinalizedInvoices.addAll(finalizedConsolidatedInvoices);
						
						if(invoiceJobSched.isExportRevenue()){
							ExportRevenueInvoices expRev = new ExportRevenueInvoices(null, session, trans);
							expRev.exportInvoices(finalizedNormalInvoices, finalizedConsolidatedInvoices);
						}
						
						if(invoiceJobSched.isWeekStatistics()){
							try {
								pdWeekStatistics.fillWeekStatistics(trans, finalizedConsolidatedInvoices, invoiceJobSched.getTypeRun() == 2);
							} catch(Exception ex) {
								ExceptionHandlerServer.handleWithLogOnly(ex, "Error while ExportWeekStatistics");
							}
						}
						// Revenue invoices are removed again after they have been finalized and
						// counted in statistics.
						if (generateRevenueInvoices)
						{
							if (invoiceCreated != null && (invoiceCreated == null || invoiceCreated.size() != 0))
							{
								// Action type 2 is used when normal invoices were finalized, 1
								// when none were.
								int cleanActionType =  finalizedNormalInvoices != null && finalizedNormalInvoices.size() > 0 ? 2 : 1;
							
								CleanupInvoices cleanupInvoices = new CleanupInvoices(session);
								boolean includeStockIssue = true, includeExternalActivities = true, includeTestPrinting = true, updateSP = true;
								
								cleanupInvoices.cleanupInvoices(  	trans,
																	null,
																	cleanActionType,
																	cluster.getID(),
																	invoiceJobSched.getInvoiceJob().getInvoiceFrequency() != null ? invoiceJobSched.getInvoiceJob().getInvoiceFrequency().getID() : -1,
																	0,
																	999999999999L,
																	-1,
																	-1,
																	invoiceDate,
																	invoiceJobSched.getToDate() != null ? invoiceJobSched.getToDate()	: invoiceJobSched.getToDateNextPeriod(),	
																	true,
																	true,
																	true,
																	invoiceJobSched.getResidentialServices(),
																	includeStockIssue,
																	includeExternalActivities,
																	includeTestPrinting,
																	0,
																	999999999999L,
																	updateSP);				
							}
							else  {
								showMessage(null, logProcessing, " 'Step6: Remove the revenue invoices' : No invoices were generated so nothing to clean up! ");
							}
							
						}
					/**
					 * Export Invoices
					 */
					

					boolean filterOnCustomerLanguage = false;
					// These variables keep their last value from one loop iteration to the next.
					// Only pdfInvoiceFileName is reset for each invoice, so the email, fax and
					// language choices hold over when a later customer does not set them.
					String pdfExportPath = null;
					String layout = null;
					ArrayList invoicesForEmail = new ArrayList();
					ArrayList invoicesForFax = new ArrayList();
					boolean sendInvoiceByEmail = false;
					boolean sendInvoiceByFax = false;
					boolean isConsolidated = false;
					String pdfInvoiceFileName = null;
					
					// Plant-level directory that SendReportsFromServer writes the PDFs into.
					pdfExportPath = 
							AppServer.getInstance().getStringSettingValue(
									ijbu.getBusinessUnit().getPlant(), 
									"PDFEXPORTPATH");
					// Starts with the plant's language. A customer whose language translates
					// descriptions switches it for that invoice and every later one in this loop.
					Language language = 
						pdLanguage.getLanguageCode(trans, 
								ijbu.getBusinessUnit().getPlant().getLanguage().getID()
								);
					
					if (allFinalizedInvoices.size() > 0 ) {
						
						SendReportsFromServer sendReportsFromServer = new SendReportsFromServer(session, pdfExportPath, false);
						Iterator it = allFinalizedInvoices.iterator();
						
						// Counts everything finalized, normal and consolidated, before any export
						// is attempted, so export failures do not lower it.
						noOfInvoiceFinalized = allFinalizedInvoices.size();
										
						try {
							while (it.hasNext()) {
								InvoiceHeader ih = (InvoiceHeader) it.next();
								Customer cust = (Customer) pdInvoiceHeader.getCustomerInfoForPrint(trans, ih);
								if(cust.getCustomerBillingInfo() != null){
									sendInvoiceByEmail = cust.getCustomerBillingInfo().isSendInvoiceByEmail();
									sendInvoiceByFax = cust.getCustomerBillingInfo().isSendInvoiceByFax();
								}
								
								if (cust.getLanguage().isTranslateDescription()) {
									language = cust.getLanguage();
									filterOnCustomerLanguage = true;
								} 
								// A consolidated parent, recognized by its parent ID being its own
								// ID, is exported as a consolidated invoice without appendixes.
								// Children and non-consolidated invoices also get their appendixes
								// exported.
								isConsolidated = cust.getCustomerBillingInfo().isConsolidatedInvoice();
									pdfInvoiceFileName = null;
									try {
										// A report-run record is created first because every
										// export call below needs its ID.
										long reportRunID = sendReportsFromServer.createReportParamForPeriodicalInvoice(ih.getID(), 0);
										String sysSettingWeighingUnit = AppServer.getInstance().getStringSettingValue(
												ijbu.getBusinessUnit().getPlant(), "WEIGHTUNIT");
										if (isConsolidated) {
											if (ih.getParentInvoiceHeaderID() == ih.getID()) {
												pdfInvoiceFileName = sendReportsFromServer.exportConsolidatedInvoice(ijbu.getBusinessUnit().getPlant(), 
											                                ih, 
											                                reportRunID, 
											                                language.getCode());
											}
											else {
												pdfInvoiceFileName = sendReportsFromServer.exportConsolidatedInvoiceChild(trans,
													ijbu.getBusinessUnit().getPlant(), 
													ih, 
													reportRunID, 
													language.getCode());
												applicationAccessService.exportInvoiceAppendixes(trans,
													ijbu.getBusinessUnit().getPlant(), 
													sendReportsFromServer, 
													ih, 
													language,
													filterOnCustomerLanguage,
													0,
													sysSettingWeighingUnit);
											}
										}
										else {
											pdfInvoiceFileName = sendReportsFromServer.exportPeriodicalInvoice(ijbu.getBusinessUnit().getPlant(), 
										                                ih, 
										                                reportRunID, 
										                                language.getCode(),
										                                false,
										                                null);
											applicationAccessService.exportInvoiceAppendixes(trans,
												ijbu.getBusinessUnit().getPlant(), 
												sendReportsFromServer, 
												ih, 
												language,
												filterOnCustomerLanguage,
												0,
												sysSettingWeighingUnit);
										}
									} catch (Exception e) {
										// The failure is logged with the invoice number. The file
										// name stays null, so this invoice is not flagged for
										// email or fax.
										ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgErrorExportInvoice")+" "+ih.getInvoiceNumber());
									}
									if (pdfInvoiceFileName != null) {
										if (sendInvoiceByEmail)
											invoicesForEmail.add(new Long(ih.getID()));
										if (sendInvoiceByFax)
											invoicesForFax.add(new Long(ih.getID()));
									}
							}
							allFinalizedInvoices = null;
							
							// The boolean selects the channel: true updates the email status,
							// false the fax status, each for its own ID list.
							if(invoicesForEmail != null && invoicesForEmail.size() > 0)
								pdGenericInvoiceHeaderForExport.updateInvoiceHeaderEmailFaxStatus(trans, invoicesForEmail, true);
							if(invoicesForFax != null && invoicesForFax.size() > 0)
								pdGenericInvoiceHeaderForExport.updateInvoiceHeaderEmailFaxStatus(trans, invoicesForFax, false);
						
						} catch (Exception e) {
							ExceptionHandlerServer.handleWithLogOnly(e, "An error appeared wile exporting invoices!");
						}
						
				}
				
				// Adds to the schedule's running count, because the same schedule accumulates over
				// all its business units.
				invoiceJobSched.setInvoiceCreated(invoiceJobSched.getInvoiceCreated() + invoiceCreated.size());
				
				}

					
					// update the invoiceJobSchedule
				noOfInvoiceFailed = noOfInvoiceCreated - noOfInvoiceFinalized;
				noOfInvoiceFailed = noOfInvoiceFailed < 0 ? 0 : noOfInvoiceFailed;
				invoiceJobSched.setInvoiceFailed(invoiceJobSched.getInvoiceFailed() + noOfInvoiceFailed);
				ijbu.setNoOfInvoiceFinalized(noOfInvoiceFinalized);
				ijbu.setNoOfInvoiceCreated(noOfInvoiceCreated);
						
			}else if (invoiceCreated != null && invoiceCreated.size() > 0) { // simulation run
				noOfInvoiceFailed = 0; //invoices are not finalized
			    invoiceJobSched.setInvoiceCreated(invoiceJobSched.getInvoiceCreated() + invoiceCreated.size());
				invoiceJobSched.setInvoiceFailed(invoiceJobSched.getInvoiceFailed() + noOfInvoiceFailed);
				ijbu.setNoOfInvoiceCreated(invoiceCreated.size());

			}
			// The unit totals are set for both run types. The schedule adds them, so its totals
			// become the sum over all units.
			ijbu.setTotalAmountInclVATforBU(totalAmountInclVATforBU);
			ijbu.setTotalAmountExclVATforBU(totalAmountExclVATforBU);
			invoiceJobSched.setTotalValueInclVAT(invoiceJobSched.getTotalValueInclVAT() + ijbu.getTotalAmountInclVATforBU());
			invoiceJobSched.setTotalValueExclVAT(invoiceJobSched.getTotalValueExclVAT() + ijbu.getTotalAmountExclVATforBU());
			
			// Must come after the counters and totals are set, because the OK log prints them from
			// ijbu.
			writeLogOkInvoiceJob(startTimestamp, ijbu);
				
			} catch (RuntimeException e) {
				throw e; 
			}
			catch (Exception e){
				ExceptionHandlerServer.handle(e);
			}
			
	}

	/**
	 * Reads back this schedule's headers for the unit and groups those whose debtor wants
	 * consolidated invoices by debtor. It builds one consolidated invoice per debtor and returns
	 * every finalized invoice produced. Because the finally block returns, the collected list is
	 * returned even if an exception escapes the inner catch.
	 */
	public ArrayList finalizeInvoice(Transaction trans, InvoiceJobSchedule invoiceJobSched,
						InvoiceJobBusinessUnit ijbu, long absLogProcessJobID) throws ServerArchipelException {
		ArrayList allFinalizedInvoices = new ArrayList();
		boolean hasAxaptaDK = false;
		try {
			// A failed module lookup is handled and treated as if the module were absent.
			hasAxaptaDK = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), 
					"AXAPTADK");
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		try {
			try {
				ArrayList finalInvoices = null;
				ArrayList invoiceHeaders = pdInvoiceHeader.getInvoiceHeadersForSchedule(trans, invoiceJobSched.getID(), ijbu.getBusinessUnit().getID(), false);
				ArrayList invoiceHeadersID = new ArrayList();
				Hashtable consolidateInvoices = new Hashtable();

				ArrayList invoiceFinalizeConsolidate = new ArrayList();
				
				for (int k=0; k<invoiceHeaders.size(); k++){
					InvoiceHeader ih = (InvoiceHeader) invoiceHeaders.get(k);
					Customer customer = ih.getCustomer();
					pdCustomer.loadCustomerInfoForInvoice(trans, customer);
					// Consolidation is decided by the debtor's billing info, not the customer's
					// own. Non-consolidated headers of this unit only have their IDs collected.
					if (customer.getDebtor().getCustomerBillingInfo() != null && customer.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()) {
						ArrayList invoiceChild = null;
						// The Hashtable is keyed by the debtor Customer object, so grouping
						// depends on Customer's equals and hashCode treating the same debtor as
						// one key.
						if (consolidateInvoices.containsKey(customer.getDebtor()))
							invoiceChild = (ArrayList) consolidateInvoices.get(customer.getDebtor());
						else invoiceChild = new ArrayList();
						// Loaded in full and given the customer with invoice info, because the
						// consolidated generator works on the child headers themselves.
						pdInvoiceHeader.load(trans, ih);
						ih.setCustomer(customer);
						invoiceChild.add(ih);
						consolidateInvoices.put(customer.getDebtor(), invoiceChild);
					}
					else if (ih.getInvoiceBusinessUnit().getID() == ijbu.getBusinessUnit().getID())
						invoiceHeadersID.add(new Long(((InvoiceHeader)invoiceHeaders.get(k)).getID()));
				}
				
				Enumeration debtors = consolidateInvoices.keys();
				
				if(debtors != null){
					// Adds one per debtor, which is one consolidated invoice each. Three debtors
					// raise noOfInvoiceCreated by 3.
					noOfInvoiceCreated += consolidateInvoices.size();
				}
				int index = 1;
				while (debtors.hasMoreElements()) {
					Customer debtor = (Customer)debtors.nextElement();
					// Both loads are needed before processCustomer, which works on the debtor
					// rather than on the child invoices' customers.
					pdCustomer.loadInfo(trans, debtor);
					pdCustomer.loadCustomerInfoForInvoice(trans, debtor);
					
					ArrayList childInvoices = (ArrayList) consolidateInvoices.get(debtor);
					
					InvoiceConsolidatedGenerator invoiceFinalizeConsolid = new InvoiceConsolidatedGenerator(session);
					// Uses the cluster frequency when there is a cluster, otherwise the job
					// frequency. Run type 2 is passed as the revenue flag.
					invoiceFinalizeConsolidate = invoiceFinalizeConsolid.processCustomer(null, 
						trans,
						debtor,
						invoiceJobSched.getInvoiceDate(),
						invoiceJobSched.getInvoiceJob().getCluster(),
						invoiceJobSched.getInvoiceJob().getCluster() != null ? invoiceJobSched.getInvoiceJob().getCluster().getInvoiceFrequency() : invoiceJobSched.getInvoiceJob().getInvoiceFrequency(),
								false,
								childInvoices,
					 invoiceJobSched.getTypeRun() == 2,
					 invoiceJobSched.isExportRevenue(),
					 invoiceJobSched.getID(),
					 invoiceJobSched.isWeekStatistics()
					 );
					
					if (invoiceFinalizeConsolidate != null) {
						allFinalizedInvoices.addAll(invoiceFinalizeConsolidate);
					}
					
					if (invoiceFinalizeConsolidate != null && invoiceFinalizeConsolidate.size() >0) {
						// resend the postings of the consolidated invoices to Axapta
					try {
						// Resends postings only when the module check succeeded. Failures are
						// logged per debtor and do not stop the loop.
						if (hasAxaptaDK) {
							Iterator ith = invoiceFinalizeConsolidate.iterator();
							while (ith.hasNext()) {
								InvoiceHeader ih = (InvoiceHeader)ith.next();
								ArrayList ihList = pdInvoiceHeader.getExportResendPostingToAxapta(trans, ih.getID());
								if (ihList != null && ihList.size() > 0) {
									InvoiceHeader ihexp = (InvoiceHeader)ihList.get(0);
									pdInvoiceHeader.export_AxaptaDK(ihexp);
								}
							}
						}
					} catch (Exception e) {
						ExceptionHandlerServer.handleWithLogOnly(e, res.getString("ExportResendPostingToAxapta failed"));
					}
							// Counted whether or not the resend worked.
							noOfInvoiceFinalized += invoiceFinalizeConsolidate.size();

							if (invoiceFinalization != null) {
								// The first number is set only while still 0. The last number is
								// overwritten for each debtor with the first invoice number of
								// that debtor's result, so it ends with the last debtor processed.
								if (index==1 && invoiceFinalization.getFirstInvNo()==0)
									invoiceFinalization.setFirstInvNo(((InvoiceHeader)invoiceFinalizeConsolidate.get(0)).getInvoiceNumber());
								invoiceFinalization.setLastInvNo(((InvoiceHeader)invoiceFinalizeConsolidate.get(0)).getInvoiceNumber());
							}
						

					}

				}
				
				return allFinalizedInvoices;		
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Finalize Invoices from InvoiceJOB ");
				return allFinalizedInvoices;		
			}
		}finally {
			return allFinalizedInvoices;		
		}
		
	}

	/**
	 * Writes start and end time, invoice count, inclusive total and first and last invoice numbers
	 * to the unit's OK log, then ends it. Nothing is written when no OK log was attached to ijbu.
	 */
	public void writeLogOkInvoiceJob(Timestamp startTimestamp, InvoiceJobBusinessUnit ijbu) throws IOException {
		IScheduledProcessLogFile logOkForBusinessUnit = null;
		try {
			logOkForBusinessUnit = ijbu.getFileLogOk();
			
			if (logOkForBusinessUnit != null) {
				addToLogForInvoiceJob(logOkForBusinessUnit, res.getString("Start_date")+" " +startTimestamp);
				Timestamp endTimestamp = new Timestamp(System.currentTimeMillis());
				// The end time is taken here, so it marks when this unit's OK log was written.
				addToLogForInvoiceJob(logOkForBusinessUnit, res.getString("End_date")+ endTimestamp);
				addToLogForInvoiceJob(logOkForBusinessUnit, res.getString("Number_of_invoices")+": "+ijbu.getNoOfInvoiceCreated());
				// Formatted with df, so the total is rounded half-up to at most six decimals.
				addToLogForInvoiceJob(logOkForBusinessUnit, res.getString("total_amount_generated")+df.format(ijbu.getTotalAmountInclVATforBU()));
				addToLogForInvoiceJob(logOkForBusinessUnit, res.getString("first_inv_no")+ijbu.getFirstInvNo());
				addToLogForInvoiceJob(logOkForBusinessUnit, res.getString("last_inv_no")+ijbu.getLastInvNo());	
			}
		
		} catch(Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Finalize Invoices from InvoiceJOB ");
		} finally {
			try {
				if (logOkForBusinessUnit!=null) logOkForBusinessUnit.end();
			}
			catch(Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
			}
		}
	}

	/**
	 * Writes one summary log per invoice job, listing each business unit of each of its schedules,
	 * then mails the collected summary files by address. An empty table gets a single "None_"
	 * summary with no mail.
	 */
	public void writeSummary(Transaction trans, Timestamp startTimestamp, Hashtable allInvoiceJobSchedForInvJob, String invoiceJobLogDir, long absLogProcessJobID) throws IOException {
	
		
		// Gives day-month-year followed by hours, a literal "h" and minutes. This marks the start
		// of the run inside the summary text.
		SimpleDateFormat sdfLog = new SimpleDateFormat("dd-MM-yyyy HH'h'mm");
	 // Created once per call and keyed by summary address, so the lists grow across jobs. After
	 // each job, every address collected so far is mailed its list.
	 Hashtable summaryForInvJob = new Hashtable();
	 Enumeration allInvJob = allInvoiceJobSchedForInvJob.keys();
	 File fileLogSummary = null;
	 ScheduledProcessLogFile logSummary =null;
	 String logMask = sdfLog.format(startTimestamp);
	 if (allInvoiceJobSchedForInvJob.size() == 0) {
		 logSummary = createNewLogFileForInvoiceJob(invoiceJobLogDir, "None_",  SUMMARY_FILE_NAME,"", startTimestamp, absLogProcessJobID);
		 addToLogForInvoiceJob(logSummary, res.getString("Start_date")+ " " + logMask + "\n");
		 addToLogForInvoiceJob(logSummary, res.getString("No_invoice_job_defined") );
		 return;
	 }
	 while (allInvJob.hasMoreElements()) {
		InvoiceJob invoiceJob = (InvoiceJob) allInvJob.nextElement();
		 // The File is what gets mailed. The ScheduledProcessLogFile below is what gets written
		 // to, and both are built from the same name parts.
		 fileLogSummary = createLogFileForInvoiceJob(invoiceJobLogDir, invoiceJob.getCode(), SUMMARY_FILE_NAME,"",startTimestamp);
			logSummary = createNewLogFileForInvoiceJob(invoiceJobLogDir, invoiceJob.getCode(),  SUMMARY_FILE_NAME,"",startTimestamp, absLogProcessJobID);
			addToLogForInvoiceJob(logSummary, res.getString("Invoice_job")+": "+invoiceJob.getCode()+" "+invoiceJob.getDescription()  );
			addToLogForInvoiceJob(logSummary, res.getString("Start_date")+ " " + logMask + "\n");

	//loop through all schedules of this job
	ArrayList allInvoiceJobSched = (ArrayList) allInvoiceJobSchedForInvJob.get(invoiceJob);
	Iterator it = allInvoiceJobSched.iterator();
	while (it.hasNext()) {
		InvoiceJobSchedule invoiceJobSched = (InvoiceJobSchedule) it.next();
			// Figures come from the InvoiceJobBusinessUnit objects that generateInvoice updated. A
			// schedule whose job holds no updated entries reports their defaults.
			ArrayList invoiceJobBusinessUnit = invoiceJobSched.getInvoiceJob().getAllInvoiceJobBusinessUnits();
			if (invoiceJobBusinessUnit != null) {
			//for each bu in this jobSched
				Iterator itIjBu = invoiceJobBusinessUnit.iterator();
				while (itIjBu.hasNext())
				{
					addToLogForInvoiceJob(logSummary, "\n");
					InvoiceJobBusinessUnit ijbu = (InvoiceJobBusinessUnit)itIjBu.next();
					addToLogForInvoiceJob(logSummary, res.getString("Business_Unit")+ ": " + ijbu.getBusinessUnit().getCode() +  " " +ijbu.getBusinessUnit().getDescription());
					addToLogForInvoiceJob(logSummary, res.getString("Number_of_invoices")+": "+ijbu.getNoOfInvoiceCreated());
					addToLogForInvoiceJob(logSummary, res.getString("Number_of_invoices_failed")+" "+ijbu.getNoOfInvoiceFailed());
					addToLogForInvoiceJob(logSummary, res.getString("total_amount_generated")+" "+ 
																							res.getString("excluding_VAT") + df.format(ijbu.getTotalAmountExclVATforBU())+" " +
																							res.getString("including_VAT")+df.format(ijbu.getTotalAmountInclVATforBU()));												
				}
			 
			}
		}
	try {
		// Ended before mailing so that the attached file is complete.
		if (logSummary!=null) logSummary.end();
	}
	catch(Exception ex) {
		ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
	}
	
	String emailAddressSummary = invoiceJob.getEmailAddressSummary();
	ArrayList  summaryfiles = null;
	// Reuses the address's existing list when there is one, otherwise starts a new one. In both
	// cases the job's file is added.
	if (summaryForInvJob.size() > 0 && emailAddressSummary != null && summaryForInvJob.containsKey(emailAddressSummary))
	 summaryfiles = (ArrayList) summaryForInvJob.get(emailAddressSummary);
	 else summaryfiles = new ArrayList();
	
	if (summaryfiles != null)
		summaryfiles.add(fileLogSummary);
	if (emailAddressSummary != null && summaryfiles != null) {
	summaryForInvJob.put(emailAddressSummary, summaryfiles);
	Enumeration emailAddresses = summaryForInvJob.keys();
	try {
		while (emailAddresses.hasMoreElements()) {
			String emailAddress = (String) emailAddresses.nextElement();
			sendSummary(trans, session.getCurrentBusinessUnit().getPlant(), emailAddress, (ArrayList) summaryForInvJob.get(emailAddress));
		}	
	}catch(Exception ex) {
		ExceptionHandlerServer.handleWithLogOnly(ex, "Send Summary from InvoiceJOB "+ex.getMessage());
	}
	}
	else ExceptionHandlerServer.handleWithLogOnly(null, "No  emailAddressSummary from InvoiceJOB defined invoicejobID = "+invoiceJob.getID());
	 }	
	}

	/**
	 * First mails the log files queued in filesPerBU to each unit's address. Then, for each
	 * schedule, it logs a step message, creates the next schedule when auto-scheduling is on and
	 * the job is active, and for simulation runs sets status 5 and commits. Every exception is
	 * logged, not rethrown.
	 */
	public void closeInvoiceJob(Transaction trans, ArrayList  invoiceJobSchedules, PlantProcess plantprocess, ScheduledProcessLogFile  logProcessInvoiceJob, boolean settingStoreTestInvoiceJob) throws ServerArchipelException {
		try {
			ABSResourceBundle resInvoiceJob = ABSResourceBundle.getBundle("InvoiceJob_Res", session.getLocale());
			Iterator it1 = invoiceJobSchedules.iterator();
			while (it1.hasNext()) {
				InvoiceJobSchedule invoiceJobSchedule = (InvoiceJobSchedule) it1.next();
				Iterator it2 = invoiceJobSchedule.getInvoiceJob().getAllInvoiceJobBusinessUnits().iterator();
				while (it2.hasNext()) {
					InvoiceJobBusinessUnit ijbu = (InvoiceJobBusinessUnit) it2.next();
					// Must match the key format built in generateInvoice; units whose logs were
					// never queued are skipped.
					if (filesPerBU.containsKey(ijbu.getEmailAddress()+"||"+ijbu.getID())) {
						ArrayList files = (ArrayList) filesPerBU.get(ijbu.getEmailAddress()+"||"+ijbu.getID());
						sendLogs(trans, ijbu.getBusinessUnit().getPlant(), ijbu.getEmailAddress(), files);
					}
				}
			}
			//update the invoiceJOBstatus 
		Iterator it = invoiceJobSchedules.iterator();
		while (it.hasNext()) {
			InvoiceJobSchedule invoiceJobSchedule = (InvoiceJobSchedule) it.next();
			logProcessInvoiceJob.addMessageLinePlusNewLine(resInvoiceJob.getString("titleInvoiceJob") +" " + invoiceJobSchedule.getInvoiceJob().getCode() +" " +resInvoiceJob.getString("msgStep4") + " "+ resInvoiceJob.getString("msgStartAt") + " " +
					DateFormat.getDateTimeInstance().format(new Time((System.currentTimeMillis()))));
			
			 InvoiceFrequency invFreq = null;
			 int jobDay = 0;
			 
			 // The billing frequency of the job, taken from the cluster first. It drives the
			 // period dates of invoice type 3, while the run frequency below drives the processing
			 // and invoice dates.
			 InvoiceFrequency invoiceJobFreq = invoiceJobSchedule.getInvoiceJob().getCluster() != null ? 
					 invoiceJobSchedule.getInvoiceJob().getCluster().getInvoiceFrequency() : 

					 invoiceJobSchedule.getInvoiceJob().getInvoiceFrequency();
			 pdInvoiceFrequency.load(trans, invoiceJobFreq);
			 
			 // Simulation and generation runs each have their own frequency and job day, chosen by
			 // run type.
			 if (invoiceJobSchedule.getTypeRun() == 0)
				 invFreq = invoiceJobSchedule.getInvoiceJob().getSimulationRunFrequency();
			 else  invFreq = invoiceJobSchedule.getInvoiceJob().getGenerationRunFrequency();
			 if (invFreq != null)
				 pdInvoiceFrequency.load(trans, invFreq);
			 // Without a run frequency no next schedule is created, even when auto-scheduling is
			 // on.
			 if (invFreq != null) {
				 if (invoiceJobSchedule.getTypeRun() == 0)
					 jobDay = invoiceJobSchedule.getInvoiceJob().getSimulationRunJobDay();
				 else 
					 jobDay = invoiceJobSchedule.getInvoiceJob().getGenerationRunJobDay();
				 
			 if (invoiceJobSchedule.isAutoScheduleNextRun() && invoiceJobSchedule.getInvoiceJob().isActive()) {
				 InvoiceJobSchedule invoiceJobSchedule_New = new InvoiceJobSchedule();
				 invoiceJobSchedule_New.setInvoiceJob(invoiceJobSchedule.getInvoiceJob());
				 // The run frequency's ID selects the interval and the job day selects the weekday
				 // or month position. See getNextProcessingDate for how they combine.
				 invoiceJobSchedule_New.setProcessingDate(getNextProcessingDate(invoiceJobSchedule.getProcessingDate(), jobDay, (int)invFreq.getID()));
				 invoiceJobSchedule_New.setTypeRun(invoiceJobSchedule.getTypeRun());
				 invoiceJobSchedule_New.setPriority(invoiceJobSchedule.getPriority());
				 invoiceJobSchedule_New.setStatus((byte) 1);
				 invoiceJobSchedule_New.setAutoScheduleNextRun(invoiceJobSchedule.isAutoScheduleNextRun());
				 invoiceJobSchedule_New.setExportRevenue(invoiceJobSchedule.isExportRevenue());
				 invoiceJobSchedule_New.setWeekStatistics(invoiceJobSchedule.isWeekStatistics());				
				 invoiceJobSchedule_New.setClientInvoices(invoiceJobSchedule.isClientInvoices());
				 invoiceJobSchedule_New.setResidentialServices(invoiceJobSchedule.getResidentialServices());
				 // Invoice types 1, 2 and 3 each carry forward a different kind of date range. A
				 // type outside these leaves the cut-off and period dates unset on the new
				 // schedule.
				 switch(invoiceJobSchedule.getInvoiceJob().getInvoiceType()) {
				 	case 1: { 	
				 		// Type 1 is cut-off based: the cut-off moves one run-frequency step
				 		// forward and all period dates are cleared.
				 		invoiceJobSchedule_New.setCutOffDate(invFreq.getNextDateForFrequency(invoiceJobSchedule.getCutOffDate(),1));
				 		invoiceJobSchedule_New.setFromDate(null);
				 		invoiceJobSchedule_New.setToDate(null);
				 		invoiceJobSchedule_New.setFromDateNextPeriod(null);				 		
				 		invoiceJobSchedule_New.setToDateNextPeriod(null);
				 		invoiceJobSchedule_New.setWeeksInAdvance((short) 0);
				 		invoiceJobSchedule_New.setCorrections(false);
				 		invoiceJobSchedule_New.setGenerateCreditInvoice(false);
				 		break; 					 		
				 	}
					case 2: {
						invoiceJobSchedule_New.setCutOffDate(null);
						// When test invoices are stored and the simulation frequency equals the
						// billing frequency (the job's, or the cluster's when the job has none),
						// the period always advances.
						if(settingStoreTestInvoiceJob && 
								((invoiceJobSchedule.getInvoiceJob().getInvoiceFrequency() != null &&
								invoiceJobSchedule.getInvoiceJob().getInvoiceFrequency().equals(invoiceJobSchedule.getInvoiceJob().getSimulationRunFrequency())) 
								|| (invoiceJobSchedule.getInvoiceJob().getInvoiceFrequency() == null && 
									invoiceJobSchedule.getInvoiceJob().getCluster() != null && 
									invoiceJobSchedule.getInvoiceJob().getCluster().getInvoiceFrequency() != null && 
									invoiceJobSchedule.getInvoiceJob().getCluster().getInvoiceFrequency().equals(invoiceJobSchedule.getInvoiceJob().getSimulationRunFrequency()))))
						{
							// The new period starts the day after the old period end and ends one
							// run-frequency step after it.
							invoiceJobSchedule_New.setFromDate(ABSUtil.getDatePlusDays(invoiceJobSchedule.getToDate(),1));
							invoiceJobSchedule_New.setToDate(invFreq.getNextDateForFrequency(invoiceJobSchedule.getToDate(),1));
						}
						else if(ABSUtil.compareSQLDates(invoiceJobSchedule.getToDateNextPeriod(), invoiceJobSchedule_New.getProcessingDate())<0) {
							invoiceJobSchedule_New.setFromDate(ABSUtil.getDatePlusDays(invoiceJobSchedule.getToDate(),1));
							invoiceJobSchedule_New.setToDate(invFreq.getNextDateForFrequency(invoiceJobSchedule.getToDate(),1));
						}else {
							// Else the same period is kept, so the next run covers the same range
							// again.
							invoiceJobSchedule_New.setFromDate(invoiceJobSchedule.getFromDate());
							invoiceJobSchedule_New.setToDate(invoiceJobSchedule.getToDate());
						}
				 		invoiceJobSchedule_New.setFromDateNextPeriod(null);				 		
				 		invoiceJobSchedule_New.setToDateNextPeriod(null);
				 		invoiceJobSchedule_New.setWeeksInAdvance((short) 0);
				 		invoiceJobSchedule_New.setCorrections(false);
				 		invoiceJobSchedule_New.setGenerateCreditInvoice(false);
				 		break;
				 	 }
					case 3: {
							invoiceJobSchedule_New.setCutOffDate(null);
							invoiceJobSchedule_New.setFromDate(null);
					 		invoiceJobSchedule_New.setToDate(null);
					 		if(settingStoreTestInvoiceJob && 
									((invoiceJobSchedule.getInvoiceJob().getInvoiceFrequency() != null &&
									invoiceJobSchedule.getInvoiceJob().getInvoiceFrequency().equals(invoiceJobSchedule.getInvoiceJob().getSimulationRunFrequency())) 
									|| (invoiceJobSchedule.getInvoiceJob().getInvoiceFrequency() == null && 
										invoiceJobSchedule.getInvoiceJob().getCluster() != null && 
										invoiceJobSchedule.getInvoiceJob().getCluster().getInvoiceFrequency() != null && 
										invoiceJobSchedule.getInvoiceJob().getCluster().getInvoiceFrequency().equals(invoiceJobSchedule.getInvoiceJob().getSimulationRunFrequency()))))
					 		{
					 			// Type 3 runs in advance: the next period starts right after the
					 			// old next-period end and is sized by the billing frequency.
					 			setNextDates(invoiceJobSchedule_New, invoiceJobFreq, invoiceJobSchedule.getToDateNextPeriod());
					 			
							}
					 		else if(ABSUtil.compareSQLDates(invoiceJobSchedule.getToDateNextPeriod(), invoiceJobSchedule_New.getProcessingDate())<0) {
					 			setNextDates(invoiceJobSchedule_New, invoiceJobFreq, invoiceJobSchedule.getToDateNextPeriod());
					 		}
					 		else {
					 			invoiceJobSchedule_New.setFromDateNextPeriod(invoiceJobSchedule.getFromDateNextPeriod());
					 			invoiceJobSchedule_New.setToDateNextPeriod(invoiceJobSchedule.getToDateNextPeriod());
					 		}
					 			
					 		// Derived from the new next-period dates, so it must come after they
					 		// are set.
					 		invoiceJobSchedule_New.setWeeksInAdvance((short) getNoOfWeeksInBetween(invoiceJobSchedule_New));
					 		invoiceJobSchedule_New.setCorrections(invoiceJobSchedule.isCorrections());
					 		invoiceJobSchedule_New.setGenerateCreditInvoice(invoiceJobSchedule.isGenerateCreditInvoice());
							break;
						}
				 }
					// The invoice date always moves one run-frequency step, whatever the invoice
					// type.
					invoiceJobSchedule_New.setInvoiceDate(invFreq.getNextDateForFrequency(invoiceJobSchedule.getInvoiceDate(), 1));
					invoiceJobSchedule_New.setStartTimestamp(null);
					invoiceJobSchedule_New.setEndTimestamp(null);
					
					//reset the counters of the new schedule
					invoiceJobSchedule_New.setInvoiceCreated(0);
					invoiceJobSchedule_New.setInvoiceFailed(0);
					invoiceJobSchedule_New.setTotalValueExclVAT(0);
					invoiceJobSchedule_New.setTotalValueInclVAT(0);
					pdInvoiceJobSchedule.create(trans, invoiceJobSchedule_New);
				 }
			 }
			// Status 5 and the commit are applied here only for simulation runs. A failure rolls
			// back and is passed to the full handler.
			if (invoiceJobSchedule.getTypeRun() == 0) {
				try {
					//update status of the InvoiceJobSchedule
					pdInvoiceJobSchedule.updateStatus(trans, 5L, invoiceJobSchedule.getID());
					trans.commit();
				}catch(Exception e) {
					if (trans != null)
						trans.rollback();
				ExceptionHandlerServer.handle(e);
				}
			}			
		}					
		} catch(Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Close InvoiceJob for InvoiceJOB ");
		}
	}

	
	/**
	 * Mails the given log files to toEmail. CC, BCC, sender, subject and body come from the
	 * plant's email setting. Paths are built as folder, separator, log name and ".log". If any
	 * file is missing or unreadable, nothing is sent and the file is named in the log. Every
	 * failure is caught here.
	 */
	public void sendLogs(Transaction trans, Plant plant, String toEmail, ArrayList  filesToSend) throws ServerArchipelException {
		try {
			// Fetched only when not cached, so a plant passed on a later call does not change the
			// setting.
			if (emailSetting == null) emailSetting = getEmailSetting(trans, plant);
			if (emailSetting == null) {
				throw new Exception();
			}
			//make sure all the files exist
			boolean error = false;
			
			ArrayList listFilesToSend = new ArrayList();
			String fileNameToSend = "";
			for (int j=0; filesToSend != null && j < filesToSend.size(); j++) {
				fileNameToSend = ((ScheduledProcessLogFile)filesToSend.get(j)).getLogFileName();
				// Checked before anything is sent, so a single bad file stops the whole mail.
				File file = new File(folder+File.separatorChar+fileNameToSend+".log");
				if (!file.exists() || !file.canRead()) {
					error = true;
					break;		  	
				}
				listFilesToSend.add(folder+File.separatorChar+fileNameToSend+".log");
			}
			
			if (error) {
				throw new Exception(fileNameToSend+" doesn't exist or cannot be read!");
			}
	
			// Split by EmailInvoicesProcess, so toEmail and the CC and BCC settings can each hold
			// more than one address in whatever format it accepts.
			String[] to = EmailInvoicesProcess.getEmailAddresses(toEmail);
			String[] cc = EmailInvoicesProcess.getEmailAddresses(emailSetting.getToCC());
			String[] bcc = EmailInvoicesProcess.getEmailAddresses(emailSetting.getToBCC());			
			
			
			String[] fileVector = null;
			// An empty file list leaves the attachment array null instead of empty.
			if (listFilesToSend.size() > 0) {
				fileVector = new String[listFilesToSend.size()];
				for (int i=0; i<listFilesToSend.size(); i++) {
					fileVector[i] = (String)listFilesToSend.get(i);
				}
			}
			
			mailSender.sendEmail(to, cc, bcc, emailSetting.getFromAccount(), emailSetting.getSubject(), emailSetting.getBody(), fileVector);
		
		} catch(Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Send Logs from InvoiceJOB "+ex.getMessage());
		}
		
	}

	/**
	 * Advances currentDate by one run-frequency interval, then moves the result according to
	 * jobDay. Null input returns null. An unknown frequency ID leaves the date unchanged before
	 * the jobDay step.
	 */
	private Date getNextProcessingDate(Date currentDate, int jobDay, int invoiceFrequencyID) {
		
		if (currentDate==null)
			return currentDate;
		
		Date newProcessingDate = currentDate;
		switch (invoiceFrequencyID) {
			case 10: //Weekly
				newProcessingDate = ABSUtil.getDatePlusWeeks(currentDate,1);
				break;
			case 20: //Every 2 weeks
				newProcessingDate = ABSUtil.getDatePlusWeeks(currentDate,2);
				break;
			case 30: //Every 3 weeks
				newProcessingDate = ABSUtil.getDatePlusWeeks(currentDate,3);
				break;
			case 40: //4 - weekly
				newProcessingDate = ABSUtil.getDatePlusWeeks(currentDate,4);
				break;
			// Adds as many weeks as getNoOfWeekdayOfMonth returns for the current weekday in the
			// month one month ahead.
			case 45:
				Calendar cal = Calendar.getInstance();
				cal.setTime(currentDate);
				int day = cal.get(Calendar.DAY_OF_WEEK);
				int noOfDays = ABSUtil.getNoOfWeekdayOfMonth(ABSUtil.getDatePlusMonths(currentDate, 1), day);
				newProcessingDate = ABSUtil.getDatePlusWeeks(currentDate,noOfDays); 
				break;
			case 50: //8 -weekly
				newProcessingDate = ABSUtil.getDatePlusWeeks(currentDate,8);
				break;
			case 60: //12 weeks
				newProcessingDate = ABSUtil.getDatePlusWeeks(currentDate,12);
				break;
			case 65: //16 weeks
				newProcessingDate = ABSUtil.getDatePlusWeeks(currentDate,16);
				break;
			case 70: //26 weeks
				newProcessingDate = ABSUtil.getDatePlusWeeks(currentDate,26);
				break;
			case 80: //52 weeks
				newProcessingDate = ABSUtil.getDatePlusWeeks(currentDate,52);
				break;
			case 105: //15 days
				newProcessingDate = ABSUtil.getDatePlusDays(currentDate,15);
				break;
			case 110: //Monthly
				newProcessingDate = ABSUtil.getDatePlusMonths(currentDate,1);
				break;
			case 111: //Monthly(31/12)
				newProcessingDate = ABSUtil.getDatePlusMonths(currentDate,1);
				break;					
			case 115:
				newProcessingDate = ABSUtil.getDatePlusMonths(currentDate,1);
				break;
				
			case 120: //2 months
			case 121: //2 months(31/12)	
				newProcessingDate = ABSUtil.getDatePlusMonths(currentDate,2);
				break;
				
			case 130: //Quarterly
			case 131: //Quarterly(31/12
				newProcessingDate = ABSUtil.getDatePlusMonths(currentDate,3);
				break;
			case 140: //4 months
			case 141: //4months (31/12)
				newProcessingDate = ABSUtil.getDatePlusMonths(currentDate,4);
				break;
			case 160: //Half-year
			case 161: //Half-year (31/12)
				newProcessingDate = ABSUtil.getDatePlusMonths(currentDate,6);
				break;
			case 170: //Yearly
			case 171:	//Yearly (31/12)
				newProcessingDate = ABSUtil.getDatePlusMonths(currentDate,12);
				break;
			default: 
		}
		
		// jobDay 1 to 7 picks a weekday. Calendar numbers Sunday as 1, so jobDay+1 is the target
		// weekday for 1 to 6.
		if (jobDay > 0 && jobDay < 8) {
			//It is weekly so find the next day of the week depending on the current date
			Calendar cal = Calendar.getInstance();
			cal.setTime(currentDate);
			int day = cal.get(Calendar.DAY_OF_WEEK);
			
			// jobDay 7 is mapped to Sunday of the following week, except when the current day is
			// already Sunday. jobDay is then 0, so the target is day 1.
			if (jobDay == 7) {
				if (day>Calendar.SUNDAY) 
					newProcessingDate = ABSUtil.getDatePlusWeeks(newProcessingDate,1);
				jobDay = 0;
			}
			
			newProcessingDate = ABSUtil.getDateFromYearWeekDay(ABSUtil.getYearNumber(newProcessingDate), ABSUtil.getWeekNumber(newProcessingDate), jobDay+1);
			// Keeps the result in the same relative week. For example, with jobDay 2 the target is
			// day 3; from a Monday (day 2), 3 > 2, so one week is taken off.
			if (jobDay+1 > day)
				newProcessingDate = ABSUtil.getDatePlusWeeks(newProcessingDate,-1);
		} else if (jobDay > 7 && jobDay < 13) {
			//calculate the day relative to the last day of the week
			newProcessingDate = ABSUtil.getDateABSLastDayOfWeek(newProcessingDate);
			newProcessingDate = ABSUtil.getDatePlusDays(newProcessingDate,jobDay-10);
			if (jobDay>10)
				newProcessingDate = ABSUtil.getDatePlusWeeks(newProcessingDate, -1);
		} else if (jobDay >= 100) {
		//calculate the day relative to the last day of the month
			newProcessingDate = ABSUtil.getLastMonthDate(ABSUtil.getYearNumber(newProcessingDate), ABSUtil.getMonthNumber(newProcessingDate)-1);
			if (jobDay < 105) {
				newProcessingDate = ABSUtil.getDatePlusDays(newProcessingDate,jobDay-102);
				if (jobDay>102)
					newProcessingDate = ABSUtil.getDatePlusMonths(newProcessingDate, -1);
			}
			else if (jobDay ==105)
				newProcessingDate = ABSUtil.getDatePlusDays(newProcessingDate, -7);
			else if (jobDay == 106)
				newProcessingDate = ABSUtil.getDatePlusDays(newProcessingDate, -14);
		} 
		
		return newProcessingDate;
	}

	/**
	 * Counts weeks from the week of the next-period start to the week of the last end-of-week
	 * before the next-period end, using the week-based year for both so that periods crossing a
	 * new year are counted correctly.
	 */
	private int getNoOfWeeksInBetween(InvoiceJobSchedule invoiceJobSchedule) {
		
		int nextPeriodStartYear = ABSUtil.getYearNumberOfWeek(invoiceJobSchedule.getFromDateNextPeriod());
		int nextPeriodStartWeek = ABSUtil.getWeekNumber(invoiceJobSchedule.getFromDateNextPeriod());
		Date prevWeekend = ABSUtil.getPrevEndOfWeekBeforeDate(invoiceJobSchedule.getToDateNextPeriod());
		int nextPeriodEndYear = ABSUtil.getYearNumberOfWeek(prevWeekend);
		int nextPeriodEndWeek = ABSUtil.getWeekNumber(prevWeekend);
		
		return ABSUtil.getNoWeeksInBetween(nextPeriodStartYear, nextPeriodStartWeek, nextPeriodEndYear, nextPeriodEndWeek);
	}

	public void setStartTimestamp(Timestamp startTimestamp) {
		this.startTimestamp = startTimestamp;
	}
	
	public Timestamp getStartTimestamp() {
		return startTimestamp;
	}
	
	/**
	 * Same flow as sendLogs, but the list holds File objects with absolute paths, the email
	 * setting is fetched again on every call, and the mail sender runs in debug mode.
	 */
	public void sendSummary(Transaction trans, Plant plant, String toEmail, ArrayList  filesToSend) throws ServerArchipelException {
		try {
			emailSetting = getEmailSetting(trans, plant);
			if (emailSetting == null) {
				throw new Exception();
			}
			//make sure all the files exist
			boolean error = false;
			
			ArrayList listFilesToSend = new ArrayList();
			for (int j=0; filesToSend != null && j < filesToSend.size(); j++) {
				String fileNameToSend = ((File)filesToSend.get(j)).getAbsolutePath();
				File file = new File(fileNameToSend);
				if (!file.exists() || !file.canRead()) {
					error = true;
					break;		  	
				}
				listFilesToSend.add(fileNameToSend);
			}
			
			// A missing file throws an exception without a message, so the log entry carries only
			// the generic prefix.
			if (error) {
				throw new Exception();
			}
	
			String[] to = EmailInvoicesProcess.getEmailAddresses(toEmail);
			String[] cc = EmailInvoicesProcess.getEmailAddresses(emailSetting.getToCC());
			String[] bcc = EmailInvoicesProcess.getEmailAddresses(emailSetting.getToBCC());			
			
			
			String[] fileVector = null;
			if (listFilesToSend.size() > 0) {
				fileVector = new String[listFilesToSend.size()];
				for (int i=0; i<listFilesToSend.size(); i++) {
					fileVector[i] = (String)listFilesToSend.get(i);
				}
			}
			mailSender.setDebug(true);
			mailSender.sendEmail(to, cc, bcc, emailSetting.getFromAccount(), emailSetting.getSubject(), emailSetting.getBody(), fileVector);
		
		} catch(Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Send Summary from InvoiceJOB "+ex.getMessage());
		}
		
	}

	/**
	 * Reads the SMTP server, user, password and port settings of the plant and loads the single
	 * email setting for a fixed document type. It configures mailSender and returns the setting.
	 * Any missing setting is logged and the current emailSetting field is returned unchanged, so a
	 * value cached earlier can still come back.
	 */
	public EmailSetting getEmailSetting(Transaction trans, Plant plant) throws ServerArchipelException {
		
		try {
			// Replaces the inherited res bundle, so later res.getString calls by this instance
			// read from SendInvoice_Res.
			res = ABSResourceBundle.getBundle("SendInvoice_Res", session.getLocale());
			String smtpServerName = null;
			int mailPort = 0;
			String mailUserName = null;
			String mailUserPass = null;
			String systemSetting = "SMTPSERVERNAME";

			String msg = res.getString("System_Setting")+" " +
							systemSetting +" " +
							res.getString("for_plant") + " "+ 
							plant.getCode() + " " +
							res.getString("not_defined_process");
			smtpServerName = AppServer.getInstance().getStringSettingValue(plant, systemSetting);
			// Each setting is checked in turn with its own message; the first missing one ends the
			// method.
			if (smtpServerName == null) {
				throw new Exception(msg);
			}
			systemSetting = "MAILUSERNAME";
			msg = res.getString("System_Setting")+" " +
			systemSetting +" " +
			res.getString("for_plant") + " "+ 
			plant.getCode() + " " +
			res.getString("not_defined_process");
			mailUserName = AppServer.getInstance().getStringSettingValue(plant, systemSetting);
			if (mailUserName == null) {
				throw new Exception(msg);
			}
			systemSetting = "MAILUSERPASSWORD";
			msg = res.getString("System_Setting")+" " +
			systemSetting +" " +
			res.getString("for_plant") + " "+ 
			plant.getCode() + " " +
			res.getString("not_defined_process");
			mailUserPass = AppServer.getInstance().getStringSettingValue(plant, systemSetting);
			if (mailUserPass == null) {
				throw new Exception(msg);
			}
			systemSetting = "MAILPORT";
			msg = res.getString("System_Setting")+" " +
			systemSetting +" " +
			res.getString("for_plant") + " "+ 
			plant.getCode() + " " +
			res.getString("not_defined_process");
			mailPort = AppServer.getInstance().getIntSettingValue(plant, systemSetting);
			// The port is read as an int, and 0 counts as not defined.
			if (mailPort == 0) {
				throw new Exception(msg);
			}
			
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("PLANT_ID", 1, Long.valueOf(plant.getID()), 9);
			sc.addCondition("documentType", 1, Long.valueOf(6L), 9);
			ArrayList alEmailSettings = pdEmailSetting.getCollection(trans, sc);
			// Exactly one matching row is required. Zero or several return null without
			// configuring mailSender, and callers then throw and log.
			if (alEmailSettings == null || alEmailSettings.size() != 1) {
				return null;
			}
			
			emailSetting = (EmailSetting) alEmailSettings.get(0); // contains information of the email body
			mailSender.setSmtpServer(smtpServerName);
			mailSender.setMailPort(mailPort);
			mailSender.setUserName(mailUserName);
			mailSender.setPassword(mailUserPass);
		
		} catch(Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "getEmailSetting from InvoiceJOB "+ex.getMessage());
		}
		
		return emailSetting;
	}
	/**
	 * Returns the day before date. A null date falls back to today, and a null frequency returns
	 * null whatever the date.
	 */
	private Date getDefaultCutOffDate(InvoiceFrequency invoiceFrequency, Date date) {
		if(date == null){
			date = new Date(System.currentTimeMillis());
		}
		if(invoiceFrequency == null){
			return null;
		}
		//default cut-off date is the day before the given date
		return ABSUtil.getDatePlusDays(date, -1);
	}

	public Hashtable getFilesPerBU() {
		return filesPerBU;
	}
	public void setFilesPerBU(Hashtable filesPerBU) {
		this.filesPerBU = filesPerBU;
	}
	public void setFolder(String folder) {
		this.folder = folder;
	}
	public String getFolder() {
		return folder;
	}
	/**
	 * The new next period starts the day after the previous one ended. Its end is one frequency
	 * step after the previous end, snapped to the last day of that month for frequency number 110,
	 * so a step landing mid-month is pushed to month end.
	 */
	private void setNextDates(InvoiceJobSchedule invoiceJobSchedule_New,
			InvoiceFrequency invoiceJobFreq, Date toDateNextPeriod) {
		invoiceJobSchedule_New.setFromDateNextPeriod(ABSUtil.getDatePlusDays(toDateNextPeriod,1));
		invoiceJobSchedule_New.setToDateNextPeriod(
				invoiceJobFreq.getInvoiceFrequencyNumber() == 110 ? //monthly 
						ABSUtil.getDateLastDayOfMonth(invoiceJobFreq.getNextDateForFrequency(toDateNextPeriod,1)) :
							invoiceJobFreq.getNextDateForFrequency(toDateNextPeriod,1));	
	}
}
