package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.bl.scan.MultiReadStackCheckStackContents;
import obvatia.bl.scan.UniqueItemScanInfoMultiReadWithException;
import obvatia.bl.scan.WilgengroepInterfaceRequest;
import obvatia.bl.uhf.WorkstationUHFReader;
import obvatia.exceptions.ServerArchipelException;
import obvatia.llrp.ABSGPIChangeEvent;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.IScanListener;
import obvatia.scan.IScanRFIDListener;
import obvatia.scan.JIDCodeField;
import obvatia.scan.ScanEvent;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSOptionPanel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.ABSTableSorter;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import obvatia.util.Tone;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class JMultiReadStackCheck extends JABSPresentationObject implements IScanRFIDListener, IScanListener {
	/**
	 * Resource bundle for all screen texts; it is fetched again in myInitialize, which runs from
	 * the constructor via myJbInit.
	 */
	private ABSResourceBundle res = ABSResourceBundle.getBundle("MultiReadStackCheck_Res");
	/**
	 * Values of auto: OPTION_AUTO is set by the Auto button and OPTION_NO by the No button. A
	 * numeric size button leaves auto unchanged, so PurgeThread tests currentStackCheckNumberValue
	 * before auto to let a fixed size take precedence.
	 */
	private static final int OPTION_AUTO = 1;
	private static final int OPTION_NO = 2;
	/**
	 * Reader field for the LLRP/UHF reader, created in initializeIDCodeFieldRFID; it stays null
	 * when no UHF reader is configured, so every GPO, start and stop call checks it first.
	 */
	public JIDCodeField idCodeFieldRFID;
	/**
	 * Reader field for the TCP reader, created only when the workstation has an IP address, a
	 * positive port and socket protocol 7; null otherwise.
	 */
	public JIDCodeField idCodeFieldTCP;
	private boolean hasRfidConnection;
	private boolean hasUHFREADER;
	private boolean hasTCPConnection;
	private WorkstationUHFReader readerUHF;
	private ArrayList allConfigurations;
	/**
	 * One-permit fair semaphore that serialises reads and changes of validatedList and the grid
	 * data across the scan callback, ValidateThread, DisplayThread and PurgeThread; fairness hands
	 * the permit out in arrival order so no thread starves while tags stream in.
	 */
	private Semaphore semaphore = new Semaphore(1, true);
	/**
	 * Server-validated contents of the current stack. It is a CopyOnWriteArrayList so the threads
	 * can iterate it while another thread adds items, without a ConcurrentModificationException.
	 * It is cleared only when PurgeThread deletes the batch.
	 */
	private CopyOnWriteArrayList<MultiReadStackCheckStackContents> validatedList = new CopyOnWriteArrayList<MultiReadStackCheckStackContents>();
	private ValidateThread validateThread;
	private DisplayThread displayThread;
	private PurgeThread purgeThread;
	/**
	 * Every distinct scan event of the current stack, compared by ScanEvent equality; a repeat
	 * read only refreshes timestamps. Its size is shown as the not-validated count and, with the
	 * interface on, is compared with the grid row count before PurgeThread acts.
	 */
	private Vector<ScanEvent> alreadyScannedID = new Vector<ScanEvent>(100, 1);
	/**
	 * Queue of first-time scan events handed from scanRFIDPerformed to ValidateThread, which
	 * removes them one by one.
	 */
	private Vector<ScanEvent> validationPipe = new Vector<ScanEvent>(100, 1);
	/**
	 * Server batch for the current stack. It is created on the first validation round and set back
	 * to null when PurgeThread deletes it; each later validation round adds one sub batch number.
	 */
	private MultiReadScanBatch currentMultiReadScanBatch;
	private int currentSubBatchNumber = 1;
	private Workstation ws;
	private long minimumTimeStableTagCount = 1500;
	/**
	 * Default timing for ValidateThread, replaced from the workstation settings in myInitialize. A
	 * batch is validated once this many milliseconds pass without a new tag, or once
	 * tagValidationMaxBatchSize tags are waiting.
	 */
	private long tagValidationInterval = 200;
	private long tagValidationMaxBatchSize = 100;
	/**
	 * 0 and 1 let the reader start as soon as it opens (see autoStartReadingAfterOpen); 2 makes a
	 * GPI sensor start and stop the reader.
	 */
	private int readerStatStopControl = 0;
	/**
	 * Chooses the sensor ports when readerStatStopControl is 2. Value 1 starts on port 1 high and
	 * stops on port 2 low; value 2 starts on port 2 high and stops on port 1 low; value 3 uses
	 * port 1 for both.
	 */
	private int sensorConfiguration = 0;
	private int debugLevel;
	/**
	 * Set when a sensor edge starts reading and cleared on the stop edge, so repeated high edges
	 * during one stack do not restart the reader.
	 */
	private boolean antennaAlreadyStarted = false;
	private MultiReadStackCheckStackContentsTable stackContentsTable;
	private JLabel lblReaderStatus;
	private JLabel lblReaderStatusValue;
	private JLabel lblTagsScanned;
	private JLabel lblTagsScannedNotValidated;
	private JLabel lblTagsScannedValue;
	private JLabel lblTagsScannedNotValidatedValue;
	/**
	 * Stack size the Missing line is measured against; 0 means no target, in which case
	 * refreshLabels shows nothing missing. It is set by the size buttons, or in Auto mode from the
	 * first item's stack size or from the interface request.
	 */
	private int expectedNumberOfTags = 0;
	private JPanel lineMissingPanel;
	private JLabel lblMissing;
	private JLabel lblMissingValue;
	private JPanel lineExceptionsPanel;
	private JLabel lblExceptions;
	private JLabel lblExceptionsValue;
	private JPanel lineMixedProductsPanel;
	private JLabel lblMixedProducts;
	private JLabel lblMixedProductsValue;
	private JPanel lineMixedCustomersPanel;
	private JLabel lblMixedCustomers;
	private JLabel lblMixedCustomersValue;
	/**
	 * Default panel background captured in myJbInit before any colouring; the mode buttons use it
	 * to clear the highlight from the buttons not selected.
	 */
	private Color readerScanInfoPanelSavColor;
	private JLabel lblReceivedMessageWInterface;
	private JLabel lblReceivedMessageWInterfaceValue;
	private JLabel lblSentMessageWInterface;
	private JLabel lblSentMessageWInterfaceValue;
	private JPanel panelSentMessageWInterfaceValue;
	private JLabel lblCheckStackQTY;
	private JABSButton btnStackConfirmation;
	/**
	 * PC speaker tones used instead of GPO buzzers when no buzzer port between 1 and 4 is
	 * configured or no reader field exists.
	 */
	private Tone toneSoundOk = new Tone(1);
	private Tone toneSoundError = new Tone(2);


	/**
	 * Settings loaded from multireadstackcheck.properties; stays null if the file could not be
	 * found or created, in which case buildButtonsFromProperties builds no buttons. Missing keys
	 * are filled in by loadMultiReadStackCheckProperties so actionDestroy writes them back.
	 */
	private OrderedProperties multiReadStackCheckProperties = null;

	/**
	 * 1 is No check, 2 is Auto and 3 is a fixed stack size held in currentStackCheckNumberValue.
	 * actionDestroy stores this choice as DefaultStackSize so the same mode is selected next time.
	 */
	private int currentStackCheckMode = 2;
	private int currentStackCheckNumberValue = 0;

	private int auto = 0;
	/**
	 * Set by confirmStack. It forces PurgeThread to grade the stack at once even while tags are
	 * still being read, and lets an incomplete stack pass when AllowConfirmIncompleteStacksYN is
	 * Y. It is reset after bundle processing.
	 */
	private boolean confirmStackCheck = false;
	/**
	 * Mirrors the confirm button's enabled state so refreshLabels calls setEnabled only when
	 * validity actually changes.
	 */
	private boolean isBtnStackConfirmationEnabled;
	private JABSButton btnNo;
	private JABSButton btnAuto;
	private List<JButton> numberButtons;

	private boolean allowNOStackSizeCheck = true;
	private boolean allowAutoStackSizeCheck = true;
	/**
	 * Fallbacks used when the properties lack these keys or cannot be parsed: the grid refresh
	 * period, and how long the stack must go without new reads before PurgeThread treats it as
	 * finished.
	 */
	private long gridRefreshRateMilliseconds = 1500;
	private long noStackTimeOutMilliseconds = 3000;
	/**
	 * Created in startReadingAndThreads only when OutputATrigger or OutputBTrigger is above 0;
	 * otherwise null and no valve output is scheduled.
	 */
	private ConveyorBeltController conveyorBeltController;
	@SuppressWarnings("unused")
	private int rejectedScanCode = -1;
	/**
	 * Valve A and B settings from the properties. The trigger is one of the stack result codes
	 * below and the port is a GPO port. The delay is in milliseconds from the decision to
	 * switching on, and a pulse time of 0 leaves the output on until a later stack switches it
	 * off.
	 */
	private int outputATrigger;
	private int outputAPortNumber;
	private int outputADelay;
	private int outputAPulseHighTime;
	private int outputBTrigger;
	private int outputBPortNumber;
	private int outputBDelay;
	private int outputBPulseHighTime;
	private boolean createBundels = false;
	private boolean refreshUponRemovedItems;
	private int inputConfirmPortNumber;
	private int outputPortNumberOkBuzzer;
	private boolean confirmValidStacks = false;
	private boolean allowConfirmIncompleteStacks = false;
	private int outputPortNumberErrorBuzzer;
	/**
	 * Debounce window in milliseconds for sensor inputs; 0 turns sensorFlickered off so every GPI
	 * change is used as it arrives.
	 */
	private int delayForInputSensor;
	private boolean hasWilgengroepInterface;
	private boolean hasJensenInterface;
	/**
	 * Connection settings for the external conveyor interface; when JensenInterface is Y, the
	 * Jensen* keys overwrite these in loadMultiReadStackCheckProperties.
	 */
	private String wilgengroepHost;
	private int wilgengroepPort;
	private int conveyorIdentifier;
	private int readTagsTimeoutForWInterface;
	private WilgengroepInterfaceThread wInterfaceThread;
	private WilgengroepInterfaceRequest wilgengroepInterfaceRequest;
	/**
	 * True from the moment a request arrives until PurgeThread answers it; the scheduled timeout
	 * task only sends its own answer while this is still true.
	 */
	private boolean sendMessageTimeoutForWInterface;
	private ScheduledExecutorService sendWMessageExecutorService;
	/**
	 * Set once the timeout answer has gone out; from then on sendMessageToWInterface no longer
	 * sends anything for that request.
	 */
	private boolean messageTimeoutSentToWInterface;
	/**
	 * Last answer sent to the interface: 0 red, 1 yellow or 2 green. -1 means none yet and hides
	 * the sent-message labels.
	 */
	private int stackCorrectnessWInterface = -1;
	/**
	 * Time of the last message from the interface thread; 0 means no message yet, which keeps the
	 * reconnect check from firing.
	 */
	private long wigengroepLastMessageTime;
	private ScheduledExecutorService wilgenGroepReconnectExecutorService;
	/**
	 * Debounce state for sensorFlickered. isWaitingLow and isWaitingHigh mark an edge currently
	 * being held for delayForInputSensor, and the flickered flags record that the opposite edge
	 * came during that wait.
	 */
	private boolean isWaitingLow;
	private boolean flickeredLow;
	private boolean isWaitingHigh;
	private boolean flickeredHigh;
	/**
	 * Set by the debounce watcher thread just before it redelivers lastEvent, so sensorFlickered
	 * accepts that event without waiting again.
	 */
	private boolean forceEvent = false;
	/**
	 * lastEvent is the latest raw GPI change and lastEventOk the latest change that passed the
	 * debounce. The watcher thread compares the two to replay a final state that was swallowed as
	 * flicker.
	 */
	private ABSGPIChangeEvent lastEvent = new ABSGPIChangeEvent();
	private ABSGPIChangeEvent lastEventOk = new ABSGPIChangeEvent();
	private boolean threadSensorDelayStarted = false;
	/**
	 * True from a sensor start edge when valve outputs are configured. It is cleared at a stop
	 * edge with no tag read, or when PurgeThread finishes handling a stack; while it is true a new
	 * start edge does not restart the reader.
	 */
	private boolean sensorScanInProgress;
	private boolean hasUHFCompleteBundleOutscan;
	private boolean hasAutoStackCheckInterface;
	private int lastNoOfReadItems;
	/**
	 * Set on a sensor start edge and cleared by the first tag read. If it is still true at the
	 * stop edge no tag was seen, and the stop handler schedules the valves for an empty stack.
	 */
	private boolean sensorHigh;
	/**
	 * True while no server batch is kept open for confirmation. In confirm mode DisplayThread
	 * refreshes only while this is true, and PurgeThread parks only when it is true or confirm
	 * mode is off.
	 */
	private boolean batchDeleted = true;
	/**
	 * Each worker thread has a monitor and a wait flag. After each pass the thread waits on its
	 * monitor while the flag is true; other code clears the flag and calls notifyAll to wake it.
	 */
	private Object waitDisplayThreadMonitor = new Object();
	private AtomicBoolean waitDisplayThread = new AtomicBoolean(true);
	private Object waitPurgeThreadMonitor = new Object();
	private AtomicBoolean waitPurgeThread = new AtomicBoolean(true);
	private Object waitValidateThreadMonitor = new Object();
	private AtomicBoolean waitValidateThread = new AtomicBoolean(true);
	/**
	 * Validity computed by the latest refreshLabels; the interface timeout task answers green when
	 * it is true.
	 */
	private boolean lastStackValid;
	/**
	 * Trigger codes for OutputATrigger and OutputBTrigger, also written as the explanation in the
	 * properties file; PurgeThread and the sensor stop handlers map a stack result to an output
	 * through them.
	 */
	public static final int NOT_APPLICABLE = 0;
	public static final int STACK_CORRECT = 1;
	public static final int STACK_SIZE_DOES_NOT_MATCH_OR_HAS_REJECTED_REASON = 2;
	public static final int STACK_SIZE_DOES_NOT_MATCH = 3;
	public static final int HAS_REJECTED_REASON = 4;
	public static final int STACK_APPROVED = 0;
	public static final int STACK_REJECTED = 1;

	/**
	 * The persistence hooks of the base class stay empty and load returns null: this screen keeps
	 * its state in the server batch and the properties file rather than in a PersistentObject.
	 */
	protected void mapObjectToScreen(PersistentObject po) {

	}

	protected void mapScreenToObject(PersistentObject po) {

	}

	public PersistentObject load(long id) throws Exception {
		return null;
	}

	public void store() throws Exception {

	}

	public void create() {

	}

	public void remove() {

	}

	/**
	 * Order matters: the properties file is created with defaults if absent and then loaded, so
	 * that myJbInit, which builds the mode buttons from it, sees the settings.
	 */
	public JMultiReadStackCheck() {

		checkMultiReadStackCheckPropertiesFile();
		loadMultiReadStackCheckProperties();
		myJbInit();
	}

	/**
	 * Builds the labels, the grid and the confirm button used by myJbInit, and reads the module
	 * flags and timing settings. Failures in the server lookups are reported and leave the flags
	 * false or the debug level at 0.
	 */
	protected void myInitialize() {
		res = ABSResourceBundle.getBundle("MultiReadStackCheck_Res");
		try {
			hasUHFCompleteBundleOutscan = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "UHFCOMPLETEBUNDLEOUTSCAN");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		try {
			// The auto stack check interface is always on, so interface behaviour is decided only
			// by hasWilgengroepInterface.
			hasAutoStackCheckInterface = true;
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		// The grid maps a column index to a getter of MultiReadStackCheckStackContents and
		// rewrites the first "get" to "getComponent" for the long value, so getProductID becomes
		// getComponentProductID.
		stackContentsTable = new MultiReadStackCheckStackContentsTable() {
			public String getMethodNameForLongGetter(int columnIndex) {
				String methodName = MultiReadStackCheckStackContents.getMethodNamesAsList()[columnIndex];
				methodName = methodName.replaceFirst("get", "getComponent");
				return methodName;
			}
		};

		lblReaderStatus = new JLabel(res.getString("lblReaderStatus"));
		lblReaderStatus.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 33));
		lblReaderStatusValue = new JLabel(res.getString("OFF"));
		lblReaderStatusValue.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 33));
		lblTagsScanned = new JLabel(res.getString("lblTagsScanned"));
		lblTagsScanned.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 33));
		lblTagsScannedValue = new JLabel("0");
		lblTagsScannedValue.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 33));
		lblTagsScannedNotValidated = new JLabel(res.getString("lblTagsScannedNotValidated"));
		lblTagsScannedNotValidated.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 33));
		lblTagsScannedNotValidatedValue = new JLabel("0");
		lblTagsScannedNotValidatedValue.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 33));
		lblMissing = new JLabel(res.getString("lblMissing"));
		lblMissing.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 33));
		lblMissingValue = new JLabel("0");
		lblMissingValue.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 33));
		lblExceptions = new JLabel(res.getString("lblExceptions"));
		lblExceptions.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 33));
		lblExceptionsValue = new JLabel("0");
		lblExceptionsValue.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 33));
		lblMixedProducts = new JLabel(res.getString("lblMixedProducts"));
		lblMixedProducts.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 33));
		lblMixedProductsValue = new JLabel("0");
		lblMixedProductsValue.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 33));
		lblMixedCustomers = new JLabel(res.getString("lblMixedCustomers"));
		lblMixedCustomers.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 33));
		lblMixedCustomersValue = new JLabel("0");
		lblMixedCustomersValue.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 33));
		lblCheckStackQTY = new JLabel(res.getString("lblCheckStackQTY"));
		lblCheckStackQTY.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 22));
		lblReceivedMessageWInterface = new JLabel(res.getString("lblReceivedMessageWInterface"));
		lblReceivedMessageWInterface.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 22));
		lblReceivedMessageWInterface.setBorder(new EmptyBorder(0, 10, 0, 0));
		lblReceivedMessageWInterface.setVisible(false);
		lblReceivedMessageWInterfaceValue = new JLabel();
		lblReceivedMessageWInterfaceValue.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 22));
		lblReceivedMessageWInterfaceValue.setVisible(false);
		lblSentMessageWInterface = new JLabel(res.getString("lblSentMessageWInterface"));
		lblSentMessageWInterface.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 22));
		lblSentMessageWInterface.setVisible(false);
		lblSentMessageWInterfaceValue = new JLabel();
		lblSentMessageWInterfaceValue.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 22));
		lblSentMessageWInterfaceValue.setVisible(false);
		panelSentMessageWInterfaceValue = new JPanel();
		panelSentMessageWInterfaceValue.setOpaque(true);

		// Starts disabled; refreshLabels enables it only when the current stack is valid, and
		// confirmStack disables it again after a press.
		btnStackConfirmation = new JABSButton(res.getString("btnOk")) {
			{
				setDefaultCapable(true);
			};
		};
		btnStackConfirmation.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 33));
		btnStackConfirmation.setEnabled(false);
		btnStackConfirmation.setPreferredSize(new java.awt.Dimension(330, 50));
		btnStackConfirmation.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				confirmStack();
			}

		});
		// The workstation timing replaces the field defaults used by ValidateThread.
		ws = ABSSettings.getWorkstationSettings();
		minimumTimeStableTagCount = ws.getMinimumTimeStableTagCount();
		tagValidationInterval = ws.getTagValidationInterval();
		tagValidationMaxBatchSize = ws.getTagValidationMaxBatchSize();
		debugLevel = 0;
		try {
			debugLevel = ProxyAppServer.getInstance().getIntegerSettingValue("DEBUG_LEVEL");
		} catch (Exception e) {
			debugLevel = 0;
		}
	}

	/**
	 * Switches the OK signal. With a buzzer port from 1 to 4 and at least one reader, the port is
	 * set on each reader, and the wait on each returned GPO thread is capped at 100 ms so the
	 * caller is not held long. Otherwise the PC tone is stopped and, when enabling, restarted from
	 * the beginning.
	 */
	private void enableSoundOK(boolean enable) {
		if (outputPortNumberOkBuzzer > 0 && outputPortNumberOkBuzzer <= 4 && (idCodeFieldRFID != null || idCodeFieldTCP != null)) {
			try {
				ArrayList<Integer> GPOPorts = new ArrayList<>();
				GPOPorts.add(outputPortNumberOkBuzzer);
				Thread t;
				if (idCodeFieldRFID != null) {
					t = idCodeFieldRFID.setGPOState(GPOPorts, enable);
					t.join(100);
				}
				if (idCodeFieldTCP != null) {
					t = idCodeFieldTCP.setGPOState(GPOPorts, enable);
					t.join(100);
				}
			} catch (InterruptedException ie) {
				ExceptionHandler.handle(ie);
			}
		} else {
			if (enable) {
				toneSoundOk.stop();
				toneSoundOk.play();
			} else {
				toneSoundOk.stop();
			}
		}
	}

	/**
	 * Same as enableSoundOK, but for the error buzzer port and the error tone.
	 */
	private void enableSoundError(boolean enable) {
		if (outputPortNumberErrorBuzzer > 0 && outputPortNumberErrorBuzzer <= 4 && (idCodeFieldRFID != null || idCodeFieldTCP != null)) {
			try {
				ArrayList<Integer> GPOPorts = new ArrayList<>();
				GPOPorts.add(outputPortNumberErrorBuzzer);
				Thread t;
				if (idCodeFieldRFID != null) {
					t = idCodeFieldRFID.setGPOState(GPOPorts, enable);
					t.join(100);
				}
				if (idCodeFieldTCP != null) {
					t = idCodeFieldTCP.setGPOState(GPOPorts, enable);
					t.join(100);
				}
			} catch (InterruptedException ie) {
				ExceptionHandler.handle(ie);
			}
		} else {
			if (enable) {
				toneSoundError.stop();
				toneSoundError.play();
			} else {
				toneSoundError.stop();
			}
		}
	}

	/**
	 * Writes a default settings file only when none exists, so a file edited by hand is never
	 * overwritten here. The separator is added only if the config folder path lacks a trailing
	 * one, so "cfg" and "cfg/" both give "cfg/multireadstackcheck.properties" on a system using
	 * '/'.
	 */
	private void checkMultiReadStackCheckPropertiesFile() {
		String configFolderPath = ABSFolders.getInstance().getUserConfigFolder();
		File file = new File(configFolderPath + "" + (!configFolderPath.endsWith(String.valueOf(File.separatorChar)) ? File.separatorChar : "")
				+ "multireadstackcheck.properties");
		try {
			if (!file.exists()) {
				// Each group of keys becomes one section of the file with its header comment; the
				// LinkedHashMap keeps the sections in insertion order when
				// savePropertiesToFileWithComments writes them.
				LinkedHashMap<Properties, String> propertiesMap = new LinkedHashMap<Properties, String>();
				Properties multiReadStackCheckProperties = new OrderedProperties();
				multiReadStackCheckProperties.put("AllowNoStackSizeCheck", "Y");
				multiReadStackCheckProperties.put("AllowAutoStackSizeCheck", "Y");
				multiReadStackCheckProperties.put("AvailableStackSizes", "5,10,15,20,25");
				multiReadStackCheckProperties.put("DefaultStackSize", "Auto");
				multiReadStackCheckProperties.put("GridRefreshRateMilliseconds", "1500");
				propertiesMap.put(multiReadStackCheckProperties, "Multi Read Stack Check Properties \n" + new java.util.Date().toString());
				multiReadStackCheckProperties = new OrderedProperties();
				multiReadStackCheckProperties.put("RefreshUponRemovedItems", "Y");
				propertiesMap.put(multiReadStackCheckProperties,
						"RefreshUponRemovedItems defines if removed items from the stack are also removed from the screen");
				multiReadStackCheckProperties = new OrderedProperties();
				multiReadStackCheckProperties.put("NoStackTimeOutMilliseconds", "3000");
				propertiesMap.put(multiReadStackCheckProperties, "No Stack Time Out, should be less than the time between two stacks");
				multiReadStackCheckProperties = new OrderedProperties();
				multiReadStackCheckProperties.put("CreateBundles", "N");
				propertiesMap.put(multiReadStackCheckProperties,
						"Create bundles setting only relevant for module UHFCOMPLETEBUNDLEOUTSCAN. \n"
								+ "Only works when reader on/off  is controled by a sensor");
				multiReadStackCheckProperties = new OrderedProperties();
				// Outputs default to NOT_APPLICABLE, so no conveyor valve is driven until the file
				// is edited.
				multiReadStackCheckProperties.put("OutputATrigger", Integer.toString(NOT_APPLICABLE));

				StringBuilder sb = new StringBuilder();
				sb.append("Possible triggers options\n");
				sb.append(NOT_APPLICABLE).append("=Not applicable (output not controlled)\n");
				sb.append(STACK_CORRECT).append("=").append("Approved Stacks\n");
				sb.append(STACK_SIZE_DOES_NOT_MATCH_OR_HAS_REJECTED_REASON).append("=").append("Rejected stacks for any reason\n");
				sb.append(STACK_SIZE_DOES_NOT_MATCH).append("=").append("Rejected stacks because stack size not matching as only reason\n");
				sb.append(HAS_REJECTED_REASON).append("=").append("Rejected stacks for any reason but not stack size mismatch");
				propertiesMap.put(multiReadStackCheckProperties, sb.toString());
				multiReadStackCheckProperties = new OrderedProperties();
				multiReadStackCheckProperties.put("OutputAPortNumber", Integer.toString(1));
				propertiesMap.put(multiReadStackCheckProperties, "Valid portnumbers: 1,2,3,4");
				multiReadStackCheckProperties = new OrderedProperties();
				multiReadStackCheckProperties.put("OutputADelay", Integer.toString(0));
				propertiesMap.put(multiReadStackCheckProperties,
						"Define time delay in milliseconds after stack detection by sensor. " + "Time is related to conveyor speed");
				multiReadStackCheckProperties = new OrderedProperties();
				multiReadStackCheckProperties.put("OutputAPulseHighTime", Integer.toString(0));
				propertiesMap.put(multiReadStackCheckProperties,
						"Define for how many milliseconds the output pulse should remain high \n"
								+ "Value 0 means to leave output high until a next stack passes that requires this output to be low");
				multiReadStackCheckProperties = new OrderedProperties();
				multiReadStackCheckProperties.put("OutputBTrigger", Integer.toString(NOT_APPLICABLE));
				multiReadStackCheckProperties.put("OutputBPortNumber", Integer.toString(2));
				multiReadStackCheckProperties.put("OutputBDelay", Integer.toString(0));
				multiReadStackCheckProperties.put("OutputBPulseHighTime", Integer.toString(0));
				propertiesMap.put(multiReadStackCheckProperties, null);

				StringBuilder sb1 = new StringBuilder();
				sb1.append("Define if valid stack confirmation can come from GPIO signal and, if so, which port\n");
				sb1.append("Valid portnumbers: 1,2,3,4.  0 means 'not applicable'");
				propertiesMap.put(multiReadStackCheckProperties, sb1.toString());
				
				StringBuilder sb2 = new StringBuilder();
				sb2.append("Defines if buzzer that signals a valid stack is connected to a GPIO port and, if so, which port\n");
				sb2.append("Valid portnumbers: 1,2,3,4.  0 means no external buzzer, but PC speaker");
				propertiesMap.put(multiReadStackCheckProperties, sb2.toString());

				multiReadStackCheckProperties = new OrderedProperties();
				multiReadStackCheckProperties.put("WilgengroepInterface", "N");
				multiReadStackCheckProperties.put("WilgengroepHost", "127.0.0.1");
				multiReadStackCheckProperties.put("WilgengroepPort", "4444");
				multiReadStackCheckProperties.put("ConveyorIdentifier", "1");
				multiReadStackCheckProperties.put("ReadTagsTimeout", "15000");
				StringBuilder sb3 = new StringBuilder();
				sb3.append("Configuration for Wilgengroep Interface");
				
				propertiesMap.put(multiReadStackCheckProperties, sb3.toString());
				multiReadStackCheckProperties = new OrderedProperties();
				multiReadStackCheckProperties.put("JensenInterface", "N");
				multiReadStackCheckProperties.put("JensenHost", "127.0.0.1");
				multiReadStackCheckProperties.put("JensenPort", "4444");
				multiReadStackCheckProperties.put("JensenConveyorIdentifier", "1");
				multiReadStackCheckProperties.put("JensenReadTagsTimeout", "15000");
				StringBuilder sb4 = new StringBuilder();
				sb4.append("Configuration for Jensen Interface");
				
				propertiesMap.put(multiReadStackCheckProperties, sb4.toString());

				savePropertiesToFileWithComments(propertiesMap, file);
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

	}

	/**
	 * Reads the settings file into fields. Each absent key also gets its default put into the map,
	 * so actionDestroy writes a complete file. A NumberFormatException in any later key ends the
	 * method through the outer catch, leaving the remaining fields at their defaults and their
	 * keys unfilled.
	 */
	private void loadMultiReadStackCheckProperties() {
		FileInputStream inputStream = null;
		try {
			String configFolderPath = ABSFolders.getInstance().getUserConfigFolder();
			File file = new File(configFolderPath + "" + (!configFolderPath.endsWith(String.valueOf(File.separatorChar)) ? File.separatorChar : "")
					+ "multireadstackcheck.properties");
			if (file.exists()) {
				multiReadStackCheckProperties = new OrderedProperties();
				inputStream = new FileInputStream(file);
				multiReadStackCheckProperties.load(inputStream);
				// The eight output keys are parsed in one block. If one fails, those parsed before
				// it keep their values, the rest stay 0, and all eight are reset to "0" in the
				// map. For example, a bad OutputADelay keeps the parsed A trigger and port but
				// leaves the delays, pulses and B settings at 0.
				try {
					outputATrigger = Integer.parseInt(multiReadStackCheckProperties.get("OutputATrigger"));
					outputAPortNumber = Integer.parseInt(multiReadStackCheckProperties.get("OutputAPortNumber"));
					outputADelay = Integer.parseInt(multiReadStackCheckProperties.get("OutputADelay"));
					outputAPulseHighTime = Integer.parseInt(multiReadStackCheckProperties.get("OutputAPulseHighTime"));
					outputBTrigger = Integer.parseInt(multiReadStackCheckProperties.get("OutputBTrigger"));
					outputBPortNumber = Integer.parseInt(multiReadStackCheckProperties.get("OutputBPortNumber"));
					outputBDelay = Integer.parseInt(multiReadStackCheckProperties.get("OutputBDelay"));
					outputBPulseHighTime = Integer.parseInt(multiReadStackCheckProperties.get("OutputBPulseHighTime"));
				} catch (Exception e) {
					multiReadStackCheckProperties.put("OutputATrigger", "0");
					multiReadStackCheckProperties.put("OutputAPortNumber", "0");
					multiReadStackCheckProperties.put("OutputADelay", "0");
					multiReadStackCheckProperties.put("OutputAPulseHighTime", "0");
					multiReadStackCheckProperties.put("OutputBTrigger", "0");
					multiReadStackCheckProperties.put("OutputBPortNumber", "0");
					multiReadStackCheckProperties.put("OutputBDelay", "0");
					multiReadStackCheckProperties.put("OutputBPulseHighTime", "0");

				}
				// Y/N flags are trimmed and compared case-insensitively; any value other than Y
				// counts as N.
				if (multiReadStackCheckProperties.get("CreateBundles") != null) {
					createBundels = multiReadStackCheckProperties.get("CreateBundles").trim().equalsIgnoreCase("Y");
				} else {
					createBundels = false;
					multiReadStackCheckProperties.put("CreateBundles", "N");
				}
				if (multiReadStackCheckProperties.get("RefreshUponRemovedItems") != null) {
					refreshUponRemovedItems = multiReadStackCheckProperties.get("RefreshUponRemovedItems").trim().equalsIgnoreCase("Y");
				} else {
					refreshUponRemovedItems = true;
					multiReadStackCheckProperties.put("RefreshUponRemovedItems", "Y");
				}
				if (multiReadStackCheckProperties.get("InputConfirmPortNumber") != null) {
					inputConfirmPortNumber = Integer.parseInt(multiReadStackCheckProperties.get("InputConfirmPortNumber").trim());
				} else {
					inputConfirmPortNumber = 0;
					multiReadStackCheckProperties.put("InputConfirmPortNumber", "0");
				}
				if (multiReadStackCheckProperties.get("OutputPortNumberOkBuzzer") != null) {
					outputPortNumberOkBuzzer = Integer.parseInt(multiReadStackCheckProperties.get("OutputPortNumberOkBuzzer").trim());
				} else {
					outputPortNumberOkBuzzer = 0;
					multiReadStackCheckProperties.put("OutputPortNumberOkBuzzer", "0");
				}
				if (multiReadStackCheckProperties.get("ConfirmValidStacksYN") != null) {
					confirmValidStacks = multiReadStackCheckProperties.get("ConfirmValidStacksYN").trim().equalsIgnoreCase("Y");
				} else {
					multiReadStackCheckProperties.put("ConfirmValidStacksYN", "N");
				}
				if (multiReadStackCheckProperties.get("AllowConfirmIncompleteStacksYN") != null) {
					allowConfirmIncompleteStacks = multiReadStackCheckProperties.get("AllowConfirmIncompleteStacksYN").trim().equalsIgnoreCase("Y");
				} else {
					multiReadStackCheckProperties.put("AllowConfirmIncompleteStacksYN", "N");
				}
				if (multiReadStackCheckProperties.get("OutputPortNumberErrorBuzzer") != null) {
					outputPortNumberErrorBuzzer = Integer.parseInt(multiReadStackCheckProperties.get("OutputPortNumberErrorBuzzer").trim());
				} else {
					multiReadStackCheckProperties.put("OutputPortNumberErrorBuzzer", "0");
				}
				if (multiReadStackCheckProperties.get("DelayForInputSensor") != null) {
					delayForInputSensor = Integer.parseInt(multiReadStackCheckProperties.get("DelayForInputSensor").trim());
				} else {
					multiReadStackCheckProperties.put("DelayForInputSensor", "0");
				}
				if (multiReadStackCheckProperties.get("WilgengroepInterface") != null) {
					hasWilgengroepInterface = multiReadStackCheckProperties.get("WilgengroepInterface").trim().equalsIgnoreCase("Y");
				} else {
					multiReadStackCheckProperties.put("WilgengroepInterface", "N");
				}
				if (multiReadStackCheckProperties.get("WilgengroepHost") != null) {
					wilgengroepHost = multiReadStackCheckProperties.get("WilgengroepHost").trim();
				} else {
					multiReadStackCheckProperties.put("WilgengroepHost", "127.0.0.1");
				}
				if (multiReadStackCheckProperties.get("WilgengroepPort") != null) {
					wilgengroepPort = Integer.parseInt(multiReadStackCheckProperties.get("WilgengroepPort").trim());
				} else {
					multiReadStackCheckProperties.put("WilgengroepPort", "4444");
				}
				if (multiReadStackCheckProperties.get("ConveyorIdentifier") != null) {
					conveyorIdentifier = Integer.parseInt(multiReadStackCheckProperties.get("ConveyorIdentifier").trim());
				} else {
					multiReadStackCheckProperties.put("ConveyorIdentifier", "1");
				}
				if (multiReadStackCheckProperties.get("ReadTagsTimeout") != null) {
					readTagsTimeoutForWInterface = Integer.parseInt(multiReadStackCheckProperties.get("ReadTagsTimeout").trim());
				} else {
					multiReadStackCheckProperties.put("ReadTagsTimeout", "15000");
				}
				
				// JensenInterface Y also switches hasWilgengroepInterface on, and the Jensen*
				// host, port, conveyor id and timeout below then replace the values read above.
				// With N those keys are only checked for presence.
				if (multiReadStackCheckProperties.get("JensenInterface") != null) {
					hasJensenInterface = multiReadStackCheckProperties.get("JensenInterface").trim().equalsIgnoreCase("Y");
					if (hasJensenInterface) {
						hasWilgengroepInterface = hasJensenInterface;
					}
				} else {
					multiReadStackCheckProperties.put("JensenInterface", "N");
				}
				if (multiReadStackCheckProperties.get("JensenHost") != null) {
					if (hasJensenInterface) {
						wilgengroepHost = multiReadStackCheckProperties.get("JensenHost").trim();
					}
				} else {
					multiReadStackCheckProperties.put("JensenHost", "127.0.0.1");
				}
				if (multiReadStackCheckProperties.get("JensenPort") != null) {
					if (hasJensenInterface) {
						wilgengroepPort = Integer.parseInt(multiReadStackCheckProperties.get("JensenPort").trim());
					}
				} else {
					multiReadStackCheckProperties.put("JensenPort", "4444");
				}
				if (multiReadStackCheckProperties.get("JensenConveyorIdentifier") != null) {
					if (hasJensenInterface) {
						conveyorIdentifier = Integer.parseInt(multiReadStackCheckProperties.get("JensenConveyorIdentifier").trim());
					}
				} else {
					multiReadStackCheckProperties.put("JensenConveyorIdentifier", "1");
				}
				if (multiReadStackCheckProperties.get("JensenReadTagsTimeout") != null) {
					if (hasJensenInterface) {
						readTagsTimeoutForWInterface = Integer.parseInt(multiReadStackCheckProperties.get("JensenReadTagsTimeout").trim());
					}
				} else {
					multiReadStackCheckProperties.put("JensenReadTagsTimeout", "5000");
				}
			}
		} catch (FileNotFoundException fnfe) {
			ExceptionHandler.handle(fnfe);
		} catch (IOException ie) {
			ExceptionHandler.handle(ie);
		} catch (NumberFormatException nfe) {
			ExceptionHandler.handle(nfe);
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException iox) {
				ExceptionHandler.handle(iox);
			}
		}
	}

	/**
	 * Builds the mode buttons in the order No, Auto, then one button per stack size, selects the
	 * configured default by clicking it, and reads the refresh and timeout periods. Each button's
	 * listener highlights itself, clears the others and sets the mode fields that PurgeThread and
	 * DisplayThread read.
	 */
	private void buildButtonsFromProperties() {
		if (multiReadStackCheckProperties != null) {
			numberButtons = new ArrayList<>();
			String propertyStr = multiReadStackCheckProperties.get("AllowAutoStackSizeCheck");
			if (propertyStr != null) {
				allowAutoStackSizeCheck = propertyStr.equalsIgnoreCase("Y");
			}
			propertyStr = multiReadStackCheckProperties.get("AllowNoStackSizeCheck");
			if (propertyStr != null) {
				allowNOStackSizeCheck = propertyStr.equalsIgnoreCase("Y");
			}
			if (allowNOStackSizeCheck) {
				btnNo = new JABSButton();
				btnNo.setFont(new Font("Arial", Font.PLAIN, 22));
				btnNo.setText(res.getString("btnNo"));
				btnNo.setBorderPainted(true);
				btnNo.setPreferredSize(new java.awt.Dimension(70, 50));
				btnNo.setBorder(BorderFactory.createRaisedBevelBorder());
				btnNo.setContentAreaFilled(false);
				btnNo.setOpaque(true);
				btnNo.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						btnNo.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
						for (JButton btn : numberButtons) {
							if (btn != btnNo)
								btn.setBackground(readerScanInfoPanelSavColor);
						}
						// No mode: no size check and no expected count, so the Missing line is
						// hidden.
						currentStackCheckMode = 1;
						currentStackCheckNumberValue = 0;
						auto = OPTION_NO;
						expectedNumberOfTags = 0;
						if (lineMissingPanel != null) {
							lineMissingPanel.setVisible(false);
						}
					}
				});
				numberButtons.add(btnNo);
			}
			if (allowAutoStackSizeCheck) {
				btnAuto = new JABSButton();
				btnAuto.setFont(new Font("Arial", Font.PLAIN, 22));
				btnAuto.setText(res.getString("btnAuto"));
				btnAuto.setBorderPainted(true);
				btnAuto.setPreferredSize(new java.awt.Dimension(70, 50));
				btnAuto.setBorder(BorderFactory.createRaisedBevelBorder());
				btnAuto.setContentAreaFilled(false);
				btnAuto.setOpaque(true);
				btnAuto.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						btnAuto.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
						for (JButton btn : numberButtons) {
							if (btn != btnAuto)
								btn.setBackground(readerScanInfoPanelSavColor);
						}
						// Auto mode: the expected count is taken later from the items themselves
						// or from an interface request.
						currentStackCheckMode = 2;
						currentStackCheckNumberValue = 0;
						auto = OPTION_AUTO;
						expectedNumberOfTags = 0;
						if (lineMissingPanel != null) {
							lineMissingPanel.setVisible(false);
						}
					}
				});
				numberButtons.add(btnAuto);
			}
			// AvailableStackSizes is split on commas and parsed as integers; zero or unparsable
			// entries make no button. "5,10,15" gives buttons 5, 10 and 15, while "5, 10" gives
			// only 5 because " 10" fails to parse. At most ten size buttons are made.
			String buttonsValues = multiReadStackCheckProperties.get("AvailableStackSizes");
			if (buttonsValues != null && buttonsValues.length() > 0) {
				String[] availableSizes = buttonsValues.split(",");
				// at most this many stack size buttons are created
				int maximumNumberOfButtons = 10;
				int buttonsCounter = 0;

				for (String size : availableSizes) {
					int stackSize = 0;
					try {
						stackSize = Integer.parseInt(size);
					} catch (NumberFormatException nfe) {
						stackSize = 0;
					}
					if (stackSize == 0) {
						expectedNumberOfTags = 0;
					} else {
						final int finalValue = stackSize;
						final JButton button = new JButton(size);
						button.setFont(new Font("Arial", Font.PLAIN, 22));
						button.setBorderPainted(true);
						button.setPreferredSize(new java.awt.Dimension(70, 50));
						button.setBorder(BorderFactory.createRaisedBevelBorder());
						button.setContentAreaFilled(false);
						button.setOpaque(true);
						button.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								button.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
								for (JButton btn : numberButtons) {
									if (btn != button)
										btn.setBackground(readerScanInfoPanelSavColor);
								}
								// Fixed size: the value is both the required count and the
								// expected count; auto is not touched.
								currentStackCheckMode = 3;
								currentStackCheckNumberValue = finalValue;
								expectedNumberOfTags = finalValue;
							}
						});
						numberButtons.add(button);
						buttonsCounter = buttonsCounter + 1;
						if (buttonsCounter >= maximumNumberOfButtons)
							break;
					}
				}
			}
			// The default is matched case-insensitively against button text, so a size such as
			// "10" matches its button, while "Auto" and "No" match only when the resource texts
			// read the same. If several buttons match, each is clicked and the last wins; with no
			// match the first button is clicked.
			String defaultStackSize = "Auto";
			propertyStr = multiReadStackCheckProperties.get("DefaultStackSize");
			if (propertyStr != null) {
				defaultStackSize = propertyStr;
			}
			boolean selectedSomething = false;
			for (JButton button : numberButtons) {
				if (button.getText() != null && button.getText().equalsIgnoreCase(defaultStackSize)) {
					button.doClick();
					selectedSomething = true;
				}
			}
			if (!selectedSomething && numberButtons != null && numberButtons.size() > 0) {
				numberButtons.get(0).doClick();
			}
			// An unparsable value falls back to the built-in period; an absent key keeps the
			// current field value.
			propertyStr = multiReadStackCheckProperties.get("GridRefreshRateMilliseconds");
			if (propertyStr != null) {
				try {
					gridRefreshRateMilliseconds = Long.parseLong(propertyStr);
				} catch (NumberFormatException nfe) {
					gridRefreshRateMilliseconds = 1500;
				}
			}
			propertyStr = multiReadStackCheckProperties.get("NoStackTimeOutMilliseconds");
			if (propertyStr != null) {
				try {
					noStackTimeOutMilliseconds = Long.parseLong(propertyStr);
				} catch (NumberFormatException nfe) {
					noStackTimeOutMilliseconds = 3000;
				}
			}
		}
	}

	/**
	 * Overwrites the file with each group in map order, using Properties.store with the group's
	 * comment; a null comment writes no comment line. Flushing after each group keeps the sections
	 * in order, and try-with-resources closes both writers even on failure.
	 */
	private void savePropertiesToFileWithComments(LinkedHashMap<Properties, String> properties, File file) throws Exception {
		try (FileWriter writer = new FileWriter(file); PrintWriter prWriter = new PrintWriter(writer)){
			Set<Properties> propertiesSet = properties.keySet();
			for (Properties p : propertiesSet) {
				p.store(prWriter, properties.get(p));
				prWriter.flush();
			}
		}
	}

	/**
	 * Decides which readers to open. The RFID reader needs the UHFREADER plant module and UHF
	 * reader configuration 1; the TCP reader needs a positive port, a non-blank IP address and
	 * socket protocol 7. Both may be opened at once, and each starts its own set of worker
	 * threads.
	 */
	protected void initializeIDCodeField() {
		hasUHFREADER = false;
		hasRfidConnection = false;
		hasTCPConnection = false;
		
		try {
			String pCode = ABSSettings.getCurrentBusinessUnit().getPlant().getCode();
			hasUHFREADER = ProxyAppServer.getInstance().hasModule(pCode, "UHFREADER");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		// The start/stop mode and sensor ports come from this reader configuration; without one
		// they stay 0.
		readerUHF = ABSSettings.getUhfReaderConfiguration(1);
		hasRfidConnection = hasUHFREADER && readerUHF != null;
		if (readerUHF != null) {
			readerStatStopControl = readerUHF.getUhfReaderConfiguration().getReaderStartStopControl();
			sensorConfiguration = readerUHF.getUhfReaderConfiguration().getSensorConfiguration();
		}
		Workstation ws = ABSSettings.getWorkstationSettings();
		if (ws.getPortNumber() > 0 && ws.getIPAddress() != null && ws.getIPAddress().trim().length() > 0) {
			hasTCPConnection = true;
		}
		if (hasRfidConnection) {
			initializeIDCodeFieldRFID();
		}
		if (hasTCPConnection && ws.getSocketProtocol() == 7) {
			initializeIDCodeFieldTCP(ws);
		}
	}

	/**
	 * Without a sensor, the worker threads start parked and are woken by the first scan. With a
	 * sensor, the port 1 callback starts TCP reading on a high edge and stops it on a low edge.
	 */
	private void initializeIDCodeFieldTCP(Workstation ws) {
		if (!ws.getHfReaderConfiguration().isSensor()) {
			waitDisplayThread.set(true);
			waitValidateThread.set(true);
			waitPurgeThread.set(true);
		}
		idCodeFieldTCP = new JIDCodeField(true, false) {

			public void callbackStateGPIChanged(int port, boolean state) {
				// High edge on port 1: start reading once per stack, clear the reader's
				// validate-ready state and wake the display and validate threads.
				if (port == 1 && state) {
					if (idCodeFieldTCP != null && !antennaAlreadyStarted) {
						sensorHigh = true;
						if (!sensorScanInProgress) {
							idCodeFieldTCP.startReadingTCPIP();
							if (conveyorBeltController != null) {
								sensorScanInProgress = true;
							}
							idCodeFieldTCP.setValidateReady(false);
							synchronized (waitDisplayThreadMonitor) {
								waitDisplayThread.set(false);
								waitDisplayThreadMonitor.notifyAll();
							}
							synchronized (waitValidateThreadMonitor) {
								waitValidateThread.set(false);
								waitValidateThreadMonitor.notifyAll();
							}
							antennaAlreadyStarted = true;
						}
					}
					lblReaderStatusValue.setText(JMultiReadStackCheck.this.res.getString("ON"));
				}
				// A low edge on port 1 ends the stack. If no tag was read since the start edge,
				// the empty stack counts as a size mismatch: valve A is scheduled when its trigger
				// covers a size mismatch, otherwise A is set low and valve B is tried the same
				// way. The validate and purge wait flags are set, so both threads park after their
				// next pass.
				if (port == 1 && !state && idCodeFieldTCP != null) {
					idCodeFieldTCP.stopReadingTCPIP();
					if (sensorHigh && conveyorBeltController != null) {
						sensorScanInProgress = false;
						if (outputATrigger == STACK_SIZE_DOES_NOT_MATCH || outputATrigger == STACK_SIZE_DOES_NOT_MATCH_OR_HAS_REJECTED_REASON) {
							synchronized (waitValidateThreadMonitor) {
								waitValidateThread.set(true);
								waitValidateThreadMonitor.notifyAll();
							}
							synchronized (waitPurgeThreadMonitor) {
								waitPurgeThread.set(true);
								waitPurgeThreadMonitor.notifyAll();
							}
							// Valve changes are queued with an absolute time. With OutputADelay
							// 500 and OutputAPulseHighTime 200, the valve opens 500 ms from now
							// and closes at 700 ms; a pulse time of 0 leaves it open.
							conveyorBeltController.addItemToValve1(true, System.currentTimeMillis() + outputADelay);
							if (outputAPulseHighTime != 0) {
								conveyorBeltController.addItemToValve1(false, System.currentTimeMillis() + outputADelay + outputAPulseHighTime);
							}
						} else {
							conveyorBeltController.addItemToValve1(false, System.currentTimeMillis() + outputADelay);
							if (outputBTrigger == STACK_SIZE_DOES_NOT_MATCH || outputBTrigger == STACK_SIZE_DOES_NOT_MATCH_OR_HAS_REJECTED_REASON) {
								synchronized (waitValidateThreadMonitor) {
									waitValidateThread.set(true);
									waitValidateThreadMonitor.notifyAll();
								}
								synchronized (waitPurgeThreadMonitor) {
									waitPurgeThread.set(true);
									waitPurgeThreadMonitor.notifyAll();
								}
								conveyorBeltController.addItemToValve2(true, System.currentTimeMillis() + outputBDelay);
								if (outputBPulseHighTime != 0) {
									conveyorBeltController.addItemToValve2(false,
											System.currentTimeMillis() + outputBDelay + outputBPulseHighTime);
								}
							}
						}
					}
					antennaAlreadyStarted = false;
					lblReaderStatusValue.setText(JMultiReadStackCheck.this.res.getString("OFF"));
					if (lineMissingPanel != null) {
						lineMissingPanel.setVisible(false);
					}
				}
				// A high edge on the confirm input port confirms the stack only in bundle
				// confirmation mode and only while validated items exist. If the stack is not
				// valid, the error buzzer sounds around a modal message instead.
				if (confirmValidStacks && hasUHFCompleteBundleOutscan && createBundels && inputConfirmPortNumber == port && state
						&& validatedList != null && validatedList.size() > 0) {
					if (btnStackConfirmation.isEnabled()) {
						confirmStack();
					} else {
						enableSoundError(true);
						JABSOptionPanel.showMessageDialogModal(null, JMultiReadStackCheck.this.getParentFrame(), res.getString("msgStackNotValid"), res.getString("Error"),
								JOptionPane.OK_OPTION);
						enableSoundError(false);
					}
					enableSoundOK(confirmStackCheck);
				}
			}

			// The extra argument to openTCPPort is true only when the HF reader configuration has
			// no sensor.
			public void openTCPPort(String ipAddress, int portNumber) throws Exception {
				openTCPPort(ipAddress, portNumber, !ws.getHfReaderConfiguration().isSensor());
			}

		};
		// Tags are reported again on every read, so scanRFIDPerformed can refresh the timestamps
		// of tags that stay in the field.
		idCodeFieldTCP.setResendSameTags(true);
		try {
			idCodeFieldTCP.openComPorts();
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		idCodeFieldTCP.setUniqueIdConfigurations(allConfigurations);
		idCodeFieldTCP.addScanListener(this);

		startReadingAndThreads(true);
	}

	/**
	 * Debounces sensor inputs and returns true when an edge must be ignored. An edge is held by
	 * sleeping delayForInputSensor on the calling thread; if the opposite edge arrives during that
	 * wait, both are dropped. With a delay of 200, a high at 0 ms and a low at 50 ms are both
	 * ignored, so a 50 ms blip changes nothing. A watcher thread replays the latest raw state when
	 * it still differs from the last accepted one after the delay.
	 */
	private boolean sensorFlickered(int port, boolean state) {
		if (delayForInputSensor > 0) {
			if (!threadSensorDelayStarted) {
				threadSensorDelayStarted = true;
				// The watcher polls every 100 ms until stopReadingAndThreads clears
				// threadSensorDelayStarted, and it replays through the RFID reader field only.
				Thread t = new Thread(new Runnable() {

					public void run() {
						while (threadSensorDelayStarted) {
							long timeElapsedFromLastEvent = System.currentTimeMillis() - lastEvent.getTime();
							try {
								if (timeElapsedFromLastEvent > delayForInputSensor && !lastEvent.isState() && lastEventOk.isState()) {
									forceEvent = true;
									idCodeFieldRFID.stateGPIChanged(lastEvent);
								}
								if (timeElapsedFromLastEvent > delayForInputSensor && lastEvent.isState() && !lastEventOk.isState()) {
									forceEvent = true;
									idCodeFieldRFID.stateGPIChanged(lastEvent);
								}
								Thread.sleep(100);
							} catch (InterruptedException ex) {
								ex.printStackTrace();
							}
						}
					}

				});
				t.start();
			}
			lastEvent.setPort(port);
			lastEvent.setState(state);
			lastEvent.setTime(System.currentTimeMillis());
			// A replayed event skips the hold and is accepted at once.
			if (!forceEvent) {
				// a state change is only accepted when it does not flip back
				// within delayForInputSensor milliseconds
				if (isWaitingLow && state) {
					flickeredLow = true;
					return true;
				}
				if (isWaitingHigh && !state) {
					flickeredHigh = true;
					return true;
				}
				// A second edge of the same kind while one is already held is dropped, so only the
				// first edge waits out the window.
				if (!state) {
					try {
						if (isWaitingLow) {
							return true;
						}
						isWaitingLow = true;
						Thread.sleep(delayForInputSensor);
						isWaitingLow = false;
						if (flickeredLow) {
							flickeredLow = false;
							return true;
						}
					} catch (InterruptedException e1) {
					}
				} else {
					try {
						if (isWaitingHigh) {
							return true;
						}
						isWaitingHigh = true;
						Thread.sleep(delayForInputSensor);
						isWaitingHigh = false;
						if (flickeredHigh) {
							flickeredHigh = false;
							return true;
						}
					} catch (InterruptedException e1) {
					}
				}
			}
			// Records the accepted edge so the watcher can detect a later swallowed change.
			forceEvent = false;
			lastEventOk.setPort(port);
			lastEventOk.setState(state);
			lastEventOk.setTime(System.currentTimeMillis());
		}
		return false;
	}

	/**
	 * In modes 0 and 1 the reader runs continuously, and the worker threads start parked until
	 * scans wake them. In mode 2 the GPI callback starts the ROSpec on the configured start port
	 * and stops it on the stop port, with the same empty-stack valve handling as the TCP reader.
	 */
	private void initializeIDCodeFieldRFID() {
		if ((readerStatStopControl == 0) || (readerStatStopControl == 1)) {
			waitDisplayThread.set(true);
			waitValidateThread.set(true);
			waitPurgeThread.set(true);
		}
		idCodeFieldRFID = new JIDCodeField(false, true) {

			public void callbackStateGPIChanged(int port, boolean state) {
				// Sensor flicker is dropped before any start, stop or confirm handling.
				if (sensorFlickered(port, state)) {
					return;
				}
				// With sensor configuration 3, port 1 is both the start and the stop port: its
				// high edge starts reading and its low edge stops it.
				if (readerStatStopControl == 2 && (sensorConfiguration == 1 && port == 1 || sensorConfiguration == 2 && port == 2
						|| sensorConfiguration == 3 && port == 1)) {
					if (state) {
						if (idCodeFieldRFID != null && !antennaAlreadyStarted) {
							sensorHigh = true;
							if (!sensorScanInProgress) {
								idCodeFieldRFID.enableAndStartROSpec();
								if (conveyorBeltController != null) {
									sensorScanInProgress = true;
								}
								idCodeFieldRFID.setValidateReady(false);
								synchronized (waitDisplayThreadMonitor) {
									waitDisplayThread.set(false);
									waitDisplayThreadMonitor.notifyAll();
								}
								synchronized (waitValidateThreadMonitor) {
									waitValidateThread.set(false);
									waitValidateThreadMonitor.notifyAll();
								}
								antennaAlreadyStarted = true;
							}
						}
						lblReaderStatusValue.setText(JMultiReadStackCheck.this.res.getString("ON"));
					}
				}
				if (readerStatStopControl == 2 && (sensorConfiguration == 1 && port == 2 || sensorConfiguration == 2 && port == 1
						|| sensorConfiguration == 3 && port == 1)) {
					if (!state && idCodeFieldRFID != null) {

						// The stop edge always disables the ROSpec; valves are scheduled here only
						// when no tag was read while the sensor was high.
						idCodeFieldRFID.disableAndStopROSpec();
						if (sensorHigh && conveyorBeltController != null) {
							sensorScanInProgress = false;
							if (outputATrigger == STACK_SIZE_DOES_NOT_MATCH || outputATrigger == STACK_SIZE_DOES_NOT_MATCH_OR_HAS_REJECTED_REASON) {
								synchronized (waitValidateThreadMonitor) {
									waitValidateThread.set(true);
									waitValidateThreadMonitor.notifyAll();
								}
								synchronized (waitPurgeThreadMonitor) {
									waitPurgeThread.set(true);
									waitPurgeThreadMonitor.notifyAll();
								}
								conveyorBeltController.addItemToValve1(true, System.currentTimeMillis() + outputADelay);
								if (outputAPulseHighTime != 0) {
									conveyorBeltController.addItemToValve1(false, System.currentTimeMillis() + outputADelay + outputAPulseHighTime);
								}
							} else {
								conveyorBeltController.addItemToValve1(false, System.currentTimeMillis() + outputADelay);
								if (outputBTrigger == STACK_SIZE_DOES_NOT_MATCH || outputBTrigger == STACK_SIZE_DOES_NOT_MATCH_OR_HAS_REJECTED_REASON) {
									synchronized (waitValidateThreadMonitor) {
										waitValidateThread.set(true);
										waitValidateThreadMonitor.notifyAll();
									}
									synchronized (waitPurgeThreadMonitor) {
										waitPurgeThread.set(true);
										waitPurgeThreadMonitor.notifyAll();
									}
									conveyorBeltController.addItemToValve2(true, System.currentTimeMillis() + outputBDelay);
									if (outputBPulseHighTime != 0) {
										conveyorBeltController.addItemToValve2(false, System.currentTimeMillis() + outputBDelay + outputBPulseHighTime);
									}
								}
							}
						}
						antennaAlreadyStarted = false;
						lblReaderStatusValue.setText(JMultiReadStackCheck.this.res.getString("OFF"));
						if (lineMissingPanel != null) {
							lineMissingPanel.setVisible(false);
						}
					}
				}
				if (confirmValidStacks && hasUHFCompleteBundleOutscan && createBundels && inputConfirmPortNumber == port && state
						&& validatedList != null && validatedList.size() > 0) {
					if (btnStackConfirmation.isEnabled()) {
						confirmStack();
					} else {
						enableSoundError(true);
						JABSOptionPanel.showMessageDialogModal(null, JMultiReadStackCheck.this.getParentFrame(), res.getString("msgStackNotValid"), res.getString("Error"),
								JOptionPane.OK_OPTION);
						enableSoundError(false);
					}
					enableSoundOK(confirmStackCheck);
				}
			};

			// Only sensor-controlled readers (mode 2) wait for a GPI edge before reading.
			protected boolean autoStartReadingAfterOpen() {
				return (readerStatStopControl != 2);
			};
		};
		// Low duty cycle is used when the workstation multi-read operation mode is 1.
		idCodeFieldRFID.setEnableLowDutyCycle(ABSSettings.getWorkstationSettings().getMultiReadOperationMode() == 1);
		idCodeFieldRFID.setResendSameTags(true);
		try {
			idCodeFieldRFID.openRFID(readerUHF);
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		idCodeFieldRFID.setUniqueIdConfigurations(allConfigurations);
		idCodeFieldRFID.addScanRFIDListener(this);

		startReadingAndThreads(true);
		
		// With the external interface, one scheduler sends timeout answers and another checks
		// every 20 seconds, starting after 1 second, whether the connection went silent and must
		// be reopened.
		if (hasAutoStackCheckInterface  && hasWilgengroepInterface) {
			sendWMessageExecutorService = Executors.newScheduledThreadPool(1);
			wilgenGroepReconnectExecutorService = Executors.newScheduledThreadPool(1);
			startReadingWilgengroepInterface();
			wilgenGroepReconnectExecutorService.scheduleAtFixedRate(this::checkIfNeededToReconnectToWilgenGroepAndReconnectIfNeeded, 1000, 20000, TimeUnit.MILLISECONDS);
		}
	}

	private void startReadingWilgengroepInterface() {
		wInterfaceThread = new WilgengroepInterfaceThread(this, wilgengroepHost, wilgengroepPort);
		wInterfaceThread.start();
	}

	/**
	 * Marks the stack as confirmed and wakes PurgeThread, which treats the confirmation as a
	 * reason to grade immediately and resets the flag after bundle processing.
	 */
	private void confirmStack() {
		confirmStackCheck = true;
		btnStackConfirmation.setEnabled(false);
		synchronized (waitPurgeThreadMonitor) {
			waitPurgeThread.set(false);
			waitPurgeThreadMonitor.notifyAll();
		}
	}

	/**
	 * Starts the worker threads in a fixed order: ValidateThread first, polling every 10 ms until
	 * it is parked in WAITING, then DisplayThread and PurgeThread, the latter flagged to park.
	 * Valve threads are created for each configured output on each open reader. Failures are only
	 * logged.
	 */
	private void startReadingAndThreads(boolean openPort) {
		try {
			if ((readerStatStopControl == 0) || (readerStatStopControl == 1)) {
				lblReaderStatusValue.setText(res.getString("ON"));
			}
			validateThread = new ValidateThread(validationPipe);
			validateThread.start();
			while (validateThread.getState() != Thread.State.WAITING) {
				Thread.sleep(10);
			}
			displayThread = new DisplayThread(stackContentsTable);
			displayThread.start();
			purgeThread = new PurgeThread(stackContentsTable);
			purgeThread.start();
			setPurgeThreadWait();
			if (outputATrigger > 0 || outputBTrigger > 0) {
				conveyorBeltController = new ConveyorBeltController();
				if (outputATrigger > 0) {
					if (idCodeFieldRFID != null) {
						conveyorBeltController.createAndStartValveThread(1, idCodeFieldRFID, outputAPortNumber);
					}
					if (idCodeFieldTCP != null) {
						conveyorBeltController.createAndStartValveThread(1, idCodeFieldTCP, outputAPortNumber);
					}
				}
				if (outputBTrigger > 0) {
					if (idCodeFieldRFID != null) {
						conveyorBeltController.createAndStartValveThread(2, idCodeFieldRFID, outputBPortNumber);
					}
					if (idCodeFieldTCP != null) {
						conveyorBeltController.createAndStartValveThread(2, idCodeFieldTCP, outputBPortNumber);
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
	}

	/**
	 * Only sets the flag, without notifying, so a running PurgeThread parks after finishing its
	 * current pass.
	 */
	public void setPurgeThreadWait() {
		if (purgeThread != null) {
			synchronized (waitPurgeThreadMonitor) {
				waitPurgeThread.set(true);
			}
		}
	}

	protected void jbInit() {

	}

	/**
	 * Lays out the screen: the grid in the centre, a seven-row status column with the interface
	 * message labels on the east, and the stack-size buttons on the south.
	 * readerScanInfoPanelSavColor is taken from a fresh panel before buildButtonsFromProperties
	 * clicks the default button, because that click uses it to reset the other buttons'
	 * backgrounds.
	 */
	protected void myJbInit() {
		myInitialize();
		JPanel eastPanel = new JPanel(new java.awt.BorderLayout(20, 0));
		JPanel line1 = new JPanel(new BorderLayout());
		readerScanInfoPanelSavColor = line1.getBackground();
		line1.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));

		line1.setPreferredSize(new java.awt.Dimension(330, 50));
		line1.add(lblReaderStatus, BorderLayout.WEST);
		line1.add(lblReaderStatusValue, BorderLayout.EAST);

		JPanel line21 = new JPanel(new BorderLayout());
		line21.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		line21.setPreferredSize(new java.awt.Dimension(330, 50));
		line21.add(lblTagsScannedNotValidated, BorderLayout.WEST);
		line21.add(lblTagsScannedNotValidatedValue, BorderLayout.EAST);

		JPanel line2 = new JPanel(new BorderLayout());
		line2.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		line2.setPreferredSize(new java.awt.Dimension(330, 50));
		line2.add(lblTagsScanned, BorderLayout.WEST);
		line2.add(lblTagsScannedValue, BorderLayout.EAST);

		lineMissingPanel = new JPanel(new BorderLayout());
		lineMissingPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		lineMissingPanel.setPreferredSize(new java.awt.Dimension(330, 50));
		lineMissingPanel.add(lblMissing, BorderLayout.WEST);
		lineMissingPanel.add(lblMissingValue, BorderLayout.EAST);

		lineMissingPanel.setVisible(false);
		lineMissingPanel.revalidate();

		lineExceptionsPanel = new JPanel(new BorderLayout());
		lineExceptionsPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		lineExceptionsPanel.setPreferredSize(new java.awt.Dimension(330, 50));
		lineExceptionsPanel.add(lblExceptions, BorderLayout.WEST);
		lineExceptionsPanel.add(lblExceptionsValue, BorderLayout.EAST);

		lineMixedProductsPanel = new JPanel(new BorderLayout());
		lineMixedProductsPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		lineMixedProductsPanel.setPreferredSize(new java.awt.Dimension(330, 50));
		lineMixedProductsPanel.add(lblMixedProducts, BorderLayout.WEST);
		lineMixedProductsPanel.add(lblMixedProductsValue, BorderLayout.EAST);

		lineMixedCustomersPanel = new JPanel(new BorderLayout());
		lineMixedCustomersPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		lineMixedCustomersPanel.setPreferredSize(new java.awt.Dimension(330, 50));
		lineMixedCustomersPanel.add(lblMixedCustomers, BorderLayout.WEST);
		lineMixedCustomersPanel.add(lblMixedCustomersValue, BorderLayout.EAST);

		// Rows in order: reader status, not-validated count, validated count, missing, exceptions,
		// mixed products, mixed customers.
		JPanel gridPanel = new JPanel(new GridLayout(7, 1));
		gridPanel.add(line1);
		gridPanel.add(line21);
		gridPanel.add(line2);
		gridPanel.add(lineMissingPanel);
		gridPanel.add(lineExceptionsPanel);
		gridPanel.add(lineMixedProductsPanel);
		gridPanel.add(lineMixedCustomersPanel);

		panelSentMessageWInterfaceValue.add(lblSentMessageWInterface);
		panelSentMessageWInterfaceValue.add(lblSentMessageWInterfaceValue);
		JPanel panelReceivedMessageWInterfaceValue = new JPanel();
		panelReceivedMessageWInterfaceValue.add(lblReceivedMessageWInterfaceValue);
		ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();
		gridBagPanel.addComponent(gridPanel, 1, 1);
		gridBagPanel.addComponent(lblReceivedMessageWInterface, 2, 1);
		gridBagPanel.addFilledComponent(panelReceivedMessageWInterfaceValue, 3, 1, 2);
		gridBagPanel.addFilledComponent(panelSentMessageWInterfaceValue, 4, 1, 2);

		eastPanel.add(gridBagPanel, BorderLayout.NORTH);

		ABSGridBagPanel checkStackSouthPanel = new ABSGridBagPanel();
		checkStackSouthPanel.addComponent(lblCheckStackQTY, 1, 1, 3, 1);
		int column = 1;
		buildButtonsFromProperties();
		if (numberButtons != null && numberButtons.size() > 0) {
			for (JButton button : numberButtons) {
				checkStackSouthPanel.addComponent(button, 2, column++);
			}
		}
		setLayout(new BorderLayout());
		add(stackContentsTable, BorderLayout.CENTER);
		add(eastPanel, BorderLayout.EAST);
		JPanel wrapWest = new JPanel(new BorderLayout());
		wrapWest.add(checkStackSouthPanel, BorderLayout.WEST);
		// The confirm button is shown only with the bundle outscan module, CreateBundles Y and
		// ConfirmValidStacksYN Y. This is the same condition under which refreshLabels and the GPI
		// confirm input use it.
		if (hasUHFCompleteBundleOutscan && createBundels && confirmValidStacks) {
			wrapWest.add(btnStackConfirmation, BorderLayout.EAST);
		}
		add(wrapWest, BorderLayout.SOUTH);
	}

	/**
	 * TCP scans take the same path as RFID scans.
	 */
	public void scanPerformed(ScanEvent event) {
		scanRFIDPerformed(event);
	}

	/**
	 * Entry point for every tag read, run under the semaphore so it does not interleave with
	 * validation or grading. A first read of a tag is queued for validation; a repeated read
	 * refreshes the timestamp of its validated item so PurgeThread does not see the stack as idle.
	 * Either way the validate and display threads are woken. Unexpected errors are rethrown after
	 * releasing the semaphore.
	 */
	public void scanRFIDPerformed(ScanEvent event) {
		try {
			semaphore.acquire();
			if (shouldNotAllowReading()) {
				semaphore.release();
				return;
			}

			// Any read means the current sensor window is not an empty stack.
			sensorHigh = false;
			if (alreadyScannedID.contains(event)) {
				updateTimestampOfValidated(event.getIDCode());
			} else {
				alreadyScannedID.add(event);
				validationPipe.add(event);
			}
			synchronized (waitValidateThreadMonitor) {
				waitValidateThread.set(false);
				waitValidateThreadMonitor.notifyAll();
			}
			synchronized (waitDisplayThreadMonitor) {
				waitDisplayThread.set(false);
				waitDisplayThreadMonitor.notifyAll();
			}
		} catch (InterruptedException e) {
			semaphore.release();
			return;
		} catch (Throwable e) {
			semaphore.release();
			throw e;
		}
		semaphore.release();
	}

	/**
	 * In Auto mode with the interface on, reads are dropped until a request for the next stack has
	 * arrived, since the answer depends on that request.
	 */
	private boolean shouldNotAllowReading() {
		return (hasAutoStackCheckInterface && hasWilgengroepInterface && wilgengroepInterfaceRequest == null && currentStackCheckMode == 2);
	}

	public void openComports() throws Exception {

	}

	public void closeComports() {

	}

	/**
	 * Loads the unique id configurations for the current business unit; on a server failure the
	 * user sees an error dialog and null is returned.
	 */
	public ArrayList getUniqueIdConfigurations() {
		SelectionCriteria sc = new SelectionCriteria();
		long buID = ABSSettings.getCurrentBusinessUnit().getID();
		sc.addCondition("packageType", 1, Integer.valueOf(1), 9);
		sc.addCondition("businessUnit", 1, Long.valueOf(buID), 9);
		try {
			return ProxyAppServer.getInstance().getConfigurationMgr().getAllUniqueIdConfigurations(sc);
		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, res.getString("msgFailed_to_retrieve"));
			return null;
		}
	}

	/**
	 * Matches the id code case-insensitively and stamps every matching validated item with the
	 * current time. This keeps PurgeThread's timeout from expiring and keeps the item in the grid
	 * while it is still being read.
	 */
	private void updateTimestampOfValidated(String IDCode) {
		for (MultiReadStackCheckStackContents item : validatedList) {
			if (item.getIDCode().equalsIgnoreCase(IDCode)) {
				item.setTimestamp(System.currentTimeMillis());
			}
		}
	}

	/**
	 * Stops the threads on a background thread, then rewrites the settings file from the loaded
	 * values with DefaultStackSize replaced by the current mode, so a fixed size of 15 is saved as
	 * "15". If the file was never loaded, the map is null and the resulting exception goes to
	 * ExceptionHandler without anything written. Finally the grid and the base class are
	 * destroyed.
	 */
	public void actionDestroy() {
		stopReadingAndThreads();
		String defaultStackSize = null;

		switch (currentStackCheckMode) {
		case 1:
			defaultStackSize = "No";
			break;
		case 2:
			defaultStackSize = "Auto";
			break;
		case 3:
			defaultStackSize = String.valueOf(currentStackCheckNumberValue);
			break;
		default:
			break;
		}

		String configFolderPath = ABSFolders.getInstance().getUserConfigFolder();
		File file = new File(configFolderPath + "" + (!configFolderPath.endsWith(String.valueOf(File.separatorChar)) ? File.separatorChar : "")
				+ "multireadstackcheck.properties");
		try {
			LinkedHashMap<Properties, String> propertiesMap = new LinkedHashMap<Properties, String>();
			Properties multiReadStackCheckProperties1 = new OrderedProperties();
			multiReadStackCheckProperties1.put("AllowNoStackSizeCheck", multiReadStackCheckProperties.get("AllowNoStackSizeCheck"));
			multiReadStackCheckProperties1.put("AllowAutoStackSizeCheck", multiReadStackCheckProperties.get("AllowAutoStackSizeCheck"));
			multiReadStackCheckProperties1.put("AvailableStackSizes", multiReadStackCheckProperties.get("AvailableStackSizes"));
			multiReadStackCheckProperties1.put("DefaultStackSize", defaultStackSize);
			multiReadStackCheckProperties1.put("GridRefreshRateMilliseconds", multiReadStackCheckProperties.get("GridRefreshRateMilliseconds"));
			propertiesMap.put(multiReadStackCheckProperties1, "Multi Read Stack Check Properties \n" + new java.util.Date().toString());
			multiReadStackCheckProperties1 = new OrderedProperties();
			multiReadStackCheckProperties1.put("RefreshUponRemovedItems", multiReadStackCheckProperties.get("RefreshUponRemovedItems"));
			propertiesMap.put(multiReadStackCheckProperties1,
					"RefreshUponRemovedItems defines if removed items from the stack are also removed from the screen");
			multiReadStackCheckProperties1 = new OrderedProperties();
			multiReadStackCheckProperties1.put("NoStackTimeOutMilliseconds", multiReadStackCheckProperties.get("NoStackTimeOutMilliseconds"));
			propertiesMap.put(multiReadStackCheckProperties1, "No Stack Time Out, should be less than the time between two stacks");
			multiReadStackCheckProperties1 = new OrderedProperties();
			multiReadStackCheckProperties1.put("CreateBundles", multiReadStackCheckProperties.get("CreateBundles"));
			propertiesMap.put(multiReadStackCheckProperties1,
					"Create bundles setting only relevant for module UHFCOMPLETEBUNDLEOUTSCAN. \n"
							+ "Only works when reader on/off  is controled by a sensor");

			multiReadStackCheckProperties1 = new OrderedProperties();
			multiReadStackCheckProperties1.put("OutputATrigger", multiReadStackCheckProperties.get("OutputATrigger"));
			StringBuilder sb = new StringBuilder();
			sb.append("Possible triggers options\n");
			sb.append(NOT_APPLICABLE).append("=Not applicable (output not controlled)\n");
			sb.append(STACK_CORRECT).append("=").append("Approved Stacks\n");
			sb.append(STACK_SIZE_DOES_NOT_MATCH_OR_HAS_REJECTED_REASON).append("=").append("Rejected stacks for any reason\n");
			sb.append(STACK_SIZE_DOES_NOT_MATCH).append("=").append("Rejected stacks because stack size not matching as only reason\n");
			sb.append(HAS_REJECTED_REASON).append("=").append("Rejected stacks for any reason but not stack size mismatch");
			propertiesMap.put(multiReadStackCheckProperties1, sb.toString());
			multiReadStackCheckProperties1 = new OrderedProperties();
			multiReadStackCheckProperties1.put("OutputAPortNumber", multiReadStackCheckProperties.get("OutputAPortNumber"));
			propertiesMap.put(multiReadStackCheckProperties1, "Valid portnumbers: 1,2,3,4");
			multiReadStackCheckProperties1 = new OrderedProperties();
			multiReadStackCheckProperties1.put("OutputADelay", multiReadStackCheckProperties.get("OutputADelay"));
			propertiesMap.put(multiReadStackCheckProperties1,
					"Define time delay in milliseconds after stack detection by sensor. " + "Time is related to conveyor speed");
			multiReadStackCheckProperties1 = new OrderedProperties();
			multiReadStackCheckProperties1.put("OutputAPulseHighTime", multiReadStackCheckProperties.get("OutputAPulseHighTime"));
			propertiesMap.put(multiReadStackCheckProperties1,
					"Define for how many milliseconds the output pulse should remain high \n"
							+ "Value 0 means to leave output high until a next stack passes that requires this output to be low");
			multiReadStackCheckProperties1 = new OrderedProperties();
			multiReadStackCheckProperties1.put("OutputBTrigger", multiReadStackCheckProperties.get("OutputBTrigger"));
			multiReadStackCheckProperties1.put("OutputBPortNumber", multiReadStackCheckProperties.get("OutputBPortNumber"));
			multiReadStackCheckProperties1.put("OutputBDelay", multiReadStackCheckProperties.get("OutputBDelay"));
			multiReadStackCheckProperties1.put("OutputBPulseHighTime", multiReadStackCheckProperties.get("OutputBPulseHighTime"));
			propertiesMap.put(multiReadStackCheckProperties1, null);
			multiReadStackCheckProperties1 = new OrderedProperties();
			multiReadStackCheckProperties1.put("InputConfirmPortNumber", multiReadStackCheckProperties.get("InputConfirmPortNumber"));
			propertiesMap.put(multiReadStackCheckProperties1,
					"Define if valid stack confirmation can come from GPIO signal and, if so, which port\n"
							+ "Valid portnumbers: 1,2,3,4.  0 means 'not applicable'");
			multiReadStackCheckProperties1 = new OrderedProperties();
			multiReadStackCheckProperties1.put("OutputPortNumberOkBuzzer", multiReadStackCheckProperties.get("OutputPortNumberOkBuzzer"));
			propertiesMap.put(multiReadStackCheckProperties1,
					"Defines if buzzer that signals a valid stack is connected to a GPIO port and, if so, which port\n"
							+ "Valid portnumbers: 1,2,3,4.  0 means no external buzzer, but PC speaker");
			multiReadStackCheckProperties1 = new OrderedProperties();
			multiReadStackCheckProperties1.put("ConfirmValidStacksYN", multiReadStackCheckProperties.get("ConfirmValidStacksYN"));
			propertiesMap.put(multiReadStackCheckProperties1,
					"Defines if valid stacks should be confirmed\n" + "Possible values: Y or N. Default N");
			multiReadStackCheckProperties1 = new OrderedProperties();
			multiReadStackCheckProperties1.put("AllowConfirmIncompleteStacksYN", multiReadStackCheckProperties.get("AllowConfirmIncompleteStacksYN"));
			propertiesMap.put(multiReadStackCheckProperties1,
					"Defines if it is possible to confirm stacks that do not match the configured stack size\n" + "Possible values: Y or N. Default N");
			multiReadStackCheckProperties1 = new OrderedProperties();
			multiReadStackCheckProperties1.put("OutputPortNumberErrorBuzzer", multiReadStackCheckProperties.get("OutputPortNumberErrorBuzzer"));
			propertiesMap.put(multiReadStackCheckProperties1,
					"Defines if buzzer that signals an error is connected to a GPIO port and, if so, which port\n"
							+ "Valid portnumbers: 1,2,3,4.  0 means no external buzzer, but PC speaker");
			multiReadStackCheckProperties1 = new OrderedProperties();
			multiReadStackCheckProperties1.put("DelayForInputSensor", multiReadStackCheckProperties.get("DelayForInputSensor"));
			propertiesMap.put(multiReadStackCheckProperties1, "Defines a timeout in which a new input from any sensor will not be taken\n"
					+ "If 0 then the timeout is disabled");
			multiReadStackCheckProperties1 = new OrderedProperties();
			multiReadStackCheckProperties1.put("WilgengroepInterface", multiReadStackCheckProperties.get("WilgengroepInterface"));
			multiReadStackCheckProperties1.put("WilgengroepHost", multiReadStackCheckProperties.get("WilgengroepHost"));
			multiReadStackCheckProperties1.put("WilgengroepPort", multiReadStackCheckProperties.get("WilgengroepPort"));
			multiReadStackCheckProperties1.put("ConveyorIdentifier", multiReadStackCheckProperties.get("ConveyorIdentifier"));
			multiReadStackCheckProperties1.put("ReadTagsTimeout", multiReadStackCheckProperties.get("ReadTagsTimeout"));
			StringBuilder sb3 = new StringBuilder();
			sb3.append("Configuration for Wilgengroep Interface");
			propertiesMap.put(multiReadStackCheckProperties1, sb3.toString());
			multiReadStackCheckProperties1 = new OrderedProperties();
			multiReadStackCheckProperties1.put("JensenInterface", multiReadStackCheckProperties.get("JensenInterface"));
			multiReadStackCheckProperties1.put("JensenHost", multiReadStackCheckProperties.get("JensenHost"));
			multiReadStackCheckProperties1.put("JensenPort", multiReadStackCheckProperties.get("JensenPort"));
			multiReadStackCheckProperties1.put("JensenConveyorIdentifier", multiReadStackCheckProperties.get("JensenConveyorIdentifier"));
			multiReadStackCheckProperties1.put("JensenReadTagsTimeout", multiReadStackCheckProperties.get("JensenReadTagsTimeout"));
			StringBuilder sb4 = new StringBuilder();
			sb4.append("Configuration for Jensen Interface");
			propertiesMap.put(multiReadStackCheckProperties1, sb4.toString());

			savePropertiesToFileWithComments(propertiesMap, file);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		stackContentsTable.actionDestroy();

		super.actionDestroy();
	}

	/**
	 * Stops everything on a new thread so the caller is not blocked. ValidateThread goes first so
	 * queued tags are validated, then after 100 ms DisplayThread and PurgeThread, then the readers
	 * and the interface. Each worker has its wait flag cleared and its monitor notified so a
	 * parked thread wakes, sees its stop flag and ends; after 50 ms it is interrupted if still
	 * alive.
	 */
	private void stopReadingAndThreads() {
		threadSensorDelayStarted = false;
		new Thread() {

			@SuppressWarnings("deprecation")
			public void run() {
				synchronized (waitValidateThreadMonitor) {
					waitValidateThread.set(false);
					waitValidateThreadMonitor.notifyAll();
					if (validateThread != null) {
						validateThread.stopThread();
						try {
							validateThread.join(50);
							if (validateThread.isAlive()) {
								validateThread.interrupt();
							}
						} catch (InterruptedException e) {
							validateThread.interrupt();
						}
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e2) {
					// do nothing
				}
				synchronized (waitDisplayThreadMonitor) {
					if (displayThread != null) {
						displayThread.stopThread();
						try {
							waitDisplayThread.set(false);
							waitDisplayThreadMonitor.notifyAll();
							displayThread.join(50);
							if (displayThread.isAlive()) {
								displayThread.interrupt();
							}
						} catch (InterruptedException e) {
							displayThread.interrupt();
						}
					}
				}
				synchronized (waitPurgeThreadMonitor) {
					if (purgeThread != null) {
						purgeThread.stopThread();
						try {
							waitPurgeThread.set(false);
							waitPurgeThreadMonitor.notifyAll();
							purgeThread.join(50);
							if (purgeThread.isAlive()) {
								purgeThread.interrupt();
							}
						} catch (InterruptedException e) {
							purgeThread.interrupt();
						}
					}
				}
				// The readers are closed only after the threads that use them have been told to
				// stop.
				if (idCodeFieldRFID != null) {
					idCodeFieldRFID.disableAndStopROSpec();
					idCodeFieldRFID.closeRFID();
				}
				if (idCodeFieldTCP != null) {
					idCodeFieldTCP.stopReadingTCPIP();
					try {
						idCodeFieldTCP.closeTCPPort();
					} catch (Exception e) {
						ExceptionHandler.handle(e);
					}
				}
				stopWilgenGroepInterfaceThread();
				if (hasAutoStackCheckInterface && hasWilgengroepInterface) {
					wilgenGroepReconnectExecutorService.shutdown();
				}
			}
		}.start();
	}

	/**
	 * Stops the interface thread the same way as the workers and shuts down the scheduler for
	 * timeout answers; the reconnect check also calls it before opening a new connection.
	 */
	@SuppressWarnings("deprecation")
	private void stopWilgenGroepInterfaceThread() {
		if (wInterfaceThread != null) {
			wInterfaceThread.stopThread();
			try {
				wInterfaceThread.join(50);
				if (wInterfaceThread.isAlive()) {
					wInterfaceThread.interrupt();
				}
			} catch (InterruptedException e) {
				wInterfaceThread.interrupt();
			}
			sendWMessageExecutorService.shutdown();
		}
	}

	public ConveyorBeltController getConveyorBeltController() {
		return conveyorBeltController;
	}

	/**
	 * True only while a sensor window is open and at least one valve output is configured.
	 */
	public boolean isSensorScanInProgress() {
		return sensorScanInProgress && (outputATrigger != 0 || outputBTrigger != 0);
	}

	/**
	 * Decides when a stack is finished, grades it, and from that grade drives the valves, the
	 * server batch and the interface answer.
	 */
	private final class PurgeThread extends Thread {
		private boolean threadShouldStop;
		private JABSTablePanel table;

		public PurgeThread(JABSTablePanel table) {
			super("MultiReadStackCheck - PurgeThread");
			this.table = table;
		}

		/**
		 * Runs purgeValidated, then parks while its wait flag is set; ValidateThread, confirmStack
		 * and new interface requests wake it.
		 */
		public void run() {
			while (!threadShouldStop) {
				try {
					purgeValidated();
					synchronized (waitPurgeThreadMonitor) {
						if (waitPurgeThread.get()) {
							waitPurgeThreadMonitor.wait();
						}
					}
				} catch (InterruptedException e) {
					// do nothing
				}
			}
		}

		/**
		 * Grades and clears the stack under the semaphore, then schedules valve outputs after
		 * releasing it. A stack is handled when every validated item is older than
		 * noStackTimeOutMilliseconds and, with the interface on, every scanned tag has been
		 * validated and shown, or when the operator has confirmed.
		 */
		private void purgeValidated() throws InterruptedException {

			semaphore.acquire();
			boolean shouldOpenValve1 = false;
			boolean shouldOpenValve2 = false;
			Iterator<MultiReadStackCheckStackContents> items = validatedList.iterator();
			MultiReadStackCheckStackContents next = null;
			boolean purgeList = true;
			boolean haveIterated = false;
			while (items.hasNext()) {
				next = items.next();
				haveIterated = true;
				// The stack is idle only if no item was seen within the timeout: with 3000 ms and
				// one item last read 2500 ms ago, nothing happens on this pass. An empty list
				// never counts as idle because haveIterated stays false.
				if (next.getTimestamp() >= System.currentTimeMillis() - noStackTimeOutMilliseconds) {
					purgeList = false;
					break;
				}
			}
			// With the interface on, grading waits until the grid rows equal the distinct scanned
			// tags and the validation queue is empty, so a late tag cannot be missed.
			boolean shouldProcessWG = !(hasAutoStackCheckInterface && hasWilgengroepInterface)
					|| ((table.getTableModel().getDataArray().size() == alreadyScannedID.size()) && validationPipe.isEmpty());
			// A confirmation handles the stack even while it is not idle.
			boolean shouldProcess = shouldProcessWG && purgeList && haveIterated || confirmStackCheck;
			if (shouldProcess) {
				if (idCodeFieldRFID != null) {
					idCodeFieldRFID.setValidateReady(true);
				}
				if (idCodeFieldTCP != null) {
					idCodeFieldTCP.setValidateReady(true);
				}
				boolean hasRejectedReason = false;
				boolean isStackSizeNotCorrect = false;
				// The request is read once because the interface thread and the timeout task can
				// replace or clear the field meanwhile.
				WilgengroepInterfaceRequest wRequest = wilgengroepInterfaceRequest;
				boolean shouldProcessForWInterface = hasAutoStackCheckInterface && hasWilgengroepInterface && wRequest != null
						&& auto == OPTION_AUTO;
				int answerForWInterface = 0;
				boolean stackComplete = false;
				// A fixed size takes precedence over Auto. With size 10 and 8 items the size is
				// wrong, unless incomplete stacks may be confirmed and this pass came from a
				// confirmation, in which case 8 of 10 is accepted.
				if (currentStackCheckNumberValue > 0) {
					isStackSizeNotCorrect = (validatedList != null && validatedList.size() != currentStackCheckNumberValue);
					if (allowConfirmIncompleteStacks && validatedList != null && validatedList.size() < currentStackCheckNumberValue
							&& confirmStackCheck) {
						isStackSizeNotCorrect = false;
					}
				} else if (auto == OPTION_AUTO) {
					// In Auto mode the expected count is the first item's own stack size.
					// stackComplete compares against that count before a request replaces it with
					// the request's item count, or with 0 when the request has no RFID.
					expectedNumberOfTags = validatedList.get(0).getStackSize();
					if (shouldProcessForWInterface) {
						sendMessageTimeoutForWInterface = false;
						stackComplete = (validatedList.size() == expectedNumberOfTags);
						expectedNumberOfTags = wRequest.hasRFID() ? wRequest.getNoOfItems() : 0;
					}
					isStackSizeNotCorrect = (validatedList != null && validatedList.size() != expectedNumberOfTags);
					if (allowConfirmIncompleteStacks && validatedList != null && validatedList.size() < expectedNumberOfTags && confirmStackCheck) {
						isStackSizeNotCorrect = false;
					}

				} else if (auto == OPTION_NO) {
					isStackSizeNotCorrect = false;

				}
				MultiReadStackCheckStackContents first = null;
				if (validatedList != null && validatedList.size() > 0) {
					first = validatedList.get(0);
				}
				// Any difference from the first item in customer, product or size definition, or
				// any item carrying a multi-read exception, makes the stack rejected for a reason
				// other than size.
				for (MultiReadStackCheckStackContents mrsc : validatedList) {
					if (first != null && mrsc.getCustomerID() != first.getCustomerID()) {
						hasRejectedReason = true;
					}
					if (first != null && mrsc.getProductID() != first.getProductID()) {
						hasRejectedReason = true;
					}
					if (first != null && mrsc.getSizeDefinitionID() != first.getSizeDefinitionID()) {
						hasRejectedReason = true;
					}
					if (mrsc.getMultiReadExceptionID() > 0) {
						hasRejectedReason = true;
					}
				}
				// Answer to the interface: 0 for any size or content problem; 1 when the count
				// matches the request but not the items' own stack size, for example a request for
				// 10 with items that say 12; 2 when both match.
				if (shouldProcessForWInterface) {
					// 0 -> color red
					// 1 -> color yellow
					// 2 -> color green

					if (!isStackSizeNotCorrect && !hasRejectedReason) {
						answerForWInterface = stackComplete ? 2 : 1;
					}
					sendMessageToWInterface(answerForWInterface);

				}
				// Valve A opens when the grade matches its trigger. Valve B is considered only
				// when A does not open, so a stack is routed to at most one output.
				if (outputATrigger > 0) {
					switch (outputATrigger) {
					case STACK_CORRECT:
						shouldOpenValve1 = !hasRejectedReason && !isStackSizeNotCorrect;
						break;
					case STACK_SIZE_DOES_NOT_MATCH_OR_HAS_REJECTED_REASON:
						shouldOpenValve1 = hasRejectedReason || isStackSizeNotCorrect;
						break;
					case STACK_SIZE_DOES_NOT_MATCH:
						shouldOpenValve1 = isStackSizeNotCorrect;
						break;
					case HAS_REJECTED_REASON:
						shouldOpenValve1 = hasRejectedReason;
						break;
					}
				}
				if (outputBTrigger > 0 && !shouldOpenValve1) {
					switch (outputBTrigger) {
					case STACK_CORRECT:
						shouldOpenValve2 = !hasRejectedReason && !isStackSizeNotCorrect;
						break;
					case STACK_SIZE_DOES_NOT_MATCH_OR_HAS_REJECTED_REASON:
						shouldOpenValve2 = hasRejectedReason || isStackSizeNotCorrect;
						break;
					case STACK_SIZE_DOES_NOT_MATCH:
						shouldOpenValve2 = isStackSizeNotCorrect;
						break;
					case HAS_REJECTED_REASON:
						shouldOpenValve2 = hasRejectedReason;
						break;
					}
				}
				// Count reported to the server: normally the number of validated items, but a
				// confirmed incomplete stack is reported at its expected or fixed size, so 7
				// confirmed items of a stack of 10 are reported as 10.
				int noOfScannedElements = validatedList.size();
				if (allowConfirmIncompleteStacks && validatedList != null && validatedList.size() < expectedNumberOfTags && confirmStackCheck
						&& auto == OPTION_AUTO) {
					noOfScannedElements = expectedNumberOfTags;
				}
				if (allowConfirmIncompleteStacks && validatedList != null && validatedList.size() < expectedNumberOfTags && confirmStackCheck
						&& currentStackCheckNumberValue > 0) {
					noOfScannedElements = currentStackCheckNumberValue;
				}

				if (currentMultiReadScanBatch != null) {
					try {
						// With bundle creation, a stack is processed on the server unless
						// confirmation is required and missing: its validated codes are first
						// removed from the batch, then a result flag of 1 for rejected or 0 for
						// correct is sent. The batch is deleted and all stack state reset unless
						// confirmation is required and given. Without confirmation mode both
						// happen in one pass; in confirmation mode a confirmed pass processes and
						// keeps the batch, and a later idle pass deletes it.
						if (hasUHFCompleteBundleOutscan && createBundels) {
							if (!confirmValidStacks || (confirmValidStacks && confirmStackCheck)) {
								boolean result = hasRejectedReason || isStackSizeNotCorrect;
								deleteBatchContent();
								ProxyAppServer.getInstance().getScanMgr().doStackCheckProcessing(currentMultiReadScanBatch.getID(),
										noOfScannedElements, result ? 1 : 0);
								batchDeleted = false;
							}

							if (!confirmValidStacks || (confirmValidStacks && !confirmStackCheck)) {
								ProxyAppServer.getInstance().getScanMgr().genericDelete(currentMultiReadScanBatch.getID(),
										MultiReadScanBatch.class);
								batchDeleted = true;
								currentMultiReadScanBatch = null;
								currentSubBatchNumber = 0;
								validatedList.clear();
								alreadyScannedID.clear();
								lastNoOfReadItems = 0;
								clearTableData();
							}
							confirmStackCheck = false;
						}
						// deletes are done when we don't create bundles, or
						// when the complete bundle outscan is not needed
						if (!(hasUHFCompleteBundleOutscan && createBundels)) {
							// Without bundle creation, every handled stack only deletes the batch
							// and resets the lists, the sub batch number and the grid.
							ProxyAppServer.getInstance().getScanMgr().genericDelete(currentMultiReadScanBatch.getID(), MultiReadScanBatch.class);
							batchDeleted = true;
							currentMultiReadScanBatch = null;
							currentSubBatchNumber = 0;
							validatedList.clear();
							alreadyScannedID.clear();
							lastNoOfReadItems = 0;
							clearTableData();
						}

						if (hasUHFCompleteBundleOutscan && createBundels && confirmValidStacks) {
							btnStackConfirmation.setEnabled(false);
						}
					} catch (Exception e) {
						ExceptionHandler.handle(e);
					}
				}
			}
			// The permit is released before valve scheduling, which does not touch the shared
			// lists.
			semaphore.release();
			if (shouldProcess) {
				// The flag is set without notifying, so DisplayThread parks after its current
				// refresh until the next scan wakes it.
				waitDisplayThread.set(true);
				if (shouldOpenValve1) {
					if (conveyorBeltController != null) {
						conveyorBeltController.addItemToValve1(true, System.currentTimeMillis() + outputADelay);
					}
					if (outputAPulseHighTime != 0) {
						conveyorBeltController.addItemToValve1(false, System.currentTimeMillis() + outputADelay + outputAPulseHighTime);
					}
				} else {
					if (conveyorBeltController != null) {
						conveyorBeltController.addItemToValve1(false, System.currentTimeMillis() + outputADelay);
					}
				}
				if (!shouldOpenValve1 && outputBTrigger > 0) {
					if (shouldOpenValve2) {
						if (conveyorBeltController != null) {
							conveyorBeltController.addItemToValve2(true, System.currentTimeMillis() + outputBDelay);
						}
						if (outputBPulseHighTime != 0) {
							conveyorBeltController.addItemToValve2(false, System.currentTimeMillis() + outputBDelay + outputBPulseHighTime);
						}
					} else {
						if (conveyorBeltController != null) {
							conveyorBeltController.addItemToValve2(false, System.currentTimeMillis() + outputBDelay);
						}
					}
				}
				// While a confirmed batch is still kept, PurgeThread does not park, so it keeps
				// polling until an idle pass deletes the batch.
				if (batchDeleted || !confirmValidStacks) {
					waitPurgeThread.set(true);
				}
				shouldOpenValve2 = false;
				shouldOpenValve1 = false;
				// Ends the sensor window so the next start edge may start the reader.
				sensorScanInProgress = false;
			}
		}

		public void stopThread() {
			threadShouldStop = true;
		}

		/**
		 * Empties the grid on the Swing thread and waits for it. It is called while the semaphore
		 * is held, which works because no code this class runs on the Swing thread takes the
		 * semaphore.
		 */
		private void clearTableData() {
			Runnable doWorkRunnable = new Runnable() {
				public void run() {
					table.getTableModel().setDataArray(null);
					((ABSTableSorter) table.getTable().getModel()).reallocateIndexes();
				}
			};
			try {
				SwingUtilities.invokeAndWait(doWorkRunnable);
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
		}

		/**
		 * Removes the validated id codes of this stack from the server batch before the stack
		 * check processing. It does nothing when the list is empty, and a server error is reported
		 * without stopping the grading.
		 */
		private void deleteBatchContent() {
			if (validatedList == null || validatedList.size() == 0) {
				return;
			}
			try {
				ArrayList<String> idCodes = new ArrayList<>();
				for (MultiReadStackCheckStackContents m : validatedList) {
					idCodes.add(m.getIDCode());
				}
				ProxyAppServer.getInstance().getScanMgr().deleteContentsForBatch(currentMultiReadScanBatch.getID(), idCodes);
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
		}

	}

	/**
	 * Daemon thread that refreshes the grid and the status labels every
	 * gridRefreshRateMilliseconds while tags are being read.
	 */
	private final class DisplayThread extends Thread {
		private boolean threadShouldStop;
		private JABSTablePanel table;

		public DisplayThread(JABSTablePanel table) {
			super("MultiReadStackCheck - Display Thread");
			setDaemon(true);
			this.table = table;
		}

		public void run() {
			while (!threadShouldStop) {
				try {
					Thread.sleep(gridRefreshRateMilliseconds);
				} catch (InterruptedException e1) {
					// do nothing
				}
				// With RefreshUponRemovedItems N the grid only grows: it is refreshed when more
				// items are validated than last time, or when the list was emptied.
				if (!refreshUponRemovedItems) {
					if (lastNoOfReadItems < validatedList.size() || validatedList.size() == 0) {
						lastNoOfReadItems = validatedList.size();
						fromValidatedToTableModel();
						refreshLabels();
					}
				} else {
					// In confirmation mode the grid and labels are frozen while a confirmed batch
					// is kept, so the operator still sees the stack that was confirmed.
					if (!confirmValidStacks || (confirmValidStacks && batchDeleted)) {
						fromValidatedToTableModel();
					}

					if (!confirmValidStacks || (confirmValidStacks && batchDeleted)) {
						refreshLabels();
					}
				}
				// After refreshing, the thread parks while its flag is set; scans and sensor start
				// edges wake it.
				synchronized (waitDisplayThreadMonitor) {
					try {
						if (waitDisplayThread.get()) {
							waitDisplayThreadMonitor.wait();
						}
					} catch (InterruptedException iex) {
						ExceptionHandler.handle(iex);
					}
				}
			}
		}

		/**
		 * Copies validatedList into the grid under the semaphore. With RefreshUponRemovedItems Y,
		 * only items read within the last refresh period are shown, so with 1500 ms an item last
		 * read 2000 ms ago disappears. An item with an exception is left out when its id code
		 * appears more than once. The semaphore is held across invokeAndWait, so work on the Swing
		 * thread must not wait for it.
		 */
		private void fromValidatedToTableModel() {
			try {
				semaphore.acquire();
				List<MultiReadStackCheckStackContents> tableList = new ArrayList<MultiReadStackCheckStackContents>();
				for (MultiReadStackCheckStackContents item : validatedList) {
					if (refreshUponRemovedItems) {
						if (item.getTimestamp() > System.currentTimeMillis() - gridRefreshRateMilliseconds) {
							int no = 0;
							for (MultiReadStackCheckStackContents x : validatedList) {
								if (x.getIDCode().equals(item.getIDCode())) {
									no++;
								}
							}
							if (no > 1 && item.getMultiReadExceptionID() > 0) {
								continue;
							}
							tableList.add(item);
						}
					} else {
						tableList.add(item);
					}
				}
				if (tableList.size() > 0) {
					Runnable doWorkRunnable = new Runnable() {
						public void run() {
							// In Auto mode the expected count comes from the first row's stack
							// size, replaced by the interface request's count when one is pending.
							// This runnable hides the Missing line when at most one item is
							// expected.
							if (currentStackCheckMode == 2 && tableList != null && tableList.size() > 0) {
								expectedNumberOfTags = tableList.get(0).getStackSize();
								if (wilgengroepInterfaceRequest != null && hasWilgengroepInterface) {
									expectedNumberOfTags = wilgengroepInterfaceRequest.hasRFID() ? wilgengroepInterfaceRequest.getNoOfItems() : 0;
								}
								if (expectedNumberOfTags <= 1) {
									lineMissingPanel.setVisible(false);
								} else {
									lineMissingPanel.setVisible(true);
								}
							}
							table.getTableModel().setDataArray((ArrayList<MultiReadStackCheckStackContents>) tableList);
							((ABSTableSorter) table.getTable().getModel()).reallocateIndexes();
						}
					};
					try {
						SwingUtilities.invokeAndWait(doWorkRunnable);
					} catch (Exception e) {
						ExceptionHandler.handle(e);
					}
				} else {
					// With nothing to show, the grid is emptied directly on this thread.
					table.getTableModel().setDataArray(new ArrayList<MultiReadStackCheckStackContents>());
					((ABSTableSorter) table.getTable().getModel()).reallocateIndexes();
				}
				semaphore.release();
			} catch (InterruptedException e) {
				// nothing
			}

		}

		/**
		 * Recomputes the counters and colours and decides whether the stack is valid for
		 * confirmation. Missing is the expected count minus the shown rows, treated as 0 when
		 * nothing is expected: expected 10 with 7 rows shows 3 on red, with 12 rows shows 2 on
		 * yellow as exceeding, and with 10 rows shows 0 on green.
		 */
		private void refreshLabels() {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {

					public void run() {
						lblTagsScannedValue.setText(String.valueOf(table.getTableModel().getDataArray() != null ? table.getTableModel().getDataArray().size(): 0));
						lblTagsScannedNotValidatedValue.setText(alreadyScannedID != null ? alreadyScannedID.size() + "" : "");
					}
				});
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
			// missing part
			int qtyMissing = expectedNumberOfTags;
			if (table.getTableModel().getDataArray() != null  && expectedNumberOfTags != 0) {
				qtyMissing = expectedNumberOfTags - table.getTableModel().getDataArray().size();
			} else {
				qtyMissing = 0;
			}
			boolean isStackValid = true;
			boolean hasItems = table.getTableModel().getDataArray().size() != 0;
			// The Missing line is shown when there are rows and either no interface is used or an
			// Auto-mode request with RFID is pending.
			if (hasItems && (!hasWilgengroepInterface || (hasWilgengroepInterface && wilgengroepInterfaceRequest != null && currentStackCheckMode == 2
					&& wilgengroepInterfaceRequest.hasRFID()))) {
				lineMissingPanel.setVisible(true);
				lineMissingPanel.revalidate();
				if (qtyMissing > 0) {
					lineMissingPanel.setBackground(ABSStyleProperties.NEW_RED_COLOR);
					lblMissing.setForeground(Color.WHITE);
					lblMissingValue.setForeground(Color.WHITE);
					lblMissing.setText(res.getString("lblMissing"));
					// Without the interface, a shortfall still counts as valid when incomplete
					// stacks may be confirmed; with the interface it never does.
					if (!hasWilgengroepInterface) {
						isStackValid = allowConfirmIncompleteStacks;
					} else {
						isStackValid = false;
					}
				}
				if (qtyMissing < 0) {
					lineMissingPanel.setBackground(ABSStyleProperties.NEW_YELLOW_COLOR);
					lblMissing.setForeground(Color.WHITE);
					lblMissingValue.setForeground(Color.WHITE);
					lblMissing.setText(res.getString("lblExceeding"));
					isStackValid = false;
				}
				if (qtyMissing == 0) {
					lineMissingPanel.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
					lblMissing.setForeground(Color.WHITE);
					lblMissingValue.setForeground(Color.WHITE);
					lblMissing.setText(res.getString("lblMissing"));
				}
				lblMissingValue.setText(String.valueOf(Math.abs(qtyMissing)));
			} else {
				lineMissingPanel.setVisible(false);
				lblMissing.setForeground(Color.BLACK);
				lblMissingValue.setForeground(Color.BLACK);
				lineMissingPanel.revalidate();
			}

			// exceptions panel
			long firstLineProductID = -1;
			// The first row with a product id above 0 sets the reference product, size and
			// customer; later rows count as mixed when a positive id differs from it. Rows with
			// product ids 7, 7 and 9 and the same size give one mixed product.
			long firstLineSizeID = -1;
			long firstLineCustomerID = -1;
			int noOfMixedProducts = 0;
			int noOfMixedCustomers = 0;
			if (table.getTableModel().getDataArray() != null) {
				Iterator lines = table.getTableModel().getDataArray().iterator();
				int noOfExceptions = 0;
				MultiReadStackCheckStackContents line = null;
				while (lines.hasNext()) {
					line = (MultiReadStackCheckStackContents) lines.next();
					if (firstLineProductID == -1 && line.getProductID() > 0) {
						firstLineProductID = line.getProductID();
						firstLineSizeID = line.getSizeDefinitionID();
						firstLineCustomerID = line.getCustomerID();
					}
					if (line.getMultiReadExceptionID() > 0) {
						noOfExceptions++;
					}
					if ((line.getProductID() > 0 && line.getProductID() != firstLineProductID)
							|| (line.getSizeDefinitionID() > 0 && line.getSizeDefinitionID() != firstLineSizeID)) {
						noOfMixedProducts++;
					}
					if (line.getCustomerID() > 0 && line.getCustomerID() != firstLineCustomerID) {
						noOfMixedCustomers++;
					}
				}
				// The exception and mixed lines turn red and invalidate the stack when their count
				// is above 0, green when there are rows and no problem, and return to the default
				// colours on an empty grid.
				lblExceptionsValue.setText(String.valueOf(noOfExceptions));
				if (noOfExceptions != 0) {
					lineExceptionsPanel.setBackground(ABSStyleProperties.NEW_RED_COLOR);
					lblExceptions.setForeground(Color.WHITE);
					lblExceptionsValue.setForeground(Color.WHITE);
					isStackValid = false;
				} else if (table.getTableModel().getDataArray().size() != 0) {
					lineExceptionsPanel.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
					lblExceptions.setForeground(Color.WHITE);
					lblExceptionsValue.setForeground(Color.WHITE);
				} else {
					lineExceptionsPanel.setBackground(null);
					lblExceptions.setForeground(Color.BLACK);
					lblExceptionsValue.setForeground(Color.BLACK);
				}
			}
			lblMixedProductsValue.setText(String.valueOf(noOfMixedProducts));
			if (noOfMixedProducts != 0) {
				lineMixedProductsPanel.setBackground(ABSStyleProperties.NEW_RED_COLOR);
				lblMixedProducts.setForeground(Color.WHITE);
				lblMixedProductsValue.setForeground(Color.WHITE);
				isStackValid = false;
			} else if (table.getTableModel().getDataArray().size() != 0) {
				lineMixedProductsPanel.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
				lblMixedProducts.setForeground(Color.WHITE);
				lblMixedProductsValue.setForeground(Color.WHITE);
			} else {
				lineMixedProductsPanel.setBackground(null);
				lblMixedProducts.setForeground(Color.BLACK);
				lblMixedProductsValue.setForeground(Color.BLACK);
			}
			lblMixedCustomersValue.setText(String.valueOf(noOfMixedCustomers));
			if (noOfMixedCustomers != 0) {
				lineMixedCustomersPanel.setBackground(ABSStyleProperties.NEW_RED_COLOR);
				lblMixedCustomers.setForeground(Color.WHITE);
				lblMixedCustomersValue.setForeground(Color.WHITE);
				isStackValid = false;
			} else if (table.getTableModel().getDataArray().size() != 0) {
				lineMixedCustomersPanel.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
				lblMixedCustomers.setForeground(Color.WHITE);
				lblMixedCustomersValue.setForeground(Color.WHITE);
			} else {
				lineMixedCustomersPanel.setBackground(null);
				lblMixedCustomers.setForeground(Color.BLACK);
				lblMixedCustomersValue.setForeground(Color.BLACK);
			}
			setWInterfaceLabels();
			// A stack with no rows is never valid; the confirm button is switched only when
			// validity differs from its last known state.
			isStackValid = isStackValid && table.getTableModel().getDataArray().size() > 0;
			lastStackValid = isStackValid;
			if (hasUHFCompleteBundleOutscan && createBundels && confirmValidStacks) {
				if ((isBtnStackConfirmationEnabled && !isStackValid) || (!isBtnStackConfirmationEnabled && isStackValid)) {
					btnStackConfirmation.setEnabled(isStackValid);
					isBtnStackConfirmationEnabled = isStackValid;
				}
			}
		}

		/**
		 * Besides ending the loop, switches the OK buzzer port off on each reader so it is not
		 * left sounding.
		 */
		public void stopThread() {
			threadShouldStop = true;
			if (outputPortNumberOkBuzzer > 0 && outputPortNumberOkBuzzer <= 4
					&& (idCodeFieldRFID != null || idCodeFieldTCP != null)) {
				ArrayList<Integer> GPOPorts = new ArrayList<>();
				GPOPorts.add(outputPortNumberOkBuzzer);
				if (idCodeFieldRFID != null) {
					idCodeFieldRFID.setGPOState(GPOPorts, false);
				}
				if (idCodeFieldTCP != null) {
					idCodeFieldTCP.setGPOState(GPOPorts, false);
				}
			}
		}

	}

	/**
	 * Collects new tags into small batches and validates them on the server. The list passed in is
	 * validationPipe, and the batch being collected is private to this thread.
	 */
	private final class ValidateThread extends Thread {

		private Vector<ScanEvent> alreadyValidatedID;
		private boolean threadShouldStop;
		private Vector<ScanEvent> alreadyScannedIDWaitingForValidation;

		public ValidateThread(Vector<ScanEvent> alreadyValidatedID) {
			super("ABS-MultiRead-StackCheck-ValidateThread");
			this.alreadyValidatedID = alreadyValidatedID;
			threadShouldStop = false;
			alreadyScannedIDWaitingForValidation = new Vector<ScanEvent>(100, 1);
		}

		public void stopThread() {
			threadShouldStop = true;
		}

		/**
		 * Each pass moves the newest queued tag into the waiting batch and restarts the quiet
		 * timer. The batch is validated once tagValidationInterval ms pass without a new tag, or
		 * once tagValidationMaxBatchSize tags are waiting: with 200 ms and tags every 50 ms,
		 * validation waits until reads pause for 200 ms or 100 tags gather. Between passes the
		 * thread sleeps 10 ms, or parks when its flag is set.
		 */
		public void run() {
			ScanEvent evt = null;
			// the time at which the last item was taken from the validation pipe
			long firstItemCameInTime = 0;
			// Because the timer starts at 0, the first pass processes at once unless held for an
			// interface request; with nothing waiting, that pass only sets the wait flag, so the
			// thread parks.
			do {
				try {
					if (validationPipe.size() > 0) {
						evt = validationPipe.lastElement();
					}

					if (evt != null) {
						// move the item to the waiting batch and remember when
						// it came in
						alreadyScannedIDWaitingForValidation.add(evt);
						firstItemCameInTime = System.currentTimeMillis();
						validationPipe.remove(evt);
						evt = null;
					}
					// checks if it is still necessary to wait to the
					// validation of other RFIDs
					long actualTime = System.currentTimeMillis();

					boolean shouldProcess = (
					// the validation interval has passed since the last item
					// came in
					(actualTime - firstItemCameInTime > tagValidationInterval)
							// or the batch is already large enough
							|| (alreadyScannedIDWaitingForValidation.size() >= tagValidationMaxBatchSize));

					// In Auto mode with the interface on, validation is held until a request for
					// the stack is pending.
					boolean shouldProcessForWInterface = (hasAutoStackCheckInterface && hasWilgengroepInterface && wilgengroepInterfaceRequest != null);
					shouldProcess = shouldProcess && (
					// in auto mode with the interface, only validate once a
					// request has been received
					(currentStackCheckMode != 2) || (currentStackCheckMode == 2 && (shouldProcessForWInterface || !hasWilgengroepInterface)));

					if (shouldProcess) {
						// Processing: validation to all items in batch
						// alreadyScannedIDWaitingForValidation
						validateMultipleItems();
						// After a validation round, PurgeThread is woken to check whether the
						// stack is finished.
						synchronized (waitPurgeThreadMonitor) {
							waitPurgeThread.set(false);
							waitPurgeThreadMonitor.notifyAll();
						}
					} else {
						Thread.sleep(10); // waits to the next interaction
					}
				} catch (Exception e) {
					ExceptionHandler.handleWithLogOnly(e, "");
				}
				// The loop ends only once stopThread has been called and the validation queue is
				// empty, so queued tags are still validated during shutdown.
				try {
					synchronized (waitValidateThreadMonitor) {
						if (waitValidateThread.get()) {
							waitValidateThreadMonitor.wait();
						}
					}
				} catch (InterruptedException e) {
					// nothing
				}
			} while (!threadShouldStop || alreadyValidatedID.size() > 0);

			// after the stop command, process the remaining items
			if (alreadyScannedIDWaitingForValidation.size() >= 0) {
				// A final round validates whatever is still waiting; then the batch reference is
				// dropped so a new session starts a new batch.
				validateMultipleItems();
			}

			currentMultiReadScanBatch = null;
			currentSubBatchNumber = 1;
		}

		/**
		 * Validates the waiting batch. The first round of a stack creates and stores a
		 * MultiReadScanBatch starting at sub batch 1, and later rounds increment the sub batch
		 * number. The id codes are registered with the server and the contents of this sub batch
		 * are fetched; items not yet in validatedList are stamped with the current time and added
		 * under the semaphore. With nothing waiting, the thread's wait flag is set instead.
		 */
		private void validateMultipleItems() {
			// if have a workload, so process
			if (alreadyScannedIDWaitingForValidation != null && alreadyScannedIDWaitingForValidation.size() != 0) {
				// If it is the first loop, then it is the first batch
				if (currentMultiReadScanBatch == null) {
					currentMultiReadScanBatch = new MultiReadScanBatch();
					currentMultiReadScanBatch.setBusinessUnit(ABSSettings.getCurrentBusinessUnit());
					currentMultiReadScanBatch.setWorkstation(ABSSettings.getWorkstationSettings());
					currentMultiReadScanBatch.setSystemUserID(ProxyAppServer.getInstance().getCurrentSysUserID());
					currentMultiReadScanBatch.setTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
					// Persist the batch in the database
					try {
						// If the create fails, the batch id is not set and the error is only
						// logged.
						long createID = ProxyAppServer.getInstance().getScanMgr().genericCreate(currentMultiReadScanBatch);
						currentMultiReadScanBatch.setID(createID);
					} catch (Exception ex) {
						ExceptionHandler.handleWithLogOnly(ex, "Error creating multi scan batch!");
					}
					// sub batches of a new batch start at 1
					currentSubBatchNumber = 1;
				} else {
					currentSubBatchNumber++;
				}
				String[] idCodes = new String[alreadyScannedIDWaitingForValidation.size()];
				for (int i = 0; i < alreadyScannedIDWaitingForValidation.size(); i++) {
					idCodes[i] = alreadyScannedIDWaitingForValidation.get(i).getIDCode();
				}
				UniqueItemScanInfoMultiReadWithException generalExceptionItem = null;
				int doMultiReadProcedureResult = -1;
				try {
					// register the scanned tags for multi read processing
					rejectedScanCode = ProxyAppServer.getInstance().getScanMgr().registerScannedTagsForMultiRead(
							5,
							Arrays.asList(idCodes), currentMultiReadScanBatch.getID(), currentSubBatchNumber, 1, null, false);
					if (doMultiReadProcedureResult > 0) {
						String msgRegisterMultiReadScannedTagsResult = null;
						switch (doMultiReadProcedureResult) {
						case 1:
							msgRegisterMultiReadScannedTagsResult = currentMultiReadScanBatch.getID() + " " + res.getString("msgBatchNotFound");
							break;
						case 2:
							msgRegisterMultiReadScannedTagsResult = currentMultiReadScanBatch.getID() + " " + res.getString("msgBatchEmpty");
							break;
						case 3:
							msgRegisterMultiReadScannedTagsResult = res.getString("msgORAError1") + " " + currentMultiReadScanBatch.getID() + " "
									+ res.getString("msgORAError1");
							break;
						}
						JOptionPane.showConfirmDialog(getParentFrame(), msgRegisterMultiReadScannedTagsResult, res.getString("msgError"),
								JOptionPane.OK_OPTION, JOptionPane.ERROR_MESSAGE);
					}
					// Only this sub batch is fetched, and equality of
					// MultiReadStackCheckStackContents decides what is already in validatedList.
					List<MultiReadStackCheckStackContents> validatedItems = ProxyAppServer.getInstance().getScanMgr()
							.getBatchContentsForStackCheck(currentMultiReadScanBatch.getID(), currentSubBatchNumber);
					if (validatedItems != null && validatedItems.size() > 0) {
						try {
							semaphore.acquire();
							for (MultiReadStackCheckStackContents validatemItem : validatedItems) {
								if (!validatedList.contains(validatemItem)) {
									validatemItem.setTimestamp(System.currentTimeMillis());
									validatedList.add(validatemItem);
								}
							}
						} finally {
							semaphore.release();
						}
					}
				} catch (ServerArchipelException | InterruptedException e) {
					if (doMultiReadProcedureResult < 0) {
						ExceptionHandler.handleWithLogOnly(e, "Error processing items in multi read mode!");
					}
					generalExceptionItem = new UniqueItemScanInfoMultiReadWithException(e);
				}

				// The waiting batch is cleared even after a failure. Those tags remain in
				// alreadyScannedID, so further reads of them only refresh timestamps and are not
				// queued again.
				alreadyScannedIDWaitingForValidation.clear();
			} else {
				waitValidateThread.set(true);
			}
		}
	}

	/**
	 * Accepts a request from the interface thread only when it is for this conveyor. It resets the
	 * answer state, wakes PurgeThread, and schedules a timeout answer after
	 * readTagsTimeoutForWInterface ms in case the stack is not graded by then. The scheduler
	 * exists only when the interface was started in initializeIDCodeFieldRFID.
	 */
	public void setWilgengroepInterfaceRequest(WilgengroepInterfaceRequest request) {
		if (request.getConveyorBeltID() == conveyorIdentifier) {
			wilgengroepInterfaceRequest = request;
			messageTimeoutSentToWInterface = false;
			sendMessageTimeoutForWInterface = true;
			stackCorrectnessWInterface = -1;
			synchronized (waitPurgeThreadMonitor) {
				waitPurgeThread.set(false);
				waitPurgeThreadMonitor.notifyAll();
			}
			
			sendWMessageExecutorService.schedule(()-> {sendMessageAfterTimeoutRead();}, readTagsTimeoutForWInterface, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Sends the fallback answer when PurgeThread did not answer in time: 2 if the last refresh
	 * judged the stack valid, 1 if the request announced no RFID and zero items, otherwise 0.
	 * Afterwards no further answer is sent for this request.
	 */
	private void sendMessageAfterTimeoutRead() {
		if (sendMessageTimeoutForWInterface) {
			if (lastStackValid) {
				sendMessageToWInterface(2);
				lastStackValid = false;
			} else {
				sendMessageToWInterface(!wilgengroepInterfaceRequest.hasRFID() && wilgengroepInterfaceRequest.getNoOfItems() == 0 ? 1 : 0);
			}
			messageTimeoutSentToWInterface = true;
		}
	}

	/**
	 * Runs on the reconnect scheduler every 20 seconds. If the interface has been silent for more
	 * than 20 seconds since its last message, the interface thread is restarted with a fresh
	 * answer scheduler and a timeout answer is scheduled again.
	 */
	private void checkIfNeededToReconnectToWilgenGroepAndReconnectIfNeeded() {
		if (wigengroepLastMessageTime != 0 && System.currentTimeMillis() - wigengroepLastMessageTime > 20000) {
			try {
				stopWilgenGroepInterfaceThread();
				startReadingWilgengroepInterface();
				sendWMessageExecutorService = Executors.newScheduledThreadPool(1);
				sendWMessageExecutorService.schedule(()-> {sendMessageAfterTimeoutRead();}, readTagsTimeoutForWInterface, TimeUnit.MILLISECONDS);
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}

		}
	}

	/**
	 * Lights one GPO port per answer on every open reader: 0 on port 1, 1 on port 2 and 2 on port
	 * 3; any other value lights nothing.
	 */
	public void setLightsOnWilgengroep(int stackCorrectness) {
		try {
			ArrayList<Integer> GPOPorts = new ArrayList<>();
			switch (stackCorrectness) {
			case 0:
				GPOPorts.add(1);
				break;
			case 1:
				GPOPorts.add(2);
				break;
			case 2:
				GPOPorts.add(3);
				break;

			}
			GPOPorts.addAll(GPOPorts);
			if (idCodeFieldRFID != null) {
				idCodeFieldRFID.setGPOState(GPOPorts, true);
			}
			if (idCodeFieldTCP != null) {
				idCodeFieldTCP.setGPOState(GPOPorts, true);
			}
		} catch (Exception ie) {
			ExceptionHandler.handle(ie);
		}
	}

	/**
	 * Switches all four GPO ports off on every open reader.
	 */
	public void setLightsOffWilgengroep() {
		try {
			ArrayList<Integer> GPOPorts = new ArrayList<>();
			GPOPorts.addAll(Arrays.asList(1, 2, 3, 4));
			if (idCodeFieldRFID != null) {
				idCodeFieldRFID.setGPOState(GPOPorts, false);
			}
			if (idCodeFieldTCP != null) {
				idCodeFieldTCP.setGPOState(GPOPorts, false);
			}
		} catch (Exception ie) {
			ExceptionHandler.handle(ie);
		}
	}

	public void setWigengroepLastMessageTime(long wigengroepLastMessageTime) {
		this.wigengroepLastMessageTime = wigengroepLastMessageTime;
	}

	/**
	 * Sends the answer only if the timeout answer has not gone out, and always clears the pending
	 * request; in Auto mode that makes shouldNotAllowReading drop reads until the next request
	 * arrives.
	 */
	private void sendMessageToWInterface(int stackCorrectness) {
		if (!messageTimeoutSentToWInterface) {
			stackCorrectnessWInterface = stackCorrectness;
			wInterfaceThread.sendMessage(wilgengroepInterfaceRequest, stackCorrectness);
		}
		wilgengroepInterfaceRequest = null;
	}

	private void setLabelsForWInterfaceVisible(boolean visible) {
		lblReceivedMessageWInterface.setVisible(visible);
		lblReceivedMessageWInterfaceValue.setVisible(visible);
		lblSentMessageWInterface.setVisible(visible);
		lblSentMessageWInterfaceValue.setVisible(visible);
		panelSentMessageWInterfaceValue.setVisible(visible);
	}

	/**
	 * Shows the received request and the sent answer only in Auto mode with the interface on. The
	 * request text is HTML, with a stack id line only when the id is above -1, and the sent-answer
	 * panel is coloured red, yellow or green for 0, 1 or 2.
	 */
	private void setWInterfaceLabels() {
		if (hasWilgengroepInterface && hasAutoStackCheckInterface && currentStackCheckMode == 2) {
			lblReceivedMessageWInterface.setVisible(wilgengroepInterfaceRequest != null);
			lblReceivedMessageWInterfaceValue.setVisible(wilgengroepInterfaceRequest != null);
			lblSentMessageWInterface.setVisible(stackCorrectnessWInterface != -1);
			lblSentMessageWInterfaceValue.setVisible(stackCorrectnessWInterface != -1);
			panelSentMessageWInterfaceValue.setVisible(stackCorrectnessWInterface != -1);
			if (wilgengroepInterfaceRequest != null) {
				String hasRFIDStr = wilgengroepInterfaceRequest.hasRFID() ? res.getString("lblWInterfaceYes") : res.getString("lblWInterfaceNo");
				lblReceivedMessageWInterfaceValue.setText("<HTML>" + res.getString("lblWInterfaceRFID") + " " + hasRFIDStr + "<br>"
						+ res.getString("lblWInterfaceItemsNo") + " " + wilgengroepInterfaceRequest.getNoOfItems()
						+ (wilgengroepInterfaceRequest.getStackID() > -1 ? "<br>" + res.getString("lblWInterfaceStackID") + " " + wilgengroepInterfaceRequest.getStackID() : "") + "</HTML>");
			}
			String correctnessStr = "";
			switch (stackCorrectnessWInterface) {
			case 0:
				correctnessStr = res.getString("lblWInterfaceNotCorrect");
				panelSentMessageWInterfaceValue.setBackground(ABSStyleProperties.NEW_RED_COLOR);
				break;
			case 1:
				correctnessStr = res.getString("lblWInterfaceNotComplete");
				panelSentMessageWInterfaceValue.setBackground(ABSStyleProperties.NEW_YELLOW_COLOR);
				break;
			case 2:
				correctnessStr = res.getString("lblWInterfaceComplete");
				panelSentMessageWInterfaceValue.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
				break;
			}
			lblSentMessageWInterfaceValue.setText(correctnessStr);
		} else {
			setLabelsForWInterfaceVisible(false);
		}
	}

	public boolean hasJensenInterface() {
		return hasJensenInterface;
	}


}
