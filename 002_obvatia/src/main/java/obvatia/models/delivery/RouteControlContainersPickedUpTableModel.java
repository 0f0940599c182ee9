/*
 * Shows one PickedUpContainers per row in a Swing table. The customer, department and consumption
 * point cells each join a number and a text with a space. The department is taken from the row's
 * distribution point once per call and shared by the customer and department columns.
 */
package obvatia.models.delivery;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.delivery.PickedUpContainers;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * The containers picked up on a route control: customer (of the stop), department and consumption point,
 * container type and quantity picked up.
 */
public class RouteControlContainersPickedUpTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("RouteStatusControl_Res");

	private static final String[] COLUMN_KEYS = {"lblCustomer", "lblDepartment", "lblConsumptionPoint", "lblContainerType", "lblQuantity"};

	private static final Class[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class, Integer.class};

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
		PickedUpContainers p = (PickedUpContainers) getObjectAt(row);
		if (p == null) {
			return null;
		}
		Department department = p.getDistributionPoint() == null ? null : p.getDistributionPoint().getDepartment();
		switch (column) {
		case 0:
			// The customer of the stop comes first. Without a stop, or without a customer on the
			// stop, it falls back to the customer of the department, and to null when neither
			// exists. For example, number 1042 and name North Depot give "1042 North Depot".
			Customer customer = p.getStop() != null && p.getStop().getCustomer() != null ? p.getStop().getCustomer()
					: (department == null ? null : department.getCustomer());
			return customer == null ? null : customer.getNumber() + " " + customer.getName();
		case 1:
			return department == null ? null : department.getNumber() + " " + department.getDescription();
		case 2:
			return p.getDistributionPoint() == null ? null
					: p.getDistributionPoint().getDistributionPointNumber() + " " + p.getDistributionPoint().getDescription();
		case 3:
			return p.getContainerType() == null ? null : p.getContainerType().getCode();
		case 4:
			// The quantity is boxed from a primitive, so this column is never null for an existing
			// row.
			return Integer.valueOf(p.getPickedUpQuantity());
		default:
			return null;
		}
	}
}
