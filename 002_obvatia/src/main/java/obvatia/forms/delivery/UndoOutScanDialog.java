/*
 * A non-modal dialog where each code scanned into the text field (ended by Enter) is looked up as
 * a unique item, checked by the subclass's acceptsItem, matched to a line of the packing note and
 * then has its out-scan undone on the server. After an undo the owning delivery note screen is
 * given the note fetched again. Errors show in the result label and in a message box. The field is
 * cleared on every scan so the next code can follow at once.
 */
package obvatia.forms.delivery;

import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.scan.UniqueItem;
import obvatia.dto.DTONumber;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Takes garments out-scanned onto a delivery note off it again: each code scanned is looked up and
 * its out-scan on the line of the note for its article is undone; the delivery note screen then
 * shows the note again. The kinds of items the dialog accepts are those of the subclass.
 */
public abstract class UndoOutScanDialog extends JDialog {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryNote_Res");

	protected JDeliveryNote deliveryNoteScreen;
	protected PackingNote packingNote;
	private JTextField txtScan;
	private JLabel lblResult;

	public UndoOutScanDialog(Frame owner, JDeliveryNote deliveryNoteScreen, PackingNote packingNote) {
		// false makes the dialog non-modal, so the delivery note screen stays usable while
		// scanning.
		super(owner, false);
		this.deliveryNoteScreen = deliveryNoteScreen;
		this.packingNote = packingNote;
		setTitle(res.getString("titleUndoOutScan"));
		txtScan = new JTextField(25);
		txtScan.addActionListener(e -> actionScan());
		lblResult = new JLabel(" ");
		JButton btnClose = new JButton(res.getString("btnClose"));
		btnClose.addActionListener(e -> {
			actionDestroy();
			dispose();
		});
		JPanel scan = new JPanel(new FlowLayout(FlowLayout.LEFT));
		scan.add(new JLabel(res.getString("lblScanItem")));
		scan.add(txtScan);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnClose);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(scan, BorderLayout.NORTH);
		getContentPane().add(lblResult, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
	}

	public void requestFocusOnScanField() {
		txtScan.requestFocusInWindow();
	}

	/** Whether the dialog takes the item (packs, or pool and non-pool garments). */
	protected abstract boolean acceptsItem(UniqueItem item);

	private void actionScan() {
		String code = txtScan.getText() == null ? "" : txtScan.getText().trim();
		// The field is cleared before any check, so even a refused code leaves it ready for the
		// next scan; blank or whitespace-only input does nothing.
		txtScan.setText("");
		if (code.length() == 0) {
			return;
		}
		try {
			UniqueItem item = ProxyAppServer.getInstance().getScanMgr().getUniqueItem(code, false);
			// An unknown code and an item of the wrong kind get the same message as an item not
			// found on the note.
			if (item == null || !acceptsItem(item)) {
				showError(res.getString("msgItemNotOnNote") + " " + code);
				return;
			}
			PackingNoteLine line = findLine(item);
			if (line == null) {
				showError(res.getString("msgItemNotOnNote") + " " + code);
				return;
			}
			// The DTONumber pairs the matched line's ID with the note's ID; the item is passed by
			// its own ID.
			ProxyAppServer.getInstance().getDeliveryMgr().undoOutscan(new DTONumber(line.getID(), packingNote.getID()), Long.valueOf(item.getID()));
			lblResult.setText(res.getString("msgOutScanUndone") + " " + code);
			// The note is fetched again so the screen shows the quantities after the undo, not the
			// ones the dialog opened with.
			deliveryNoteScreen.displayObject(ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(packingNote.getID()));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		// Reached after an undo or a handled exception; the early returns for refused codes above
		// skip it.
		requestFocusOnScanField();
	}

	/** The line of the note of the item's article, size and finishing method. */
	private PackingNoteLine findLine(UniqueItem item) throws Exception {
		// The note is read from the server again instead of using the packingNote field, so lines
		// added since the dialog opened are found too.
		PackingNote pn = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(packingNote.getID());
		if (pn == null || pn.getAllPackingNoteLines() == null) {
			return null;
		}
		for (PackingNoteLine pnl : pn.getAllPackingNoteLines()) {
			// Product and size must match by ID; the finishing method is compared only when the
			// item has one, so an item without it matches the first line of its product and size
			// whatever that line's method. The first matching line wins.
			if (sameID(pnl.getProduct(), item.getProduct()) && sameID(pnl.getSizeDefinition(), item.getSizeDefinition())
					&& (item.getFinishingMethod() == null || sameID(pnl.getFinishingMethod(), item.getFinishingMethod()))) {
				return pnl;
			}
		}
		return null;
	}

	private static boolean sameID(obvatia.bl.PersistentObject a, obvatia.bl.PersistentObject b) {
		// A null on either side never matches.
		return a != null && b != null && a.getID() == b.getID();
	}

	private void showError(String message) {
		lblResult.setText(message);
		JOptionPane.showMessageDialog(this, message, res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
	}

	/** Leaves the scan field empty for the next time. */
	public void actionDestroy() {
		// Only resets the fields; the close button disposes the dialog right after this.
		txtScan.setText("");
		lblResult.setText(" ");
	}
}
