/*
 * Holds a planned delivery as a date value with the ids and numbers of its planned route and stop.
 * It also holds a route stop id. All are longs that default to 0 until set.
 */
package obvatia.dto;

import java.io.Serializable;

public class DTODeliveryDateWithRouteStop implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A long value; its unit is not defined here.
     */
    private long lplannedOutDate;
    private long plannedOutRouteID;
    private long plannedOutRouteNumber;
    private long plannedOutStopID;
    private long plannedOutStopNumber;
    /**
     * Has a setter but no getter, so this class never hands the value back.
     */
    private long routeStopID;

    public long getLplannedOutDate() {
        return lplannedOutDate;
    }

    public void setLplannedOutDate(long lplannedOutDate) {
        this.lplannedOutDate = lplannedOutDate;
    }

    public long getPlannedOutRouteID() {
        return plannedOutRouteID;
    }

    public void setPlannedOutRouteID(long plannedOutRouteID) {
        this.plannedOutRouteID = plannedOutRouteID;
    }

    public long getPlannedOutRouteNumber() {
        return plannedOutRouteNumber;
    }

    public void setPlannedOutRouteNumber(long plannedOutRouteNumber) {
        this.plannedOutRouteNumber = plannedOutRouteNumber;
    }

    public long getPlannedOutStopID() {
        return plannedOutStopID;
    }

    public void setPlannedOutStopID(long plannedOutStopID) {
        this.plannedOutStopID = plannedOutStopID;
    }

    public long getPlannedOutStopNumber() {
        return plannedOutStopNumber;
    }

    public void setPlannedOutStopNumber(long plannedOutStopNumber) {
        this.plannedOutStopNumber = plannedOutStopNumber;
    }

    public void setRouteStopID(long routeStopID) {
        this.routeStopID = routeStopID;
    }

}
