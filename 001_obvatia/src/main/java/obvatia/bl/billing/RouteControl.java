/*
 * Holds one route control, a route's run on a driving date, as a persistent record. It stores
 * status flags and codes, bag and transaction counters, mileage, expenses and collection totals.
 * Almost every member is a plain field with a getter and setter and no validation or computation.
 * Several facts are kept twice, as a full object and as a lighter form: route and dtoRoute; truck,
 * dtoTruck and truckcode; driver and dtoDriver; plant and dtoPlant. Nothing in the class keeps
 * these pairs in step, so whoever loads or changes one must also set the other. The long
 * constructor fills only the columns of the overview list.
 */
package obvatia.bl.billing;

import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.dto.delivery.DTORoute;
import obvatia.dto.plant.DTOEmployee;

/**
 * RouteControl entity.
 */
public class RouteControl extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * Null until set, since no constructor fills it.
     */
    private ARBalance arBalance;
    private boolean activeStockCompleted;
    private boolean bulkPutUpRouteCompleted;
    private Workstation collectWorkstation;
    /**
     * Starts as an empty list, so its getter returns null only if the setter was given null.
     */
    private ArrayList customerIDList = new ArrayList();
    /**
     * The DTO forms of driver, plant, route and truck are separate from the driver, plant, route
     * and truck objects below. They all start null.
     */
    private DTOEmployee dtoDriver;
    private DTONumber dtoPlant;
    private DTORoute dtoRoute;
    private DTOCodeDesc dtoTruck;
    /**
     * deliveryNotesPrinted and dnNotAssigned are not taken by any constructor and start false.
     */
    private boolean deliveryNotesPrinted;
    private boolean dnNotAssigned;
    private Employee driver;
    private Date drivingDate;
    /**
     * Int status codes not passed to a constructor start at 0. The class gives their values no
     * meaning of its own.
     */
    private int emailStatusCNTUsageRPT;
    private double endMileage;
    /**
     * The six expense amounts are independent doubles starting at 0. Nothing here adds them up.
     */
    private double expensefood;
    private double expensefuel;
    private double expenselodging;
    private double expenseparking;
    private double expenserepair;
    private double expensetolls;
    private Date exportDate;
    /**
     * This field is separate from onlyPickStops below, and each has its own accessors. Setting one
     * leaves the other unchanged.
     */
    private boolean hasOnlyPickStops;
    private int invoicesGenStatus;
    private String loadingDock;
    /**
     * The lock is held as two independent values. An unset lock has a null timestamp and
     * workstation id 0.
     */
    private Timestamp lockTimestamp;
    private long lockWorkstationID;
    private double lossAndRuinAmnt;
    private int modifyQuantityPending;
    private int newProductsPending;
    /**
     * The bag, transaction, stop and quantity counters start at 0 and are only stored here, never
     * computed from each other. For example, noOfBagsSorted is not derived from noOfBagsReceived.
     */
    private int noOfBagsGenerated;
    private int noOfBagsNotProcessed;
    private int noOfBagsProcessed;
    private int noOfBagsReceived;
    private int noOfBagsSorted;
    private int noOfBagsToBeReturned;
    private int noOfBagsToBeReturnedSorted;
    private int noOfBagsToBeReturnedToSort;
    private int noOfBagsToSort;
    private int noOfConnectedUsers;
    private int noOfInvoiceLineAdjTransactions;
    private int noOfOrderTransactions;
    private int noOfRejectedTransactions;
    private int noOfTotalTransactions;
    private int noOfTransactionsForApproval;
    private int noOfUndeliveredStops;
    private int numberOfStops;
    private boolean onlyPickStops;
    private int optimizingStatus;
    /**
     * Kept apart from drivingDate. Both come from the long constructor, and nothing here keeps
     * them equal.
     */
    private Date originalDrivingDate;
    private double overageAmount;
    /**
     * packingDay is not taken by any constructor, while packingDeadline is.
     */
    private Day packingDay;
    private Time packingDeadline;
    private int packingNoteGeneration;
    private int packingstatus;
    private double percentage;
    private Plant plant;
    private int pocketPCStatus;
    private int qtyCompleted;
    private int qtyInProgress;
    private int qtyNew;
    private int quitProductsPending;
    private int raandroidversion;
    private boolean reliefDriver;
    private Date returnDate;
    private Time returnTime;
    private Route route;
    /**
     * Like customerIDList, this starts as an empty list and is replaced whole by its setter.
     */
    private ArrayList routeAssistantTransaction = new ArrayList();
    private boolean routeListPrinted;
    private boolean routeSettlementPrinted;
    private String safetyRemarks;
    private int scrutinyStatus;
    private int settlementstatus;
    private boolean soilTicketPrinted;
    private int soilcountstatus;
    private int sortingStatus;
    /**
     * sortingStatusBag is separate from sortingStatus. Only sortingStatus is filled by the long
     * constructor.
     */
    private int sortingStatusBag;
    private double startMileage;
    private Time startTime;
    private int stopChangesPending;
    private int stopsInProgress;
    private int straightEvenReturnStatus;
    /**
     * The sumInvoices amounts are separate from the total amounts further down. Only the totals
     * are filled by the long constructor, so the sums stay 0 until set.
     */
    private double sumInvoicesCODPayThisAmnt;
    private double sumInvoicesChargePayThisAmnt;
    private double sumInvoicesTotalCODDelayed;
    private double sumInvoicesTotalCODMinusAdj;
    private double sumInvoicesTotalCODPlusAdj;
    private double sumInvoicesTotalCODUndelivered;
    private double sumInvoicesTotalChargeCollections;
    private double sumInvoicesTotalChargeMinusAdj;
    private double sumInvoicesTotalChargePlusAdj;
    private double sumInvoicesTotalChargeUndelivered;
    private int tempStopsPending;
    private double totalCashCollected;
    private double totalChargeCollections;
    private double totalChargeMinusAdj;
    private double totalChargePayThisAmnt;
    private double totalChargePlusAdj;
    private double totalChargePreBilled;
    private double totalChargeUndelivered;
    private double totalCodDelayed;
    private double totalCodMinusAdj;
    private double totalCodPayThisAmnt;
    private double totalCodPlusAdj;
    private double totalCodPreBilled;
    private double totalCodUndelivered;
    /**
     * totalPending is the one total amount that no constructor takes.
     */
    private double totalPending;
    private Truck truck;
    private boolean truckReloadCalculated;
    /**
     * A plain code string filled by the long constructor. The truck object and dtoTruck stay null
     * until set.
     */
    private String truckcode;
    private int unloadingStatus;
    private double voucherAmount;

    /**
     * Filled by the long constructor, like the other overview columns.
     */
    private boolean printPickListRSC;

    public RouteControl() {
        super();
    }

    /**
     * Passes only the id. All other fields keep their defaults: null objects, 0 numbers, false
     * flags and the two empty lists.
     */
    public RouteControl(long id) {
        super(id);
    }

    /**
     * A route control with the columns of the route control overview; the route, truck and driver
     * are set afterwards as DTOs.
     */
    public RouteControl(long id, boolean routeListPrinted, boolean soilTicketPrinted, int invoicesGenStatus, int soilcountstatus,
            int settlementstatus, int packingstatus, Date originalDrivingDate, Date drivingDate, double overageAmount,
            double voucherAmount, double totalCashCollected, double totalCodDelayed, double totalCodPayThisAmnt,
            double totalCodUndelivered, double totalCodPlusAdj, double totalCodMinusAdj, double totalCodPreBilled,
            double totalChargeCollections, double totalChargePayThisAmnt, double totalChargeUndelivered,
            double totalChargePlusAdj, double totalChargeMinusAdj, double totalChargePreBilled, Time returnTime,
            Date returnDate, Time startTime, String loadingDock, Time packingDeadline, boolean truckReloadCalculated,
            int sortingStatus, String truckcode, int pocketPCStatus, double startMileage, double endMileage,
            int straightEvenReturnStatus, boolean routeSettlementPrinted, boolean activeStockCompleted,
            boolean bulkPutUpRouteCompleted, String safetyRemarks, int optimizingStatus, long systemUserID,
            Timestamp timestamp, boolean printPickListRSC, int scrutinyStatus, int packingNoteGeneration) {
        // Many neighbouring parameters share a type, so arguments given in the wrong order still
        // compile. The assignments below follow the parameter order one to one.
        super(id);
        this.routeListPrinted = routeListPrinted;
        this.soilTicketPrinted = soilTicketPrinted;
        this.invoicesGenStatus = invoicesGenStatus;
        this.soilcountstatus = soilcountstatus;
        this.settlementstatus = settlementstatus;
        this.packingstatus = packingstatus;
        this.originalDrivingDate = originalDrivingDate;
        this.drivingDate = drivingDate;
        this.overageAmount = overageAmount;
        this.voucherAmount = voucherAmount;
        this.totalCashCollected = totalCashCollected;
        this.totalCodDelayed = totalCodDelayed;
        this.totalCodPayThisAmnt = totalCodPayThisAmnt;
        this.totalCodUndelivered = totalCodUndelivered;
        this.totalCodPlusAdj = totalCodPlusAdj;
        this.totalCodMinusAdj = totalCodMinusAdj;
        this.totalCodPreBilled = totalCodPreBilled;
        this.totalChargeCollections = totalChargeCollections;
        this.totalChargePayThisAmnt = totalChargePayThisAmnt;
        this.totalChargeUndelivered = totalChargeUndelivered;
        this.totalChargePlusAdj = totalChargePlusAdj;
        this.totalChargeMinusAdj = totalChargeMinusAdj;
        this.totalChargePreBilled = totalChargePreBilled;
        this.returnTime = returnTime;
        this.returnDate = returnDate;
        this.startTime = startTime;
        this.loadingDock = loadingDock;
        this.packingDeadline = packingDeadline;
        this.truckReloadCalculated = truckReloadCalculated;
        this.sortingStatus = sortingStatus;
        this.truckcode = truckcode;
        this.pocketPCStatus = pocketPCStatus;
        this.startMileage = startMileage;
        this.endMileage = endMileage;
        this.straightEvenReturnStatus = straightEvenReturnStatus;
        this.routeSettlementPrinted = routeSettlementPrinted;
        this.activeStockCompleted = activeStockCompleted;
        this.bulkPutUpRouteCompleted = bulkPutUpRouteCompleted;
        this.safetyRemarks = safetyRemarks;
        this.optimizingStatus = optimizingStatus;
        // The user id and timestamp belong to PersistentObject and are set through its setters,
        // not through fields of this class.
        setSystemUserID(systemUserID);
        setTimestamp(timestamp);
        this.printPickListRSC = printPickListRSC;
        this.scrutinyStatus = scrutinyStatus;
        this.packingNoteGeneration = packingNoteGeneration;
    }

    /**
     * Null unless setARBalance was called.
     */
    public ARBalance getARBalance() {
        return arBalance;
    }

    public void setARBalance(ARBalance arBalance) {
        this.arBalance = arBalance;
    }

    public boolean isActiveStockCompleted() {
        return activeStockCompleted;
    }

    public void setActiveStockCompleted(boolean activeStockCompleted) {
        this.activeStockCompleted = activeStockCompleted;
    }

    public boolean isBulkPutUpRouteCompleted() {
        return bulkPutUpRouteCompleted;
    }

    public void setBulkPutUpRouteCompleted(boolean bulkPutUpRouteCompleted) {
        this.bulkPutUpRouteCompleted = bulkPutUpRouteCompleted;
    }

    public Workstation getCollectWorkstation() {
        return collectWorkstation;
    }

    public void setCollectWorkstation(Workstation collectWorkstation) {
        this.collectWorkstation = collectWorkstation;
    }

    /**
     * Returns the live raw list typed as CustomerLink elements, so changes made by the caller
     * change this route control.
     */
    public ArrayList<CustomerLink> getCustomerIDList() {
        return customerIDList;
    }

    /**
     * Stores the list given, not a copy. A raw list is accepted, so its elements are not checked
     * to be CustomerLink.
     */
    public void setCustomerIDList(ArrayList customerIDList) {
        this.customerIDList = customerIDList;
    }

    public DTOEmployee getDTODriver() {
        return dtoDriver;
    }

    /**
     * Leaves driver as it is; the two driver forms are set separately.
     */
    public void setDTODriver(DTOEmployee dtoDriver) {
        this.dtoDriver = dtoDriver;
    }

    public DTONumber getDTOPlant() {
        return dtoPlant;
    }

    /**
     * Leaves plant as it is.
     */
    public void setDTOPlant(DTONumber dtoPlant) {
        this.dtoPlant = dtoPlant;
    }

    public DTORoute getDTORoute() {
        return dtoRoute;
    }

    /**
     * Stores the DTO as given and leaves the route object unchanged.
     */
    public void setDTORoute(DTORoute dtoRoute) {
        this.dtoRoute = dtoRoute;
    }

    /**
     * Sets the route in its table form from the route's columns. DTORoute has no place for the
     * spare route flag and the order form printing, so those are not kept.
     */
    public void setDTORoute(long routeID, int number, String description, boolean spareRoute, int printOrderForm, DeliveryScheme deliveryScheme) {
        // A new DTO is built on each call, so a DTO set earlier is replaced, not updated.
        DTORoute route = new DTORoute(routeID);
        route.setNumber(number);
        route.setDescription(description);
        route.setDeliveryScheme(deliveryScheme);
        this.dtoRoute = route;
    }

    public DTOCodeDesc getDTOTruck() {
        return dtoTruck;
    }

    /**
     * Leaves truck and truckcode as they are.
     */
    public void setDTOTruck(DTOCodeDesc dtoTruck) {
        this.dtoTruck = dtoTruck;
    }

    public boolean isDeliveryNotesPrinted() {
        return deliveryNotesPrinted;
    }

    public void setDeliveryNotesPrinted(boolean deliveryNotesPrinted) {
        this.deliveryNotesPrinted = deliveryNotesPrinted;
    }

    /**
     * A boolean read with a get prefix rather than is.
     */
    public boolean getDnNotAssigned() {
        return dnNotAssigned;
    }

    public void setDnNotAssigned(boolean dnNotAssigned) {
        this.dnNotAssigned = dnNotAssigned;
    }

    public Employee getDriver() {
        return driver;
    }

    /**
     * Leaves dtoDriver as it is.
     */
    public void setDriver(Employee driver) {
        this.driver = driver;
    }

    public Date getDrivingDate() {
        return drivingDate;
    }

    /**
     * Changing the driving date leaves originalDrivingDate as it was, so the two can differ.
     */
    public void setDrivingDate(Date drivingDate) {
        this.drivingDate = drivingDate;
    }

    public int getEmailStatusCNTUsageRPT() {
        return emailStatusCNTUsageRPT;
    }

    public void setEmailStatusCNTUsageRPT(int emailStatusCNTUsageRPT) {
        this.emailStatusCNTUsageRPT = emailStatusCNTUsageRPT;
    }

    public double getEndMileage() {
        return endMileage;
    }

    public void setEndMileage(double endMileage) {
        this.endMileage = endMileage;
    }

    public double getExpensefood() {
        return expensefood;
    }

    public void setExpensefood(double expensefood) {
        this.expensefood = expensefood;
    }

    public double getExpensefuel() {
        return expensefuel;
    }

    public void setExpensefuel(double expensefuel) {
        this.expensefuel = expensefuel;
    }

    public double getExpenselodging() {
        return expenselodging;
    }

    public void setExpenselodging(double expenselodging) {
        this.expenselodging = expenselodging;
    }

    public double getExpenseparking() {
        return expenseparking;
    }

    public void setExpenseparking(double expenseparking) {
        this.expenseparking = expenseparking;
    }

    public double getExpenserepair() {
        return expenserepair;
    }

    public void setExpenserepair(double expenserepair) {
        this.expenserepair = expenserepair;
    }

    public double getExpensetolls() {
        return expensetolls;
    }

    public void setExpensetolls(double expensetolls) {
        this.expensetolls = expensetolls;
    }

    /**
     * Null until set, since no constructor takes it.
     */
    public Date getExportDate() {
        return exportDate;
    }

    public void setExportDate(Date exportDate) {
        this.exportDate = exportDate;
    }

    /**
     * Reads hasOnlyPickStops. The method named hasOnlyPickStops further down reads the other
     * field, onlyPickStops.
     */
    public boolean getHasOnlyPickStops() {
        return hasOnlyPickStops;
    }

    public void setHasOnlyPickStops(boolean hasOnlyPickStops) {
        this.hasOnlyPickStops = hasOnlyPickStops;
    }

    public int getInvoicesGenStatus() {
        return invoicesGenStatus;
    }

    public void setInvoicesGenStatus(int invoicesGenStatus) {
        this.invoicesGenStatus = invoicesGenStatus;
    }

    public String getLoadingDock() {
        return loadingDock;
    }

    public void setLoadingDock(String loadingDock) {
        this.loadingDock = loadingDock;
    }

    public Timestamp getLockTimestamp() {
        return lockTimestamp;
    }

    /**
     * The lock timestamp and workstation id are set one by one; nothing here sets them together.
     */
    public void setLockTimestamp(Timestamp lockTimestamp) {
        this.lockTimestamp = lockTimestamp;
    }

    public long getLockWorkstationID() {
        return lockWorkstationID;
    }

    /**
     * 0 means no workstation id has been set.
     */
    public void setLockWorkstationID(long lockWorkstationID) {
        this.lockWorkstationID = lockWorkstationID;
    }

    /**
     * Not taken by any constructor, so it is 0 until set.
     */
    public double getLossAndRuinAmnt() {
        return lossAndRuinAmnt;
    }

    public void setLossAndRuinAmnt(double lossAndRuinAmnt) {
        this.lossAndRuinAmnt = lossAndRuinAmnt;
    }

    public int getModifyQuantityPending() {
        return modifyQuantityPending;
    }

    public void setModifyQuantityPending(int modifyQuantityPending) {
        this.modifyQuantityPending = modifyQuantityPending;
    }

    public int getNewProductsPending() {
        return newProductsPending;
    }

    public void setNewProductsPending(int newProductsPending) {
        this.newProductsPending = newProductsPending;
    }

    public int getNoOfBagsGenerated() {
        return noOfBagsGenerated;
    }

    public void setNoOfBagsGenerated(int noOfBagsGenerated) {
        this.noOfBagsGenerated = noOfBagsGenerated;
    }

    public int getNoOfBagsNotProcessed() {
        return noOfBagsNotProcessed;
    }

    public void setNoOfBagsNotProcessed(int noOfBagsNotProcessed) {
        this.noOfBagsNotProcessed = noOfBagsNotProcessed;
    }

    public int getNoOfBagsProcessed() {
        return noOfBagsProcessed;
    }

    public void setNoOfBagsProcessed(int noOfBagsProcessed) {
        this.noOfBagsProcessed = noOfBagsProcessed;
    }

    public int getNoOfBagsReceived() {
        return noOfBagsReceived;
    }

    public void setNoOfBagsReceived(int noOfBagsReceived) {
        this.noOfBagsReceived = noOfBagsReceived;
    }

    public int getNoOfBagsSorted() {
        return noOfBagsSorted;
    }

    public void setNoOfBagsSorted(int noOfBagsSorted) {
        this.noOfBagsSorted = noOfBagsSorted;
    }

    public int getNoOfBagsToBeReturned() {
        return noOfBagsToBeReturned;
    }

    public void setNoOfBagsToBeReturned(int noOfBagsToBeReturned) {
        this.noOfBagsToBeReturned = noOfBagsToBeReturned;
    }

    public int getNoOfBagsToBeReturnedSorted() {
        return noOfBagsToBeReturnedSorted;
    }

    public void setNoOfBagsToBeReturnedSorted(int noOfBagsToBeReturnedSorted) {
        this.noOfBagsToBeReturnedSorted = noOfBagsToBeReturnedSorted;
    }

    public int getNoOfBagsToBeReturnedToSort() {
        return noOfBagsToBeReturnedToSort;
    }

    public void setNoOfBagsToBeReturnedToSort(int noOfBagsToBeReturnedToSort) {
        this.noOfBagsToBeReturnedToSort = noOfBagsToBeReturnedToSort;
    }

    public int getNoOfBagsToSort() {
        return noOfBagsToSort;
    }

    public void setNoOfBagsToSort(int noOfBagsToSort) {
        this.noOfBagsToSort = noOfBagsToSort;
    }

    /**
     * Only stored here; nothing in the class counts connected users.
     */
    public int getNoOfConnectedUsers() {
        return noOfConnectedUsers;
    }

    public void setNoOfConnectedUsers(int noOfConnectedUsers) {
        this.noOfConnectedUsers = noOfConnectedUsers;
    }

    public int getNoOfInvoiceLineAdjTransactions() {
        return noOfInvoiceLineAdjTransactions;
    }

    public void setNoOfInvoiceLineAdjTransactions(int noOfInvoiceLineAdjTransactions) {
        this.noOfInvoiceLineAdjTransactions = noOfInvoiceLineAdjTransactions;
    }

    public int getNoOfOrderTransactions() {
        return noOfOrderTransactions;
    }

    public void setNoOfOrderTransactions(int noOfOrderTransactions) {
        this.noOfOrderTransactions = noOfOrderTransactions;
    }

    public int getNoOfRejectedTransactions() {
        return noOfRejectedTransactions;
    }

    public void setNoOfRejectedTransactions(int noOfRejectedTransactions) {
        this.noOfRejectedTransactions = noOfRejectedTransactions;
    }

    public int getNoOfTotalTransactions() {
        return noOfTotalTransactions;
    }

    public void setNoOfTotalTransactions(int noOfTotalTransactions) {
        this.noOfTotalTransactions = noOfTotalTransactions;
    }

    public int getNoOfTransactionsForApproval() {
        return noOfTransactionsForApproval;
    }

    public void setNoOfTransactionsForApproval(int noOfTransactionsForApproval) {
        this.noOfTransactionsForApproval = noOfTransactionsForApproval;
    }

    public int getNoOfUndeliveredStops() {
        return noOfUndeliveredStops;
    }

    public void setNoOfUndeliveredStops(int noOfUndeliveredStops) {
        this.noOfUndeliveredStops = noOfUndeliveredStops;
    }

    public int getNumberOfStops() {
        return numberOfStops;
    }

    public void setNumberOfStops(int numberOfStops) {
        this.numberOfStops = numberOfStops;
    }

    /**
     * Reads onlyPickStops, which is separate from the field behind getHasOnlyPickStops.
     */
    public boolean hasOnlyPickStops() {
        return onlyPickStops;
    }

    public void setOnlyPickStops(boolean onlyPickStops) {
        this.onlyPickStops = onlyPickStops;
    }

    public int getOptimizingStatus() {
        return optimizingStatus;
    }

    public void setOptimizingStatus(int optimizingStatus) {
        this.optimizingStatus = optimizingStatus;
    }

    public Date getOriginalDrivingDate() {
        return originalDrivingDate;
    }

    /**
     * Leaves drivingDate as it is.
     */
    public void setOriginalDrivingDate(Date originalDrivingDate) {
        this.originalDrivingDate = originalDrivingDate;
    }

    public double getOverageAmount() {
        return overageAmount;
    }

    public void setOverageAmount(double overageAmount) {
        this.overageAmount = overageAmount;
    }

    /**
     * Null until set, unlike packingDeadline, which the long constructor fills.
     */
    public Day getPackingDay() {
        return packingDay;
    }

    public void setPackingDay(Day packingDay) {
        this.packingDay = packingDay;
    }

    public Time getPackingDeadline() {
        return packingDeadline;
    }

    public void setPackingDeadline(Time packingDeadline) {
        this.packingDeadline = packingDeadline;
    }

    /**
     * Filled as the last argument of the long constructor.
     */
    public int getPackingNoteGeneration() {
        return packingNoteGeneration;
    }

    public void setPackingNoteGeneration(int packingNoteGeneration) {
        this.packingNoteGeneration = packingNoteGeneration;
    }

    public int getPackingstatus() {
        return packingstatus;
    }

    public void setPackingstatus(int packingstatus) {
        this.packingstatus = packingstatus;
    }

    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    public Plant getPlant() {
        return plant;
    }

    /**
     * Leaves dtoPlant as it is.
     */
    public void setPlant(Plant plant) {
        this.plant = plant;
    }

    public int getPocketPCStatus() {
        return pocketPCStatus;
    }

    public void setPocketPCStatus(int pocketPCStatus) {
        this.pocketPCStatus = pocketPCStatus;
    }

    public int getQtyCompleted() {
        return qtyCompleted;
    }

    public void setQtyCompleted(int qtyCompleted) {
        this.qtyCompleted = qtyCompleted;
    }

    public int getQtyInProgress() {
        return qtyInProgress;
    }

    public void setQtyInProgress(int qtyInProgress) {
        this.qtyInProgress = qtyInProgress;
    }

    public int getQtyNew() {
        return qtyNew;
    }

    public void setQtyNew(int qtyNew) {
        this.qtyNew = qtyNew;
    }

    public int getQuitProductsPending() {
        return quitProductsPending;
    }

    public void setQuitProductsPending(int quitProductsPending) {
        this.quitProductsPending = quitProductsPending;
    }

    /**
     * An int that starts at 0 when not set.
     */
    public int getRaandroidversion() {
        return raandroidversion;
    }

    public void setRaandroidversion(int raandroidversion) {
        this.raandroidversion = raandroidversion;
    }

    /**
     * False unless set, since no constructor takes it.
     */
    public boolean isReliefDriver() {
        return reliefDriver;
    }

    public void setReliefDriver(boolean reliefDriver) {
        this.reliefDriver = reliefDriver;
    }

    public Date getReturnDate() {
        return returnDate;
    }

    public void setReturnDate(Date returnDate) {
        this.returnDate = returnDate;
    }

    public Time getReturnTime() {
        return returnTime;
    }

    public void setReturnTime(Time returnTime) {
        this.returnTime = returnTime;
    }

    public Route getRoute() {
        return route;
    }

    /**
     * Leaves dtoRoute as it is. In the same way, setDTORoute leaves this object alone.
     */
    public void setRoute(Route route) {
        this.route = route;
    }

    public ArrayList getRouteAssistantTransaction() {
        return routeAssistantTransaction;
    }

    /**
     * Stores the list given, not a copy.
     */
    public void setRouteAssistantTransaction(ArrayList routeAssistantTransaction) {
        this.routeAssistantTransaction = routeAssistantTransaction;
    }

    public boolean isRouteListPrinted() {
        return routeListPrinted;
    }

    public void setRouteListPrinted(boolean routeListPrinted) {
        this.routeListPrinted = routeListPrinted;
    }

    public boolean isRouteSettlementPrinted() {
        return routeSettlementPrinted;
    }

    public void setRouteSettlementPrinted(boolean routeSettlementPrinted) {
        this.routeSettlementPrinted = routeSettlementPrinted;
    }

    public String getSafetyRemarks() {
        return safetyRemarks;
    }

    public void setSafetyRemarks(String safetyRemarks) {
        this.safetyRemarks = safetyRemarks;
    }

    public int getScrutinyStatus() {
        return scrutinyStatus;
    }

    public void setScrutinyStatus(int scrutinyStatus) {
        this.scrutinyStatus = scrutinyStatus;
    }

    public int getSettlementstatus() {
        return settlementstatus;
    }

    public void setSettlementstatus(int settlementstatus) {
        this.settlementstatus = settlementstatus;
    }

    public boolean isSoilTicketPrinted() {
        return soilTicketPrinted;
    }

    public void setSoilTicketPrinted(boolean soilTicketPrinted) {
        this.soilTicketPrinted = soilTicketPrinted;
    }

    public int getSoilcountstatus() {
        return soilcountstatus;
    }

    public void setSoilcountstatus(int soilcountstatus) {
        this.soilcountstatus = soilcountstatus;
    }

    public int getSortingStatus() {
        return sortingStatus;
    }

    public void setSortingStatus(int sortingStatus) {
        this.sortingStatus = sortingStatus;
    }

    /**
     * Independent of getSortingStatus; the two can hold different values.
     */
    public int getSortingStatusBag() {
        return sortingStatusBag;
    }

    public void setSortingStatusBag(int sortingStatusBag) {
        this.sortingStatusBag = sortingStatusBag;
    }

    public double getStartMileage() {
        return startMileage;
    }

    /**
     * Stored as given; no relation to endMileage is checked here.
     */
    public void setStartMileage(double startMileage) {
        this.startMileage = startMileage;
    }

    public Time getStartTime() {
        return startTime;
    }

    public void setStartTime(Time startTime) {
        this.startTime = startTime;
    }

    public int getStopChangesPending() {
        return stopChangesPending;
    }

    public void setStopChangesPending(int stopChangesPending) {
        this.stopChangesPending = stopChangesPending;
    }

    public int getStopsInProgress() {
        return stopsInProgress;
    }

    public void setStopsInProgress(int stopsInProgress) {
        this.stopsInProgress = stopsInProgress;
    }

    public int getStraightEvenReturnStatus() {
        return straightEvenReturnStatus;
    }

    public void setStraightEvenReturnStatus(int straightEvenReturnStatus) {
        this.straightEvenReturnStatus = straightEvenReturnStatus;
    }

    /**
     * The sumInvoices setters are the only way these sums get values, since no constructor takes
     * them.
     */
    public double getSumInvoicesCODPayThisAmnt() {
        return sumInvoicesCODPayThisAmnt;
    }

    public void setSumInvoicesCODPayThisAmnt(double sumInvoicesCODPayThisAmnt) {
        this.sumInvoicesCODPayThisAmnt = sumInvoicesCODPayThisAmnt;
    }

    public double getSumInvoicesChargePayThisAmnt() {
        return sumInvoicesChargePayThisAmnt;
    }

    public void setSumInvoicesChargePayThisAmnt(double sumInvoicesChargePayThisAmnt) {
        this.sumInvoicesChargePayThisAmnt = sumInvoicesChargePayThisAmnt;
    }

    public double getSumInvoicesTotalCODDelayed() {
        return sumInvoicesTotalCODDelayed;
    }

    public void setSumInvoicesTotalCODDelayed(double sumInvoicesTotalCODDelayed) {
        this.sumInvoicesTotalCODDelayed = sumInvoicesTotalCODDelayed;
    }

    public double getSumInvoicesTotalCODMinusAdj() {
        return sumInvoicesTotalCODMinusAdj;
    }

    public void setSumInvoicesTotalCODMinusAdj(double sumInvoicesTotalCODMinusAdj) {
        this.sumInvoicesTotalCODMinusAdj = sumInvoicesTotalCODMinusAdj;
    }

    public double getSumInvoicesTotalCODPlusAdj() {
        return sumInvoicesTotalCODPlusAdj;
    }

    public void setSumInvoicesTotalCODPlusAdj(double sumInvoicesTotalCODPlusAdj) {
        this.sumInvoicesTotalCODPlusAdj = sumInvoicesTotalCODPlusAdj;
    }

    public double getSumInvoicesTotalCODUndelivered() {
        return sumInvoicesTotalCODUndelivered;
    }

    public void setSumInvoicesTotalCODUndelivered(double sumInvoicesTotalCODUndelivered) {
        this.sumInvoicesTotalCODUndelivered = sumInvoicesTotalCODUndelivered;
    }

    public double getSumInvoicesTotalChargeCollections() {
        return sumInvoicesTotalChargeCollections;
    }

    public void setSumInvoicesTotalChargeCollections(double sumInvoicesTotalChargeCollections) {
        this.sumInvoicesTotalChargeCollections = sumInvoicesTotalChargeCollections;
    }

    public double getSumInvoicesTotalChargeMinusAdj() {
        return sumInvoicesTotalChargeMinusAdj;
    }

    public void setSumInvoicesTotalChargeMinusAdj(double sumInvoicesTotalChargeMinusAdj) {
        this.sumInvoicesTotalChargeMinusAdj = sumInvoicesTotalChargeMinusAdj;
    }

    public double getSumInvoicesTotalChargePlusAdj() {
        return sumInvoicesTotalChargePlusAdj;
    }

    public void setSumInvoicesTotalChargePlusAdj(double sumInvoicesTotalChargePlusAdj) {
        this.sumInvoicesTotalChargePlusAdj = sumInvoicesTotalChargePlusAdj;
    }

    public double getSumInvoicesTotalChargeUndelivered() {
        return sumInvoicesTotalChargeUndelivered;
    }

    public void setSumInvoicesTotalChargeUndelivered(double sumInvoicesTotalChargeUndelivered) {
        this.sumInvoicesTotalChargeUndelivered = sumInvoicesTotalChargeUndelivered;
    }

    public int getTempStopsPending() {
        return tempStopsPending;
    }

    public void setTempStopsPending(int tempStopsPending) {
        this.tempStopsPending = tempStopsPending;
    }

    /**
     * Filled by the long constructor, as are the other total amounts here except totalPending.
     */
    public double getTotalCashCollected() {
        return totalCashCollected;
    }

    public void setTotalCashCollected(double totalCashCollected) {
        this.totalCashCollected = totalCashCollected;
    }

    public double getTotalChargeCollections() {
        return totalChargeCollections;
    }

    public void setTotalChargeCollections(double totalChargeCollections) {
        this.totalChargeCollections = totalChargeCollections;
    }

    public double getTotalChargeMinusAdj() {
        return totalChargeMinusAdj;
    }

    public void setTotalChargeMinusAdj(double totalChargeMinusAdj) {
        this.totalChargeMinusAdj = totalChargeMinusAdj;
    }

    public double getTotalChargePayThisAmnt() {
        return totalChargePayThisAmnt;
    }

    public void setTotalChargePayThisAmnt(double totalChargePayThisAmnt) {
        this.totalChargePayThisAmnt = totalChargePayThisAmnt;
    }

    public double getTotalChargePlusAdj() {
        return totalChargePlusAdj;
    }

    public void setTotalChargePlusAdj(double totalChargePlusAdj) {
        this.totalChargePlusAdj = totalChargePlusAdj;
    }

    public double getTotalChargePreBilled() {
        return totalChargePreBilled;
    }

    public void setTotalChargePreBilled(double totalChargePreBilled) {
        this.totalChargePreBilled = totalChargePreBilled;
    }

    public double getTotalChargeUndelivered() {
        return totalChargeUndelivered;
    }

    public void setTotalChargeUndelivered(double totalChargeUndelivered) {
        this.totalChargeUndelivered = totalChargeUndelivered;
    }

    public double getTotalCodDelayed() {
        return totalCodDelayed;
    }

    public void setTotalCodDelayed(double totalCodDelayed) {
        this.totalCodDelayed = totalCodDelayed;
    }

    public double getTotalCodMinusAdj() {
        return totalCodMinusAdj;
    }

    public void setTotalCodMinusAdj(double totalCodMinusAdj) {
        this.totalCodMinusAdj = totalCodMinusAdj;
    }

    public double getTotalCodPayThisAmnt() {
        return totalCodPayThisAmnt;
    }

    public void setTotalCodPayThisAmnt(double totalCodPayThisAmnt) {
        this.totalCodPayThisAmnt = totalCodPayThisAmnt;
    }

    public double getTotalCodPlusAdj() {
        return totalCodPlusAdj;
    }

    public void setTotalCodPlusAdj(double totalCodPlusAdj) {
        this.totalCodPlusAdj = totalCodPlusAdj;
    }

    public double getTotalCodPreBilled() {
        return totalCodPreBilled;
    }

    public void setTotalCodPreBilled(double totalCodPreBilled) {
        this.totalCodPreBilled = totalCodPreBilled;
    }

    public double getTotalCodUndelivered() {
        return totalCodUndelivered;
    }

    public void setTotalCodUndelivered(double totalCodUndelivered) {
        this.totalCodUndelivered = totalCodUndelivered;
    }

    /**
     * totalPending gets a value only through this setter.
     */
    public double getTotalPending() {
        return totalPending;
    }

    public void setTotalPending(double totalPending) {
        this.totalPending = totalPending;
    }

    public Truck getTruck() {
        return truck;
    }

    /**
     * Leaves dtoTruck and truckcode as they are.
     */
    public void setTruck(Truck truck) {
        this.truck = truck;
    }

    public boolean isTruckReloadCalculated() {
        return truckReloadCalculated;
    }

    public void setTruckReloadCalculated(boolean truckReloadCalculated) {
        this.truckReloadCalculated = truckReloadCalculated;
    }

    public String getTruckcode() {
        return truckcode;
    }

    /**
     * Changing the code does not change the truck object.
     */
    public void setTruckcode(String truckcode) {
        this.truckcode = truckcode;
    }

    public int getUnloadingStatus() {
        return unloadingStatus;
    }

    /**
     * Not taken by any constructor, so it is 0 until set.
     */
    public void setUnloadingStatus(int unloadingStatus) {
        this.unloadingStatus = unloadingStatus;
    }

    public double getVoucherAmount() {
        return voucherAmount;
    }

    public void setVoucherAmount(double voucherAmount) {
        this.voucherAmount = voucherAmount;
    }

    /** Whether the route's pick list is printed at the route stock room. */
    public boolean isPrintPickListRSC() {
        return printPickListRSC;
    }

    /**
     * Also filled by the long constructor.
     */
    public void setPrintPickListRSC(boolean printPickListRSC) {
        this.printPickListRSC = printPickListRSC;
    }
}
