/*
 * Runs the printing of a set of delivery notes off the calling thread. The constructor only stores
 * the screen, the notes and the two flags. run reads the batch and presort number from PWBSettings
 * at the moment it executes and passes everything to PrintClientDeliveryNoteUtil under the dialog
 * code "OutscanSort".
 */
package obvatia.ts.pwb;

import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.ts.IScreenTS;
import obvatia.util.ABSResourceBundle;

import java.awt.Frame;
import java.util.ArrayList;

/**
 * Prints the papers of the client delivery notes of the trays unloaded from the paternoster, beside the
 * scan screen (or count screen) whose unloader asked for them.
 */
public class PrintThread extends Thread {

	private IScreenTS screen;
	private ArrayList<ClientDeliveryNote> cdns;
	private boolean printDeliveryNotes;
	private boolean printCustomerStickers;

	public PrintThread(IScreenTS screen, ArrayList<ClientDeliveryNote> cdns, boolean printDeliveryNotes,
			boolean printCustomerStickers) {
		this.screen = screen;
		this.cdns = cdns;
		this.printDeliveryNotes = printDeliveryNotes;
		this.printCustomerStickers = printCustomerStickers;
	}

	public void run() {
		// The station's batch can be cleared before the thread runs, for example by
		// ScreenSelectBatch.setInitialMode; in that case nothing is printed.
		if (PWBSettings.batch == null) {
			return;
		}
		ABSResourceBundle res = ABSResourceBundle.getBundle("TSPWB_Res");
		// Print dialogs get a parent only when the main application is a Frame, otherwise null.
		Frame frame = screen.getTSParent() instanceof Frame ? (Frame) screen.getTSParent() : null;
		// The notes go in a new list, so later additions or removals on the caller's list do not
		// affect the print.
		PrintClientDeliveryNoteUtil.printClientDeliveryNotes(PWBSettings.batch.getID(), frame, "OutscanSort",
				res.getString("Error1"), printDeliveryNotes, printCustomerStickers, PWBSettings.presortNumber,
				new ArrayList(cdns));
	}
}
