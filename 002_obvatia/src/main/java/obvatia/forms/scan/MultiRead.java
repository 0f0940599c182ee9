/*
 * Drives a bulk RFID, TCP or COM scanning screen and turns each burst of tag reads into
 * server-side validation or registration, with live counters, tables and reader lights. Scanner
 * callbacks enter handleScanEvent, which moves the reading state through toTransition and queues
 * new events in allScannedIDs. ValidateThread drains that queue in timed batches and either
 * registers the codes against a server MultiReadScanBatch or, for screen types 6, 7, 8 and 14,
 * validates them through the issue or receive calls, then refreshes the tables on the event
 * thread. StableReadThread declares a read DONE once no new tag has arrived for the configured
 * time, and door-sensor GPI callbacks drive the same states in sensor mode. In confirm mode the
 * user starts reading and commits with Assign or discards with Reject; the constructor must read
 * settings, build widgets, open readers and only then start the threads, and actionDestroy stops
 * them again.
 */
package obvatia.forms.scan;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Department;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.scan.MultiReadDirectIssuePoolBatchContents;
import obvatia.bl.scan.MultiReadInscanBatchContents;
import obvatia.bl.scan.MultiReadOutscanBatchContentsLine;
import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.bl.uhf.UhfReaderConfiguration;
import obvatia.bl.uhf.WorkstationUHFReader;
import obvatia.exceptions.IntegrityConstraintException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.models.scan.MultiReadInscanContinuousBatchContentsTableModel;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ABSScanSettings;
import obvatia.scan.IScanListener;
import obvatia.scan.IScanRFIDListener;
import obvatia.scan.JIDCodeField;
import obvatia.scan.JScanButton;
import obvatia.scan.ScanEvent;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.table.ABSTableSorter;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Base controller for the multi-read screens. Subclasses supply the server registration in
 * registerScannedTags, which returns 0 here, and that value is treated as success by
 * validateMultipleItems. They can also add buttons through getAddtitionalButtons and react to
 * reading in disableButtonsWhenReading. Most work happens on three helper threads plus scanner and
 * sensor callback threads, so the shared flags are atomics and several locks are used: the
 * instance, allScannedIDs and MultiRead.class.
 */
public abstract class MultiRead
		implements ABSProcessListener, IScanListener, IScanRFIDListener {

	/**
	 * Debug output in the worker threads is guarded by isDebugEnabled, so the timestamp formatting
	 * is skipped when debug logging is off.
	 */
	private Logger log = Logger.getLogger(MultiRead.class);
	/**
	 * Screen width read in the constructor, with 1024 used when the toolkit reports 0 or fails. It
	 * picks one of four font and size tiers for the labels, buttons and tables.
	 */
	private double currentScreenResolutionWidth = 0.0;

	private Font labelFont;
	private Font readerStatusFont;
	private Font noItemsFont;
	private Font notAppRejFont;
	private Font processedFont;
	private Font virtualFont;
	private Dimension readerScanInfoPanelSize;
	private Dimension processScanInfoPanelSize;
	private Font scanButtonsFont;

	private Dimension scanButtonsDimension;

	/**
	 * These defaults are replaced in every constructor tier. The anonymous table subclasses read
	 * the fields through their getHeaderFont, getDefaultFont and getRowHeight overrides.
	 */
	private Font headerFont = new Font("Arial", Font.PLAIN, 15);
	private Font defaultFont = new Font("Arial", Font.PLAIN, 15);
	private int rowHeight = 22;
	/**
	 * Two column widths for the rejection reasons table, returned by that table's getColumnSizes
	 * override and filled per resolution tier.
	 */
	private ArrayList<Integer> sizes = new ArrayList<Integer>();

	/**
	 * Six column widths shared by the batch tables of most screen types. Screen types 1 and 13 use
	 * scanTableSizesOutscan instead.
	 */
	private ArrayList<Integer> scanTableSizes = new ArrayList<Integer>();

	private ArrayList<Integer> scanTableSizesOutscan = new ArrayList<Integer>();

	/**
	 * Reading cycle states held in currentTransition. The usual sensor cycle is IDLE, then
	 * APPROACHING when the in sensor fires, then READING at the first new tag, then DONE after the
	 * stable-read timeout. OUT_TOO_FAST is entered when the out sensor fires while reading is
	 * still going on.
	 */
	public static final int STATE_IDLE = 0;

	public static final int STATE_APPROACHING = 1;

	public static final int STATE_READING = 2;

	public static final int STATE_DONE = 3;

	public static final int STATE_OUT_TOO_FAST = 4;

	/**
	 * Output port numbers placed in the lists given to setGPOState on the reader fields to switch
	 * the red, yellow and green lights and the buzzer.
	 */
	public static final int GPO_RED_LIGHT = 1;

	public static final int GPO_YELLOW_LIGHT = 2;
	
	public static final int GPO_GREEN_LIGHT = 3;

	public static final int GPO_BUZZER = 4;

	/**
	 * Atomic because scanner callbacks, sensor callbacks and StableReadThread all read it.
	 * toTransition sets it only after its switch, so code inside the switch still sees the
	 * previous state.
	 */
	protected AtomicInteger currentTransition = new AtomicInteger(STATE_IDLE);
	/**
	 * Tracks whether the sensor callbacks have already started the RFID antenna or TCP reading, so
	 * repeated in-sensor events do not start it twice.
	 */
	private AtomicBoolean antennaStarted = new AtomicBoolean(false);

	private ABSResourceBundle res = ABSResourceBundle
			.getBundle("MultiReadScan_Res");

	private JABSFaddingLabel titleLbl;

	// MultiReaderInfoTable
	protected MultiReadBatchContentsTable batchContentsTable;
	/**
	 * Product totals table. It is created only for screen type 2 in operation mode 1 and is null
	 * otherwise, which is why every use checks it first.
	 */
	protected MultiReadBatchContentsTable batchContentsProductTable;

	private JPanel readerScanInfoPanel;
	/**
	 * Default panel background, captured in jbInitReaderInfoPanel before any coloring. It is used
	 * to restore both info panels to neutral.
	 */
	private Color readerScanInfoPanelSavColor;

	private JLabel lblReaderStatus;
	private JLabel lblReaderStatusValue;

	private JLabel lblTagsScanned;
	private JLabel lblTagsScannedValue;
	/**
	 * Number of distinct tags queued in the current cycle; container tags are not counted on
	 * screen type 15. It is the denominator of the validation percentage, together with any
	 * virtual count.
	 */
	private AtomicInteger tagsScannedCounter = new AtomicInteger(0);

	private JLabel lblReadingProcessStatus;
	private JLabel lblReadingProcessStatusValue;
	
	private JLabel lblVirtualScanned;

	private JPanel processScanInfoPanel;

	private JLabel lblValidationProgress;
	private JLabel lblValidationProgressValue;

	private JLabel lblApproved;
	private JLabel lblApprovedValue;

	private JLabel lblRejected;
	private JLabel lblRejectedValue;

	// MultiReaderExceptionReasonInfoTable
	private MultiReadExceptionReasonInfoTable rejectionReasonsTable;

	private JScanButton btnStart;

	/** Confirms all left over items pending confirmation */
	private JScanButton btnAssign;
	/** Rejects (removes) left over items pending confirmation */
	private JScanButton btnReject;
	/** Reset the totals when reading in continous read mode without confirmation */
	private JScanButton btnResetTotals;

	private JScanButton btnDeliveryNote;

	private JScanButton btnCompletenessCheck;

	private JScanButton btnPrint;

	private JIDCodeField idCodeFieldRFID;
	private JIDCodeField idCodeFieldTCPIP;
	private JIDCodeField idCodeFieldOther;
	
	/**
	 * Every distinct event of the current cycle, kept so handleScanEvent can drop repeats with
	 * contains, which relies on ScanEvent equality.
	 */
	private Vector<ScanEvent> alreadyScannedID = new Vector<ScanEvent>(100, 1);
	/**
	 * Queue of events waiting for ValidateThread, and also the monitor for its wait and notifyAll.
	 * Other threads add, clear or notify it only while holding its lock.
	 */
	private Vector<ScanEvent> allScannedIDs = new Vector<ScanEvent>(100, 1);

	/**
	 * Replaced by a new instance after Cancel or Reset Totals in operation mode 1, because a
	 * stopped Thread cannot be started again.
	 */
	private ValidateThread validateThread;

	/**
	 * Server batch that the registered tags belong to. createMultiReadScanBatch creates it lazily
	 * and deleteCurrentBatch removes it. A null value means the next validation round creates a
	 * new one.
	 */
	private MultiReadScanBatch currentMultiReadScanBatch;
	/**
	 * Number of the validation round within the current batch. It is 1 for the round that creates
	 * the batch and grows by one for each following round, for example 1, 2, 3 for three bursts
	 * validated before the batch is deleted.
	 */
	private int currentSubBatchNumber = 1;

	private WorkstationUHFReader readerUHF1;
	private WorkstationUHFReader readerUHF2;

	/**
	 * When true, the user starts reading and the tags are committed only on Assign. When false,
	 * tags are processed as they validate and the sensor callbacks run the cycle.
	 */
	protected boolean confirmMultiReadScans;

	// DELIVERY NOTE
	private Date firstDeliveryDate;

	/**
	 * Delivery-note and completeness-check context, filled by disableDeliveryButton from the first
	 * outscan line. An ID is reset to -1 (and the date to null) when later lines disagree.
	 */
	private long firstRouteID = -1;
	private long firstRouteNumber;
	private String firstRouteDesc;

	private long firstCustomerID = -1;
	private long firstCustomerNumber;
	private String firstCustomerName;

	private long firstDeptID = -1;
	private long firstDeptNumber;
	private String firstDeptDescription;
	/**
	 * Plant module flag. Together with at least one configured UHF reader it enables the RFID
	 * field.
	 */
	private boolean hasUHFREADER;

	/**
	 * True only when the UHFREADER module is present and reader 1 or reader 2 is configured.
	 */
	private boolean hasRfidConnection;

	/**
	 * Set when the workstation has a port number above 0 and a non-blank IP address.
	 */
	private boolean hasTCPConnection;

	/**
	 * Set when a multi-read scanner is attached and the socket protocol is none of 1, 7 or 3.
	 */
	private boolean hasCOMConnection;

	private boolean hasUHFCOMPLETEBUNDLEOUTSCAN;

	/**
	 * Integer setting. A value above 0, together with the complete-bundle module and screen type
	 * 3, 11 or 15, turns on the virtual bundle display.
	 */
	private int ssUHFOUTSCANBUNDLEPERC;

	/**
	 * Integer setting. At 1 it enables the complete-bundle receive-scan step for screen type 11 in
	 * operation mode 0.
	 */
	private int ssRECEIVESCANUSEVIRTBUNDLE;
	
	private boolean isOutscanConfirmCustChange;

	private boolean isOutscanConfirmDeptChange;

	private boolean isOutscanConfirmRouteChange;

	private boolean isUhfPoolItemStartUpPhase;

	/**
	 * Starts equal to screenType but can be changed through setParentScreenType. It picks the
	 * batch table, the button labels and the server branch in doIssuePoolORReceiveItemsPO, while
	 * most other checks use screenType.
	 */
	private int parentScreenType;

	private Workstation workStation;

	private JPanel eastPanel;

	private JPanel southPanel;

	private Window parent;

	private int screenType;
	private StableReadThread stableReadThread;

	/**
	 * True while tags keep arriving. StableReadThread only times out while it is set, and Assign
	 * or Reject stay disabled while it is set.
	 */
	private AtomicBoolean tagDoorOpen = new AtomicBoolean(false);

	/**
	 * Set to false when a tag is queued and back to true when the validation percentage reaches
	 * 100. The sensor close-out loops wait for it, and the Assign and Reject enablement checks it.
	 */
	private AtomicBoolean everythingProcessed = new AtomicBoolean(true);

	/** The last time a new tag is scanned */
	private long lastTagReceivedTimestamp;

	/**
	 * Set by StableReadThread when a read times out and cleared when reading resumes after
	 * OUT_TOO_FAST. Assign and Reject require it.
	 */
	private AtomicBoolean isStableRead = new AtomicBoolean(false);

	/**
	 * Quiet time in milliseconds before a read counts as stable. The default is replaced from the
	 * workstation in initializeFields.
	 */
	private long minimumTimeStableTagCount = 1500;

	/**
	 * ValidateThread validates its buffer once this many milliseconds have passed since it last
	 * took an event, or earlier when tagValidationMaxBatchSize events are waiting.
	 */
	private long tagValidationInterval = 200;

	private long tagValidationMaxBatchSize = 100;

	/**
	 * Workstation operation mode. The code treats 1 as continuous mode: it enables the low duty
	 * cycle, the Reset Totals button on screen type 2 and the continuous tables, and it restarts
	 * the worker threads after Cancel. It is forced to 0 on screen type 10.
	 */
	private int multiReadOperationMode = 0;

	/**
	 * At 2 the door sensors start and stop RFID reading. sensorConfiguration 1 makes port 1 the in
	 * sensor and port 2 the out sensor, and 2 swaps them.
	 */
	private int readerStartStopControl = 0;
	private int sensorConfiguration = 0;

	private SimpleDateFormat dateTimeFormatDebug = new SimpleDateFormat(
			"MM-dd-yyyy HH:mm:ss.SSS");

	/**
	 * Becomes true when the clear-screen delay timer fires. The out-sensor close-out loop waits
	 * for it so the results stay visible for that delay.
	 */
	private AtomicBoolean timerBool = new AtomicBoolean(false);
	/**
	 * One Timer per instance, created in the constructor. Its pending timerTask is cancelled and
	 * purged whenever a new in-sensor cycle starts.
	 */
	private Timer t;
	private TimerTask timerTask;
	/**
	 * Starts true, meaning no cycle is open. The in sensor sets it false and leaving the out
	 * sensor in DONE sets it true again.
	 */
	private boolean outSensorTriggerd = true;
	private boolean inSensorTriggered = false;
	/**
	 * True while the out sensor is active. A new tag arriving in DONE then sends the state to
	 * OUT_TOO_FAST instead of READING.
	 */
	private AtomicBoolean outSensorHigh = new AtomicBoolean(false);
	/**
	 * Set when a tag is queued and cleared by a new in-sensor cycle. It stops a second in trigger
	 * from restarting a cycle whose items are still open.
	 */
	private AtomicBoolean itemsWereRead = new AtomicBoolean(false);

	private JPanel centerContentPanel;

	private boolean settingConfirmAssignMultiread;
	private boolean settingUHFOUTSCANTRACKINGONLY;
	private Date inscanDate;
	private boolean closedByDialogButton;
	/**
	 * Last virtual bundle count from the server, shared with currentlyDisplayedQuantity under the
	 * MultiRead.class lock. It is reset to 0 on IDLE.
	 */
	private int lastVirtualAdded = 0;
	private boolean isBUB;
	/**
	 * Tag count last shown in the scanned label. refreshViewReaderControls uses it so the shown
	 * number does not drop while validation is below 100 percent.
	 */
	private int currentlyDisplayedQuantity;

	/**
	 * Worker that turns queued scan events into validation rounds. run moves events into its
	 * private buffer and decides when a round is due; validateMultipleItems performs one round and
	 * then clears the buffer.
	 */
	private final class ValidateThread extends Thread {
		/**
		 * Every construction in this class passes allScannedIDs, so this field refers to the
		 * shared queue and hides the outer duplicate list of the same name. The exit test of run
		 * reads it.
		 */
		private Vector<ScanEvent> alreadyScannedID;
		private boolean threadShouldStop;
		/**
		 * Events taken from the queue but not yet validated. Only this thread touches it.
		 */
		private Vector<ScanEvent> alreadyScannedIDWaitingForValidation;

		public ValidateThread(Vector<ScanEvent> c) {
			// The thread name carries parentScreenType, so worker threads of different screens can
			// be told apart in logs.
			super("ABS-MultiRead-"+parentScreenType+"-ValidateThread");
			this.alreadyScannedID = c;
			threadShouldStop = false;
			alreadyScannedIDWaitingForValidation = new Vector<ScanEvent>(100, 1);
			if (log.isDebugEnabled()) {
				log.debug(dateTimeFormatDebug.format(new java.util.Date(System
						.currentTimeMillis()))
						+ " " + "ValidateThread created");
			}
		}

		/**
		 * Only sets the flag. A thread waiting on allScannedIDs sees it after a notifyAll, which
		 * is why the callers notify right after calling this while they hold the lock.
		 */
		public void stopThread() {
			threadShouldStop = true;
			if (log.isDebugEnabled()) {
				log.debug(dateTimeFormatDebug.format(new java.util.Date(System
						.currentTimeMillis()))
						+ " "
						+ "ValidateThread threadShouldStop=" + threadShouldStop);
			}
		}

		/**
		 * Each pass moves the newest queued event into the buffer and records the time, waits on
		 * the monitor only when the buffer is empty, and validates when the time limit or the
		 * batch size is reached. Because the time is refreshed with every move, a steady stream
		 * keeps postponing validation. For example, with a 200 ms interval, tags moved at 0, 50
		 * and 120 ms are validated after about 320 ms, while 100 tags arriving at once are
		 * validated as soon as the hundredth is buffered, when the maximum batch size is 100.
		 */
		public void run() {
			ScanEvent evt = null;
			long firstItemCameInTime = 0;
			do {
				try {// put next element in the waiting for validation buffer
					if (allScannedIDs.size() > 0) {
						// lastElement takes the newest event, so a burst is validated in reverse
						// arrival order.
						evt = allScannedIDs.lastElement();
					}
					if (evt != null) {
						alreadyScannedIDWaitingForValidation.add(evt);
						firstItemCameInTime = System.currentTimeMillis();
						allScannedIDs.remove(evt);
						evt = null;
					}// wait for new tags while nothing is waiting for validation
					// No wait happens while the buffer holds events, so the loop keeps polling the
					// clock until the round is due. The notifyAll calls in handleScanEvent,
					// toTransition and the stop paths wake the wait.
					synchronized (allScannedIDs) {
						try {
							if (alreadyScannedIDWaitingForValidation.size() == 0) {
								allScannedIDs.wait();
							}
						} catch (InterruptedException e) {
						}
					}
					long actualTime = System.currentTimeMillis();
					// firstItemCameInTime is the time the last event was moved into the buffer,
					// not the time the first one was.
					boolean shouldProcess = actualTime - firstItemCameInTime > tagValidationInterval;
					shouldProcess = shouldProcess
							|| alreadyScannedIDWaitingForValidation.size() >= tagValidationMaxBatchSize;
					if (shouldProcess) {
						validateMultipleItems();
					}
				} catch (Exception e) {
					ExceptionHandler.handleWithLogOnly(e,
							"");
				}
			} while (!threadShouldStop || alreadyScannedID.size() > 0);
			// process any remaining items

			if (alreadyScannedIDWaitingForValidation.size() >= 0) {
				// Final round for anything left in the buffer. validateMultipleItems returns at
				// once when the buffer is empty.
				validateMultipleItems();
			}

			// Outside confirm mode the batch reference is dropped, so a later start creates a new
			// batch. In confirm mode it is kept for Assign. The round counter restarts at 1 in
			// both modes.
			if (!confirmMultiReadScans) {
				currentMultiReadScanBatch = null;
			}
			currentSubBatchNumber = 1;
			if (log.isDebugEnabled()) {
				log.debug(dateTimeFormatDebug.format(new java.util.Date(System
						.currentTimeMillis()))
						+ " "
						+ "ValidateThread run END threadShouldStop="
						+ threadShouldStop
						+ ", alreadyScannedID.size()="
						+ alreadyScannedID.size());
			}
		}

		/**
		 * Runs one validation round. It splits the buffer into good item codes, good container
		 * codes (dropped on screen type 15) and failed scans. On screen types 6, 7, 8 and 14 the
		 * failures become error rows and the good codes go through doIssuePoolORReceiveItemsPO;
		 * other screen types register the codes against the current batch. All table and label
		 * updates run on the event thread, and the buffer is cleared at the end even when a call
		 * fails.
		 */
		private void validateMultipleItems() {
			if (alreadyScannedIDWaitingForValidation == null
					|| alreadyScannedIDWaitingForValidation.size() == 0) {
				return;
			}
			if (log.isDebugEnabled()) {
				log.debug(dateTimeFormatDebug.format(new java.util.Date(System
						.currentTimeMillis()))
						+ " "
						+ Thread.currentThread().getName()
						+ " validateMultipleItems START "
						+ alreadyScannedIDWaitingForValidation.size());
			}

			// Screen types 6, 7, 8 and 14 work without a server scan batch. Every other type
			// creates the batch here on its first round and raises the round number on later ones.
			if (screenType != 6 && screenType != 7 && screenType != 8
					&& screenType != 14) {
				createMultiReadScanBatch();
			}

			ArrayList<MultiReadDirectIssuePoolBatchContents> scanErrors = new ArrayList<MultiReadDirectIssuePoolBatchContents>();

			ArrayList<String> idCodes = new ArrayList<String>();
			ArrayList<String> idCodesContainer = new ArrayList<String>();
			for (int i = 0; i < this.alreadyScannedIDWaitingForValidation
					.size(); i++) {
				ScanEvent se = this.alreadyScannedIDWaitingForValidation.get(i);
				if (se.isScanOk()) {
					if (!(se.isContainerTag())) {
						idCodes.add(se.getIDCode());
					} else {
						// Container tags are ignored on screen type 15, in line with
						// handleScanEvent not counting them there.
						if (screenType != 15) {
							idCodesContainer.add(se.getIDCode());
						}
					}
				} else {
					if (screenType == 6 || screenType == 7 || screenType == 8
							|| screenType == 14) {
						MultiReadDirectIssuePoolBatchContents error = new MultiReadDirectIssuePoolBatchContents();
						error.setIDCode(this.alreadyScannedIDWaitingForValidation
								.get(i).getIDCode());
						error.setErrorMessage(this.alreadyScannedIDWaitingForValidation
								.get(i).getErrorMessage());
						error.setValidatedOK(false);
						scanErrors.add(error);
						if (log.isDebugEnabled()) {
							log.debug("Add not scanned OK" + error);
						}
					}
					// Every failed scan is counted by its error message in the rejection table,
					// even on the screen types that do not show that table.
					rejectionReasonsTable
							.increaseQuantityRejectionsBecauseOfLength(this.alreadyScannedIDWaitingForValidation
									.get(i).getErrorMessage());
				}
			}
			// A value of -1 means no server call has returned. The catch below only logs when the
			// failure happened before any result was recorded.
			int doMultiReadProcedureResult = -1;
			try {
				if (screenType == 6 || screenType == 7 || screenType == 8
						|| screenType == 14) {
					if (scanErrors.size() > 0) {
						addScanErrorsToTable(scanErrors);
					}
				}
				if (screenType != 6 && screenType != 7 && screenType != 8
						&& screenType != 14) {
					if (idCodes.size() > 0) {
						try {
							// The operation code is 1 in confirm mode outside operation mode 1,
							// and 3 otherwise, so continuous or unconfirmed reads are registered
							// with a different operation than reads awaiting Assign.
							doMultiReadProcedureResult = registerScannedTags(
									parentScreenType, idCodes,
									currentMultiReadScanBatch.getID(),
									currentSubBatchNumber,
									confirmMultiReadScans
											&& multiReadOperationMode != 1 ? 1
											: 3, false);
						} catch (IntegrityConstraintException integrityConstraintException) {
							ExceptionHandler
									.addToLog("registerScannedTags() failed with integrity constraint exception; recreating multiread scan batch...");
							lblTagsScannedValue.setText(String.valueOf(idCodes
									.size() + lastVirtualAdded));
							setCurrentlyDisplayedValue(idCodes.size()
									+ lastVirtualAdded);
							tagsScannedCounter.set(idCodes.size());
							clearValidationPanel();
							batchContentsTable.clearTable();
							rejectionReasonsTable.clearTable();
							rejectionReasonsTable
									.setRejectionsBecauseOfLength(null);
							synchronized (allScannedIDs) {
								// The MultiRead.this qualifier reaches the outer duplicate list,
								// because inside this thread the plain name means the shared
								// queue.
								MultiRead.this.alreadyScannedID.removeAll(allScannedIDs);
								allScannedIDs.clear();
								alreadyScannedID.clear();
							}

							currentMultiReadScanBatch = null;
							createMultiReadScanBatch();

							doMultiReadProcedureResult = registerScannedTags(
									parentScreenType, idCodes,
									currentMultiReadScanBatch.getID(),
									currentSubBatchNumber,
									confirmMultiReadScans
											&& multiReadOperationMode != 1 ? 1
											: 3, false);
						}
					}
					// Container codes are registered in a separate call flagged as containers. Its
					// result replaces the item call's result when both run.
					if (idCodesContainer.size() > 0) {
						doMultiReadProcedureResult = registerScannedTags(
								parentScreenType, idCodesContainer,
								currentMultiReadScanBatch.getID(),
								currentSubBatchNumber,
								confirmMultiReadScans
										&& multiReadOperationMode != 1 ? 1 : 3,
								true);
					}
					final int finalResult = doMultiReadProcedureResult;
					// A positive result is a server error code: 1 batch not found, 2 batch empty,
					// 3 a database error. Code 2 is not shown when virtual bundles are displayed,
					// since a round can then legitimately register nothing new.
					if (doMultiReadProcedureResult > 0) {
						if (doMultiReadProcedureResult != 2
								|| !shouldDisplayVirtualBundles()) {
							String msgRegisterMultiReadScannedTagsResult = null;
							switch (doMultiReadProcedureResult) {
							case 1:
								msgRegisterMultiReadScannedTagsResult = currentMultiReadScanBatch
										.getID()
										+ " " + res.getString("msgBatchNotFound");
								break;
							case 2:
								msgRegisterMultiReadScannedTagsResult = currentMultiReadScanBatch
										.getID()
										+ " " + res.getString("msgBatchEmpty");
								break;
							case 3:
								msgRegisterMultiReadScannedTagsResult = res
										.getString("msgORAError1")
										+ " "
										+ currentMultiReadScanBatch.getID()
										+ " "
										+ res.getString("msgORAError1");
							}
							JOptionPane.showMessageDialog(parent,
									msgRegisterMultiReadScannedTagsResult, res
											.getString("msgError"),
									JOptionPane.ERROR_MESSAGE);
						}
					}

					// Reloads the tables from the server, then recomputes the progress. At 100
					// percent the cycle is marked processed; on screen type 1 with a 0 result the
					// delivery buttons are enabled before disableDeliveryButton checks whether the
					// lines share one customer.
					Runnable doWorkRunnable = new Runnable() {
						public void run() {
							if (screenType != 6 && screenType != 7) {
								batchContentsTable.populate();
								rejectionReasonsTable.populate();
								if (batchContentsProductTable != null) {
									batchContentsProductTable.populate();
								}
							}
							int percent = refreshViewReaderControls();
							if (percent >= 100) {
								everythingProcessed.set(true);
								if (screenType == 1
										&& finalResult == 0) {
									btnDeliveryNote.setEnabled(Boolean.TRUE);
									btnCompletenessCheck
											.setEnabled(Boolean.TRUE);

								}
								if (screenType == 1) {
									disableDeliveryButton();
								}
								enableButtonsAfterProcessing();
							}
						}
					};
					// onEDT blocks until the tables are repainted, so the next round reads
					// up-to-date approved and rejected totals.
					onEDT(doWorkRunnable);
				} else {
					// The server validates the codes here, and processes them at once only outside
					// confirm mode. In confirm mode Assign later sends the approved codes again
					// with validate off and process on.
					final ArrayList<MultiReadDirectIssuePoolBatchContents> allValidated = doIssuePoolORReceiveItemsPO(
							idCodes, Boolean.TRUE, !confirmMultiReadScans);
					Runnable doWorkRunnable = new Runnable() {
						public void run() {
							for (MultiReadDirectIssuePoolBatchContents line : allValidated) {
								if (!line.isValidatedOK()) {
									if (log.isDebugEnabled()) {
										log.debug("Found id code "
												+ line.getIDCode()
												+ "not validated ok. Message:"
												+ line.getErrorMessage()
												+ ". setting message on client");
									}
									// A failed line that came back from the server with a message
									// keeps it. Lines without one get the IDCodeAlreadyExists key.
									if (line.getErrorMessage() != null
											&& !line.getErrorMessage()
													.equalsIgnoreCase("")) {
										// if it came with a message just keep
										// that one
										continue;
									}
									line.setErrorMessage("IDCodeAlreadyExists");
								}
							}

							// Rows are appended to the model's data array, then the sorter indexes
							// are rebuilt, then the model repopulates. Rebuilding first lets the
							// sorter cover the new rows.
							if (batchContentsProductTable != null) {
								batchContentsProductTable.getTableModel()
										.getDataArray().addAll(allValidated);
								((ABSTableSorter) (batchContentsProductTable
										.getTable().getModel()))
										.reallocateIndexes();
								batchContentsProductTable.getTableModel()
										.populate(
												batchContentsProductTable
														.getTableModel()
														.getDataArray());
							}
							batchContentsTable.getTableModel().getDataArray()
									.addAll(allValidated);
							((ABSTableSorter) (batchContentsTable.getTable()
									.getModel())).reallocateIndexes();
							batchContentsTable.getTableModel().populate(
									batchContentsTable.getTableModel()
											.getDataArray());

							int percent = refreshViewReaderControls();
							if (percent >= 100) {
								everythingProcessed.set(true);
								enableButtonsAfterProcessing();
							}
							((MultiReadDirectIssuePoolBatchContentsTable) batchContentsTable)
									.refreshQuantities(batchContentsTable
											.getNoOfApprovedItems());
						}
					};
					onEDT(doWorkRunnable);
				}
			} catch (Exception e) {
				// Exceptions after a result was recorded, for example while showing the error
				// dialog, are not logged.
				if (doMultiReadProcedureResult < 0) {
					ExceptionHandler
							.handleWithLogOnly(e,
									"Error processing items in multi read mode!");
				}
			}
			// Cleared whatever happened, so a failing round is not retried with the same events.
			this.alreadyScannedIDWaitingForValidation.clear();
		}

		/**
		 * Computes progress as floor((approved + rejected) / (scanned + virtual) * 100), capped at
		 * 100, and colors the process panel. For example, 45 approved and 3 rejected of 50 scanned
		 * with no virtual bundles gives 96 percent and yellow. 50 of 50 gives 100 percent: green
		 * with no rejections, red with any. It is called from event-thread runnables.
		 */
		private int refreshViewReaderControls() {
			long qtyApproved = batchContentsTable.getNoOfApprovedItems();
			long qtyRejected = 0;
			int virtualAdded = 0;
			// Screen types 7, 8, 6 and 14 keep their rejections in the batch table itself. The
			// others count them in the rejection reasons table.
			if (screenType != 7 && screenType != 8 && screenType != 14
					&& screenType != 6) {
				qtyRejected = rejectionReasonsTable.getNoOfRejectedItems();
			} else {
				if (screenType == 7) {
					qtyRejected = ((MultiReadReceiveItemsPOBatchContentsTable) batchContentsTable)
							.getNoOfRejectedItems();
				} else if (screenType == 8 || screenType == 6
						|| screenType == 14) {
					qtyRejected = ((MultiReadDirectIssuePoolBatchContentsTable) batchContentsTable)
							.getNoOfRejectedItems();
				}

			}

			lblApprovedValue.setText(String.valueOf(qtyApproved));
			lblRejectedValue.setText(String.valueOf(qtyRejected));
			
			if (shouldDisplayVirtualBundles()) {
				try {
					// The virtual count is fetched for the current batch. A failure leaves it at 0
					// and is reported through ExceptionHandler.handle.
					virtualAdded = ProxyAppServer.getInstance().getScanMgr().getVirtualNumberMultiRead(currentMultiReadScanBatch.getID());
				} catch (Exception e) {
					ExceptionHandler.handle(e);
				}
			}

			int percent = 0;
			// The lock on MultiRead.class is shared with setCurrentlyDisplayedValue and guards
			// lastVirtualAdded and currentlyDisplayedQuantity together. Being a class lock, it is
			// also shared by every instance.
			synchronized (MultiRead.class) {
				lastVirtualAdded = virtualAdded;
				if (tagsScannedCounter.get() + virtualAdded > 0) {
					percent = (int) Math.floor(((float) qtyApproved + qtyRejected)
							/ (tagsScannedCounter.get() + virtualAdded) * 100);
				}
				if (percent > 100) {
					percent = 100;
				}
				if (shouldDisplayVirtualBundles()) { //virtual
					if (percent < 100) {
						// While validation is under 100 percent the label shows the larger of the
						// live counter and the last shown value, so it never counts down during a
						// cycle.
						if (currentlyDisplayedQuantity < tagsScannedCounter.get()) {// in case it was not updated
							lblTagsScannedValue.setText(String.valueOf(tagsScannedCounter.get()));
						} else {
							lblTagsScannedValue.setText(String.valueOf(currentlyDisplayedQuantity));
						}
						lblVirtualScanned.setText(res.getString("lblVirtualScanned") + "      " + virtualAdded);
						setCurrentlyDisplayedValue(tagsScannedCounter.get() + virtualAdded);
						if (virtualAdded > 0) {
							lblVirtualScanned.setVisible(true);
						} else {
							lblVirtualScanned.setVisible(false);
						}
					} else {
						// Once everything is validated the label switches to scanned plus virtual,
						// for example 30 tags and 5 virtual show 35.
						displayVirtualAddedValues(virtualAdded);
					}
				}
				lblValidationProgressValue.setText(percent + "%");
			}
			// The process panel is neutral at 0 percent, yellow below 100, green at 100 with no
			// rejections and red at 100 with rejections.
			if (percent == 0) {
				processScanInfoPanel
						.setBackground(readerScanInfoPanelSavColor);
			} else if (percent < 100) {
				processScanInfoPanel
						.setBackground(ABSStyleProperties.NEW_YELLOW_COLOR);
				colorValidationLabels(Color.WHITE);
			} else if (qtyRejected == 0) {
				processScanInfoPanel
						.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
				colorValidationLabels(Color.WHITE);
			} else if (qtyRejected > 0) {
				processScanInfoPanel
						.setBackground(ABSStyleProperties.NEW_RED_COLOR);
				colorValidationLabels(Color.WHITE);
			}
			return percent;
		}

		/**
		 * Shows the virtual count line and the combined total, and hides the virtual line when the
		 * count is 0.
		 */
		private void displayVirtualAddedValues(int virtualAdded) {
			lblVirtualScanned.setText(res.getString("lblVirtualScanned")
					+ "      " + virtualAdded);
			lblTagsScannedValue.setText(String.valueOf(tagsScannedCounter.get()
					+ virtualAdded));
			setCurrentlyDisplayedValue(tagsScannedCounter.get() + virtualAdded);
			if (virtualAdded > 0) {
				lblVirtualScanned.setVisible(true);
			} else {
				lblVirtualScanned.setVisible(false);
			}
		}

		/**
		 * Appends the error rows to the batch table model on the event thread, rebuilding the
		 * sorter indexes before repopulating so the new rows are sorted and shown.
		 */
		private void addScanErrorsToTable(
				final ArrayList<MultiReadDirectIssuePoolBatchContents> scanErrors)
				throws InvocationTargetException, InterruptedException {
			Runnable doWorkRunnable = new Runnable() {
				public void run() {
					batchContentsTable.getTableModel().getDataArray()
							.addAll(scanErrors);
					((ABSTableSorter) (batchContentsTable.getTable().getModel()))
							.reallocateIndexes();
					batchContentsTable.getTableModel().populate(
							batchContentsTable.getTableModel().getDataArray());
				}
			};
			onEDT(doWorkRunnable);
		}

		/**
		 * Creates and stores the server batch when none exists and resets the round number to 1;
		 * otherwise only raises the round number. The new ID is pushed into each table so its
		 * populate loads that batch. A failed create is only logged, and the batch object stays
		 * assigned.
		 */
		public void createMultiReadScanBatch() {
			if (currentMultiReadScanBatch == null) {
				currentMultiReadScanBatch = new MultiReadScanBatch();
				currentMultiReadScanBatch.setBusinessUnit(ABSSettings
						.getCurrentBusinessUnit());
				currentMultiReadScanBatch.setWorkstation(ABSSettings
						.getWorkstationSettings());
				currentMultiReadScanBatch.setSystemUserID(ProxyAppServer
						.getInstance().getCurrentSysUserID());
				currentMultiReadScanBatch.setTimestamp(new Timestamp(System
						.currentTimeMillis()));
				// Outscan pool screens copy the table's packing note onto the batch. Screen type
				// 15 is covered only by the non-tracking table.
				if ((parentScreenType == 3 || parentScreenType == 15)
						&& batchContentsTable instanceof MultiReadOutscanPoolBatchContentsTable) {
					currentMultiReadScanBatch
							.setPackingNote(((MultiReadOutscanPoolBatchContentsTable) batchContentsTable)
									.getPackingNote());
				}

				if (parentScreenType == 3
						&& batchContentsTable instanceof MultiReadOutscanPoolBatchContentsTrackingOnlyTable) {
					currentMultiReadScanBatch
							.setPackingNote(((MultiReadOutscanPoolBatchContentsTrackingOnlyTable) batchContentsTable)
									.getPackingNote());
				}

				try {
					long createID = ProxyAppServer.getInstance().getScanMgr()
							.genericCreate(currentMultiReadScanBatch);
					currentMultiReadScanBatch.setID(createID);
					// The product totals table on screen type 2 reads its contents through
					// getAllContentsForBatch with this ID, so the ID must be set before it
					// populates.
					batchContentsTable.setMultiReadScanBatchID(createID);
					if (batchContentsProductTable != null) {
						batchContentsProductTable
								.setMultiReadScanBatchID(createID);
					}
					rejectionReasonsTable.setMultiReadScanBatchID(createID);
				} catch (Exception ex) {
					ExceptionHandler.handleWithLogOnly(ex,
							"Error creating multi scan batch!");
				}
				// A new batch always starts at round 1, even when an earlier batch reached a
				// higher round.
				currentSubBatchNumber = 1;
			} else {
				currentSubBatchNumber++;
			}
		}
	}

	/**
	 * Paints the six validation labels one color: white on a colored panel, black in
	 * clearValidationPanel.
	 */
	private void colorValidationLabels(Color color) {
		lblValidationProgress.setForeground(color);
		lblValidationProgressValue.setForeground(color);
		lblApproved.setForeground(color);
		lblApprovedValue.setForeground(color);
		lblRejected.setForeground(color);
		lblRejectedValue.setForeground(color);
	}

	/**
	 * Builds the server call from the header values held by the batch table and returns the
	 * per-code result lines. Screen types 6 and 8 call processIDCodes, 14 calls
	 * processIDCodesIssueFromStock and 7 calls receiveIdCodesIntoStockPO; other types return null.
	 * The flags allow a validate-only pass and a later process-only pass with the same codes.
	 */
	private ArrayList<MultiReadDirectIssuePoolBatchContents> doIssuePoolORReceiveItemsPO(
			ArrayList<String> idCodes, Boolean validate, Boolean process)
			throws Exception {
		ArrayList<MultiReadDirectIssuePoolBatchContents> allValidated = null;
		HashMap<HeaderInfoKeys, Object> headerInfo = ((MultiReadDirectIssuePoolBatchContentsTable) batchContentsTable)
				.getHeaderInfo();
		// A missing customer is sent as -1 in the calls that take an ID.
		Customer customer = headerInfo.get(HeaderInfoKeys.CUSTOMER) != null ? (Customer) headerInfo
				.get(HeaderInfoKeys.CUSTOMER) : null;
		if (parentScreenType == 6) {
			// Screen type 6 sends TRUE and false where screen type 8 sends FALSE and the header's
			// IS_UNIQUE_STOCK value. A missing END_DATE_RENT is replaced by the ABS maximum date.
			allValidated = ProxyAppServer
					.getInstance().getScanMgr()
					.processIDCodes(
							customer != null ? customer.getID() : -1L,
							(Long) headerInfo.get(HeaderInfoKeys.WO_ID), // workorderId
							(Long) headerInfo.get(HeaderInfoKeys.WOL_ID), // workorderlineId
							(Long) headerInfo.get(HeaderInfoKeys.PRODUCT_ID),
							(Long) headerInfo.get(HeaderInfoKeys.SIZE_ID),
							(Long) headerInfo.get(HeaderInfoKeys.FIN_MET_ID),
							(Long) headerInfo.get(HeaderInfoKeys.REASON_ID),
							(Long) headerInfo.get(HeaderInfoKeys.GRADE_ID),
							(Long) headerInfo
									.get(HeaderInfoKeys.ISSUED_GRADE_ID), // issued grade id
							null, headerInfo
									.get(HeaderInfoKeys.END_DATE_RENT) != null ? ABSUtil
									.fromDateToLong((Date) headerInfo
											.get(HeaderInfoKeys.END_DATE_RENT))
									: ABSUtil
											.fromDateToLong(ABSUtil
													.getABSMaxDate()),
							(Boolean) headerInfo
									.get(HeaderInfoKeys.ITEM_WILL_BE_SOLD),
							false,
							(Boolean) headerInfo
									.get(HeaderInfoKeys.ITEM_WILL_BE_SOLD),
							idCodes, Boolean.TRUE,
							false,
							validate, process,
							(PurchaseOrderLine) headerInfo
									.get(HeaderInfoKeys.PURCHASE_ORDER_LINE));

		}

		// Same argument list as screen type 6 apart from the two values named above, so a change
		// to one branch usually needs the same change in the other.
		if (parentScreenType == 8) {
			allValidated = ProxyAppServer
					.getInstance()
					.getScanMgr()
					.processIDCodes(
							customer != null ? customer.getID() : -1L,
							(Long) headerInfo.get(HeaderInfoKeys.WO_ID), // workorderId
							(Long) headerInfo.get(HeaderInfoKeys.WOL_ID), // workorderlineId
							(Long) headerInfo.get(HeaderInfoKeys.PRODUCT_ID),
							(Long) headerInfo.get(HeaderInfoKeys.SIZE_ID),
							(Long) headerInfo.get(HeaderInfoKeys.FIN_MET_ID),
							(Long) headerInfo.get(HeaderInfoKeys.REASON_ID),
							(Long) headerInfo.get(HeaderInfoKeys.GRADE_ID),
							(Long) headerInfo
									.get(HeaderInfoKeys.ISSUED_GRADE_ID), // issued grade id
							null, headerInfo
									.get(HeaderInfoKeys.END_DATE_RENT) != null ? ABSUtil
									.fromDateToLong((Date) headerInfo
											.get(HeaderInfoKeys.END_DATE_RENT))
									: ABSUtil
											.fromDateToLong(ABSUtil
													.getABSMaxDate()),
							(Boolean) headerInfo
									.get(HeaderInfoKeys.ITEM_WILL_BE_SOLD),
							false,
							(Boolean) headerInfo
									.get(HeaderInfoKeys.ITEM_WILL_BE_SOLD),
							idCodes, Boolean.FALSE,
							(Boolean) headerInfo
									.get(HeaderInfoKeys.IS_UNIQUE_STOCK),
							validate, process,
							(PurchaseOrderLine) headerInfo
									.get(HeaderInfoKeys.PURCHASE_ORDER_LINE));

		}

		if (parentScreenType == 14) {

			// Issue from stock takes the current business unit and the customer object itself
			// rather than its ID. The literal arguments are passed unchanged for every call.
			allValidated = ProxyAppServer
					.getInstance().getScanMgr()
					.processIDCodesIssueFromStock(
							idCodes,
							(Long) headerInfo.get(HeaderInfoKeys.WOL_ID), // workorderlineId
							(Long) headerInfo.get(HeaderInfoKeys.WO_ID), // workorderId
							ABSSettings.getCurrentBusinessUnit().getID(),
							(Long) headerInfo.get(HeaderInfoKeys.REASON_ID),
							(Long) headerInfo
									.get(HeaderInfoKeys.ISSUED_GRADE_ID), // issuedgradeId
							(Long) headerInfo.get(HeaderInfoKeys.GRADE_ID), // requiredgradeId
							Boolean.FALSE,
							1,
							false, null, null,
							Boolean.FALSE, -1L,
							-1L,
							null, -1,
							(Customer) headerInfo.get(HeaderInfoKeys.CUSTOMER), // customer
							(Integer) headerInfo
									.get(HeaderInfoKeys.WORK_ORDER_ORIGIN),
							validate, process
							);
		}

		if (parentScreenType == 7) { // receive items against po
			// A single quantity of 1 is sent with the list of codes. Missing grade and reason IDs
			// become -1.
			ArrayList quantities = new ArrayList();
			quantities.add(Integer.valueOf(1));
			allValidated = ProxyAppServer.getInstance().getStockRoomMgr()
					.receiveIdCodesIntoStockPO(true,
					false,
					(Long) headerInfo.get(HeaderInfoKeys.STOCKROOM_ID), // stockRoomID
					(Long) headerInfo.get(HeaderInfoKeys.PRODUCT_ID), // productID
					(Long) headerInfo.get(HeaderInfoKeys.SIZE_ID), // sizeID
					headerInfo.get(HeaderInfoKeys.GRADE_ID) != null ? ((Long) headerInfo
							.get(HeaderInfoKeys.GRADE_ID)).longValue()
							: -1L, // gradeid
					headerInfo.get(HeaderInfoKeys.REASON_ID) != null ? ((Long) headerInfo
							.get(HeaderInfoKeys.REASON_ID)).longValue()
							: -1L, // reasonId
					(Boolean) headerInfo.get(HeaderInfoKeys.CUSTOMER_OWNED),
					customer != null ? customer.getID() : -1L, // customerID
					(ArrayList) headerInfo.get(HeaderInfoKeys.STOCKROOM_LOCATION_IDs), // location
					quantities, // quantity
					(Boolean) headerInfo.get(HeaderInfoKeys.IS_TEMPORARY_ID),
					null,
					(Long) headerInfo.get(HeaderInfoKeys.SUPPLIER_ID), // supplierid
					(Boolean) headerInfo.get(HeaderInfoKeys.IS_PASSIVE_STOCK_OWNED),
					(Long) headerInfo.get(HeaderInfoKeys.PO_ID), // poId
					(Long) headerInfo.get(HeaderInfoKeys.POL_ID), // polId
					(Boolean) headerInfo.get(HeaderInfoKeys.UPDATING_TRANSFER_STOCK),
					null,
					idCodes,
					validate, process);
		}
		return allValidated;
	}

	/**
	 * Copies the route, customer, department and date of the first outscan line, then compares
	 * them with every other line. A difference sets the field to -1 (the date to null). A customer
	 * difference, or a department difference when OUTSCANCONFIRMDEPTCHANGE is on, disables the
	 * delivery note button; a route or date difference does not. For example, customers 10, 10 and
	 * 12 leave firstCustomerID at -1 and the button disabled. An empty table disables both
	 * buttons.
	 */
	private void disableDeliveryButton() {
		ArrayList<MultiReadOutscanBatchContentsLine> lines = batchContentsTable
				.getTableModel().getDataArray();

		if (lines != null && lines.size() > 0) {
			firstDeliveryDate = lines.get(0).getDeliveryDate();
			firstRouteID = lines.get(0).getRouteID();
			firstRouteNumber = lines.get(0).getRouteNumber();
			firstRouteDesc = lines.get(0).getRouteDescription();
			firstCustomerID = lines.get(0).getCustomerID();
			firstCustomerNumber = lines.get(0).getCustomerNumber();
			firstCustomerName = lines.get(0).getCustomerName();
			firstDeptID = lines.get(0).getDepartmentID();
			firstDeptNumber = lines.get(0).getDepartmentNumber();
			firstDeptDescription = lines.get(0).getDepartmentDescription();

			for (int i = 1; i < lines.size(); i++) {
				if (firstDeliveryDate != null
						&& !firstDeliveryDate.equals(lines.get(i)
								.getDeliveryDate())) {
					firstDeliveryDate = null;
				}

				if (firstRouteID != (lines.get(i).getRouteID())) {
					firstRouteID = -1;
				}

				if (firstCustomerID != (lines.get(i).getCustomerID())) {
					firstCustomerID = -1;
					btnDeliveryNote.setEnabled(Boolean.FALSE);
				}

				if (isOutscanConfirmDeptChange
						&& firstDeptID != (lines.get(i).getDepartmentID())) {
					firstDeptID = -1;
					btnDeliveryNote.setEnabled(Boolean.FALSE);
				}
			}

		} else {
			btnDeliveryNote.setEnabled(Boolean.FALSE);
			btnCompletenessCheck.setEnabled(Boolean.FALSE);
		}

	}

	/**
	 * Polls every 10 ms. When tags have been arriving and none has come for the timeout, it marks
	 * the read stable and, unless the state is OUT_TOO_FAST, IDLE or APPROACHING, closes the door
	 * flag and moves to DONE. For example, with a 1500 ms timeout and the last tag at 10,000 ms,
	 * DONE is reached at 11,500 ms.
	 */
	private final class StableReadThread extends Thread {

		private boolean threadShouldStop;
		private long timeoutMilliSeconds;

		public StableReadThread(long timeoutMilliSeconds) {
			// The thread name carries the timeout, so threads started with different workstation
			// settings can be told apart.
			super("ABS-MultiRead-"+parentScreenType+"-TimeoutThread-"+timeoutMilliSeconds+"ms");
			this.timeoutMilliSeconds = timeoutMilliSeconds;
			threadShouldStop = false;
		}

		public void stopThread() {
			threadShouldStop = true;
		}

		public void run() {

			while (!threadShouldStop) {
				boolean goToDoneState = false;
				try {
					if (tagDoorOpen.get()) {
						long actualTime = System.currentTimeMillis();

						if ((actualTime - lastTagReceivedTimestamp) >= timeoutMilliSeconds) {

							if (log.isDebugEnabled()) {
								log.debug("actualTime=" + actualTime
										+ ", lastTimeScanned=" + lastTagReceivedTimestamp
										+ ", timeoutMilliSeconds="
										+ timeoutMilliSeconds);
							}

							goToDoneState = true;
						}

					}

					if (goToDoneState) {
						isStableRead.set(true);
						// Locks the controller instance, the same lock toTransition and the sensor
						// callbacks hold, so the state check and the change happen together.
						synchronized (MultiRead.this) {
							if (currentTransition.get() != STATE_OUT_TOO_FAST
									&& currentTransition.get() != STATE_IDLE
									&& currentTransition.get() != STATE_APPROACHING) {
								tagDoorOpen.set(false);
								toTransition(STATE_DONE);
							}
						}
					} else {
						sleep(10);
					}
				} catch (Exception e) {
					ExceptionHandler.handleWithLogOnly(e,
							"");
				}
			}
		}

		public boolean isThreadShouldStop() {
			return threadShouldStop;
		}

	}

	/**
	 * Every 100 ms, unless Assign or Cancel is stopping the reading, it asks the RFID field
	 * whether it needs a reconnect. If so, it closes every port, reopens every reader including
	 * COM, and clears the request.
	 */
	private final class MonitorConnectionThread extends Thread {
		private boolean threadShouldStop = false;

		public MonitorConnectionThread() {
			super("ABS-MultiRead-"+parentScreenType+"-MonitorConnectionThread");
		}

		public void stopThread() {
			threadShouldStop = true;
		}

		public void run() {

			while (!threadShouldStop) {

				try {
					if (!confirmModeReadingStopped && idCodeFieldRFID != null) {
						if (idCodeFieldRFID.isShouldReconnect()) {
							closeReaderPorts();
							openReaders(true);
							idCodeFieldRFID.setShouldReconnect(false);
						}
					}
				} catch (Exception e) {
					ExceptionHandler.handleWithLogOnly(e,
							"");
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}

		public boolean isThreadShouldStop() {
			return threadShouldStop;
		}

	}

	/**
	 * Lets the sensor close-out wait loops end early when the screen is closed from its dialog
	 * button.
	 */
	public void setClosedByDialogButton(boolean closedByDialogButton) {
		this.closedByDialogButton = closedByDialogButton;
	}

	private MonitorConnectionThread monitorConnectionThread;

	/**
	 * Convenience form that opens the COM ports.
	 */
	public MultiRead(Window parent, int screenType) {
		this(parent, screenType, true);
	}

	/**
	 * Reads the boolean settings, with false when the server call fails, chooses the UI size tier
	 * from the screen width, creates the timer and hands over to initializeFields. The fields set
	 * here must exist before initializeFields, because jbInit and the table setup read them.
	 */
	public MultiRead(Window parent, int screenType, boolean openComPorts) {
		this.parent = parent;
		this.screenType = screenType;

		settingConfirmAssignMultiread = false;
		try {
			settingConfirmAssignMultiread = ProxyAppServer.getInstance()
					.getBooleanSettingValue("CONFIRMASSIGNMULTIREAD");
		} catch (Exception e) {
			settingConfirmAssignMultiread = false;
		}

		isBUB = false;
		try {
			// True when the company short name equals the code of CustomerCode.BUB, ignoring case.
			// Together with screen type 12 it adds the print button.
			isBUB = CustomerCode.BUB.getCode().equalsIgnoreCase(
					ProxyAppServer.getInstance().getCompanyShortName());
		} catch (Exception e) {
			isBUB = false;
		}

		settingUHFOUTSCANTRACKINGONLY = false;
		try {
			settingUHFOUTSCANTRACKINGONLY = ProxyAppServer.getInstance()
					.getBooleanSettingValue("UHFOUTSCANTRACKINGONLY");
		} catch (Exception e) {
			settingUHFOUTSCANTRACKINGONLY = false;
		}

		try {
			currentScreenResolutionWidth = Toolkit.getDefaultToolkit()
					.getScreenSize().getWidth();
			if (currentScreenResolutionWidth == 0) {
				currentScreenResolutionWidth = 1024;
			}
		} catch (Exception e) {
			ExceptionHandler.addToLog("Exception getting screen size "+e.getMessage());
			currentScreenResolutionWidth = 1024;
		}

		// Four tiers: below 1024, 1024 to 1279, 1280 to 1919, and 1920 or wider. For example, a
		// width of 1366 falls in the third tier, with 40-point labels, 26-pixel rows and 630-pixel
		// info panels.
		if (currentScreenResolutionWidth < 1024) {
			labelFont = new Font("Arial", Font.PLAIN, 22);
			virtualFont = new Font("Arial", Font.BOLD, 15);
			readerStatusFont = new Font("Arial", Font.BOLD, 22);
			noItemsFont = new Font("Arial", Font.BOLD, 90);
			notAppRejFont = new Font("Arial", Font.BOLD, 55);
			processedFont = new Font("Arial", Font.BOLD, 33);
			readerScanInfoPanelSize = new Dimension(200, 150);
			processScanInfoPanelSize = new Dimension(200, 150);
			scanButtonsFont = ABSScanSettings.BUTTON_FONT;
			scanButtonsDimension = new Dimension(150, 50);

			headerFont = new Font("Arial", Font.PLAIN, 15);
			defaultFont = new Font("Arial", Font.PLAIN, 15);
			rowHeight = 22;
			sizes.add(200);
			sizes.add(50);
			scanTableSizes.add(100);
			scanTableSizes.add(100);
			scanTableSizes.add(100);
			scanTableSizes.add(100);
			scanTableSizes.add(100);
			scanTableSizes.add(100);

			scanTableSizesOutscan.add(100);
			scanTableSizesOutscan.add(100);
			scanTableSizesOutscan.add(100);
			scanTableSizesOutscan.add(100);
			scanTableSizesOutscan.add(100);
			scanTableSizesOutscan.add(100);
		} else if (currentScreenResolutionWidth >= 1024
				&& currentScreenResolutionWidth < 1280) {
			labelFont = new Font("Arial", Font.PLAIN, 30);
			virtualFont = new Font("Arial", Font.BOLD, 25);
			readerStatusFont = new Font("Arial", Font.BOLD, 30);
			noItemsFont = new Font("Arial", Font.BOLD, 130);
			notAppRejFont = new Font("Arial", Font.BOLD, 77);
			processedFont = new Font("Arial", Font.BOLD, 45);
			readerScanInfoPanelSize = new Dimension(530, 190);
			processScanInfoPanelSize = new Dimension(530, 200);
			scanButtonsFont = ABSScanSettings.BUTTON_FONT;
			scanButtonsDimension = new Dimension(150, 60);

			headerFont = new Font("Arial", Font.PLAIN, 15);
			defaultFont = new Font("Arial", Font.PLAIN, 15);
			rowHeight = 22;
			sizes.add(350);
			sizes.add(100);
			scanTableSizes.add(100);
			scanTableSizes.add(100);
			scanTableSizes.add(100);
			scanTableSizes.add(100);
			scanTableSizes.add(100);
			scanTableSizes.add(100);

			scanTableSizesOutscan.add(100);
			scanTableSizesOutscan.add(100);
			scanTableSizesOutscan.add(100);
			scanTableSizesOutscan.add(100);
			scanTableSizesOutscan.add(100);
			scanTableSizesOutscan.add(100);

		} else if (currentScreenResolutionWidth >= 1280
				&& currentScreenResolutionWidth < 1920) {
			labelFont = new Font("Arial", Font.PLAIN, 40);
			virtualFont = new Font("Arial", Font.BOLD, 25);
			readerStatusFont = new Font("Arial", Font.BOLD, 40);
			noItemsFont = new Font("Arial", Font.BOLD, 130);
			notAppRejFont = new Font("Arial", Font.BOLD, 77);
			processedFont = new Font("Arial", Font.BOLD, 45);
			readerScanInfoPanelSize = new Dimension(630,
					190);
			processScanInfoPanelSize = new Dimension(630, 200);
			scanButtonsFont = ABSScanSettings.BUTTON_FONT;
			scanButtonsDimension = new Dimension(150, 60);

			headerFont = new Font("Arial", Font.PLAIN, 20);
			defaultFont = new Font("Arial", Font.PLAIN, 20);
			rowHeight = 26;
			sizes.add(350);
			sizes.add(100);
			scanTableSizes.add(300);
			scanTableSizes.add(170);
			scanTableSizes.add(150);
			scanTableSizes.add(300);
			scanTableSizes.add(300);
			scanTableSizes.add(300);

			scanTableSizesOutscan.add(120);
			scanTableSizesOutscan.add(150);
			scanTableSizesOutscan.add(150);
			scanTableSizesOutscan.add(250);
			scanTableSizesOutscan.add(100);
			scanTableSizesOutscan.add(100);
		} else { // >= 1920
			labelFont = new Font("Arial", Font.PLAIN, 65);
			virtualFont = new Font("Arial", Font.BOLD, 25);
			readerStatusFont = new Font("Arial", Font.BOLD, 65);
			noItemsFont = new Font("Arial", Font.BOLD, 203);
			notAppRejFont = new Font("Arial", Font.BOLD, 120);
			processedFont = new Font("Arial", Font.BOLD, 75);
			readerScanInfoPanelSize = new Dimension(850, 321);
			processScanInfoPanelSize = new Dimension(850, 321);
			scanButtonsFont = new Font(ABSSettings.getABSFontName(), Font.BOLD,
					25);
			scanButtonsDimension = new Dimension(150, 100);

			headerFont = new Font("Arial", Font.PLAIN, 30);
			defaultFont = new Font("Arial", Font.PLAIN, 30);
			rowHeight = 42;
			sizes.add(600);
			sizes.add(250);
			scanTableSizes.add(300);
			scanTableSizes.add(170);
			scanTableSizes.add(150);
			scanTableSizes.add(300);
			scanTableSizes.add(300);
			scanTableSizes.add(300);

			scanTableSizesOutscan.add(120);
			scanTableSizesOutscan.add(150);
			scanTableSizesOutscan.add(150);
			scanTableSizesOutscan.add(250);
			scanTableSizesOutscan.add(100);
			scanTableSizesOutscan.add(100);
		}

		// Created before initializeFields, because the sensor callbacks that schedule on it can
		// fire as soon as the readers open.
		t = new Timer();

		initializeFields(screenType, openComPorts);
	}

	/**
	 * Reads the workstation and server settings, builds the UI, loads the ID configurations,
	 * removes this workstation's old batches, opens the readers and starts the worker threads, in
	 * that order. jbInit needs the connection flags and confirm mode, and the configuration step
	 * needs the reader fields that jbInit creates. The threads start only after the readers are
	 * open.
	 */
	private void initializeFields(int screenType, boolean openComPorts) {

		workStation = ABSSettings.getWorkstationSettings();
		// Screen type 10 has no workstation configuration, so it always runs in confirm mode with
		// operation mode 0.
		if (screenType == 10) { // rag pool in, screen doesn't have a config
			confirmMultiReadScans = true;
		} else {
			// Confirm mode also applies when the CONFIRMASSIGNMULTIREAD setting is on and the
			// screen is type 6 or 8.
			confirmMultiReadScans = workStation.isConfirmMultiReadScans()
					|| (settingConfirmAssignMultiread && isAssignScreen(screenType));
		}
		minimumTimeStableTagCount = workStation
				.getMinimumTimeStableTagCount();
		tagValidationInterval = workStation.getTagValidationInterval();
		tagValidationMaxBatchSize = workStation
				.getTagValidationMaxBatchSize();

		if (screenType == 10) { // rag pool in, screen doesn't have a config
			multiReadOperationMode = 0;
		} else {
			multiReadOperationMode = workStation.getMultiReadOperationMode();
		}

		hasCOMConnection = false;
		hasUHFCOMPLETEBUNDLEOUTSCAN = false;
		hasTCPConnection = false;
		hasUHFREADER = false;
		hasRfidConnection = false;
		isOutscanConfirmDeptChange = false;
		isOutscanConfirmCustChange = false;
		isOutscanConfirmRouteChange = false;
		isUhfPoolItemStartUpPhase = false;
		ssUHFOUTSCANBUNDLEPERC = 0;
		ssRECEIVESCANUSEVIRTBUNDLE = 0;
		// One try covers all of these reads, so a failure stops the later ones, leaving them at
		// the false or 0 defaults set just above.
		try {
			hasUHFREADER = ProxyAppServer
					.getInstance()
					.hasModule(
							ABSSettings.getCurrentBusinessUnit().getPlant()
									.getCode(), "UHFREADER");

			isOutscanConfirmDeptChange = ProxyAppServer.getInstance()
					.getBooleanSettingValue("OUTSCANCONFIRMDEPTCHANGE");
			isOutscanConfirmCustChange = ProxyAppServer.getInstance()
					.getBooleanSettingValue("OUTSCANCONFIRMCUSTCHANGE");
			isOutscanConfirmRouteChange = ProxyAppServer.getInstance()
					.getBooleanSettingValue("OUTSCANCONFIRMROUTECHANGE");
			ssUHFOUTSCANBUNDLEPERC = ProxyAppServer.getInstance()
					.getIntegerSettingValue("UHFOUTSCANBUNDLEPERC");
			ssRECEIVESCANUSEVIRTBUNDLE = ProxyAppServer.getInstance()
					.getIntegerSettingValue("RECEIVESCANUSEVIRTBUNDLE");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		try {
			isUhfPoolItemStartUpPhase = ProxyAppServer.getInstance()
					.getBooleanSettingValue("UHFPOOLITEMSTARTUPPHASE");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		try {
			hasUHFCOMPLETEBUNDLEOUTSCAN = ProxyAppServer
					.getInstance()
					.hasModule(
							ABSSettings.getCurrentBusinessUnit().getPlant()
									.getCode(), "UHFCOMPLETEBUNDLEOUTSCAN");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		// Start and stop control and the sensor layout are taken from reader 1 only. Reader 2
		// matters only for opening.
		readerUHF1 = ABSSettings.getUhfReaderConfiguration(1);
		if (readerUHF1 != null) {
			readerStartStopControl = readerUHF1.getUhfReaderConfiguration()
					.getReaderStartStopControl();
			sensorConfiguration = readerUHF1.getUhfReaderConfiguration()
					.getSensorConfiguration();
		}

		readerUHF2 = ABSSettings.getUhfReaderConfiguration(2);
		hasRfidConnection = hasUHFREADER
				&& (readerUHF1 != null || readerUHF2 != null);

		// The protocol check keeps a socket-based scanner from also being treated as a COM
		// scanner.
		if (workStation.isMultiReadScannerAttached()
				&& !(workStation.getSocketProtocol() == 1
						|| workStation.getSocketProtocol() == 7 || workStation
						.getSocketProtocol() == 3)) {
			hasCOMConnection = true;
		}
		if (workStation.getPortNumber() > 0
				&& workStation.getIPAddress() != null
				&& workStation.getIPAddress().trim().length() > 0) {
			hasTCPConnection = true;
		}

		// if we have multiple screen types, override the initial screen type
		parentScreenType = screenType;

		jbInit();

		if (hasCOMConnection) {// has traditional COM connection?
			try {
				// Screen type 4 combines the configurations returned for type arguments 1 and 6.
				// Other screen types get all of them from the configuration manager.
				if (parentScreenType == 4) {
					ArrayList config = new ArrayList();
					config = ProxyAppServer
							.getInstance()
							.getConfigurationMgrHelper()
							.getAllUniqueIdConfigurations(
									ABSSettings.getCurrentBusinessUnit()
											.getID(), 1);
					config.addAll(ProxyAppServer
							.getInstance()
							.getConfigurationMgrHelper()
							.getAllUniqueIdConfigurations(
									ABSSettings.getCurrentBusinessUnit()
											.getID(), 6));
					idCodeFieldOther.setUniqueIdConfigurations(config);
				} else {
					idCodeFieldOther.setUniqueIdConfigurations(ProxyAppServer
							.getInstance().getConfigurationMgr()
							.getAllUniqueIdConfigurations(null));
				}
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
		}
		if (hasTCPConnection) {
			try {
				if (parentScreenType == 4) {
					idCodeFieldTCPIP
							.setUniqueIdConfigurations(ProxyAppServer
									.getInstance()
									.getConfigurationMgrHelper()
									.getAllUniqueIdConfigurations(
											ABSSettings.getCurrentBusinessUnit()
													.getID(), 6));
				} else {
					idCodeFieldTCPIP
							.setUniqueIdConfigurations(ProxyAppServer
									.getInstance().getConfigurationMgr()
									.getAllUniqueIdConfigurations(null));
				}
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
		}
		if (hasRfidConnection) {
			try {
				// The RFID field on screen type 4 gets the type 6 configurations, and on other
				// screens the type 1 configurations.
				if (parentScreenType == 4) {
					idCodeFieldRFID
							.setUniqueIdConfigurations(ProxyAppServer
									.getInstance()
									.getConfigurationMgrHelper()
									.getAllUniqueIdConfigurations(
											ABSSettings.getCurrentBusinessUnit()
													.getID(), 6));
				} else {
					idCodeFieldRFID
							.setUniqueIdConfigurations(ProxyAppServer
									.getInstance()
									.getConfigurationMgrHelper()
									.getAllUniqueIdConfigurations(
											ABSSettings.getCurrentBusinessUnit()
													.getID(), 1));
				}
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
		}
		// Batches left on the server by this workstation are deleted before any new one is
		// created, so old contents do not mix into this screen's totals.
		int noOfDeletedBatched = 0;
		if (log.isDebugEnabled()) {
			log.debug("Deleting old batched connected to current workstation...");
		}
		try {
			noOfDeletedBatched = ProxyAppServer
					.getInstance()
					.getScanMgr()
					.deleteMultiReadBatchesConnectedTo(
							ABSSettings.getWorkstationSettings().getID());
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		if (log.isDebugEnabled()) {
			log.debug(noOfDeletedBatched + " batch(es) deleted.");
		}

		validateThread = new ValidateThread(allScannedIDs);

		// When at least one reader opened, TCP reading starts at once only for a non-sensor HF
		// reader outside confirm mode. Counters are reset and both worker threads start. Otherwise
		// the reject button, which exists only in confirm mode, is clicked.
		if (openReaders(openComPorts)) {
			if (idCodeFieldTCPIP != null
					&& ABSSettings.getWorkstationSettings()
							.getHfReaderConfiguration() != null
					&& !ABSSettings.getWorkstationSettings()
							.getHfReaderConfiguration().isSensor()
					&& !ABSSettings.getWorkstationSettings()
							.isConfirmMultiReadScans()) {
				idCodeFieldTCPIP.startReadingTCPIP();
			}
			resetCountersAndLists();
			validateThread.start();
			startStableReadThread();
		} else {
			if (btnReject != null) {
				btnReject.doClick();
			}
		}

		if (hasRfidConnection) {
			// Passing true makes it wait up to 100 ms for the light thread, so clearing all lights
			// finishes before the green light is switched on.
			clearGPOStates(true);
			if (idCodeFieldRFID != null) {
				ArrayList<Integer> GPOPorts = new ArrayList<Integer>();
				GPOPorts.add(GPO_GREEN_LIGHT);
				idCodeFieldRFID.setGPOState(GPOPorts, true);
			}
		}
		if (hasTCPConnection) {
			clearGPOStates();
			if (idCodeFieldTCPIP != null) {
				ArrayList<Integer> GPOPorts = new ArrayList<Integer>();
				GPOPorts.add(GPO_GREEN_LIGHT);
				idCodeFieldTCPIP.setGPOState(GPOPorts, true);
			}
		}

		// Started last, after the readers were opened, because its first check may close and
		// reopen them.
		monitorConnectionThread = new MonitorConnectionThread();
		monitorConnectionThread.start();
	}

	/**
	 * Screen types 6 and 8 count as assign screens for the CONFIRMASSIGNMULTIREAD setting.
	 */
	private boolean isAssignScreen(int screenType) {
		if (screenType == 6) {
			// direct issue pool transit/Requests
			return true;
		} else if (screenType == 8) {
			// quick issue pool
			return true;
		}
		return false;
	}

	/**
	 * Collects the device panels of whichever reader fields exist. It returns null when none was
	 * created.
	 */
	public JPanel getCOMDevicesPanel() {
		JPanel panel;
		if (idCodeFieldRFID == null && idCodeFieldOther == null
				&& idCodeFieldTCPIP == null)
			return null;

		panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 1, 0));

		panel.setOpaque(false);
		panel.setBorder(null);
		if (idCodeFieldRFID != null) {
			panel.add(idCodeFieldRFID.getCOMDevicesPanel());
		}
		if (idCodeFieldTCPIP != null) {
			panel.add(idCodeFieldTCPIP.getCOMDevicesPanel());
		}
		if (idCodeFieldOther != null) {
			panel.add(idCodeFieldOther.getCOMDevicesPanel());
		}

		return panel;
	}

	/**
	 * Builds the panel with reader status, tag count (with the virtual line underneath when
	 * enabled) and reading process status. The status starts as ON only when an RFID field exists,
	 * confirm mode is off and sensorConfiguration is 0; otherwise OFF.
	 */
	private JPanel jbInitReaderInfoPanel() {

		JPanel localReaderScanInfoPanel1 = new JPanel(new BorderLayout());
		localReaderScanInfoPanel1.setOpaque(false);

		JPanel localReaderScanInfoPanel2 = new JPanel(new BorderLayout());
		localReaderScanInfoPanel2.setOpaque(false);

		JPanel localReaderScanInfoPanelTagsVirtual = new JPanel(
				new BorderLayout());
		localReaderScanInfoPanelTagsVirtual.setOpaque(false);

		JPanel localReaderScanInfoPanel3 = new JPanel(new BorderLayout());
		localReaderScanInfoPanel3.setOpaque(false);

		readerScanInfoPanel = new JPanel(new BorderLayout());

		// Captured before any color is set, so it holds the look-and-feel default that the neutral
		// state restores.
		readerScanInfoPanelSavColor = readerScanInfoPanel.getBackground();

		lblReaderStatus = new JLabel(res.getString("lblReaderStatus"));
		lblReaderStatus.setFont(labelFont);
		if (idCodeFieldRFID != null
				&& (idCodeFieldRFID.isEnableLowDutyCycle() || sensorConfiguration == 0)
				&& !confirmMultiReadScans && sensorConfiguration == 0) {
			lblReaderStatusValue = new JLabel(res.getString("ON"));
		} else {
			lblReaderStatusValue = new JLabel(res.getString("OFF"));
		}
		lblReaderStatusValue.setFont(readerStatusFont);

		lblTagsScanned = new JLabel(res.getString("lblTagsScanned"));
		lblTagsScanned.setFont(labelFont);
		lblTagsScannedValue = new JLabel("0");
		lblTagsScannedValue.setFont(noItemsFont);

		lblVirtualScanned = new JLabel(res.getString("lblVirtualScanned")
				+ "      " + 0);
		lblVirtualScanned.setFont(virtualFont);
		lblVirtualScanned.setVisible(false);

		lblReadingProcessStatus = new JLabel(
				res.getString("lblReadingProcessStatus"));
		lblReadingProcessStatus.setFont(labelFont);
		lblReadingProcessStatusValue = new JLabel("IDLE");
		lblReadingProcessStatusValue.setFont(readerStatusFont);

		readerScanInfoPanel.setPreferredSize(readerScanInfoPanelSize);
		readerScanInfoPanel.setBorder(BorderFactory.createEmptyBorder(0, 10,
				0, 10));

		localReaderScanInfoPanel1.add(lblReaderStatus, BorderLayout.WEST);
		localReaderScanInfoPanel1.add(lblReaderStatusValue, BorderLayout.EAST);
		localReaderScanInfoPanelTagsVirtual.add(lblTagsScanned,
				BorderLayout.CENTER);
		// The virtual line is added to the layout only when virtual bundles are shown. Elsewhere
		// the label exists but is never placed.
		if (shouldDisplayVirtualBundles()) {
			localReaderScanInfoPanelTagsVirtual.add(lblVirtualScanned,
					BorderLayout.SOUTH);
			lblVirtualScanned.setVisible(false);
		}
		localReaderScanInfoPanel2.add(localReaderScanInfoPanelTagsVirtual,
				BorderLayout.WEST);
		localReaderScanInfoPanel2.add(lblTagsScannedValue, BorderLayout.EAST);

		localReaderScanInfoPanel3.add(lblReadingProcessStatus,
				BorderLayout.WEST);
		localReaderScanInfoPanel3.add(lblReadingProcessStatusValue,
				BorderLayout.EAST);
		localReaderScanInfoPanel3.add(new JLabel(), BorderLayout.SOUTH);

		readerScanInfoPanel.add(localReaderScanInfoPanel1, BorderLayout.NORTH);
		readerScanInfoPanel
				.add(localReaderScanInfoPanel2, BorderLayout.CENTER);
		readerScanInfoPanel.add(localReaderScanInfoPanel3, BorderLayout.SOUTH);
		return readerScanInfoPanel;
	}
	
	private boolean isDialogSupportVirtualBundles() {
		return screenType == 3 || screenType == 11 || screenType == 15;
	}
	
	/**
	 * Virtual bundles are shown only on screen types 3, 11 and 15, with the complete-bundle module
	 * present and a bundle percentage above 0.
	 */
	protected boolean shouldDisplayVirtualBundles() {
		return isDialogSupportVirtualBundles() && hasUHFCOMPLETEBUNDLEOUTSCAN && ssUHFOUTSCANBUNDLEPERC > 0;
	}

	/**
	 * Builds the progress, approved and rejected panel. The first label reads validation in
	 * confirm mode and processing otherwise, since unconfirmed tags are processed while they
	 * validate.
	 */
	private JPanel jbInitProcessScanInfoPanel() {

		JPanel localProcessScanInfoPanel1 = new JPanel(new BorderLayout());
		localProcessScanInfoPanel1.setOpaque(false);

		JPanel localProcessScanInfoPanel2 = new JPanel(new BorderLayout());
		localProcessScanInfoPanel2.setOpaque(false);

		JPanel localProcessScanInfoPanel3 = new JPanel(new BorderLayout());
		localProcessScanInfoPanel3.setOpaque(false);

		processScanInfoPanel = new JPanel(new BorderLayout());

		lblValidationProgress = new JLabel(res
				.getString(confirmMultiReadScans ? "lblValidation"
						: "lblProcessing"));
		lblValidationProgress.setFont(labelFont);
		lblValidationProgressValue = new JLabel("0%");
		lblValidationProgressValue.setFont(processedFont);

		lblApproved = new JLabel(res.getString("lblApproved"));
		lblApproved.setFont(labelFont);
		lblApprovedValue = new JLabel("0");
		lblApprovedValue.setFont(notAppRejFont);

		lblRejected = new JLabel(res.getString("lblRejected"));
		lblRejected.setFont(labelFont);
		lblRejectedValue = new JLabel("0");
		lblRejectedValue.setFont(notAppRejFont);

		processScanInfoPanel.setPreferredSize(processScanInfoPanelSize);
		processScanInfoPanel.setBorder(BorderFactory.createEmptyBorder(0, 10,
				0, 10));
		localProcessScanInfoPanel1.add(lblValidationProgress, BorderLayout.WEST);
		localProcessScanInfoPanel1.add(lblValidationProgressValue,
				BorderLayout.EAST);

		localProcessScanInfoPanel2.add(lblApproved, BorderLayout.WEST);
		localProcessScanInfoPanel2.add(lblApprovedValue, BorderLayout.EAST);

		localProcessScanInfoPanel3.add(lblRejected, BorderLayout.WEST);
		localProcessScanInfoPanel3.add(lblRejectedValue, BorderLayout.EAST);
		processScanInfoPanel.add(localProcessScanInfoPanel1, BorderLayout.NORTH);
		processScanInfoPanel.add(localProcessScanInfoPanel2,
				BorderLayout.CENTER);
		processScanInfoPanel.add(localProcessScanInfoPanel3, BorderLayout.SOUTH);
		return processScanInfoPanel;
	}

	/**
	 * Synchronized on the instance and called from scanner, sensor and StableReadThread threads.
	 * Each case updates the status labels, the panel color and the lights; the label changes are
	 * skipped for socket protocol 4 except on IDLE. Only READING posts its Swing work
	 * asynchronously, since it runs for every new tag. After any change on screen types 3 and 15
	 * the Assign and Reject enablement is recomputed.
	 */
	private synchronized void toTransition(int transition) {

		setReaderInfoLabelsColor(Color.WHITE);
		switch (transition) {
		case STATE_IDLE:
			// Every state other than READING re-arms this flag, so the first READING after it
			// switches the yellow light on again.
			shouldPutOnLightsOnReading = true;
			lblReaderStatusValue.setText(res.getString("OFF"));
			readerScanInfoPanel.setBackground(readerScanInfoPanelSavColor);
			lblReadingProcessStatusValue.setText(res.getString("IDLE"));
			// IDLE resets the shown count and the virtual count. tagsScannedCounter itself is
			// reset separately by resetCountersAndLists.
			lblTagsScannedValue.setText("0");
			currentlyDisplayedQuantity = 0;
			lastVirtualAdded = 0;
			lblVirtualScanned.setText(res.getString("lblVirtualScanned")
					+ "      0");
			setReaderInfoLabelsColor(Color.BLACK);
			if (btnResetTotals != null) {
				btnResetTotals.setEnabled(true);
			}

			// clear all LEDs, then set GREEN ON
			clearGPOStates(true);
			if (idCodeFieldRFID != null) {
				ArrayList<Integer> GPOPorts = new ArrayList<Integer>();
				GPOPorts.add(GPO_GREEN_LIGHT);
				idCodeFieldRFID.setGPOState(GPOPorts, true);
			}
			if (idCodeFieldTCPIP != null) {
				ArrayList<Integer> GPOPorts = new ArrayList<Integer>();
				GPOPorts.add(GPO_GREEN_LIGHT);
				idCodeFieldTCPIP.setGPOState(GPOPorts, true);
			}
			break;
		case STATE_APPROACHING:
			shouldPutOnLightsOnReading = true;
			if (ABSSettings.getWorkstationSettings().getSocketProtocol() != 4) {
				lblReaderStatusValue.setText(res.getString("ON"));
				readerScanInfoPanel
						.setBackground(ABSStyleProperties.NEW_YELLOW_COLOR);
				lblReadingProcessStatusValue.setText(res
						.getString("APPROACHING"));
			}

			// set the yellow light unless we are already reading
			if (idCodeFieldRFID != null
					&& currentTransition.get() != STATE_READING) {
				ArrayList<Integer> GPOPorts = new ArrayList<Integer>();
				GPOPorts.add(GPO_YELLOW_LIGHT);
				idCodeFieldRFID.setGPOState(GPOPorts, true);
			}
			if (idCodeFieldTCPIP != null
					&& currentTransition.get() != STATE_READING) {
				ArrayList<Integer> GPOPorts = new ArrayList<Integer>();
				GPOPorts.add(GPO_YELLOW_LIGHT);
				idCodeFieldTCPIP.setGPOState(GPOPorts, true);
			}

			// Wakes ValidateThread in case it is waiting with an empty buffer.
			synchronized (allScannedIDs) {
				allScannedIDs.notifyAll();
			}

			break;
		case STATE_READING:
			Runnable doRun = new Runnable() {
				public void run() {
					if (ABSSettings.getWorkstationSettings()
							.getSocketProtocol() != 4) {
						lblReaderStatusValue.setText(res.getString("ON"));
						readerScanInfoPanel
								.setBackground(ABSStyleProperties.NEW_YELLOW_COLOR);
						lblReadingProcessStatusValue.setText(res
								.getString("READING"));
					}
					if (confirmMultiReadScans) {
						btnAssign.setEnabled(false);
						if (ABSSettings.getWorkstationSettings()
								.getSocketProtocol() != 4) {
							btnReject.setEnabled(false);
						}
					}
					disableButtonsWhenReading();
				}
			};

			// invokeLater keeps the scanner thread from blocking on the event thread for every tag
			// read.
			onEDTInvokeLater(doRun);

			// Sets yellow at most once per re-arm and never within 500 ms of the last time. For
			// example, tags at 0, 100 and 700 ms after APPROACHING set yellow once, on the first
			// tag.
			if (shouldPutOnLightsOnReading && (System.currentTimeMillis() - lastTimeSetGPOFromReading) > 500){
				lastTimeSetGPOFromReading = System.currentTimeMillis();
				shouldPutOnLightsOnReading = false;
				if (idCodeFieldRFID != null) {
					ArrayList<Integer> GPOPorts = new ArrayList<Integer>();
					GPOPorts.add(GPO_YELLOW_LIGHT);
					idCodeFieldRFID.setGPOState(GPOPorts, true);
				}
				if (idCodeFieldTCPIP != null) {
					ArrayList<Integer> GPOPorts = new ArrayList<Integer>();
					GPOPorts.add(GPO_YELLOW_LIGHT);
					idCodeFieldTCPIP.setGPOState(GPOPorts, true);
				}
			}

			break;
		case STATE_DONE:
			shouldPutOnLightsOnReading = true;
			if (ABSSettings.getWorkstationSettings().getSocketProtocol() != 4) {
				lblReaderStatusValue.setText(res.getString("ON"));
				readerScanInfoPanel
						.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
				lblReadingProcessStatusValue.setText(res.getString("DONE"));
			}

			// DONE stops TCP reading except for socket protocols 4 and 7. Protocols 3, 5 and 1
			// restart a new read at the end of this case, while the other stopped protocols stay
			// stopped until started again.
			if ((idCodeFieldTCPIP != null)
					&& (ABSSettings.getWorkstationSettings()
							.getSocketProtocol() != 4)
					&& (ABSSettings.getWorkstationSettings()
							.getSocketProtocol() != 7)) {
				idCodeFieldTCPIP.stopReadingTCPIP();
			}
			if (ABSSettings.getWorkstationSettings().getSocketProtocol() != 4) {
				enableButtonsWhenDone();
			}

			if (btnResetTotals != null) {
				btnResetTotals.setEnabled(true);
			}

			if (idCodeFieldRFID != null) {
				ArrayList<Integer> GPOPorts = new ArrayList<Integer>();
				GPOPorts.add(GPO_YELLOW_LIGHT); // set yellow after reading closed
				GPOPorts.add(GPO_GREEN_LIGHT);
				idCodeFieldRFID.setGPOState(GPOPorts, true);
			}
			if (idCodeFieldTCPIP != null) {
				ArrayList<Integer> GPOPorts = new ArrayList<Integer>();
				GPOPorts.add(GPO_YELLOW_LIGHT); // set yellow after reading closed
				GPOPorts.add(GPO_GREEN_LIGHT);
				idCodeFieldTCPIP.setGPOState(GPOPorts, true);
			}
			// Wakes ValidateThread so the last buffered events are validated right away.
			synchronized (allScannedIDs) {
				allScannedIDs.notifyAll();
			}
			// start a new read
			if ((idCodeFieldTCPIP != null)
					&& (ABSSettings.getWorkstationSettings()
							.getSocketProtocol() == 3 || ABSSettings
							.getWorkstationSettings().getSocketProtocol() == 5
					|| ABSSettings.getWorkstationSettings().getSocketProtocol() == 1)) {
				idCodeFieldTCPIP.startReadingTCPIP();
			}
			break;
		case STATE_OUT_TOO_FAST:
			shouldPutOnLightsOnReading = true;
			// Resetting the timestamp restarts the stable-read countdown from now, so DONE is not
			// reached while the items are still in the doors.
			lastTagReceivedTimestamp = System.currentTimeMillis();
			if (ABSSettings.getWorkstationSettings().getSocketProtocol() != 4) {
				setReaderInfoLabelsColor(Color.WHITE);
				lblReaderStatusValue.setText(res.getString("ON"));
				readerScanInfoPanel
						.setBackground(ABSStyleProperties.NEW_RED_COLOR);
				lblReadingProcessStatusValue.setText(res
						.getString("OUT_TOO_FAST"));
			}

			// set RED and YELLOW and BUZZER ON
			if (idCodeFieldRFID != null) {
				ArrayList<Integer> GPOPorts = new ArrayList<Integer>();
				GPOPorts.add(GPO_RED_LIGHT);
				GPOPorts.add(GPO_YELLOW_LIGHT);
				GPOPorts.add(GPO_BUZZER);
				idCodeFieldRFID.setGPOState(GPOPorts, true);
			}

			if (idCodeFieldTCPIP != null) {
				ArrayList<Integer> GPOPorts = new ArrayList<Integer>();
				GPOPorts.add(GPO_RED_LIGHT);
				GPOPorts.add(GPO_YELLOW_LIGHT);
				GPOPorts.add(GPO_BUZZER);
				idCodeFieldTCPIP.setGPOState(GPOPorts, true);
			}
			break;
		default:
			break;
		}
		// Recorded after the switch, so the cases above could compare against the previous state.
		currentTransition.set(transition);

		if (ABSSettings.getWorkstationSettings().getSocketProtocol() != 4
				&& (screenType == 3 || screenType == 15)) {
			enableButtonsAfterProcessing();
		}
	}

	/**
	 * Runs directly on the event thread; otherwise it blocks until the event thread has run it.
	 * Exceptions are logged only.
	 */
	private void onEDT(Runnable doRun) {
		if (SwingUtilities.isEventDispatchThread()) {
			doRun.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(doRun);
			} catch (Exception ex) {
				ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
			}
		}
	}

	/**
	 * Runs directly on the event thread; otherwise it queues the work and returns without waiting.
	 */
	private void onEDTInvokeLater(Runnable doRun) {
		if (SwingUtilities.isEventDispatchThread()) {
			doRun.run();
		} else {
			try {
				SwingUtilities.invokeLater(doRun);
			} catch (Exception ex) {
				ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
			}
		}
	}

	/**
	 * Returns both info panels to black text on the default background and resets the progress,
	 * approved and rejected figures to zero. The tag count label text is left as it is.
	 */
	private void clearValidationPanel() {
		processScanInfoPanel.setBackground(readerScanInfoPanelSavColor);
		lblValidationProgress.setForeground(Color.BLACK);
		lblValidationProgressValue.setForeground(Color.BLACK);
		lblValidationProgressValue.setText("0%");
		lblApproved.setForeground(Color.BLACK);
		lblApprovedValue.setText("0");
		lblApprovedValue.setForeground(Color.BLACK);
		lblRejected.setForeground(Color.BLACK);
		lblRejectedValue.setForeground(Color.BLACK);
		lblRejectedValue.setText("0");
		lblReaderStatus.setForeground(Color.BLACK);
		lblReaderStatusValue.setForeground(Color.BLACK);
		lblTagsScanned.setForeground(Color.BLACK);
		lblVirtualScanned.setForeground(Color.BLACK);
		lblTagsScannedValue.setForeground(Color.BLACK);
		lblReadingProcessStatus.setForeground(Color.BLACK);
		lblReadingProcessStatusValue.setForeground(Color.BLACK);
	}

	private void clearGPOStates() {
		clearGPOStates(false);
	}

	/**
	 * Switches all four ports off on each reader field. thr ends up as the TCP field's thread when
	 * both fields exist, so with b true only that one is waited for, for up to 100 ms.
	 */
	private void clearGPOStates(boolean b) {

		ArrayList<Integer> GPOPorts = new ArrayList<Integer>();
		GPOPorts.add(GPO_RED_LIGHT);
		GPOPorts.add(GPO_YELLOW_LIGHT);
		GPOPorts.add(GPO_GREEN_LIGHT);
		GPOPorts.add(GPO_BUZZER);

		Thread thr = null;
		if (idCodeFieldRFID != null) {
			thr = idCodeFieldRFID.setGPOState(GPOPorts, false);
		}
		if (idCodeFieldTCPIP != null) {
			thr = idCodeFieldTCPIP.setGPOState(GPOPorts, false);
		}

		if (b && thr != null) {
			try {
				thr.join(100);
			} catch (InterruptedException e) {
			}
		}
	}

	private void setReaderInfoLabelsColor(Color color) {
		lblReaderStatus.setForeground(color);
		lblReaderStatusValue.setForeground(color);
		lblTagsScanned.setForeground(color);
		lblTagsScannedValue.setForeground(color);
		lblReadingProcessStatus.setForeground(color);
		lblReadingProcessStatusValue.setForeground(color);
	}

	/**
	 * Hook called from the READING state on the event thread. It does nothing here.
	 */
	protected void disableButtonsWhenReading() {

	}

	/**
	 * Called on DONE and when a READING_COMPLETED reader message arrives. It enables the buttons
	 * only after every queued tag has been validated.
	 */
	protected void enableButtonsWhenDone() { // if we have confirmation, we have
												// to validate nothing happens
												// out of turn ...
		if (everythingProcessed.get() && confirmMultiReadScans) {
			btnAssign.setEnabled(Boolean.TRUE);
			btnReject.setEnabled(Boolean.TRUE);
		}
	}

	/**
	 * In confirm mode, Assign and Reject need a stable read, a closed door and full validation.
	 * For example, a read that timed out while one tag is still validating keeps them disabled
	 * until ValidateThread reaches 100 percent. Socket protocol 4 leaves Reject alone.
	 */
	protected void enableButtonsAfterProcessing() {
		if (confirmMultiReadScans) {
			btnAssign.setEnabled(isStableRead.get() && !tagDoorOpen.get()
					&& everythingProcessed.get());
			if (ABSSettings.getWorkstationSettings().getSocketProtocol() != 4) {
				btnReject.setEnabled(isStableRead.get() && !tagDoorOpen.get()
						&& everythingProcessed.get());
			}
		}
	}

	/**
	 * Creates the reader fields for each available connection, then the batch table, the
	 * right-hand info panels, the rejection table and the button row for the current mode. The
	 * reader fields must exist before jbInitReaderInfoPanel, whose ON/OFF start text checks the
	 * RFID field.
	 */
	private void jbInit() {
		boolean outscanTitle = parentScreenType == 1 || parentScreenType == 3
				|| parentScreenType == 15;

		ArrayList uniqueConf = null;
		try {
			uniqueConf = ProxyAppServer
					.getInstance()
					.getConfigurationMgrHelper()
					.getAllUniqueIdConfigurations(
							ABSSettings.getCurrentBusinessUnit().getID(), 1);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		if (hasRfidConnection) {
			// GPI changes from the RFID field go to callbackStateGPIChangedRFID. Reading does not
			// start on open in confirm mode, with hardware-triggered start, on screen type 10, or
			// on an assign screen under CONFIRMASSIGNMULTIREAD; in those cases Start or the
			// sensors start it.
			idCodeFieldRFID = new JIDCodeField(false, true) {

				public void callbackStateGPIChanged(int port, boolean state) {
					callbackStateGPIChangedRFID(port, state);
				}

				protected boolean autoStartReadingAfterOpen() {
					return !(workStation.isConfirmMultiReadScans()
							|| readerStartStopControl == 2 // hardware trigger
							|| screenType == 10 // RAG pool-in receive
							|| (settingConfirmAssignMultiread && isAssignScreen(screenType)));
				}

			};
			// Operation mode 1 runs the RFID reader with the low duty cycle enabled.
			idCodeFieldRFID.setEnableLowDutyCycle(multiReadOperationMode == 1);
			idCodeFieldRFID.addScanRFIDListener(this);
			// Container tags are checked only when the workstation allows containers and the
			// screen type is 2, 3, 15, 11 or 12. The same rule is applied to all three reader
			// fields.
			idCodeFieldRFID
					.setShouldValidateContainer(ABSSettings
							.getWorkstationSettings().isAllowScanContainers()
							&& (screenType == 2 || screenType == 3
									|| screenType == 15 || screenType == 11 || screenType == 12));

		}
		if (hasTCPConnection) {
			// Same start rules as the RFID field, with one more: an HF reader configured as a
			// sensor waits for its sensor instead of hardware-triggered control.
			idCodeFieldTCPIP = new JIDCodeField(true, false) {
				public void callbackStateGPIChanged(int port, boolean state) {

					callbackStateGPIChangedTCP(port, state);

				}

				protected boolean autoStartReadingAfterOpen() {
					boolean sensorHF = workStation.getHfReaderConfiguration() != null
							&& workStation.getHfReaderConfiguration()
									.isSensor();

					return !(workStation.isConfirmMultiReadScans()
							|| sensorHF || screenType == 10 // RAG pool-in
															// receive
							|| (settingConfirmAssignMultiread && isAssignScreen(screenType)));
				}

			};
			idCodeFieldTCPIP.addScanListener(this);
			idCodeFieldTCPIP
					.setShouldValidateContainer(ABSSettings
							.getWorkstationSettings().isAllowScanContainers()
							&& (screenType == 2 || screenType == 3
									|| screenType == 15 || screenType == 11 || screenType == 12));
		}

		if (hasCOMConnection) {
			// The COM field has no GPI callback, so it never drives the sensor states.
			idCodeFieldOther = new JIDCodeField(false, false);
			idCodeFieldOther.addScanListener(this);
			idCodeFieldOther
					.setShouldValidateContainer(ABSSettings
							.getWorkstationSettings().isAllowScanContainers()
							&& (screenType == 2 || screenType == 3
									|| screenType == 15 || screenType == 11 || screenType == 12));
		}

		initializeBatchContentsTable();
		eastPanel = new ABSGridBagPanel();
		((ABSGridBagPanel) eastPanel).addFilledComponent(jbInitReaderInfoPanel(),
				1, 1, 2);
		((ABSGridBagPanel) eastPanel).addFilledComponent(jbInitProcessScanInfoPanel(),
				2, 1, 2);

		// The anonymous subclass supplies the resolution-dependent fonts, row height and the two
		// column widths.
		rejectionReasonsTable = new MultiReadExceptionReasonInfoTable(null) {
			public Font getHeaderFont() {
				return headerFont;
			}

			public Font getDefaultFont() {
				return defaultFont;
			}

			public int getRowHeight() {
				return rowHeight;
			}

			public Font getTableTitleFont() {
				return titleFont;
			}

			public ArrayList<Integer> getColumnSizes() {
				return sizes;
			}
		};

		rejectionReasonsTable.getTable().setAutoResizeMode(
				JTable.AUTO_RESIZE_LAST_COLUMN);

		// Screen types 6, 7, 8 and 14 keep rejections in the batch table itself, so the rejection
		// table is not added for them.
		if (screenType != 6 && screenType != 7 && screenType != 8
				&& screenType != 14) {
			((ABSGridBagPanel) eastPanel).addFilledComponent(rejectionReasonsTable, 3, 1);
		}

		// Confirm mode gets Start on F5, Assign on F7 and Reject on ESC, or on F9 with a reset
		// label in operation mode 1. The Assign label depends on parentScreenType.
		if (confirmMultiReadScans) {
			btnStart = new JScanButton(KeyEvent.VK_F5, res
					.getString("btnStartScan"), new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					actionPerformedStart();
				}
			});

			btnStart.setIcon(ABSIconProvider.getInstance().getImageIcon(
					"/obvatia/icons/MoveRight.gif"));
			enlargeButton(btnStart);

			// Default label from the outscan screen types 1, 3 and 15. The switch below overrides
			// it for the listed types.
			String txtBtnLabel = outscanTitle ? res
					.getString("btnStopOutscanF10") : res
					.getString("btnStopReceiveF10");

			switch (parentScreenType) {
			case 1:
				txtBtnLabel = res.getString("btnStopOutscanF10");
				break;
			case 2:
				txtBtnLabel = res.getString("btnStopReceiveF10");
				break;
			case 6:
			case 7:
			case 8:
			case 14:
				txtBtnLabel = res.getString("btnStopAssignF10");
				break;
			case 9:
				txtBtnLabel = res.getString("btnStopRewashF7");
				break;
			case 10: // rag pool in
				txtBtnLabel = res.getString("btnStopRagF7");
				// On screen type 10, Start depends on the rag table allowing it.
				if (this.batchContentsTable != null
						&& this.batchContentsTable instanceof MultiReadRagPoolBatchContentsTable) {
					if (((MultiReadRagPoolBatchContentsTable) this.batchContentsTable)
							.shouldEnableStartButton()) {
						btnStart.setEnabled(true);
					} else {
						btnStart.setEnabled(false);
					}
				}

				break;
			case 11: // laundry factory receive
				txtBtnLabel = res.getString("btnStopReceiveF10");
				break;
			case 12: // order a cleaning
				txtBtnLabel = res.getString("btnStopReceiveF10");
				break;
			case 13:
				txtBtnLabel = res.getString("btnStopOutscanF10");
				break;
			default:
				break;
			}

			btnAssign = new JScanButton(KeyEvent.VK_F7, txtBtnLabel,
					new AbstractAction() {
						public void actionPerformed(ActionEvent e) {
							actionPerformedAssign();
						}
					});
			btnAssign
					.setIcon(ABSIconProvider.getInstance().getImageIcon(
							"/obvatia/icons/Ok.gif"));
			// Both start disabled. Start, or the enable checks after a stable and fully validated
			// read, turns them on.
			btnAssign.setEnabled(false);
			enlargeButton(btnAssign);

			btnReject = new JScanButton(
					(multiReadOperationMode == 1 ? KeyEvent.VK_F9
							: KeyEvent.VK_ESCAPE),
					(multiReadOperationMode == 1 ? res
							.getString("btnRejectESC_Reset") : res
							.getString("btnRejectESC")), new AbstractAction() {
						public void actionPerformed(ActionEvent e) {
							actionPerformedCancel();
						}
					});
			btnReject.setIcon(ABSIconProvider.getInstance().getImageIcon(
					"/obvatia/icons/Cancel.gif"));
			btnReject.setEnabled(false);
			enlargeButton(btnReject);

			// Screen type 15 has no Start button in the row, and Assign and Reject do not take
			// focus.
			if (parentScreenType == 15) {
				btnAssign.setFocusable(false);
				btnReject.setFocusable(false);
			}
		} else if (multiReadOperationMode == 1 && screenType == 2) {
			btnResetTotals = new JScanButton(KeyEvent.VK_F9,
					res.getString("btnResetTotals"), new AbstractAction() {
						public void actionPerformed(ActionEvent e) {
							actionPerformedResetTotals();
							btnResetTotals.setEnabled(false);
						}
					});
			btnResetTotals.setIcon(ABSIconProvider.getInstance().getImageIcon(
					"/obvatia/icons/newbatch.gif"));
			btnResetTotals.setEnabled(false);
			enlargeButton(btnResetTotals);
		}

		// The delivery note and completeness buttons stay disabled until a validation round on
		// screen type 1 enables them and disableDeliveryButton confirms the lines agree.
		if (screenType == 1) {
			btnDeliveryNote = new JScanButton(KeyEvent.VK_F8,
					res.getString("btnDeliveryNote"), new AbstractAction() {
						public void actionPerformed(ActionEvent e) {
							actionDeliveryNote();
						}
					});
			btnDeliveryNote.setIcon(ABSIconProvider.getInstance().getImageIcon(
					"/obvatia/icons/deliverynote.gif"));
			btnDeliveryNote.setEnabled(false);
			enlargeButton(btnDeliveryNote);

			btnCompletenessCheck = new JScanButton(KeyEvent.VK_F9,
					res.getString("btnCompletenessCheck"), new AbstractAction() {
						public void actionPerformed(ActionEvent e) {
							actionCompletenessCheck();
						}
					});
			btnCompletenessCheck.setIcon(ABSIconProvider.getInstance()
					.getImageIcon("/obvatia/icons/completeness.gif"));
			btnCompletenessCheck.setEnabled(false);
			enlargeButton(btnCompletenessCheck);
		}

		if (screenType == 12 && isBUB) {
			btnPrint = new JScanButton(KeyEvent.VK_F8,
					res.getString("lblPrint"), new AbstractAction() {
						public void actionPerformed(ActionEvent e) {
							
							ExecutorService service = null;
							try {

								service = Executors.newSingleThreadExecutor();
								// The report is printed on its own executor thread so the event
								// thread is not blocked. shutdown right after submit still lets
								// the queued print task run before the thread ends.
								service.submit(() -> {
									ReportEngineNew ren = new ReportEngineNew("SendToLaundry.rpt");
									ren.setParameter("{?PARAM_BUSINESSUNIT_ID}",
											String.valueOf(ABSSettings.getCurrentBusinessUnit().getID()));
									try {
										PrintingEngineManager.getInstance().print(ren);
									} catch (Exception printException) {
										ExceptionHandler.handle(printException);
									}
								});
							} finally {
								if (service != null) {
									service.shutdown();
								}
							}
		
						}
					});
			btnPrint.setIcon(ABSIconProvider.getInstance().getImageIcon(
					"/obvatia/icons/printdetailreport.gif"));
			btnPrint.setEnabled(true);

			enlargeButton(btnPrint);

		}

		southPanel = new JPanel(new BorderLayout());
		// One row with room for ten buttons and 20-pixel gaps, filled in the same order the
		// buttons were created.
		JPanel buttonsPanel = new JPanel(new GridLayout(1, 10, 20, 0));
		if (confirmMultiReadScans) {
			if (parentScreenType != 15) {
				buttonsPanel.add(btnStart);
			}
			buttonsPanel.add(btnAssign);
			buttonsPanel.add(btnReject);
		} else if (multiReadOperationMode == 1 && screenType == 2) {
			buttonsPanel.add(btnResetTotals);
		}
		if (screenType == 1) {
			buttonsPanel.add(btnDeliveryNote);
			buttonsPanel.add(btnCompletenessCheck);
		}

		if (screenType == 12 && isBUB) {
			buttonsPanel.add(btnPrint);
		}

		// Subclasses can add buttons here. A null return means none.
		ArrayList<JScanButton> addButtons = getAddtitionalButtons();
		if (addButtons != null && addButtons.size() > 0) {
			for (JScanButton btn : addButtons) {
				buttonsPanel.add(btn);
			}
		}
		southPanel.add(buttonsPanel, BorderLayout.CENTER);
	}

	/**
	 * Handles door sensor changes for the RFID reader, only outside confirm mode and, for the
	 * cycle logic, only with start and stop control 2. In sensor on: start the antenna and go
	 * APPROACHING. In sensor off before the out sensor: stop and return to IDLE. Out sensor on
	 * while reading: OUT_TOO_FAST. Out sensor off in DONE: close the cycle. Out sensor off in
	 * OUT_TOO_FAST: resume reading.
	 */
	public void callbackStateGPIChangedRFID(int port, boolean state) {

		if (confirmMultiReadScans) {
			return;
		}

		// readerStartStopControl 2: reading controlled by the door sensors
		if (readerStartStopControl == 2) {
			if ((sensorConfiguration == 1
					&& port == 1 || sensorConfiguration == 2
					&& port == 2)
					&& state) {
				// A new in trigger is ignored while the previous cycle is still open and has read
				// items. If that cycle read nothing, the trigger starts a new one.
				if (!everythingProcessed.get() || !outSensorTriggerd) {
					if (itemsWereRead.get()) { // ensures door is closed and
												// LEDs updated before anything
												// starts
						return;
					}
				}
				inSensorTriggered = true;
				outSensorTriggerd = false;
				itemsWereRead.set(false);
				// Cancelling the clear-screen timer of an earlier cycle keeps it from firing into
				// this one. timerBool stays true unless the state is IDLE below.
				timerBool.set(true);
				if (timerTask != null) {
					timerTask.cancel();
					t.purge();
				}

				synchronized (this) {

					if (currentTransition.get() == STATE_IDLE) {
						if (idCodeFieldRFID != null && !antennaStarted.get()) {
							idCodeFieldRFID.enableAndStartROSpec();
							if (lblReaderStatusValue != null) {
								lblReaderStatusValue
										.setText(res.getString("ON"));
							}
							antennaStarted.set(true);
						}

						timerBool.set(false);
						toTransition(STATE_APPROACHING);
					}
				}
			}
		}
		// This block runs for every sensor change, including the in-sensor event already handled
		// above.
		synchronized (this) {
			if (readerStartStopControl == 2) {

				if ((sensorConfiguration == 1
						&& port == 2 || sensorConfiguration == 2
						&& port == 1)
						&& state) {// and reading was triggered
					if (inSensorTriggered
							&& currentTransition.get() == STATE_READING) {
						synchronized (allScannedIDs) {
							allScannedIDs.notifyAll();
						}
						toTransition(STATE_OUT_TOO_FAST);
					}
					outSensorHigh.set(true);
				}

				if ((sensorConfiguration == 1
						&& port == 1 || sensorConfiguration == 2
						&& port == 2)
						&& !state) {
					if (currentTransition.get() == STATE_APPROACHING
							&& !outSensorTriggerd) {
						antennaStarted.set(false);
						if (idCodeFieldRFID != null) {
							antennaStarted.set(false);
							idCodeFieldRFID.disableAndStopROSpec();
						}
						toTransition(STATE_IDLE);
					}

				}

				if ((sensorConfiguration == 1
						&& port == 2 || sensorConfiguration == 2
						&& port == 1)
						&& !state) {
					outSensorHigh.set(false);
					if (currentTransition.get() == STATE_DONE) {
						if (idCodeFieldRFID != null) {
							antennaStarted.set(false);
							idCodeFieldRFID.disableAndStopROSpec();
							outSensorTriggerd = true;
							onEDT(new Runnable() {

								public void run() {
									ABSResourceBundle res = ABSResourceBundle
											.getBundle("MultiReadScan_Res");
									lblReaderStatusValue.setText(res
											.getString("OFF"));
								}
							});
						}
						// The clear delay setting is in seconds, so a value of 3 schedules the
						// flag 3000 ms later.
						timerTask = new TimerTask() {
							public void run() {
								timerBool.set(true);
							}
						};
						t.schedule(timerTask,
								(ABSSettings.getWorkstationSettings()
										.getUhfClearScreenDelayTime() * 1000));
						try {
							// Without the reject flag, the bundle and up-phase server steps run
							// before the batch is deleted.
							deleteCurrentBatch();
						} catch (Exception ex) {
							ExceptionHandler.handle(ex);
						}

						currentSubBatchNumber = 1;
						onEDT(new Runnable() {
							public void run() {
								ABSResourceBundle res = ABSResourceBundle
										.getBundle("MultiReadScan_Res");
								lblReaderStatusValue
										.setText(res.getString("OFF"));
							}
						});
						// green on after exiting the doors
						if (idCodeFieldRFID != null) {
							ArrayList<Integer> GPOPorts = new ArrayList<Integer>();
							GPOPorts.add(GPO_GREEN_LIGHT);
							idCodeFieldRFID.setGPOState(GPOPorts, true);
						}

						// Waits on this callback thread, still holding the instance lock, until
						// validation is complete and the clear delay has passed, or the dialog was
						// closed. Scan callbacks and state changes that need the same lock wait
						// until it ends.
						while ((!everythingProcessed.get() || !timerBool
								.get()) && !closedByDialogButton) {
							try {
								Thread.sleep(100);
							} catch (Exception e) {
								ExceptionHandler.addToLog("InterruptedException "
										+e.getMessage());
							}
						}

						// The cycle ends in IDLE with empty queues, neutral panels and empty
						// tables, ready for the next in trigger.
						toTransition(STATE_IDLE);
						resetCountersAndLists();
						clearValidationPanel();
						timerBool.set(false);
						if (batchContentsProductTable != null) {
							batchContentsProductTable.clearTable();
						}
						batchContentsTable.clearTable();
						rejectionReasonsTable.clearTable();
						rejectionReasonsTable.setRejectionsBecauseOfLength(null);
					} else if (currentTransition.get() == STATE_OUT_TOO_FAST) {
						// Items went back through the doors: the antenna restarts if it was
						// stopped, and the stable countdown restarts.
						if (idCodeFieldRFID != null && !antennaStarted.get()) {
							idCodeFieldRFID.enableAndStartROSpec();
							if (lblReaderStatusValue != null) {
								lblReaderStatusValue
										.setText(res.getString("ON"));
							}
							antennaStarted.set(true);
						}
						lastTagReceivedTimestamp = System.currentTimeMillis();
						isStableRead.set(false);
						toTransition(STATE_READING);
					}
				}

			}
		}
	}

	/**
	 * Same sensor cycle as callbackStateGPIChangedRFID, but for the TCP reader with fixed ports: 1
	 * is the in sensor and 2 the out sensor. It does not check start and stop control, and it
	 * starts and stops TCP reading instead of the antenna.
	 */
	public void callbackStateGPIChangedTCP(int port, boolean state) {

		if (confirmMultiReadScans) {
			return;
		}

		if (port == 1 && state) {
			if (!everythingProcessed.get() || !outSensorTriggerd) {
				// As in the RFID handler, a cycle that is still open and has read items blocks a
				// new in trigger.
				if (itemsWereRead.get()) { // ensures door is closed and LEDs
											// updated before anything starts
					return;
				}
			}
			inSensorTriggered = true;
			outSensorTriggerd = false;
			itemsWereRead.set(false);
			timerBool.set(true);
			if (timerTask != null) {
				timerTask.cancel();
				t.purge();
			}
			synchronized (this) {

				if (currentTransition.get() == STATE_IDLE) {
					if (idCodeFieldTCPIP != null && !antennaStarted.get()) {
						idCodeFieldTCPIP.startReadingTCPIP();
						if (lblReaderStatusValue != null) {
							lblReaderStatusValue.setText(res.getString("ON"));
						}
						antennaStarted.set(true);
					}

					timerBool.set(false);
					toTransition(STATE_APPROACHING);
				}
			}
		}
		synchronized (this) {
			if (port == 2 && state) {// and reading was triggered
				if (inSensorTriggered && currentTransition.get() == STATE_READING) {
					synchronized (allScannedIDs) {
						allScannedIDs.notifyAll();
					}
					toTransition(STATE_OUT_TOO_FAST);
				}
				outSensorHigh.set(true);
			}

			if (port == 1 && !state) {
				if (currentTransition.get() == STATE_APPROACHING
						&& !outSensorTriggerd) {
					antennaStarted.set(false);
					if (idCodeFieldTCPIP != null) {
						antennaStarted.set(false);
						idCodeFieldTCPIP.stopReadingTCPIP();
					}
					toTransition(STATE_IDLE);
				}

			}

			if (port == 2 && !state) {
				outSensorHigh.set(false);
				if (currentTransition.get() == STATE_DONE) {
					if (idCodeFieldTCPIP != null) {
						antennaStarted.set(false);
						idCodeFieldTCPIP.stopReadingTCPIP();
						outSensorTriggerd = true;
						onEDT(new Runnable() {

							public void run() {
								ABSResourceBundle res = ABSResourceBundle
										.getBundle("MultiReadScan_Res");
								lblReaderStatusValue.setText(res
										.getString("OFF"));
							}
						});
					}
					timerTask = new TimerTask() {
						public void run() {
							timerBool.set(true);
						}
					};
					// The same clear delay in seconds as the RFID path, turned into milliseconds
					// for the timer.
					t.schedule(timerTask,
							(ABSSettings.getWorkstationSettings()
									.getUhfClearScreenDelayTime() * 1000));
					try {
						deleteCurrentBatch();
					} catch (Exception ex) {
						ExceptionHandler.handle(ex);
					}

					currentSubBatchNumber = 1;
					onEDT(new Runnable() {
						public void run() {
							ABSResourceBundle res = ABSResourceBundle
									.getBundle("MultiReadScan_Res");
							lblReaderStatusValue.setText(res.getString("OFF"));
						}
					});
					if (idCodeFieldTCPIP != null) {
						ArrayList<Integer> GPOPorts = new ArrayList<Integer>();
						GPOPorts.add(GPO_GREEN_LIGHT);
						idCodeFieldTCPIP.setGPOState(GPOPorts, true);
					}

					// The same lock-holding wait as in the RFID handler, ending when validation
					// and the clear delay are both complete or the dialog was closed.
					while ((!everythingProcessed.get() || !timerBool.get())
							&& !closedByDialogButton) {
						try {
							Thread.sleep(100);
						} catch (Exception e) {
							ExceptionHandler.addToLog("InterruptedException "
									+e.getMessage());							
						}
					}

					toTransition(STATE_IDLE);
					resetCountersAndLists();
					clearValidationPanel();
					timerBool.set(false);
					if (batchContentsProductTable != null) {
						batchContentsProductTable.clearTable();
					}
					batchContentsTable.clearTable();
					rejectionReasonsTable.clearTable();
					rejectionReasonsTable.setRejectionsBecauseOfLength(null);
				} else if (currentTransition.get() == STATE_OUT_TOO_FAST) {
					if (idCodeFieldTCPIP != null && !antennaStarted.get()) {
						idCodeFieldTCPIP.startReadingTCPIP();
						if (lblReaderStatusValue != null) {
							lblReaderStatusValue.setText(res.getString("ON"));
						}
						antennaStarted.set(true);
					}
					lastTagReceivedTimestamp = System.currentTimeMillis();
					isStableRead.set(false);
					toTransition(STATE_READING);
				}

			}
		}
	}

	/**
	 * Picks the batch table class from parentScreenType and, for some types, from the operation
	 * mode or the tracking-only setting. Each anonymous subclass supplies the resolution-dependent
	 * fonts, row height and column widths. Auto resizing of the last column is set on whichever
	 * tables were built.
	 */
	protected void initializeBatchContentsTable() {
		switch (parentScreenType) {
		case 1:
			batchContentsTable = new MultiReadOutscanBatchContentsTable(null) {
				public Font getHeaderFont() {
					return headerFont;
				}

				public Font getDefaultFont() {
					return defaultFont;
				}

				public int getRowHeight() {
					return rowHeight;
				}

				public ArrayList<Integer> getColumnSizes() {
					return scanTableSizesOutscan;
				}
			};

			break;

		case 2:
			if (multiReadOperationMode == 1) {
				// Continuous mode on screen type 2 pairs a scan history table with a product
				// totals table.
				batchContentsTable = new MultiReadInscanContinuousBatchContentsTable(
						512) {
					public Font getHeaderFont() {
						return headerFont;
					}

					public Font getDefaultFont() {
						return defaultFont;
					}

					public int getRowHeight() {
						return rowHeight;
					}

					public ArrayList<Integer> getColumnSizes() {
						return scanTableSizes;
					}

					protected void createAddToolPanel() {
						// no tool panel for this
					}
				};
				batchContentsTable.setTitle(res.getString("titleScanHistory"));
				batchContentsTable.setTitleFont(new Font("Arial", Font.BOLD,
						17));
				batchContentsProductTable = new MultiReadInscanBatchContentsTable(
						null, 512) {
					public Font getHeaderFont() {
						return headerFont;
					}

					public Font getDefaultFont() {
						return defaultFont;
					}

					public int getRowHeight() {
						return rowHeight;
					}

					public ArrayList<Integer> getColumnSizes() {
						return scanTableSizes;
					}

					protected void createAddToolPanel() {
						// no tool panel for this
					}

					// Product totals are loaded from the server for the batch ID that
					// createMultiReadScanBatch sets on this table.
					public Collection<MultiReadInscanBatchContents> getCollection(SelectionCriteria conditions)
							throws Exception {
						return ProxyAppServer.getInstance().getScanMgr()
								.getAllContentsForBatch(multiReadScanBatchID,
										false);
					}

					// Column 1 is hidden in the totals view. Other columns follow the parent rule.
					public boolean isColumnSuposeToShow(int column) {
						if (column == 1) {
							return false;
						} else {
							return super.isColumnSuposeToShow(column);
						}
					}

				};
				batchContentsProductTable
						.setTitle(res.getString("titleProductTotals"));
				batchContentsProductTable.setTitleFont(new Font("Arial",
						Font.BOLD, 17));
			} else {
				batchContentsTable = new MultiReadInscanBatchContentsTable(null) {
					public Font getHeaderFont() {
						return headerFont;
					}

					public Font getDefaultFont() {
						return defaultFont;
					}

					public int getRowHeight() {
						return rowHeight;
					}

					public ArrayList<Integer> getColumnSizes() {
						return scanTableSizes;
					}
				};
			}

			break;

		case 3:
			// The UHFOUTSCANTRACKINGONLY setting picks the tracking-only outscan table.
			// createMultiReadScanBatch reads the packing note from either variant.
			if (settingUHFOUTSCANTRACKINGONLY) {
				batchContentsTable = new MultiReadOutscanPoolBatchContentsTrackingOnlyTable(
						null, 512) {
					public Font getHeaderFont() {
						return headerFont;
					}

					public Font getDefaultFont() {
						return defaultFont;
					}

					public int getRowHeight() {
						return rowHeight;
					}

					public ArrayList<Integer> getColumnSizes() {
						return scanTableSizes;
					}
				};
			} else {
				batchContentsTable = new MultiReadOutscanPoolBatchContentsTable(
						null, 512) {
					public Font getHeaderFont() {
						return headerFont;
					}

					public Font getDefaultFont() {
						return defaultFont;
					}

					public int getRowHeight() {
						return rowHeight;
					}

					public ArrayList<Integer> getColumnSizes() {
						return scanTableSizes;
					}
				};
			}

			break;

		// Screen types 6, 8 and 14 share the direct issue pool table, whose header values feed
		// doIssuePoolORReceiveItemsPO.
		case 6:
			batchContentsTable = new MultiReadDirectIssuePoolBatchContentsTable(
					null) {
				public Font getHeaderFont() {
					return headerFont;
				}

				public Font getDefaultFont() {
					return defaultFont;
				}

				public int getRowHeight() {
					return rowHeight;
				}

				public ArrayList<Integer> getColumnSizes() {
					return scanTableSizes;
				}
			};
			break;

		case 7:
			batchContentsTable = new MultiReadReceiveItemsPOBatchContentsTable(
					null) {
				public Font getHeaderFont() {
					return headerFont;
				}

				public Font getDefaultFont() {
					return defaultFont;
				}

				public int getRowHeight() {
					return rowHeight;
				}

				public ArrayList<Integer> getColumnSizes() {
					return scanTableSizes;
				}
			};

			break;

		case 8:
			batchContentsTable = new MultiReadDirectIssuePoolBatchContentsTable(
					null) {
				public Font getHeaderFont() {
					return headerFont;
				}

				public Font getDefaultFont() {
					return defaultFont;
				}

				public int getRowHeight() {
					return rowHeight;
				}

				public ArrayList<Integer> getColumnSizes() {
					return scanTableSizes;
				}
			};
			break;

		case 9:
			if (multiReadOperationMode == 1) { // continuous mode

				batchContentsTable = new MultiReadRewashContinuousBatchContentsTable() {
					public Font getHeaderFont() {
						return headerFont;
					}

					public Font getDefaultFont() {
						return defaultFont;
					}

					public int getRowHeight() {
						return rowHeight;
					}

					public ArrayList<Integer> getColumnSizes() {
						return scanTableSizes;
					}

				};
			} else {
				batchContentsTable = new MultiReadInscanBatchContentsTable(null) {
					public Font getHeaderFont() {
						return headerFont;
					}

					public Font getDefaultFont() {
						return defaultFont;
					}

					public int getRowHeight() {
						return rowHeight;
					}

					public ArrayList<Integer> getColumnSizes() {
						return scanTableSizes;
					}
				};
			}

			break;
		case 10:
			batchContentsTable = new MultiReadRagPoolBatchContentsTable(null,
					this) {
				public Font getHeaderFont() {
					return headerFont;
				}

				public Font getDefaultFont() {
					return defaultFont;
				}

				public int getRowHeight() {
					return rowHeight;
				}

				public ArrayList<Integer> getColumnSizes() {
					return scanTableSizes;
				}
			};

			break;

		case 11: // laundry factory receive
			if (multiReadOperationMode == 1) {
				batchContentsTable = new MultiReadRFLContinuousBatchContentsTable() {
					public Font getHeaderFont() {
						return headerFont;
					}

					public Font getDefaultFont() {
						return defaultFont;
					}

					public int getRowHeight() {
						return rowHeight;
					}

					public ArrayList<Integer> getColumnSizes() {
						return scanTableSizes;
					}

				};
			} else {
				batchContentsTable = new MultiReadRFLBatchContentsTable(null) {
					public Font getHeaderFont() {
						return headerFont;
					}

					public Font getDefaultFont() {
						return defaultFont;
					}

					public int getRowHeight() {
						return rowHeight;
					}

					public ArrayList<Integer> getColumnSizes() {
						return scanTableSizes;
					}
				};
			}

			break;

		case 12: // order a cleaning
			if (multiReadOperationMode == 1) {
				batchContentsTable = new MultiReadOACContinuousBatchContentsTable() {
					public Font getHeaderFont() {
						return headerFont;
					}

					public Font getDefaultFont() {
						return defaultFont;
					}

					public int getRowHeight() {
						return rowHeight;
					}

					public ArrayList<Integer> getColumnSizes() {
						return scanTableSizes;
					}

				};
			} else {
				batchContentsTable = new MultiReadOACBatchContentsTable(null) {
					public Font getHeaderFont() {
						return headerFont;
					}

					public Font getDefaultFont() {
						return defaultFont;
					}

					public int getRowHeight() {
						return rowHeight;
					}

					public ArrayList<Integer> getColumnSizes() {
						return scanTableSizes;
					}
				};
			}

			break;

		// Screen type 13 uses the same outscan table and column widths as screen type 1.
		case 13:
			batchContentsTable = new MultiReadOutscanBatchContentsTable(null) {
				public Font getHeaderFont() {
					return headerFont;
				}

				public Font getDefaultFont() {
					return defaultFont;
				}

				public int getRowHeight() {
					return rowHeight;
				}

				public ArrayList<Integer> getColumnSizes() {
					return scanTableSizesOutscan;
				}
			};

			break;

		case 14:
			batchContentsTable = new MultiReadDirectIssuePoolBatchContentsTable(
					null) {
				public Font getHeaderFont() {
					return headerFont;
				}

				public Font getDefaultFont() {
					return defaultFont;
				}

				public int getRowHeight() {
					return rowHeight;
				}

				public ArrayList<Integer> getColumnSizes() {
					return scanTableSizes;
				}
			};
			break;

		case 15:
			batchContentsTable = new MultiReadOutscanPoolBatchContentsTable(
					null, 512) {
				public Font getHeaderFont() {
					return headerFont;
				}

				public Font getDefaultFont() {
					return defaultFont;
				}

				public int getRowHeight() {
					return rowHeight;
				}

				public ArrayList<Integer> getColumnSizes() {
					return scanTableSizes;
				}
			};

			break;

		default:
			break;
		}

		if (batchContentsProductTable != null) {
			batchContentsProductTable.getTable().setAutoResizeMode(
					JTable.AUTO_RESIZE_LAST_COLUMN);
		}
		batchContentsTable.getTable().setAutoResizeMode(
				JTable.AUTO_RESIZE_LAST_COLUMN);
	}

	/**
	 * Applies the resolution tier's button size and font. Both the maximum and the preferred size
	 * are set so the grid row does not stretch the buttons beyond the tier size.
	 */
	public void enlargeButton(JButton button) {
		button.setMaximumSize(scanButtonsDimension);
		button.setPreferredSize(scanButtonsDimension);
		button.setFont(scanButtonsFont);
	}

	/**
	 * The title label gets the reader device panels on its east side.
	 */
	public void setTitleFaddingLabel(JABSFaddingLabel titleLbl) {
		this.titleLbl = titleLbl;

		titleLbl.add(getCOMDevicesPanel(), BorderLayout.EAST);
	}

	protected ArrayList<JScanButton> getAddtitionalButtons() {
		// null, means we didn't add anything, no need to perform controls
		// empty array list means, remove them from panel
		return null;
	}

	/**
	 * Changes only the later choices that read parentScreenType. The tables and buttons built in
	 * the constructor stay as they are.
	 */
	public void setParentScreenType(int parentScreenType) {
		this.parentScreenType = parentScreenType;
	}

	public int getParentScreenType() {
		return parentScreenType;
	}

	/**
	 * Clears both lists under the queue lock, so ValidateThread never sees one cleared without the
	 * other.
	 */
	private void resetCountersAndLists() {
		tagsScannedCounter.set(0);
		synchronized (allScannedIDs) {
			allScannedIDs.clear();
			alreadyScannedID.clear();
		}
	}

	/**
	 * Asks for confirmation only when Assign is enabled and the approved label is not 0. On yes,
	 * or when no question was needed, the batch is deleted with the reject flag, which skips the
	 * bundle processing. On no, it returns false and the batch is kept.
	 */
	public boolean actionBeforeClosing() {
		boolean result = true;
		if (btnAssign != null && btnAssign.isEnabled()
				&& lblApprovedValue != null
				&& !(lblApprovedValue.getText().equals("0"))) {
			int answer = JOptionPane.showConfirmDialog(this.parent, res
					.getString("msgThereAreItems"), res.getString("msgWarning"),
					JOptionPane.YES_NO_OPTION);
			result = answer == JOptionPane.YES_OPTION;

		}
		if (result) {
			try {
				deleteCurrentBatch(true);
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
		}
		return result;
	}

	/**
	 * Deletes with the reject flag without asking. It always returns true.
	 */
	public boolean actionBeforeClosingWithAssign() {
		try {
			deleteCurrentBatch(true);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		return true;
	}

	// SCAN TO WORKSTATION //

	/**
	 * called by the id fields when there is a new scan
	 * 
	 * @param se
	 */
	public synchronized void scanPerformed(ScanEvent se) {
		// Scans are dropped while Assign or Cancel is stopping the readers, and whenever the
		// stable-read thread is not running, for example after closeReaders or a confirm-mode
		// Cancel.
		if (confirmModeReadingStopped) {
			return;
		}
		if (stableReadThread == null || !stableReadThread.isAlive()) {
			return;
		}
		handleScanEvent(se);
	}

	/**
	 * called by the id field when there is a new scan
	 */
	public synchronized void scanRFIDPerformed(ScanEvent se) {
		// Same gate as scanPerformed, for events from the RFID field.
		if (confirmModeReadingStopped) {
			return;
		}

		if (stableReadThread == null || !stableReadThread.isAlive()) {
			return;
		}
		handleScanEvent(se);
	}

	/**
	 * An event with an empty ID code and a status message is a reader status report. INFO, WARNING
	 * and ERROR messages are shown in the reading status label and color the panel, and are never
	 * queued. Any other event that is new to this cycle moves the state and is queued for
	 * validation.
	 */
	protected void handleScanEvent(ScanEvent se) {

		if ((se.getIDCode() == null || se.getIDCode().equals(""))
				&& se.getStatusMessage() != null) {
			// we have a UIDRESPONSE Message type
			switch (se.getUDMessageType().toUpperCase()) {

			case "INFO":
				// Connection state messages are not shown, so the status label keeps showing
				// reading progress.
				if (!se.getUDAdditionalMessage().equalsIgnoreCase("CONNECTING")
						&& !se.getUDAdditionalMessage().equalsIgnoreCase(
								"DISCONNECTING")
						&& !se.getUDAdditionalMessage().equalsIgnoreCase(
								"DISCONNECTED")
						&& !se.getUDAdditionalMessage().equalsIgnoreCase(
								"CONNECTED")) {

					// Messages that carry a reader side get the translated side appended, and
					// READING_COMPLETED or READING_STARTED are shown synchronously in that case.
					if (se.getSide() != null && !se.getSide().trim().equals("")
							&& (se.getUDAdditionalMessage()
									.equalsIgnoreCase("READING_COMPLETED") || se
									.getUDAdditionalMessage().equalsIgnoreCase(
											"READING_STARTED"))) {
						onEDT(new Runnable() {

							public void run() {
								res = ABSResourceBundle
										.getBundle("MultiReadScan_Res");
								lblReadingProcessStatusValue.setText(res
										.getString(se
												.getUDAdditionalMessage())
										+ " "
										+ res.getString(se.getSide()));
							}
						});

					} else {
						onEDTInvokeLater(new Runnable() {

							public void run() {
								res = ABSResourceBundle
										.getBundle("MultiReadScan_Res");
								lblReadingProcessStatusValue.setText(res
										.getString(se
												.getUDAdditionalMessage()));
								if (se.getUDAdditionalMessage()
										.equalsIgnoreCase("READING_COMPLETED")) {
									enableButtonsWhenDone();
								}
							}
						});

					}
					// This color and the panel color below are set on the calling thread, while
					// the text may still be queued for the event thread.
					lblReadingProcessStatusValue.setForeground(Color.WHITE);
					// Normal progress messages paint the panel green. Any other INFO message
					// returns it to the default.
					if (se.getUDAdditionalMessage().equalsIgnoreCase(
							"ACTIVATING")
							|| se.getUDAdditionalMessage().equalsIgnoreCase(
									"READY")
							|| se.getUDAdditionalMessage().equalsIgnoreCase(
									"READING_STARTED")
							|| se.getUDAdditionalMessage().equalsIgnoreCase(
									"READING_COMPLETED")
							|| se.getUDAdditionalMessage().equalsIgnoreCase(
									"PROCESSING")
							|| se.getUDAdditionalMessage()
									.equalsIgnoreCase(
											"WAITING_CONTAINER_EXIT")
							|| se.getUDAdditionalMessage().equalsIgnoreCase(
									"CONTAINER_EXITED")) {
						readerScanInfoPanel
								.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
					} else {
						readerScanInfoPanel
								.setBackground(readerScanInfoPanelSavColor);
					}

					if (se.getUDAdditionalMessage().equalsIgnoreCase(
							"READING_STARTED")
							&& lblReaderStatusValue != null) {
						lblReaderStatusValue.setText(res.getString("ON"));
					}
					if (se.getUDAdditionalMessage().equalsIgnoreCase(
							"READING_COMPLETED")
							&& lblReaderStatusValue != null) {
						lblReaderStatusValue.setText(res.getString("OFF"));
					}

				}
				break;

			case "WARNING":

				// WARNING messages paint the panel yellow. Obstacle messages with a side are shown
				// with that side.
				if (se.getSide() != null
						&& (se.getUDAdditionalMessage().equalsIgnoreCase(
								"OBSTACLE_DETECTED") || se
								.getUDAdditionalMessage().equalsIgnoreCase(
										"OBSTACLE_REMOVED"))) {
					onEDT(new Runnable() {

						public void run() {
							res = ABSResourceBundle
									.getBundle("MultiReadScan_Res");
							lblReadingProcessStatusValue.setText(res
									.getString(se.getUDAdditionalMessage())
									+ " " + res.getString(se.getSide()));
						}
					});

				} else {
					onEDT(new Runnable() {

						public void run() {
							res = ABSResourceBundle
									.getBundle("MultiReadScan_Res");
							lblReadingProcessStatusValue.setText(res
									.getString(se.getUDAdditionalMessage()));
						}
					});

				}
				lblReadingProcessStatusValue.setForeground(Color.WHITE);
				readerScanInfoPanel
						.setBackground(ABSStyleProperties.NEW_YELLOW_COLOR);

				break;

			case "ERROR":
				// ERROR messages are shown on the calling thread and paint the panel red. Door
				// alarm and timeout messages with a side are shown with that side.
				if (se.getSide() != null
						&& (se.getUDAdditionalMessage().equalsIgnoreCase(
								"DOOR_ALARM") || se.getUDAdditionalMessage()
								.equalsIgnoreCase("DOOR_OPERATION_TIMEOUT"))) {
					res = ABSResourceBundle.getBundle("MultiReadScan_Res");
					lblReadingProcessStatusValue.setText(res.getString(se
							.getUDAdditionalMessage())
							+ " " + res.getString(se.getSide()));
				} else {
					res = ABSResourceBundle.getBundle("MultiReadScan_Res");
					lblReadingProcessStatusValue.setText(res.getString(se
							.getUDAdditionalMessage()));
				}
				lblReadingProcessStatusValue.setForeground(Color.WHITE);
				readerScanInfoPanel
						.setBackground(ABSStyleProperties.NEW_RED_COLOR);
				break;

			default:
				break;
			}

			return;
		}

		// A repeat of an event already seen in this cycle is ignored entirely, with no state
		// change and no count.
		if (!alreadyScannedID.contains(se)) {
			if (log.isDebugEnabled()) {
				log.debug(dateTimeFormatDebug.format(new java.util.Date(System
						.currentTimeMillis()))
						+ " "
						+ "Received message from scanner: "
						+ se.getIDCode());
			}

			synchronized (this) {
				// In DONE with the out sensor active, the tag means items are leaving too early:
				// the state becomes OUT_TOO_FAST and the event is dropped without being recorded,
				// so the same tag counts if read again. In any other state except OUT_TOO_FAST the
				// state becomes READING.
				if (currentTransition.get() == STATE_DONE) {
					if (outSensorHigh.get()) {
						toTransition(STATE_OUT_TOO_FAST);
						tagDoorOpen.set(true);
						return;
					} else {
						toTransition(STATE_READING);
					}
				} else if (currentTransition.get() != STATE_OUT_TOO_FAST) {
					toTransition(STATE_READING);
				}
			}
			// Recording, counting and notifying happen under the queue lock, so ValidateThread
			// wakes with the event already queued. Container tags on screen type 15 are queued but
			// not counted.
			synchronized (allScannedIDs) {
				alreadyScannedID.add(se);
				allScannedIDs.add(se);

				everythingProcessed.set(false);
				if (!(se.isContainerTag()) || screenType != 15) {
					tagsScannedCounter.incrementAndGet();
				}

				allScannedIDs.notifyAll();
			}
			
			if (shouldDisplayVirtualBundles()) {
				try {
					// The virtual count is fetched once per cycle, when it is still 0 and a batch
					// exists.
					if (lastVirtualAdded == 0 && currentMultiReadScanBatch != null) {
						lastVirtualAdded = ProxyAppServer.getInstance().getScanMgr().getVirtualNumberMultiRead(currentMultiReadScanBatch.getID());
					}
				} catch (Exception e) {
					ExceptionHandler.handle(e);
				}
			}

			int percent;
			// Estimate from the totals available now. For example, 10 approved and 0 rejected of
			// 20 scanned gives 50 percent.
			if (tagsScannedCounter.get() + lastVirtualAdded > 0) {
				percent = (int) Math.floor(((float) batchContentsTable
						.getNoOfApprovedItems()
						+ rejectionReasonsTable.getNoOfRejectedItems())
						/ (tagsScannedCounter.get() + lastVirtualAdded) * 100);
			} else {
				percent = 0;
			}

			Runnable swingWork = new Runnable() {
				public void run() {
					if(lastVirtualAdded == 0) { // virtual values are updated only by the validation refresh
						lblTagsScannedValue.setText(String
								.valueOf(tagsScannedCounter.get()));
						setCurrentlyDisplayedValue(tagsScannedCounter.get());
					}
					// Only partial progress is shown here. The 0 and 100 percent displays and
					// their colors are left to refreshViewReaderControls.
					if (percent < 100 && percent > 0) {
						lblValidationProgressValue.setText(percent + "%");
						processScanInfoPanel
								.setBackground(ABSStyleProperties.NEW_YELLOW_COLOR);
						colorValidationLabels(Color.WHITE);
					}
				}
			};

			onEDTInvokeLater(swingWork);
			// These are set after queuing, so StableReadThread measures the quiet time from this
			// tag and will not time out while the tag is in flight.
			itemsWereRead.set(true);
			lastTagReceivedTimestamp = System.currentTimeMillis();
			tagDoorOpen.set(true);
		}
	}

	/**
	 * Uses the same class lock as refreshViewReaderControls, so the label logic reads a consistent
	 * pair of values.
	 */
	private void setCurrentlyDisplayedValue(int value) {
		synchronized (MultiRead.class) {
			currentlyDisplayedQuantity = value;
		}
	}

	public MultiReadBatchContentsTable getBatchContentsTable() {
		return batchContentsTable;
	}

	public AtomicInteger getTagsScannedCounter() {
		return tagsScannedCounter;
	}

	/**
	 * Registers one validation round on the server. It returns 0 here without any call.
	 * validateMultipleItems treats 1, 2 and 3 as error codes and responds to
	 * IntegrityConstraintException by creating a new batch and registering again.
	 */
	public int registerScannedTags(int screenType, List<String> IDCodes,
			long multiReadScanBatchID, int subBatchNumber,
			int operationOnIDCodes, boolean isContainer) throws Exception {
		return 0;
	}

	public void setInscanDate(Date inscanDate) {
		this.inscanDate = inscanDate;
	}

	public Date getInscanDate() {
		return inscanDate;
	}

	public boolean isConfirmMultiReadScans() {
		return confirmMultiReadScans;
	}

	/**
	 * True only while Assign or Cancel is stopping the readers. Scans are dropped and the
	 * reconnect monitor pauses meanwhile.
	 */
	private boolean confirmModeReadingStopped;

	private boolean shouldPutOnLightsOnReading;
	/**
	 * Time of the last yellow light set from READING, used for the 500 ms spacing.
	 */
	private long lastTimeSetGPOFromReading;

	/**
	 * Restarts the stable-read thread if it is missing, stopped or marked to stop, so scans are
	 * accepted again. It then starts the RFID antenna with the yellow light and TCP reading, and
	 * switches the buttons to the reading layout.
	 */
	public void actionPerformedStart() {
		if (stableReadThread == null || !stableReadThread.isAlive()
				|| stableReadThread.isThreadShouldStop()) {
			startStableReadThread();
		}

		if (idCodeFieldRFID != null) {
			idCodeFieldRFID.enableAndStartROSpec();
			if (lblReaderStatusValue != null) {
				lblReaderStatusValue.setText(res.getString("ON"));
				// set yellow to read the pending tags
				ArrayList<Integer> GPOPorts = new ArrayList<Integer>();
				GPOPorts.add(GPO_YELLOW_LIGHT);
				idCodeFieldRFID.setGPOState(GPOPorts, true);
			}
		}
		if (idCodeFieldTCPIP != null) {
			idCodeFieldTCPIP.startReadingTCPIP();
			if (ABSSettings.getWorkstationSettings().getSocketProtocol() != 4) {
				if (lblReaderStatusValue != null) {
					lblReaderStatusValue.setText(res.getString("ON"));
				}
			}
		}

		btnStart.setEnabled(false);
		btnReject.setEnabled(true);
		if (btnPrint != null) {
			btnPrint.setEnabled(false);
		}
	}

	/**
	 * Stops the readers and blocks scans, then commits. On screen types 6, 7, 8 and 14 the
	 * approved codes are sent again with validate off and process on; the batch screen types run
	 * doMultiReadProcedure with operation 2. Afterwards the batch is deleted with the bundle
	 * processing, the display and lists are cleared and the state returns to IDLE. The finally
	 * block re-allows scans even when a step failed.
	 */
	public void actionPerformedAssign() {
		try {
			confirmModeReadingStopped = true;
			if (idCodeFieldRFID != null) {
				// A short pause before the antenna stops.
				Thread.sleep(100);
				idCodeFieldRFID.disableAndStopROSpec();
				if (lblReaderStatusValue != null) {
					lblReaderStatusValue.setText(res.getString("OFF"));
				}
			}

			if (idCodeFieldTCPIP != null
					&& ABSSettings.getWorkstationSettings().getSocketProtocol() != 4) {
				idCodeFieldTCPIP.stopReadingTCPIP();
				if (lblReaderStatusValue != null) {
					lblReaderStatusValue.setText(res.getString("OFF"));
				}
			}

			if (confirmMultiReadScans) {
				btnAssign.setEnabled(false);
				btnReject.setEnabled(false);
				btnStart.setEnabled(true);
			}

			if (btnPrint != null) {
				btnPrint.setEnabled(true);
			}

			if (parent != null) {
				parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}

			if (parentScreenType == 6 || screenType == 7 || screenType == 8
					|| screenType == 14) {
				ArrayList<String> idCodes = new ArrayList<String>();
				if (batchContentsTable.getTableModel().getDataArray() != null) {
					for (Object line : batchContentsTable.getTableModel()
							.getDataArray()) {
						if (((MultiReadDirectIssuePoolBatchContents) line)
								.isValidatedOK()) {
							idCodes
									.add(((MultiReadDirectIssuePoolBatchContents) line)
											.getIDCode());
						}
					}
					if (idCodes.size() > 0) {
						doIssuePoolORReceiveItemsPO(idCodes, Boolean.FALSE,
								Boolean.TRUE);
					}
				}
			}
			if (currentMultiReadScanBatch != null && confirmMultiReadScans) {
				if (screenType == 2 || screenType == 1 || screenType == 3
						|| screenType == 15 || screenType == 9
						|| screenType == 12 || screenType == 11) {
					HashMap<String, String> params = null;
					// Inscan on screen type 2 passes the inscan date as a long, so setInscanDate
					// must have been called before Assign.
					if (screenType == 2) { // inscan/receive
						params = new HashMap<String, String>();
						params.put("INSCANDATE", String.valueOf(
								ABSUtil.fromDateToLong(inscanDate)));
					}

					ProxyAppServer
							.getInstance()
							.getScanMgr()
							.doMultiReadProcedure(screenType,
									currentMultiReadScanBatch.getID(),
									2, params);
				}
				// Rag pool commits send the selected reason code and rag reason IDs as parameters.
				if (screenType == 10) {

					HashMap<String, String> params = new HashMap<String, String>();
					long ragReasonID = ((MultiReadRagPoolBatchContentsTable) batchContentsTable)
							.getSelectedRagReason().getID();
					long reasonCodeID = ((MultiReadRagPoolBatchContentsTable) batchContentsTable)
							.getSelectedReasonCode().getID();
					params.put("REASON_ID", reasonCodeID + "");
					params.put("RAGREASON_ID", ragReasonID + "");

					ProxyAppServer
							.getInstance()
							.getScanMgr()
							.doMultiReadProcedure(screenType,
									currentMultiReadScanBatch.getID(),
									2, params);
				}
			}

			// Deleting without the reject flag runs the complete-bundle and up-phase steps first.
			deleteCurrentBatch();
			lblTagsScannedValue.setText("0");
			currentlyDisplayedQuantity = 0;
			lblVirtualScanned.setText(res.getString("lblVirtualScanned")
					+ "      0");
			lblVirtualScanned.setVisible(false);
			tagsScannedCounter.set(0);
			clearValidationPanel();
			if (batchContentsProductTable != null) {
				batchContentsProductTable.clearTable();
			}
			batchContentsTable.clearTable();
			rejectionReasonsTable.clearTable();
			rejectionReasonsTable.setRejectionsBecauseOfLength(null);
			if (parent != null) {
				parent.setCursor(Cursor.getDefaultCursor());
			}
			resetCountersAndLists();
			
			toTransition(STATE_IDLE);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		} finally {
			confirmModeReadingStopped = false;
			if (parent != null) {
				parent.setCursor(Cursor.getDefaultCursor());
			}
		}
	}

	/**
	 * Runs up to three server steps for the current batch: complete-bundle outscan on screen types
	 * 3 and 15 with that module; complete-bundle receive scan on screen type 11 in operation mode
	 * 0 with both bundle settings set; and up-phase processing on 3 and 15 when the start-up phase
	 * setting is on and tracking-only is off. Each step needs a batch, and failures are reported
	 * without rethrowing.
	 */
	public synchronized void doCompleteBundleAndUpPhaseProcessing() {
		try {
			if (hasUHFCOMPLETEBUNDLEOUTSCAN
					&& (screenType == 3 || screenType == 15)
					&& currentMultiReadScanBatch != null) {
				ProxyAppServer.getInstance().getScanMgr().doCompleteBundleOutscan(currentMultiReadScanBatch.getID() );
			}
			if(multiReadOperationMode == 0 
					&& ssRECEIVESCANUSEVIRTBUNDLE == 1 
					&& ssUHFOUTSCANBUNDLEPERC > 0 
					&& screenType ==  11
					&& currentMultiReadScanBatch != null) {
				ProxyAppServer.getInstance().getScanMgr().doCompleteBundleReceiveScan(currentMultiReadScanBatch.getID() );
			}
			if (isUhfPoolItemStartUpPhase && !settingUHFOUTSCANTRACKINGONLY
					&& (screenType == 3 || screenType == 15)
					&& currentMultiReadScanBatch != null) {
				ProxyAppServer.getInstance().getScanMgr()
						.doUpPhaseProcessing(currentMultiReadScanBatch.getID());
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * In confirm mode it refuses to run until validation is complete, the read is stable and the
	 * door is closed. Otherwise it stops the readers, clears the display and deletes the batch
	 * with the reject flag, so the bundle processing does not run. In operation mode 1 both worker
	 * threads are stopped and new ones are started. In mode 0 the stable-read thread is stopped
	 * without a restart, so scans are dropped until Start.
	 */
	protected void actionPerformedCancel() {
		if (confirmMultiReadScans) {
			btnReject.setEnabled(false);
		}

		if (confirmMultiReadScans
				&& (!everythingProcessed.get() || !isStableRead.get() || tagDoorOpen
						.get())) {
			return;
		}

		try {
			confirmModeReadingStopped = true;
			if (idCodeFieldRFID != null) {
				Thread.sleep(100);
				idCodeFieldRFID.disableAndStopROSpec();
				if (lblReaderStatusValue != null) {
					lblReaderStatusValue.setText(res.getString("OFF"));
				}
			}

			if (idCodeFieldTCPIP != null) {
				if (ABSSettings.getWorkstationSettings().getSocketProtocol() != 4) {
					idCodeFieldTCPIP.stopReadingTCPIP();
				} else if (!btnAssign.isEnabled()) {
					idCodeFieldTCPIP.stopReadingTCPIP();
				}
				if (lblReaderStatusValue != null) {
					lblReaderStatusValue.setText(res.getString("OFF"));
				}
			}

			// Stopping and notifying under the queue lock wakes a waiting ValidateThread, and join
			// then waits for its final round before the tables are cleared.
			if (multiReadOperationMode == 1 && validateThread != null) {
				synchronized (allScannedIDs) {
					validateThread.stopThread();
					allScannedIDs.notifyAll();
				}
				validateThread.join();
				validateThread = null;
			}

			stopStableReadThread((multiReadOperationMode == 1));

			clearValidationPanel();
			if (batchContentsProductTable != null) {
				batchContentsProductTable.clearTable();
			}
			batchContentsTable.clearTable();
			rejectionReasonsTable.clearTable();
			rejectionReasonsTable.setRejectionsBecauseOfLength(null);
			lblTagsScannedValue.setText("0");
			currentlyDisplayedQuantity = 0;
			lblVirtualScanned.setText(res.getString("lblVirtualScanned")
					+ "      0");
			lblVirtualScanned.setVisible(false);
			tagsScannedCounter.set(0);
			deleteCurrentBatch(true);

			if (multiReadOperationMode == 1) {
				validateThread = new ValidateThread(allScannedIDs);
				validateThread.start();
				startStableReadThread();
			}

			toTransition(STATE_IDLE);
			// Outscan pool screens immediately create a new batch and show its lines through
			// displayInitialLines.
			if (parentScreenType == 3 || parentScreenType == 15) {
				displayInitialLines();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			confirmModeReadingStopped = false;
			if (confirmMultiReadScans) {
				Runnable r = new Runnable() {
					public void run() {
						btnAssign.setEnabled(false);
						btnStart.setEnabled(true);
						btnReject.setEnabled(false);
						if (btnPrint != null) {
							btnPrint.setEnabled(true);
						}
					}
				};
				onEDT(r);
			}

			resetCountersAndLists();
		}
	}

	/**
	 * Like Cancel, but without the confirm-mode checks. In operation mode 1 it also tells the
	 * reader fields to forget the codes listed in the history table, so those tags are read and
	 * counted again. The batch is deleted with the bundle processing, and the screen returns to
	 * IDLE with reading on.
	 */
	private void actionPerformedResetTotals() {
		if (log.isDebugEnabled()) {
			log.debug(dateTimeFormatDebug.format(new java.util.Date(System
					.currentTimeMillis()))
					+ " "
					+ Thread.currentThread().getName()
					+ " actionPerformedCancel START");
		}
		if (confirmMultiReadScans) {
			btnReject.setEnabled(false);
		}
		try {
			if (multiReadOperationMode == 1 && validateThread != null) {
				synchronized (allScannedIDs) {
					validateThread.stopThread();
					allScannedIDs.notifyAll();
				}
				validateThread.join();
				validateThread = null;
			}

			stopStableReadThread((multiReadOperationMode == 1));

			if (multiReadOperationMode == 1) {
				if (idCodeFieldRFID != null) {
					// The cast expects the continuous inscan model, which matches the only screen
					// that has this button: screen type 2 in operation mode 1.
					idCodeFieldRFID
							.clearRFID_IDsBarcodeScanned(((MultiReadInscanContinuousBatchContentsTableModel) batchContentsTable
									.getTableModel()).getIDsFromTable());
				}
				if (idCodeFieldTCPIP != null) {
					idCodeFieldTCPIP
							.clearTCPIP_IDsBarcodeScanned(((MultiReadInscanContinuousBatchContentsTableModel) batchContentsTable
									.getTableModel()).getIDsFromTable());
				}

			}

			clearValidationPanel();
			if (batchContentsProductTable != null) {
				batchContentsProductTable.clearTable();
			}
			batchContentsTable.clearTable();
			rejectionReasonsTable.clearTable();
			rejectionReasonsTable.setRejectionsBecauseOfLength(null);
			lblTagsScannedValue.setText("0");
			currentlyDisplayedQuantity = 0;
			lblVirtualScanned.setText(res.getString("lblVirtualScanned")
					+ "       0");
			lblVirtualScanned.setVisible(false);
			tagsScannedCounter.set(0);
			deleteCurrentBatch();

			if (multiReadOperationMode == 1) {
				validateThread = new ValidateThread(allScannedIDs);
				validateThread.start();
				startStableReadThread();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (confirmMultiReadScans) {
				btnAssign.setEnabled(false);
				btnStart.setEnabled(true);
				btnReject.setEnabled(false);
			}

			resetCountersAndLists();
		}

		toTransition(STATE_IDLE);
		lblReaderStatusValue.setText(res.getString("ON"));

		if (idCodeFieldTCPIP != null) {
			idCodeFieldTCPIP.startReadingTCPIP();
		}
	}

	/**
	 * Normal deletion that runs the complete-bundle and up-phase steps first.
	 */
	private void deleteCurrentBatch() throws Exception {
		deleteCurrentBatch(false);
	}

	/**
	 * The reject flag skips the server bundle steps. Without a batch there is nothing to delete,
	 * and afterwards the reference is null so the next round creates a new batch.
	 */
	private void deleteCurrentBatch(boolean reject) throws Exception {
		if(!reject) {
			doCompleteBundleAndUpPhaseProcessing();
		} 
		if (currentMultiReadScanBatch != null) {
			ProxyAppServer
					.getInstance()
					.getScanMgr()
					.genericDelete(currentMultiReadScanBatch.getID(),
									MultiReadScanBatch.class);
			currentMultiReadScanBatch = null;
		}
	}

	/**
	 * Commits the scan through actionPerformedAssign first, then opens the delivery note form for
	 * the customer, and the department when OUTSCANCONFIRMDEPTCHANGE is on, taken from the
	 * first-line fields. Those fields survive the Assign because only the tables are cleared.
	 */
	private void actionDeliveryNote() {
		actionPerformedAssign();

		try {
			Date date = null;

			date = ABSUtil
					.fromLongToDate(ProxyAppServer
							.getInstance()
							.getContractMgr()
							.getNextDeliveryDate(
									ABSUtil.fromDateToLong(new Date(System
											.currentTimeMillis())),
									firstCustomerID,
									isOutscanConfirmDeptChange ? firstDeptID
											: -1, 2, true));

			Customer cust = null;
			// Customer and department are loaded only for positive IDs. When the lines disagreed
			// they are -1 and the form gets null.
			if (firstCustomerID > 0) {
				cust = ProxyAppServer.getInstance()
						.getCustomerMgr().getCustomerInfo(firstCustomerID);
			}
			Department dept = null;
			if (firstDeptID > 0) {
				dept = (Department) ProxyAppServer
						.getInstance().getCustomerMgr()
						.genericLoad(firstDeptID, Department.class);
			}

			OutscanMakeDeliveryNoteForm form = new OutscanMakeDeliveryNoteForm(
					null, this, cust, dept, isOutscanConfirmDeptChange, date, null);
			
			form.setProcessingBU(ABSSettings.getCurrentBusinessUnit().getID());

			form.setVisible(true);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
	}

	// disable the delivery button while it is processing the delivery note
	public void processStarted() {
		// Print is disabled as well, when it exists.
		btnDeliveryNote.setEnabled(false);

		if (btnPrint != null) {
			btnPrint.setEnabled(false);
		}
	}

	/**
	 * Nothing is re-enabled when the delivery note process finishes.
	 */
	public void processFinished() {
	}

	/**
	 * True only when the plant has the INTERNALCALC module and the database uses overall unique
	 * garment IDs. A failed lookup counts as false.
	 */
	protected boolean hasInternalcalcAndOverallUnique() {
		try {
			return ProxyAppServer
					.getInstance()
					.hasModule(
							ABSSettings.getCurrentBusinessUnit().getPlant()
									.getCode(), "INTERNALCALC")
					&& ProxyAppServer.getInstance().getAppServerMgr()
							.isDatabaseSettingsOverAllUniqueGarmentID();

		} catch (Exception e) {
			ExceptionHandler.handle(e);
			return false;
		}
	}

	/**
	 * Builds customer, department and route objects from the first-line fields, only for positive
	 * IDs, and passes the first delivery date or today when the lines disagreed.
	 */
	private void actionCompletenessCheck() {
		try {
			Customer cust = null;
			Department dept = null;
			Route route = null;

			if (firstCustomerID > 0) {
				cust = new Customer(firstCustomerID);
				cust.setNumber(firstCustomerNumber);
				cust.setName(firstCustomerName);
			}
			if (firstDeptID > 0) {
				dept = new Department(firstDeptID);
				dept.setNumber(firstDeptNumber);
				dept.setDescription(firstDeptDescription);
			}

			if (firstRouteID > 0) {
				route = new Route(firstRouteID);
				route.setDescription(firstRouteDesc);
				route.setRouteNumber((int) firstRouteNumber);
			}

			new CompletnessCheckDialog(
					(JFrame) parent, "OutScan", cust, dept, route,
					isOutscanConfirmCustChange, isOutscanConfirmDeptChange,
					isOutscanConfirmRouteChange,
					(firstDeliveryDate != null ? firstDeliveryDate : new Date(
							System.currentTimeMillis())), true) {
				// Overriden for outscan completeness check
				public boolean enableCustomerCompletnessOption() {
					return true;
				}

			};

		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, res.getString("msgError"));
		}
	}

	/**
	 * Opens each configured reader type and returns true if any opened, including a COM or TCP
	 * port when the RFID readers fail.
	 */
	private boolean openReaders(boolean openComPorts) {
		// Opens COM, then TCP, then RFID. A failure in one shows a dialog and does not stop the
		// others, and the method reports whether at least one opened.
		try {
			if (parent != null) {
				parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}

			boolean oneOpenned = false;
			if (openComPorts && hasCOMConnection) {
				try {
					Workstation ws = ABSSettings.getWorkstationSettings();
					// An attached multi-read scanner opens the COM ports through the overload with
					// true.
					if (ws != null && ws.isMultiReadScannerAttached()) {
						idCodeFieldOther.openComPorts(true);
					} else {
						idCodeFieldOther.openComPorts();
					}
					oneOpenned = true;
				} catch (Exception e) {
					ExceptionHandler.handleWithDialog(e, e.getMessage());
				}
			}

			if (hasTCPConnection) {
				try {
					Workstation ws = ABSSettings.getWorkstationSettings();
					idCodeFieldTCPIP.openTCPPort(ws.getIPAddress(), ws
							.getPortNumber(), false);
					idCodeFieldTCPIP.initReader();

					oneOpenned = true;
				} catch (Exception e) {
					ExceptionHandler.handleWithDialog(e, e.getMessage());
				}
			}

			if (hasRfidConnection) {
				try {
					if (idCodeFieldRFID != null)
						idCodeFieldRFID.openRFID(readerUHF1, readerUHF2);

					if (idCodeFieldRFID != null) {
						boolean rfidOpenned = idCodeFieldRFID
								.isAtLeastOneOpennedCorrectly();
						// RFID counts only when at least one UHF reader opened, and only then are
						// the reader configurations marked with status 1.
						oneOpenned = oneOpenned || rfidOpenned;
						if (rfidOpenned) {
							updateUhfReaderConfigurationStatus(1);
						}
					}

				} catch (Exception rfidMgrException) {
					ExceptionHandler.handleWithDialog(rfidMgrException,
							rfidMgrException.getMessage());
				}
			}

			return oneOpenned;
		} finally {
			if (parent != null) {
				parent.setCursor(Cursor.getDefaultCursor());
			}
		}
	}

	/**
	 * Reports status 1 after opening and 0 on close for each configured UHF reader whose
	 * configuration has a positive ID.
	 */
	private void updateUhfReaderConfigurationStatus(int status) {
		try {
			if (readerUHF1 != null) {
				UhfReaderConfiguration urc = readerUHF1
						.getUhfReaderConfiguration();
				if (urc != null && urc.getID() > 0) {
					ProxyAppServer
							.getInstance()
							.getScanMgr()
							.updateStatusForAttendedUhfReaderConfiguration(
									urc.getID(), status);
				}
			}
			if (readerUHF2 != null) {
				UhfReaderConfiguration urc = readerUHF2
						.getUhfReaderConfiguration();
				if (urc != null && urc.getID() > 0) {
					ProxyAppServer
							.getInstance()
							.getScanMgr()
							.updateStatusForAttendedUhfReaderConfiguration(
									urc.getID(), status);
				}
			}
		} catch (ServerArchipelException se) {
			ExceptionHandler.handle(se);
		}
	}

	public void stopRFIDAntenna() {
		if (idCodeFieldRFID != null) {
			idCodeFieldRFID.disableAndStopROSpec();
		}
	}

	/**
	 * Closes the ports, reports status 0, and stops both workers. The validate thread only gets
	 * its stop flag here; actionDestroy adds the notify and join. The cursor is restored even if a
	 * close fails.
	 */
	public void closeReaders() {

		try {
			closeReaderPorts();

			updateUhfReaderConfigurationStatus(0);
			if (validateThread != null) {
				validateThread.stopThread();
			}
			try {
				stopStableReadThread(true);
			} catch (Exception e) {
				ExceptionHandler
						.handleWithLogOnly(e, e.getMessage());
			}
		} finally {

			if (parent != null) {
				parent.setCursor(Cursor.getDefaultCursor());
			}
		}
	}

	/**
	 * Shows the wait cursor while closing. closeReaders or the caller restores it.
	 */
	private void closeReaderPorts() {
		if (parent != null) {
			parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		if (idCodeFieldOther != null) {
			idCodeFieldOther.closeComPorts();
		}

		if (idCodeFieldTCPIP != null) {
			try {
				idCodeFieldTCPIP.closeTCPPort();
			} catch (Exception e) {
				ExceptionHandler
						.handleWithLogOnly(e, e.getMessage());
			}
		}
		if (idCodeFieldRFID != null) {
			idCodeFieldRFID.closeRFID();
		}
	}

	public void addPanelsToParentPanel(Container parentContentPanel) {
		addPanelsToParentPanel(parentContentPanel, true);
	}

	/**
	 * A product totals table is placed above the scan table in a one-touch vertical split starting
	 * at 396 pixels, with each part at least 100 by 150. The info panels are placed at the top of
	 * the east side and the buttons along the bottom.
	 */
	public void addPanelsToParentPanel(Container parentContentPanel,
			boolean addTitleLabel) {
		parentContentPanel.setLayout(new BorderLayout());

		if (titleLbl != null && addTitleLabel) {
			parentContentPanel.add(titleLbl, BorderLayout.NORTH);
		}

		centerContentPanel = new JPanel(new BorderLayout());
		if (batchContentsProductTable != null) {
			JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, batchContentsProductTable, batchContentsTable);
			splitPane.setOneTouchExpandable(true);
			splitPane.setDividerLocation(396);
			splitPane.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.DARK_GRAY));
			Dimension minimumSize = new Dimension(100, 150);
			batchContentsProductTable.setMinimumSize(minimumSize);
			batchContentsTable.setMinimumSize(minimumSize);
			
			centerContentPanel.add(splitPane, BorderLayout.CENTER);
		} else {
			centerContentPanel.add(batchContentsTable, BorderLayout.CENTER);
		}
		parentContentPanel.add(centerContentPanel, BorderLayout.CENTER);

		JPanel eastWrapper = new JPanel(new BorderLayout());
		eastWrapper.add(eastPanel, BorderLayout.NORTH);
		parentContentPanel.add(eastWrapper, BorderLayout.EAST);

		parentContentPanel.add(southPanel, BorderLayout.SOUTH);
	}

	/**
	 * centerContentPanel is created by addPanelsToParentPanel, so this must be called after it.
	 */
	public void addPanelToContentPanelNorth(ABSGridBagPanel northContentPanel) {
		centerContentPanel.add(northContentPanel, BorderLayout.NORTH);
	}

	public boolean getSizeAccordingToScreenResolution() {
		return true;
	}

	public void setBtnAssignText(String newText) {
		if (btnAssign != null) {
			btnAssign.setText(newText);
		}
	}

	/**
	 * Synchronized so that concurrent Start and constructor or Cancel calls create at most one
	 * live stable-read thread.
	 */
	private synchronized void startStableReadThread() {
		if (stableReadThread == null || !stableReadThread.isAlive()) {
			stableReadThread = new StableReadThread(minimumTimeStableTagCount);
			stableReadThread.start();
		}
	}

	/**
	 * Joining waits for the current poll to end. The reference is dropped either way, so
	 * actionPerformedStart and the scan gates treat the thread as gone.
	 */
	protected void stopStableReadThread(boolean join) throws Exception {
		if (stableReadThread != null) {
			stableReadThread.stopThread();
			if (join) {
				stableReadThread.join();
			}
			stableReadThread = null;
		}
	}

	/**
	 * Switches the lights off and waits 500 ms, closes the readers, stops the three worker threads
	 * with up to one second each, and destroys the tables. An interrupt during the pause skips
	 * closeReaders. Only outside confirm mode is the batch deleted, with the bundle steps.
	 */
	public void actionDestroy() {

		try {
			clearGPOStates(true);
			Thread.sleep(500);
			closeReaders();
		} catch (InterruptedException e1) {
			ExceptionHandler.addToLog("Interrupted exception when waiting for GPO states to be clared");
		}

		if (validateThread != null) {
			validateThread.stopThread();
			synchronized (allScannedIDs) {
				allScannedIDs.notifyAll();
			}
			try {
				validateThread.join(1000);
			} catch (InterruptedException e) {
			}
			validateThread = null;
		}
		if (stableReadThread != null) {
			stableReadThread.stopThread();
			try {
				stableReadThread.join(1000);
			} catch (InterruptedException e) {
			}
			stableReadThread = null;
		}
		if (monitorConnectionThread != null) {
			monitorConnectionThread.stopThread();
			try {
				monitorConnectionThread.join(1000);
			} catch (InterruptedException e) {
			}
			monitorConnectionThread = null;
		}

		if (!confirmMultiReadScans) {
			try {
				deleteCurrentBatch();
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
		}
		if (batchContentsProductTable != null) {
			batchContentsProductTable.actionDestroy();
		}
		batchContentsTable.actionDestroy();

	}

	public void enableStartButton(boolean b) {
		if (btnStart != null) {
			btnStart.setEnabled(b);
		}
	}

	/**
	 * Creates a validate thread object when none exists, without starting it, then calls its
	 * createMultiReadScanBatch. That creates a new batch or raises the round number, and the
	 * tables then load that batch's lines. Screen types 6, 7, 8 and 14 have no batch and skip
	 * this.
	 */
	public void displayInitialLines() {
		// directly add the pending lines
		if (validateThread == null) {
			validateThread = new ValidateThread(allScannedIDs);
		}
		if (screenType != 6 && screenType != 7 && screenType != 8
				&& screenType != 14) {
			validateThread.createMultiReadScanBatch();// displays already
														// existing lines on
														// outscan
														// validate
			if (batchContentsProductTable != null) {
				batchContentsProductTable.populate();
			}
			batchContentsTable.populate();
		}
	}
	
	public JScanButton getBtnAssign() {
		return btnAssign;
	}

	/**
	 * Empty hook.
	 */
	public void assignMultiReadShipment() {
		

	}

}
