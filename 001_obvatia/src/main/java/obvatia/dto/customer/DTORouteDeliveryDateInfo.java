package obvatia.dto.customer;

import java.io.Serializable;
import java.util.Date;
import obvatia.bl.delivery.Route;

public class DTORouteDeliveryDateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Route route;
    private Date deliveryDate;

    public DTORouteDeliveryDateInfo(Route route, Date deliveryDate) {
        this.route = route;
        this.deliveryDate = deliveryDate;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public Route getRoute() {
        return route;
    }
}
