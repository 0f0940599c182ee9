/*
 * F7 action for the special scans of the current batch. It fetches the customers that need boxes
 * and lists each customer with its number of boxes in a yes/no question. On yes, it has the server
 * create the client delivery notes for them and switches itself off. Errors are shown in a dialog.
 * Every path inside the try returns the focus to the ID code field.
 */
package obvatia.ts.pwb;

import obvatia.dto.pwb.DTOCustomerSpecialScansOnBatch;
import obvatia.proxy.ProxyAppServer;
import obvatia.ts.ActionTS;
import obvatia.ts.OptionPaneTS;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Reserves boxes for the special scans of the customers of the batch: the customers and the boxes they
 * need are shown, and on confirmation their client delivery notes are made.
 */
public class ActionSpecialScans extends ActionTS {

	private PWBGenericScanPanel screen;
	private ABSResourceBundle res = ABSResourceBundle.getBundle("TSPWB_Res");

	public ActionSpecialScans(PWBGenericScanPanel screen, String description) {
		super(description, KeyEvent.VK_F7, "/obvatia/icons/Process.gif");
		this.screen = screen;
	}

	public void actionPerformed(ActionEvent e) {
		// This early return comes before the try, so without a batch the focus is not moved.
		if (PWBSettings.batch == null) {
			return;
		}
		try {
			List<DTOCustomerSpecialScansOnBatch> list = ProxyAppServer.getInstance().getPWBMgr()
					.getAllResidentialSpecialScansForBatch(PWBSettings.batch.getID(), true);
			// A null or empty list means there are no special scans to reserve boxes for, so no
			// question is asked.
			if (list == null || list.isEmpty()) {
				return;
			}
			// Each customer adds one line such as "\n1001 Name: 3", where 3 is the number of boxes
			// needed.
			StringBuilder msg = new StringBuilder(res.getString("msgSpecialScansBoxes"));
			for (Iterator<DTOCustomerSpecialScansOnBatch> it = list.iterator(); it.hasNext();) {
				DTOCustomerSpecialScansOnBatch dto = it.next();
				msg.append("\n").append(dto.getCustomerNumber()).append(" ").append(dto.getCustomerName())
						.append(": ").append(dto.getNeededBoxes());
			}
			int answer = OptionPaneTS.showConfirmDialog(screen, msg.toString(), res.getString("Question"),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (answer != JOptionPane.YES_OPTION) {
				return;
			}
			// The list is copied into a new ArrayList before being handed over; the list from the
			// server is not passed directly.
			ProxyAppServer.getInstance().getPWBMgr().createClientDeliveryNotesForSpecialScans(PWBSettings.batch.getID(),
					new ArrayList<DTOCustomerSpecialScansOnBatch>(list));
			// Switched off only after the notes were created without an exception, so the same
			// reservation cannot be started again from this action.
			setEnabled(false);
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, ex.getMessage());
		} finally {
			// Runs after success, a no, an empty list or an error, so the scanner field is ready
			// for the next scan.
			screen.IDCodeField.requestFocus();
		}
	}
}
