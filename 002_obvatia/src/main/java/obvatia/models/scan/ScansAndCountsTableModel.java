/*
 * Shows the completeness check scans and counts per consumption point or per route stop, one
 * ScanAndCount per row. A row carries either a distribution point or a stop. Both getRowID and the
 * first column look at the distribution point first, and at the stop only when there is none. The
 * count and scan columns are read directly from the row object.
 */
package obvatia.models.scan;

import obvatia.bl.scan.ScanAndCount;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Scans and counts of the completeness check, per consumption point (customer tab) or per stop
 * of a route (route tab): what was counted and scanned in and out.
 */
public class ScansAndCountsTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("ComplenenessCheckScansAndCounts_Res");

	private static final String[] COLUMN_KEYS = {"colPoint", "colCountsIn", "colCountsOut", "colScansIn", "colScansOut", "colScansOutAndIn",
			"colNextDeliveryDate"};

	private static final Class[] COLUMN_CLASSES = {String.class, Long.class, Long.class, Long.class, Long.class, Long.class,
			java.util.Date.class};

	public int getColumnCount() {
		return COLUMN_KEYS.length;
	}

	public String getColumnName(int column) {
		return res.getString(COLUMN_KEYS[column]);
	}

	public Class getColumnClass(int column) {
		return COLUMN_CLASSES[column];
	}

	public long getRowID(int row) {
		ScanAndCount o = (ScanAndCount) getObjectAt(row);
		if (o == null) {
			return 0;
		}
		// The distribution point's id wins when both are set; with neither, or with no row object,
		// the id is 0.
		return o.getDistributionPoint() != null ? o.getDistributionPoint().getID() : (o.getStop() != null ? o.getStop().getID() : 0);
	}

	public Object getValueAt(int row, int column) {
		ScanAndCount o = (ScanAndCount) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			// A distribution point shows its number and its description in the current language,
			// e.g. "12 Ward A". A stop shows its stop number and its customer's name. A missing
			// description or customer leaves the number with a trailing space.
			if (o.getDistributionPoint() != null) {
				return o.getDistributionPoint().getDistributionPointNumber() + " "
						+ (o.getDistributionPoint().getDescription(ABSSettings.getCurrentLanguage()) != null
								? o.getDistributionPoint().getDescription(ABSSettings.getCurrentLanguage()).getDescription() : "");
			}
			if (o.getStop() != null) {
				return o.getStop().getStopNumber() + " " + (o.getStop().getCustomer() != null ? o.getStop().getCustomer().getName() : "");
			}
			return null;
		case 1:
			return Long.valueOf(o.getCountsIN());
		case 2:
			return Long.valueOf(o.getCountsOUT());
		case 3:
			return Long.valueOf(o.getScansIN());
		case 4:
			return Long.valueOf(o.getScansOUT());
		case 5:
			return Long.valueOf(o.getScansOUTandIn());
		case 6:
			return o.getNextDeliveryDate();
		default:
			return null;
		}
	}
}
