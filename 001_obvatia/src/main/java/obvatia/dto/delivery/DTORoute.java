/*
 * Holds a route with its number, description and driving day, which are set by the constructor or
 * by setters. The delivery scheme, depot, driver, route manager, and start and end times are
 * attached through setters afterwards.
 */
package obvatia.dto.delivery;

import java.sql.Time;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.plant.DTOEmployee;

public class DTORoute extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private DeliveryScheme deliveryScheme;
    private String description;
    /**
     * Held as a DTOCodeDesc object and null unless it is given to the constructor or setter.
     */
    private DTOCodeDesc drivingDay;
    /**
     * Kept as an int, as in DTOPackingNote, while DTORouteInfo keeps the route number as a long.
     * getRouteNumber returns this same field.
     */
    private int number;
    private Depot depot;
    /**
     * The driver is a DTOEmployee while the route manager is a full Employee, so the two are
     * filled from different kinds of object.
     */
    private DTOEmployee driver;
    private Employee routeManager;
    /**
     * These java.sql.Time values are set independently, and nothing here checks that endTime falls
     * after startTime.
     */
    private Time startTime;
    private Time endTime;

    public DTORoute(long id) {
        super(id);
    }

    public DTORoute(long id, int number, String description, DTOCodeDesc drivingDay) {
        super(id);
        this.number = number;
        this.description = description;
        this.drivingDay = drivingDay;
    }

    public DeliveryScheme getDeliveryScheme() {
        return deliveryScheme;
    }

    public void setDeliveryScheme(DeliveryScheme deliveryScheme) {
        this.deliveryScheme = deliveryScheme;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public DTOCodeDesc getDrivingDay() {
        return drivingDay;
    }

    public void setDrivingDay(DTOCodeDesc drivingDay) {
        this.drivingDay = drivingDay;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public Depot getDepot() {
        return depot;
    }

    public void setDepot(Depot depot) {
        this.depot = depot;
    }

    public DTOEmployee getDriver() {
        return driver;
    }

    public void setDriver(DTOEmployee driver) {
        this.driver = driver;
    }

    public Employee getRouteManager() {
        return routeManager;
    }

    public void setRouteManager(Employee routeManager) {
        this.routeManager = routeManager;
    }

    public void setStartTime(Time startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Time endTime) {
        this.endTime = endTime;
    }

    public int getRouteNumber() {
        return number;
    }
}
