/*
 * Lets the user correct the delivered quantities of the packing note lines of a multi-read
 * shipment, one PackingNoteLine per row. getValueAt reads the line for display, and only the
 * delivered and delivered COG columns can be edited. An edit goes through setValueAt: it writes
 * the quantity into the line, marks the model as edited, stores the line back in its row, then
 * passes the line to the listener given to the constructor. The balance is derived on every read,
 * and the footer sums the same values getValueAt returns.
 */
package obvatia.models.scan;

import java.util.function.Consumer;

import obvatia.bl.delivery.PackingNoteLine;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * The lines of the packing notes of a multi-read shipment, whose delivered quantities can be
 * adjusted. Columns 3 to 6 hold the keys of the line (packing note, product, size, finishing
 * method) and are not shown. Every change of a delivered quantity is told to the listener.
 */
public class MultiReadShipmentAdjustmentsTableModel extends ABSPOTableModel {

	private static final long serialVersionUID = 1L;

	/** The column of the balance: delivered minus to be delivered. */
	public static final int COL_BALANCE = 12;

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("MultiReadShipment_Res");

	/** Told of each line whose delivered quantity was changed. */
	private final Consumer<PackingNoteLine> changeListener;

	/**
	 * The listener may be null; setValueAt then only updates the model.
	 */
	public MultiReadShipmentAdjustmentsTableModel(Consumer<PackingNoteLine> changeListener) {
		this.changeListener = changeListener;
	}

	public int getColumnCount() {
		return 14;
	}

	public String getColumnName(int col) {
		// The bundle field is transient and so null after deserialization; it is loaded again here
		// before the first header is read.
		if (res == null) {
			res = ABSResourceBundle.getBundle("MultiReadShipment_Res");
		}
		switch (col) {
		case 0:
			return res.getString("colPackingNote");
		case 1:
			return res.getString("colProduct");
		case 2:
			return res.getString("colDescription");
		case 3:
			return res.getString("colPackingNoteID");
		case 4:
			return res.getString("colProductID");
		case 5:
			return res.getString("colSizeID");
		case 6:
			return res.getString("colFinishingMethodID");
		case 7:
			return res.getString("colSize");
		case 8:
			return res.getString("colFinishingMethod");
		case 9:
			return res.getString("colToBeDelivered");
		case 10:
			return res.getString("colScanned");
		case 11:
			return res.getString("colDelivered");
		case 12:
			return res.getString("colBalance");
		case 13:
			return res.getString("colDeliveredCOG");
		default:
			return "";
		}
	}

	/**
	 * The packing note number and the key columns 3 to 6 are Long, and the quantity columns 9 to
	 * 13 are Integer, matching what getValueAt returns. All other columns are text.
	 */
	public Class getColumnClass(int col) {
		switch (col) {
		case 0:
		case 3:
		case 4:
		case 5:
		case 6:
			return Long.class;
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
			return Integer.class;
		default:
			return String.class;
		}
	}

	public Object getValueAt(int row, int col) {
		PackingNoteLine pnl = (PackingNoteLine) getObjectAt(row);
		if (pnl == null) {
			return null;
		}
		switch (col) {
		case 0:
			return pnl.getPackingNote() == null ? null : Long.valueOf(pnl.getPackingNote().getNoteNumber());
		case 1:
			return pnl.getProduct() == null ? null : pnl.getProduct().getCode();
		case 2:
			return pnl.getProduct() == null ? null : pnl.getProduct().getDescription(ABSSettings.getCurrentLanguage());
		case 3:
			return pnl.getPackingNote() == null ? null : Long.valueOf(pnl.getPackingNote().getID());
		case 4:
			return pnl.getProduct() == null ? null : Long.valueOf(pnl.getProduct().getID());
		case 5:
			return pnl.getSizeDefinition() == null ? null : Long.valueOf(pnl.getSizeDefinition().getID());
		case 6:
			return pnl.getFinishingMethod() == null ? null : Long.valueOf(pnl.getFinishingMethod().getID());
		case 7:
			return pnl.getSizeDefinition() == null ? null : pnl.getSizeDefinition().getCode();
		case 8:
			return pnl.getFinishingMethod() == null ? null : pnl.getFinishingMethod().getCode();
		case 9:
			return Integer.valueOf(pnl.getToBeDeliveredAmount());
		case 10:
			return Integer.valueOf(pnl.getScannedQty());
		case 11:
			return Integer.valueOf(pnl.getDeliveredAmount());
		case COL_BALANCE:
			// Normal and COG deliveries are added together and set against what was to be
			// delivered. Delivered 8, COG 2 and to be delivered 12 give a balance of -2; a surplus
			// shows as a positive number.
			return Integer.valueOf(pnl.getDeliveredAmount() + pnl.getDeliveredCogQty() - pnl.getToBeDeliveredAmount());
		case 13:
			return Integer.valueOf(pnl.getDeliveredCogQty());
		default:
			return null;
		}
	}

	/**
	 * The delivered quantities (normal and COG) can be changed; a quantity below zero is not taken.
	 */
	public boolean isCellEditable(int row, int col) {
		return col == 11 || col == 13;
	}

	public void setValueAt(Object value, int row, int col) {
		PackingNoteLine pnl = (PackingNoteLine) getObjectAt(row);
		// A value that is not a Number, or a row with no line, is ignored without marking the
		// model edited or notifying the listener.
		if (pnl == null || !(value instanceof Number) || ((Number) value).intValue() < 0) {
			return;
		}
		int qty = ((Number) value).intValue();
		if (col == 11) {
			// Entering the quantity the line already has returns here, so an unchanged cell
			// neither flags an edit nor calls the listener.
			if (qty == pnl.getDeliveredAmount()) {
				return;
			}
			pnl.setDeliveredAmount(qty);
		} else if (col == 13) {
			if (qty == pnl.getDeliveredCogQty()) {
				return;
			}
			pnl.setDeliveredCogQty(qty);
		} else {
			return;
		}
		// The line is changed and its row updated before the listener is called, so the listener
		// sees the new quantity in the line it receives.
		isAnythingEdited = true;
		updateObject(row, pnl);
		if (changeListener != null) {
			changeListener.accept(pnl);
		}
	}

	/**
	 * The footer of the grid: the number of lines under the packing note, the sums of the
	 * quantities under the quantity columns, nothing under the others.
	 */
	public Object getColumnFooterValue(int column) {
		switch (column) {
		case 0:
			return Integer.valueOf(getRowCount());
		case 9:
		case 10:
		case 11:
		case COL_BALANCE:
		case 13:
			// The sum goes through getValueAt, so the balance footer is the sum of the row
			// balances: rows with balances -2 and 3 give 1.
			int sum = 0;
			for (int i = 0; i < getRowCount(); i++) {
				Object v = getValueAt(i, column);
				if (v instanceof Number) {
					sum += ((Number) v).intValue();
				}
			}
			return Integer.valueOf(sum);
		default:
			return null;
		}
	}
}
