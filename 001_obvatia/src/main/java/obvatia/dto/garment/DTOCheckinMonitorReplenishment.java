/*
 * Carries one replenishment candidate for the check-in monitor on a PersistentObject. It holds the
 * purchase order line and put-away grade it draws on, the work order and back-order lines it would
 * serve, quantities and customer details. Most identifiers, the grade and the to-put-away quantity
 * are read and written through accessors, while the customer, date and remaining quantity fields
 * are filled through setters alone.
 */
package obvatia.dto.garment;

import java.util.Date;
import obvatia.bl.PersistentObject;
import obvatia.dto.DTOCode;

public class DTOCheckinMonitorReplenishment extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * Two separate back-order work order line identifiers; each defaults to zero and is set
     * independently.
     */
    private long backOrderExecutionWolID;
    private long backOrderWolID;
    private long purchaseOrderLineID;
    private DTOCode putAwayGrade;
    private long selectedStockroomLocationID;
    /**
     * Distinct from putAwayQty below: the two ints are separate fields with separate setters, and
     * nothing here keeps one in step with the other.
     */
    private int toPutAwayQty;
    private long workOrderID;
    /**
     * workOrderID, workOrderLineID and workOrderNumber are three separate longs; nothing checks
     * that they refer to the same order.
     */
    private long workOrderLineID;
    private long workOrderNumber;
    private int cancelledQty;
    private String customerName;
    private long customerNumber;
    /**
     * A primitive, so it reads false until setCustomerOwned(true) is called.
     */
    private boolean customerOwned;
    private String customerRanking;
    /**
     * Stored by reference and left null when never set.
     */
    private Date orderDate;
    private int putAwayQty;
    /**
     * Like cancelledQty, this is not checked against the other quantities or for negative values.
     */
    private int replenishmentQty;
    private DTOCode size;

    public long getBackOrderExecutionWolID() {
        return backOrderExecutionWolID;
    }

    public void setBackOrderExecutionWolID(long backOrderExecutionWolID) {
        this.backOrderExecutionWolID = backOrderExecutionWolID;
    }

    public long getBackOrderWolID() {
        return backOrderWolID;
    }

    public void setBackOrderWolID(long backOrderWolID) {
        this.backOrderWolID = backOrderWolID;
    }

    public long getPurchaseOrderLineID() {
        return purchaseOrderLineID;
    }

    public void setPurchaseOrderLineID(long purchaseOrderLineID) {
        this.purchaseOrderLineID = purchaseOrderLineID;
    }

    public DTOCode getPutAwayGrade() {
        return putAwayGrade;
    }

    public void setPutAwayGrade(DTOCode putAwayGrade) {
        this.putAwayGrade = putAwayGrade;
    }

    public long getSelectedStockroomLocationID() {
        return selectedStockroomLocationID;
    }

    public int getToPutAwayQty() {
        return toPutAwayQty;
    }

    public void setToPutAwayQty(int toPutAwayQty) {
        this.toPutAwayQty = toPutAwayQty;
    }

    public long getWorkOrderID() {
        return workOrderID;
    }

    public void setWorkOrderID(long workOrderID) {
        this.workOrderID = workOrderID;
    }

    public long getWorkOrderLineID() {
        return workOrderLineID;
    }

    public void setWorkOrderLineID(long workOrderLineID) {
        this.workOrderLineID = workOrderLineID;
    }

    public long getWorkOrderNumber() {
        return workOrderNumber;
    }

    public void setWorkOrderNumber(long workOrderNumber) {
        this.workOrderNumber = workOrderNumber;
    }

    public void setCancelledQty(int cancelledQty) {
        this.cancelledQty = cancelledQty;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

    public void setCustomerOwned(boolean customerOwned) {
        this.customerOwned = customerOwned;
    }

    public void setCustomerRanking(String customerRanking) {
        this.customerRanking = customerRanking;
    }

    public void setOrderDate(Date orderDate) {
        this.orderDate = orderDate;
    }

    public void setPutAwayQty(int putAwayQty) {
        this.putAwayQty = putAwayQty;
    }

    public void setReplenishmentQty(int replenishmentQty) {
        this.replenishmentQty = replenishmentQty;
    }

}
