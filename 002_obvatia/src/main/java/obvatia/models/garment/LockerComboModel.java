/*
 * One-column combo model that shows a Locker row by its locker value, any other row by toString,
 * and a missing row as null.
 */
package obvatia.models.garment;

import obvatia.bl.garment.Locker;
import obvatia.swing.table.ABSPOTableModel;

/**
 * Combo box model of the lockers of a bank: each row a locker (its number), or the locker itself.
 */
public class LockerComboModel extends ABSPOTableModel {

	public int getColumnCount() {
		return 1;
	}

	public Class getColumnClass(int column) {
		return String.class;
	}

	public Object getValueAt(int row, int column) {
		Object locker = getObjectAt(row);
		if (locker instanceof Locker) {
			return ((Locker) locker).getLocker();
		}
		return locker == null ? null : locker.toString();
	}
}
