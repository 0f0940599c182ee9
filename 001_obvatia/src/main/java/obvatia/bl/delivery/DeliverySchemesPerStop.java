/*
 * Links a customer delivery scheme to a route stop on a given day for one customer, as a
 * persistent entity with plain accessors and no checks.
 */
package obvatia.bl.delivery;

import obvatia.bl.customer.Day;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerDeliveryScheme;

/**
 * DeliverySchemesPerStop entity.
 */
public class DeliverySchemesPerStop extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * The customer is held as a bare long value rather than as an object like the other
     * references, and it reads 0 until set.
     */
    private long customer;
    private Day day;
    /**
     * The accessor names spell the property as "Deliveryscheme", with a lower-case s. Callers, and
     * any mapping that works from property names, have to use that exact spelling.
     */
    private CustomerDeliveryScheme deliveryscheme;
    private RouteStop routeStop;

    public DeliverySchemesPerStop() {
        super();
    }

    public DeliverySchemesPerStop(long id) {
        super(id);
    }

    public long getCustomer() {
        return customer;
    }

    public void setCustomer(long customer) {
        this.customer = customer;
    }

    public Day getDay() {
        return day;
    }

    public void setDay(Day day) {
        this.day = day;
    }

    public CustomerDeliveryScheme getDeliveryscheme() {
        return deliveryscheme;
    }

    public void setDeliveryscheme(CustomerDeliveryScheme deliveryscheme) {
        this.deliveryscheme = deliveryscheme;
    }

    public RouteStop getRouteStop() {
        return routeStop;
    }

    public void setRouteStop(RouteStop routeStop) {
        this.routeStop = routeStop;
    }
}
