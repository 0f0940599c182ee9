package obvatia.dto.customer;

import obvatia.bl.PersistentObject;

public class DTORouteInfo extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private String routeDescription;
    private long routenumber;
    private boolean routeActive;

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
