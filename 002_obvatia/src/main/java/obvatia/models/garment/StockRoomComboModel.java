/*
 * Supplies stock rooms to a combo box as two text columns: code, then name.
 */
package obvatia.models.garment;

import obvatia.bl.garment.StockRoom;
import obvatia.swing.table.ABSPOTableModel;

/**
 * Combo box model of stock rooms: code and name.
 */
public class StockRoomComboModel extends ABSPOTableModel {

	public int getColumnCount() {
		return 2;
	}

	public Class getColumnClass(int column) {
		return String.class;
	}

	public Object getValueAt(int row, int column) {
		StockRoom sr = (StockRoom) getObjectAt(row);
		if (sr == null) {
			return null;
		}
		// Column 0 gives the code; any other column gives the name.
		return column == 0 ? sr.getCode() : sr.getName();
	}
}
