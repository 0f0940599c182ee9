/*
 * A checked application exception that carries the user message, the original fault message and
 * the route stop whose stop number clashed, so the catcher can read that stop back.
 */
package obvatia.exceptions;

import obvatia.bl.delivery.RouteStop;

/** Two stops of a route would have the same stop number; holds the stop concerned. */
public class RouteStopUniqueConstrException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored exactly as given to the constructor, so it may be null.
	 */
	private final RouteStop routeStop;

	public RouteStopUniqueConstrException(String message, String originalMessage, RouteStop routeStop) {
		super(message, originalMessage);
		this.routeStop = routeStop;
	}

	public RouteStop getRouteStop() {
		return routeStop;
	}
}
