/*
 * A persistent record of one stop on a route. It records who is visited (customer, delivery point,
 * contact persons) and the arrival and departure times with travel and visit minutes. It also
 * holds amounts billed and collected, and many counters for bags and transactions. Apart from the
 * nested comparator, the class holds no logic: each setter stores its value as given and each
 * getter returns it, so totals and counters hold whatever the loading code put there.
 * MyStopComparator orders the stops of a route by stop number, with the key as tie-breaker.
 */
package obvatia.bl.billing;

import java.sql.Time;
import java.sql.Timestamp;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.scan.ProofOfVisitHistory;

/**
 * Stop entity.
 */
public class Stop extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * java.sql.Time holds a time of day only, so a departure past midnight reads earlier than the
     * arrival.
     */
    private Time arrivalTime;
    /**
     * A raw ArrayList, so any element type is accepted. It starts empty, so getCalls never returns
     * null unless setCalls was given null.
     */
    private ArrayList calls = new ArrayList();
    private double cashCollected;
    private ContactPerson contactPerson;
    /**
     * Starts empty like calls. The single contactPerson field beside it is set on its own; nothing
     * here keeps the person in the list.
     */
    private ArrayList contactPersons = new ArrayList();
    private String containerNumber;
    private Customer customer;
    /**
     * An int, unlike the double amount fields, so it holds whole numbers only.
     */
    private int deliveryFee;
    private DeliveryPoint deliveryPoint;
    private Time departureTime;
    private int emailStatusCNTUsageRpt;
    private boolean hasContact;
    private String houseNav;
    /**
     * A Timestamp, unlike the arrival and departure times, carries both date and time; the same
     * holds for soilCountStartDate.
     */
    private Timestamp inscanStartDate;
    /**
     * Starts empty. noOfInvoices is a separate counter, not the size of this list, so the two can
     * differ if only one of them is updated.
     */
    private ArrayList invoiceHeaders = new ArrayList();
    private double lossAndRuinAmnt;
    /**
     * moveOutStop and moveToStop point to other Stop objects. A stop can point to itself or form a
     * chain, and nothing here checks either.
     */
    private Stop moveOutStop;
    private Stop moveToStop;
    /**
     * The bag counters all start at 0 and are set one by one. No counter is derived from another,
     * so this class does not keep processed plus not processed equal to received.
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
    private int noOfInvoiceLineAdjTransactions;
    private int noOfInvoices;
    private int noOfOrderTransactions;
    private int noOfRejectedTransactions;
    /**
     * Stored as set, not summed from the other transaction counters.
     */
    private int noOfTotalTransactions;
    private int noOfTransactionsForApproval;
    private boolean onNonBusinessDay;
    private boolean packingNoteGenerated;
    private String pdfDocCntRpt;
    /**
     * Amounts are doubles that start at 0.0, so sums built from them carry binary rounding.
     */
    private double prebilledAmountCOD;
    private double prebilledAmountCharge;
    private ProofOfVisitHistory proofOfVisitHistory;
    private ReasonCode reasonCode;
    private RouteControl routeControl;
    private String routeListInstructions;
    private RouteStop routeStop;
    private boolean satisfacSurvey;
    private int scrutinyStatus;
    private int services;
    private Timestamp soilCountStartDate;
    private int sortingStatusBag;
    /**
     * status, stopType, services and the other int codes start at 0; their meanings are set by the
     * code that stores them.
     */
    private int status;
    /**
     * The first sort key of MyStopComparator; stops with the same number fall back to their keys.
     */
    private int stopNumber;
    private int stopType;
    private String streetNav;
    private double totalAmountCOD;
    private double totalAmountCharge;
    private double totalAmountUndeliveredCOD;
    private double totalAmountUndeliveredCharge;
    private double totalMinusAdjustments;
    private double totalPlusAdjustments;
    private int travelMinutes;
    private int unloadingStatus;
    private int visitMinutes;

    public Stop() {
        super();
    }

    public Stop(long id) {
        super(id);
    }

    public Time getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(Time arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    /**
     * Returns the live list, not a copy, so adding to it changes this stop.
     */
    public ArrayList getCalls() {
        return calls;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show here. A null is stored
     * as given.
     */
    public void setCalls(ArrayList calls) {
        this.calls = calls;
    }

    public double getCashCollected() {
        return cashCollected;
    }

    public void setCashCollected(double cashCollected) {
        this.cashCollected = cashCollected;
    }

    public ContactPerson getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(ContactPerson contactPerson) {
        this.contactPerson = contactPerson;
    }

    /**
     * Live list, as with getCalls.
     */
    public ArrayList getContactPersons() {
        return contactPersons;
    }

    public void setContactPersons(ArrayList contactPersons) {
        this.contactPersons = contactPersons;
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

    public Time getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(Time departureTime) {
        this.departureTime = departureTime;
    }

    public int getEmailStatusCNTUsageRpt() {
        return emailStatusCNTUsageRpt;
    }

    public void setEmailStatusCNTUsageRpt(int emailStatusCNTUsageRpt) {
        this.emailStatusCNTUsageRpt = emailStatusCNTUsageRpt;
    }

    /**
     * The bean property is named hasContact, so the getter reads isHasContact.
     */
    public boolean isHasContact() {
        return hasContact;
    }

    public void setHasContact(boolean hasContact) {
        this.hasContact = hasContact;
    }

    public String getHouseNav() {
        return houseNav;
    }

    public void setHouseNav(String houseNav) {
        this.houseNav = houseNav;
    }

    public Timestamp getInscanStartDate() {
        return inscanStartDate;
    }

    public void setInscanStartDate(Timestamp inscanStartDate) {
        this.inscanStartDate = inscanStartDate;
    }

    /**
     * Live list, as with getCalls; setInvoiceHeaders likewise stores the caller's list itself.
     */
    public ArrayList getInvoiceHeaders() {
        return invoiceHeaders;
    }

    public void setInvoiceHeaders(ArrayList invoiceHeaders) {
        this.invoiceHeaders = invoiceHeaders;
    }

    public double getLossAndRuinAmnt() {
        return lossAndRuinAmnt;
    }

    public void setLossAndRuinAmnt(double lossAndRuinAmnt) {
        this.lossAndRuinAmnt = lossAndRuinAmnt;
    }

    public Stop getMoveOutStop() {
        return moveOutStop;
    }

    /**
     * Sets only this stop's link. The other stop's moveToStop is not updated, so both sides must
     * be set when a move is recorded.
     */
    public void setMoveOutStop(Stop moveOutStop) {
        this.moveOutStop = moveOutStop;
    }

    public Stop getMoveToStop() {
        return moveToStop;
    }

    /**
     * Same one-sided rule as setMoveOutStop.
     */
    public void setMoveToStop(Stop moveToStop) {
        this.moveToStop = moveToStop;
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

    public int getNoOfInvoiceLineAdjTransactions() {
        return noOfInvoiceLineAdjTransactions;
    }

    public void setNoOfInvoiceLineAdjTransactions(int noOfInvoiceLineAdjTransactions) {
        this.noOfInvoiceLineAdjTransactions = noOfInvoiceLineAdjTransactions;
    }

    public int getNoOfInvoices() {
        return noOfInvoices;
    }

    public void setNoOfInvoices(int noOfInvoices) {
        this.noOfInvoices = noOfInvoices;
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

    /**
     * A boolean getter named get rather than is. JavaBeans introspection accepts both forms for a
     * boolean property; the same holds for the other get-style boolean getters here.
     */
    public boolean getOnNonBusinessDay() {
        return onNonBusinessDay;
    }

    public void setOnNonBusinessDay(boolean onNonBusinessDay) {
        this.onNonBusinessDay = onNonBusinessDay;
    }

    public boolean getPackingNoteGenerated() {
        return packingNoteGenerated;
    }

    public void setPackingNoteGenerated(boolean packingNoteGenerated) {
        this.packingNoteGenerated = packingNoteGenerated;
    }

    public String getPdfDocCntRpt() {
        return pdfDocCntRpt;
    }

    public void setPdfDocCntRpt(String pdfDocCntRpt) {
        this.pdfDocCntRpt = pdfDocCntRpt;
    }

    public double getPrebilledAmountCOD() {
        return prebilledAmountCOD;
    }

    public void setPrebilledAmountCOD(double prebilledAmountCOD) {
        this.prebilledAmountCOD = prebilledAmountCOD;
    }

    public double getPrebilledAmountCharge() {
        return prebilledAmountCharge;
    }

    public void setPrebilledAmountCharge(double prebilledAmountCharge) {
        this.prebilledAmountCharge = prebilledAmountCharge;
    }

    public ProofOfVisitHistory getProofOfVisitHistory() {
        return proofOfVisitHistory;
    }

    public void setProofOfVisitHistory(ProofOfVisitHistory proofOfVisitHistory) {
        this.proofOfVisitHistory = proofOfVisitHistory;
    }

    public ReasonCode getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(ReasonCode reasonCode) {
        this.reasonCode = reasonCode;
    }

    public RouteControl getRouteControl() {
        return routeControl;
    }

    public void setRouteControl(RouteControl routeControl) {
        this.routeControl = routeControl;
    }

    public String getRouteListInstructions() {
        return routeListInstructions;
    }

    public void setRouteListInstructions(String routeListInstructions) {
        this.routeListInstructions = routeListInstructions;
    }

    public RouteStop getRouteStop() {
        return routeStop;
    }

    public void setRouteStop(RouteStop routeStop) {
        this.routeStop = routeStop;
    }

    public boolean getSatisfacSurvey() {
        return satisfacSurvey;
    }

    public void setSatisfacSurvey(boolean satisfacSurvey) {
        this.satisfacSurvey = satisfacSurvey;
    }

    public int getScrutinyStatus() {
        return scrutinyStatus;
    }

    public void setScrutinyStatus(int scrutinyStatus) {
        this.scrutinyStatus = scrutinyStatus;
    }

    public int getServices() {
        return services;
    }

    public void setServices(int services) {
        this.services = services;
    }

    public Timestamp getSoilCountStartDate() {
        return soilCountStartDate;
    }

    public void setSoilCountStartDate(Timestamp soilCountStartDate) {
        this.soilCountStartDate = soilCountStartDate;
    }

    public int getSortingStatusBag() {
        return sortingStatusBag;
    }

    public void setSortingStatusBag(int sortingStatusBag) {
        this.sortingStatusBag = sortingStatusBag;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStopNumber() {
        return stopNumber;
    }

    /**
     * A change here moves the stop in any order built with MyStopComparator.
     */
    public void setStopNumber(int stopNumber) {
        this.stopNumber = stopNumber;
    }

    public int getStopType() {
        return stopType;
    }

    public void setStopType(int stopType) {
        this.stopType = stopType;
    }

    public String getStreetNav() {
        return streetNav;
    }

    public void setStreetNav(String streetNav) {
        this.streetNav = streetNav;
    }

    public double getTotalAmountCOD() {
        return totalAmountCOD;
    }

    public void setTotalAmountCOD(double totalAmountCOD) {
        this.totalAmountCOD = totalAmountCOD;
    }

    public double getTotalAmountCharge() {
        return totalAmountCharge;
    }

    public void setTotalAmountCharge(double totalAmountCharge) {
        this.totalAmountCharge = totalAmountCharge;
    }

    public double getTotalAmountUndeliveredCOD() {
        return totalAmountUndeliveredCOD;
    }

    public void setTotalAmountUndeliveredCOD(double totalAmountUndeliveredCOD) {
        this.totalAmountUndeliveredCOD = totalAmountUndeliveredCOD;
    }

    public double getTotalAmountUndeliveredCharge() {
        return totalAmountUndeliveredCharge;
    }

    public void setTotalAmountUndeliveredCharge(double totalAmountUndeliveredCharge) {
        this.totalAmountUndeliveredCharge = totalAmountUndeliveredCharge;
    }

    public double getTotalMinusAdjustments() {
        return totalMinusAdjustments;
    }

    public void setTotalMinusAdjustments(double totalMinusAdjustments) {
        this.totalMinusAdjustments = totalMinusAdjustments;
    }

    public double getTotalPlusAdjustments() {
        return totalPlusAdjustments;
    }

    public void setTotalPlusAdjustments(double totalPlusAdjustments) {
        this.totalPlusAdjustments = totalPlusAdjustments;
    }

    public int getTravelMinutes() {
        return travelMinutes;
    }

    public void setTravelMinutes(int travelMinutes) {
        this.travelMinutes = travelMinutes;
    }

    public int getUnloadingStatus() {
        return unloadingStatus;
    }

    public void setUnloadingStatus(int unloadingStatus) {
        this.unloadingStatus = unloadingStatus;
    }

    public int getVisitMinutes() {
        return visitMinutes;
    }

    public void setVisitMinutes(int visitMinutes) {
        this.visitMinutes = visitMinutes;
    }

    /**
     * Orders stops by their stop number, then by their key, so the first stop of a route comes
     * first.
     */
    public static class MyStopComparator implements Comparator<Object>, Serializable {
        /**
         * The comparator is Serializable, so a TreeSet or TreeMap ordered by it can be serialized
         * together with the stops it holds.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Both arguments are cast, so a non-Stop throws ClassCastException and a null throws
         * NullPointerException. This lets raw lists of stops be sorted directly.
         */
        public int compare(Object o1, Object o2) {
            Stop s1 = (Stop) o1;
            Stop s2 = (Stop) o2;
            // Stops numbered 3 and 1 sort as 1 then 3.
            if (s1.getStopNumber() != s2.getStopNumber()) {
                // Comparing rather than subtracting keeps extreme stop numbers from overflowing
                // into the wrong sign.
                return (s1.getStopNumber() < s2.getStopNumber()) ? -1 : 1;
            }
            // Ties fall to the keys: two stops numbered 2 with keys 40 and 15 sort 15 first. Only
            // equal keys compare as equal, so sorting the same stops always gives the same order.
            return Long.compare(s1.getID(), s2.getID());
        }
    }
}
