/*
 * Serves a cart grid whose rows are plain lists rather than business objects. Column headers come
 * from the Cart_Res bundle by the keys in COLUMN_KEYS, column classes from COLUMN_CLASSES at the
 * same index, and cell values from each row's list, shifted by one place.
 */
package obvatia.models.ors;

import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

import java.sql.Timestamp;

/**
 * Carts, a row a list of the cart's ID and its values: number, primary ID of the cart's tag, category of its cart type, status, when it was scanned
 * last and the maximum volume of its cart type.
 */
public class CartTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("Cart_Res");

	private static final String[] COLUMN_KEYS = {"lblCartNumber", "lblPrimaryID", "lblCategory", "lblStatus", "lblLastScanned", "lblMaxVolume"};

	private static final Class[] COLUMN_CLASSES = {Integer.class, String.class, Integer.class, String.class, Timestamp.class, Double.class};

	public int getColumnCount() {
		return COLUMN_KEYS.length;
	}

	public String getColumnName(int column) {
		return res.getString(COLUMN_KEYS[column]);
	}

	public Class getColumnClass(int column) {
		return COLUMN_CLASSES[column];
	}

	/** The row of a cart is the list of its values: cart ID, then the values of the columns. */
	public Object getValueAt(int row, int column) {
		java.util.List values = (java.util.List) getObjectAt(row);
		if (values == null) {
			return null;
		}
		// Index 0 of the list is the cart ID, which has no column. So column 0 (number) reads
		// index 1 and column 5 (max volume) reads index 6, and each row list needs at least seven
		// entries.
		return values.get(column + 1);
	}
}
