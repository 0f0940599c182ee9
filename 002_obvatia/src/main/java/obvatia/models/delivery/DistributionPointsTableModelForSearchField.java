/*
 * Supplies a table of DistributionPoint rows for the distribution point search field. The customer
 * columns are read through the point's department, and the delivery point column is read through
 * its delivery point. Missing links give null cells.
 */
package obvatia.models.delivery;

import obvatia.bl.customer.DistributionPoint;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Distribution points found by the search field: number, description, customer, department and delivery point, active.
 */
public class DistributionPointsTableModelForSearchField extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("ABSDistributionPointSearchField_Res");

	private static final String[] COLUMN_KEYS = {"colDistributionPointNumber", "colDescription", "colCustomerNumber", "colCustomerName", "colDepartment", "colDeliveryPoint", "colActive"};

	/**
	 * The classes are indexed by column number in COLUMN_KEYS order. Column 6 is Boolean so that
	 * the active flag can render as a check box.
	 */
	private static final Class[] COLUMN_CLASSES = {Long.class, String.class, Long.class, String.class, Long.class, String.class, Boolean.class};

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
		DistributionPoint o = (DistributionPoint) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			return Long.valueOf(o.getDistributionPointNumber());
		case 1:
			return o.getDescription();
		case 2:
			// The customer comes from the department, so a null department or a null customer
			// gives null in both customer columns.
			return o.getDepartment() == null || o.getDepartment().getCustomer() == null ? null : Long.valueOf(o.getDepartment().getCustomer().getNumber());
		case 3:
			return o.getDepartment() == null || o.getDepartment().getCustomer() == null ? null : o.getDepartment().getCustomer().getName();
		case 4:
			return o.getDepartment() == null ? null : Long.valueOf(o.getDepartment().getNumber());
		case 5:
			// Shows the delivery point code, or null when the point has no delivery point.
			return o.getDeliveryPoint() == null ? null : o.getDeliveryPoint().getCode();
		case 6:
			return Boolean.valueOf(o.isActive());
		default:
			return null;
		}
	}
}
