/*
 * Serializable holder for a list of route controls; the list starts empty, so a default instance
 * returns an empty list rather than null, while the setter and second constructor store whatever
 * list they are given, null included.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * RouteControlsArray.
 */
public class RouteControlsArray implements Serializable {
    private static final long serialVersionUID = 1L;

    private ArrayList routeControls = new ArrayList();

    public RouteControlsArray() {
    }

    public ArrayList getRouteControls() {
        return routeControls;
    }

    public void setRouteControls(ArrayList routeControls) {
        this.routeControls = routeControls;
    }

    public RouteControlsArray(ArrayList routeControls) {
        setRouteControls(routeControls);
    }
}
