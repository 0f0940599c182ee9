/*
 * Lists the ID codes of a multi-read pool batch with a validity flag and a message translated
 * through the bundle.
 */
package obvatia.models.scan;

import obvatia.bl.scan.MultiReadDirectIssuePoolBatchContents;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * ID codes read for an issue (or a receipt) by multi-read: whether each is valid, and why not.
 */
public class MultiReadDirectIssuePoolBatchContentsTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("MultiReadScan_Res");

	private static final String[] COLUMN_KEYS = {"colIDCode", "colValidated", "colMessage"};

	/**
	 * Column 1 is Boolean, so a table that renders by class can show the validity as a check box.
	 */
	private static final Class[] COLUMN_CLASSES = {String.class, Boolean.class, String.class};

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
		MultiReadDirectIssuePoolBatchContents o = (MultiReadDirectIssuePoolBatchContents) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			return o.getIDCode();
		case 1:
			return Boolean.valueOf(o.isValidatedOK());
		// A null or empty key gives no message, so rows without one show a blank cell instead of a
		// bundle lookup.
		case 2:
			// the server sends the key of the message
			return o.getErrorMessage() == null || o.getErrorMessage().length() == 0 ? null : res.getString(o.getErrorMessage());
		default:
			return null;
		}
	}
}
