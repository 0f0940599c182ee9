/*
 * Copies a Route's id, number, description and active flag once, at construction. Only getters
 * follow, so the object keeps the values the route had when it was built.
 */
package obvatia.dto.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Route;

/**
 * A route reduced to its id, number, description and whether it is active.
 */
public class DTORouteInfo extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private String routeDescription;
    private long routenumber;
    private boolean routeActive;

    /**
     * The information of the route; without a route the object holds none (id -1).
     */
    public DTORouteInfo(Route route) {
        super(route != null ? route.getID() : -1L);
        // For a null route the fields keep their defaults: routenumber 0, routeDescription null
        // and routeActive false.
        if (route != null) {
            this.routenumber = route.getRouteNumber();
            this.routeDescription = route.getDescription();
            this.routeActive = route.isActive();
        }
    }

    public String getRouteDescription() {
        return routeDescription;
    }

    public long getRoutenumber() {
        return routenumber;
    }

    public boolean isRouteActive() {
        return routeActive;
    }
}
