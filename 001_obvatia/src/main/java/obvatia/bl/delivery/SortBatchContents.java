/*
 * Persistent record of one item placed in a SortBatch. It links the batch to the RouteStop,
 * Customer and Wearer the item goes to, and to the UniqueItemNonPool itself, together with its
 * position, sequence numbers, scan time and sort string. All members are plain field accessors; no
 * value is derived or validated.
 */
package obvatia.bl.delivery;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Wearer;
import obvatia.bl.scan.UniqueItemNonPool;

/**
 * SortBatchContents entity.
 */
public class SortBatchContents extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * A second ordering number beside sequenceNumber; the class does not relate the two.
     */
    private int altSortPackingSequence;
    /**
     * customer, routeStop and wearer are separate references; nothing checks that the stop belongs
     * to this customer.
     */
    private Customer customer;
    private int expectationLevel;
    private String idCode;
    private Timestamp lastScanTime;
    /**
     * Held as a long while sequenceNumber is an int; the two are set separately and need not
     * agree.
     */
    private long position;
    private RouteStop routeStop;
    private int sequenceNumber;
    private SortBatch sortBatch;
    /**
     * Plain text kept as given, not derived from the other fields here.
     */
    private String sortString;
    /**
     * Kept apart from uniqueItemNonPool: setting one does not update the other. For example,
     * setUniqueItemID(5) leaves getUniqueItemNonPool() pointing at whatever item was set before,
     * so a caller that changes the item has to set both.
     */
    private long uniqueItemID;
    private UniqueItemNonPool uniqueItemNonPool;
    private Wearer wearer;

    public SortBatchContents() {
        super();
    }

    public SortBatchContents(long id) {
        super(id);
    }

    public int getAltSortPackingSequence() {
        return altSortPackingSequence;
    }

    public void setAltSortPackingSequence(int altSortPackingSequence) {
        this.altSortPackingSequence = altSortPackingSequence;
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

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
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

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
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

    public long getUniqueItemID() {
        return uniqueItemID;
    }

    public void setUniqueItemID(long uniqueItemID) {
        this.uniqueItemID = uniqueItemID;
    }

    public UniqueItemNonPool getUniqueItemNonPool() {
        return uniqueItemNonPool;
    }

    public void setUniqueItemNonPool(UniqueItemNonPool uniqueItemNonPool) {
        this.uniqueItemNonPool = uniqueItemNonPool;
    }

    public Wearer getWearer() {
        return wearer;
    }

    public void setWearer(Wearer wearer) {
        this.wearer = wearer;
    }
}
