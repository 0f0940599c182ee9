/*
 * Drives the outscan screen of a garment scanning station. validateUniqueItem checks each scanned
 * item, actionIDCodeScanned shows it, and scanStart, scanEnd and actionsAfterProcess switch the
 * toolbar and counters around each scan. Small nested action and listener classes route button
 * presses and window events back into the form's action methods. Plant modules and server settings
 * read by the constructor, initialize and initControls choose a batch mode (none, garment sort or
 * cleanroom batches) and decide which fields and buttons are laid out. Shared fields carry
 * decisions from one scan to the next: the previous scan, outgoing route, last wearer number, bank
 * lockers and batch counters.
 */
package obvatia.forms.scan;

import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.SortBatchContents;
import obvatia.bl.garment.GarmentBatch;
import obvatia.bl.garment.SoundConfiguration;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.scan.ScanException;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.comm.BarCodeReader;
import obvatia.comm.PositekLED;
import obvatia.diagnostics.ClientDiagnostics;
import obvatia.dto.ors.DTOCleanroomBatchDetails;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.forms.MainFrame;
import obvatia.forms.customer.JABSRedisplayCustomer;
import obvatia.forms.ors.SterilizationRunEntryCleanroomBatchDialog;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JGenericScanPanel;
import obvatia.scan.JIDCodeField;
import obvatia.scan.JScanButton;
import obvatia.scan.JSortInfo;
import obvatia.scan.ScanEvent;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSMultipleOptionsPanel;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSSoundsProvider;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SoundPlayer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.sql.Date;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * As a process listener, processStarted locks the ID field and most toolbar buttons while a
 * process runs. processFinished unlocks them and rebuilds each enable state from the current scan,
 * module flags and batch mode.
 */
public final class OutScanForm extends JGenericScanPanel implements ABSProcessListener {

	/**
	 * Bundle for every text on the form. initControls loads it again if it is still null when that
	 * method runs.
	 */
	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("OutscanForm_Res");

	/**
	 * Section headings created in initialize. Index 1 is rewritten by jbInit and by each scan to
	 * name what txtSortingSystem shows; indexes 2 and 3 head the details and counter columns in
	 * jbInit.
	 */
	private JABSFaddingLabel[] titleGroup;

	private JLabel lblCustomer;
	private JABSRedisplayCustomer txtCustomer;
	private JLabel lblDepartment;
	private JABSRedisplayField txtDepartment;
	private JLabel lblWearer;
	private JABSRedisplayField txtWearer;
	/**
	 * Large colored field for the sort destination of the last item. It shows the sorting info
	 * text, the sort batch position, the garment batch box number, or a red late or undo message.
	 */
	private JSortInfo txtSortingSystem;
	private JLabel lblBatchNo;
	private JABSRedisplayField txtBatchNo;
	private JLabel lblProcessingBU;
	private JABSRedisplayField txtProcessingBU;
	private JLabel lblProduct;
	private JABSRedisplayField txtProduct;
	private JLabel lblParentProduct;
	private JABSRedisplayField txtParentProduct;
	private JLabel lblSterilizer;
	private JABSRedisplayField txtSterilizer;
	private JLabel lblProgram;
	private JABSRedisplayField txtProgram;

	private JLabel lblChargeNo;
	private JABSRedisplayField txtChargeNo;
	private JLabel lblSize;
	private JABSRedisplayField txtSize;
	private JLabel lblStatus;
	private JABSRedisplayField txtStatus;
	private JLabel lblLastStay;
	private JABSRedisplayField txtLastStay;
	private JLabel lblSince;
	private JABSRedisplayDate txtSince;
	private JLabel lblFinishingMethod;
	private JABSRedisplayField txtFinishingMethod;
	private JLabel lblTransportArticle;
	private JABSRedisplayField txtTransportArticle;

	private JLabel lblCustomerContainer;
	private JLabel txtCustomerContainerCode;

	private JLabel lblDayTotal;
	private JABSRedisplayField txtDayTotal;
	private JLabel lblCustomerTotal;

	protected JLabel lblContainerStickers;
	protected JABSSpinField spContainerStickers;
	protected JScanButton btnContainerSticker;
	/**
	 * Set in initialize from the database code. Together with the workstation's container sticker
	 * option, it adds the sticker spinner and button to the layout in jbInit.
	 */
	protected boolean isCustomerSMG;

	// toolbar
	private JScanButton btnPutFlag;
	private JScanButton btnNewBatch;
	private JScanButton btnPrintSticker;
	private JScanButton btnRepairPointer;
	private JScanPrintButton btnReprintLabel;
	private JScanButton btnLatePieces;
	private JScanButton btnDeliveryNote;
	private JScanButton btnCompleteness;
	private JScanButton btnBackToOutscan;
	private JScanButton btnRewash;
	private MultiReadScanDialog multiReadScanDialog;
	private JScanButton btnMultiReadScan;
	private JScanButton btnNoDelivery;
	private JScanButton btnPairScan;
	private JScanButton btnChargeInfo;
	private JScanButton btnDetails;
	private JScanButton btnNewCleanroomBatch;

	/**
	 * Outgoing date used by the delivery note and completeness check. validateUniqueItem sets it
	 * from the item's route date, or to today, so it is not null after the first validated scan.
	 */
	private Date routeDate;
	/**
	 * The settings fields from here down are read in the constructor. When a read fails, the field
	 * keeps the initializer given here and the message area names the setting.
	 */
	private boolean scanByRoute = false;
	/**
	 * Used when switching to a planned route: 0 allows the switch freely, 1 only when the customer
	 * has an active stop on that route and date, any other value blocks it.
	 */
	private int deliveryDetermination;
	/**
	 * Planned route rule: 2 switches without asking, 1 asks first, other values never switch. A
	 * value of 1 or 2 also turns the route checks on in validateUniqueItem.
	 */
	private int confirmPlannedRoute = 1;
	private boolean outscanConfirmChangeRoute = false;
	private boolean outscanConfirmChangeDept = false;
	/**
	 * With 1, the department change question follows outscanConfirmChangeDept. Above 1, it follows
	 * the flag of the compared scan's customer loaded through getCustomerMinimalInfo.
	 */
	private int defConfirmDeptChangeScan = 1;
	private boolean outscanConfirmChangeCust = false;
	private boolean outscanConfirmChangeWearer = false;

	/**
	 * Route the current item leaves on, rebuilt in validateUniqueItem from the item's route or its
	 * planned route. actionIDCodeScanned reads it for the message area, and processException may
	 * replace it.
	 */
	private Route outgoingRoute;

	/**
	 * Route of the scan before. It is compared with the new outgoing route to ask about a route
	 * change, and to keep a remembered planned route for following items.
	 */
	private Route prevRoute;
	/**
	 * True while the late pieces toolbar is shown. It skips the route, customer, department and
	 * wearer questions and the planned route switch, and shows a fixed red text in the sorting
	 * field.
	 */
	private boolean lateScreen = false;

	ABSGridBagPanel gridBagPanel;

	JLabel lblIcon;
	long plantDep_id;
	BarCodeReader sortingSystemDevice;
	/**
	 * Wearer number that started the current wearer sequence, -1 when none. A confirmed route
	 * change resets it; a customer change sets it to the new item's wearer.
	 */
	private long lastWearerNo = -1;
	/**
	 * Set after a planned route was taken with confirmPlannedRoute 2. While it holds and the
	 * previous route equals the next item's planned route, that item goes on the planned route
	 * with no date or stop check.
	 */
	boolean changeToPlannedRoute;
	/**
	 * 1 asks only when the wearer number goes down, 2 asks on any change of wearer number. The
	 * default 1 survives a failed read.
	 */
	private int outscanWearerChngMethod;
	long customerID;
	long customerTotal;

	/**
	 * Last scan that validation did not reject, stored in scanEnd. It serves as fallback when no
	 * current scan exists, and as the item compared with in validateUniqueItem.
	 */
	private UniqueItemScanInfo prevuniqueItemScanInfo = null;

	private JABSRedisplayField txtSecondaryID;
	private JLabel lblSecondaryID;

	private JLabel lblReasonCodeDescription;
	private SterilizationRunEntryCleanroomBatchDialog sterilizationRunDialog;
	private JLabel lblCleanroomBatchNumber;
	private JABSRedisplayField txtCleanroomBatchNumber;
	private JLabel lblCleanroomBatchCounter;
	private JABSRedisplayField txtCleanroomBatchCounter;
	private boolean usePrintCrSticker;
	/**
	 * Scans in the current cleanroom sticker batch. It is reloaded from the server only when the
	 * batch number changes, and raised locally after each accepted scan in actionsAfterProcess.
	 */
	private long cleanroomBatchCounter;
	private PrintCleanRoomSticker printCleanRoomSticker = null;
	private boolean useASSISTEDSORTING;
	private boolean canPrintSticker = false;
	/**
	 * Locker IDs gathered while an assisted sorting bank is open, each added once.
	 * actionPrintSticker prints one sticker per entry.
	 */
	private ArrayList<Long> lockersForPrintSticker = new ArrayList<Long>();

	private boolean hasOutscanNoDelivery = false;
	private boolean hasCleanRoomBatches;
	private boolean hasModuleBatchJob = false;
	private boolean isBnlRepairButtonEnabled = false;
    private JRepairPane repairPane;
	private CleanroomBatch cleanroomBatch;
	/**
	 * BANK_SET while an assisted sorting bank is being filled. validateUniqueItem opens it on the
	 * first bank item; actionPrintSticker closes it, even when printing fails.
	 */
	private int bankMode;
	private static final int BANK_NOT_SET = 0;
	private static final int BANK_SET = 1;
	private JScanButton btnVariableCharges;
	private boolean isDestroy = false;
	private boolean hasVariableServices;
	private boolean hasSortingSupport;
	private PositekLED positekLED;
	/**
	 * Sort position lit for the last item, -1 before any. processException sends a command to it
	 * again when a scan fails while its sort batch counts no garments inscan.
	 */
	private int prevBatchPosition = -1;
	/**
	 * Sort batch contents of the last sorted item. A scan from another sort batch needs a yes
	 * before it replaces this. Under sorting support, New batch is enabled only while this is set.
	 */
	private SortBatchContents currentSortBatchContents = null;

	private boolean hasDigiSort = false;

	private JABSButton btnInfo;
	/**
	 * Customer of the last scan, built from the scan info, or loaded in full in cleanroom batch
	 * mode. The info button shows its instructions.
	 */
	private Customer customer;

	private boolean hasGarmentBatchSort;
	/**
	 * Garment batch chosen in garment sort mode. While it is null, scanning, the delivery note and
	 * completeness stay disabled.
	 */
	private GarmentBatch currentGarmentBatch;
	private static final int BATCH_MODE_NONE = 0;
	private static final int BATCH_MODE_GARMENTSORT = 2;
	private static final int BATCH_MODE_CLEANROOMBATCHES = 5;
	/**
	 * One of the BATCH_MODE constants. initControls picks none or garment sort; initialize
	 * switches to cleanroom batches when a batch is passed and the module is on.
	 */
	private int batchMode;
	protected JFrame garmentBatchCompletnessCheckFrame;
	/**
	 * Set through setOpenSelectBatchAfterDeliveryNote. When the delivery note window closes, a
	 * true value in garment sort mode opens batch selection again.
	 */
	private boolean openSelectBatchAfterDeliveryNote;
	/**
	 * Handles an unexpected item in a cleanroom batch: 0 rejects it with a ScanException, 1 asks
	 * and rejects on no, other values accept it.
	 */
	private int ssUnexpectedUIAtCRBOutScan;
	protected boolean isCustomerPHS;
	/**
	 * Washing process text of the last item with sorting info 10. The wash change sound plays only
	 * when the next value differs, so the first such item after start also plays it.
	 */
	private String lastWashProcess = null;
	private SoundConfiguration soundWashChanged = null;

	/**
	 * Opens the form without a cleanroom batch, so batchMode cannot become the cleanroom mode.
	 */
	public OutScanForm(Frame f) throws Exception {
		this(f, null);
	}

	/**
	 * Builds the form in a fixed order. initialize creates the widgets, module flags are read, and
	 * jbInit places the widgets using those flags. Then come the server settings, plant
	 * department, counters, toolbar and initial batch, and finally actionsAfterCompleteLoad.
	 * Construction throws when no plant department can be found.
	 */
	public OutScanForm(Frame f, CleanroomBatch cb) throws Exception {
		super(f, 2);

		cleanroomBatch = cb;
		setTitle(res.getString("titleOutscan"));

		// initialize runs before usePrintCrSticker is read, so the New batch state it sets uses
		// false for that flag. scanEnd and processFinished compute the state again later.
		initialize();

		usePrintCrSticker = false;
		// Cleanroom stickers need both the plant module and the workstation option; any server
		// error turns them off.
		try {
			usePrintCrSticker = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PRINTCRSTICKER");
			usePrintCrSticker = usePrintCrSticker && ABSSettings.getWorkstationSettings().isPrintCrSticker();
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, res.getString("msgError"));
			usePrintCrSticker = false;
		}

		useASSISTEDSORTING = false;
		try {
			useASSISTEDSORTING = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ASSISTEDSORTING");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, res.getString("msgError"));
			useASSISTEDSORTING = false;
		}

		hasDigiSort = false;
		try {
			hasDigiSort = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "DIGISORT");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, res.getString("msgError"));
			hasDigiSort = false;
		}

		// jbInit must come after these flags, because the layout adds batch fields, counters and
		// the container fields depending on them.
		jbInit();

		// Each setting is read in its own try, so one failure does not stop the others. On failure
		// the field keeps its initializer, and the message area shows the setting name between two
		// fixed texts.
		try {
			scanByRoute = ProxyAppServer.getInstance().getBooleanSettingValue("SCANBYROUTE");
		} catch (Exception ex) {
			txtMessageArea.setText(res.getString("txtMessageArea_Text") + "SCANBYROUTE"
					+ res.getString("txtMessageArea_Text1"));
			ExceptionHandler.handleWithLogOnly(ex, res.getString("msgError"));
		}

		try {
			ssUnexpectedUIAtCRBOutScan = ProxyAppServer.getInstance().getIntegerSettingValue("UNEXPECTEDUIATCRBOUTSCAN");
		} catch (Exception ex) {
			txtMessageArea.setText(res.getString("txtMessageArea_Text") + "UNEXPECTEDUIATCRBOUTSCAN"
					+ res.getString("txtMessageArea_Text1"));
			ExceptionHandler.handleWithLogOnly(ex, res.getString("msgError"));
		}

		try {
			deliveryDetermination = ProxyAppServer.getInstance().getIntegerSettingValue("DELIVERYDETERMINATION");
		} catch (Exception ex) {
			txtMessageArea.setText(res.getString("txtMessageArea_Text") + "DELIVERYDETERMINATION"
					+ res.getString("txtMessageArea_Text1"));
			ExceptionHandler.handleWithLogOnly(ex, res.getString("msgError"));
		}

		try {
			confirmPlannedRoute = ProxyAppServer.getInstance().getIntegerSettingValue("OUTCONFIRMPLANNEDROUTE");
		} catch (Exception ex) {
			txtMessageArea.setText(res.getString("txtMessageArea_Text") + "OUTCONFIRMPLANNEDROUTE"
					+ res.getString("txtMessageArea_Text1"));
			ExceptionHandler.handleWithLogOnly(ex, res.getString("msgError"));
		}

		try {
			outscanConfirmChangeRoute = ProxyAppServer.getInstance().getBooleanSettingValue("OUTSCANCONFIRMROUTECHANGE");
		} catch (Exception ex) {
			txtMessageArea.setText(res.getString("txtMessageArea_Text") + "OUTSCANCONFIRMROUTECHANGE"
					+ res.getString("txtMessageArea_Text1"));
			ExceptionHandler.handleWithLogOnly(ex, res.getString("msgError"));
		}

		try {
			outscanConfirmChangeDept = ProxyAppServer.getInstance().getBooleanSettingValue("OUTSCANCONFIRMDEPTCHANGE");
		} catch (Exception ex) {
			txtMessageArea.setText(res.getString("txtMessageArea_Text") + "OUTSCANCONFIRMDEPTCHANGE"
					+ res.getString("txtMessageArea_Text1"));
			ExceptionHandler.handleWithLogOnly(ex, res.getString("msgError"));
		}

		try {
			defConfirmDeptChangeScan = ProxyAppServer.getInstance().getIntegerSettingValue("DEFCONFIRMDEPTCHANGESCAN");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		try {
			outscanConfirmChangeCust = ProxyAppServer.getInstance().getBooleanSettingValue("OUTSCANCONFIRMCUSTCHANGE");
		} catch (Exception ex) {
			txtMessageArea.setText(res.getString("txtMessageArea_Text") + "OUTSCANCONFIRMCUSTCHANGE"
					+ res.getString("txtMessageArea_Text1"));
			ExceptionHandler.handleWithLogOnly(ex, res.getString("msgError"));
		}

		try {
			outscanConfirmChangeWearer = ProxyAppServer.getInstance().getBooleanSettingValue("OUTSCANCONFIRMWEARERCHNG");
		} catch (Exception ex) {
			txtMessageArea.setText(res.getString("txtMessageArea_Text") + "OUTSCANCONFIRMWEARERCHNG"
					+ res.getString("txtMessageArea_Text1"));
			ExceptionHandler.handleWithLogOnly(ex, res.getString("msgError"));
		}

		// Default set before the read, so a failed read keeps method 1.
		outscanWearerChngMethod = 1;
		try {
			outscanWearerChngMethod = ProxyAppServer.getInstance().getIntegerSettingValue("OUTSCANWEARERCHNGMETHOD");
		} catch (Exception ex) {
			txtMessageArea.setText(res.getString("txtMessageArea_Text") + "OUTSCANWEARERCHNGMETHOD"
					+ res.getString("txtMessageArea_Text1"));
			ExceptionHandler.handleWithLogOnly(ex, res.getString("msgError"));
		}
		// Without a plant department on the workstation, the first department of the plant is
		// used. If that lookup fails, the form is destroyed and construction ends with an
		// exception.
		if (ABSSettings.getWorkstationSettings().getPlantDepartment() == null) {
			try {
				plantDep_id = ProxyAppServer.getInstance().getHelperMgr().getFirstID("PLANTDEPARTMENT",
						"PLANTDEPARTMENT_ID", "PLANT_ID",
						ABSSettings.getCurrentBusinessUnit().getPlant().getID());
			} catch (Exception e) {
				actionDestroy();
				throw new Exception(res.getString("msgPlant_department_for_plant"));
			}
		} else {
			plantDep_id = ABSSettings.getWorkstationSettings().getPlantDepartment().getID();
		}
		// The day total comes from countInfo. In cleanroom batch mode, the batch number is shown
		// beside the ID field and stored in countInfo as well.
		txtDayTotal.setText("" + countInfo.getDayTotal());
		if (batchMode == BATCH_MODE_CLEANROOMBATCHES) {
			txtBatchNo.setText("" + cleanroomBatch.getCleanRoomBatchNumber());
			countInfo.setCleanroomBatchNo("" + cleanroomBatch.getCleanRoomBatchNumber());
		}

		// The counter is still zero here; updateBatchAndCounter fills it once a sticker batch is
		// known.
		if (batchMode != BATCH_MODE_GARMENTSORT) {
			txtCleanroomBatchCounter.setText("" + cleanroomBatchCounter);
		}

		showToolbar(true);

		// digisort
		if (hasDigiSort) {
			// The sorting device exists only with the digisort module. Without it
			// sortingSystemDevice stays null, and sorting strings from scans or exceptions are not
			// sent anywhere.
			sortingSystemDevice = IDCodeField.getSortingSystemDevice();
		}

		// Opens the new batch form at start through NewBatchAction with the command "init", which
		// becomes actionNewBatch(true). Errors are swallowed unless JIDCodeField.THROW_EXCEPTION
		// is set.
		if (usePrintCrSticker) {
			try {
				//try to init CleanroomBatch
				new NewBatchAction(this, null).actionPerformed(new ActionEvent(this, -1, "init"));
			} catch (Exception e) {
				// only rethrow where exceptions are to be shown
				if (JIDCodeField.THROW_EXCEPTION) {
					throw e;
				}
			}
			printCleanRoomSticker = new PrintCleanRoomSticker();
		}

		// No bank is open at start, and the repair button waits for a scan.
		bankMode = BANK_NOT_SET;
		btnRepairPointer.setEnabled(false);

		String dbName = "";
		try {
			dbName = ProxyAppServer.getInstance().getCompanyShortName();
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, "");
			dbName = "";
		}
		// The per-outscan instruction dialog is switched on for every company short name except
		// the BDE code. A failed lookup gives an empty name, which also switches it on.
		if (!(CustomerCode.BDE.getCode().equalsIgnoreCase(dbName))) {
			ABSSettings.setUseInstructionPerOutscanDialog();
		}

		getFormName();

		// Runs last because it needs batchMode and countInfo ready; in garment sort mode it opens
		// batch selection.
		actionsAfterCompleteLoad();
	}

	/**
	 * Opens the base ports and, with sorting support, the LED device. The device is searched again
	 * when closeComports dropped it. A port error is reported and opening continues.
	 */
	@Override
	public void openComports() throws Exception {
		super.openComports();

		if (hasSortingSupport) {
			if (positekLED == null) {
				initializeSort();
			}
			try {
				if (positekLED != null) {
					positekLED.openPort();
				}
			} catch (Exception e) {
				ExceptionHandler.handle(e, "");
			}
		}
	}

	/**
	 * After the base ports, the LED lights are switched off and the port closed. The field becomes
	 * null so the next openComports searches the device again. Errors here are ignored.
	 */
	@Override
	public void closeComports() {
		super.closeComports();

		if (hasSortingSupport) {
			if (positekLED != null) {
				try {
					positekLED.turnOffAllLights();
					positekLED.close();
					positekLED = null;
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Rebuilds the toolbar from scratch. true gives the outscan set, filtered by modules and batch
	 * mode. false gives the late pieces set, with Put flag on the left and Back to outscan pushed
	 * to the right by the glue.
	 */
	private void showToolbar(boolean outscan) {
		toolBar.removeAll();
		toolBar.repaint();

		if (outscan) {
			// New batch appears when some batch exists: cleanroom stickers, sorting support or
			// garment sort.
			if (usePrintCrSticker || hasSortingSupport || hasGarmentBatchSort) {
				addToToolBar(btnNewBatch);
			}
			addToToolBar(btnPutFlag);
			if (useASSISTEDSORTING)
				addToToolBar(btnPrintSticker);
			// Rewash is left out with stickers, assisted sorting or cleanroom batches; the same
			// flags keep it disabled in scanEnd.
			if (!usePrintCrSticker && !useASSISTEDSORTING && batchMode != BATCH_MODE_CLEANROOMBATCHES) {
				addToToolBar(btnRewash);
			}
			addToToolBar(btnRepairPointer);
			addToToolBar(btnReprintLabel);
			if (batchMode != BATCH_MODE_CLEANROOMBATCHES) {
				addToToolBar(btnLatePieces);
				addToToolBar(btnDeliveryNote);
				addToToolBar(btnCompleteness);
			}

			if (batchMode == BATCH_MODE_CLEANROOMBATCHES) {
				addToToolBar(btnPairScan);
				addToToolBar(btnChargeInfo);
				addToToolBar(btnNewCleanroomBatch);
				addToToolBar(btnDetails);
			}

			// Multi-read appears when the workstation has such a scanner or a UHF multi-reader is
			// found.
			if (ABSSettings.getWorkstationSettings().isMultiReadScannerAttached()
					|| MultiReadScanPanel.existsUHFMultiReader()) {
				addToToolBar(btnMultiReadScan);
			}

			if (hasVariableServices) {
				addToToolBar(btnVariableCharges);
			}
		} else {
			addToToolBar(btnPutFlag);
			addToToolBar(Box.createHorizontalGlue());
			addToToolBar(Box.createHorizontalGlue());
			addToToolBar(Box.createHorizontalGlue());
			addToToolBar(Box.createHorizontalGlue());
			addToToolBar(Box.createHorizontalGlue());
			addToToolBar(Box.createHorizontalGlue());
			addToToolBar(btnBackToOutscan);
		}
	}

	/**
	 * Reads the modules for No delivery, garment sort and cleanroom batches, and picks normal or
	 * garment sort mode. res may still be null when this runs before the field initializers of
	 * this class, hence the reload.
	 */
	protected void initControls() {

		super.initControls();

		if (res == null) {
			res = ABSResourceBundle.getBundle("OutscanForm_Res");
		}

		// No delivery is created in every case but visible only with the OUTSCANNODELIVERY module;
		// it is placed next to the ID code field.
		btnNoDelivery = new JScanButton(KeyEvent.VK_F12, res.getString("btnNoDelivery"), new NoDeliveryAction(this, null));
		btnNoDelivery.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/No.gif"));
		try {
			hasOutscanNoDelivery = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "OUTSCANNODELIVERY");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			hasOutscanNoDelivery = false;
		}
		btnNoDelivery.setVisible(hasOutscanNoDelivery);

		try {
			hasGarmentBatchSort = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "GARMENTBATCHSORT");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, "Error");
		}

		hasCleanRoomBatches = false;
		try {
			hasCleanRoomBatches = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CLEANROOMBATCHES");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		// Workstation garment batch scan 1 forces garment sort, and 2 lets the user choose below.
		// Any other value, or no module, gives normal mode.
		if (hasGarmentBatchSort) {
			if (ABSSettings.getWorkstationSettings().getGarmentBatchScan() == 1) {
				batchMode = BATCH_MODE_GARMENTSORT;
			} else
				batchMode = BATCH_MODE_NONE;
		} else
			batchMode = BATCH_MODE_NONE;

		// The two options have indexes 0 (Normal) and 1 (Batch), and OK_OPTION equals 0. Choosing
		// Normal keeps BATCH_MODE_NONE; Batch, or closing the dialog (-1), selects garment sort.
		// Without THROW_EXCEPTION no dialog is shown and garment sort is taken.
		if (hasGarmentBatchSort && ABSSettings.getWorkstationSettings().getGarmentBatchScan() == 2) {
			Object[] options = { res.getString("btnNormal"), res.getString("btnBatch") };

			// Icons are removed and the message font enlarged for this dialog only. The lines
			// after it put the old font back and set the application's OK and cancel icons.
			UIManager.put("OptionPane.okButtonIcon", null);
			UIManager.put("OptionPane.cancelButtonIcon", null);

			Object font = UIManager.get("OptionPane.messageFont");
			UIManager.put("OptionPane.messageFont", new java.awt.Font(ABSSettings.getABSFontName(), 1, 16));

			if (JIDCodeField.THROW_EXCEPTION) {
				int nRet = JOptionPane.showOptionDialog(this, res.getString("SelectMode"),
						res.getString("msgOutscanModeSelection"), JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, options, options[1]);

				if (nRet != JOptionPane.OK_OPTION) {
					batchMode = BATCH_MODE_GARMENTSORT;
				}
			} else {
				batchMode = BATCH_MODE_GARMENTSORT;
			}
			UIManager.put("OptionPane.messageFont", font);
			UIManager.put("OptionPane.okButtonIcon",
					ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Ok.gif"));
			UIManager.put("OptionPane.cancelButtonIcon",
					ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Cancel.gif"));
		}
	}

	/**
	 * Finishes start-up. It asks for a garment batch when needed, tells the scan manager the mode
	 * and batch number, and loads the wash change sound.
	 */
	public void actionsAfterCompleteLoad() {

		if (batchMode == BATCH_MODE_GARMENTSORT && JIDCodeField.THROW_EXCEPTION) {
			openSelectGarmentBatchDialog(true);
		}

		try {
			// Normal mode sends the current batch number, and cleanroom mode the cleanroom batch
			// number from countInfo. Garment sort sends nothing here.
			if (batchMode == BATCH_MODE_NONE) {
				ProxyAppServer.getInstance().getScanMgr().setScanMode(batchMode, countInfo.getCurrentBatchNo());
			}
			if (batchMode == BATCH_MODE_CLEANROOMBATCHES) {
				ProxyAppServer.getInstance().getScanMgr().setScanMode(batchMode, countInfo.getCleanroomBatchNo());
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		// A null configuration, also after an error, turns off the wash change sound in
		// actionIDCodeScanned.
		try {
			soundWashChanged = ProxyAppServer.getInstance().getGarmentMgr()
					.getSoundConfigurationForEvent("Scanning", "Washing Process Change");
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			soundWashChanged = null;
		}
	}

	/**
	 * Shows batch selection and loads the chosen batch's scan count into the counter field and
	 * countInfo. With false, cancelling keeps the previous batch. With true, cancelling leaves no
	 * batch, and disableEnableFieldsIfNoBatchSelected then blocks scanning.
	 */
	private void openSelectGarmentBatchDialog(boolean batchClosedOrNull) {
		GarmentBatch previousBatch = null;
		try {
			if (!batchClosedOrNull) {
				previousBatch = currentGarmentBatch;
			}
			currentGarmentBatch = new SelectGarmentBatchDialog(getParentFrame(), getAccessLevel(),
					1).showSelectionDialog();

			if (currentGarmentBatch == null && !batchClosedOrNull) {
				currentGarmentBatch = previousBatch;
			}

			if (currentGarmentBatch != null) {
				txtCleanroomBatchNumber.setText(String.valueOf(currentGarmentBatch.getGarmentBatchNumber()));
				int nrOfScans = ProxyAppServer.getInstance().getGarmentMgr()
						.getNumberOfScans(currentGarmentBatch.getID(), 1);
				txtCleanroomBatchCounter.setText(String.valueOf(nrOfScans));
				countInfo.setBatchTotal(nrOfScans);

				// The box number shown belongs to the old batch, so it is cleared.
				txtSortingSystem.setText("");
			} else {
				txtCleanroomBatchNumber.setText("");
				txtCleanroomBatchCounter.setText("");
				countInfo.setBatchTotal(0);
				txtSortingSystem.setText("");
			}

			disableEnableFieldsIfNoBatchSelected();
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
	}

	/**
	 * Scanning is possible only inside a garment batch. Without one, the ID field, delivery note
	 * and completeness are off until a batch is chosen.
	 */
	private void disableEnableFieldsIfNoBatchSelected() {
		if (currentGarmentBatch != null) {
			IDCodeField.setEnabled(true);
			btnDeliveryNote.setEnabled(true);
			btnCompleteness.setEnabled(true);
		} else {
			IDCodeField.setEnabled(false);
			btnDeliveryNote.setEnabled(false);
			btnCompleteness.setEnabled(false);
		}
	}

	@Override
	public Component getComponentNextToIdCode() {
		return btnNoDelivery;
	}

	/**
	 * Shows the accepted item: route and stop, reason code, stock icon, customer, department,
	 * wearer, product data, sorting destination and cleanroom container. It relies on state that
	 * validateUniqueItem left, such as outgoingRoute and the planned route flags on the scan info.
	 */
	@Override
	protected void actionIDCodeScanned(UniqueItemScanInfo uniqueItemScanInfo) throws Exception {

		// The route text depends on how validateUniqueItem resolved the route. A planned route
		// number on the item is shown directly. Otherwise the route and stop text is fetched and
		// split on "///": part 0 goes before the stop label and part 1 after it.
		if (scanByRoute) {
			// prevRoute takes this item's route so the next validation compares against it.
			prevRoute = outgoingRoute;

			if (outgoingRoute != null) {
				if (uniqueItemScanInfo.getPlannedOutRouteNumber() > 0) {
					txtMessageArea.setText(uniqueItemScanInfo.getPlannedOutRouteNumber() + " "
							+ uniqueItemScanInfo.getPlannedOutRouteDescription() + " " + res.getString("routeStop")
							+ " : " + uniqueItemScanInfo.getOutRouteStopNr() + " "
							+ (outgoingRoute.getDummy() == null ? "" : outgoingRoute.getDummy()));
				} else if (uniqueItemScanInfo.isOutgoingRouteIsPlanned()) {
					long routeID = uniqueItemScanInfo.getPlannedOutRouteID();
					long stopID = uniqueItemScanInfo.getPlannedOutStopID();
					if (routeID != -1 && stopID != -1) {
						String infoToDisplay = ProxyAppServer.getInstance().getScanMgr()
								.getRouteNumberAndDescriptioForScanDisplay(routeID, stopID);

						String info[] = infoToDisplay.split("///");
						txtMessageArea.setText(info[0] + " " + res.getString("routeStop") + " : " + info[1] + " "
								+ (outgoingRoute.getDummy() == null ? "" : outgoingRoute.getDummy()));
					}
				} else if (!uniqueItemScanInfo.isOutgoingRouteIsPlanned()) {
					long routeID = uniqueItemScanInfo.getOutRouteID();
					long stopID = uniqueItemScanInfo.getOutStopID();
					if (stopID != -1) {
						String infoToDisplay = ProxyAppServer.getInstance().getScanMgr()
								.getRouteNumberAndDescriptioForScanDisplay(routeID, stopID);

						String info[] = infoToDisplay.split("///");
						txtMessageArea.setText(info[0] + " " + res.getString("routeStop") + " : " + info[1] + " "
								+ (outgoingRoute.getDummy() == null ? "" : outgoingRoute.getDummy()));
					} else {
						// Without a stop ID, only the route part of the server text is used. The
						// stop number then comes from the item, which validateUniqueItem may have
						// set from the planned route stop.
						String infoToDisplay = ProxyAppServer.getInstance().getScanMgr()
								.getRouteNumberAndDescriptioForScanDisplay(routeID, stopID);

						String info[] = infoToDisplay.split("///");

						txtMessageArea.setText(info[0] + " " + res.getString("routeStop") + " : "
								+ uniqueItemScanInfo.getOutRouteStopNr() + " "
								+ (outgoingRoute.getDummy() == null ? "" : outgoingRoute.getDummy()));
					}
				}
			} else {
				txtMessageArea.setText(res.getString("txtMessageArea_Text2"));
			}

		} else {
			txtMessageArea.setText(res.getString("txtMessageArea_Text2"));
		}

		displayOutscanReasonCode(uniqueItemScanInfo);

		// Stock deliveries get an icon and a sound; other items clear the icon of the previous
		// scan.
		if (uniqueItemScanInfo.isDeliveryFromStock()) {
			lblIcon.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/deliveryfromstock.gif"));
			SoundPlayer.playSound(ABSSoundsProvider.getInstance().getDelFromStockScanningSound(), true);
		} else {
			lblIcon.setIcon(null);
		}

		// A customer number of 0 or less leaves customer null, which clears the customer field and
		// keeps the info button off.
		customer = null;
		if (uniqueItemScanInfo.getCustomerNumber() > 0L) {
			customer = new Customer(uniqueItemScanInfo.getCustomerID());
			customer.setNumber(uniqueItemScanInfo.getCustomerNumber());
			customer.setName(uniqueItemScanInfo.getCustomerName());
			customer.setVariableServices(uniqueItemScanInfo.getVariableServices());

			// btnVariableCharges exists only with the module, hence the guard. It is enabled for
			// customers whose variable services value is not 0.
			if (hasVariableServices) {
				if (customer.getVariableServices() != 0) {
					btnVariableCharges.setEnabled(true);
				} else {
					btnVariableCharges.setEnabled(false);
				}

			}
		}

		if (hasInternalcalcAndOverallUnique()) {
			txtProcessingBU.setText(uniqueItemScanInfo.getProcessingBUCode(),
					uniqueItemScanInfo.getProcessingBUDescription());
		}

		txtCustomer.setCustomer(customer);

		// The background is read after setCustomer for this customer, so this test must stay after
		// that call.
		if (txtCustomer.getBackground() == ABSSettings.COLOR_USERINFO && customer != null)
			addInfoBtn(true, 3);
		else
			addInfoBtn(false, 3);

		txtDepartment.setText("" + uniqueItemScanInfo.getDepartmentNumber(),
				uniqueItemScanInfo.getDepartmentDescription());
		lblWearer.setText(res.getString("lblWearer_Text"));
		txtWearer.setText("" + uniqueItemScanInfo.getWearerConsNumber(),
				uniqueItemScanInfo.getWearerConsDescription());
		txtParentProduct.setText(uniqueItemScanInfo.getParentProductCode(),
				uniqueItemScanInfo.getParentProductDescription());
		txtProduct.setText(uniqueItemScanInfo.getProductCode(), uniqueItemScanInfo.getProductDescription());
		txtSize.setText(uniqueItemScanInfo.getSizeCodeCrSticker(), uniqueItemScanInfo.getSizeDescription());
		txtStatus.setText(uniqueItemScanInfo.getStatusDescription());
		txtLastStay.setText(uniqueItemScanInfo.getStayDescription());
		if (uniqueItemScanInfo.getStayChangeDate() != null) {
			txtSince.setDate(uniqueItemScanInfo.getStayChangeDate());
		} else {
			txtSince.clearField();
			txtSince.setDate(null);
		}

		txtSecondaryID.setText(uniqueItemScanInfo.getSecondaryID());
		txtDayTotal.setText("" + countInfo.getDayTotal());

		txtTransportArticle.setText(uniqueItemScanInfo.getMatLabel(), uniqueItemScanInfo.getTransportArticleDesc());
		txtFinishingMethod.setText(uniqueItemScanInfo.getFinishingMethodCode(),
				uniqueItemScanInfo.getFinishingMethodDescr());
		// Late pieces show a fixed red text, and garment sort leaves the field for the box number
		// written in actionsAfterProcess. Otherwise the content depends on sorting support.
		if (!lateScreen) {
			txtSortingSystem.setBackground(Color.blue.darker());
			txtSortingSystem.setForeground(Color.white);
		}
		if (lateScreen) {
			txtSortingSystem.setBackground(ABSStyleProperties.NEW_RED_COLOR);
			txtSortingSystem.setForeground(Color.white);
			txtSortingSystem.setText(res.getString("txtSortingSystem_Text"));
		} else if (batchMode == BATCH_MODE_GARMENTSORT) {
			titleGroup[1].setText(res.getString("lblBoxNumber"));
			txtSortingSystem.setText("");
		} else {
			if (!hasSortingSupport) {
				if (!lateScreen) {
					txtSortingSystem.setText(uniqueItemScanInfo.getSortingInfo1(),
							uniqueItemScanInfo.getSortingInfo2());
					// getSortingInfo selects what the field means. 0 clears it, 2 and 8 share the
					// bank locker heading, and 10 colors the field with the washing process color.
					// Values without a case keep the heading of the previous scan.
					switch (uniqueItemScanInfo.getSortingInfo()) {
						case 0:
							titleGroup[1].setText(res.getString("txtNoSortingInfo"));
							txtSortingSystem.setBackground(this.getBackground());
							txtSortingSystem.setText("");
							break;
						case 1:
							titleGroup[1].setText(res.getString("txtDepartment"));
							break;
						case 2:
						case 8:
							titleGroup[1].setText(res.getString("txtBankLocker"));
							break;
						case 3:
							titleGroup[1].setText(res.getString("txtGarmentDispenser"));
							break;
						case 4:
							titleGroup[1].setText(res.getString("txtDeliveryPoint"));
							break;
						case 5:
							titleGroup[1].setText(res.getString("txtServiceTeam"));
							break;
						case 6:
							titleGroup[1].setText(res.getString("lblFinishingMethod"));
							break;
						case 9:
							titleGroup[1].setText(res.getString("txtSortAddress"));
							break;
						case 10:
							titleGroup[1].setText(res.getString("lblWashingProcess"));
							txtSortingSystem.setBackground(uniqueItemScanInfo.getWashingProcessColor());
							if (soundWashChanged != null && uniqueItemScanInfo.getSortingInfo1() != null) {

								// Example: wash process texts A, A, B on three scans play the
								// sound at the first A, since lastWashProcess starts null, and at
								// B.
								if (!uniqueItemScanInfo.getSortingInfo1().equals(lastWashProcess)) {
									lastWashProcess = uniqueItemScanInfo.getSortingInfo1();
									SoundPlayer.playSound(soundWashChanged.getSound(), true);
								}
							}
							break;
					}
				} else {
					txtSortingSystem.setText(res.getString("txtSortingSystem_Text"));
				}
			} else {
				// remove current for resetting
				txtSortingSystem.setBackground(this.getBackground());
				// The field is emptied first, so an item without sort batch contents leaves it
				// blank.
				txtSortingSystem.setText(null);

				titleGroup[1].setText(res.getString("txtSortingPosition"));

				// With sorting support, the field shows this item's sort batch position in the
				// batch color and plays that position's sound. The result also becomes
				// currentSortBatchContents, including null, which turns New batch off.
				if (uniqueItemScanInfo != null) {
					currentSortBatchContents = ProxyAppServer.getInstance().getGarmentMgr()
							.getSortBatchContentsForOutscan(uniqueItemScanInfo.getId(), 2,
									uniqueItemScanInfo.getCustomerID(), uniqueItemScanInfo.getWearerConsNumber());
				}

				if (currentSortBatchContents != null) {
					txtSortingSystem.setBackground(currentSortBatchContents.getSortBatch().getColor());
					txtSortingSystem.setText(currentSortBatchContents.getPosition() + "");

					SoundConfiguration soundConfig = ProxyAppServer.getInstance().getGarmentMgr()
							.getSoundConfigurationForEvent("Sort", currentSortBatchContents.getPosition() + "");
					if (soundConfig != null) {
						SoundPlayer.playSound(soundConfig.getSound(), true);
					}
				}

				// All positions are switched off, then commands for the item's position are sent.
				// The last command depends on whether the sort batch counts no garments inscan
				// yet. Device errors are ignored so the display completes.
				if (positekLED != null && currentSortBatchContents != null) {
					prevBatchPosition = (int) currentSortBatchContents.getPosition();
					try {
						positekLED.sendCommandToAllPositions(PositekLED.LIGHT_OFF);
						positekLED.sendCommand(prevBatchPosition, (byte) (0x30 + 2));
					} catch (Exception e) {
					}

					if (currentSortBatchContents.getSortBatch().getNumberOfGarmentsInscan() == 0) {
						try {
							positekLED.sendCommand(prevBatchPosition, (byte) (0x30 + 3));
						} catch (Exception e) {
						}
					} else {
						try {
							positekLED.sendCommand(prevBatchPosition, PositekLED.LIGHT_GREEN);
						} catch (Exception e) {
						}
					}
				}
			}

		}

		// The full customer is loaded to learn whether the same container must be returned. The
		// container goes to the screen and to countInfo, where validateUniqueItem compares the
		// next item's container with it.
		if (batchMode == BATCH_MODE_CLEANROOMBATCHES) {
			customer = ProxyAppServer.getInstance().getCustomerMgr()
					.getCustomerInfo(uniqueItemScanInfo.getCustomerID());

			if (customer.isReturnSameContainer()) {
				String container = getContainer(uniqueItemScanInfo);

				txtCustomerContainerCode.setText(container);
				countInfo.setCustomerContainer(container);
				setVisibleCustomerContainer(true);
			} else {
				setVisibleCustomerContainer(false);
			}
		}

		// The container sticker count returns to 1 after each scan.
		spContainerStickers.setIntValue(1);

	}

	/**
	 * Asks the ORS manager for this item's customer container in the current cleanroom batch.
	 * Server or SQL errors are reported and give null, which validateUniqueItem then treats as a
	 * different container whenever one is recorded.
	 */
	private String getContainer(UniqueItemScanInfo uniqueItemScanInfo) {
		try {
			return ProxyAppServer.getInstance().getOrsMgr().getCustomerContainerForOutscan(uniqueItemScanInfo, cleanroomBatch.getID());
		} catch (ServerArchipelException | SQLException e) {
			ExceptionHandler.handle(e);
			return null;
		}
	}

	/**
	 * Shows the reason code only for stock deliveries that ask for it, preferring its description
	 * over the code. scanStart hides the label before the next scan.
	 */
	private void displayOutscanReasonCode(UniqueItemScanInfo uniqueItemScanInfo) {
		if (uniqueItemScanInfo.isDeliveryFromStock() && uniqueItemScanInfo.isShowReasonCodeOutscan()) {
			lblReasonCodeDescription.setVisible(true);
			lblReasonCodeDescription.setText(uniqueItemScanInfo.getReasonCodeDescription() != null ? uniqueItemScanInfo.getReasonCodeDescription()
					: uniqueItemScanInfo.getReasonCode());
		}
	}

	private void addInfoBtn(boolean addInfo, int lineNo) {
		btnInfo.setEnabled(addInfo);
	}

	/**
	 * With sorting support, searches the LED device. A missing device gives a warning, except with
	 * the PHS database code or when THROW_EXCEPTION is off. LED calls elsewhere are skipped while
	 * positekLED is null.
	 */
	private void initializeSort() {
		if (hasSortingSupport) {
			try {
				positekLED = ABSSettings.getInstance().searchPositekLED();
			} catch (Exception e) {
				ExceptionHandler.handle(e, "");
			}
			if (positekLED == null && JIDCodeField.THROW_EXCEPTION && !isCustomerPHS) {
				JOptionPane.showMessageDialog(this.getParent(), res.getString("msgNoDevice"),
						res.getString("msgError"), JOptionPane.WARNING_MESSAGE);
			}
		}
	}

	/**
	 * Reads the remaining module flags and database codes, then creates every label, field and
	 * button with its key, icon and start state; jbInit places them later.
	 */
	private void initialize() {

		// Cleanroom mode needs both the module flag read in initControls and a batch given to the
		// constructor.
		if (hasCleanRoomBatches && (cleanroomBatch != null)) {
			batchMode = BATCH_MODE_CLEANROOMBATCHES;
		}

		isDestroy = false;

		try {
			hasModuleBatchJob = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BATCHJOB");
		} catch (Exception ex) {
			hasModuleBatchJob = false;
			ExceptionHandler.handleWithLogOnly(ex, "");
		}

		try {
			hasSortingSupport = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SORTINGSUPPORT");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		isCustomerSMG = false;
		try {
			isCustomerSMG = CustomerCode.SMG.getCode()
					.equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, "");
			isCustomerSMG = false;
		}

		isCustomerPHS = false;
		try {
			// A null database code makes equals throw; the catch keeps the flag false.
			isCustomerPHS = ProxyAppServer.getInstance().getDatabaseCode().equals("PHS");
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, "");
			isCustomerPHS = false;
		}
		initializeSort();

		IDCodeField.addFocusListener(new OutScanIDCodeFocusListener(this));

		res = ABSResourceBundle.getBundle("OutscanForm_Res");
		titleGroup = new JABSFaddingLabel[4];
		for (int i = 0; i < 4; i++)
			titleGroup[i] = new JABSFaddingLabel();

		titleGroup[0].setText(res.getString("lblPreviousScan"));
		// The starting text is replaced by jbInit and then by each scan.
		titleGroup[1].setText((hasSortingSupport ? res.getString("txtSortingPosition")
				: res.getString("lblWashingProcess")));
		titleGroup[2].setText(res.getString("lblDetails"));
		titleGroup[3].setText(res.getString("lblCounters"));

		lblBatchNo = new JLabel();
		lblBatchNo.setText(res.getString("lblBatchNo"));
		txtBatchNo = new JABSRedisplayField();
		txtBatchNo.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblBatchNo.setLabelFor(txtBatchNo);

		lblSterilizer = new JLabel();
		lblSterilizer.setText(res.getString("lblSterilizer"));
		txtSterilizer = new JABSRedisplayField();
		txtSterilizer.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		lblSterilizer.setLabelFor(txtSterilizer);

		lblProgram = new JLabel();
		lblProgram.setText(res.getString("lblProgram"));
		txtProgram = new JABSRedisplayField();
		txtProgram.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		lblProgram.setLabelFor(txtProgram);
		
		lblChargeNo = new JLabel();
		lblChargeNo.setText(res.getString("lblChargeNo"));
		txtChargeNo = new JABSRedisplayField();
		txtChargeNo.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		lblChargeNo.setLabelFor(txtChargeNo);

		lblCustomerContainer = new JLabel();
		lblCustomerContainer.setFont(new java.awt.Font(null, Font.BOLD, 18));
		lblCustomerContainer.setText(res.getString("lblCustomerContainer"));
		txtCustomerContainerCode = new JLabel();
		txtCustomerContainerCode.setFont(new java.awt.Font(null, Font.BOLD, 18));
		txtCustomerContainerCode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblCustomerContainer.setLabelFor(txtCustomerContainerCode);

		setVisibleCustomerContainer(false);

		lblCustomer = new JLabel();
		lblCustomer.setText(res.getString("lblCustomer_Text"));
		txtCustomer = new JABSRedisplayCustomer(parentFrame, UniqueItem.getDialogCodeForScanType(dialogType));

		btnInfo = new JABSButton(true);
		btnInfo.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/info.gif"));
		btnInfo.setPreferredSize(ABSGridBagPanel.TOUCH_FIELD);
		btnInfo.setEnabled(false);
		btnInfo.addActionListener(new OutScanInfoButtonListener(this));

		lblDepartment = new JLabel();
		lblDepartment.setText(res.getString("lblDepartment"));
		txtDepartment = new JABSRedisplayField();

		lblWearer = new JLabel();
		lblWearer.setText(res.getString("lblWearer_Text"));
		txtWearer = new JABSRedisplayField();

		txtSortingSystem = new JSortInfo();

		// The processing BU fields are created only with internal calculation and overall unique
		// IDs; each use of them sits behind the same check.
		if (hasInternalcalcAndOverallUnique()) {
			lblProcessingBU = new JLabel();
			lblProcessingBU.setText(res.getString("lblProcessingBU_Text"));
			txtProcessingBU = new JABSRedisplayField();
		}

		lblProduct = new JLabel();
		lblProduct.setText(res.getString("lblProduct_Text"));
		txtProduct = new JABSRedisplayField();

		lblParentProduct = new JLabel();
		lblParentProduct.setText(res.getString("lblParentProduct_Text"));
		txtParentProduct = new JABSRedisplayField();
		lblParentProduct.setLabelFor(txtParentProduct);

		lblSize = new JLabel();
		lblSize.setText(res.getString("lblSize_Text"));
		txtSize = new JABSRedisplayField();

		lblStatus = new JLabel();
		lblStatus.setText(res.getString("lblStatus_Text"));
		txtStatus = new JABSRedisplayField();

		lblLastStay = new JLabel();
		lblLastStay.setText(res.getString("lblLastStay_Text"));
		txtLastStay = new JABSRedisplayField();

		lblSince = new JLabel();
		lblSince.setText(res.getString("lblSince_Text"));
		txtSince = new JABSRedisplayDate();

		lblTransportArticle = new JLabel();
		lblTransportArticle.setText(res.getString("lblTransportArticle"));
		txtTransportArticle = new JABSRedisplayField();
		txtTransportArticle.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

		lblFinishingMethod = new JLabel();
		lblFinishingMethod.setText(res.getString("lblFinishingMethod"));
		txtFinishingMethod = new JABSRedisplayField();
		txtFinishingMethod.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

		lblDayTotal = new JLabel();
		lblDayTotal.setText(res.getString("lblDayTotal_Text"));
		txtDayTotal = new JABSRedisplayField();
		lblCustomerTotal = new JLabel();
		lblCustomerTotal.setText(res.getString("lblCustomerTotal_Text"));

		lblSecondaryID = new JLabel();
		lblSecondaryID.setText(res.getString("lblSecondaryID"));
		txtSecondaryID = new JABSRedisplayField();
		txtSecondaryID.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

		lblReasonCodeDescription = new JLabel();
		lblReasonCodeDescription.setBackground(ABSStyleProperties.NEW_RED_COLOR);
		lblReasonCodeDescription.setHorizontalAlignment(SwingConstants.CENTER);
		lblReasonCodeDescription.setVerticalAlignment(SwingConstants.CENTER);
		lblReasonCodeDescription.setOpaque(true);
		lblReasonCodeDescription.setBorder(BorderFactory.createEmptyBorder(40, 40, 40, 40));
		lblReasonCodeDescription.setForeground(Color.WHITE);
		lblReasonCodeDescription.setFont(new java.awt.Font("Arial", Font.BOLD, 22));
		lblReasonCodeDescription.setVisible(false);

		lblCleanroomBatchNumber = new JLabel();
		lblCleanroomBatchNumber.setText(res.getString("lblCleanroomBatchNumber_Text"));
		txtCleanroomBatchNumber = new JABSRedisplayField();
		txtCleanroomBatchNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

		lblCleanroomBatchCounter = new JLabel();
		lblCleanroomBatchCounter.setText(res.getString("lblCleanroomBatchCounter_Text"));
		txtCleanroomBatchCounter = new JABSRedisplayField();
		txtCleanroomBatchCounter.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

		// Number of stickers per press of the container sticker button, kept between 1 and 99 and
		// never empty.
		lblContainerStickers = new JLabel(res.getString("lblContainerStickers"));
		spContainerStickers = new JABSSpinField();
		spContainerStickers.setNotNull(true);
		spContainerStickers.setMinMaxValues(1, 99);
		spContainerStickers.setSpinStep(1);
		spContainerStickers.setIntValue(1);
		spContainerStickers.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

		ContainerStickerAction containerStickerAction = new ContainerStickerAction(this, "containerSticker");
		btnContainerSticker = new JScanButton(KeyEvent.VK_F12, res.getString("btnContainerSticker"), containerStickerAction);
		btnContainerSticker.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/printgrid.gif"));

		btnPutFlag = new JScanButton(KeyEvent.VK_F3, res.getString("btnPut_Flag"), new JGenericScanPanel.PutFlagAction());
		btnPutFlag.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/placeflag.gif"));
		btnNewBatch = new JScanButton(KeyEvent.VK_F2, res.getString("btnNewBatch"), new NewBatchAction(this, null));
		btnNewBatch.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/newbatch.gif"));

		btnPrintSticker = new JScanButton(KeyEvent.VK_F4, res.getString("btnPrintSticker"), new PrintStickerAction(
				this, null));
		btnPrintSticker.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/printcontainerlabel.gif"));

		btnRewash = new JScanButton(KeyEvent.VK_F4, res.getString("Rewash"), new RewashAction(this, null));
		btnRewash.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/rewash.gif"));

		btnNewCleanroomBatch = new JScanButton(KeyEvent.VK_F9, res.getString("btnNewBatch"), new NewCleanroomBatchAction(this, null));
		btnNewCleanroomBatch.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/newbatch.gif"));
		btnPairScan = new JScanButton(KeyEvent.VK_F7, res.getString("btnPairScan"), new PairScanAction(this, null));
		btnPairScan.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/pairScan.png"));
		btnChargeInfo = new JScanButton(KeyEvent.VK_F8, res.getString("btnChargeInfo"), new ChargeInfoAction(this, null));
		btnChargeInfo.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/shield.png"));
		btnDetails = new JScanButton(KeyEvent.VK_F9, res.getString("btnDetails"), new DetailsAction(this, null));
		btnDetails.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/details.gif"));
		
		btnChargeInfo.setEnabled(false);

		// With the batch job module, repair runs RepairActionBNL and its enable state follows
		// isBnlRepairButtonEnabled. Otherwise scanEnd enables it when the item has an image.
		if (hasModuleBatchJob) {
			btnRepairPointer = new JScanButton(KeyEvent.VK_F5, res.getString("btnRepair_Pointer"), new RepairActionBNL(this));
		} else {
			btnRepairPointer = new JScanButton(KeyEvent.VK_F5, res.getString("btnRepair_Pointer"),
					new JGenericScanPanel.RepairAction(false));
		}
		btnRepairPointer.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/repairpointer.gif"));
		btnReprintLabel = new JScanPrintButton(KeyEvent.VK_F6, res.getString("btnReprint_Label"),
				new JGenericScanPanel.ReprintAction());
		btnLatePieces = new JScanButton(KeyEvent.VK_F7, res.getString("btnLate_Pieces"),
				new LatePiecesAction(this, null));
		btnLatePieces.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/latepieces.gif"));
		btnDeliveryNote = new JScanButton(KeyEvent.VK_F8, res.getString("btnDelivery_Note"), new DeliveryNoteAction(
				this, null));
		btnDeliveryNote.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/deliverynote.gif"));
		btnCompleteness = new JScanButton(KeyEvent.VK_F9, res.getString("btnCompleteness"), new CompletenessAction(this,
				null));
		btnCompleteness.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/completeness.gif"));

		btnBackToOutscan = new JScanButton(KeyEvent.VK_F10, res.getString("btnBack_to_Outscan"), new BackToOutscanAction(
				this, null));
		btnBackToOutscan.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/prior.gif"));

		btnMultiReadScan = new JScanButton(77, 2, res.getString("btnMultiReadScan"),
				new MultiReadScanAction(this, null));
		btnMultiReadScan.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/multiread.gif"));
		
		hasVariableServices = false;
		try {
			hasVariableServices = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "VARIABLESERVICES");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		// Without the module, btnVariableCharges stays null.
		if (hasVariableServices) {
			btnVariableCharges = new JScanButton(KeyEvent.VK_F11, res.getString("btnVariableCharges"),
					new JGenericScanPanel.VariableChargesAction());
			btnVariableCharges.setEnabled(false);
		}
		
		// Put flag waits for a scan; scanEnd and processFinished enable it.
		btnPutFlag.setEnabled(false);

		// The same New batch rule appears in scanEnd and processFinished: cleanroom stickers, a
		// current sort batch under sorting support, or garment sort mode.
		btnNewBatch.setEnabled(usePrintCrSticker || ((hasSortingSupport && currentSortBatchContents != null) || (batchMode == BATCH_MODE_GARMENTSORT)));

		btnPrintSticker.setEnabled(useASSISTEDSORTING ? false : false);

		btnRewash.setEnabled(false);
		// No garment batch is chosen yet at this point, so this starts false.
		btnDeliveryNote.setEnabled(batchMode == BATCH_MODE_GARMENTSORT && currentGarmentBatch != null);
		btnCompleteness.setEnabled(false);
		btnNoDelivery.setEnabled(false);
		btnPairScan.setEnabled(false);

	}

	private void setVisibleCustomerContainer(boolean visible) {
		lblCustomerContainer.setVisible(visible);
		txtCustomerContainerCode.setVisible(visible);
	}

	/**
	 * Prints container stickers in advance for a distribution point. It finds the stop number,
	 * builds one report parameter row per sticker, and prints through the OutScan print
	 * configuration if one exists. Returns that configuration's preview flag, and false otherwise
	 * or on error.
	 */
	public boolean printContainerStickers(long routeID, long distributionPointID, long deliveryPointID,
			long customerID, Date deliveryDate, int noOfStickers) {
		try {

			ReportEngineNew ren = new ReportEngineNew("ContainerStickersInAdvance.rpt");
			int stopNr = 0;
			try {
				// The stop comes from the route stop of customer, route and delivery point. When
				// there is none, stop and route are looked up by delivery date: index 1 of the
				// result is the stop number and index 2 the route ID. Errors only log, leaving
				// stop 0 and the given route.
				RouteStop rs = ProxyAppServer.getInstance().getDeliveryMgr()
						.getRouteStopForCustRouteDelPoint(customerID, routeID, deliveryPointID);
				if (rs != null) {
					stopNr = rs.getStopNumber();
				} else {
					ArrayList result = ProxyAppServer.getInstance().getDeliveryMgr()
							.getStopNumberAndRouteForDelDateCustDelPoint(ABSUtil.fromDateToLong(deliveryDate),
									customerID, deliveryPointID);
					stopNr = (Integer) result.get(1);
					routeID = (Long) result.get(2);
				}
			} catch (Exception ex) {
				ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
			}

			// Uses the user's language when it translates descriptions, otherwise the plant's; the
			// language is reloaded to read its code.
			Language language = null;
			if (ABSSettings.getCurrentLanguage().isTranslateDescription()) {
				language = ABSSettings.getCurrentLanguage();
			} else {
				language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
			}

			language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(),
					Language.class);

			ReportParam rp = null;
			ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();
			// Example: noOfStickers 3 gives rows k = 1, 2, 3, each with the distribution point,
			// route, delivery point and language code. A count of 0 gives no rows.
			for (int k = 1; k <= noOfStickers; k++) {
				rp = new ReportParam(distributionPointID, k);
				rp.setNumber1Value(routeID);
				rp.setNumber4Value(deliveryPointID);
				rp.setStringValue2(language.getCode());
				parameters.add(rp);
			}

			// A missing delivery date is sent as the ABS maximum date.
			ren.setParameter("{?PARAM_DELIVERYDATE}",
					(deliveryDate != null ? String.valueOf(deliveryDate) : String.valueOf(ABSUtil.getABSMaxDate())));

			ren.setParameter("{?PARAM_STOP_NUMBER}", String.valueOf(stopNr));

			ren.setParameter("{?PARAM_PLANT_NAME}", ABSSettings.getCurrentBusinessUnit().getPlant().getName());

			String phone = ABSSettings.getCurrentBusinessUnit().getPlant().getPhoneNo();
			if (phone == null) {
				phone = "";
			}

			ren.setParameter("{?PARAM_PLANT_PHONE_NO}", phone);
			ren.setParameter("{?PARAM_BUSINESSUNIT_DESC}", ABSSettings.getCurrentBusinessUnit().getDescription());
			ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());

			// If storing the parameters fails, the report is still sent with run ID -1.
			long reportRunID = -1;
			try {
				reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
			ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));

			// A print configuration for the OutScan form and this report decides the printing;
			// without one, PrintingEngineManager.print sends the report.
			FormPrintConfiguration printConfigured = PrintingEngineManager.getInstance().hasPrintConfiguration(
					"OutScan", ren.getReportFileName(), ABSSettings.getWorkstationSettings());
			if (printConfigured != null) {
				PrintingEngineManager.getInstance().doPrintConfigured(ren, null, 0, "OutScan", true, 0,
						ABSSettings.getWorkstationSettings());
				return printConfigured.isPreview();
			} else {
				PrintingEngineManager.getInstance().print(ren);
			}

		} catch (Exception e) {
			ExceptionHandler.handle(e);
			return false;
		}
		return false;
	}

	/**
	 * Lays the form out on a grid. Rows 1 to 5 hold the previous scan's customer, department and
	 * wearer beside the sorting field; the rows below hold item details beside the counters.
	 * Columns 6 and 7 depend on batch mode and modules, so this must run after those flags are
	 * read.
	 */
	private void jbInit() {

		gridBagPanel = new ABSGridBagPanel();

		int lineNo = 1;
		gridBagPanel.addFilledComponent(titlePreviousScan, lineNo, 1, 5, 1, 2);
		// Garment sort labels the sorting column as box number.
		if (batchMode == BATCH_MODE_GARMENTSORT) {
			titleGroup[1].setText(res.getString("lblBoxNumber"));
		} else
			titleGroup[1].setText(res.getString("lblSortingInfo"));

		gridBagPanel.addFilledComponent(titleGroup[1], lineNo, 6, 2, 1, 2);

		// row1
		lineNo++;
		if (hasInternalcalcAndOverallUnique()) {
			gridBagPanel.addComponent(lblProcessingBU, lineNo, 1);
			txtProcessingBU.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			gridBagPanel.addFilledComponent(txtProcessingBU, lineNo, 2, 4, 1, 2);
		}
		gridBagPanel.addFilledComponent(txtSortingSystem, lineNo, 6, 2, 5, 1);

		// row2
		lineNo++;
		addInfoBtn(false, lineNo);
		gridBagPanel.addComponent(lblCustomer, lineNo, 1);
		txtCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		gridBagPanel.addFilledComponent(txtCustomer, lineNo, 2, 3, 1, 2);
		gridBagPanel.addAnchoredComponent(btnInfo, lineNo, 5, GridBagConstraints.EAST);

		// row3
		lineNo++;
		gridBagPanel.addComponent(lblDepartment, lineNo, 1);
		txtDepartment.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		gridBagPanel.addFilledComponent(txtDepartment, lineNo, 2, 4, 1, 2);

		// row4
		lineNo++;
		gridBagPanel.addComponent(lblWearer, lineNo, 1);
		txtWearer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		gridBagPanel.addFilledComponent(txtWearer, lineNo, 2, 4, 1, 2);

		// row5_dummy
		lineNo++;
		JLabel dummyLabel = new JLabel("    ");
		gridBagPanel.addComponent(dummyLabel, lineNo, 1);

		// row6
		lineNo++;
		gridBagPanel.addFilledComponent(titleGroup[2], lineNo, 1, 5, 1, 2);
		gridBagPanel.addFilledComponent(titleGroup[3], lineNo, 6, 2, 1, 2);

		// row7
		lineNo++;

		gridBagPanel.addComponent(lblParentProduct, lineNo, 1);
		txtParentProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		gridBagPanel.addFilledComponent(txtParentProduct, lineNo, 2, 4, 1, 2);

		gridBagPanel.addComponent(lblDayTotal, lineNo, 6);
		txtDayTotal.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		gridBagPanel.addAnchoredComponent(txtDayTotal, lineNo, 7, GridBagConstraints.EAST);

		// row8
		lineNo++;
		gridBagPanel.addComponent(lblProduct, lineNo, 1);
		txtProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		gridBagPanel.addFilledComponent(txtProduct, lineNo, 2, 4, 1, 2);
		if (batchMode == BATCH_MODE_CLEANROOMBATCHES) {
			gridBagPanel.addComponent(lblSterilizer, lineNo, 6);
			gridBagPanel.addAnchoredComponent(txtSterilizer, lineNo, 7, GridBagConstraints.EAST);
		}

		// row9
		lineNo++;
		gridBagPanel.addComponent(lblSize, lineNo, 1);
		txtSize.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		gridBagPanel.addFilledComponent(txtSize, lineNo, 2, 4, 1, 2);
		// The sticker or garment batch number and counter use columns 6 and 7, except in cleanroom
		// mode, which fills the same cells with sterilizer, program and charge number.
		if ((usePrintCrSticker || batchMode == BATCH_MODE_GARMENTSORT)
				&& (batchMode != BATCH_MODE_CLEANROOMBATCHES)) {
			gridBagPanel.addComponent(lblCleanroomBatchNumber, lineNo, 6);
			txtCleanroomBatchNumber.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
			gridBagPanel.addAnchoredComponent(txtCleanroomBatchNumber, lineNo, 7, GridBagConstraints.EAST);
		}
		if (batchMode == BATCH_MODE_CLEANROOMBATCHES) {
			gridBagPanel.addComponent(lblProgram, lineNo, 6);
			gridBagPanel.addAnchoredComponent(txtProgram, lineNo, 7, GridBagConstraints.EAST);
		}

		// row10
		lineNo++;
		gridBagPanel.addComponent(lblStatus, lineNo, 1);
		txtStatus.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		gridBagPanel.addComponent(txtStatus, lineNo, 2);
		gridBagPanel.addComponent(lblFinishingMethod, lineNo, 3);
		gridBagPanel.addFilledComponent(txtFinishingMethod, lineNo, 4, 2, 1, 2);
		if ((usePrintCrSticker || batchMode == BATCH_MODE_GARMENTSORT)
				&& (batchMode != BATCH_MODE_CLEANROOMBATCHES)) {
			gridBagPanel.addComponent(lblCleanroomBatchCounter, lineNo, 6);
			txtCleanroomBatchCounter.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
			gridBagPanel.addAnchoredComponent(txtCleanroomBatchCounter, lineNo, 7, GridBagConstraints.EAST);
		}
		if (batchMode == BATCH_MODE_CLEANROOMBATCHES) {
			gridBagPanel.addComponent(lblChargeNo, lineNo, 6);
			gridBagPanel.addAnchoredComponent(txtChargeNo, lineNo, 7, GridBagConstraints.EAST);
		}

		// row11
		lineNo++;
		gridBagPanel.addComponent(lblLastStay, lineNo, 1);
		txtLastStay.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		gridBagPanel.addComponent(txtLastStay, lineNo, 2);
		gridBagPanel.addComponent(lblSince, lineNo, 3);

		gridBagPanel.addFilledComponent(txtSince, lineNo, 4, 2, 1, 2);
		// The container sticker spinner needs the SMG code and the workstation option, and is left
		// out in cleanroom mode, where the customer container takes the cells.
		if (isCustomerSMG && ABSSettings.getWorkstationSettings().isPrintContainerSticker()
				&& batchMode != BATCH_MODE_CLEANROOMBATCHES) {
			gridBagPanel.addComponent(lblContainerStickers, lineNo, 6);
			gridBagPanel.addAnchoredComponent(spContainerStickers, lineNo, 7, GridBagConstraints.EAST);
		}
		if (batchMode == BATCH_MODE_CLEANROOMBATCHES) {
			gridBagPanel.addComponent(lblCustomerContainer, lineNo, 6);
			gridBagPanel.addAnchoredComponent(txtCustomerContainerCode, lineNo, 7, GridBagConstraints.EAST);
		}

		// row12
		lineNo++;
		gridBagPanel.addComponent(lblSecondaryID, lineNo, 1);
		gridBagPanel.addComponent(txtSecondaryID, lineNo, 2);
		gridBagPanel.addComponent(lblTransportArticle, lineNo, 3);
		gridBagPanel.addFilledComponent(txtTransportArticle, lineNo, 4, 2, 1, 2);

		if (isCustomerSMG && ABSSettings.getWorkstationSettings().isPrintContainerSticker()) {
			gridBagPanel.addAnchoredComponent(btnContainerSticker, lineNo, 7, GridBagConstraints.EAST);
		}
		// row13
		lineNo++;
		gridBagPanel.addFilledComponent(lblReasonCodeDescription, lineNo, 1, 5, 4, 1);

		contentPanel.setLayout(new BorderLayout());
		JPanel innerPanel = new JPanel();
		innerPanel.setLayout(new BorderLayout());

		innerPanel.add(gridBagPanel, BorderLayout.CENTER);
		contentPanel.add(innerPanel, BorderLayout.NORTH);

		lblIcon = new JLabel();
		IDCodePanel.add(lblIcon, BorderLayout.EAST);
		// Cleanroom mode shows its batch number next to the ID code field.
		if (batchMode == BATCH_MODE_CLEANROOMBATCHES) {
			ABSGridBagPanel batchNoPanel = new ABSGridBagPanel();
			batchNoPanel.addComponent(lblBatchNo, 1, 1);
			batchNoPanel.addComponent(txtBatchNo, 1, 2);
			IDCodePanel.add(batchNoPanel, BorderLayout.CENTER);
		}
	}

	public boolean isOpenSelectBatchAfterDeliveryNote() {
		return openSelectBatchAfterDeliveryNote;
	}

	public void setOpenSelectBatchAfterDeliveryNote(boolean openSelectBatchAfterDeliveryNote) {
		this.openSelectBatchAfterDeliveryNote = openSelectBatchAfterDeliveryNote;
	}

	private void actionNewBatch() {
		actionNewBatch(false);
	}

	/**
	 * In garment sort mode with an open batch, the user picks 0 mark completed, 1 leave open, or
	 * cancel. After 0 or 1 the selection dialog opens. In other modes NewBatchForm opens and the
	 * ID field stays locked until its window closes.
	 */
	private void actionNewBatch(boolean frominit) {

		if (batchMode == BATCH_MODE_GARMENTSORT) {
			if (currentGarmentBatch != null) {
				try {
					JButton first = new JButton(res.getString("btnMarkCompleted"), ABSIconProvider.getInstance()
							.getImageIcon("/obvatia/icons/Print.gif"));
					JButton second = new JButton(res.getString("btnLeaveOpen"), ABSIconProvider.getInstance()
							.getImageIcon("/obvatia/icons/No.gif"));
					JButton third = new JButton(res.getString("btnCancel"), ABSIconProvider.getInstance()
							.getImageIcon("/obvatia/icons/Cancel.gif"));
					ArrayList<JButton> list = new ArrayList<JButton>(4);
					list.add(first);
					list.add(second);
					list.add(third);

					int nRet = new JABSMultipleOptionsPanel(this.getParentFrame(), this, res.getString("msgQuestion"),
							res.getString("msgCgangeBatch"), null, list).showOptionsDialog();

					if (nRet == 0) {
						try {
							ProxyAppServer.getInstance().getScanMgr()
									.setToCompletedGarmentBatch(currentGarmentBatch.getID());
						} catch (Exception ex) {
							ExceptionHandler.handle(ex);
						}
					} else if (nRet == 1) {
						// Leaving the batch open releases this workstation from it.
						ProxyAppServer.getInstance().getScanMgr()
								.releaseWorkstationForGarmentBatch(currentGarmentBatch.getID());
					}
					if (nRet == 0 || nRet == 1) {
						// nRet 0 passes true, so cancelling the selection does not bring back the
						// completed batch; after 1, cancelling keeps the current batch.
						openSelectGarmentBatchDialog(nRet == 0);
					}

				} catch (Exception ex) {
					ExceptionHandler.handle(ex);
				}
			} else
				openSelectGarmentBatchDialog(true);
		} else {
			try {
				NewBatchForm form = new NewBatchForm(parentFrame, frominit);
				IDCodeField.setEditable(false);
				form.setVisible(true);
				form.addWindowListener(new NewBatchWindowListener(this));
				// The counter is updated now, and again when the window closes through
				// NewBatchWindowListener.
				updateBatchAndCounter();
			} catch (Exception ex) {
				ExceptionHandler.handleWithDialog(ex, "Error !");
				IDCodeField.setEditable(true);
			}
		}
	}

	/**
	 * Syncs the sticker batch fields with the batch number held in ABSSettings. Example: the field
	 * shows B1 and the settings B2, so the count for B2 is read from the server; if both show B1,
	 * the local counter, say 17, is kept. Also clears currentSortBatchContents.
	 */
	private void updateBatchAndCounter() {
		if (!usePrintCrSticker) {
			return;
		}

		currentSortBatchContents = null;

		String oldBatch = txtCleanroomBatchNumber.getText();
		String newBatch = ABSSettings.getCleanroomBatchNumber();

		if (oldBatch == null || !oldBatch.equals(newBatch)) {
			// change batch, reset counter
			try {
				cleanroomBatchCounter = ProxyAppServer.getInstance().getScanMgr()
						.getNoOfScansPerCleanroomBatch(ABSSettings.getCurrentBusinessUnit().getID(),
								ABSSettings.getWorkstationSettings().getCode(), newBatch);
			} catch (Exception ex) {
				// A failed read keeps the previous counter value.
				ExceptionHandler.handleWithLogOnly(ex, "");
			}

		}

		updateBatchAndCounterText(newBatch, cleanroomBatchCounter);
	}

	private void updateBatchAndCounterText(String batchNr, long batchCounter) {
		txtCleanroomBatchNumber.setText(batchNr);
		txtCleanroomBatchCounter.setText("" + batchCounter);
	}

	/**
	 * Prints bank locker stickers. Outside a bank it prints one for the current item's locker. In
	 * a bank it prints one per collected locker, or nothing when none were collected. bankMode
	 * then returns to BANK_NOT_SET, also after an error, so the next bank item opens a new bank.
	 */
	private void actionPrintSticker() {
		try {
			String languageCode = "";
			Language language = null;
			if (ABSSettings.getCurrentLanguage().isTranslateDescription()) {
				language = ABSSettings.getCurrentLanguage();
			} else {
				language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
			}

			// If the reload fails, the code of the language object already held is used.
			try {
				language = (Language) ProxyAppServer.getInstance().getCustomerMgr()
						.genericLoad(language.getID(), Language.class);
			} catch (Exception ex) {
				ExceptionHandler.addToLog(ex.toString());
			}
			languageCode = language.getCode();

			ReportEngineNew ren = new ReportEngineNew("BankLockerSticker.rpt");
			ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
			ren.setParameter("{?PARAM_BUSINESSUNIT_ID}", String.valueOf(ABSSettings.getCurrentBusinessUnit().getID()));
			ren.setParameter("{?PARAM_PRODUCTIONDATE}", String.valueOf((new java.sql.Date(System.currentTimeMillis()))));
			ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();
			if (bankMode == BANK_NOT_SET) {
				ReportParam rp = new ReportParam(uniqueItemScanInfo.getLockerID());
				parameters.add(rp);
			} else {
				// bank mode
				if (lockersForPrintSticker.size() > 0) {
					for (Iterator it = lockersForPrintSticker.iterator(); it.hasNext();) {
						parameters.add(new ReportParam(((Long) it.next()).longValue()));
					}
				} else {
					// print nothing
				}
			}

			long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr()
					.createReportParams(parameters);
			ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));

			PrintingEngineManager.getInstance().print(ren);

		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, res.getString("msgError"));
		}
		bankMode = BANK_NOT_SET;
	}

	/**
	 * Applies only when the repaired item is the one on screen; action 2 goes through the same
	 * undo call as 1.
	 */
	public void undoOutscanForRepair(long uiID) {
		if (uniqueItemScanInfo != null)
			if (uniqueItemScanInfo.getId() == uiID) {
				undoOutScan(res.getString("repair"), 2);
			}
	}

	/**
	 * -999 matches no case in undoOutScan, so only the screen is reset and no server call is made.
	 */
	public void undoOutscanForRepairNoAction(long uiID) {
		if (uniqueItemScanInfo != null)
			if (uniqueItemScanInfo.getId() == uiID) {
				undoOutScan(res.getString("repair"), -999);
			}
	}

	/**
	 * Reverses the current scan. 0 calls rewashFromOutscanSortBatch, 1 and 2 call undoOutscan, and
	 * other values only reset the screen. An empty message leaves the sorting field as it was.
	 */
	private void undoOutScan(String undoTypeMsg, int actionType) {
		try {
			if (undoTypeMsg != null && !"".equalsIgnoreCase(undoTypeMsg.trim())) {
				txtSortingSystem.setBackground(ABSStyleProperties.NEW_RED_COLOR);
				txtSortingSystem.setText(undoTypeMsg);
			}

			switch (actionType) {
				case 0:
					ProxyAppServer.getInstance().getScanMgr()
							.rewashFromOutscanSortBatch(uniqueItemScanInfo.getPrimaryID());
					break;
				case 1:
				case 2:
					int ret = ProxyAppServer.getInstance().getScanMgr()
							.undoOutscan(uniqueItemScanInfo.getPrimaryID(), 0);
					// A result of 2 raises the packing note warning; the undo call has already run
					// by then.
					if (ret == 2) {
						JOptionPane
								.showMessageDialog(this, res.getString("msgOutscanItemOnPackingNote"),
										res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
					}
					break;
			}

			// Buttons acting on this item stay off until the next scan.
			btnRewash.setEnabled(false);
			btnPutFlag.setEnabled(false);
			btnRepairPointer.setEnabled(false);
			btnReprintLabel.setEnabled(false);
			btnNoDelivery.setEnabled(false);

			IDCodeField.requestFocus();
			txtMessageArea.setText(res.getString("msgScanCancelled1") + " " + uniqueItemScanInfo.getPrimaryID() + " "
					+ res.getString("msgScanCancelled2"));
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, "Error");
		}
	}

	/**
	 * After flags are saved, the scan is undone when any saved flag has isAssignFlagCancelScan;
	 * the search stops at the first one. Null or empty lists do nothing.
	 */
	protected void actionAfterSavingFlags(ArrayList uiFlags) {
		if (uiFlags == null || uiFlags.size() == 0) {
			return;
		}
		Iterator it = uiFlags.iterator();

		boolean found = false;
		UniqueItemFlag uif = null;
		while ((!found) && it.hasNext()) {
			uif = (UniqueItemFlag) it.next();
			if (!uif.isAssignFlagCancelScan()) {
				continue;
			}
			found = true;
		}
		if (found) {
			undoOutScan("", 1);
		}
	}

	/**
	 * At most one delivery note dialog is kept; actionMakeDeliveryNote disposes the old one before
	 * opening a new one.
	 */
	private OutscanMakeDeliveryNoteForm makeDeliveryNoteDialog;

	/**
	 * Opens the delivery note dialog for the customer and department of the current or previous
	 * scan, with the route date or, without one, the next delivery date from the contract manager.
	 * Garment sort mode passes no customer or department and uses the current garment batch.
	 */
	private void actionMakeDeliveryNote() {
		try {
			Department dept = null;
			Customer cust = null;
			Date date = routeDate;
			long processingBU = 0;
			if (batchMode != BATCH_MODE_GARMENTSORT) {
				if ((uniqueItemScanInfo == null) && (prevuniqueItemScanInfo == null)) {
					JOptionPane.showMessageDialog(this.getParent(), res.getString("msgScan_first_an"),
							res.getString("msgError"), JOptionPane.WARNING_MESSAGE);
					return;
				}
				// Reset so that the close handler opens batch selection only if the dialog sets
				// the flag again.
				openSelectBatchAfterDeliveryNote = false;

				long customerID = 0;
				long departmentID = 0;
				if (uniqueItemScanInfo != null) {
					customerID = uniqueItemScanInfo.getCustomerID();
					departmentID = uniqueItemScanInfo.getDepartmentID();
					processingBU = uniqueItemScanInfo.getBusinessUnitID();
				} else if (prevuniqueItemScanInfo != null) {
					customerID = prevuniqueItemScanInfo.getCustomerID();
					departmentID = prevuniqueItemScanInfo.getDepartmentID();
					processingBU = prevuniqueItemScanInfo.getBusinessUnitID();
				}
				cust = ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(customerID);
				dept = (Department) ProxyAppServer.getInstance().getCustomerMgr()
						.genericLoad(departmentID, Department.class);
				if (date == null) {
					date = ABSUtil
							.fromLongToDate(ProxyAppServer
									.getInstance()
									.getContractMgr()
									.getNextDeliveryDate(
											ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())), cust.getID(),
											-1, 2, true));
				}
			}
			// Only one dialog is kept; the old one is disposed first.
			if (makeDeliveryNoteDialog != null) {
				makeDeliveryNoteDialog.dispose();
				makeDeliveryNoteDialog = null;
			}

			makeDeliveryNoteDialog = new OutscanMakeDeliveryNoteDialog(this, parentFrame, this, cust, dept,
					outscanConfirmChangeDept, date, getFormName(), currentGarmentBatch);
			// For items processed in another business unit, that unit is passed to the dialog
			// unless product or pack contents are allowed.
			if (hasInternalcalcAndOverallUnique() && processingBU != ABSSettings.getCurrentBusinessUnit().getID()
					&& uniqueItemScanInfo != null) {
				if (!uniqueItemScanInfo.isProductORPackContentsAllowed()) {
					makeDeliveryNoteDialog.setProcessingBU(processingBU);
				}
			}
			// The ID field stays locked until DeliveryNoteWindowListener sees the dialog close.
			IDCodeField.setEditable(false);
			makeDeliveryNoteDialog.setVisible(true);
			makeDeliveryNoteDialog.addWindowListener(new DeliveryNoteWindowListener(this));
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, "Error !");
			IDCodeField.setEditable(true);
		}
	}

	/**
	 * Called when the delivery note window closes. The flag is cleared each time, so a request
	 * applies to one dialog only.
	 */
	public void openSelectBatchAfterDeliveryNote() {
		if (batchMode == BATCH_MODE_GARMENTSORT && openSelectBatchAfterDeliveryNote) {
			openSelectGarmentBatchDialog(true);
		}
		setOpenSelectBatchAfterDeliveryNote(false);
	}

	/**
	 * Closes the form. An open garment batch is first marked completed or released. Then the
	 * instruction screen, the cleanroom batch number in ABSSettings and the child dialogs are
	 * cleared, and the base panel decides; its result is stored in isDestroy and returned.
	 */
	public boolean actionDestroy() {
		addInfoBtn(false, 3);
		if (currentGarmentBatch != null) {
			try {
				JButton first = new JButton(res.getString("btnMarkCompleted"), ABSIconProvider.getInstance()
						.getImageIcon("/obvatia/icons/Print.gif"));
				JButton second = new JButton(res.getString("btnLeaveOpen"), ABSIconProvider.getInstance()
						.getImageIcon("/obvatia/icons/No.gif"));
				ArrayList<JButton> list = new ArrayList<JButton>(4);
				list.add(first);
				list.add(second);

				int nRet = new JABSMultipleOptionsPanel(this.getParentFrame(), this, res.getString("msgQuestion"),
						res.getString("msgCgangeBatch"), null, list).showOptionsDialog();

				if (nRet == 0) {
					try {
						ProxyAppServer.getInstance().getScanMgr()
								.setToCompletedGarmentBatch(currentGarmentBatch.getID());
					} catch (Exception ex) {
						ExceptionHandler.handle(ex);
					}
				} else if (nRet == 1) {
					ProxyAppServer.getInstance().getScanMgr()
							.releaseWorkstationForGarmentBatch(currentGarmentBatch.getID());
				}
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
		}

		txtCustomer.disposeInstructionsScreen();

		ABSSettings.setCleanroomBatchNumber(null);

		if (multiReadScanDialog != null)
			multiReadScanDialog.actionClose();

		if (sterilizationRunDialog != null) {
			sterilizationRunDialog.actionClose();
		}

		currentGarmentBatch = null;
		isDestroy = super.actionDestroy();
		return isDestroy;
	}

	/**
	 * Runs the completeness check for the customer and department of the current or previous scan.
	 * Without any scan both are null and outgoingRoute is cleared. In garment sort mode, a frame
	 * listing the current garment batch opens instead.
	 */
	private void actionCompletenessCheck() {
		try {
			// The previous scan is copied into uniqueItemScanInfo, so code reading the current
			// scan afterwards sees it.
			if (this.prevuniqueItemScanInfo != null && this.uniqueItemScanInfo == null) {
				this.uniqueItemScanInfo = this.prevuniqueItemScanInfo;
			}
			Customer cust;
			Department dept;
			if (uniqueItemScanInfo != null) {
				cust = new Customer(uniqueItemScanInfo.getCustomerID());
				cust.setNumber(uniqueItemScanInfo.getCustomerNumber());
				cust.setName(uniqueItemScanInfo.getCustomerName());
				dept = new Department(uniqueItemScanInfo.getDepartmentID());
				dept.setNumber(uniqueItemScanInfo.getDepartmentNumber());
				dept.setDescription(uniqueItemScanInfo.getDepartmentDescription());
			} else {
				cust = null;
				dept = null;
				outgoingRoute = null;
			}
			if (batchMode == BATCH_MODE_GARMENTSORT) {
				GarmentBatchCompletnessCheckTable table = new GarmentBatchCompletnessCheckTable(
						garmentBatchCompletnessCheckFrame);
				garmentBatchCompletnessCheckFrame = new JFrame(res.getString("TitleGarmentBatch"));
				garmentBatchCompletnessCheckFrame.setIconImage(MainFrame.getInstance().getIconImage());
				JPanel contentPane = (JPanel) garmentBatchCompletnessCheckFrame.getContentPane();
				contentPane.setBorder(BorderFactory.createEmptyBorder(0, 2, 2, 2));
				contentPane.setLayout(new BorderLayout());
				table.setAccessLevel(getAccessLevel());
				contentPane.add(table);
				table.setCurrentGarmentBatch(currentGarmentBatch);

				garmentBatchCompletnessCheckFrame.pack();
				garmentBatchCompletnessCheckFrame.setSize(new Dimension(800, 500));
				garmentBatchCompletnessCheckFrame.setLocationRelativeTo(getParentFrame());
				garmentBatchCompletnessCheckFrame.setVisible(true);

			} else {
				new CompletenessCheckDialog(this, (JFrame) parentFrame, "OutScan", cust, dept, outgoingRoute,
						outscanConfirmChangeCust, outscanConfirmChangeDept, outscanConfirmChangeRoute, routeDate, true,
						false, null, 0, ABSSettings.getCurrentBusinessUnit().getID(), -1L, -1L, -1L, true,
						0);
			}
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, res.getString("msgError"));
			IDCodeField.setEditable(true);
		}
	}

	/**
	 * Closes the outscan dialog; actionBackToMainForm also disposes its cleanroom parent.
	 */
	public void actionBackToDetails() {
		outscanDialog.actionCloseThis();
	}

	private void actionBackToMainForm() {
		outscanDialog.actionCloseThis();
		outscanDialog.getParentCleanroom().dispose();
	}

	/**
	 * Parent dialog given through setParentDialog. actionBackToDetails and actionBackToMainForm
	 * need it set before they run.
	 */
	private OutscanDialog outscanDialog;

	public void setParentDialog(OutscanDialog outscanDialog) {
		this.outscanDialog = outscanDialog;
	}

	/**
	 * Replaces any sterilization run dialog with one for this item's product, size, finishing
	 * method and container in the current cleanroom batch. validateUniqueItem creates it hidden
	 * and the delayed task from scanEnd shows it; ChargeInfoAction shows it at once.
	 */
	private void openSterilizationRun(boolean visible, UniqueItemScanInfo uniqueItemScanInfo) {
		if (sterilizationRunDialog != null)
			sterilizationRunDialog.dispose();

		DTOCleanroomBatchDetails cleanroomBatchContent = new DTOCleanroomBatchDetails();
		cleanroomBatchContent.setProductID(uniqueItemScanInfo.getProductID());
		cleanroomBatchContent.setSizeID(uniqueItemScanInfo.getSizeID());
		cleanroomBatchContent.setFinishingMethodID(uniqueItemScanInfo.getFinishingMethodID());
		cleanroomBatchContent.setCustomerContainer(getContainer(uniqueItemScanInfo));

		sterilizationRunDialog = new OutscanSterilizationRunDialog(this, cleanroomBatch.getID(), cleanroomBatchContent,
				false);
		if (visible) {
			sterilizationRunDialog.setVisible(true);
		}
		sterilizationRunDialog.setOutscanform(this);
	}

	@Override
	protected OutScanForm getOutScanForm() {
		return this;
	}

	/**
	 * validateUniqueItem clears all three fields with empty strings when the item is ITEM_OK.
	 */
	public void setChargeInfo(String sterilizer, String program, String chargeNo) {
		txtSterilizer.setText(sterilizer);
		txtProgram.setText(program);
		txtChargeNo.setText(chargeNo);
	}

	/**
	 * Set by the sort, bank and garment batch rejections and cleared when validation passes. While
	 * it is true, scanEnd does not store the current scan as previous.
	 */
	boolean scanRejected = false;

	/**
	 * With sorting support, an item from a sort batch other than the current one needs a yes. A no
	 * rejects the scan; a yes turns off the green lights and makes the new contents current. Items
	 * without sort batch contents pass and keep the current one.
	 */
	@Override
	public boolean validateSortingUniqueItem(UniqueItemScanInfo uisi) {
		if (hasSortingSupport) {
			SortBatchContents sortBatchContents = null;
			try {
				sortBatchContents = ProxyAppServer.getInstance().getGarmentMgr()
						.getSortBatchContentsForOutscan(uisi.getId(), 2);
			} catch (Exception e) {
				sortBatchContents = null;
			}

			if (sortBatchContents != null) {
				if (currentSortBatchContents != null
						&& !currentSortBatchContents.getSortBatch().equals(sortBatchContents.getSortBatch())) {
					if (!showConfirmDialog(res.getString("msgStartNewBatch"), res.getString("msgQuestion"),
							JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
						scanRejected = true;
						canPrintSticker = false;
						return false;
					} else if (positekLED != null) {
						try {
							positekLED.turnOffAllGreenLights();
						} catch (Exception e) {
						}
					}
				}
				currentSortBatchContents = sortBatchContents;
			}
		}
		return true;
	}

	/**
	 * Decides whether a scanned item may be outscanned, asking where settings require. The checks
	 * run in this order: route and planned route, customer, department, wearer, bank, sort batch,
	 * garment batch customer, cleanroom rules. It returns false on a refusal and throws
	 * ScanException for cleanroom violations; outgoingRoute, routeDate, lastWearerNo, bankMode and
	 * the locker list keep their new values for later scans.
	 */
	@Override
	public boolean validateUniqueItem(UniqueItemScanInfo uisi) throws Exception {
		super.validateCurrentBusinessUnit(uisi);

		// Used only for timing lines written to the log when scan logging is on.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
		boolean differentRoute = false;
		boolean isScansLoggingEnabled = ClientDiagnostics.isScansLoggingEnabled();

		if (scanByRoute) {

			// The item's own route is taken first and marked not planned; the planned route may
			// replace it below.
			outgoingRoute = uisi.getOutRouteID() == -1 ? null : new Route(uisi.getOutRouteID());
			if (outgoingRoute != null) {
				outgoingRoute.setRouteNumber(uisi.getOutRouteNumber());
				outgoingRoute.setDescription(uisi.getOutRouteDescription());
				outgoingRoute.setDummy(uisi.getOutRouteDayOfWeek());
				uisi.setOutgoingRouteIsPlanned(false);
			}
			routeDate = uisi.getOutRouteDate();

			// Route checks run when route changes are confirmed or a planned route may be switched
			// to.
			if (outscanConfirmChangeRoute || (confirmPlannedRoute == 2 || confirmPlannedRoute == 1)) {

				// After a remembered planned route, an item whose planned route equals the
				// previous route goes on it directly and its stop number is fetched; in any other
				// case the memory is cleared.
				if (!lateScreen && changeToPlannedRoute && prevRoute != null
						&& prevRoute.getID() == uisi.getPlannedOutRouteID()) {
					if (outgoingRoute == null) {
						outgoingRoute = new Route();
					}
					outgoingRoute.setID(uisi.getPlannedOutRouteID());
					outgoingRoute.setRouteNumber(uisi.getPlannedOutRouteNumber());
					outgoingRoute.setDescription(uisi.getPlannedOutRouteDescription());
					outgoingRoute.setDummy(uisi.getPlannedOutDayOfWeek());
					uisi.setOutgoingRouteIsPlanned(true);
					try {

						if (isScansLoggingEnabled) {
							ExceptionHandler.addToLog("getRouteStopForCustomerForRoute_WithSetOutgoingRoute: "
									+ uisi.getId() + " TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
						}
						RouteStop rs = ProxyAppServer.getInstance()
								.getDeliveryMgr()
								.getRouteStopForCustomerForRoute_WithSetOutgoingRoute(uisi.getId(),
										uisi.getCustomerID(), uisi.getPlannedOutRouteID());
						if (isScansLoggingEnabled) {
							ExceptionHandler.addToLog("getRouteStopForCustomerForRoute_WithSetOutgoingRoute: "
									+ uisi.getId() + " TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
						}
						uisi.setOutRouteStopNr(rs == null ? -1 : rs.getStopNumber());

					} catch (Exception ex) {
						ExceptionHandler.handleWithLogOnly(ex, "Error");
					}
				} else {
					changeToPlannedRoute = false;
				}

				// current route or date differs from the planned one
				if ((!lateScreen && ((outgoingRoute != null && ((outgoingRoute.getID() != uisi.getPlannedOutRouteID()) || (0 != ABSUtil
						.compareSQLDates(routeDate, uisi.getPlannedOutDate()))) || outgoingRoute == null)))
						&& uisi.getPlannedOutRouteID() != -1) {

					final JOptionPane optionpane = new JOptionPane();
					optionpane.setInitialValue("N");

					boolean changeToPlannedRouteAndDate = true;

					// changeToPlannedRouteAndDate stays true only when there is no planned date or
					// compareSQLDates(today, planned date) is negative.
					Date sysDate = new Date(System.currentTimeMillis());
					if (uisi.getPlannedOutDate() != null) {
						if (ABSUtil.compareSQLDates(sysDate, uisi.getPlannedOutDate()) >= 0) {
							changeToPlannedRouteAndDate = false;
						}
					}

					boolean existActiveStopsForCustomer = false;

					try {

						if (isScansLoggingEnabled) {
							ExceptionHandler.addToLog("existsActiveStopInRsc: " + uisi.getId() + " TIME: "
									+ dateFormat.format(new Date(System.currentTimeMillis())));
						}
						existActiveStopsForCustomer = ProxyAppServer.getInstance()
								.getScanMgr()
								.existsActiveStopInRsc(uisi.getPlannedOutRouteID(),
										ABSUtil.fromDateToLong(uisi.getPlannedOutDate()), uisi.getCustomerID(),
										uisi.getWearerEmploymentDelPointID());
						if (isScansLoggingEnabled) {
							ExceptionHandler.addToLog("existsActiveStopInRsc: " + uisi.getId() + " TIME: "
									+ dateFormat.format(new Date(System.currentTimeMillis())));
						}

					} catch (Exception ex) {
						ExceptionHandler.handleWithLogOnly(ex, "Error");
					}

					// The date message is built only when the dates differ; otherwise the question
					// uses the route message.
					String messageDifferentDate = null;
					if ((ABSUtil.compareSQLDates(routeDate, uisi.getPlannedOutDate()) != 0)
							&& uisi.getPlannedOutDate() != null) {
						String pattern = res.getString("msgOutgoing_date");
						MessageFormat messageFormat = new MessageFormat("");
						messageFormat.applyPattern(pattern);
						messageDifferentDate = messageFormat.format(new String[] { uisi.getPlannedOutDate().toString() });
					}

					// Switch rule: the date flag above, then deliveryDetermination 0 (or 1 with an
					// active stop), then confirmPlannedRoute 2 with no question (or 1 with a yes).
					// Example: both settings 1, an active stop and a later planned date show the
					// date question, and a yes moves the item to the planned route.
					if (changeToPlannedRouteAndDate
							&& (deliveryDetermination == 0 || (deliveryDetermination == 1 && existActiveStopsForCustomer))
							&& (confirmPlannedRoute == 2 || (confirmPlannedRoute == 1 && (ABSUtil.compareSQLDates(
									routeDate, uisi.getPlannedOutDate()) != 0 ? showConfirmDialog(
									messageDifferentDate, res.getString("msgWarning"), JOptionPane.YES_NO_OPTION,
									JOptionPane.WARNING_MESSAGE, true) : showConfirmDialog(
									res.getString("msgOutgoing_route"), res.getString("msgWarning"),
									JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, true))))) {

						outgoingRoute = new Route();
						outgoingRoute.setID(uisi.getPlannedOutRouteID());
						outgoingRoute.setRouteNumber(uisi.getPlannedOutRouteNumber());
						outgoingRoute.setDescription(uisi.getPlannedOutRouteDescription());
						outgoingRoute.setDummy(uisi.getPlannedOutDayOfWeek());
						prevRoute = outgoingRoute;
						uisi.setOutgoingRouteIsPlanned(true);
						try {

							if (isScansLoggingEnabled) {
								ExceptionHandler.addToLog("getRouteStopForCustomerForRoute_WithSetOutgoingRoute: "
										+ uisi.getId() + " TIME: "
										+ dateFormat.format(new Date(System.currentTimeMillis())));
							}
							RouteStop rs = ProxyAppServer.getInstance()
									.getDeliveryMgr()
									.getRouteStopForCustomerForRoute_WithSetOutgoingRoute(uisi.getId(),
											uisi.getCustomerID(), uisi.getPlannedOutRouteID());
							if (isScansLoggingEnabled) {
								ExceptionHandler.addToLog("getRouteStopForCustomerForRoute_WithSetOutgoingRoute: "
										+ uisi.getId() + " TIME: "
										+ dateFormat.format(new Date(System.currentTimeMillis())));
							}
							uisi.setOutRouteStopNr(rs == null ? -1 : rs.getStopNumber());

						} catch (Exception ex) {
							ExceptionHandler.handleWithLogOnly(ex, "Error");
						}
						// Only the no-question setting remembers the switch for following items.
						if (confirmPlannedRoute != 1) {
							changeToPlannedRoute = true;
						}
					}
				}

				// With route change confirmation, a route different from the previous scan's needs
				// a yes. A yes resets the wearer sequence and the planned route memory, and marks
				// the route change so the customer, department and wearer questions are skipped.
				if (!lateScreen && ((outgoingRoute != null) && (prevRoute != null))) {
					if (outscanConfirmChangeRoute) {
						if (outgoingRoute.getID() != prevRoute.getID()) {
							if (!showConfirmDialog(res.getString("msgDifferent_route"), res.getString("msgQuestion"),
									JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
								return false;
							} else {
								differentRoute = true;
								lastWearerNo = -1;
								changeToPlannedRoute = false;
							}
						}
					}
				}
			}
		} else {
			// Without route scanning, the route date is today.
			routeDate = new Date(System.currentTimeMillis());
		}
		if (routeDate == null) {
			routeDate = new Date(System.currentTimeMillis());
		}

		boolean differentCustomer = false;

		// Checks compare with the current scan, or the previous one when there is no current scan.
		UniqueItemScanInfo uisi2 = null;

		if (uniqueItemScanInfo != null) {
			uisi2 = uniqueItemScanInfo;
		} else {
			uisi2 = prevuniqueItemScanInfo;
		}

		if (!lateScreen && (outscanConfirmChangeCust && (uisi2 != null)) && (uisi2.getCustomerID() != uisi.getCustomerID())
				&& !differentRoute) {
			if (!showConfirmDialog(res.getString("msgDifferent_customer"), res.getString("msgQuestion"),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
				return false;
			} else {
				differentCustomer = true;
				lastWearerNo = -1;
			}
		}

		// Recomputed after the question, so it holds whenever the customer ID differs from the
		// compared scan, asked or not.
		differentCustomer = (uisi2 != null) && (uisi2.getCustomerID() != uisi.getCustomerID());

		if (differentCustomer) {
			lastWearerNo = -1;
		}

		Customer cu = null;
		// The per-customer department setting needs the compared scan's customer.
		if (defConfirmDeptChangeScan > 1 && uisi2 != null) {
			try {
				cu = ProxyAppServer.getInstance().getCustomerMgr().getCustomerMinimalInfo(uisi2.getCustomerID());
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
		}

		boolean differentDepartment = false;

		if ((defConfirmDeptChangeScan == 1 && outscanConfirmChangeDept) || (defConfirmDeptChangeScan > 1 && cu != null && cu.isInOutscanConfirmDept())) {
			if (!lateScreen && uisi2 != null && uisi2.getDepartmentID() != uisi.getDepartmentID() && !differentRoute && !differentCustomer) {
				if (!showConfirmDialog(res.getString("msgDifferent_department"), res.getString("msgQuestion"),
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
					return false;
				} else {
					differentDepartment = true;
				}
			}
		}

		boolean differentWearer = false;
		// The item's own flag replaces the setting read at start.
		outscanConfirmChangeWearer = uisi.isOutScanConfirmWearerChng();
		if (!lateScreen && !uisi.isPoolItem() && !differentRoute && !differentCustomer && outscanConfirmChangeWearer) {
			// Example with method 1: last wearer 15 and new wearer 12 asks, while new wearer 18
			// just stores 18. With method 2 and last wearer 12, wearer 14 asks. With last wearer
			// -1 or 0, the number is stored without asking.
			if (lastWearerNo > uisi.getWearerConsNumber() && outscanWearerChngMethod == 1) {

				if (!showConfirmDialog(res.getString("msgDifferent_wearer"), res.getString("msgQuestion"),
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
					return false;
				} else {
					lastWearerNo = uisi.getWearerConsNumber();
					differentWearer = true;
				}

			} else if (outscanWearerChngMethod == 2) {
				if (lastWearerNo > 0) {
					if (lastWearerNo != uisi.getWearerConsNumber()) {
						if (!showConfirmDialog(res.getString("msgDifferent_wearer2"), res.getString("msgQuestion"),
								JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
							return false;
						} else {
							lastWearerNo = uisi.getWearerConsNumber();
							differentWearer = true;
						}
					}
				} else {
					lastWearerNo = uisi.getWearerConsNumber();
				}
			} else {
				lastWearerNo = uisi.getWearerConsNumber();
			}
		}
		// After a customer change, the new wearer starts the sequence.
		if (differentCustomer) {
			lastWearerNo = uisi.getWearerConsNumber();
		}

		// Bank sorting uses sorting info 8. While a bank is open, an item of another customer or
		// another bank label is refused and the previous destination is shown again. With no bank
		// open, a non-empty label asks whether to start one.
		if (useASSISTEDSORTING && uisi.getSortingInfo() == 8) {
			if (bankMode == BANK_SET
					&& (differentCustomer || !uisi.getSortingInfo1().equals(uisi2.getSortingInfo1()))) {

				showConfirmDialog(res.getString("msgErrBank_SET"), res.getString("msgError"), JOptionPane.DEFAULT_OPTION,
						JOptionPane.ERROR_MESSAGE);
				if (!lateScreen) {
					txtSortingSystem.setText(prevuniqueItemScanInfo.getSortingInfo1(),
							prevuniqueItemScanInfo.getSortingInfo2());
				}
				scanRejected = true;
				canPrintSticker = false;
				return false;
			} else if (bankMode == BANK_NOT_SET && (!uisi.getSortingInfo1().equals(""))) {
				if (!showConfirmDialog(res.getString("msgStartSortingBank") + " " + uisi.getSortingInfo1() + "?",
						res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
					scanRejected = true;
					canPrintSticker = false;
					return false;
				}
			}
		}

		// refresh the new unique item
		if (differentCustomer || differentRoute || differentDepartment || differentWearer) {
			// After any change above, the item is read again by its primary ID through
			// getUniqueItemForOutScanExtra; the rest of this method uses the reloaded object.
			String idCode = uisi.getPrimaryID();
			uisi = getUniqueItemForOutScanExtra(idCode);
		}

		if (!validateSortingUniqueItem(uisi)) {
			return false;
		}

		// canPrintSticker drives the Print sticker button. The first bank item opens the bank and
		// empties the locker list, and each bank item adds its locker once.
		canPrintSticker = useASSISTEDSORTING && (uisi != null && uisi.getSortingInfo() == 8);
		if (bankMode == BANK_NOT_SET && canPrintSticker) {
			bankMode = BANK_SET;
			lockersForPrintSticker.clear();
		}

		if (bankMode == BANK_SET && canPrintSticker && !lockersForPrintSticker.contains(uisi.getLockerID())) {
			lockersForPrintSticker.add(uisi.getLockerID());
		}

		// A customer not yet scanned in the garment batch needs a yes, and a no rejects the scan.
		// Server errors are only reported and the item passes.
		if (batchMode == BATCH_MODE_GARMENTSORT) {
			try {
				if (!ProxyAppServer.getInstance().getScanMgr()
						.isCustomerScannedInBatch(currentGarmentBatch.getID(), uisi.getCustomerID())) {
					if (!showConfirmDialog(res.getString("msgGarmentBatchCust1") + " " + uisi.getCustomerName() + " "
							+ res.getString("msgGarmentBatchCust2"), res.getString("msgError"), JOptionPane.YES_NO_OPTION,
							JOptionPane.ERROR_MESSAGE)) {
						scanRejected = true;
						return false;
					}
				}
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
		}

		// A container other than the recorded one, or a customer outside the batch, throws.
		// Unexpected items follow ssUnexpectedUIAtCRBOutScan, and an item in another open batch
		// throws with both batch numbers. Items needing sterilization get the hidden dialog and
		// Charge info; OK items clear the charge fields.
		if (batchMode == BATCH_MODE_CLEANROOMBATCHES) {
			String prevContainer = countInfo.getCustomerContainer();
			String currentContainer = getContainer(uisi);

			if (uisi2 != null) {
				if (prevContainer != null && !prevContainer.equals(currentContainer)) {
					String message = res.getString("msgDifferentCustomerContainer");
					throw new ScanException(message);
				}
			}

			CleanroomBatch.ItemValidation validation = ProxyAppServer.getInstance().getOrsMgr()
					.validateOutscannedItemInCleanroomBatch(uisi, cleanroomBatch);

			if (validation == CleanroomBatch.ItemValidation.CUSTOMER_NOT_IN_BATCH) {
				String message = res.getString("UnexpectedItemDiffCust");
				throw new ScanException(message);
			}
			if (validation == CleanroomBatch.ItemValidation.UNEXPECTED_ITEM) {
				String message = res.getString("UnexpectedItem1");
				String confirmationMessage = res.getString("UnexpectedItem2") + " " + cleanroomBatch.getCleanRoomBatchNumber() + "\n" + res.getString("UnexpectedItem3");

				switch (ssUnexpectedUIAtCRBOutScan) {
					case 0:
						throw new ScanException(message);
					case 1:
						if (!showConfirmDialog(confirmationMessage, res.getString("msgTitleUnexpectedItem"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
							throw new ScanException(message);
						}
						break;
					default:
						break;
				}
			}

			if (validation == CleanroomBatch.ItemValidation.DIFFERENT_BATCH) {
				String message = res.getString("msgItemWasOutscannedInOtherOpenBatch");
				MessageFormat mf = new MessageFormat(message);
				String otherBatchNo = String.valueOf(ProxyAppServer.getInstance().getOrsMgr().isItemScannedInOtherBatch(uisi.getId(), cleanroomBatch.getID()));
				throw new ScanException(mf.format(new Object[] { String.valueOf(cleanroomBatch.getCleanRoomBatchNumber()), otherBatchNo }));
			}
			if (validation == CleanroomBatch.ItemValidation.STERILIZATION_REQUIRED) {
				openSterilizationRun(false, uisi);
				btnChargeInfo.setEnabled(true);
			}
			if (validation == CleanroomBatch.ItemValidation.ITEM_OK) {
				setChargeInfo("", "", "");
			}
		}

		scanRejected = false;
		return true;
	}

	/**
	 * Re-enables the toolbar after a scan attempt from the current scan and batch state. It stores
	 * an accepted scan as previous and schedules the sterilization dialog.
	 */
	protected void scanEnd() {
		if (uniqueItemScanInfo != null) {
			btnPutFlag.setEnabled(true);
		}
		if (uniqueItemScanInfo != null) {
			btnReprintLabel.setEnabled(true);
		}
		if (uniqueItemScanInfo != null) {
			if (hasModuleBatchJob) {
				btnRepairPointer.setEnabled(isBnlRepairButtonEnabled);
			} else {
				btnRepairPointer.setEnabled(uniqueItemScanInfo.isHasImage());
			}
		}
		// Without any scan, the delivery note is enabled only in garment sort with a chosen batch.
		if (uniqueItemScanInfo == null && prevuniqueItemScanInfo == null) {
			btnDeliveryNote.setEnabled(batchMode == BATCH_MODE_GARMENTSORT
					&& currentGarmentBatch != null);
		} else {
			btnCompleteness.setEnabled(true);
			btnDeliveryNote.setEnabled(true);
		}
		btnLatePieces.setEnabled(true);
		btnNewBatch.setEnabled(usePrintCrSticker || ((hasSortingSupport && currentSortBatchContents != null) || (batchMode == BATCH_MODE_GARMENTSORT)));
		btnPrintSticker.setEnabled(canPrintSticker ? true : false);
		btnRewash.setEnabled(uniqueItemScanInfo != null && !usePrintCrSticker && !useASSISTEDSORTING);
		// A rejected scan leaves the previous scan as the item compared with in the next
		// validation.
		if (uniqueItemScanInfo != null && !scanRejected) {
			prevuniqueItemScanInfo = uniqueItemScanInfo;
		}
		btnMultiReadScan.setEnabled(true);
		if (uniqueItemScanInfo != null) {
			btnNoDelivery.setEnabled(true);
		}
		if (batchMode == BATCH_MODE_CLEANROOMBATCHES && uniqueItemScanInfo != null) {
			btnNewCleanroomBatch.setEnabled(true);
			btnDetails.setEnabled(true);
		}

		setSterilizationRunDialogVisibleAndRequestFocus();
	}

	/**
	 * The dialog is shown one second later on a new single-thread scheduler, so that it comes up
	 * after the scan's own focus handling. Each call creates a new executor, which is shut down
	 * once the delayed task has run.
	 */
	private void setSterilizationRunDialogVisibleAndRequestFocus() {
		ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		executor.schedule(() -> {
			if(sterilizationRunDialog != null && !sterilizationRunDialog.isDestroyed()) {
				sterilizationRunDialog.requestFocus();
				sterilizationRunDialog.setVisible(true);
			}
		}, 1, TimeUnit.SECONDS);
		executor.shutdown();
	}

	/**
	 * Locks the toolbar and hides the reason code while a scan runs, and turns all LED positions
	 * off; device errors are ignored.
	 */
	protected void scanStart() {
		btnMultiReadScan.setEnabled(false);
		btnPutFlag.setEnabled(false);
		btnNewBatch.setEnabled(false);
		btnPrintSticker.setEnabled(false);
		btnRewash.setEnabled(false);
		btnLatePieces.setEnabled(false);
		btnDeliveryNote.setEnabled(false);
		btnReprintLabel.setEnabled(false);
		btnRepairPointer.setEnabled(false);
		btnChargeInfo.setEnabled(false);

		btnCompleteness.setEnabled(false);
		btnNoDelivery.setEnabled(false);
		lblReasonCodeDescription.setVisible(false);
		try {
			if (positekLED != null)
				positekLED.sendCommandToAllPositions(PositekLED.LIGHT_OFF);
		} catch (Exception e) {
		}
		addInfoBtn(false, 3);
	}

	/**
	 * Locks the ID field and the buttons that start another action while a process runs.
	 */
	public void processStarted() {
		IDCodeField.setEditable(false);
		btnPutFlag.setEnabled(false);
		btnNewBatch.setEnabled(false);
		btnPrintSticker.setEnabled(false);
		btnRewash.setEnabled(false);
		btnLatePieces.setEnabled(false);
		btnDeliveryNote.setEnabled(false);
		btnReprintLabel.setEnabled(false);
		btnRepairPointer.setEnabled(false);
		btnNoDelivery.setEnabled(false);
	}

	/**
	 * The delivery note is enabled with a chosen garment batch in garment sort, otherwise when a
	 * current scan exists. Under the batch job module, repair stays off unless
	 * isBnlRepairButtonEnabled found repair charging.
	 */
	public void processFinished() {
		IDCodeField.setEditable(true);
		btnPutFlag.setEnabled(true);
		btnNewBatch.setEnabled(usePrintCrSticker || ((hasSortingSupport && currentSortBatchContents != null) || (batchMode == BATCH_MODE_GARMENTSORT)));
		btnPrintSticker.setEnabled(canPrintSticker ? true : false);
		btnRewash.setEnabled(uniqueItemScanInfo != null && !usePrintCrSticker && !useASSISTEDSORTING);
		btnLatePieces.setEnabled(true);
		btnDeliveryNote.setEnabled(batchMode == BATCH_MODE_GARMENTSORT
				&& currentGarmentBatch != null ? true : uniqueItemScanInfo != null);
		if (uniqueItemScanInfo != null) {
			btnReprintLabel.setEnabled(true);
		}
		if (uniqueItemScanInfo != null) {
			if (hasModuleBatchJob && !isBnlRepairButtonEnabled) {
				btnRepairPointer.setEnabled(false);
			} else
				btnRepairPointer.setEnabled(true);
		}
		if (uniqueItemScanInfo != null) {
			btnNoDelivery.setEnabled(true);
		}
	}

	/**
	 * Handles a failed scan before the base panel. It lights the sort position again when its sort
	 * batch is empty. An hours-interval exception still sends its sorting string to the device and
	 * takes its route, and a box number in the exception is shown. The base result is returned.
	 */
	protected boolean processException(Throwable thr, ScanEvent se) {
		if (positekLED != null && prevBatchPosition != -1 && currentSortBatchContents != null
				&& currentSortBatchContents.getSortBatch().getNumberOfGarmentsInscan() == 0) {
			try {
				positekLED.sendCommand(prevBatchPosition, (byte) (0x30 + 3));
			} catch (Exception e) {
			}
		}

		// getClass() equality matches ScanException itself but not its subclasses, unlike the
		// instanceof test below.
		if (thr.getClass() == ScanException.class && ((ScanException) thr).isHoursIntervalException()) {
			String sortingString = ((ScanException) thr).getSortingString();
			if (sortingString != null && !sortingString.equals("") && sortingSystemDevice != null) {
				sortingSystemDevice.init(sortingString);
			}
			UniqueItemScanInfo exceptionUISI = ((ScanException) thr).getUiScanInfo();
			if (exceptionUISI != null && exceptionUISI.getOutRouteID() > 0) {
				outgoingRoute = new Route(exceptionUISI.getOutRouteID());
			}
		}
		if ((thr instanceof ScanException) && ((ScanException) thr).getBoxNumber() > 0 && txtSortingSystem != null) {
			txtSortingSystem.setText("" + ((ScanException) thr).getBoxNumber());
		}

		return super.processException(thr, se);
	}

	public void setCleanroomBatch(CleanroomBatch cb) {
		this.cleanroomBatch = cb;
	}

	/**
	 * Refuses items that already have a loss charge invoice line, meaning an ID above 0.
	 */
	@Override
	public void checkAdditionalChecks() throws Exception {
		if (uniqueItemScanInfo.getLossChargeUniqueInvoicelineID() > 0)
			throw new Exception(res.getString("msgChargedForLoss"));
	}

	/**
	 * Keeps the day total and batch fields across the base clearing, shows the cleanroom batch
	 * number again and empties the sorting field.
	 */
	protected void clearAllFields(JPanel panel) {
		String dayTotal = txtDayTotal.getText();
		String batch = txtCleanroomBatchNumber.getText();
		String batchCnt = txtCleanroomBatchCounter.getText();
		super.clearAllFields(panel);
		if (batchMode == BATCH_MODE_CLEANROOMBATCHES) {
			txtBatchNo.setText("" + cleanroomBatch.getCleanRoomBatchNumber());
		}
		txtDayTotal.setText(dayTotal);
		txtCleanroomBatchNumber.setText(batch);
		txtCleanroomBatchCounter.setText(batchCnt);
		txtSortingSystem.setText(null);
	}

	/**
	 * The ID field's ports are closed before the multi-read dialog opens; only one such dialog is
	 * kept.
	 */
	public void actionMultiReadScan() {
		IDCodeField.closeComPorts();
		if (multiReadScanDialog != null)
			multiReadScanDialog.dispose();
		multiReadScanDialog = new MultiReadScanDialog(parentFrame, this, countInfo, 1);
		multiReadScanDialog.showDialog(parentFrame);
	}

	/**
	 * Undoes the outscan of the current item with mode 1. A unique constraint error schedules one
	 * retry after 1 second; other errors show a dialog. The button is turned off either way.
	 */
	public void actionNoDelivery() {
		try {
			ProxyAppServer.getInstance().getScanMgr()
					.undoOutscan(uniqueItemScanInfo.getPrimaryID(), 1);
		} catch (Exception ex) {
			if (ex instanceof UniqueConstrainedException) {
				// The task copies the primary ID now, so a later scan does not change which item
				// is retried.
				new Timer().schedule(new UndoOutscanRetryTask(this), 1000L);
			} else {
				ExceptionHandler.handleWithDialog(ex, "Error");
			}
		}
		btnNoDelivery.setEnabled(false);
	}

	/**
	 * After the scan's process on accept, it refreshes the repair state, sends the sorting string
	 * to the device, raises the sticker counter, and prints a cleanroom sticker when the item has
	 * expiration days. In garment sort it shows the batch box. On refusal it reports the scan as
	 * cancelled.
	 */
	public void actionsAfterProcess(boolean accept) {

		if (accept) {
			isBnlRepairButtonEnabled = isBnlRepairButtonEnabled();

			if (uniqueItemScanInfo.getSortingSystemString() != null
					&& !uniqueItemScanInfo.getSortingSystemString().equals("") && sortingSystemDevice != null) {
				// The sort text takes characters 5 and 6 of the sorting string, so the string must
				// be at least 7 characters long.
				txtSortingSystem
						.setAdditionalText("Sort: " + uniqueItemScanInfo.getSortingSystemString().substring(5, 7));
				sortingSystemDevice.init(uniqueItemScanInfo.getSortingSystemString());
			}

			if (usePrintCrSticker && uniqueItemScanInfo != null) {
				// The counter is raised first; updateBatchAndCounter keeps it unless the batch
				// number changed.
				cleanroomBatchCounter++;
				if (batchMode != BATCH_MODE_GARMENTSORT)
					updateBatchAndCounter();

				if (uniqueItemScanInfo.getExpirationDays() != 0) {
					if (printCleanRoomSticker == null) {
						printCleanRoomSticker = new PrintCleanRoomSticker();
					}

					ArrayList<UniqueItemScanInfo> all = new ArrayList<UniqueItemScanInfo>(1);
					all.add(uniqueItemScanInfo);
					this.repaint();

					// Stickers print through printStickersWithinThread with the batch number shown
					// on screen.
					printCleanRoomSticker.printStickersWithinThread(all, txtCleanroomBatchNumber.getText());
				}
			}

			// Garment sort shows this item's box in the batch and the batch total from countInfo.
			if (batchMode == BATCH_MODE_GARMENTSORT && !lateScreen) {
				try {
					int box = ProxyAppServer.getInstance().getScanMgr()
							.getBoxNumberInBatchForId(currentGarmentBatch.getID(), uniqueItemScanInfo.getId());
					txtSortingSystem.setText(String.valueOf(box));
					txtCleanroomBatchCounter.setText(String.valueOf(countInfo.getBatchTotal()));
				} catch (Exception ex) {
					ExceptionHandler.handle(ex);
				}
			}

		} else {
			txtMessageArea.setText(res.getString("msgScanCancelled1") + " " + uniqueItemScanInfo.getPrimaryID() + " "
					+ res.getString("msgScanCancelled2"));
		}

	}

	/**
	 * True when getIDByCode gives more than 0 for the item's customer. It reads CHARGEREPAIRCOG
	 * for customer-owned items and CHARGEREPAIRS otherwise; errors give false.
	 */
	private boolean isBnlRepairButtonEnabled() {
		long customerID = uniqueItemScanInfo.getCustomerID();
		boolean chargeRepair = false;
		try {
			if (uniqueItemScanInfo.isCustomerOwned()) {
				chargeRepair = ProxyAppServer.getInstance().getHelperMgr()
						.getIDByCode("CUSTOMER", "CUSTOMER_ID", "CHARGEREPAIRCOG", customerID) > 0 ? true : false;
			} else
				chargeRepair = ProxyAppServer.getInstance().getHelperMgr()
						.getIDByCode("CUSTOMER", "CUSTOMER_ID", "CHARGEREPAIRS", customerID) > 0 ? true : false;
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		if (chargeRepair) {
			return true;
		}
		return false;
	}

	/** F12: the scanned item is not delivered. */
	private static class NoDeliveryAction extends javax.swing.AbstractAction {
		private final OutScanForm form;

		NoDeliveryAction(OutScanForm form, String name) {
			super(name);
			this.form = form;
		}

		public void actionPerformed(ActionEvent e) {
			form.actionNoDelivery();
		}
	}

	/** F2: a new batch; the command "init" opens it when the form starts. */
	private static class NewBatchAction extends javax.swing.AbstractAction {
		private final OutScanForm form;

		NewBatchAction(OutScanForm form, String name) {
			super(name);
			this.form = form;
		}

		public void actionPerformed(ActionEvent e) {
			form.actionNewBatch("init".equals(e.getActionCommand()));
		}
	}

	/** Prints the locker stickers (assisted sorting). */
	private static class PrintStickerAction extends javax.swing.AbstractAction {
		private final OutScanForm form;

		PrintStickerAction(OutScanForm form, String name) {
			super(name);
			this.form = form;
		}

		public void actionPerformed(ActionEvent e) {
			form.actionPrintSticker();
		}
	}

	/** The item scanned goes back from the sort batch to be washed again. */
	private static class RewashAction extends javax.swing.AbstractAction {
		private final OutScanForm form;

		RewashAction(OutScanForm form, String name) {
			super(name);
			this.form = form;
		}

		public void actionPerformed(ActionEvent e) {
			// Action 0 calls rewashFromOutscanSortBatch and shows the rewash text in red in the
			// sorting field.
			form.undoOutScan(form.res.getString("Rewash"), 0);
		}
	}

	/** Cleanroom batch mode: back to the batch details to start a new batch. */
	private static class NewCleanroomBatchAction extends javax.swing.AbstractAction {
		private final OutScanForm form;

		NewCleanroomBatchAction(OutScanForm form, String name) {
			super(name);
			this.form = form;
		}

		public void actionPerformed(ActionEvent e) {
			form.actionBackToMainForm();
		}
	}

	/** Cleanroom batch mode: the sterilizer, program and charge of the last item. */
	private static class ChargeInfoAction extends javax.swing.AbstractAction {
		private final OutScanForm form;

		ChargeInfoAction(OutScanForm form, String name) {
			super(name);
			this.form = form;
		}

		public void actionPerformed(ActionEvent e) {
			// Opens the dialog visibly for the item on screen; without a current scan it does
			// nothing.
			if (form.uniqueItemScanInfo != null) {
				form.openSterilizationRun(true, form.uniqueItemScanInfo);
			}
		}
	}

	/** Cleanroom batch mode: back to the details of the batch. */
	private static class DetailsAction extends javax.swing.AbstractAction {
		private final OutScanForm form;

		DetailsAction(OutScanForm form, String name) {
			super(name);
			this.form = form;
		}

		public void actionPerformed(ActionEvent e) {
			form.actionBackToDetails();
		}
	}

	/** F7: the late pieces are scanned (no route or customer change is asked). */
	private static class LatePiecesAction extends javax.swing.AbstractAction {
		private final OutScanForm form;

		LatePiecesAction(OutScanForm form, String name) {
			super(name);
			this.form = form;
		}

		public void actionPerformed(ActionEvent e) {
			// lateScreen also skips the department and wearer questions and shows the late text in
			// the sorting field.
			form.lateScreen = true;
			form.showToolbar(false);
			form.IDCodeField.requestFocus();
		}
	}

	/** F10: back from the late pieces to the outscan. */
	private static class BackToOutscanAction extends javax.swing.AbstractAction {
		private final OutScanForm form;

		BackToOutscanAction(OutScanForm form, String name) {
			super(name);
			this.form = form;
		}

		public void actionPerformed(ActionEvent e) {
			form.lateScreen = false;
			form.showToolbar(true);
			form.IDCodeField.requestFocus();
		}
	}

	/** F8: makes the delivery note of the customer scanned. */
	private static class DeliveryNoteAction extends javax.swing.AbstractAction {
		private final OutScanForm form;

		DeliveryNoteAction(OutScanForm form, String name) {
			super(name);
			this.form = form;
		}

		public void actionPerformed(ActionEvent e) {
			form.actionMakeDeliveryNote();
		}
	}

	/** F9: the completeness check of the customer scanned. */
	private static class CompletenessAction extends javax.swing.AbstractAction {
		private final OutScanForm form;

		CompletenessAction(OutScanForm form, String name) {
			super(name);
			this.form = form;
		}

		public void actionPerformed(ActionEvent e) {
			form.actionCompletenessCheck();
		}
	}

	/** The multi-read scan. */
	private static class MultiReadScanAction extends javax.swing.AbstractAction {
		private final OutScanForm form;

		MultiReadScanAction(OutScanForm form, String name) {
			super(name);
			this.form = form;
		}

		public void actionPerformed(ActionEvent e) {
			form.actionMultiReadScan();
		}
	}

	/** F12: the container stickers of the distribution point of the item scanned. */
	private static class ContainerStickerAction extends javax.swing.AbstractAction {
		private final OutScanForm form;

		ContainerStickerAction(OutScanForm form, String name) {
			super(name);
			this.form = form;
		}

		public void actionPerformed(ActionEvent e) {
			// Falls back to the previous scan; without any scan nothing is printed. The spinner
			// returns to 1 after printing.
			UniqueItemScanInfo uisi = form.uniqueItemScanInfo != null ? form.uniqueItemScanInfo : form.prevuniqueItemScanInfo;
			if (uisi == null) {
				return;
			}
			form.printContainerStickers(uisi.getOutRouteID(), uisi.getDistributionPointID(), uisi.getWearerEmploymentDelPointID(),
					uisi.getCustomerID(), uisi.getOutRouteDate(), form.spContainerStickers.getIntValue());
			form.spContainerStickers.setIntValue(1);
		}
	}

	/** The ID code field selects its text when it gets the focus, so the next scan replaces it. */
	private static class OutScanIDCodeFocusListener extends java.awt.event.FocusAdapter {
		private final OutScanForm form;

		OutScanIDCodeFocusListener(OutScanForm form) {
			this.form = form;
		}

		public void focusGained(java.awt.event.FocusEvent e) {
			form.IDCodeField.selectAll();
		}
	}

	/** Shows the instructions of the customer scanned. */
	private static class OutScanInfoButtonListener implements java.awt.event.ActionListener {
		private final OutScanForm form;

		OutScanInfoButtonListener(OutScanForm form) {
			this.form = form;
		}

		public void actionPerformed(ActionEvent e) {
			form.txtCustomer.showManualInfo(form.customer);
		}
	}

	/** The new batch window closed: scanning goes on in the batch chosen. */
	private static class NewBatchWindowListener extends java.awt.event.WindowAdapter {
		private final OutScanForm form;

		NewBatchWindowListener(OutScanForm form) {
			this.form = form;
		}

		public void windowClosed(java.awt.event.WindowEvent e) {
			// The counter is brought in line with the batch chosen in the form.
			form.IDCodeField.setEditable(true);
			form.updateBatchAndCounter();
			form.IDCodeField.requestFocus();
		}
	}

	/** The delivery note window closed: scanning goes on. */
	private static class DeliveryNoteWindowListener extends java.awt.event.WindowAdapter {
		private final OutScanForm form;

		DeliveryNoteWindowListener(OutScanForm form) {
			this.form = form;
		}

		public void windowClosed(java.awt.event.WindowEvent e) {
			form.IDCodeField.setEditable(true);
			// May reopen garment batch selection when the dialog asked for it.
			form.openSelectBatchAfterDeliveryNote();
			form.IDCodeField.requestFocus();
		}
	}

	/** Retries the "no delivery" of the item once (the first try met a unique constraint). */
	private static class UndoOutscanRetryTask extends java.util.TimerTask {
		private final OutScanForm form;

		private final String primaryID;

		UndoOutscanRetryTask(OutScanForm form) {
			this.form = form;
			// Read in the constructor, which runs when actionNoDelivery schedules the task.
			this.primaryID = form.uniqueItemScanInfo.getPrimaryID();
		}

		public void run() {
			try {
				ProxyAppServer.getInstance().getScanMgr().undoOutscan(primaryID, 1);
			} catch (Exception ex) {
				ExceptionHandler.handleWithDialog(ex, "Error");
			}
		}
	}
}
