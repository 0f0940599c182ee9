/*
 * Extends SoilHeader, so it inherits the list of soil lines, the count and last delivery dates and
 * the process business unit. It adds the bag tag, batch number, distribution point and stop it was
 * taken for. The added references start null and are not checked against each other.
 */
package obvatia.bl.billing;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.BagTag;

/**
 * SoilCount entity.
 */
public class SoilCount extends SoilHeader {
    private static final long serialVersionUID = 1L;

    private BagTag bagTag;
    /**
     * Free text; no format is enforced on it.
     */
    private String batchNumber;
    private DistributionPoint distributionPoint;
    private Stop stop;

    public SoilCount() {
        super();
    }

    public SoilCount(long id) {
        super(id);
    }

    public BagTag getBagTag() {
        return bagTag;
    }

    public void setBagTag(BagTag bagTag) {
        this.bagTag = bagTag;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }
}
