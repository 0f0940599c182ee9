package obvatia.forms.pwb;

import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.bl.applicationaccess.Printer;
import obvatia.bl.applicationaccess.PrinterPerWorkstation;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.Language;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.Frame;
import java.rmi.RemoteException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Generate Client Note Report
 * 
 */
public class PrintClientDeliveryNoteReport
{

	/** The client delivery note RPT. */
	public static final String clientDeliveryNoteRPT = "ClientDeliveryNote.rpt";

	/**
	 * Defaults to PREVIEW. The TS methods can overwrite this through setPrintConfig when
	 * loadPreviewFromSettings is true, and the new value stays for later calls on the same
	 * instance.
	 */
	private int operation = PREVIEW;
	
	private boolean hasResidentDelNote;

	/** Operation: show the report in a preview. */
	public static final int PREVIEW = 1;

	/** Operation: send the report to the printer. */
	public static final int PRINT = 2;

	/**
	 * Instantiates a new prints the client delivery note report.
	 * 
	 * @param operation
	 *            the operation
	 */
	public PrintClientDeliveryNoteReport(int operation)
	{
		this.operation = operation;
		try {
			// If the module lookup throws, the error is reported and the flag stays false, so
			// every run is built without workstation codes.
			hasResidentDelNote = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "RESIDENTDELNOTE");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Prints the client delivery note.
	 * 
	 * @param cdn
	 *            the cdn
	 */
	public void printClientDeliveryNote(ClientDeliveryNote cdn)
	{
		try
		{
			// Returns at once. The language lookup and the report run happen on the worker thread.
			new MyPrintThread(cdn).start();
		} catch (Exception e)
		{
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * My print thread.
	 */
	private class MyPrintThread extends Thread
	{
		ClientDeliveryNote cdn;

		/**
		 * Instantiates a new my print thread.
		 * 
		 * @param cdn
		 *            the cdn
		 * 
		 * @throws RemoteException
		 *             the remote exception
		 */
		MyPrintThread(ClientDeliveryNote cdn) throws RemoteException
		{
			// As a daemon thread, an unfinished print job does not keep the JVM alive at shutdown.
			setDaemon(true);
			this.cdn = cdn;
		}

		public void run()
		{
			try
			{
				printClientDeliveryNoteWithoutThread(cdn);
			} catch (Exception e)
			{
				// Errors on the worker thread stop here and are reported; printClientDeliveryNote
				// does not see them.
				ExceptionHandler.handle(e);
			}
		}
	}

	/**
	 * Prints the client delivery note without thread.
	 * 
	 * @param cdn
	 *            the cdn
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public void printClientDeliveryNoteWithoutThread(ClientDeliveryNote cdn) throws Exception
	{
		printClientDeliveryNoteWithoutThread(cdn, null);
	}

	/**
	 * Prints the client delivery note without thread.
	 * 
	 * @param cdn
	 *            the cdn
	 * @param frame
	 *            the frame
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public void printClientDeliveryNoteWithoutThread(ClientDeliveryNote cdn, Frame frame) throws Exception
	{
		Language language = null;
		try
		{
			language = ProxyAppServer.getInstance().getCustomerMgr().getLanguageForCustomer(cdn.getCustomer().getID());
		} catch (Exception ex)
		{
			ExceptionHandler.handle(ex);
			language = null;
		}
		// Uses the plant's language when the customer lookup failed or returned nothing, or when
		// the customer's language does not translate descriptions.
		if (language == null || !language.isTranslateDescription())
		{
			language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage().getID(), Language.class);
		}
		String languageCode = language.getCode();

		printClientDeliveryNoteReport(cdn.getID(), languageCode, frame);
	}

	/**
	 * Prints the client delivery note without thread.
	 * 
	 * @param notes
	 *            the notes
	 * @param frame
	 *            the frame
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public void printClientDeliveryNoteWithoutThread(ArrayList notes, Frame frame) throws Exception
	{
		Language language = null;
		// A list of notes always uses the plant language. The customers' own languages are not
		// looked at here.
		language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage().getID(), Language.class);

		String languageCode = language.getCode();

		printClientDeliveryNoteReport(notes, languageCode, frame);
	}

	/**
	 * Prints the client delivery note report.
	 * 
	 * @param clientDelNoteID
	 *            the client del note id
	 * @param languageCode
	 *            the language code
	 * @param frame
	 *            the frame
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public void printClientDeliveryNoteReport(long clientDelNoteID, String languageCode, Frame frame) throws Exception
	{

		ReportEngineNew ren = new ReportEngineNew(clientDeliveryNoteRPT);

		ReportParam rp = null;
		ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();
		// With the resident module there is one parameter row per outscan workstation for the
		// note. For example, two workstations give two rows with the same note ID and different
		// string values. With no workstations, the current workstation's code is the only row.
		if(hasResidentDelNote) {
			ArrayList workstations = ProxyAppServer.getInstance().getPWBMgr().getOutscanWorkstationsCodes(clientDelNoteID);
			if(workstations != null && workstations.size() > 0) {
				for (int i = 0; i < workstations.size(); i++)
				{
					rp = new ReportParam(clientDelNoteID);
					rp.setStringValue(String.valueOf(workstations.get(i)));
					parameters.add(rp);
				}
			} else {
				rp = new ReportParam(clientDelNoteID);
				rp.setStringValue(ABSSettings.getWorkstationSettings().getCode());
				parameters.add(rp);
			}
		} else {
			// Without the module the row holds only the note ID and no string value.
			rp = new ReportParam(clientDelNoteID);
			parameters.add(rp);
		}
		// The server stores the rows and returns the run ID. The report reads its notes through
		// this ID, so the rows must be complete before this call.
		long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));

		ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));
		ren.setParameter("{?PARAM_WORKSTATION_ID}", String.valueOf(ProxyAppServer.getInstance().getWorkstationID()));
		// Sets the filter parameters to fixed values. The note selection comes from the run ID
		// rows.
		fillDummyParameters(ren);

		FormPrintConfiguration hasConfig = setPrintConfig(ren);

		// A print configuration found for the dialog and report overrides the operation passed to
		// the constructor.
		boolean preview = (operation == PREVIEW);
		if (hasConfig != null)
		{
			preview = hasConfig.isPreview();
		}

		if (!preview)
		{
			PrintingEngineManager.getInstance().print(ren);
		} else
		{
			PrintingEngineManager.getInstance().printPreview(ren);
		}
	}

	/**
	 * Prints the client delivery note report.
	 * 
	 * @param notes
	 *            the notes
	 * @param languageCode
	 *            the language code
	 * @param frame
	 *            the frame
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public void printClientDeliveryNoteReport(ArrayList notes, String languageCode, Frame frame) throws Exception
	{
		ReportEngineNew ren = new ReportEngineNew(clientDeliveryNoteRPT);

		ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();
		ReportParam rp = null;
		ArrayList<Long> ids = new ArrayList<Long>();

		for (Iterator it = notes.iterator(); it.hasNext();)
		{
			long clientDelNoteID = ((ClientDeliveryNote) it.next()).getID();
			// A note that appears more than once in the list is added only once. The check on the
			// list is linear in the number of distinct IDs.
			if (!ids.contains(clientDelNoteID)) {
				if(hasResidentDelNote) {
					ArrayList workstations = ProxyAppServer.getInstance().getPWBMgr().getOutscanWorkstationsCodes(clientDelNoteID);
					if(workstations != null && workstations.size() > 0) {
						for (int i = 0; i < workstations.size(); i++)
						{
							rp = new ReportParam(clientDelNoteID);
							rp.setStringValue(String.valueOf(workstations.get(i)));
							parameters.add(rp);
						}
					} else {
						rp = new ReportParam(clientDelNoteID);
						rp.setStringValue(ABSSettings.getWorkstationSettings().getCode());
						parameters.add(rp);
					}
				} else {
					rp = new ReportParam(clientDelNoteID);
					parameters.add(rp);
				}
				ids.add(clientDelNoteID);
			}
		}
		long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));

		ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));
		ren.setParameter("{?PARAM_WORKSTATION_ID}", String.valueOf(ProxyAppServer.getInstance().getWorkstationID()));
		fillDummyParameters(ren);

		FormPrintConfiguration hasConfig = setPrintConfig(ren);

		boolean preview = (operation == PREVIEW);
		if (hasConfig != null)
		{
			preview = hasConfig.isPreview();
		}

		if (!preview)
		{
			PrintingEngineManager.getInstance().print(ren);
		} else
		{
			PrintingEngineManager.getInstance().printPreview(ren);
		}
	}

	/**
	 * Prints the client delivery note report multi params.
	 * 
	 * @param buID
	 *            the bu id
	 * @param customerID
	 *            the customer id
	 * @param minDepartment
	 *            the min department
	 * @param maxDepartment
	 *            the max department
	 * @param minClient
	 *            the min client
	 * @param maxClient
	 *            the max client
	 * @param year
	 *            the year
	 * @param week
	 *            the week
	 * @param minBatchnr
	 *            the min batchnr
	 * @param maxBatchnr
	 *            the max batchnr
	 * @param minNote
	 *            the min note
	 * @param maxNote
	 *            the max note
	 * @param minDate
	 *            the min date
	 * @param maxDate
	 *            the max date
	 * @param languageCode
	 *            the language code
	 * @param frame
	 *            the frame
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public void printClientDeliveryNoteReportMultiParams(long buID, long customerID, long minDepartment, long maxDepartment, long minClient, long maxClient, int year, int week, long minBatchnr, long maxBatchnr,
			long minNote, long maxNote, Date minDate, Date maxDate, String languageCode, Frame frame) throws Exception
	{
		ReportEngineNew ren = new ReportEngineNew(clientDeliveryNoteRPT);

		// Here the dummy values are set before the run ID is set. The real filters are applied on
		// the server when it returns the matching note IDs.
		fillDummyParameters(ren);

		ArrayList clientDelNoteID = null;
		try
		{
			// The dates are converted with ABSUtil.fromDateToLong before they are sent to the
			// server.
			clientDelNoteID = ProxyAppServer.getInstance().getPWBMgr().printClientDeliveryNoteReport(buID, customerID, minDepartment, maxDepartment, minClient, maxClient, year, week, minBatchnr, maxBatchnr,
					minNote, maxNote, ABSUtil.fromDateToLong(minDate), ABSUtil.fromDateToLong(maxDate));
		} catch (Exception ex)
		{
			ExceptionHandler.handle(ex);
		}
		ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();
		ReportParam rp = null;
		for (Iterator it = clientDelNoteID.iterator(); it.hasNext();)
		{
			// The server returns the IDs as Long values, and they are unboxed when passed as a
			// note ID.
			Long clDelNoteID = (Long) it.next();
			if(hasResidentDelNote) {
				ArrayList workstations = ProxyAppServer.getInstance().getPWBMgr().getOutscanWorkstationsCodes(clDelNoteID);
				if(workstations != null && workstations.size() > 0) {
					for (int i = 0; i < workstations.size(); i++)
					{
						rp = new ReportParam(clDelNoteID);
						rp.setStringValue(String.valueOf(workstations.get(i)));
						parameters.add(rp);
					}
				} else {
					rp = new ReportParam(clDelNoteID);
					rp.setStringValue(ABSSettings.getWorkstationSettings().getCode());
					parameters.add(rp);
				}
			}
			else {
				rp = new ReportParam(clDelNoteID);
				parameters.add(rp);
			}
		}
		long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));

		ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));
		ren.setParameter("{?PARAM_WORKSTATION_ID}", String.valueOf(ProxyAppServer.getInstance().getWorkstationID()));
		
		FormPrintConfiguration hasConfig = setPrintConfig(ren);

		boolean preview = (operation == PREVIEW);
		if (hasConfig != null)
		{
			preview = hasConfig.isPreview();
		}

		if (!preview)
		{
			PrintingEngineManager.getInstance().print(ren);
		} else
		{
			PrintingEngineManager.getInstance().printPreview(ren);
		}

	}

	/**
	 * Prints the client delivery note without thread for TS.
	 * 
	 * @param cdn
	 *            the cdn
	 * @param frame
	 *            the frame
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public void printClientDeliveryNoteWithoutThreadForTS(ClientDeliveryNote cdn, Frame frame) throws Exception
	{
		printClientDeliveryNoteWithoutThreadForTS(cdn, frame, null);
	}

	/**
	 * Prints the client delivery note without thread for TS.
	 * 
	 * @param cdn
	 *            the cdn
	 * @param frame
	 *            the frame
	 * @param dialogCodeToSearchFor
	 *            the dialog code to search for
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public void printClientDeliveryNoteWithoutThreadForTS(ClientDeliveryNote cdn, Frame frame, String dialogCodeToSearchFor) throws Exception
	{
		Language language = null;
		try
		{
			language = ProxyAppServer.getInstance().getCustomerMgr().getLanguageForCustomer(cdn.getCustomer().getID());
		} catch (Exception ex)
		{
			ExceptionHandler.handle(ex);
			language = null;
		}
		if (language == null || !language.isTranslateDescription())
		{
			language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage().getID(), Language.class);
		}

		String languageCode = language.getCode();

		ReportEngineNew ren = new ReportEngineNew(clientDeliveryNoteRPT);
		// This first instance is replaced on every path below.
		ReportParam rp = new ReportParam();
		
		ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();
		if(hasResidentDelNote) {
			ArrayList workstations = ProxyAppServer.getInstance().getPWBMgr().getOutscanWorkstationsCodes(cdn.getID());
			if(workstations != null && workstations.size() > 0) {
				for (int i = 0; i < workstations.size(); i++)
				{
					rp = new ReportParam(cdn.getID());
					rp.setStringValue(String.valueOf(workstations.get(i)));
					parameters.add(rp);
				}
			} else {
				rp = new ReportParam(cdn.getID());
				rp.setStringValue(ABSSettings.getWorkstationSettings().getCode());
				parameters.add(rp);
			}
		}
		else {
			rp = new ReportParam(cdn.getID());
			parameters.add(rp);
		}
		long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));

		ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));
		ren.setParameter("{?PARAM_WORKSTATION_ID}", String.valueOf(ProxyAppServer.getInstance().getWorkstationID()));
		fillDummyParameters(ren);

		// Only the "SoilReceiving" dialog loads the preview state from the configuration into
		// operation, before the check below. Other dialogs use the printer and copy settings but
		// keep the constructor's operation.
		setPrintConfig(ren, dialogCodeToSearchFor, "SoilReceiving".equals(dialogCodeToSearchFor));
		// Unlike the non-TS methods, this checks operation == PRINT. Any value other than PRINT
		// gives a preview.
		if (operation == PRINT)
		{
			PrintingEngineManager.getInstance().print(ren);
		} else
		{
			PrintingEngineManager.getInstance().printPreview(ren);
		}
	}

	/**
	 * Format: Map<String languageCode, ArrayList<ClientDelNoteId>
	 * 
	 * @param notes
	 *            the notes
	 * @param frame
	 *            the frame
	 * @param dialogCodeToSearchFor
	 *            the dialog code to search for
	 * @throws Exception
	 */
	public void printClientDeliveryGroupedByLanguageNoteWithoutThreadForTS(ArrayList<ClientDeliveryNote> notes, Frame frame, String dialogCodeToSearchFor) throws Exception
	{
		// Maps each language code to the IDs of the notes to print in that language. A note keeps
		// its duplicates here because nothing filters them.
		HashMap<String, ArrayList<Long>> languageToNotes = new HashMap<String, ArrayList<Long>>();
		Language language = null;
		for (ClientDeliveryNote cdn : notes)
		{
			try
			{
				language = ProxyAppServer.getInstance().getCustomerMgr().getLanguageForCustomer(cdn.getCustomer().getID());
			} catch (Exception ex)
			{
				ExceptionHandler.handle(ex);
				language = null;
			}
			// The same fallback as for a single note is applied to each note separately. Notes of
			// one customer can therefore end up in different groups only if the lookup fails for
			// some of them.
			if (language == null || !language.isTranslateDescription())
			{
				language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage().getID(), Language.class);
			}

			String languageCode = language.getCode();
			if (languageToNotes.get(languageCode) == null)
				languageToNotes.put(languageCode, new ArrayList<Long>());
			languageToNotes.get(languageCode).add(cdn.getID());
		}

		// One engine is reused for every language. Each pass overwrites the run, language and
		// workstation parameters and sends one job per language. HashMap gives no fixed order, so
		// the order of the language jobs can vary.
		ReportEngineNew ren = new ReportEngineNew(clientDeliveryNoteRPT);
		for (Map.Entry<String, ArrayList<Long>> entry : languageToNotes.entrySet())
		{
			String languageCode = entry.getKey();
			ArrayList<Long> IDs = entry.getValue();
			ReportParam rp = null;
			ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();
			// The sequence number starts at 1 in each language group. For example, three notes
			// give 1, 2 and 3.
			int i=1;
			for (Long ID : IDs)
			{
				rp = new ReportParam(ID);
				rp.setNumber1Value(i++);
				// In this method each row gets the current workstation's code. The outscan
				// workstations are not queried.
				if(hasResidentDelNote) {
					rp.setStringValue(ABSSettings.getWorkstationSettings().getCode());
				}
				parameters.add(rp);
			}
			long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
			ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
			ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));
			ren.setParameter("{?PARAM_WORKSTATION_ID}", String.valueOf(ProxyAppServer.getInstance().getWorkstationID()));
			fillDummyParameters(ren);

			// With "SoilReceiving" the first group can change operation, and that value then
			// applies to the later groups.
			setPrintConfig(ren, dialogCodeToSearchFor, "SoilReceiving".equals(dialogCodeToSearchFor));
			if (operation == PRINT)
			{
				PrintingEngineManager.getInstance().print(ren);
			} else
			{
				PrintingEngineManager.getInstance().printPreview(ren);
			}
		}
	}

	/**
	 * Prints the client delivery notes without thread for TS.
	 * 
	 * @param notes
	 *            the notes
	 * @param frame
	 *            the frame
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public void printClientDeliveryNoteWithoutThreadForTS(ArrayList notes, Frame frame) throws Exception
	{
		printClientDeliveryNoteWithoutThreadForTS(notes, frame, null);
	}

	/**
	 * Prints the client delivery notes without thread for TS.
	 * 
	 * @param notes
	 *            the notes
	 * @param frame
	 *            the frame
	 * @param dialoCodeToSearchFor
	 *            the dialo code to search for
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public void printClientDeliveryNoteWithoutThreadForTS(ArrayList notes, Frame frame, String dialoCodeToSearchFor) throws Exception
	{
		// The sequence number starts at 0 here. For example, three distinct notes give 0, 1 and 2,
		// unlike the grouped method, which starts at 1.
		int i = 0;
		Language language = null;
		language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage().getID(), Language.class);

		String languageCode = language.getCode();

		ReportEngineNew ren = new ReportEngineNew(clientDeliveryNoteRPT);

		ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();
		ArrayList<Long> ids = new ArrayList<Long>();

		for (Iterator it = notes.iterator(); it.hasNext();)
		{
			long clientDelNoteID = ((ClientDeliveryNote) it.next()).getID();
			// Duplicate notes are skipped, so the sequence numbers stay consecutive over distinct
			// notes.
			if (!ids.contains(clientDelNoteID))
			{
				ReportParam rp = new ReportParam(clientDelNoteID);
				rp.setNumber1Value(i++);
				parameters.add(rp);
				ids.add(clientDelNoteID);
			}
		}

		long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));

		ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));
		ren.setParameter("{?PARAM_WORKSTATION_ID}", String.valueOf(ProxyAppServer.getInstance().getWorkstationID()));
		fillDummyParameters(ren);

		setPrintConfig(ren, dialoCodeToSearchFor, "SoilReceiving".equals(dialoCodeToSearchFor));
		if (operation == PRINT)
		{
			PrintingEngineManager.getInstance().print(ren);
		} else
		{
			PrintingEngineManager.getInstance().printPreview(ren);
		}
	}
	
	/**
	 * Generalize the print configuration.
	 * 
	 * @param ren the rpt report engine
	 * 
	 * @return the print configuration
	 */
	private FormPrintConfiguration setPrintConfig(ReportEngineNew ren) {
		// Uses the currently opened form as the dialog code and never changes operation.
		return setPrintConfig(ren, null);
	}
	
	/**
	 * Generalize the print configuration.
	 * 
	 * @param ren the rpt report engine
	 * @param dialogCodeToSearchFor the dialog code to search for
	 * 
	 * @return the print configuration
	 */
	private FormPrintConfiguration setPrintConfig(ReportEngineNew ren, String dialogCodeToSearchFor) {
		return setPrintConfig(ren, dialogCodeToSearchFor, false);
	}
	
	/**
	 * Generalize the print configuration.
	 * 
	 * @param ren the rpt report engine
	 * @param dialogCodeToSearchFor the dialog code to search for
	 * @param loadPreviewFromSettings if the preview state should be loaded from settings 
	 * 
	 * @return the print configuration
	 */
	private FormPrintConfiguration setPrintConfig(ReportEngineNew ren, String dialogCodeToSearchFor, boolean loadPreviewFromSettings) {
		// With no dialog code, the configuration is looked up for the form that is open at the
		// moment of printing.
		dialogCodeToSearchFor = dialogCodeToSearchFor == null? ABSSettings.getCurrentOpenedForm(): dialogCodeToSearchFor;
		FormPrintConfiguration hasConfig = PrintingEngineManager.getInstance().hasPrintConfiguration(dialogCodeToSearchFor, ren.getReportFileName(), ABSSettings.getWorkstationSettings());
		// Stays at 1 when there is no configuration, and then the engine's copy count is not set
		// at all.
		int noCopies = 1;
		if (hasConfig != null)
		{
			Printer printer = hasConfig.getPrinter();
			if(printer != null) {
				ren.setPrinterName(printer.getName());
			}
			PrinterPerWorkstation printer2 = hasConfig.getLocalPrinter();
			if(printer2 != null)
			{
				// The local printer is set after the configured printer, so when both exist the
				// local one is used.
				ren.setPrinterName(printer2.getPrinterName());
			}
			noCopies = hasConfig.getNumberOfCopies();
			ren.setNoOfCopies(noCopies);
			if (loadPreviewFromSettings) {
				// This changes the instance field, not a local value. Callers that read operation
				// afterwards see the configured choice.
				operation = hasConfig.isPreview()? PREVIEW: PRINT;
			}
		}
		// Returns null when no configuration exists. Callers then keep their own preview or print
		// choice.
		return hasConfig;
	}
	
	/**
	 * Sets dummy values for the report parameters that are not filled in otherwise.
	 * 
	 */
	private void fillDummyParameters( ReportEngineNew ren )
	{
		// @PARAM_CUSTOMER_ID
		ren.setParameter( "{?PARAM_CUSTOMER_ID}", String.valueOf( -1 ) );
		// @PARAM_FROM_DEPARTMENT
		ren.setParameter( "{?PARAM_FROM_DEPARTMENT}", String.valueOf( 0 ) );
		// @PARAM_TO_DEPARTMENT
		ren.setParameter( "{?PARAM_TO_DEPARTMENT}", String.valueOf( 999999 ) );
		// @PARAM_FROM_CLIENT
		ren.setParameter( "{?PARAM_FROM_CLIENT}", String.valueOf( 0 ) );
		// @PARAM_TO_CLIENT
		ren.setParameter( "{?PARAM_TO_CLIENT}", String.valueOf( 999999 ) );
		// @PARAM_YEAR
		ren.setParameter( "{?PARAM_YEAR}", String.valueOf( 0 ) );
		// @PARAM_WEEK
		ren.setParameter( "{?PARAM_WEEK}", String.valueOf( 0 ) );
		// @PARAM_FROM_BATCHNR
		ren.setParameter( "{?PARAM_FROM_BATCHNR}", String.valueOf( 0 ) );
		// @PARAM_TO_BATCHNR
		ren.setParameter( "{?PARAM_TO_BATCHNR}", String.valueOf( 999999 ) );
		// @PARAM_FROM_NOTENR
		ren.setParameter( "{?PARAM_FROM_NOTENR}", String.valueOf( 0 ) );
		// @PARAM_TO_NOTENR
		ren.setParameter( "{?PARAM_TO_NOTENR}", String.valueOf( 999999999999L ) );
		// @PARAM_FROM_DELIVERYDATE
		ren.setParameter( "{?PARAM_FROM_DELIVERYDATE}", String.valueOf( ABSUtil.getABSMaxDate() ) );
		// @PARAM_TO_DELIVERYDATE
		ren.setParameter( "{?PARAM_TO_DELIVERYDATE}", String.valueOf( ABSUtil.getABSMaxDate() ) );
		// @PARAM_BUSINESSUNIT_ID
		ren.setParameter( "{?PARAM_BUSINESSUNIT_ID}", String.valueOf( ABSSettings.getCurrentBusinessUnit().getID() ) );
	}
}
