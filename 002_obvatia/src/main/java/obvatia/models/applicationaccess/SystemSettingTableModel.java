/*
 * Shows the system settings from the inherited row list, one SystemSetting per row, with headers
 * from the bundle keys and every column declared as String. A missing row gives empty cells.
 */
package obvatia.models.applicationaccess;

import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * System settings of a plant: name, value, type and description.
 */
public class SystemSettingTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("SystemSetting_Res");

	private static final String[] COLUMN_KEYS = {"colName", "colValue", "colSettingType", "colDescription"};

	private static final Class[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class};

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
		SystemSetting o = (SystemSetting) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			return o.getName();
		case 1:
			return o.getValue();
		case 2:
			// The setting type is turned into text so it matches the String class declared for the
			// column.
			return String.valueOf(o.getSettingType());
		case 3:
			return o.getDescription();
		default:
			return null;
		}
	}
}
