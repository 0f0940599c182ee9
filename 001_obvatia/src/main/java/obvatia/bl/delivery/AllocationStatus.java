/*
 * Holds one allocation record as plain state: a date, a distribution point, a stock count
 * schedule, the web user and an int status. Each field is set and read through its own accessor,
 * with no checks and no derived values.
 */
package obvatia.bl.delivery;

import java.sql.Date;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.WEBUser;

/**
 * AllocationStatus entity: how far the deliveries of a distribution point (consumption point) of
 * a stock count schedule are allocated on a date (0 to do, 1 in progress, 2 done), and the web
 * user who did it.
 */
public class AllocationStatus extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private Date allocationDate;
    private DistributionPoint distributionPoint;
    /**
     * A new object starts at the Java default 0 until setStatus is called. setStatus stores any
     * int as given, so values outside the documented codes are not rejected here.
     */
    private int status;
    private StockCountSchedule stockCountSchedule;
    private WEBUser webUser;

    public AllocationStatus() {
        super();
    }

    /**
     * Passes the id straight to the PersistentObject constructor; the no-argument constructor
     * leaves identity to that superclass.
     */
    public AllocationStatus(long id) {
        super(id);
    }

    public Date getAllocationDate() {
        return allocationDate;
    }

    public void setAllocationDate(Date allocationDate) {
        this.allocationDate = allocationDate;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public StockCountSchedule getStockCountSchedule() {
        return stockCountSchedule;
    }

    public void setStockCountSchedule(StockCountSchedule stockCountSchedule) {
        this.stockCountSchedule = stockCountSchedule;
    }

    public WEBUser getWebUser() {
        return webUser;
    }

    public void setWebUser(WEBUser webUser) {
        this.webUser = webUser;
    }
}
