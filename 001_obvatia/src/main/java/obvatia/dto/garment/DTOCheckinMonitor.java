/*
 * Holds one check-in monitor row as a serializable bean: identifiers, product codes, three
 * quantities, a last check-in date and a completion flag. The accessors only store and return
 * values. Nothing is derived or validated, so the caller that fills a row decides every value,
 * including whether the row counts as completed.
 */
package obvatia.dto.garment;

import java.io.Serializable;
import java.util.Date;
import obvatia.dto.DTOCode;

/**
 * A line of the check-in monitor: what was checked in for a purchase order line and stock
 * reservation at the check-in location of a stock room, and how much of it was prepared for
 * work orders; completed when every check-in of the line was checked out completely.
 */
public class DTOCheckinMonitor implements Serializable {

    private static final long serialVersionUID = 1L;

    private long purchaseOrderLineID;
    private long purchaseOrderNumber;
    private long stockReservationPerGradeID;
    /**
     * Kept as a raw int; this class neither checks nor interprets its value.
     */
    private int typeOfMerchandise;
    private DTOCode product;
    private DTOCode size;
    private DTOCode putAwayGrade;
    /**
     * The three quantities are independent ints; nothing here keeps checked-in within ordered or
     * prepared within checked-in.
     */
    private int qtyOrdered;
    private int qtyCheckedIn;
    private int qtyPrepared;
    /**
     * The Date is stored and returned by reference, so changing the returned instance changes this
     * row.
     */
    private Date lastCheckinDate;
    /**
     * A stored flag, not computed from the quantities: a row with qtyCheckedIn equal to qtyOrdered
     * still reads false until setCompleted(true) is called.
     */
    private boolean completed;

    public long getPurchaseOrderLineID() {
        return purchaseOrderLineID;
    }

    public void setPurchaseOrderLineID(long purchaseOrderLineID) {
        this.purchaseOrderLineID = purchaseOrderLineID;
    }

    public long getPurchaseOrderNumber() {
        return purchaseOrderNumber;
    }

    public void setPurchaseOrderNumber(long purchaseOrderNumber) {
        this.purchaseOrderNumber = purchaseOrderNumber;
    }

    public long getStockReservationPerGradeID() {
        return stockReservationPerGradeID;
    }

    public void setStockReservationPerGradeID(long stockReservationPerGradeID) {
        this.stockReservationPerGradeID = stockReservationPerGradeID;
    }

    public int getTypeOfMerchandise() {
        return typeOfMerchandise;
    }

    public void setTypeOfMerchandise(int typeOfMerchandise) {
        this.typeOfMerchandise = typeOfMerchandise;
    }

    public DTOCode getProduct() {
        return product;
    }

    public void setProduct(DTOCode product) {
        this.product = product;
    }

    public DTOCode getSize() {
        return size;
    }

    public void setSize(DTOCode size) {
        this.size = size;
    }

    public DTOCode getPutAwayGrade() {
        return putAwayGrade;
    }

    public void setPutAwayGrade(DTOCode putAwayGrade) {
        this.putAwayGrade = putAwayGrade;
    }

    /**
     * Because of the uppercase QTY prefix, bean introspection names the property QTYOrdered rather
     * than qtyOrdered, since its first two letters are both capitals. The same holds for the other
     * QTY accessors.
     */
    public int getQTYOrdered() {
        return qtyOrdered;
    }

    public void setQTYOrdered(int qtyOrdered) {
        this.qtyOrdered = qtyOrdered;
    }

    public int getQTYCheckedIn() {
        return qtyCheckedIn;
    }

    public void setQTYCheckedIn(int qtyCheckedIn) {
        this.qtyCheckedIn = qtyCheckedIn;
    }

    public int getQTYPrepared() {
        return qtyPrepared;
    }

    public void setQTYPrepared(int qtyPrepared) {
        this.qtyPrepared = qtyPrepared;
    }

    public Date getLastCheckinDate() {
        return lastCheckinDate;
    }

    public void setLastCheckinDate(Date lastCheckinDate) {
        this.lastCheckinDate = lastCheckinDate;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }
}
