/*
 * Carries just the id of a route as a serializable object, read and written through one getter and
 * setter.
 */
package obvatia.dto.ra;

import java.io.Serializable;

public class RouteDownloadedDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long routeID;

    public long getRouteID() {
        return routeID;
    }

    public void setRouteID(long routeID) {
        this.routeID = routeID;
    }

}
