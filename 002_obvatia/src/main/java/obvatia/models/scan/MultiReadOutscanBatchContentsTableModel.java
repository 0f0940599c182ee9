/*
 * Shows the lines of an outscan multi-read batch as six read-only columns, one
 * MultiReadOutscanBatchContentsLine per row, taken from the base model. getValueAt maps each
 * column index to a field of that line. The header key in COLUMN_KEYS and the type in
 * COLUMN_CLASSES at the same index describe that column. Both arrays must therefore keep the order
 * and length of the switch.
 */
package obvatia.models.scan;

import obvatia.bl.scan.MultiReadOutscanBatchContentsLine;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Contents of an outscan multi-read batch: per delivery date, route, customer, department and wearer the quantity read.
 */
public class MultiReadOutscanBatchContentsTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("MultiReadScan_Res");

	private static final String[] COLUMN_KEYS = {"colDeliveryDate", "colRoute", "colCustomer", "colDepartment", "colWearer", "colQuantity"};

	private static final Class[] COLUMN_CLASSES = {java.sql.Date.class, String.class, String.class, String.class, String.class, Long.class};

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
		MultiReadOutscanBatchContentsLine o = (MultiReadOutscanBatchContentsLine) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			return o.getDeliveryDate();
		case 1:
			// Route, customer and department each show the number, a space and the description. A
			// missing description leaves the number with a trailing space, e.g. "7 ".
			return o.getRouteNumber() + " " + (o.getRouteDescription() == null ? "" : o.getRouteDescription());
		case 2:
			return o.getCustomerNumber() + " " + (o.getCustomerName() == null ? "" : o.getCustomerName());
		case 3:
			return o.getDepartmentNumber() + " " + (o.getDepartmentDescription() == null ? "" : o.getDepartmentDescription());
		case 4:
			return o.getWearerName();
		case 5:
			return Long.valueOf(o.getQuantity());
		default:
			return null;
		}
	}
}
