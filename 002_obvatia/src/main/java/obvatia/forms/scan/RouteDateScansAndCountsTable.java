/*
 * Lists the scans and counts per route for one date, which it reads from the parent form. The base
 * table's getCollection adds the scope conditions and then calls addConditions here, which adds
 * the route date; read passes the criteria to the scan manager. With no date, or with a parent of
 * another type, the grid stays empty.
 */
package obvatia.forms.scan;

import obvatia.models.scan.ScansAndCountsPerRouteDateTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.Collection;

/**
 * The routes driving on the date of the form with their packing and soil count states and their
 * scans and counts, on the first tab of the completeness check scans and counts form.
 */
public class RouteDateScansAndCountsTable extends ScansAndCountsBaseTable {

	public RouteDateScansAndCountsTable(JABSPresentationObject presObj) {
		super(presObj);
	}

	protected IABSTableModel initTableModel() {
		return new ScansAndCountsPerRouteDateTableModel();
	}

	/** The date of the form (its default route date). */
	protected Date getRouteDate() {
		Object parent = getParentPresentationObject();
		if (parent instanceof JComplenenessCheckScansAndCountsForm) {
			return ((JComplenenessCheckScansAndCountsForm) parent).getDefaultRouteDate();
		}
		// Any other parent gives no date, so addConditions returns false and the base table shows
		// no rows.
		return null;
	}

	protected boolean addConditions(SelectionCriteria sc) {
		Date routeDate = getRouteDate();
		if (routeDate == null) {
			return false;
		}
		sc.addCondition("ROUTE_DATE", 1, routeDate, 9);
		return true;
	}

	protected Collection read(SelectionCriteria sc) throws Exception {
		return ProxyAppServer.getInstance().getScanMgr().getScansAndCountsPerRouteDate(sc);
	}

	/**
	 * Reads the routes again.
	 *
	 * @param keepSelection the row selected stays selected
	 * @param requestFocus the grid takes the focus afterwards
	 */
	public void actionRefreshGrid(boolean keepSelection, boolean requestFocus) {
		// The base refresh runs first, so the focus lands on the grid after it has been filled
		// again.
		actionRefreshGrid(keepSelection);
		if (requestFocus) {
			getTable().requestFocusInWindow();
		}
	}
}
