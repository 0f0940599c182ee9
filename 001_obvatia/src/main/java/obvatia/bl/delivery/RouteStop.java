/*
 * Holds one stop of a route as a persistent record, tying a customer and a delivery point to a
 * Route, an optional return Route and another RouteStop in movedRouteStop, along with minutes, a
 * fee, sort settings and date ranges. Every member is a plain field accessor except isActive.
 * isActive works out activity from activeDate and inactiveDate against the system clock, and uses
 * the flag from setActive only when both dates are null. Identity comes from PersistentObject
 * through the id constructor.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;

/**
 * RouteStop entity.
 */
public class RouteStop extends PersistentObject {
    /**
     * Fixed serial version; changing it makes instances serialized before the change unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * isActive reads this stored flag only when activeDate and inactiveDate are both null; once
     * either date is set, the flag is ignored.
     */
    private boolean active;
    /**
     * Start of the active range; null leaves the range open at the start.
     */
    private Date activeDate;
    private ContactPerson contactPerson;
    private String containerNumber;
    private Customer customer;
    private DeliveryPointOpeningHour dpOpenHours;
    private int deliveryFee;
    private DeliveryPoint deliveryPoint;
    private int expectedSortPercentage;
    private boolean hasDeliveryStop;
    /**
     * End of the active range; null leaves the range open at the end.
     */
    private Date inactiveDate;
    /**
     * instructionsStartDate and instructionsEndDate are held as given; nothing in this class
     * compares them with each other or with routListInstructions.
     */
    private Date instructionsEndDate;
    private Date instructionsStartDate;
    /**
     * Typed only as PersistentObject, so this class does not check the concrete type stored here.
     */
    private PersistentObject maxFreqDeliveryScheme;
    /**
     * Refers to another RouteStop; the reference is stored as given, with no check that it differs
     * from this stop or belongs to the same route.
     */
    private RouteStop movedRouteStop;
    private Route returnRoute;
    private String routListInstructions;
    private Route route;
    private int serviceMinutes;
    private int soilTickets;
    private long sortBatchInscanned;
    private SortBatchDefinition specificSortBatchDefinition;
    /**
     * A field of its own, separate from the id passed to the RouteStop(long) constructor; setting
     * one leaves the other unchanged.
     */
    private long stopID;
    private int stopNumber;
    private int stopType;
    private int travelMinutes;

    /**
     * Leaves every field at its Java default: false flags, zero counts and minutes, null dates and
     * references.
     */
    public RouteStop() {
        super();
    }

    public RouteStop(long id) {
        super(id);
    }

    /**
     * Active on today's date when the stop has its dates (the route stops grid's "active only" rule:
     * active date <= today <= inactive date); otherwise as set.
     */
    public boolean isActive() {
        // With no dates at all, the result is just the stored flag; for example, setActive(false)
        // followed by isActive() gives false.
        if (activeDate == null && inactiveDate == null) {
            return active;
        }
        // Read from the clock on every call, so the same stop can turn active or inactive over
        // time without any setter being called.
        Date today = new Date(System.currentTimeMillis());
        // A null date leaves its side unbounded. With activeDate yesterday and inactiveDate null,
        // the stop is active today and on every later day. With activeDate tomorrow, it is
        // inactive until then, whatever the stored flag says.
        return (activeDate == null || obvatia.util.ABSUtil.compareSQLDates(activeDate, today) <= 0)
                && (inactiveDate == null || obvatia.util.ABSUtil.compareSQLDates(today, inactiveDate) <= 0);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Date getActiveDate() {
        return activeDate;
    }

    public void setActiveDate(Date activeDate) {
        this.activeDate = activeDate;
    }

    public ContactPerson getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(ContactPerson contactPerson) {
        this.contactPerson = contactPerson;
    }

    public String getContainerNumber() {
        return containerNumber;
    }

    public void setContainerNumber(String containerNumber) {
        this.containerNumber = containerNumber;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public DeliveryPointOpeningHour getDPOpenHours() {
        return dpOpenHours;
    }

    public void setDPOpenHours(DeliveryPointOpeningHour dpOpenHours) {
        this.dpOpenHours = dpOpenHours;
    }

    public int getDeliveryFee() {
        return deliveryFee;
    }

    public void setDeliveryFee(int deliveryFee) {
        this.deliveryFee = deliveryFee;
    }

    public DeliveryPoint getDeliveryPoint() {
        return deliveryPoint;
    }

    public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
        this.deliveryPoint = deliveryPoint;
    }

    public int getExpectedSortPercentage() {
        return expectedSortPercentage;
    }

    public void setExpectedSortPercentage(int expectedSortPercentage) {
        this.expectedSortPercentage = expectedSortPercentage;
    }

    public boolean getHasDeliveryStop() {
        return hasDeliveryStop;
    }

    public void setHasDeliveryStop(boolean hasDeliveryStop) {
        this.hasDeliveryStop = hasDeliveryStop;
    }

    public Date getInactiveDate() {
        return inactiveDate;
    }

    public void setInactiveDate(Date inactiveDate) {
        this.inactiveDate = inactiveDate;
    }

    public Date getInstructionsEndDate() {
        return instructionsEndDate;
    }

    public void setInstructionsEndDate(Date instructionsEndDate) {
        this.instructionsEndDate = instructionsEndDate;
    }

    public Date getInstructionsStartDate() {
        return instructionsStartDate;
    }

    public void setInstructionsStartDate(Date instructionsStartDate) {
        this.instructionsStartDate = instructionsStartDate;
    }

    public PersistentObject getMaxFreqDeliveryScheme() {
        return maxFreqDeliveryScheme;
    }

    public void setMaxFreqDeliveryScheme(PersistentObject maxFreqDeliveryScheme) {
        this.maxFreqDeliveryScheme = maxFreqDeliveryScheme;
    }

    public RouteStop getMovedRouteStop() {
        return movedRouteStop;
    }

    public void setMovedRouteStop(RouteStop movedRouteStop) {
        this.movedRouteStop = movedRouteStop;
    }

    public Route getReturnRoute() {
        return returnRoute;
    }

    public void setReturnRoute(Route returnRoute) {
        this.returnRoute = returnRoute;
    }

    public String getRoutListInstructions() {
        return routListInstructions;
    }

    public void setRoutListInstructions(String routListInstructions) {
        this.routListInstructions = routListInstructions;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public int getServiceMinutes() {
        return serviceMinutes;
    }

    public void setServiceMinutes(int serviceMinutes) {
        this.serviceMinutes = serviceMinutes;
    }

    public int getSoilTickets() {
        return soilTickets;
    }

    public void setSoilTickets(int soilTickets) {
        this.soilTickets = soilTickets;
    }

    public long getSortBatchInscanned() {
        return sortBatchInscanned;
    }

    public void setSortBatchInscanned(long sortBatchInscanned) {
        this.sortBatchInscanned = sortBatchInscanned;
    }

    public SortBatchDefinition getSpecificSortBatchDefinition() {
        return specificSortBatchDefinition;
    }

    public void setSpecificSortBatchDefinition(SortBatchDefinition specificSortBatchDefinition) {
        this.specificSortBatchDefinition = specificSortBatchDefinition;
    }

    public long getStopID() {
        return stopID;
    }

    public void setStopID(long stopID) {
        this.stopID = stopID;
    }

    public int getStopNumber() {
        return stopNumber;
    }

    public void setStopNumber(int stopNumber) {
        this.stopNumber = stopNumber;
    }

    public int getStopType() {
        return stopType;
    }

    public void setStopType(int stopType) {
        this.stopType = stopType;
    }

    public int getTravelMinutes() {
        return travelMinutes;
    }

    public void setTravelMinutes(int travelMinutes) {
        this.travelMinutes = travelMinutes;
    }

    /**
     * Set only by sethasRoutListInstructions and independent of routListInstructions; setting the
     * text does not change this flag, nor the reverse.
     */
    private boolean hasRoutListInstructions;

    public void sethasRoutListInstructions(boolean hasRoutListInstructions) {
        this.hasRoutListInstructions = hasRoutListInstructions;
    }
}
