package obvatia.models.ors;

import obvatia.bl.ors.Cart;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

import java.sql.Timestamp;

/**
 * Carts: number, primary ID of the cart's tag, category of its cart type, status, when it was scanned
 * last and the maximum volume of its cart type.
 */
public class CartTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("Cart_Res");

	private static final String[] COLUMN_KEYS = {"lblCartNumber", "lblPrimaryID", "lblCategory", "lblStatus", "lblLastScanned", "lblMaxVolume"};

	private static final Class[] COLUMN_CLASSES = {Integer.class, String.class, Integer.class, String.class, Timestamp.class, Object.class};

	public int getColumnCount() {
		return COLUMN_KEYS.length;
	}

	public String getColumnName(int column) {
		return res.getString(COLUMN_KEYS[column]);
	}

	public Class getColumnClass(int column) {
		return COLUMN_CLASSES[column];
	}

	public Object getValueAt(int row, int column) {
		Cart c = (Cart) getObjectAt(row);
		if (c == null) {
			return null;
		}
		switch (column) {
		case 0:
			return Integer.valueOf(c.getCartNumber());
		case 1:
			return c.getCartUniqueID() == null ? null : c.getCartUniqueID().getPrimaryID();
		case 2:
			return c.getCartType() == null ? null : Integer.valueOf(c.getCartType().getCategory());
		case 3:
			return c.getStatus() == null ? null : c.getStatus().getDescription();
		case 4:
			return c.getLastUsedTimeStamp();
		case 5:
			return c.getCartType() == null ? null : c.getCartType().getMaxVolume();
		default:
			return null;
		}
	}
}
