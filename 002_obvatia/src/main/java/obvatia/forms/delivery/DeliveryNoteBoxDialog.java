/*
 * Modal dialog that splits one delivery note over numbered boxes. A spinner picks the box, a
 * DeliveryNoteBoxTable shows each line's quantity for that box, and saveBox writes those
 * quantities through the delivery manager. The quantities are saved whenever the box changes, on
 * Save and on Close, so switching boxes does not drop what was typed.
 */
package obvatia.forms.delivery;

import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteBoxQuantity;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Splits a delivery note over boxes: for the box chosen (a new box gets the next box label number)
 * how much of each line goes into it; saving stores the quantities of the box.
 */
public class DeliveryNoteBoxDialog extends JDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryNoteBox_Res");

	private PackingNote packingNote;
	private JDeliveryNote deliveryNoteScreen;
	private DeliveryNoteBoxTable boxTable;
	private JSpinner spnBox;

	public DeliveryNoteBoxDialog(Frame owner, PackingNote packingNote, JDeliveryNote deliveryNoteScreen) {
		super(owner, true);
		this.packingNote = packingNote;
		this.deliveryNoteScreen = deliveryNoteScreen;
		setTitle(res.getString("titleBoxes") + " " + packingNote.getNoteNumber());
		int box = 1;
		try {
			// Math.max keeps the start at 1 or more, because the spinner model refuses a value
			// below its minimum of 1. If the call fails, box 1 is shown.
			box = Math.max(1, ProxyAppServer.getInstance().getDeliveryMgr().getNextBoxLabelNumber(packingNote.getID()));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		spnBox = new JSpinner(new SpinnerNumberModel(box, 1, 9999, 1));
		spnBox.addChangeListener(e -> {
			// The box being left is saved before the table switches to the new number, while the
			// table still holds that box's quantities.
			saveBox();
			boxTable.setBoxNumber(((Number) spnBox.getValue()).intValue());
		});
		boxTable = new DeliveryNoteBoxTable(packingNote, box);
		JButton btnSave = new JButton(res.getString("btnSave"));
		btnSave.addActionListener(e -> saveBox());
		JButton btnClose = new JButton(res.getString("btnClose"));
		btnClose.addActionListener(e -> {
			saveBox();
			dispose();
		});
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(new JLabel(res.getString("lblBoxNumber")));
		top.add(spnBox);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnSave);
		buttons.add(btnClose);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(boxTable, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(900, 500);
		setLocationRelativeTo(owner);
	}

	/** Stores the quantities of the box shown (a line not yet in the box only when it gets a quantity). */
	private void saveBox() {
		// Only access level 0 on the delivery note screen writes anything; at any other level the
		// box is only shown.
		if (deliveryNoteScreen.getAccessLevel() != 0) {
			return;
		}
		try {
			for (Object o : boxTable.getTableModel().getDataArray()) {
				PackingNoteBoxQuantity box = (PackingNoteBoxQuantity) o;
				if (box.getID() > 0) {
					ProxyAppServer.getInstance().getDeliveryMgr().genericUpdate(box);
				} else if (box.getDeliveredQuantity() != 0) {
					// The new ID is kept on the row, so the next save updates it instead of
					// creating it a second time.
					box.setID(ProxyAppServer.getInstance().getDeliveryMgr().genericCreate(box));
				}
			}
		} catch (Exception ex) {
			// One failure ends the loop, so rows after it are not written on this pass.
			ExceptionHandler.handle(ex);
		}
	}
}
