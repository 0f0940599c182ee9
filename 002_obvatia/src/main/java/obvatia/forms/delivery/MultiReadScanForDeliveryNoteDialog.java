/*
 * Adapts the generic multi-read scan dialog to delivery notes in two ways. The public constructor
 * opens it over a delivery note screen with a count of dialog type 3 and shows it at once;
 * afterwards actionPrintProcess prints that screen's note and redisplays it. The static show
 * method instead builds a bare instance through the private constructor, replaces its content with
 * a single delivery note search field, and closes it as soon as that field holds a note.
 */
package obvatia.forms.delivery;

import obvatia.bl.applicationaccess.CountInfo;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.forms.scan.MultiReadScanDialog;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.sql.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The multi-read scanner window of delivery notes: out-scanning the tags a multi-read scanner
 * reads onto the delivery note shown (outscan screen 3), or, on the multi-read outscan screen
 * (screen 15), first asking for the delivery note or container to out-scan on.
 */
public class MultiReadScanForDeliveryNoteDialog extends MultiReadScanDialog {

	private transient ABSResourceBundle resDn = ABSResourceBundle.getBundle("MultiReadScan_Res");

	private JDeliveryNote deliveryNoteScreen;

	/** Opens the scanner window for the delivery note shown on the screen, of the customer. */
	public MultiReadScanForDeliveryNoteDialog(Frame f, JDeliveryNote deliveryNoteScreen, Customer customer) {
		super(f, deliveryNoteScreen, createCountInfo(customer), 3);
		this.deliveryNoteScreen = deliveryNoteScreen;
		showDialog(f);
	}

	private MultiReadScanForDeliveryNoteDialog(Frame f, JPanel centerPanel) {
		super(f, centerPanel, createCountInfo(null), 15, false);
	}

	/** The count of this workstation today for outscan on a delivery note. */
	private static CountInfo createCountInfo(Customer customer) {
		CountInfo countInfo = new CountInfo();
		// The workstation ID is set only when workstation settings exist; otherwise the count
		// carries none.
		if (ABSSettings.getWorkstationSettings() != null) {
			countInfo.setWorkstationID(ABSSettings.getWorkstationSettings().getID());
		}
		// Every count made here has dialog type 3 and today's date, whichever constructor is used.
		countInfo.setDialogType(3);
		countInfo.setCountDate(new Date(System.currentTimeMillis()));
		return countInfo;
	}

	/**
	 * Asks, over the multi-read outscan screen, for the delivery note or container to out-scan on;
	 * the screen goes on from the search field once one is entered.
	 */
	public static MultiReadScanForDeliveryNoteDialog show(JPanel centerPanel, JABSDeliveryNoteSearchField srfDeliveryNote) {
		// The frame is the nearest Frame ancestor of the panel, or null when the panel is not
		// inside one.
		Frame frame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, centerPanel);
		MultiReadScanForDeliveryNoteDialog dialog = new MultiReadScanForDeliveryNoteDialog(frame, centerPanel);
		ABSGridBagPanel panel = new ABSGridBagPanel();
		panel.addComponent(new JLabel(dialog.resDn.getString("lblDeliveryNote")), 1, 1);
		panel.addComponent(srfDeliveryNote, 1, 2);
		// Everything the base dialog built is removed, so only the label and the search field
		// remain.
		dialog.getContentPane().removeAll();
		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(panel, BorderLayout.CENTER);
		// The dialog closes only once the search field holds a note; an action with no result
		// leaves it open.
		srfDeliveryNote.addActionListener(e -> {
			if (srfDeliveryNote.getPersistentObject() != null) {
				dialog.dispose();
			}
		});
		dialog.pack();
		dialog.setLocationRelativeTo(centerPanel);
		dialog.setVisible(true);
		// Focus is requested after the dialog is visible, since a focus request on a window that
		// is not showing has no effect.
		srfDeliveryNote.requestFocusInWindow();
		return dialog;
	}

	/** Prints the delivery note the tags were out-scanned on, and shows it again on the screen. */
	protected void actionPrintProcess() {
		super.actionPrintProcess();
		// This is skipped when the dialog was opened through show, where deliveryNoteScreen is
		// never set, and also when the screen shows no packing note.
		if (deliveryNoteScreen != null && deliveryNoteScreen.getCurrentObject() instanceof PackingNote) {
			try {
				// The note is reloaded by its ID, so that the print and the redisplay both use the
				// stored state after the scans.
				PackingNote pn = (PackingNote) deliveryNoteScreen.load(deliveryNoteScreen.getCurrentObject().getID());
				new PrintDeliveryNoteReport("MultiReadScanForDeliveryNote", PrintDeliveryNoteReport.PRINT).printDeliveryNote(null, pn);
				deliveryNoteScreen.displayObject(pn);
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
		}
	}
}
