/*
 * Pairs a delivery route with a route control record and a truck, holding the three references
 * with no logic of its own. Each setter replaces one reference and leaves the other two untouched,
 * and all three start as null.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;

/**
 * VStock Room Per Route, a persistent object of the garment area.
 */
public class VStockRoomPerRoute extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Route route;
	private RouteControl routeControl;
	private Truck truck;

	public VStockRoomPerRoute() {
		super();
	}

	public VStockRoomPerRoute(long id) {
		// Builds the object for a given ID; route, route control and truck stay null until set.
		super(id);
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public Truck getTruck() {
		return truck;
	}

	public void setTruck(Truck truck) {
		this.truck = truck;
	}

}
