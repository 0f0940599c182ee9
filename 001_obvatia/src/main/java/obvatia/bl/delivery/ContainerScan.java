/*
 * Holds one scan event of a container: the container, its primary ID, a transaction type ID, the
 * business unit and scan time, and the distribution point and stays at that moment.
 * Container.makeScan fills it, copying these values from the container and the user session.
 */
package obvatia.bl.delivery;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;

/**
 * ContainerScan entity.
 */
public class ContainerScan extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private BusinessUnit businessUnit;
    private Container container;
    /**
     * The primary ID is kept on the scan besides the container reference, so the scanned ID stays
     * readable from the scan itself even if the container's ID is later changed.
     */
    private String primaryID;
    /**
     * The transaction type is a bare long ID that makeScan passes through unchecked; it is 0 on a
     * new object.
     */
    private long transactionTypeID;
    private DistributionPoint distributionPoint;
    private Stay prevStay;
    /**
     * makeScan sets this to the same instant as the inherited timestamp.
     */
    private Timestamp scanTimestamp;
    private Stay stay;

    public ContainerScan() {
        super();
    }

    public ContainerScan(long id) {
        super(id);
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public Stay getPrevStay() {
        return prevStay;
    }

    public void setPrevStay(Stay prevStay) {
        this.prevStay = prevStay;
    }

    public Timestamp getScanTimestamp() {
        return scanTimestamp;
    }

    public void setScanTimestamp(Timestamp scanTimestamp) {
        this.scanTimestamp = scanTimestamp;
    }

    public Stay getStay() {
        return stay;
    }

    public void setStay(Stay stay) {
        this.stay = stay;
    }

    public Container getContainer() {
        return container;
    }

    public void setContainer(Container container) {
        this.container = container;
    }

    public String getPrimaryID() {
        return primaryID;
    }

    public void setPrimaryID(String primaryID) {
        this.primaryID = primaryID;
    }

    public long getTransactionTypeID() {
        return transactionTypeID;
    }

    public void setTransactionTypeID(long transactionTypeID) {
        this.transactionTypeID = transactionTypeID;
    }
}
