/*
 * A plain Serializable carrier for one stop as sent back: its key, times, minutes and two raw
 * lists of invoices and calls. It does not extend PersistentObject, so it keeps its own ID field
 * and accessors.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.sql.Time;
import java.util.ArrayList;

/**
 * A stop as the route assistant sends it back: its times, the invoices of the stop and the calls made.
 */
public class StopXML implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Starts at 0 until setID is called.
     */
    private long ID;
    /**
     * java.sql.Time values carry a time of day only, as in Stop.
     */
    private Time arrivalTime;
    private Time departureTime;
    private int travelMinutes;
    private int visitMinutes;
    /**
     * Unlike Stop's lists, these start null, so callers must check before iterating until a setter
     * has run. They are raw lists, so element types are not enforced.
     */
    private ArrayList allInvoices;
    private ArrayList allCalls;

    public long getID() {
        return ID;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public Time getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(Time arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public Time getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(Time departureTime) {
        this.departureTime = departureTime;
    }

    public int getTravelMinutes() {
        return travelMinutes;
    }

    public void setTravelMinutes(int travelMinutes) {
        this.travelMinutes = travelMinutes;
    }

    public int getVisitMinutes() {
        return visitMinutes;
    }

    public void setVisitMinutes(int visitMinutes) {
        this.visitMinutes = visitMinutes;
    }

    public ArrayList getAllInvoices() {
        return allInvoices;
    }

    public void setAllInvoices(ArrayList allInvoices) {
        this.allInvoices = allInvoices;
    }

    public ArrayList getAllCalls() {
        return allCalls;
    }

    public void setAllCalls(ArrayList allCalls) {
        this.allCalls = allCalls;
    }
}
