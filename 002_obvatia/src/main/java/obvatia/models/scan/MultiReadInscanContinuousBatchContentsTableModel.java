/*
 * Lists the tags of a continuous multi-read batch with their read time, ID code and info text, one
 * MultiReadInscanContinuousBatchContents per row. getIDsFromTable gives back all ID codes in row
 * order.
 */
package obvatia.models.scan;

import obvatia.bl.scan.MultiReadInscanContinuousBatchContents;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The tags read in a continuous multi-read (inscan, rewash, laundry receipt, order a cleaning):
 * when each was read and what it is (or why it was refused).
 */
public class MultiReadInscanContinuousBatchContentsTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("MultiReadScan_Res");

	private static final String[] COLUMN_KEYS = {"colScanTimestamp", "colIDCode", "colInfo"};

	/**
	 * Index-aligned with COLUMN_KEYS; the read time is a java.sql.Timestamp.
	 */
	private static final Class[] COLUMN_CLASSES = {java.sql.Timestamp.class, String.class, String.class};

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
		MultiReadInscanContinuousBatchContents o = (MultiReadInscanContinuousBatchContents) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			return o.getScanTimestamp();
		case 1:
			return o.getIDCode();
		case 2:
			return o.getInfo();
		default:
			return null;
		}
	}

	/**
	 * The ID codes of the rows (the readers forget them, so they are read again).
	 */
	public ArrayList getIDsFromTable() {
		// Returns a new list on every call, empty when there is no data array, so callers may
		// change the list without affecting the model's rows.
		ArrayList ids = new ArrayList();
		if (getDataArray() != null) {
			for (Iterator it = getDataArray().iterator(); it.hasNext();) {
				// Every row must be a MultiReadInscanContinuousBatchContents; the cast throws
				// ClassCastException on any other element.
				ids.add(((MultiReadInscanContinuousBatchContents) it.next()).getIDCode());
			}
		}
		return ids;
	}
}
