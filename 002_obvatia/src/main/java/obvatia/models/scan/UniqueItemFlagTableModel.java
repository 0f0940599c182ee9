/*
 * Shows the flags of a unique item in five read-only columns, one UniqueItemFlag per row. Header
 * keys and column classes are arrays indexed like the switch in getValueAt. The priority column is
 * declared Short, matching the Short that getValueAt wraps the getter's value in.
 */
package obvatia.models.scan;

import obvatia.bl.scan.UniqueItemFlag;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Flags of a unique item: the flag, since when, its priority and the free text.
 */
public class UniqueItemFlagTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainUnique_Res");

	private static final String[] COLUMN_KEYS = {"colFlagCode", "colFlagDescription", "colFlagStartDate", "colFlagPriority", "colFlagFreeText"};

	private static final Class[] COLUMN_CLASSES = {String.class, String.class, java.util.Date.class, Short.class, String.class};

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
		UniqueItemFlag o = (UniqueItemFlag) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			return o.getCode();
		case 1:
			// Shows the description in the current language, or an empty cell when the flag has
			// none for it.
			return o.getDescription(ABSSettings.getCurrentLanguage()) != null ? o.getDescription(ABSSettings.getCurrentLanguage()).getDescription()
					: null;
		case 2:
			return o.getStartDate();
		case 3:
			return Short.valueOf(o.getPriority());
		case 4:
			return o.getFreeText();
		default:
			return null;
		}
	}
}
