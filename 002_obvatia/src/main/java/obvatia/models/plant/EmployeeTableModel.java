/*
 * Shows one Employee per row in seven columns: number, name, e-mail, function, PDA number, and the
 * active and inactive dates, with headers from the Employee_Res bundle. The function is shown by
 * its ID, not by a code or a description.
 */
package obvatia.models.plant;

import obvatia.bl.plant.Employee;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Employees: number, name, e-mail, function and PDA number, the dates they are active.
 */
public class EmployeeTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("Employee_Res");

	private static final String[] COLUMN_KEYS = {"colEmployeeNumber", "colName", "colEmail", "colEmployeeFunction", "colPDANumber", "colDateActive", "colDateInactive"};

	/**
	 * The dates are declared as java.sql.Date, so getDateActive and getDateInactive must return
	 * values of that class.
	 */
	private static final Class[] COLUMN_CLASSES = {Long.class, String.class, String.class, Long.class, Integer.class, java.sql.Date.class, java.sql.Date.class};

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
		Employee o = (Employee) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			return Long.valueOf(o.getEmployeeNumber());
		case 1:
			return o.getName();
		case 2:
			return o.getEmail();
		case 3:
			// The function ID is boxed as Long to match COLUMN_CLASSES, and an employee without a
			// function shows an empty cell.
			return o.getEmployeeFunction() == null ? null : Long.valueOf(o.getEmployeeFunction().getID());
		case 4:
			return Integer.valueOf(o.getPDANumber());
		case 5:
			return o.getDateActive();
		case 6:
			return o.getDateInactive();
		default:
			return null;
		}
	}
}
