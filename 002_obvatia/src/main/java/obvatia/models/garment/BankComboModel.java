/*
 * Combo box model with one String column: the row object's toString, or null for a missing row.
 */
package obvatia.models.garment;

import obvatia.swing.table.ABSPOTableModel;

/**
 * Combo box model of the banks of lockers: each row a bank (its name).
 */
public class BankComboModel extends ABSPOTableModel {

	public int getColumnCount() {
		return 1;
	}

	public Class getColumnClass(int column) {
		return String.class;
	}

	public Object getValueAt(int row, int column) {
		Object bank = getObjectAt(row);
		return bank == null ? null : bank.toString();
	}
}
