/*
 * Shows a client's contact persons in an eight-column table, one ClientContactPerson per row, with
 * headers from the client bundle.
 */
package obvatia.models.pwb;

import obvatia.bl.pwb.ClientContactPerson;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Contact persons of a client: number, name, phone, e-mail, mobile phone, fax, invoice contact and how invoices are sent.
 */
public class ClientContactPersonTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("Client_Res");

	private static final String[] COLUMN_KEYS = {"colNumber", "colName", "colPhone", "colEmail", "colMobilePhone", "colFax", "colInvoiceContactPerson", "colSendInvoiceBy"};

	/**
	 * Index-aligned with COLUMN_KEYS. Column 6 is Boolean, so a table that renders by column class
	 * can show the invoice contact flag as a check box, while column 7 stays a raw Integer.
	 */
	private static final Class[] COLUMN_CLASSES = {Integer.class, String.class, String.class, String.class, String.class, String.class, Boolean.class, Integer.class};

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
		ClientContactPerson o = (ClientContactPerson) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			return Integer.valueOf(o.getNumber());
		case 1:
			return o.getName();
		case 2:
			return o.getPhone();
		case 3:
			return o.getEmail();
		case 4:
			return o.getMobilePhone();
		case 5:
			return o.getFax();
		case 6:
			// The primitive flag and number are boxed to the classes declared for columns 6 and 7.
			return Boolean.valueOf(o.isInvoiceContactPerson());
		case 7:
			return Integer.valueOf(o.getSendInvoiceBy());
		default:
			return null;
		}
	}
}
