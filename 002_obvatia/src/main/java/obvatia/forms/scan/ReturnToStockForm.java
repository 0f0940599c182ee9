/*
 * Lets an operator scan a garment's ID code and bring the garment up on the return-to-stock
 * screen. The scan listener added in the constructor calls actionIDCodeScanned. That method asks
 * the scan manager for the item, puts it on the presentation object and shows its flags in a
 * separate flag pane. When the flags give a reason code, it also sets that as the default.
 * actionCancel ends the item: it hides the flag pane and clears the screen for the next scan. The
 * flag pane is created on the first showFlags call and reused after that.
 */
package obvatia.forms.scan;

import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.IScanListener;
import obvatia.scan.JMessageFlagPane;
import obvatia.scan.ScanEvent;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JDataEntryPanel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.awt.Frame;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JOptionPane;

/**
 * Returns scanned garments to stock.
 */
public class ReturnToStockForm extends JDataEntryPanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ReturnToStock_Res");

	/**
	 * Assigned only in createPresentationObject. The constructor adds its scan listener to it
	 * right after super, so it relies on that method having run by then.
	 */
	protected JReturnToStock presentation;

	/** Shows the flags of the item being returned, created on first use. */
	private JMessageFlagPane messageFlagPane;

	public ReturnToStockForm(Frame f) {
		this(0, f);
	}

	public ReturnToStockForm(int accessType, Frame f) {
		super(accessType, f, "", false);
		setTitle(res.getString("Title"));
		// the ID code read brings the item to return
		presentation.txtPrimaryID.addScanListener(new IScanListener() {
			public void scanPerformed(ScanEvent se) {
				actionIDCodeScanned(se);
			}
		});
	}

	/**
	 * Shows the item of the ID code read, with its flags and the reason code they give; an ID code
	 * refused or not found is told and nothing is shown.
	 */
	private void actionIDCodeScanned(ScanEvent se) {
		// A scan the scanner rejected shows its own error message and leaves the screen as it is.
		if (!se.isScanOk()) {
			JOptionPane.showMessageDialog(this, se.getErrorMessage(), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		UniqueItem ui;
		try {
			ui = ProxyAppServer.getInstance().getScanMgr().getUniqueItemForReturnToStock(se.getIDCode());
		}
		catch (Exception e) {
			// A failed lookup shows the exception's message and clears the current object, so the
			// item of an earlier scan does not stay on screen.
			JOptionPane.showMessageDialog(this, e.getMessage(), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			presentation.setCurrentObject(null);
			return;
		}
		presentation.setCurrentObject(ui);
		showFlags(ui.getAllUniqueItemFlags());
		ReasonCode rc = getDefaultReasonCodeFromFlags(ui.getAllUniqueItemFlags());
		// Only a non-null reason code is passed on, so with no flag giving one the presentation
		// keeps the default it already had.
		if (rc != null) {
			presentation.setDefaultReasonCode(rc);
		}
	}

	protected JABSPresentationObject createPresentationObject() {
		presentation = new JReturnToStock(this);
		presentation.setParentPresentationObject(this);
		return presentation;
	}

	/**
	 * Shows the flags of the item beside the screen; hides them when there are none.
	 */
	public void showFlags(ArrayList flags) {
		if (messageFlagPane == null) {
			// Created once with the parent frame and kept; later calls only pass it a new flag
			// list.
			messageFlagPane = new JMessageFlagPane(getParentFrame(), null, null);
		}
		messageFlagPane.showFlags(flags);
	}

	/**
	 * The default reason code of the flag with the lowest priority number; on equal priority the
	 * flag with the later start date wins. Null when no flag has a default reason code.
	 */
	public ReasonCode getDefaultReasonCodeFromFlags(ArrayList flags) {
		ReasonCode rc = null;
		if (flags == null) {
			return null;
		}
		// The rc == null test makes the first flag with a reason code win outright, so this start
		// value never decides the result on its own.
		short highestFlagPriority = 99;
		Date mostRecentFlagStartDate = ABSUtil.getABSMinDate();
		for (Iterator it = flags.iterator(); it.hasNext();) {
			Flag flag = (Flag) it.next();
			// Null entries and flags without a default reason code are skipped; if none is left
			// the result stays null.
			if (flag == null || flag.getDefaultReasonCode() == null) {
				continue;
			}
			// Only a UniqueItemFlag carries a start date; any other flag is compared with a null
			// date.
			Date flagStartDate = (flag instanceof UniqueItemFlag) ? ((UniqueItemFlag) flag).getStartDate() : null;
			// Example: flags with priority 5, then 2, then 2 with a later start date. The first is
			// taken because rc is null, the second beats it with a lower number, and the third
			// replaces the second on equal priority and later start, so its reason code is
			// returned.
			boolean thisIsTheOne = rc == null || flag.getPriority() < highestFlagPriority
					|| flag.getPriority() == highestFlagPriority
					&& ABSUtil.compareSQLDates(flagStartDate, mostRecentFlagStartDate) > 0;
			if (thisIsTheOne) {
				rc = flag.getDefaultReasonCode();
				highestFlagPriority = flag.getPriority();
				mostRecentFlagStartDate = flagStartDate;
			}
		}
		return rc;
	}

	public void actionCancel() {
		// The pane exists only once showFlags has been called.
		if (messageFlagPane != null) {
			messageFlagPane.setVisible(false);
		}
		// the item is done with (returned, ragged or dropped): the screen waits for the next one
		setMode(3);
		presentation.displayObject(null);
	}

	/**
	 * These hooks are left empty: the item arrives through the scan listener only.
	 */
	protected void actionEnterPressed() {
	}

	public void firstKeyFieldGetFocus() {
	}

	public void enableKeyFields() {
	}

	public void firstModifiableFieldGetFocus() {
	}
}
