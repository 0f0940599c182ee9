/*
 * Models one reusable container: its primary and secondary ID, type and tare weight, where it is
 * now and where it last was (business unit, distribution point, stay), who owns it, its active
 * period, and its scan and shipment counters. Most members only store and return a field. makeScan
 * is the one member with logic: it builds a ContainerScan from the container's current state and
 * the caller's session.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.UserSession;

/**
 * Container entity.
 */
public class Container extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private BusinessUnit businessUnit;
    private ContainerType containerType;
    private Date dateActive;
    private Date dateInactive;
    private DistributionPoint distributionPoint;
    /**
     * lastBusinessUnit and ownerBusinessUnit are separate references from businessUnit, and no
     * setter updates another. Moving a container therefore means setting each one the caller
     * needs.
     */
    private BusinessUnit lastBusinessUnit;
    /**
     * Held as a DistributionPointLink, while distributionPoint is a DistributionPoint, so the
     * current place and the last place use different types.
     */
    private DistributionPointLink lastDistributionPoint;
    /**
     * In and out scan times are Timestamps that start null. makeScan does not update them or
     * lastNoteNumber, so recording a scan on the container is up to the caller.
     */
    private Timestamp lastInScanDate;
    private long lastNoteNumber;
    private Timestamp lastOutScanDate;
    private int numberOfDaysAtCustPrev;
    private int numberOfShipments;
    private BusinessUnit ownerBusinessUnit;
    private Customer ownerCustomer;
    /**
     * Previous stay, paired with stay and stayChangeDate. setStay neither moves the old value here
     * nor stamps the change time, so callers set all three.
     */
    private Stay prevStay;
    private String primaryID;
    private String secondaryID;
    private Stay stay;
    private Timestamp stayChangeDate;
    /**
     * The container's own tare weight, starting at 0.0; this class never copies the
     * ContainerType's defaultTareWeight here.
     */
    private double tareWeight;
    private boolean usedByOtherBU;

    public Container() {
        super();
    }

    public Container(long id) {
        super(id);
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public ContainerType getContainerType() {
        return containerType;
    }

    public void setContainerType(ContainerType containerType) {
        this.containerType = containerType;
    }

    public Date getDateActive() {
        return dateActive;
    }

    public void setDateActive(Date dateActive) {
        this.dateActive = dateActive;
    }

    public Date getDateInactive() {
        return dateInactive;
    }

    public void setDateInactive(Date dateInactive) {
        this.dateInactive = dateInactive;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public BusinessUnit getLastBusinessUnit() {
        return lastBusinessUnit;
    }

    public void setLastBusinessUnit(BusinessUnit lastBusinessUnit) {
        this.lastBusinessUnit = lastBusinessUnit;
    }

    public DistributionPointLink getLastDistributionPoint() {
        return lastDistributionPoint;
    }

    public void setLastDistributionPoint(DistributionPointLink lastDistributionPoint) {
        this.lastDistributionPoint = lastDistributionPoint;
    }

    public Timestamp getLastInScanDate() {
        return lastInScanDate;
    }

    public void setLastInScanDate(Timestamp lastInScanDate) {
        this.lastInScanDate = lastInScanDate;
    }

    public long getLastNoteNumber() {
        return lastNoteNumber;
    }

    public void setLastNoteNumber(long lastNoteNumber) {
        this.lastNoteNumber = lastNoteNumber;
    }

    public Timestamp getLastOutScanDate() {
        return lastOutScanDate;
    }

    public void setLastOutScanDate(Timestamp lastOutScanDate) {
        this.lastOutScanDate = lastOutScanDate;
    }

    public int getNumberOfDaysAtCustPrev() {
        return numberOfDaysAtCustPrev;
    }

    public void setNumberOfDaysAtCustPrev(int numberOfDaysAtCustPrev) {
        this.numberOfDaysAtCustPrev = numberOfDaysAtCustPrev;
    }

    public int getNumberOfShipments() {
        return numberOfShipments;
    }

    public void setNumberOfShipments(int numberOfShipments) {
        this.numberOfShipments = numberOfShipments;
    }

    public BusinessUnit getOwnerBusinessUnit() {
        return ownerBusinessUnit;
    }

    public void setOwnerBusinessUnit(BusinessUnit ownerBusinessUnit) {
        this.ownerBusinessUnit = ownerBusinessUnit;
    }

    public Customer getOwnerCustomer() {
        return ownerCustomer;
    }

    public void setOwnerCustomer(Customer ownerCustomer) {
        this.ownerCustomer = ownerCustomer;
    }

    public Stay getPrevStay() {
        return prevStay;
    }

    public void setPrevStay(Stay prevStay) {
        this.prevStay = prevStay;
    }

    public String getPrimaryID() {
        return primaryID;
    }

    public void setPrimaryID(String primaryID) {
        this.primaryID = primaryID;
    }

    public String getSecondaryID() {
        return secondaryID;
    }

    public void setSecondaryID(String secondaryID) {
        this.secondaryID = secondaryID;
    }

    public Stay getStay() {
        return stay;
    }

    public void setStay(Stay stay) {
        this.stay = stay;
    }

    public Timestamp getStayChangeDate() {
        return stayChangeDate;
    }

    public void setStayChangeDate(Timestamp stayChangeDate) {
        this.stayChangeDate = stayChangeDate;
    }

    public double getTareWeight() {
        return tareWeight;
    }

    public void setTareWeight(double tareWeight) {
        this.tareWeight = tareWeight;
    }

    public boolean isUsedByOtherBU() {
        return usedByOtherBU;
    }

    public void setUsedByOtherBU(boolean usedByOtherBU) {
        this.usedByOtherBU = usedByOtherBU;
    }

    /**
     * A scan of this container now, of the transaction type, at the business unit of the user
     * session, with the container's place and stays.
     */
    public ContainerScan makeScan(UserSession userSession, long transactionTypeID) {
        ContainerScan scan = new ContainerScan();
        // One Timestamp, taken once, is used for both scanTimestamp and the timestamp inherited
        // from PersistentObject, so the two are always equal on a new scan.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        scan.setContainer(this);
        scan.setPrimaryID(getPrimaryID());
        scan.setTransactionTypeID(transactionTypeID);
        scan.setScanTimestamp(now);
        scan.setTimestamp(now);
        // userSession must not be null: it is dereferenced here and below, so a null session
        // throws NullPointerException.
        scan.setBusinessUnit(userSession.getBusinessUnit());
        // Distribution point and stays are copied as references at call time. Calling this
        // container's setters afterwards does not change the scan's fields.
        scan.setDistributionPoint(getDistributionPoint());
        scan.setStay(getStay());
        scan.setPrevStay(getPrevStay());
        // When the session has no system user profile, the scan gets -1 as its system user ID
        // instead of failing. For example, a session whose getSysUserProfile returns null yields
        // -1.
        scan.setSystemUserID(userSession.getSysUserProfile() != null ? userSession.getSysUserProfile().getID() : -1);
        // The scan is only built and returned; nothing here saves it or changes this container.
        return scan;
    }
}
