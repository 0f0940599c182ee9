/*
 * Lists the customers a rag reason applies to in a three-column table, one Customer per row, with
 * headers from the rag reason bundle.
 */
package obvatia.models.scan;

import obvatia.bl.customer.Customer;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Customers a rag reason is limited to: number, name and city.
 */
public class CustomersForRagReasonTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("RagReason_Res");

	private static final String[] COLUMN_KEYS = {"colCustomerNumber", "colCustomerName", "colCity"};

	private static final Class[] COLUMN_CLASSES = {Long.class, String.class, String.class};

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
		Customer o = (Customer) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			// The customer number is boxed as Long to match column 0.
			return Long.valueOf(o.getNumber());
		case 1:
			return o.getName();
		case 2:
			// The city comes from the visit address and is null when the customer has none.
			return o.getVisitAddress() == null ? null : o.getVisitAddress().getCity();
		default:
			return null;
		}
	}
}
