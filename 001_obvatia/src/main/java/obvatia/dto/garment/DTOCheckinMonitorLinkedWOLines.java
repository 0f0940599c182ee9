/*
 * Describes a work order line linked to a check-in monitor row, on a PersistentObject. It holds
 * ordered and to-prepare quantities, work order identifiers, customer details, delivery dates, a
 * printed flag, and grade and size codes. The quantities and work order identifiers have getters
 * and setters, while the customer, date and printed fields are filled through setters alone.
 */
package obvatia.dto.garment;

import java.util.Date;
import obvatia.bl.PersistentObject;
import obvatia.dto.DTOCode;

public class DTOCheckinMonitorLinkedWOLines extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private int qtyOrdered;
    /**
     * Independent of qtyOrdered; nothing here keeps it at or below the ordered quantity.
     */
    private int qtyToPrepare;
    /**
     * Identifies an emblem record of the work order line and is kept apart from workOrderLineID;
     * both default to zero until set.
     */
    private long workOrderLineEmblemID;
    private long workOrderLineID;
    private long workOrderNumber;
    private String customerName;
    private long customerNumber;
    private String customerRanking;
    /**
     * Both delivery dates are stored by reference and stay null when never set.
     */
    private Date expDeliveryDate;
    private boolean printed;
    private Date reqDeliveryDate;
    private DTOCode putAwayGrade;
    private DTOCode size;

    public int getQtyOrdered() {
        return qtyOrdered;
    }

    public void setQtyOrdered(int qtyOrdered) {
        this.qtyOrdered = qtyOrdered;
    }

    public int getQtyToPrepare() {
        return qtyToPrepare;
    }

    public void setQtyToPrepare(int qtyToPrepare) {
        this.qtyToPrepare = qtyToPrepare;
    }

    public long getWorkOrderLineEmblemID() {
        return workOrderLineEmblemID;
    }

    public void setWorkOrderLineEmblemID(long workOrderLineEmblemID) {
        this.workOrderLineEmblemID = workOrderLineEmblemID;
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

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

    public void setCustomerRanking(String customerRanking) {
        this.customerRanking = customerRanking;
    }

    public void setExpDeliveryDate(Date expDeliveryDate) {
        this.expDeliveryDate = expDeliveryDate;
    }

    public void setPrinted(boolean printed) {
        this.printed = printed;
    }

    public void setReqDeliveryDate(Date reqDeliveryDate) {
        this.reqDeliveryDate = reqDeliveryDate;
    }

}
