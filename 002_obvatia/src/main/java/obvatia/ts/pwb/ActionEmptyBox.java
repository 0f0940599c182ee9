/*
 * F12 action on the outscan screen. It asks the server for the client delivery note of the last
 * scanned item's client in the current batch and lets the user confirm the box number. On yes, it
 * marks the note emptied on the server, prints it and tells the screen. Any exception is shown in
 * an error dialog and ends the action.
 */
package obvatia.ts.pwb;

import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.proxy.ProxyAppServer;
import obvatia.ts.ActionTS;
import obvatia.ts.OptionPaneTS;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * Empties the box of the client of the item scanned last: its client delivery note of the batch is
 * marked emptied and its papers are printed.
 */
public class ActionEmptyBox extends ActionTS {

	private ScreenOutscan screen;
	private ABSResourceBundle res = ABSResourceBundle.getBundle("TSPWB_Res");

	public ActionEmptyBox(ScreenOutscan screen) {
		super(ABSResourceBundle.getBundle("TSPWB_Res").getString("btnEmptyBox"), KeyEvent.VK_F12,
				"/obvatia/ts/icons/MoveDown.gif");
		this.screen = screen;
	}

	public void actionPerformed(ActionEvent e) {
		// Without a batch or a scanned item there is no client, so nothing happens.
		if (PWBSettings.batch == null || screen.uniqueItemScanInfo == null) {
			return;
		}
		try {
			ClientDeliveryNote cdn = ProxyAppServer.getInstance().getPWBMgr().getClientDelNoteForEmptyBox(
					screen.uniqueItemScanInfo.getClientID(), PWBSettings.batch.getID());
			// A null note means there is no box to empty for this client; the action ends
			// silently.
			if (cdn == null) {
				return;
			}
			// The question shows the box number of the note, so the user can check which box is
			// meant.
			int answer = OptionPaneTS.showConfirmDialog(screen, res.getString("msgEmptyBox") + " " + cdn.getBoxNumber(),
					res.getString("Question"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (answer != JOptionPane.YES_OPTION) {
				return;
			}
			// The note is marked emptied before printing starts, so a later print failure does not
			// undo the mark.
			ProxyAppServer.getInstance().getPWBMgr().updateEmptiedClientDeliveryNote(cdn.getID());
			// printReport takes a list, so the single note is wrapped in one.
			ArrayList<ClientDeliveryNote> cdns = new ArrayList<ClientDeliveryNote>();
			cdns.add(cdn);
			screen.printReport(cdns, true, false);
			// Reached only when the update and the print call returned without an exception.
			screen.popupClosedOk();
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, ex.getMessage());
		}
	}
}
