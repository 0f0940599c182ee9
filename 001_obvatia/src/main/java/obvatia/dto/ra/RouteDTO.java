/*
 * Describes one route as a serializable bean: identifying numbers and dates, driver and truck
 * labels, stop counts, money totals, expense amounts and the start mileage, plus the lists of
 * safety checks and stops that belong to it. Getters and setters pass values straight through. No
 * total is computed from the stop list and no count is checked against it, so each figure holds
 * only what was last set. The lists are held by reference, so a caller that edits a returned list
 * edits this route's list.
 */
package obvatia.dto.ra;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class RouteDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both dates, this one and originalDrivingDate, are kept as long values rather than Date
     * objects, and each reads 0 until set.
     */
    private long drivingDate;
    private long originalRouteID;
    private int routeNumber;
    /**
     * Null until a list is set; the setter stores the caller's list itself, not a copy.
     */
    private List<SafetyDTO> safetyList;
    /**
     * The three stop counts are independent ints. None is derived from stopList or from the
     * others, so settledStops plus undeliveredStops need not equal totalStops.
     */
    private int settledStops;
    private List<StopDTO> stopList;
    private int totalStops;
    private int undeliveredStops;
    private long originalDrivingDate;
    private String routeDescription;
    private long routeManNumber;
    private String routeManName;
    private String truckCode;
    private String truckDescription;
    /**
     * Money amounts are doubles set one by one. payThisAmount is not computed here from
     * preBillAmount, totalAdjustments or totalUndelivered, so any relation between them depends on
     * the code that sets them.
     */
    private double preBillAmount;
    private double totalAdjustments;
    private double totalUndelivered;
    private double payThisAmount;
    private double totalCollectionsCharge;
    private double voucherAmount;
    /**
     * Expense amounts are separate doubles, each 0.0 until set, and nothing here sums them into
     * voucherAmount.
     */
    private double parking;
    private double tolls;
    private double fuel;
    private double repair;
    private double food;
    private double lodging;
    /**
     * Held as a double, so fractional readings are kept; unset, it reads 0.0.
     */
    private double startMileage;

    public long getDrivingDate() {
        return drivingDate;
    }

    public void setDrivingDate(long drivingDate) {
        this.drivingDate = drivingDate;
    }

    public long getOriginalRouteID() {
        return originalRouteID;
    }

    public void setOriginalRouteID(long originalRouteID) {
        this.originalRouteID = originalRouteID;
    }

    public int getRouteNumber() {
        return routeNumber;
    }

    public void setRouteNumber(int routeNumber) {
        this.routeNumber = routeNumber;
    }

    public List<SafetyDTO> getSafetyList() {
        return safetyList;
    }

    public void setSafetyList(List<SafetyDTO> safetyList) {
        this.safetyList = safetyList;
    }

    public int getSettledStops() {
        return settledStops;
    }

    public void setSettledStops(int settledStops) {
        this.settledStops = settledStops;
    }

    /**
     * Returns the stored list itself, so the result is null when no list was set and edits to it
     * change this route.
     */
    public List<StopDTO> getStopList() {
        return stopList;
    }

    public void setStopList(List<StopDTO> stopList) {
        this.stopList = stopList;
    }

    public int getTotalStops() {
        return totalStops;
    }

    public void setTotalStops(int totalStops) {
        this.totalStops = totalStops;
    }

    public int getUndeliveredStops() {
        return undeliveredStops;
    }

    public void setUndeliveredStops(int undeliveredStops) {
        this.undeliveredStops = undeliveredStops;
    }

    public long getOriginalDrivingDate() {
        return originalDrivingDate;
    }

    public void setOriginalDrivingDate(long originalDrivingDate) {
        this.originalDrivingDate = originalDrivingDate;
    }

    public String getRouteDescription() {
        return routeDescription;
    }

    public void setRouteDescription(String routeDescription) {
        this.routeDescription = routeDescription;
    }

    public long getRouteManNumber() {
        return routeManNumber;
    }

    public void setRouteManNumber(long routeManNumber) {
        this.routeManNumber = routeManNumber;
    }

    public String getRouteManName() {
        return routeManName;
    }

    public void setRouteManName(String routeManName) {
        this.routeManName = routeManName;
    }

    public String getTruckCode() {
        return truckCode;
    }

    public void setTruckCode(String truckCode) {
        this.truckCode = truckCode;
    }

    public String getTruckDescription() {
        return truckDescription;
    }

    public void setTruckDescription(String truckDescription) {
        this.truckDescription = truckDescription;
    }

    public double getPreBillAmount() {
        return preBillAmount;
    }

    public void setPreBillAmount(double preBillAmount) {
        this.preBillAmount = preBillAmount;
    }

    public double getTotalAdjustments() {
        return totalAdjustments;
    }

    public void setTotalAdjustments(double totalAdjustments) {
        this.totalAdjustments = totalAdjustments;
    }

    public double getTotalUndelivered() {
        return totalUndelivered;
    }

    public void setTotalUndelivered(double totalUndelivered) {
        this.totalUndelivered = totalUndelivered;
    }

    public double getPayThisAmount() {
        return payThisAmount;
    }

    public void setPayThisAmount(double payThisAmount) {
        this.payThisAmount = payThisAmount;
    }

    public double getTotalCollectionsCharge() {
        return totalCollectionsCharge;
    }

    public void setTotalCollectionsCharge(double totalCollectionsCharge) {
        this.totalCollectionsCharge = totalCollectionsCharge;
    }

    public double getVoucherAmount() {
        return voucherAmount;
    }

    public void setVoucherAmount(double voucherAmount) {
        this.voucherAmount = voucherAmount;
    }

    public double getParking() {
        return parking;
    }

    public void setParking(double parking) {
        this.parking = parking;
    }

    public double getTolls() {
        return tolls;
    }

    public void setTolls(double tolls) {
        this.tolls = tolls;
    }

    public double getFuel() {
        return fuel;
    }

    public void setFuel(double fuel) {
        this.fuel = fuel;
    }

    public double getRepair() {
        return repair;
    }

    public void setRepair(double repair) {
        this.repair = repair;
    }

    public double getFood() {
        return food;
    }

    public void setFood(double food) {
        this.food = food;
    }

    public double getLodging() {
        return lodging;
    }

    public void setLodging(double lodging) {
        this.lodging = lodging;
    }

    public double getStartMileage() {
        return startMileage;
    }

    public void setStartMileage(double startMileage) {
        this.startMileage = startMileage;
    }

}
