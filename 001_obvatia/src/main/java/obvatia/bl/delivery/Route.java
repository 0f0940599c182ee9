/*
 * Persistent route: its number and description, plant, district plant and depot, truck, driver and
 * route manager, driving and packing days, times, and a set of print flags and counts. The
 * accessors are plain; the two stop lists start as empty ArrayLists, so a new route returns empty
 * lists rather than null until a setter replaces them. In this package the route number and the
 * district plant's code appear on the printed stickers and notes, and the two bundle tag counts
 * set how many tags each note gets.
 */
package obvatia.bl.delivery;

import java.sql.Time;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;

/**
 * Route entity.
 */
public class Route extends PersistentObject {
    /**
     * A fixed value, so the serialized form does not depend on an identifier generated from the
     * class.
     */
    private static final long serialVersionUID = 1L;

    private boolean active;
    /**
     * Starts as an empty list and is handed out as is, so changes a caller makes to it change this
     * route.
     */
    private ArrayList allInactiveStops = new ArrayList();
    /**
     * Starts as an empty list and, like the inactive stops, is returned itself rather than as a
     * copy.
     */
    private ArrayList allRouteStops = new ArrayList();
    /**
     * Number of flatwork bundle tags per delivery note; PrintBundleTagsToTextFile prints tags 1 to
     * this number, so 0 or less gives none.
     */
    private int bundleTagsFlatw;
    /**
     * Number of garment bundle tags per delivery note, read the same way when garment tags are
     * printed.
     */
    private int bundleTagsGarm;
    private String codeOnLabel;
    private String color;
    private boolean commisionPayableDriver;
    private DeliveryScheme deliveryScheme;
    private Depot depot;
    private String description;
    /**
     * Its code is printed as the region on container stickers; when this is null the sticker
     * prints an empty region.
     */
    private DistrictPlant districtPlant;
    private Employee driver;
    private Day drivingDay;
    private String dummy;
    /**
     * Kept as java.sql.Time, the JDBC time-of-day type, like startTime and packingDeadLine.
     */
    private Time endTime;
    private String loadingDock;
    private Day packingDay;
    private Time packingDeadLine;
    private Plant plant;
    private boolean printDismountingOrders;
    private boolean printMoutingOrders;
    private int printOrderForm;
    private boolean printPickListRSC;
    private boolean printSalesNotes;
    private boolean printSoilTicket;
    private boolean printTransportLabels;
    private int putUpReportPerCustomer;
    private boolean putUpReportPerDepot;
    private boolean putUpReportPerRoute;
    private int putUpReportPerRouteStop;
    private Employee routeManager;
    /**
     * Printed after ROUTE on container stickers, bundle tags and delivery notes.
     */
    private int routeNumber;
    private SortBatchDefinition sortBatchDefinition;
    private boolean spareRoute;
    private boolean splitPerPackingDept;
    private Time startTime;
    private int textColor;
    private Truck truck;

    public Route() {
        super();
    }

    /**
     * For an existing record; PersistentObject takes the key.
     */
    public Route(long id) {
        super(id);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Returns the list itself, not a copy.
     */
    public ArrayList getAllInactiveStops() {
        return allInactiveStops;
    }

    /**
     * Keeps the passed list itself; null is accepted and then returned by the getter.
     */
    public void setAllInactiveStops(ArrayList allInactiveStops) {
        this.allInactiveStops = allInactiveStops;
    }

    /**
     * Returns the list itself, not a copy.
     */
    public ArrayList getAllRouteStops() {
        return allRouteStops;
    }

    /**
     * Keeps the passed list itself; null is accepted and then returned by the getter.
     */
    public void setAllRouteStops(ArrayList allRouteStops) {
        this.allRouteStops = allRouteStops;
    }

    /**
     * Read once per note by the bundle tag printer in flatwork mode.
     */
    public int getBundleTagsFlatw() {
        return bundleTagsFlatw;
    }

    public void setBundleTagsFlatw(int bundleTagsFlatw) {
        this.bundleTagsFlatw = bundleTagsFlatw;
    }

    /**
     * Read once per note by the bundle tag printer in garment mode.
     */
    public int getBundleTagsGarm() {
        return bundleTagsGarm;
    }

    public void setBundleTagsGarm(int bundleTagsGarm) {
        this.bundleTagsGarm = bundleTagsGarm;
    }

    public String getCodeOnLabel() {
        return codeOnLabel;
    }

    public void setCodeOnLabel(String codeOnLabel) {
        this.codeOnLabel = codeOnLabel;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean isCommisionPayableDriver() {
        return commisionPayableDriver;
    }

    public void setCommisionPayableDriver(boolean commisionPayableDriver) {
        this.commisionPayableDriver = commisionPayableDriver;
    }

    public DeliveryScheme getDeliveryScheme() {
        return deliveryScheme;
    }

    public void setDeliveryScheme(DeliveryScheme deliveryScheme) {
        this.deliveryScheme = deliveryScheme;
    }

    public Depot getDepot() {
        return depot;
    }

    public void setDepot(Depot depot) {
        this.depot = depot;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Read by the container sticker printer for the region; a null result gives an empty region.
     */
    public DistrictPlant getDistrictPlant() {
        return districtPlant;
    }

    public void setDistrictPlant(DistrictPlant districtPlant) {
        this.districtPlant = districtPlant;
    }

    public Employee getDriver() {
        return driver;
    }

    public void setDriver(Employee driver) {
        this.driver = driver;
    }

    public Day getDrivingDay() {
        return drivingDay;
    }

    public void setDrivingDay(Day drivingDay) {
        this.drivingDay = drivingDay;
    }

    public String getDummy() {
        return dummy;
    }

    public void setDummy(String dummy) {
        this.dummy = dummy;
    }

    public Time getEndTime() {
        return endTime;
    }

    public void setEndTime(Time endTime) {
        this.endTime = endTime;
    }

    public String getLoadingDock() {
        return loadingDock;
    }

    public void setLoadingDock(String loadingDock) {
        this.loadingDock = loadingDock;
    }

    public Day getPackingDay() {
        return packingDay;
    }

    public void setPackingDay(Day packingDay) {
        this.packingDay = packingDay;
    }

    public Time getPackingDeadLine() {
        return packingDeadLine;
    }

    public void setPackingDeadLine(Time packingDeadLine) {
        this.packingDeadLine = packingDeadLine;
    }

    public Plant getPlant() {
        return plant;
    }

    public void setPlant(Plant plant) {
        this.plant = plant;
    }

    public boolean isPrintDismountingOrders() {
        return printDismountingOrders;
    }

    public void setPrintDismountingOrders(boolean printDismountingOrders) {
        this.printDismountingOrders = printDismountingOrders;
    }

    public boolean isPrintMoutingOrders() {
        return printMoutingOrders;
    }

    public void setPrintMoutingOrders(boolean printMoutingOrders) {
        this.printMoutingOrders = printMoutingOrders;
    }

    public int getPrintOrderForm() {
        return printOrderForm;
    }

    public void setPrintOrderForm(int printOrderForm) {
        this.printOrderForm = printOrderForm;
    }

    public boolean isPrintPickListRSC() {
        return printPickListRSC;
    }

    public void setPrintPickListRSC(boolean printPickListRSC) {
        this.printPickListRSC = printPickListRSC;
    }

    public boolean isPrintSalesNotes() {
        return printSalesNotes;
    }

    public void setPrintSalesNotes(boolean printSalesNotes) {
        this.printSalesNotes = printSalesNotes;
    }

    public boolean isPrintSoilTicket() {
        return printSoilTicket;
    }

    public void setPrintSoilTicket(boolean printSoilTicket) {
        this.printSoilTicket = printSoilTicket;
    }

    public boolean isPrintTransportLabels() {
        return printTransportLabels;
    }

    public void setPrintTransportLabels(boolean printTransportLabels) {
        this.printTransportLabels = printTransportLabels;
    }

    public int getPutUpReportPerCustomer() {
        return putUpReportPerCustomer;
    }

    public void setPutUpReportPerCustomer(int putUpReportPerCustomer) {
        this.putUpReportPerCustomer = putUpReportPerCustomer;
    }

    public boolean isPutUpReportPerDepot() {
        return putUpReportPerDepot;
    }

    public void setPutUpReportPerDepot(boolean putUpReportPerDepot) {
        this.putUpReportPerDepot = putUpReportPerDepot;
    }

    public boolean isPutUpReportPerRoute() {
        return putUpReportPerRoute;
    }

    public void setPutUpReportPerRoute(boolean putUpReportPerRoute) {
        this.putUpReportPerRoute = putUpReportPerRoute;
    }

    public int getPutUpReportPerRouteStop() {
        return putUpReportPerRouteStop;
    }

    public void setPutUpReportPerRouteStop(int putUpReportPerRouteStop) {
        this.putUpReportPerRouteStop = putUpReportPerRouteStop;
    }

    public Employee getRouteManager() {
        return routeManager;
    }

    public void setRouteManager(Employee routeManager) {
        this.routeManager = routeManager;
    }

    /**
     * Printed on stickers, tags and notes; a note without a route prints 0 on container stickers
     * and no route line on delivery notes.
     */
    public int getRouteNumber() {
        return routeNumber;
    }

    public void setRouteNumber(int routeNumber) {
        this.routeNumber = routeNumber;
    }

    public SortBatchDefinition getSortBatchDefinition() {
        return sortBatchDefinition;
    }

    public void setSortBatchDefinition(SortBatchDefinition sortBatchDefinition) {
        this.sortBatchDefinition = sortBatchDefinition;
    }

    public boolean isSpareRoute() {
        return spareRoute;
    }

    public void setSpareRoute(boolean spareRoute) {
        this.spareRoute = spareRoute;
    }

    public boolean isSplitPerPackingDept() {
        return splitPerPackingDept;
    }

    public void setSplitPerPackingDept(boolean splitPerPackingDept) {
        this.splitPerPackingDept = splitPerPackingDept;
    }

    public Time getStartTime() {
        return startTime;
    }

    public void setStartTime(Time startTime) {
        this.startTime = startTime;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public Truck getTruck() {
        return truck;
    }

    public void setTruck(Truck truck) {
        this.truck = truck;
    }
}
