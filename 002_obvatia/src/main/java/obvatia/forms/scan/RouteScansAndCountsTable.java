/*
 * Lists the scans and counts per stop for the route and date set through setRouteInfo. When the
 * base table builds its conditions, addConditions looks up the route control of that route on that
 * date. It then filters on the route control's ID and on the date, and read fetches the rows from
 * the scan manager. setRouteInfo must be called before a refresh, or the grid stays empty.
 */
package obvatia.forms.scan;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.Route;
import obvatia.models.scan.ScansAndCountsTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.Collection;

/**
 * Scans and counts per stop of one route on one date (the route control of the route for the
 * date), on the route tab of the completeness check scans and counts form.
 */
public class RouteScansAndCountsTable extends ScansAndCountsBaseTable {

	private Date routeDate;
	private Route route;

	public RouteScansAndCountsTable(JABSPresentationObject presObj) {
		super(presObj);
	}

	protected IABSTableModel initTableModel() {
		return new ScansAndCountsTableModel();
	}

	/** The route and the date the stops are read for. */
	public void setRouteInfo(Date routeDate, Route route) {
		this.routeDate = routeDate;
		this.route = route;
	}

	public Date getRouteDate() {
		return routeDate;
	}

	public Route getRoute() {
		return route;
	}

	/**
	 * The route control of the route on the date is read: without one the route does not drive
	 * that day and nothing is shown.
	 */
	protected boolean addConditions(SelectionCriteria sc) {
		// Both must have been set through setRouteInfo; otherwise no rows are read.
		if (route == null || routeDate == null) {
			return false;
		}
		RouteControl routeControl;
		try {
			// The billing manager takes the route's ID and the date converted to a long.
			routeControl = (RouteControl) ProxyAppServer.getInstance().getBillingMgr()
					.getRouteControlForRouteAndDate(route.getID(), obvatia.util.ABSUtil.fromDateToLong(routeDate));
		} catch (Exception e) {
			// A failed lookup is reported through the exception handler and leaves the grid empty
			// rather than failing the read.
			obvatia.util.ExceptionHandler.handle(e);
			return false;
		}
		if (routeControl == null) {
			return false;
		}
		// Both the route control and the date are sent, so the rows are narrowed by both.
		sc.addCondition("ROUTE_CONTROL_ID", 1, Long.valueOf(routeControl.getID()), 9);
		sc.addCondition("ROUTE_DATE", 1, routeDate, 9);
		return true;
	}

	protected Collection read(SelectionCriteria sc) throws Exception {
		return ProxyAppServer.getInstance().getScanMgr().getScansAndCountsPerRoute(sc);
	}
}
