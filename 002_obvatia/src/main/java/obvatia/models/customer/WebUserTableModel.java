/*
 * Supplies a table of WEBUser rows, one column per user property, read from the row object. Column
 * order follows COLUMN_KEYS, and the types follow COLUMN_CLASSES.
 */
package obvatia.models.customer;

import obvatia.bl.customer.WEBUser;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Users of the web site of the customers: login name, e-mail, active, read only, last login and language.
 */
public class WebUserTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("WebUser_Res");

	private static final String[] COLUMN_KEYS = {"colLoginName", "colEmailAddress", "colActive", "colReadOnly", "colLastLogin", "colLanguage"};

	/**
	 * Both arrays are indexed by column number, in the order of the getValueAt switch. Column 4 is
	 * a timestamp so that it sorts and renders as a time.
	 */
	private static final Class[] COLUMN_CLASSES = {String.class, String.class, Boolean.class, Boolean.class, java.sql.Timestamp.class, String.class};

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
		WEBUser o = (WEBUser) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			return o.getLoginName();
		case 1:
			return o.getEmailAddress();
		case 2:
			// The active and read-only flags are boxed as Boolean, to match their column classes.
			return Boolean.valueOf(o.isActive());
		case 3:
			return Boolean.valueOf(o.isReadOnly());
		case 4:
			return o.getLastinLogTimestamp();
		case 5:
			// Shows the language code, or null when no language is set.
			return o.getLanguage() == null ? null : o.getLanguage().getCode();
		default:
			return null;
		}
	}
}
