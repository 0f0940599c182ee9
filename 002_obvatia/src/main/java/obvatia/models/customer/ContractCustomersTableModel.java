/*
 * Lists the ContractCustomer links of a contract in five columns with headers from Contract_Res.
 * Each cell comes from the link itself, except the number and name, which come from its customer.
 */
package obvatia.models.customer;

import obvatia.bl.customer.ContractCustomer;
import obvatia.bl.customer.Customer;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * The customers of a contract: customer number and name, the period the contract applies to the
 * customer and the customer's purchase order number.
 */
public class ContractCustomersTableModel extends ABSPOTableModel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Contract_Res");

	private static final String[] COLUMN_KEYS = {"colCustomerNumber", "colCustomerName", "colStartDate", "colEndDate", "colPONumber"};

	private static final Class[] COLUMN_CLASSES = {Long.class, String.class, java.sql.Date.class, java.sql.Date.class, String.class};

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
		ContractCustomer cc = (ContractCustomer) getObjectAt(row);
		if (cc == null) {
			return null;
		}
		// Read once per cell; when the link has no customer only the first two columns are empty,
		// while the dates and the order number are still shown.
		Customer customer = cc.getCustomer();
		switch (column) {
		case 0:
			// The primitive number is boxed to Long to match the class declared for column 0.
			return customer == null ? null : Long.valueOf(customer.getNumber());
		case 1:
			return customer == null ? null : customer.getName();
		case 2:
			return cc.getStartDateCustomerContract();
		case 3:
			return cc.getEndDateCustomerContract();
		case 4:
			return cc.getPurchaseOrderNumber();
		default:
			return null;
		}
	}
}
