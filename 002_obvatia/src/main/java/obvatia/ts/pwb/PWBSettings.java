package obvatia.ts.pwb;

import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.FlagOptions;
import obvatia.bl.product.Color;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.URIScanInfo;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JConfirmFlagPane;
import obvatia.scan.JMessageFlagPane;
import obvatia.swing.ABSSettings;
import obvatia.util.ExceptionHandler;

import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * State shared by the screens of the residential (PWB) station programs: the settings read at start-up,
 * the batch, customer, client and delivery note worked on, the label printer and the flag panes.
 */
public class PWBSettings {

	/** setting ALLOWMODIFYITEMPROPERTIES: 3 and 4 allow item properties to be changed at the scan */
	public static int ALLOWMODIFYITEMPROPERTIES;
	/** setting BATCHCODEUSAGE: how the production code of a batch is made */
	public static int BATCH_USAGE;
	/** setting RECORDEMPLCLIENTDELNOTE: above 0 the employee is recorded on the client delivery notes */
	public static int RECORDEMPLCLIENTDELNOTE;
	/** setting PWBSCANBYROUTE */
	public static boolean SCAN_BY_ROUTE;

	/** module RESIDENTDELNOTE of the plant */
	public static boolean hasResidentDelNote;

	public static Batch batch;
	public static int presortNumber;
	public static Customer customer;
	public static Client client;
	public static ClientDeliveryNote clientDeliveryNote;

	public static LabelPrinter labelPrinter;
	public static boolean isLabelPrinterAttached;

	/** the unique ID configurations of the items scanned */
	public static ArrayList uiConfigurations;

	/** the ID code scanned last */
	public static String lastIDCode;

	public static JConfirmFlagPane confirmFlagPane;
	public static JMessageFlagPane messageFlagPane;

	private static ArrayList showFlagsOptions;
	private static ArrayList flagSounds;

	private PWBSettings() {
	}

	/**
	 * Reads the settings and the flag options of the scan dialog type.
	 */
	public static void initialize(int dialogType) throws Exception {
		ProxyAppServer proxy = ProxyAppServer.getInstance();
		String plantCode = ABSSettings.getCurrentBusinessUnit().getPlant().getCode();

		ALLOWMODIFYITEMPROPERTIES = proxy.getIntegerSettingValue("ALLOWMODIFYITEMPROPERTIES");
		BATCH_USAGE = proxy.getIntegerSettingValue("BATCHCODEUSAGE");
		RECORDEMPLCLIENTDELNOTE = proxy.getIntegerSettingValue("RECORDEMPLCLIENTDELNOTE");
		SCAN_BY_ROUTE = proxy.getBooleanSettingValue("PWBSCANBYROUTE");
		hasResidentDelNote = proxy.hasModule(plantCode, "RESIDENTDELNOTE");

		uiConfigurations = proxy.getConfigurationMgrHelper().getAllUniqueIdConfigurations(ABSSettings.getCurrentBusinessUnit().getID(), 1);

		showFlagsOptions = proxy.getScanMgr().getShowFlagsPerDialog(dialogType);
		try {
			flagSounds = proxy.getScanMgr().getFlagSoundsForDialog(dialogType);
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, "Error");
			flagSounds = null;
		}

		batch = null;
		presortNumber = 0;
		customer = null;
		client = null;
		clientDeliveryNote = null;
		labelPrinter = null;
		isLabelPrinterAttached = false;
		lastIDCode = null;
		confirmFlagPane = null;
		messageFlagPane = null;
	}

	/**
	 * @return true when the batch was closed (by this or another station)
	 */
	public static boolean isBatchClosed(long batchID) {
		try {
			return ProxyAppServer.getInstance().getPWBMgr().isBatchClosed(batchID);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			return false;
		}
	}

	/**
	 * Shows the flags that must be confirmed (the first priority group and the flags shown always) in a new
	 * confirm pane; its answer is read from confirmFlagPane.
	 * 
	 * @return true (also when there is nothing to confirm)
	 */
	public static boolean confirmFlags(Frame parent, ArrayList flags) {
		if (flags == null) {
			return true;
		}
		if (confirmFlagPane != null) {
			confirmFlagPane.dispose();
		}
		confirmFlagPane = new JConfirmFlagPane(parent, showFlagsOptions, flagSounds);
		placeFlagPane(confirmFlagPane);
		confirmFlagPane.showFlags(filterFlags(flags, true));
		return true;
	}

	/**
	 * Shows the flags that need no confirmation in the message pane.
	 */
	public static void showNotConfirmedFlags(Frame parent, ArrayList flags) {
		if (flags == null) {
			return;
		}
		showInMessagePane(parent, filterFlags(flags, false));
	}

	/**
	 * Shows all flags in the message pane.
	 */
	public static void showAllFlags(Frame parent, ArrayList flags) {
		if (flags == null) {
			return;
		}
		showInMessagePane(parent, flags);
	}

	private static void showInMessagePane(Frame parent, ArrayList flags) {
		if (messageFlagPane == null) {
			messageFlagPane = new JMessageFlagPane(parent, showFlagsOptions, flagSounds);
		}
		placeFlagPane(messageFlagPane);
		messageFlagPane.setAlwaysOnTop(true);
		messageFlagPane.showFlags(flags);
	}

	/**
	 * Puts the pane where the user last left the flag screen (if ever), at its size or else 602 by 203.
	 */
	private static void placeFlagPane(java.awt.Window pane) {
		if (!(ABSSettings.getFlagScreenXCoordinate() == 0 && ABSSettings.getFlagScreenYCoordinate() == 0)) {
			pane.setLocation(ABSSettings.getFlagScreenXCoordinate(), ABSSettings.getFlagScreenYCoordinate());
			pane.setSize(ABSSettings.getFlagScreenHeight() > 0 && ABSSettings.getFlagScreenWidth() > 0
					? new Dimension(ABSSettings.getFlagScreenWidth(), ABSSettings.getFlagScreenHeight()) : new Dimension(602, 203));
		}
	}

	/**
	 * The flags of the first priority (the list sorted by priority) and those shown always; of these, the
	 * ones whose options confirm as onlyConfirm asks (flags without options stay).
	 */
	private static ArrayList filterFlags(ArrayList flags, boolean onlyConfirm) {
		ArrayList result = new ArrayList();
		int priority = 0;
		boolean firstPrio = true;
		for (Iterator it = flags.iterator(); it.hasNext();) {
			Flag flag = (Flag) it.next();
			if (result.size() == 0) {
				priority = flag.getPriority();
			}
			if (firstPrio && priority != flag.getPriority()) {
				firstPrio = false;
			}
			if (firstPrio || flag.isShowAlways()) {
				result.add(flag);
			}
			priority = flag.getPriority();
		}
		for (Iterator it = result.iterator(); it.hasNext();) {
			Flag flag = (Flag) it.next();
			int index = showFlagsOptions == null ? -1 : showFlagsOptions.indexOf(flag);
			FlagOptions fo = index == -1 ? null : (FlagOptions) showFlagsOptions.get(index);
			if (fo != null && fo.isConfirm() != onlyConfirm) {
				it.remove();
			}
		}
		return result;
	}

	/**
	 * Gives the scanned residential item the product, size, finishing method, washing process and color
	 * chosen.
	 * 
	 * @return false when the server refused it (the error is shown)
	 */
	public static boolean assignProduct(String IDCode, URIScanInfo uri, Product product, SizeDefinition size,
			FinishingMethod finishingMethod, WashingProcess washingProcess, Color color) {
		try {
			ProxyAppServer.getInstance().getPWBMgr().assignProduct(uri.getId(), product.getID(), size.getID(),
					finishingMethod == null ? -1 : finishingMethod.getID(), washingProcess == null ? -1 : washingProcess.getID(),
					color == null ? -1 : color.getID());
			return true;
		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, IDCode);
			return false;
		}
	}
}
