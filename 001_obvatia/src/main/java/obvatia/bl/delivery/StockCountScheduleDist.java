/*
 * Places one distribution point at a position within a stock count schedule. The sequence number
 * orders the entries, and the schedule reference points back to the owning StockCountSchedule. No
 * validation or logic lives here, only storage for persistence.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;

/**
 * StockCountScheduleDist entity.
 */
public class StockCountScheduleDist extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private DistributionPoint distributionPoint;
    /**
     * A short, so positions above 32767 cannot be stored; the default is 0 until set.
     */
    private short sequenceNumber;
    /**
     * This back-reference is set on its own, and nothing in this class adds the entry to the
     * schedule's side of the relation.
     */
    private StockCountSchedule stockCountSchedule;

    public StockCountScheduleDist() {
        super();
    }

    public StockCountScheduleDist(long id) {
        super(id);
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public short getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(short sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public StockCountSchedule getStockCountSchedule() {
        return stockCountSchedule;
    }

    public void setStockCountSchedule(StockCountSchedule stockCountSchedule) {
        this.stockCountSchedule = stockCountSchedule;
    }
}
