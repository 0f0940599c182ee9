/*
 * Runs put-up (packing note) generation for a list of route controls and then prints the documents
 * that follow from it. initializeMainPanel reads the company identity and module flags, then
 * builds the controls, and the constructor fills them from the routes. actionOk validates the
 * packing department range and starts MyThread. MyThread calls the server's generatePackingNotes
 * through a progress dialog callback. When the dialog reports completion, processFinished loads
 * every note for the routes. On the first finish that has generated notes, it starts
 * MyPrintThread, whose processFinish2 prints the delivery, bulk, route stop, sorting, washroom and
 * packer reports and can finalize the notes. isPrintAllowed gates most printing from the
 * workstation PutUpDocuments setting and the action radio group. Module flags, routes, printed and
 * the progress dialog fields are shared by all of these threads.
 */
package obvatia.forms.billing;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteVO;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.PickList;
import obvatia.bl.plant.PlantDepartment;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.forms.ABSSelectionDialog;
import obvatia.forms.MainFrame;
import obvatia.forms.delivery.DeliveryVariationsChildTable;
import obvatia.forms.delivery.PNThread;
import obvatia.forms.delivery.PrintDeliveryNoteReport;
import obvatia.forms.delivery.PrintWiperSticker;
import obvatia.forms.garment.MountingOrdersStatusControlTable;
import obvatia.forms.plant.PlantDepartmentComboBox;
import obvatia.forms.scan.PrintContainerStickersForm;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTimeField;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;
import obvatia.util.ProcessCancelledException;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class GeneratePutUpDocumentsForm extends ABSSelectionDialog {

	/**
	 * Loaded in initializeMainPanel from the GeneratePackingNote_Res bundle; every label, title
	 * and message text of this form is read from it.
	 */
	ABSResourceBundle res;

	// controls

	private JABSFaddingLabel titleProductionAt;
	private JLabel lblSelectedRoutes;
	private JABSRedisplayField txtSelectedRoutes;

	private JLabel lblDeliveryDate;
	private JABSDateField dfDeliveryDate;
	private JABSRedisplayDate txtRedisplayDeliveryDate;

	private JLabel lblProductionDate;
	private JABSDateField dfProductionDate;
	private JABSRedisplayDate txtRedisplayProductionDate;

	private JLabel lblFromPlantDepartment;
	private PlantDepartmentComboBox cmbFromPlantDepartment;
	private JLabel lblToPlantDepartment;
	private PlantDepartmentComboBox cmbToPlantDepartment;

	private JLabel lblDeadline;
	private JABSTimeField txtDeadline;

	private JCheckBox cbSkipDepartments;
	private JCheckBox cbGeneratePrePackingNotes;

	private JCheckBox cbFinalizeDelNotes;

	/**
	 * Main generation progress dialog, created fresh in each MyThread constructor; processFinished
	 * reads the generated notes from it and processFinish2 reuses its callback object for
	 * finalizing.
	 */
	private JGenerationProgress progressDlg;
	/**
	 * Progress dialogs for normal bundle tags, garment bundle tags, truck load generation and
	 * order linking; each is replaced whenever its task starts.
	 */
	private JGenerationProgress progressDlg1;
	private JGenerationProgress progressDlg2;
	private JGenerationProgress progressDlg3;
	private JGenerationProgress progressDlg4;
	private ABSProcessListener processListener;
	/**
	 * Ensures a generation run starts the full print pass at most once; MyThread's constructor
	 * resets it and processFinished sets it before calling processFinish.
	 */
	private boolean printed = false;
	/**
	 * Set in initializeMainPanel by comparing the company short name with CustomerCode values; an
	 * unreadable name counts as an empty string, so all three stay false.
	 */
	private boolean isBNL;
	private boolean isBDE;
	private boolean isLLG;

	private JCheckBox cbPrintWiperStickers;

	private JLabel lblAction;
	private JLabel lblIncludePrintingOf;

	/**
	 * Radio group with value 0 for generate and print now and value 1 for print later; it is
	 * always created, but it is added to the panel only when PutUpDocuments is 2.
	 */
	protected ABSRBBtnGroup btnGroupGenerateAndPrintPutUpDocuments;
	private JCheckBox cbPrintTruckLoad;
	private JCheckBox cbPrintMountingOrder;
	private JCheckBox cbPrintDismountingOrder;
	private JCheckBox cbPrintSalesNotes;

	// parameters
	private boolean hasWashRoom;
	private boolean hasPacker;
	private boolean hasPrintTransportLabelsInAdv;
	private boolean hasLoadOptimizer;
	private boolean hasCustomerPackingNote;
	private boolean hasLinenSmoothener;
	private boolean hasRelatedLoanBilling;
	/**
	 * True only when the linen smoothener module is on and related loan billing is off; when it is
	 * false, cbGeneratePrePackingNotes is never created, so every access to that checkbox is
	 * guarded by this flag.
	 */
	private boolean showCbGeneratePrePackingNotes;

	/**
	 * RouteControl objects supplied by the caller; the single-argument constructor passes null, so
	 * every method that walks this list checks for null or empty first.
	 */
	ArrayList routes;
	int settingDefaultPackingnoteSort;
	boolean fixedSetting;
	boolean hasExtRouteOptimizing;
	boolean usePointOfSale;
	boolean hasAutoReplaceDifference;
	Frame parentFrame;
	/**
	 * Static cache shared by all instances: hasModuleTrade reads the TRADE module once and then
	 * keeps returning the stored value.
	 */
	static boolean hasTrade;
	static boolean hasTradeRead;
	boolean hasBagTags;
	/**
	 * Passed as the show-area report parameter; printTruckLoadReport overwrites it with "True" or
	 * "False" from a setting.
	 */
	String paramShowArea = "False";
	/**
	 * Filled by validField from the department combos and then handed to MyThread.
	 */
	PlantDepartment fromPlantDept;
	PlantDepartment toPlantDept;
	
	/**
	 * Stays -1 if the RESTRICTGENERATEPN setting cannot be read; doGenerate passes it to the
	 * server unchanged.
	 */
	private int ssRestrictGeneratePN = -1;

	// --------------------------------------------------------------------
	public GeneratePutUpDocumentsForm(Frame f) throws Exception {
		// Opens the dialog right away with no routes and no external process listener.
		this(f, null, null);
	}

	// --------------------------------------------------------------------
	public GeneratePutUpDocumentsForm(Frame f, ArrayList routes, ABSProcessListener processListener) throws Exception {
		// Same as the full constructor with immediate display.
		this(f, true, routes, processListener);
	}

	// --------------------------------------------------------------------
	public GeneratePutUpDocumentsForm(Frame f, boolean showImediately, ArrayList routes, ABSProcessListener processListener)
			throws Exception {
		// res and the controls used below are created in initializeMainPanel, so they must exist
		// before the title and route information are set here.
		super(f, showImediately);
		parentFrame = f;
		this.processListener = processListener;
		this.routes = routes;

		setTitle(res.getString("titleGenerate_Put_Up"));

		// Fills the selected routes text, the delivery and production dates, the deadline and the
		// skip departments checkbox from the route list.
		GeneratePutUpDocumentsManager.fillRouteInformation(ProxyAppServer.getInstance(), routes, txtSelectedRoutes, res, dfDeliveryDate,
				dfProductionDate, txtDeadline, txtRedisplayDeliveryDate, txtRedisplayProductionDate, cbSkipDepartments);

		// Each module lookup below runs in its own try block, so one failing lookup leaves its
		// flag false and does not stop the others.
		try {
			hasExtRouteOptimizing = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"EXTROUTEOPTIMIZING");
		} catch (Exception e) {
			hasExtRouteOptimizing = false;
			ExceptionHandler.handle(e);
		}

		usePointOfSale = false;
		try {
			usePointOfSale = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"POINTOFSALE");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		try {
			hasAutoReplaceDifference = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"AUTOREPLACEDIFFERENCE");
		} catch (Exception e) {
			hasAutoReplaceDifference = false;
			ExceptionHandler.handle(e);

		}
		
		// The value is sent to the server with every generation request from doGenerate.
		try {
			ssRestrictGeneratePN = ProxyAppServer.getInstance().getIntegerSettingValue("RESTRICTGENERATEPN");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		try {
			hasLoadOptimizer = ProxyAppServer.getInstance()
					.hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "LOADOPTIMIZER");
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}

		try {
			hasBagTags = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BAGTAGS");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		try {
			hasCustomerPackingNote = ProxyAppServer.getInstance()
					.hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CUSTOMERPACKINGNOTE");
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		// The returned name is ignored; the same name is used later as the print configuration key
		// for reports.
		getDialogName();
	}

	/**
	 * Printing runs on a separate daemon thread, so the progress dialog's finish callback returns
	 * at once instead of waiting for every report.
	 */
	private void processFinish(ArrayList allnotes, ArrayList generatednotes, ArrayList routes, String minPackingDep, String maxPackingDep) {
		new MyPrintThread(allnotes, generatednotes, routes, minPackingDep, maxPackingDep).start();
	}

	// --------------------------------------------------------------------
	private void printPackingNoteReport(ArrayList notes, Language language) throws Exception {

		// The wiper sticker checkbox exists for every company but is only shown and preselected
		// for BNL and BDE, so only those companies use it here.
		boolean printStickers = false;
		if (isBNL || isBDE) {
			printStickers = cbPrintWiperStickers.isSelected();
		}

		// Replaces the packing note list with BagTag objects loaded from the server for the same
		// note IDs, so the loop further down must cast to BagTag in this case.
		if (isLLG && hasBagTags) {

			ArrayList pnID = new ArrayList(notes.size());
			for (int i = 0; i < notes.size(); i++) {
				pnID.add(((PackingNoteVO) notes.get(i)).getID());
			}

			notes = ProxyAppServer.getInstance().getDeliveryMgr().getBagTagsForPackingNotes(pnID, true);
		}

		ReportEngineNew ren;
		ren = new ReportEngineNew("Packingnote.rpt");
		ArrayList parameters = new ArrayList();
		ReportParam rp = null;

		ArrayList wiperNotes = new ArrayList();
		Iterator it = notes.iterator();
		boolean atLeastOne = false;
		PackingNoteVO pnVO = null;

		if (isLLG && hasBagTags) {

			// prepare data for bagtags
			BagTag bt = null;
			// The position restarts at 1 whenever the delivery point differs from the previous
			// tag's. Extra bags get 0 and do not consume a position. Example: point A normal,
			// extra, normal gives 1, 0, 2, and a following point B normal gives 1. The counter
			// only compares neighbouring tags, so an order of A, B, A starts the second A again at
			// 1.
			long prevDeliveryPointID = -1;
			int pos = 0;

			while (it.hasNext()) {

				atLeastOne = true;
				bt = (BagTag) it.next();

				if (prevDeliveryPointID != bt.getPackingNote().getDeliveryPoint().getID()) {
					// new delivery point
					prevDeliveryPointID = bt.getPackingNote().getDeliveryPoint().getID();
					pos = 1;
				}

				rp = new ReportParam(bt.getPackingNote().getNoteNumber());
				parameters.add(rp);

				rp.setNumber1Value(bt.isExtraBag() ? 0 : pos++);
				rp.setNumber2Value(bt.getPriority());
				rp.setStringValue(bt.getPrimaryID());
				rp.setStringValue2(bt.isExtraBag() ? "Y" : "N");
			}

		} else {

			// The helper returns two items: index 0 maps each department ID to its note total, and
			// index 1 is the list of notes carrying their sequence within that department.
			ArrayList objects = DeliveryVariationsChildTable.calculateSequencePerDepartment(notes);

			@SuppressWarnings("unchecked")
			HashMap<Long, Integer> noteTotalPerDepartment = (HashMap<Long, Integer>) objects.get(0);

			@SuppressWarnings("unchecked")
			ArrayList notesVO = (ArrayList) objects.get(1);
			it = notesVO.iterator();

			while (it.hasNext()) {

				pnVO = (PackingNoteVO) it.next();
				// Only notes with put-up per customer pass. When the customer packing note module
				// is on, a note must also have origin 14 or a negative bulk packing note ID.
				if (pnVO.getPutUpReportPerCustomer() > 0
						&& (!hasCustomerPackingNote || pnVO.getOrigin() == 14 || pnVO.getBulkPackingNoteID() < 0)) {

					boolean notOnlyBulkLines = ProxyAppServer.getInstance().getDeliveryMgr().hasAnyLinesNotBulk(pnVO.getID());
					// A note with no bulk put-up delivery notes always passes. A note with some
					// passes only if the server reports at least one non-bulk line, so notes made
					// only of bulk lines are left out.
					if ((pnVO.getDelnoteForBulkputupItems() > 0 && notOnlyBulkLines)
							|| (pnVO.getDelnoteForBulkputupItems() == 0)) {
						boolean isWiper = false;
						if (printStickers) {

							try {
								// If the wiper check fails, the failure is only logged and the
								// note is printed as an ordinary packing note.
								isWiper = ProxyAppServer.getInstance().getDeliveryMgr().packingNoteContainsWiperBox(pnVO.getID());
							} catch (Exception ex) {
								ExceptionHandler.handleWithLogOnly(ex, "");
								isWiper = false;
							}
						}

						// A wiper note is kept by ID once for sticker printing and gets no row in
						// the packing note report.
						if (isWiper) {
							if (!wiperNotes.contains(pnVO.getID())) {
								wiperNotes.add(pnVO.getID());
							}
						} else {
							atLeastOne = true;
							rp = new ReportParam(pnVO.getNoteNumber());
							rp.setNumber1Value(pnVO.getSequence());
							// Number2 is the total for the note's department from the map, and
							// number1 is the note's sequence within that department.
							rp.setNumber2Value(noteTotalPerDepartment.get(pnVO.getDepartmentID()));
							parameters.add(rp);
						}
					}
				}
			}

			// Wiper stickers for the collected notes are printed before the packing note report.
			if (wiperNotes != null && wiperNotes.size() > 0) {
				PrintWiperSticker pws = new PrintWiperSticker();
				pws.printStickers(wiperNotes, true);
			}

			// These two parameters are set only for ordinary notes and not in the bag tag branch.
			ren.setParameter("{?REPRINT}", "false");
			ren.setParameter("{?PARAM_EXCLUDEBULKPUTUP}", "true");
		}

		ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));

		// The rows are stored on the server under a report run ID that the report reads. Nothing
		// is printed when no row qualified or when printing is deferred.
		if (atLeastOne && isPrintAllowed()) {
			long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
			ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
			parameters.clear();
			Workstation ws = ABSSettings.getWorkstationSettings();
			PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(), 0, getDialogName(), true, ren.getNoOfCopies(),
					ws);
		}
	}

	// --------------------------------------------------------------------
	private void printOptimizedLoadPackingDocReport(ArrayList notes, Language language) throws Exception {
		boolean printStickers = false;
		if (isBNL || isBDE) {
			printStickers = cbPrintWiperStickers.isSelected();
		}

		ReportEngineNew ren;
		ren = new ReportEngineNew("OptimizedLoadPackingDoc.rpt");
		ArrayList parameters = new ArrayList();
		ReportParam rp = null;

		ArrayList wiperNotes = new ArrayList();
		Iterator it = notes.iterator();
		boolean atLeastOne = false;
		PackingNoteVO pnVO = null;

		while (it.hasNext()) {
			// extractVO turns each list element into a PackingNoteVO before the flags are read.
			pnVO = (PackingNoteVO) PackingNoteVO.extractVO(it.next());
			if (pnVO.getPutUpReportPerCustomer() > 0) {
				boolean notOnlyBulkLines = ProxyAppServer.getInstance().getDeliveryMgr().hasAnyLinesNotBulk(pnVO.getID());
				if ((pnVO.getDelnoteForBulkputupItems() > 0 && notOnlyBulkLines) || (pnVO.getDelnoteForBulkputupItems() == 0)) {
					boolean isWiper = false;
					if (printStickers) {

						try {
							isWiper = ProxyAppServer.getInstance().getDeliveryMgr().packingNoteContainsWiperBox(pnVO.getID());
						} catch (Exception ex) {
							ExceptionHandler.handleWithLogOnly(ex, "");
							isWiper = false;
						}
					}

					if (isWiper) {
						if (!wiperNotes.contains(pnVO.getID())) {
							wiperNotes.add(pnVO.getID());
						}
					} else {
						atLeastOne = true;
						rp = new ReportParam(pnVO.getNoteNumber());
						parameters.add(rp);
					}
				}
			}
		}

		if (wiperNotes != null && wiperNotes.size() > 0) {
			PrintWiperSticker pws = new PrintWiperSticker();
			pws.printStickers(wiperNotes, true);
		}

		ren.setParameter("{?REPRINT}", "false");
		ren.setParameter("{?PARAM_EXCLUDEBULKPUTUP}", "true");
		ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
		if (atLeastOne && isPrintAllowed()) {
			long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
			ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
			parameters.clear();
			Workstation ws = ABSSettings.getWorkstationSettings();
			PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(), 0, getDialogName(), true, ren.getNoOfCopies(),
					ws);
		}
	}

	// --------------------------------------------------------------------
	private void processFinish2(ArrayList allNotes, ArrayList generatedNotes, ArrayList routes, String minPackingDep, String maxPackingDep) {
		try {

			Language language = null;

			boolean allowPrint = isPrintAllowed();

			// Automatic replacement for the routes runs first, before any document is printed.
			if (hasAutoReplaceDifference) {
				ProxyAppServer.getInstance().getDeliveryMgr().automaticReplacementUnitex(routes);
			}

			if (!hasExtRouteOptimizing) {

				// With no generated notes the method returns here, so washroom reports, packer
				// reports and finalizing are skipped as well.
				if (generatedNotes == null || generatedNotes.isEmpty())
					return;

				ArrayList parameters = new ArrayList();
				ReportParam rp = null;
				ReportEngineNew ren = new ReportEngineNew("MatDeliveryNote.rpt");

				// The current language is used when it translates descriptions, otherwise the
				// plant language; in both cases the language is then reloaded from the server by
				// its ID.
				if (ABSSettings.getCurrentLanguage().isTranslateDescription()) {
					language = ABSSettings.getCurrentLanguage();
				} else {
					language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
				}
				language = (Language) (Object) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);

				// Packing notes or optimized load documents are printed before the delivery note
				// report.
				preparePackingNotesListForPrint(generatedNotes, language);

				parameters = new ArrayList();

				boolean atLeastOne = false;

				PackingNoteVO pnVO = null;
				Iterator it = generatedNotes.iterator();
				String languageCode = "";
				while (it.hasNext()) {
					pnVO = (PackingNoteVO) PackingNoteVO.extractVO(it.next());
					// Only notes with put-up per customer and at least one bulk put-up delivery
					// note pass, together with the same customer packing note check used for
					// packing notes.
					if ((pnVO.getPutUpReportPerCustomer() > 0 && pnVO.getDelnoteForBulkputupItems() > 0)
							&& (!hasCustomerPackingNote || pnVO.getOrigin() == 14 || pnVO.getBulkPackingNoteID() < 0)) {

						if (pnVO.isTranslateDescription())
							languageCode = pnVO.getCode();
						else
							languageCode = language.getCode();

						atLeastOne = true;
						// Adds one row per bulk put-up delivery note, numbered from 0. Example: a
						// count of 3 gives rows 0, then 1 and 2 from the loop for k = 2 and 3.
						rp = new ReportParam(pnVO.getNoteNumber(), 0, languageCode);
						parameters.add(rp);

						for (int k = 2; k <= pnVO.getDelnoteForBulkputupItems(); k++) {
							rp = new ReportParam(pnVO.getNoteNumber(), k - 1, languageCode);
							parameters.add(rp);
						}
					}
				}

				if (atLeastOne) {
					String lang2 = null;
					// With exactly one generated note, the report language is that note's language
					// code; otherwise the plant or user language code is used.
					if (generatedNotes.size() == 1) {
						lang2 = languageCode;
					}

					if (lang2 == null) {
						lang2 = language.getCode();
					}

					long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
					ren.setParameter("{?PARAM_REPRINT}", "false");
					ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
					ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(lang2));
					parameters.clear();
					// The delivery note report always goes to preview, and this step does not
					// check allowPrint.
					PrintingEngineManager.getInstance().printPreview(ren);
				}

				// Defaults to Kg when the WEIGHTUNIT setting cannot be read.
				String weightUnit = "Kg";

				try {
					weightUnit = ProxyAppServer.getInstance().getStringSettingValue("WEIGHTUNIT");
				} catch (Exception e) {
					ExceptionHandler.handleWithLogOnly(e, "");
				}

				// ---Route-------------------------------------------------

				atLeastOne = false;
				// The per route bulk put-up report walks allNotes, every note of the routes, and
				// not just the notes generated in this run.
				ren = new ReportEngineNew("Bulkputup.rpt");
				parameters = new ArrayList();
				rp = null;
				it = allNotes.iterator();

				while (it.hasNext()) {
					pnVO = (PackingNoteVO) PackingNoteVO.extractVO(it.next());
					if (pnVO.isPutUpReportPerRoute()) {
						rp = new ReportParam(pnVO.getNoteNumber());
						parameters.add(rp);
						atLeastOne = true;
					}
				}

				ren.setParameter("{?PARAM_PERDEPOT}", "false");
				ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
				ren.setParameter("{?PARAM_PLANT}", ABSSettings.getCurrentBusinessUnit().getPlant().getName());
				ren.setParameter("{?PARAM_WEIGHT_UNIT}", String.valueOf(weightUnit));

				if (atLeastOne && allowPrint) {
					long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
					ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
					parameters.clear();

					// If the workstation has a RouteStatusControl print configuration for this
					// report, it prints directly; otherwise it opens a preview.
					if (PrintingEngineManager.getInstance().hasPrintConfiguration("RouteStatusControl", "Bulkputup.rpt",
							ABSSettings.getWorkstationSettings()) != null) {
						PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(), 0, "RouteStatusControl", true, 0,
								ABSSettings.getWorkstationSettings());
					} else {
						PrintingEngineManager.getInstance().printPreview(ren);
					}
				}

				// ------Depot--------------------------------------------

				atLeastOne = false;
				// Same report again, now for notes flagged per depot and with PARAM_PERDEPOT set
				// to true.
				ren = new ReportEngineNew("Bulkputup.rpt");
				parameters = new ArrayList();
				rp = null;
				it = allNotes.iterator();

				while (it.hasNext()) {
					pnVO = (PackingNoteVO) PackingNoteVO.extractVO(it.next());
					if (pnVO.isPutUpReportPerDepot()) {
						rp = new ReportParam(pnVO.getNoteNumber());
						parameters.add(rp);
						atLeastOne = true;
					}
				}

				ren.setParameter("{?PARAM_PERDEPOT}", "true");
				ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
				ren.setParameter("{?PARAM_PLANT}", ABSSettings.getCurrentBusinessUnit().getPlant().getName());
				ren.setParameter("{?PARAM_WEIGHT_UNIT}", String.valueOf(weightUnit));

				if (atLeastOne && allowPrint) {
					long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
					ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
					parameters.clear();
					if (PrintingEngineManager.getInstance().hasPrintConfiguration("RouteStatusControl", "Bulkputup.rpt",
							ABSSettings.getWorkstationSettings()) != null) {
						PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(), 0, "RouteStatusControl", true, 0,
								ABSSettings.getWorkstationSettings());
					} else {
						PrintingEngineManager.getInstance().printPreview(ren);
					}
				}

				// ---Route stop--------------------------------------------

				ren = new ReportEngineNew("RouteStopPutUpList.rpt");
				atLeastOne = false;
				parameters = new ArrayList();
				rp = null;
				it = routes.iterator();
				RouteControl rc = null;

				while (it.hasNext()) {
					rc = (RouteControl) it.next();
					// Adds one row per route control whose route has put-up per route stop set to
					// a nonzero value.
					if (rc.getRoute().getPutUpReportPerRouteStop() != 0) {
						rp = new ReportParam(rc.getID());
						parameters.add(rp);
						atLeastOne = true;
					}
				}

				ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));

				// rc still holds the last route control from the loop, so the split per packing
				// department flag comes from that route alone.
				Route r = rc.getRoute();
				ren.setParameter("{?PARAM_SPLIT_PACK_DEPT}", String.valueOf(r.isSplitPerPackingDept()));
				ren.setParameter("{?PARAM_MIN_PACK_DEPT}", String.valueOf(minPackingDep));
				ren.setParameter("{?PARAM_MAX_PACK_DEPT}", String.valueOf(maxPackingDep));
				if (atLeastOne && allowPrint) {
					long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
					ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
					parameters.clear();
					if (PrintingEngineManager.getInstance().hasPrintConfiguration("RouteStatusControl", "RouteStopPutUpList.rpt",
							ABSSettings.getWorkstationSettings()) != null) {
						PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(), 0, "RouteStatusControl", true, 0,
								ABSSettings.getWorkstationSettings());
					} else {
						PrintingEngineManager.getInstance().printPreview(ren);
					}


					// BNL in business unit 171 gets two more route stop reports, reusing the same
					// report run ID and therefore the same rows.
					boolean printAdditionalRpt = isBNL && ABSSettings.getCurrentBusinessUnit().getCode().equals("171");

					if (printAdditionalRpt) {
						ren = new ReportEngineNew("RouteStopPutUpListPackDpt.rpt");
						ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
						ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
						PrintingEngineManager.getInstance().printPreview(ren);

						ren = new ReportEngineNew("RouteStopPutUpListFinMeth.rpt");
						ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
						ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
						PrintingEngineManager.getInstance().printPreview(ren);
					}
				}

				// ---Sortierliste--------------------------------------------
				String compShortName = "";
				compShortName = ProxyAppServer.getInstance().getConfigurationMgr().getCompanyShortName();
				if (compShortName == null) {
					compShortName = "";
				}
				// For PCO, the sorting list covers every route control and goes to print(), which
				// does not check allowPrint.
				if (!routes.isEmpty() && CustomerCode.PCO.getCode().equalsIgnoreCase(compShortName)) {
					ren = new ReportEngineNew("SortingList.rpt");
					atLeastOne = false;
					parameters = new ArrayList();
					it = routes.iterator();
					while (it.hasNext()) {
						rc = (RouteControl) it.next();
						rp = new ReportParam(rc.getID());
						parameters.add(rp);
						atLeastOne = true;
					}
					if (atLeastOne) {
						long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
						ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
						parameters.clear();
						PrintingEngineManager.getInstance().print(ren, PrintInvoiceReportNew.PRINT);
					}
				}
			}

			// Washroom reports run even under external route optimizing; packer reports get only
			// the notes generated in this run.
			printWashRoomReports();

			printPackerReports(generatedNotes);

			if (cbFinalizeDelNotes.isSelected()) {

				// Finalizing processes allNotes on the server with the main progress dialog's
				// callback, then starts PNThread on the same notes.
				ProxyAppServer.getInstance().getDeliveryMgr().processDeliveryNotes(progressDlg.getCallbackObject(), allNotes,
						ABSSettings.getCurrentBusinessUnit().getPlant(), false, null);

				PNThread pnthread = new PNThread(allNotes);
				pnthread.start();

				if (allNotes != null && allNotes.size() > 0) {

					Iterator it = allNotes.iterator();
					PackingNoteVO pnVO = null;
					PackingNote pn = null;
					ArrayList notes = new ArrayList();
					while (it.hasNext()) {

						pnVO = (PackingNoteVO) PackingNoteVO.extractVO(it.next());

						pn = null;
						try {
							// A note that cannot be loaded is skipped after its stack trace is
							// printed.
							pn = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(pnVO.getID());
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (pn != null) {

							// A note is sent for delivery note printing only when its customer
							// does not suppress delivery notes, the workstation's
							// DelNotePrintAndProcessing is 1, and printing is allowed.
							if (!pn.getCustomer().isSuppressPrintDelNote()
									&& ABSSettings.getWorkstationSettings().getDelNotePrintAndProcessing() == 1
									&& isPrintAllowed()) {
								notes.add(pn);
							}
						}
					}

					if (notes != null && notes.size() > 0) {
						PrintDeliveryNoteReport pdr = new PrintDeliveryNoteReport(getDialogName(), 1);
						pdr.printDeliveryNotes(null, notes);
					}
				}

				// Every route control gets packing status 4 and is saved without a timestamp
				// check; each save has its own handler, so one failure does not stop the rest.
				Iterator itRC = routes.iterator();
				RouteControl rc = null;
				while (itRC.hasNext()) {
					rc = (RouteControl) itRC.next();
					rc.setPackingstatus(4);
					try {
						ProxyAppServer.getInstance().getBillingMgr().updateRouteControlNoTimeStampCheck(rc);

					} catch (Exception ex) {
						ExceptionHandler.handle(ex);
					}
				}
			}

		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

	}

	/**
	 * With the load optimizer module, notes flagged for the old report are printed first as
	 * packing notes and the rest as optimized load documents. Without the module, every note goes
	 * to the packing note report.
	 */
	private void preparePackingNotesListForPrint(ArrayList packNotes, Language language) throws Exception {
		Iterator it = packNotes.iterator();
		PackingNoteVO pnVO = null;
		ArrayList packingNoteReportList = new ArrayList();
		ArrayList OptimizedLoadDocReportList = new ArrayList();
		if (hasLoadOptimizer) {
			while (it.hasNext()) {
				pnVO = null;
				pnVO = (PackingNoteVO) PackingNoteVO.extractVO(it.next());
				if (pnVO.isUseOldPackingNoteReport())
					packingNoteReportList.add(pnVO);
				else
					OptimizedLoadDocReportList.add(pnVO);
			}

			if (packingNoteReportList.size() > 0) {
				printPackingNoteForReport(packingNoteReportList, false, language);
			}

			if (OptimizedLoadDocReportList.size() > 0) {
				printPackingNoteForReport(OptimizedLoadDocReportList, true, language);
			}

		} else
			printPackingNoteForReport(packNotes, false, language);
	}

	/**
	 * With transport labels in advance, each note is printed alone in a one-element list so that
	 * its container stickers come right after it. Otherwise the whole list is printed in one
	 * report.
	 */
	private void printPackingNoteForReport(ArrayList generatedNotes, boolean useLoadOptimizerDoc, Language language) throws Exception {
		if (hasPrintTransportLabelsInAdv) {

			PackingNoteVO pnVO = null;
			Iterator it = generatedNotes.iterator();
			ArrayList dummyList = new ArrayList();

			while (it.hasNext()) {
				// The same list object is reused and cleared each time, so it must not be kept
				// after a print call.
				dummyList.clear();
				pnVO = (PackingNoteVO) PackingNoteVO.extractVO(it.next());
				dummyList.add(pnVO);

				// With bag tags on LLG, the packing note report is always used, whatever the load
				// optimizer split chose.
				if (!useLoadOptimizerDoc || (isLLG && hasBagTags)) // for BagTags get always printPackingNoteReport()
					printPackingNoteReport(dummyList, language);
				else
					printOptimizedLoadPackingDocReport(dummyList, language);

				// The full PackingNote is loaded to reach its distribution point and route, which
				// the VO does not supply here.
				PackingNote pn = (PackingNote) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(pnVO.getID(), PackingNote.class);
				// In case distribution point do not exists or
				// NoOfTransportLabels of it is 0 no 'container stickers in advance' should be
				// printed
				if (pn.getDistributionPoint() != null && pn.getDistributionPoint().getNoOfTransportLabels() > 0
						&& pn.getRoute().isPrintTransportLabels() && isPrintAllowed()) {
					PrintContainerStickersForm.printContainerStickerInAdvance(true, pn.getDistributionPoint().getNoOfTransportLabels(),
							pn.getID(), language, getDialogName());
				}
			}
		} else {
			if (!useLoadOptimizerDoc || (isLLG && hasBagTags)) { // for BagTags get always printPackingNoteReport()
				printPackingNoteReport(generatedNotes, language);
			} else
				printOptimizedLoadPackingDocReport(generatedNotes, language);

		}

	}

	/**
	 * Asks the server which of the generated notes need packer reports, then groups the note IDs
	 * by the route's bundle tag flags. Notes whose route flags flat bundle tags get the linen and
	 * loose linen packer reports, and notes whose route flags garment tags get the garment packer
	 * report. A note can be in both groups.
	 */
	private void printPackerReports(ArrayList notes) {

		// If hasPacker is not activated or notes is null, nothing to print
		if (hasPacker && notes != null && notes.size() != 0 && isPrintAllowed()) {

			ArrayList packingNotes = null;

			try {
				packingNotes = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNotesForPrintingPackers(notes);
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}

			// A failed or empty server lookup leaves packingNotes null, and nothing is printed.
			if (packingNotes == null)
				return;

			PackingNote pn = null;
			Iterator it = packingNotes.iterator();
			ArrayList flatwRoutes = new ArrayList();
			ArrayList garmRoutes = new ArrayList();
			boolean fOk = false;
			boolean gOk = false;

			while (it.hasNext()) {

				pn = (PackingNote) it.next();

				fOk = (pn.getRoute().getBundleTagsFlatw() != 0);
				gOk = (pn.getRoute().getBundleTagsGarm() != 0);

				if (fOk)
					flatwRoutes.add(pn.getID());

				if (gOk)
					garmRoutes.add(pn.getID());
			}

			if (flatwRoutes != null && flatwRoutes.size() > 0) {
				printPackerReport(flatwRoutes, true, false, false);
				printPackerReport(flatwRoutes, false, false, true);

			}

			if (garmRoutes != null && garmRoutes.size() > 0) {
				printPackerReport(garmRoutes, false, true, false);
			}

		}

	}

	/**
	 * Prints one packer report for the given packing note IDs. The report file comes from the
	 * three flags: if several are true, the later check wins (garment over loose linen over
	 * linen), and if none is true nothing is printed.
	 */
	private void printPackerReport(ArrayList packingNoteIds, boolean linnenPacker, boolean garmentPacker, boolean looseLinnenPacker) {
		try {

			String path = "";
			try {
				path = ProxyAppServer.getInstance().getStringSettingValue("REPORT_PATH");
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}

			// read COMPANYCODE
			String companyCode = " "; // Abfpllen does not know what to do with null
			try {
				companyCode = ProxyAppServer.getInstance().getStringSettingValue("COMPANYCODE");
			} catch (Exception e) {
				ExceptionHandler.handle(e);
				companyCode = " "; // Abfpllen does not know what to do with null
			}

			String rptFileName = null;

			if (linnenPacker)
				rptFileName = "PackerLinen.rpt";

			if (looseLinnenPacker)
				rptFileName = "PackerLooseLinen.rpt";

			if (garmentPacker)
				rptFileName = "PackerGarmentLinen.rpt";

			if (rptFileName == null)
				return;

			ReportEngineNew ren = new ReportEngineNew(rptFileName);

			Language language = null;

			if (ABSSettings.getCurrentLanguage().isTranslateDescription()) {
				language = ABSSettings.getCurrentLanguage();
			} else {
				language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
			}
			language = (Language) (Object) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);

			ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
			ren.setParameter("{?PARAM_COMPANYCODE}", companyCode);
			ren.setParameter("{?PARAM_LINENPACKER}", String.valueOf(linnenPacker));
			ren.setParameter("{?PARAM_GARMENTPACKER}", String.valueOf(garmentPacker));
			ren.setParameter("{?PARAM_LOOSELINENPACKER}", String.valueOf(looseLinnenPacker));

			ArrayList parameters = new ArrayList();
			ReportParam rp = null;

			for (int i = 0; i < packingNoteIds.size(); i++) {
				// The IDs must be Long objects, as collected in printPackerReports.
				rp = new ReportParam(((Long) packingNoteIds.get(i)).longValue());
				parameters.add(rp);
			}

			long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
			ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));

			Workstation ws = ABSSettings.getWorkstationSettings();
			PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(), 0, getDialogName(), true, ren.getNoOfCopies(),
					ws);
		}

		catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}

	}

	// ***************************************
	private void printWashRoomReports() {

		boolean allowPrint = isPrintAllowed();

		if (hasWashRoom) {

			linkOrdersToRouteControl();

			if (cbPrintMountingOrder.isSelected() && allowPrint)
				printMountingOrDismountingOrders(false);

			if (cbPrintDismountingOrder.isSelected() && allowPrint)
				printMountingOrDismountingOrders(true);

			if (cbPrintSalesNotes.isSelected() && allowPrint)
				printSalesNotes();

			if (cbPrintTruckLoad.isSelected() && allowPrint)
				generateAndPrintTruckLoadList();
		}

	}

	// ***************************************
	private void linkOrdersToRouteControl() {

		// Nothing is linked when there are no route controls.
		if (routes == null || routes.size() == 0)
			return;

		try {
			try {

				progressDlg4 = new JGenerationProgress(res.getString("titleLinkOrders"), false, true, true);
				progressDlg4.setSize(600, 300);
				progressDlg4.setVisible(true);

				// The callback name includes this form's hash code, so progress callbacks from
				// different forms stay apart.
				CallbackObject callbackObj = new CallbackObject("" + "progressDlg4" + hashCode());
				progressDlg4.setCallbackObject(callbackObj);

				CallbackThread callbackThread = new CallbackThread(progressDlg4, callbackObj);
				callbackThread.start();

				ProxyAppServer.getInstance().getDeliveryMgr().linkOrdersToRouteStatusControl(progressDlg4.getCallbackObject(), getIds(),
						ABSSettings.getCurrentOpenedForm());

			}

			catch (ProcessCancelledException pce) {

				// On cancel, the dialog is ended; if ending fails, it is disposed instead.
				try {
					progressDlg4.endProcess();
				} catch (Exception e) {
					if (progressDlg4 != null)
						progressDlg4.dispose();
				}

			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}

		} finally {

		}
	}

	// ---------------------------------------------------------------------
	private boolean validField() {

		fromPlantDept = (PlantDepartment) cmbFromPlantDepartment.getSelectedItem();
		if (fromPlantDept == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgFrom_packing"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			cmbFromPlantDepartment.requestFocus(true);
			return false;
		}

		toPlantDept = (PlantDepartment) cmbToPlantDepartment.getSelectedItem();
		if ((PlantDepartment) cmbToPlantDepartment.getSelectedItem() == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgTo_packing_department"), res.getString("msgError"),
					JOptionPane.ERROR_MESSAGE);
			cmbToPlantDepartment.requestFocus(true);
			return false;
		}
		return true;
	}

	// --------------------------------------------------------------------
	private void doGenerate(Date deliveryDate, ArrayList routes, PlantDepartment fromPlantDept, PlantDepartment toPlantDept,
			Date productionDate, Time deadline, boolean skipDepartments, boolean genPrePackingNotes) throws Exception {

		boolean generatePrePackingNotes = showCbGeneratePrePackingNotes ? genPrePackingNotes : false;

		ProxyAppServer.getInstance().getDeliveryMgr().generatePackingNotes(progressDlg.getCallbackObject(),
				ABSSettings.getCurrentBusinessUnit().getPlant().getID(), ABSSettings.getCurrentBusinessUnit().getID(),
				ABSUtil.fromDateToLong(deliveryDate), routes, fromPlantDept.getCode(), toPlantDept.getCode(),
				ABSUtil.fromDateToLong(productionDate), ABSUtil.fromTimeToLong(deadline), skipDepartments, "RouteStatusControl",
				ssRestrictGeneratePN, generatePrePackingNotes);
	}

	// --------------------------------------------------------------------
	private void printMountingOrDismountingOrders(boolean dismounting) {

		if (routes == null || routes.size() == 0)
			return;

		try {

			ArrayList mountingOrderIds = ProxyAppServer.getInstance().getGarmentMgr().getAllOrdersToPrintForRouteStatusControls(getIds(),
					dismounting ? 11 : 10);

			if (mountingOrderIds == null || mountingOrderIds.size() == 0)
				return;

			MountingOrdersStatusControlTable.actionPrintMountingDismountingOrderReport(mountingOrderIds, dismounting);

		} catch (Exception ex) {

			ExceptionHandler.handle(ex);

		}
	}

	// --------------------------------------------------------------------
	private ArrayList getIds() {
		return getIds(true);
	}

	// --------------------------------------------------------------------
	private ArrayList getIds(boolean all) {

		ArrayList ids = new ArrayList();

		if (routes != null && routes.size() > 0) {

			Iterator it = routes.iterator();
			while (it.hasNext()) {
				RouteControl rc = (RouteControl) it.next();
				if (all || rc.getRoute().isPrintPickListRSC())
					ids.add(rc.getID());
			}
		}

		return ids;
	}

	// --------------------------------------------------------------------
	public void printSalesNotes(ArrayList salesNoteIds) {
		if (salesNoteIds == null || salesNoteIds.size() == 0)
			return;

		try {

			String path = "";
			try {
				path = ProxyAppServer.getInstance().getStringSettingValue("REPORT_PATH");
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}

			ReportEngineNew ren = null;

			if (hasModuleTrade())
				ren = new ReportEngineNew("SalesOrder.rpt");
			else
				ren = new ReportEngineNew("SalesNote.rpt");
			Language language = null;
			if (ABSSettings.getCurrentLanguage().isTranslateDescription()) {
				language = ABSSettings.getCurrentLanguage();
			} else {
				language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
			}
			language = (Language) (Object) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);

			ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
			ren.setParameter("{?PARAM_PLANT}", ABSSettings.getCurrentBusinessUnit().getPlant().getName());

			ArrayList parameters = new ArrayList();
			ReportParam rp = null;
			for (int i = 0; i < salesNoteIds.size(); i++) {
				rp = new ReportParam(((Long) salesNoteIds.get(i)).longValue());
				parameters.add(rp);
			}
			long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
			ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));

			Workstation ws = ABSSettings.getWorkstationSettings();
			PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(), 0, getDialogName(), true, ren.getNoOfCopies(),
					ws);

		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
	}

	// --------------------------------------------------------------------
	private void printSalesNotes() {

		if (routes == null || routes.size() == 0)
			return;

		try {

			ArrayList salesNoteIds = ProxyAppServer.getInstance().getGarmentMgr().getAllOrdersToPrintForRouteStatusControls(getIds(),
					6);

			if (salesNoteIds == null || salesNoteIds.size() == 0)
				return;

			printSalesNotes(salesNoteIds);

		} catch (Exception ex) {

			ExceptionHandler.handle(ex);

		}

	}

	/**
	 * Generates truck load pick lists on the server for the route controls flagged to print pick
	 * lists, then prints them. If no route control is flagged, the progress dialog is closed and
	 * nothing is generated.
	 */
	private void generateAndPrintTruckLoadList() {
		if (routes == null || routes.size() == 0)
			return;

		ArrayList routeControlIDs = null;
		ArrayList pickLists = null;
		try {

			progressDlg3 = new JGenerationProgress(res.getString("titleTruckLoadList"), false, true, true);
			progressDlg3.setSize(600, 300);
			progressDlg3.setVisible(true);

			CallbackObject callbackObj = new CallbackObject("" + "progressDlg3" + hashCode());
			progressDlg3.setCallbackObject(callbackObj);

			CallbackThread callbackThread = new CallbackThread(progressDlg3, callbackObj);
			callbackThread.start();

			routeControlIDs = getIds(false);
			if (routeControlIDs != null && routeControlIDs.size() > 0) {
				pickLists = ProxyAppServer.getInstance().getGarmentMgr().generateTruckLoadFromRouteStatusControl(progressDlg3.getCallbackObject(),
						routeControlIDs);
			} else
				closeGenerationProgress(progressDlg3);
		}

		catch (ProcessCancelledException pce) {
			closeGenerationProgress(progressDlg3);
			return;
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			return;
		} finally {
			// The finally block prints only when pickLists was filled, so a cancel or error from
			// the generation call leaves it null and prints nothing.
			if (progressDlg3 != null && pickLists != null && pickLists.size() > 0 && isPrintAllowed())
				printTruckLoadReport(pickLists);
		}
	}

	public void closeGenerationProgress(JGenerationProgress progressDlg) {
		// A null dialog makes endProcess throw; that exception is caught, and the null check stops
		// dispose from failing as well.
		try {
			progressDlg.endProcess();
		} catch (Exception e) {
			if (progressDlg != null)
				progressDlg.dispose();
		}
	}

	public void printTruckLoadReport(ArrayList pickLists) {

		if (pickLists == null || pickLists.size() == 0)
			return;

		try {

			String path = "";
			try {
				path = ProxyAppServer.getInstance().getStringSettingValue("REPORT_PATH");
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}

			try {
				// The show-area parameter is "True" only when USESTOCKROOMLOCATIONAREA equals 1;
				// any read failure gives "False".
				paramShowArea = ProxyAppServer.getInstance().getIntegerSettingValue("USESTOCKROOMLOCATIONAREA") == 1 ? "True" : "False";
			} catch (Exception ex) {
				paramShowArea = "False";
			}

			ReportEngineNew ren = null;
			ren = new ReportEngineNew("UniqueTruckLoadList.rpt");

			Language language = null;
			if (ABSSettings.getCurrentLanguage().isTranslateDescription()) {
				language = ABSSettings.getCurrentLanguage();
			} else {
				language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
			}
			language = (Language) (Object) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);

			ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));
			ren.setParameter("{?PARAM_PLANT}", ABSSettings.getCurrentBusinessUnit().getPlant().getName());
			ren.setParameter("{?PARAM_SHOW_AREA}", paramShowArea);

			ArrayList parameters = new ArrayList();
			ReportParam rp = null;
			for (int i = 0; i < pickLists.size(); i++) {
				PickList pickList = (PickList) pickLists.get(i);
				// Each row holds the pick list's route control ID and its pick list ID, and a pick
				// list ID of -1 is sent as 0.
				rp = new ReportParam(pickList.getRouteControl().getID(), 0, "", pickList.getID() == -1 ? 0 : pickList.getID(), 0, 0.0,
						0, 0.0);
				parameters.add(rp);
			}
			long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
			ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));

			Workstation ws = ABSSettings.getWorkstationSettings();
			PrintingEngineManager.getInstance().doPrintConfigured(ren, ren.getReportFileName(), 0, getDialogName(), true, ren.getNoOfCopies(),
					ws);

		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
	}

	// --------------------------------------------------------------------
	/**
	 * Initializes the main panel.
	 */
	public void initializeMainPanel() throws Exception {
		// Retrieve identity from the application settings
		String dbName = "";
		try {
			dbName = ProxyAppServer.getInstance().getCompanyShortName();
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, "");
			dbName = "";
		}

		if (dbName == null) {
			dbName = "";
		}

		isBNL = CustomerCode.BNL.getCode().equalsIgnoreCase(dbName);
		isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(dbName);
		isLLG = CustomerCode.LLG.getCode().equalsIgnoreCase(dbName);

		try {
			hasWashRoom = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "WASHROOM");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			hasWashRoom = false;
		}

		try {
			hasPacker = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PACKERS");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			hasPacker = false;
		}

		hasPrintTransportLabelsInAdv = false;
		try {
			hasPrintTransportLabelsInAdv = ProxyAppServer.getInstance()
					.hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PRINTTRANSPORTLABELSINADV");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			hasPrintTransportLabelsInAdv = false;
		}

		hasLinenSmoothener = false;
		try {
			hasLinenSmoothener = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"LINENSMOOTHENER");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		hasRelatedLoanBilling = false;
		try {
			hasRelatedLoanBilling = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"RELATEDLOANBILLING");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		// cbGeneratePrePackingNotes is rendered only when Linen Smoother
		// is enabled and Related Loan Billing is not
		showCbGeneratePrePackingNotes = hasLinenSmoothener && !hasRelatedLoanBilling;

		res = ABSResourceBundle.getBundle("GeneratePackingNote_Res");

		titleProductionAt = new JABSFaddingLabel();
		titleProductionAt.setText(res.getString("titleProductionAt_Text"));

		lblSelectedRoutes = new JLabel();
		lblSelectedRoutes.setText(res.getString("lblSelectedRoutes_Text"));

		txtSelectedRoutes = new JABSRedisplayField();
		txtSelectedRoutes.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

		lblDeliveryDate = new JLabel();
		lblDeliveryDate.setText(res.getString("lblDeliveryDate_Text1"));

		dfDeliveryDate = new JABSDateField();

		txtRedisplayDeliveryDate = new JABSRedisplayDate();
		txtRedisplayDeliveryDate.setRedisplayFor(dfDeliveryDate);

		lblProductionDate = new JLabel();
		lblProductionDate.setText(res.getString("lblProductionDate_Text1"));

		dfProductionDate = new JABSDateField();

		txtRedisplayProductionDate = new JABSRedisplayDate();
		txtRedisplayProductionDate.setRedisplayFor(dfProductionDate);

		lblFromPlantDepartment = new JLabel();
		lblFromPlantDepartment.setText(res.getString("lblFromPlantDepartment_Text1"));

		cmbFromPlantDepartment = PlantDepartmentComboBox.createComboBox();
		cmbFromPlantDepartment.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbFromPlantDepartment.setNotNull(true);

		lblToPlantDepartment = new JLabel();
		lblToPlantDepartment.setText(res.getString("lblToPlantDepartment_Text"));

		cmbToPlantDepartment = PlantDepartmentComboBox.createComboBox();
		cmbToPlantDepartment.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbToPlantDepartment.setNotNull(true);
		// Connects the from and to department combos with linkFromToField so they act as one
		// range.
		linkFromToField(cmbFromPlantDepartment, cmbToPlantDepartment);

		lblDeadline = new JLabel();
		lblDeadline.setText(res.getString("lblDeadline_Text"));

		txtDeadline = new JABSTimeField();
		txtDeadline.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblDeadline.setLabelFor(txtDeadline);

		cbSkipDepartments = new JCheckBox();
		cbSkipDepartments.setText(res.getString("cbSkipDepartments_Text"));

		// Selecting cbGeneratePrePackingNotes disables and clears the printing and finalizing options
		if (showCbGeneratePrePackingNotes) {
			cbGeneratePrePackingNotes = new JCheckBox();
			cbGeneratePrePackingNotes.setText(res.getString("cbGeneratePrePackingNotes_Text"));
			cbGeneratePrePackingNotes.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Clearing the checkbox enables finalize again only if the workstation allows
					// finalizing packing notes; wiper and washroom options are touched only where
					// they exist.
					boolean enabled = !cbGeneratePrePackingNotes.isSelected();
					cbFinalizeDelNotes.setEnabled(enabled && ABSSettings.getWorkstationSettings().getFinalizingPackingNotes());
					cbFinalizeDelNotes.setSelected(false);

					if (isBNL || isBDE) {
						cbPrintWiperStickers.setSelected(false);
						cbPrintWiperStickers.setEnabled(enabled);
					}

					if (hasWashRoom) {
						cbPrintTruckLoad.setSelected(false);
						cbPrintTruckLoad.setEnabled(enabled);
						cbPrintMountingOrder.setSelected(false);
						cbPrintMountingOrder.setEnabled(enabled);
						cbPrintDismountingOrder.setSelected(false);
						cbPrintDismountingOrder.setEnabled(enabled);
						cbPrintSalesNotes.setSelected(false);
						cbPrintSalesNotes.setEnabled(enabled);
					}

				}

			});
		}

		cbFinalizeDelNotes = new JCheckBox();
		cbFinalizeDelNotes.setText(res.getString("cbFinalizeDelNotes_Text"));

		cbPrintWiperStickers = new JCheckBox();
		cbPrintWiperStickers.setText(res.getString("cbPrintWiperStickers_Text"));

		lblAction = new JLabel();
		lblAction.setText(res.getString("lblAction_text"));

		btnGroupGenerateAndPrintPutUpDocuments = new GenerateAndPrintPutUpDocumentsBtnGroup().createABSRBBtnGroup();

		if (hasWashRoom) {

			lblIncludePrintingOf = new JLabel();
			lblIncludePrintingOf.setText(res.getString("lblIncludePrinting_text"));

			cbPrintTruckLoad = new JCheckBox();
			cbPrintTruckLoad.setSelected(true);
			cbPrintTruckLoad.setText(res.getString("cbPrintTruckLoad_Text"));

			cbPrintMountingOrder = new JCheckBox();
			cbPrintMountingOrder.setSelected(true);
			cbPrintMountingOrder.setText(res.getString("cbPrintMountingOrder_Text"));

			cbPrintDismountingOrder = new JCheckBox();
			cbPrintDismountingOrder.setSelected(true);
			cbPrintDismountingOrder.setText(res.getString("cbPrintDismountingOrder_Text"));

			cbPrintSalesNotes = new JCheckBox();
			cbPrintSalesNotes.setSelected(true);
			cbPrintSalesNotes.setText(res.getString("cbPrintSalesNotes_Text"));

		}

		mainPanel = new ABSGridBagPanel();

		// Grid row counter; each call with line++ moves the next components to a new row.
		int line = 1;

		// first line
		mainPanel.addComponent(lblSelectedRoutes, line, 1);
		mainPanel.addComponent(txtSelectedRoutes, line++, 2, 2, 1);

		// second line
		mainPanel.addComponent(lblDeliveryDate, line, 1);
		mainPanel.addComponent(dfDeliveryDate, line, 2, 1, 1);
		txtRedisplayDeliveryDate.setPreferredSize(new Dimension(100, 19));
		mainPanel.addFilledComponent(txtRedisplayDeliveryDate, line++, 3, 1, 1, 2);

		// third line
		mainPanel.addFilledComponent(titleProductionAt, line++, 1, 6, 1, 2);

		// fourth line
		mainPanel.addComponent(lblFromPlantDepartment, line, 1);
		mainPanel.addComponent(cmbFromPlantDepartment, line, 2, 2, 1);
		mainPanel.addComponent(lblToPlantDepartment, line, 4, 1, 1);
		mainPanel.addComponent(cmbToPlantDepartment, line++, 5, 2, 1);

		// fifth line
		mainPanel.addComponent(lblProductionDate, line, 1);
		mainPanel.addComponent(dfProductionDate, line, 2, 1, 1);
		txtRedisplayProductionDate.setPreferredSize(new Dimension(100, 19));
		mainPanel.addFilledComponent(txtRedisplayProductionDate, line++, 3, 1, 1, 2);

		// sixth line
		mainPanel.addComponent(lblDeadline, line, 1);
		mainPanel.addComponent(txtDeadline, line++, 2);

		// seventh line
		mainPanel.addComponent(cbSkipDepartments, line++, 2, 5, 1);

		if (showCbGeneratePrePackingNotes) {
			mainPanel.addComponent(cbGeneratePrePackingNotes, line++, 2, 5, 1);
		}

		// eighth line
		mainPanel.addComponent(cbFinalizeDelNotes, line++, 2, 5, 1);

		// PutUpDocuments 1 shows no print options at all. Value 2 surrounds the checkbox block
		// with the two radio buttons and starts the checkboxes in column 2. Any other value shows
		// the checkboxes from column 1 without radio buttons.
		if (ABSSettings.getWorkstationSettings().getPutUpDocuments() != 1) {

			if (ABSSettings.getWorkstationSettings().getPutUpDocuments() == 2) {
				mainPanel.addComponent(lblAction, line, 1);
				mainPanel.addFilledComponent(btnGroupGenerateAndPrintPutUpDocuments.getRBButton(0), line++, 2, 3, 1,
						2);
			}

			// ninth line
			int colPrinCheckBoxes = (ABSSettings.getWorkstationSettings().getPutUpDocuments() == 2) ? 2 : 1;

			if (hasWashRoom)
				mainPanel.addComponent(lblIncludePrintingOf, line, colPrinCheckBoxes++);

			if (isBNL || isBDE)
				mainPanel.addComponent(cbPrintWiperStickers, line++, colPrinCheckBoxes, 5, 1);

			if (hasWashRoom) {

				mainPanel.addComponent(cbPrintTruckLoad, line++, colPrinCheckBoxes, 5, 1);
				mainPanel.addComponent(cbPrintSalesNotes, line++, colPrinCheckBoxes, 5, 1);
				mainPanel.addComponent(cbPrintMountingOrder, line++, colPrinCheckBoxes, 5, 1);
				mainPanel.addComponent(cbPrintDismountingOrder, line++, colPrinCheckBoxes, 5, 1);
			}

			if (ABSSettings.getWorkstationSettings().getPutUpDocuments() == 2) {
				mainPanel.addFilledComponent(btnGroupGenerateAndPrintPutUpDocuments.getRBButton(1), line++, 2, 3, 1,
						2);
			}

		}

		cmbFromPlantDepartment.refresh(ABSSettings.getCurrentBusinessUnit().getPlant().getID());
		cmbToPlantDepartment.refresh(ABSSettings.getCurrentBusinessUnit().getPlant().getID());

		// *********************************************************************
		// IF setDFWSPlantDepAllDialogs = 1, then it will be set from the
		// workstation settings
		// *********************************************************************

		int ssSetDFWSPlant = ProxyAppServer.getInstance().getIntegerSettingValue("SETDFWSPLANTDEPALLDIALOGS");
		boolean fixed = !ProxyAppServer.getInstance().isSettingUsedAsDefault("SETDFWSPLANTDEPALLDIALOGS");

		// Min and max departments are selected first; a value of 1 then replaces both with the
		// workstation's department when one is set.
		cmbFromPlantDepartment.setMinValueSelected();
		cmbToPlantDepartment.setMaxValueSelected();

		if (ssSetDFWSPlant == 1) {

			if (ABSSettings.getWorkstationSettings() != null && ABSSettings.getWorkstationSettings().getPlantDepartment() != null) {
				cmbFromPlantDepartment.setSelectedItem(ABSSettings.getWorkstationSettings().getPlantDepartment());
				cmbToPlantDepartment.setSelectedItem(ABSSettings.getWorkstationSettings().getPlantDepartment());
			}

			if (fixed) {
				cmbFromPlantDepartment.setEnabled(false);
				cmbToPlantDepartment.setEnabled(false);
			}

		}

		if (isBNL || isBDE) {
			cbPrintWiperStickers.setSelected(true);
		}

		if (ABSSettings.getWorkstationSettings().getPutUpDocuments() != 1) {
			// Preselects option 0, generate and print now.
			btnGroupGenerateAndPrintPutUpDocuments.setSelectedValue(0);
		}

		// Finalizing is both enabled and preselected from the same workstation flag.
		cbFinalizeDelNotes.setEnabled(ABSSettings.getWorkstationSettings().getFinalizingPackingNotes());
		cbFinalizeDelNotes.setSelected(ABSSettings.getWorkstationSettings().getFinalizingPackingNotes());
	}

	/**
	 * Returning true closes the dialog while generation goes on in MyThread. The MyThread
	 * constructor shows the progress dialog on the calling thread before start.
	 */
	public boolean actionOk() {
		try {

			if (!validField()) {
				return false; // dialog is not closed
			}

			new MyThread(dfDeliveryDate.getSQLDate(), routes, fromPlantDept, toPlantDept, dfProductionDate.getSQLDate(), txtDeadline.getTime(),
					cbSkipDepartments.isSelected(), showCbGeneratePrePackingNotes ? cbGeneratePrePackingNotes.isSelected() : false).start();

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			ExceptionHandler.handleWithLogOnly(ex, res.getString("msgError"));
			return false;
		}

	}

	// --------------------------------------------------------------------
	public static boolean hasModuleTrade() {

		if (!hasTradeRead) {
			try {
				hasTrade = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "TRADE");
			} catch (Exception ex) {
				hasTrade = false;
				ExceptionHandler.handleWithLogOnly(ex, "Fail to check TRADE module!");
			}
			hasTradeRead = true;
		}
		return hasTrade;
	}

	// --------------------------------------------------------------------

	private class MyPrintThread extends Thread {
		private ArrayList generatedDeliveryNotes;
		private ArrayList allDeliveryNotes;
		private ArrayList routes;
		String minPackingDep;
		String maxPackingDep;

		MyPrintThread(ArrayList allnotes, ArrayList generated, ArrayList routes, String minPackingDep, String maxPackingDep) {
			// As a daemon, this thread does not keep the JVM running.
			setDaemon(true);
			this.allDeliveryNotes = allnotes;
			this.generatedDeliveryNotes = generated;
			this.routes = routes;
			this.minPackingDep = minPackingDep;
			this.maxPackingDep = maxPackingDep;
		}

		@Override
		public void run() {
			processFinish2(allDeliveryNotes, generatedDeliveryNotes, routes, minPackingDep, maxPackingDep);
		}

	}

	// --------------------------------------------------------------------
	private class MyThread extends Thread implements ABSProcessListener {
		Date deliveryDate = null;
		ArrayList routes = null;
		PlantDepartment fromPlantDept = null;
		PlantDepartment toPlantDept = null;
		Date productionDate = null;
		Time deadline = null;
		boolean skipDepartments = false;
		boolean generatePrePackingNotes = false;

		MyThread(Date deliveryDate, ArrayList routes, PlantDepartment fromPlantDept, PlantDepartment toPlantDept, Date productionDate,
				Time deadline, boolean skipDepartments, boolean generatePrePackingNotes) throws RemoteException {
			this.deliveryDate = deliveryDate;
			this.routes = routes;
			this.fromPlantDept = fromPlantDept;
			this.toPlantDept = toPlantDept;
			this.productionDate = productionDate;
			this.deadline = deadline;
			this.skipDepartments = skipDepartments;
			this.generatePrePackingNotes = generatePrePackingNotes;
			progressDlg = new JGenerationProgress(res.getString("titleGenerate_Put_Up"), false, true, true);
			progressDlg.setSize(600, 300);
			progressDlg.setVisible(true);
			printed = false;
			progressDlg.addABSProcessListener(this);
			if (processListener != null) {
				progressDlg.addABSProcessListener(processListener);
			}
			CallbackObject callbackObj = new CallbackObject("" + hashCode());
			progressDlg.setCallbackObject(callbackObj);
			CallbackThread callbackThread = new CallbackThread(progressDlg, callbackObj);
			callbackThread.start();
		}

		public void processFinished() {
			try {

				// A pre-packing run prints and finalizes nothing.
				if (showCbGeneratePrePackingNotes && cbGeneratePrePackingNotes.isSelected()) {
					return;
				}
				ArrayList allnotes = null;

				// Loads every packing note of the routes within the department range; this list is
				// later used for the bulk reports and finalizing.
				allnotes = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNotesForRouteControls(routes, fromPlantDept.getCode(),
						toPlantDept.getCode(), true);

				ArrayList generatednotes = progressDlg.getProcessedObjects();

				// The full print pass runs only once and only when this run produced notes.
				// Otherwise only washroom reports, plus packer reports when notes were processed,
				// run on a new thread.
				if (!printed && generatednotes.size() != 0) {
					printed = true;
					processFinish(allnotes, generatednotes, routes, fromPlantDept.getCode(), toPlantDept.getCode());
				} else {
					new Thread() {
						@Override
						public void run() {
							printWashRoomReports();
							if (progressDlg.getProcessedObjects().size() != 0) {
								printPackerReports(progressDlg.getProcessedObjects());
							}

						}
					}.start();
				}

			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}

		}

		public void processStarted() {
		}

		/**
		 * Disables business unit switching in the menu during generation; it is enabled again
		 * after both success and handled failure.
		 */
		public void run() {
			MainFrame.getInstance().getABSMenuBar().setMenuBUEnabled(false);
			try {

				doGenerate(deliveryDate, routes, fromPlantDept, toPlantDept, productionDate, deadline, skipDepartments, generatePrePackingNotes);
			} catch (ProcessCancelledException e) {
			} catch (Exception ex) {
				progressDlg.dispose();
				ExceptionHandler.handleWithDialog(ex, res.getString("msgCannot_generate_"));
			}
			MainFrame.getInstance().getABSMenuBar().setMenuBUEnabled(true);
		}

	}

	// --------------------------------------------------------------------
	private class MyPrintBundleTagsGarmentsThread extends Thread implements ABSProcessListener {

		ArrayList routes;
		String minPackingDep;
		String maxPackingDep;

		MyPrintBundleTagsGarmentsThread(ArrayList routes, String minPackingDep, String maxPackingDep) throws RemoteException {
			this.routes = routes;
			this.minPackingDep = minPackingDep;
			this.maxPackingDep = maxPackingDep;
			progressDlg2 = new JGenerationProgress(res.getString("titlePrintBundle1"), false, true, true);
			progressDlg2.setSize(600, 300);
			progressDlg2.setVisible(true);
			progressDlg2.addABSProcessListener(this);
			CallbackObject callbackObj = new CallbackObject("" + hashCode());
			progressDlg2.setCallbackObject(callbackObj);
			CallbackThread callbackThread = new CallbackThread(progressDlg2, callbackObj);
			callbackThread.start();
		}

		public void processFinished() {
		}

		public void processStarted() {
		}

		public void run() {
			try {
				ProxyAppServer.getInstance().getDeliveryMgr().printGarmentBundleTags(progressDlg2.getCallbackObject(), routes, minPackingDep,
						maxPackingDep, ABSSettings.getCurrentOpenedForm());
			} catch (ProcessCancelledException pce) {
				// On cancel, the dialog is ended, or disposed if ending fails.
				try {
					progressDlg2.endProcess();
				} catch (Exception e) {
					progressDlg2.dispose();
				}
			} catch (Exception ex) {
				progressDlg2.dispose();
				ExceptionHandler.handleWithDialog(ex, res.getString("msgPrintBundle1"));
			}
		}

	}

	// --------------------------------------------------------------------
	private class MyPrintBundleTagsThread extends Thread implements ABSProcessListener {

		ArrayList routes;
		String minPackingDep;
		String maxPackingDep;

		MyPrintBundleTagsThread(ArrayList routes, String minPackingDep, String maxPackingDep) throws RemoteException {
			this.routes = routes;
			this.minPackingDep = minPackingDep;
			this.maxPackingDep = maxPackingDep;
			progressDlg1 = new JGenerationProgress(res.getString("titlePrintBundle"), false, true, true);
			progressDlg1.setSize(600, 300);
			progressDlg1.setVisible(true);
			progressDlg1.addABSProcessListener(this);
			CallbackObject callbackObj = new CallbackObject("" + hashCode());
			progressDlg1.setCallbackObject(callbackObj);
			CallbackThread callbackThread = new CallbackThread(progressDlg1, callbackObj);
			callbackThread.start();
		}

		public void processFinished() {
		}

		public void processStarted() {
		}

		public void run() {
			try {
				ProxyAppServer.getInstance().getDeliveryMgr().printBundleTags(progressDlg1.getCallbackObject(), routes, minPackingDep,
						maxPackingDep, ABSSettings.getCurrentOpenedForm());
			} catch (ProcessCancelledException pce) {
				try {
					progressDlg1.endProcess();
				} catch (Exception e) {
					progressDlg1.dispose();
				}
			} catch (Exception ex) {
				progressDlg1.dispose();
				ExceptionHandler.handleWithDialog(ex, res.getString("msgPrintBundle1"));
			}
		}

	}

	/**
	 * PutUpDocuments 0 always allows printing, 2 allows it only while radio option 0 is selected,
	 * and 1 or any other value never allows it. Example: 2 with option 1 selected gives false.
	 */
	private boolean isPrintAllowed() {

		boolean allow = false;
		allow = ((ABSSettings.getWorkstationSettings().getPutUpDocuments() == 0)
				|| ((ABSSettings.getWorkstationSettings().getPutUpDocuments() == 2)
						&& (btnGroupGenerateAndPrintPutUpDocuments.getSelectedValue() == 0)));

		return allow;
	}

	// Print Put Up Documents group button
	private class GenerateAndPrintPutUpDocumentsBtnGroup extends ABSRBBtnGroupModel {

		GenerateAndPrintPutUpDocumentsBtnGroup() {
			optionValues = new int[2];
			optionText = new String[2];

			this.optionValues[0] = 0;
			this.optionText[0] = res.getString("lblGenerateAndPrintPutUpDocuments_Text");
			this.optionValues[1] = 1;
			this.optionText[1] = res.getString("lblGenerateAndPrintPutUpDocumentsLater_Text");
		}
	}
}
