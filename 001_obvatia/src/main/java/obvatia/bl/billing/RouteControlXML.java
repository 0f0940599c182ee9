/*
 * Holds one route control as it comes back in serialized form, as plain fields with a getter and
 * setter each and no checks or derived values, so a reader gets exactly what was set. Fields never
 * set keep their defaults: zero for the ID, amount and mileages, and null for the times, remarks
 * and stop list.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.sql.Time;
import java.util.ArrayList;

/**
 * A route control as the route assistant (PDA) sends it back: the times, mileage and voucher amount of the trip and its stops.
 */
public class RouteControlXML implements Serializable {
    private static final long serialVersionUID = 1L;

    private long ID;
    private double voucherAmount;
    /**
     * Start and end times are not compared here, so nothing makes the end time follow the start
     * time.
     */
    private Time startTime;
    private Time endTime;
    /**
     * Mileages are stored as given, and the distance driven is left to callers; for example,
     * 1250.0 and 1312.5 give 62.5.
     */
    private double startMileage;
    private double endMileage;
    private String safetyRemarks;
    /**
     * A raw list with no element type, so any object can go in, and the getter hands out this same
     * list, so a caller's changes to it show through.
     */
    private ArrayList allStops;

    public long getID() {
        return ID;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public double getVoucherAmount() {
        return voucherAmount;
    }

    public void setVoucherAmount(double voucherAmount) {
        this.voucherAmount = voucherAmount;
    }

    public Time getStartTime() {
        return startTime;
    }

    public void setStartTime(Time startTime) {
        this.startTime = startTime;
    }

    public Time getEndTime() {
        return endTime;
    }

    public void setEndTime(Time endTime) {
        this.endTime = endTime;
    }

    public double getStartMileage() {
        return startMileage;
    }

    public void setStartMileage(double startMileage) {
        this.startMileage = startMileage;
    }

    public double getEndMileage() {
        return endMileage;
    }

    public void setEndMileage(double endMileage) {
        this.endMileage = endMileage;
    }

    public String getSafetyRemarks() {
        return safetyRemarks;
    }

    public void setSafetyRemarks(String safetyRemarks) {
        this.safetyRemarks = safetyRemarks;
    }

    public ArrayList getAllStops() {
        return allStops;
    }

    public void setAllStops(ArrayList allStops) {
        this.allStops = allStops;
    }
}
