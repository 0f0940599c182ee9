/*
 * Holds one row of scan and count figures for a route on a date: route identity, scans and counts
 * in each direction, depot, driver, truck, dates, packing deadline and status codes. It extends
 * PersistentObject and needs an id at construction. Some fields are readable through getters,
 * while the rest have setters only.
 */
package obvatia.dto.scan;

import java.sql.Time;
import java.util.Date;
import obvatia.bl.PersistentObject;

public class DTOScansAndCountsPerRouteDate extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private String routeDescription;
    private long routeId;
    private long routeNumber;
    /**
     * Scans and counts are longs kept separately for each direction; no relation between them is
     * enforced here.
     */
    private long scansOut;
    private long countsIn;
    private long countsOut;
    private String depotCode;
    private String driverName;
    /**
     * The driving date and the original driving date are stored apart, so a route moved to another
     * day keeps both values.
     */
    private Date drivingDate;
    private Date originalDrivingDate;
    /**
     * A java.sql.Time holds a time of day only, with no date part.
     */
    private Time packingDeadline;
    /**
     * The two statuses are bare int codes; their meaning is not defined in this class.
     */
    private int packingStatus;
    private int soilCountStatus;
    private String truckCode;
    private long scansIn;
    /**
     * Written fully qualified because the simple name Date is already bound to java.util.Date by
     * the import.
     */
    private java.sql.Date routeDate;

    /**
     * This is the only constructor, so every row must be built with an id, which is passed
     * straight to PersistentObject.
     */
    public DTOScansAndCountsPerRouteDate(long id) {
        super(id);
    }

    public String getRouteDescription() {
        return routeDescription;
    }

    public void setRouteDescription(String routeDescription) {
        this.routeDescription = routeDescription;
    }

    public long getRouteId() {
        return routeId;
    }

    public void setRouteId(long routeId) {
        this.routeId = routeId;
    }

    public long getRouteNumber() {
        return routeNumber;
    }

    public void setRouteNumber(long routeNumber) {
        this.routeNumber = routeNumber;
    }

    public long getScansOut() {
        return scansOut;
    }

    public void setScansOut(long scansOut) {
        this.scansOut = scansOut;
    }

    public void setCountsIn(long countsIn) {
        this.countsIn = countsIn;
    }

    public void setCountsOut(long countsOut) {
        this.countsOut = countsOut;
    }

    public void setDepotCode(String depotCode) {
        this.depotCode = depotCode;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public void setDrivingDate(Date drivingDate) {
        this.drivingDate = drivingDate;
    }

    public void setOriginalDrivingDate(Date originalDrivingDate) {
        this.originalDrivingDate = originalDrivingDate;
    }

    public void setPackingDeadline(Time packingDeadline) {
        this.packingDeadline = packingDeadline;
    }

    public void setPackingStatus(int packingStatus) {
        this.packingStatus = packingStatus;
    }

    public void setSoilCountStatus(int soilCountStatus) {
        this.soilCountStatus = soilCountStatus;
    }

    public void setTruckCode(String truckCode) {
        this.truckCode = truckCode;
    }

    public void setScansIn(long scansIn) {
        this.scansIn = scansIn;
    }

}
