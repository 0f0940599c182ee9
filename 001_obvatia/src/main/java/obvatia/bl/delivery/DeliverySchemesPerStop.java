package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliveryScheme;

/**
 * DeliverySchemesPerStop entity.
 */
public class DeliverySchemesPerStop extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private Customer customer;
    private int day;
    private CustomerDeliveryScheme deliveryscheme;
    private RouteStop routeStop;

    public DeliverySchemesPerStop() {
        super();
    }

    public DeliverySchemesPerStop(long id) {
        super(id);
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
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
