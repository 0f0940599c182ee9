/*
 * Lists the routes of one day for the completeness check, one DTOScansAndCountsPerRouteDate per
 * row, with route number, description and scans out. Besides the cell values it gives each row's
 * route id through getRowID.
 */
package obvatia.models.scan;

import obvatia.dto.scan.DTOScansAndCountsPerRouteDate;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * The routes of a day in the completeness check: the route and what was scanned out on it.
 */
public class ScansAndCountsPerRouteDateTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("ComplenenessCheckScansAndCounts_Res");

	private static final String[] COLUMN_KEYS = {"colRouteNumber", "colRouteDescription", "colScansOut"};

	private static final Class[] COLUMN_CLASSES = {Long.class, String.class, Long.class};

	public int getColumnCount() {
		return COLUMN_KEYS.length;
	}

	public String getColumnName(int column) {
		return res.getString(COLUMN_KEYS[column]);
	}

	public Class getColumnClass(int column) {
		return COLUMN_CLASSES[column];
	}

	/**
	 * Gives the route id of the row, so a row can be identified by id instead of by position; a
	 * row with no object gives 0.
	 */
	public long getRowID(int row) {
		DTOScansAndCountsPerRouteDate o = (DTOScansAndCountsPerRouteDate) getObjectAt(row);
		return o == null ? 0 : o.getRouteId();
	}

	public Object getValueAt(int row, int column) {
		DTOScansAndCountsPerRouteDate o = (DTOScansAndCountsPerRouteDate) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			return Long.valueOf(o.getRouteNumber());
		case 1:
			return o.getRouteDescription();
		case 2:
			return Long.valueOf(o.getScansOut());
		default:
			return null;
		}
	}
}
