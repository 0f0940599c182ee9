package obvatia.bl.delivery;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.scan.UniqueItemNonPool;

/**
 * SortBatchContents entity.
 */
public class SortBatchContents extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private Customer customer;
    private int expectationLevel;
    private Timestamp lastScanTime;
    private long position;
    private RouteStop routeStop;
    private SortBatch sortBatch;
    private String sortString;
    private UniqueItemNonPool uniqueItemNonPool;
    private int wearer;

    public SortBatchContents() {
        super();
    }

    public SortBatchContents(long id) {
        super(id);
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public int getExpectationLevel() {
        return expectationLevel;
    }

    public void setExpectationLevel(int expectationLevel) {
        this.expectationLevel = expectationLevel;
    }

    public Timestamp getLastScanTime() {
        return lastScanTime;
    }

    public void setLastScanTime(Timestamp lastScanTime) {
        this.lastScanTime = lastScanTime;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public RouteStop getRouteStop() {
        return routeStop;
    }

    public void setRouteStop(RouteStop routeStop) {
        this.routeStop = routeStop;
    }

    public SortBatch getSortBatch() {
        return sortBatch;
    }

    public void setSortBatch(SortBatch sortBatch) {
        this.sortBatch = sortBatch;
    }

    public String getSortString() {
        return sortString;
    }

    public void setSortString(String sortString) {
        this.sortString = sortString;
    }

    public UniqueItemNonPool getUniqueItemNonPool() {
        return uniqueItemNonPool;
    }

    public void setUniqueItemNonPool(UniqueItemNonPool uniqueItemNonPool) {
        this.uniqueItemNonPool = uniqueItemNonPool;
    }

    public int getWearer() {
        return wearer;
    }

    public void setWearer(int wearer) {
        this.wearer = wearer;
    }
}
