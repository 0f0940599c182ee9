/*
 * Menu window for route stops: a DeliveryDialog made with the argument 0; the frame passed in is
 * not used.
 */
package obvatia.forms.delivery;

import java.awt.Frame;

/**
 * The route stops screen of the menu (dialog RouteStops): the window of JRouteStops (DeliveryDialog), in which a day
 * and a route are chosen and the route's stops are kept.
 */
public class RouteStopsForm extends DeliveryDialog {

	public RouteStopsForm(Frame f) {
		super(0);
	}
}
