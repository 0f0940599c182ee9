/*
 * Combo box that lists a customer's bulk packing notes by note number and delivery date.
 * createComboBox makes it empty with its own model. The box keeps that model so refreshBulkNotes
 * can reload the rows from the delivery manager.
 */
package obvatia.forms.delivery;

import obvatia.bl.delivery.PackingNote;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

/**
 * Combo box of delivery (packing) notes: note number and delivery date.
 */
public class PackingNoteComboBox extends JABSComboBox {

	private PackingNoteComboModel cmbModel;

	/**
	 * The constructor is private, so boxes are made only through createComboBox.
	 */
	private PackingNoteComboBox(PackingNoteComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** An empty box; refreshBulkNotes fills it. */
	public static PackingNoteComboBox createComboBox() {
		return new PackingNoteComboBox(new PackingNoteComboModel());
	}

	/** Loads the bulk notes of the customer. */
	public void refreshBulkNotes(long customerID) {
		try {
			cmbModel.setDataArray(ProxyAppServer.getInstance().getDeliveryMgr().getBulkPackingNotesForCustomer(customerID));
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			// After a failed load the box is emptied, so it does not keep showing the previous
			// customer's notes.
			cmbModel.removeAllRows();
		}
	}

	/** Rows of the box: note number and delivery date. */
	static class PackingNoteComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			// Column 0 is the note number as a Long; every other column index is treated as the
			// delivery date.
			return column == 0 ? Long.class : java.sql.Date.class;
		}

		public Object getValueAt(int row, int column) {
			PackingNote obj = (PackingNote) getObjectAt(row);
			// A missing row object gives null in every column instead of an exception.
			if (obj == null) {
				return null;
			}
			return column == 0 ? (Object) Long.valueOf(obj.getNoteNumber()) : obj.getDeliveryDate();
		}
	}
}
