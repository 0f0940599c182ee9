/*
 * Shows the container types a customer may use as a three-column table. Headers come from the
 * AllowedContainerTypes_Res bundle by key, and each cell reads one getter of the row's
 * ContainerType. COLUMN_KEYS and COLUMN_CLASSES must keep the same length and order as the cases
 * in getValueAt.
 */
package obvatia.models.customer;

import obvatia.bl.delivery.ContainerType;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Container types a customer may use: code, description and default tare weight.
 */
public class AvailableCustomerContainerTypesTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("AllowedContainerTypes_Res");

	private static final String[] COLUMN_KEYS = {"colCode", "colDescription", "colDefaultTareWeight"};

	private static final Class[] COLUMN_CLASSES = {String.class, String.class, Double.class};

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
		ContainerType o = (ContainerType) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			return o.getCode();
		case 1:
			return o.getDescription();
		case 2:
			// The primitive tare weight is boxed so the cell value matches the Double class
			// declared for column 2.
			return Double.valueOf(o.getDefaultTareWeight());
		default:
			return null;
		}
	}
}
