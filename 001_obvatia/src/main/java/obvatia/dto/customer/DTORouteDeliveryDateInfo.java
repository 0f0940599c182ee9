/*
 * Adds a java.sql.Date delivery date to the route summary that DTORouteInfo builds. A null route
 * therefore still gives an object with id -1 and empty route fields, next to the given date.
 */
package obvatia.dto.customer;

import java.sql.Date;

import obvatia.bl.delivery.Route;

/**
 * The next delivery date and the route that delivers on it (no route when none was found).
 */
public class DTORouteDeliveryDateInfo extends DTORouteInfo {

    private static final long serialVersionUID = 1L;

    private Date deliveryDate;

    public DTORouteDeliveryDateInfo(Route route, Date deliveryDate) {
        super(route);
        this.deliveryDate = deliveryDate;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }
}
