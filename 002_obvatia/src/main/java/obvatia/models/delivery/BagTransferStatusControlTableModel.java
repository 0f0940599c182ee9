/*
 * Supplies a table of RouteControl rows for bag transfer status: driving date, route, and bag
 * counts. The bags still to transfer are derived from two counts on the row, and every other cell
 * is read straight from the route control or its route.
 */
package obvatia.models.delivery;

import obvatia.bl.billing.RouteControl;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

import java.util.Date;

/**
 * The route controls of the bag transfer status control: driving date, route, the number of bags of the
 * route control, the bags still to be transferred (bags minus bags transferred), the bags transferred and
 * the bags processed.
 */
public class BagTransferStatusControlTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("BagTransferStatusControl_Res");

	private static final String[] COLUMN_KEYS = {"colDrivingDate", "colRouteNumber", "colRouteDescription", "colBags", "colBagsToTransfer",
			"colBagsTransferred", "colBagsProcessed"};

	/**
	 * The class order follows COLUMN_KEYS and the getValueAt switch; columns 1 and 3 to 6 are
	 * Integer.
	 */
	private static final Class[] COLUMN_CLASSES = {Date.class, Integer.class, String.class, Integer.class, Integer.class, Integer.class,
			Integer.class};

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
		RouteControl rc = (RouteControl) getObjectAt(row);
		if (rc == null) {
			return null;
		}
		switch (column) {
		case 0:
			return rc.getDrivingDate();
		case 1:
			// A route control without a route shows null in both route columns.
			return rc.getRoute() == null ? null : Integer.valueOf(rc.getRoute().getRouteNumber());
		case 2:
			return rc.getRoute() == null ? null : rc.getRoute().getDescription();
		case 3:
			return Integer.valueOf(rc.getNoOfBagsGenerated());
		case 4:
			// Computed as generated minus received: 10 bags generated and 7 received gives 3. The
			// result can be negative if received exceeds generated.
			return Integer.valueOf(rc.getNoOfBagsGenerated() - rc.getNoOfBagsReceived());
		case 5:
			// The transferred column shows the received count.
			return Integer.valueOf(rc.getNoOfBagsReceived());
		case 6:
			return Integer.valueOf(rc.getNoOfBagsProcessed());
		default:
			return null;
		}
	}
}
