/*
 * Shows ContractPurchaseOrder rows in seven columns, with headers and column classes taken from
 * two parallel arrays indexed by column.
 */
package obvatia.models.customer;

import obvatia.bl.customer.ContractPurchaseOrder;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Purchase order numbers of a contract: number, value, invoiced amount, start and expiration date.
 */
public class PONumbersTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("ContractCustomerAdd_Res");

	/**
	 * COLUMN_KEYS and COLUMN_CLASSES must keep the same length and order as the cases in
	 * getValueAt; the column count is taken from the keys.
	 */
	private static final String[] COLUMN_KEYS = {"colPurchaseOrderNumber", "colValue", "colStartDate", "colExpirationDate", "colInvoicedAmount", "colWarnPercentage", "colMaxPercentage"};

	private static final Class[] COLUMN_CLASSES = {String.class, Double.class, java.sql.Date.class, java.sql.Date.class, Double.class, Double.class, Double.class};

	public int getColumnCount() {
		return COLUMN_KEYS.length;
	}

	public String getColumnName(int column) {
		return res.getString(COLUMN_KEYS[column]);
	}

	public Class getColumnClass(int column) {
		// No default here: an index outside the array throws ArrayIndexOutOfBoundsException.
		return COLUMN_CLASSES[column];
	}

	public Object getValueAt(int row, int column) {
		ContractPurchaseOrder o = (ContractPurchaseOrder) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			return o.getPurchaseOrderNumber();
		case 1:
			// Primitive amounts and percentages are boxed to Double so they match the declared
			// column class.
			return Double.valueOf(o.getValue());
		case 2:
			return o.getStartDate();
		case 3:
			return o.getExpirationDate();
		case 4:
			return Double.valueOf(o.getInvoicedAmount());
		case 5:
			return Double.valueOf(o.getWarnPercentage());
		case 6:
			return Double.valueOf(o.getMaxPercentage());
		default:
			return null;
		}
	}
}
