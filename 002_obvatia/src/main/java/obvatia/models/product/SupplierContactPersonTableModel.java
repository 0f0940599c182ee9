/*
 * Shows a supplier's contact persons in a six-column table, one ContactPerson per row, with
 * headers from the supplier bundle.
 */
package obvatia.models.product;

import obvatia.bl.customer.ContactPerson;
import obvatia.bl.IPOChild;
import obvatia.swing.table.ABSPOChildTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Contact persons of a supplier: number, name, phone, e-mail, mobile phone and fax.
 */
public class SupplierContactPersonTableModel extends ABSPOChildTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("Supplier_Res");

	private static final String[] COLUMN_KEYS = {"colContactPersonNumber", "colName", "colPhone", "colEMail", "colMobilePhone", "colFax"};

	/**
	 * Holds one class per column in COLUMN_KEYS order; the contact number is boxed as Integer to
	 * match column 0.
	 */
	private static final Class[] COLUMN_CLASSES = {Integer.class, String.class, String.class, String.class, String.class, String.class};

	/**
	 * Finds the row of the given child by its position in dataArray and delegates to getValueAt,
	 * so both paths give the same cell values.
	 */
	protected Object getValueAtColumn(IPOChild poChild, int column) {
		return getValueAt(dataArray.indexOf(poChild), column);
	}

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
		ContactPerson o = (ContactPerson) getObjectAt(row);
		// A null row yields null in every column.
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			return Integer.valueOf(o.getContactPersonNumber());
		case 1:
			return o.getName();
		case 2:
			return o.getPhone();
		case 3:
			return o.getEMail();
		case 4:
			return o.getMobilePhone();
		case 5:
			return o.getFax();
		default:
			return null;
		}
	}
}
