/*
 * Holds the header of one consignment note: its note number, the customer, department and delivery
 * point it is for, the business unit, route and stop number, the delivery date and an external
 * order string. All members are plain accessors, so the class enforces no link between its fields.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.plant.BusinessUnit;

/**
 * ConsignmentNote entity.
 */
public class ConsignmentNote extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private BusinessUnit businessUnit;
    /**
     * Customer, department and delivery point are held as full entities, unlike the Link types
     * DeliveryHistory uses, and all three start null.
     */
    private Customer customer;
    private Date deliveryDate;
    private DeliveryPoint deliveryPoint;
    private Department department;
    /**
     * External order text is stored as given, null included.
     */
    private String externalOrder;
    /**
     * Note and stop numbers are ints starting at 0. Nothing here makes them unique or keeps
     * stopNumber in step with the route.
     */
    private int noteNumber;
    private Route route;
    private int stopNumber;

    public ConsignmentNote() {
        super();
    }

    public ConsignmentNote(long id) {
        super(id);
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public DeliveryPoint getDeliveryPoint() {
        return deliveryPoint;
    }

    public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
        this.deliveryPoint = deliveryPoint;
    }

    public Department getDepartment() {
        return department;
    }

    public void setDepartment(Department department) {
        this.department = department;
    }

    public String getExternalOrder() {
        return externalOrder;
    }

    public void setExternalOrder(String externalOrder) {
        this.externalOrder = externalOrder;
    }

    public int getNoteNumber() {
        return noteNumber;
    }

    public void setNoteNumber(int noteNumber) {
        this.noteNumber = noteNumber;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public int getStopNumber() {
        return stopNumber;
    }

    public void setStopNumber(int stopNumber) {
        this.stopNumber = stopNumber;
    }
}
