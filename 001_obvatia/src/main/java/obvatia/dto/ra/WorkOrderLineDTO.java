/*
 * Carries one line of a work order: which product, size and finishing method it concerns, how many
 * pieces were ordered, filled and cancelled, and the id of the order it belongs to.
 */
package obvatia.dto.ra;

import java.io.Serializable;

public class WorkOrderLineDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Fields are declared in alphabetical order, not in the order a line is read.
     */
    private long finishingMethodID;
    private long id;
    private long productID;
    /**
     * The three quantities are independent ints: nothing here checks that filled plus cancelled
     * stays at or below ordered, so 5 ordered, 3 filled and 4 cancelled is accepted as is.
     */
    private int qtyCancelled;
    private int qtyFilled;
    private int qtyOrdered;
    /**
     * A line-level reason code, separate from the one on WorkOrderDTO.
     */
    private long reasonCodeID;
    private long sizeID;
    /**
     * Points back to the owning WorkOrderDTO id, so a line can be matched to its order after the
     * lists are flattened.
     */
    private long workOrderID;

    public long getFinishingMethodID() {
        return finishingMethodID;
    }

    public void setFinishingMethodID(long finishingMethodID) {
        this.finishingMethodID = finishingMethodID;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getProductID() {
        return productID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public int getQtyCancelled() {
        return qtyCancelled;
    }

    public void setQtyCancelled(int qtyCancelled) {
        this.qtyCancelled = qtyCancelled;
    }

    public int getQtyFilled() {
        return qtyFilled;
    }

    public void setQtyFilled(int qtyFilled) {
        this.qtyFilled = qtyFilled;
    }

    public int getQtyOrdered() {
        return qtyOrdered;
    }

    public void setQtyOrdered(int qtyOrdered) {
        this.qtyOrdered = qtyOrdered;
    }

    public long getReasonCodeID() {
        return reasonCodeID;
    }

    public void setReasonCodeID(long reasonCodeID) {
        this.reasonCodeID = reasonCodeID;
    }

    public long getSizeID() {
        return sizeID;
    }

    public void setSizeID(long sizeID) {
        this.sizeID = sizeID;
    }

    public long getWorkOrderID() {
        return workOrderID;
    }

    public void setWorkOrderID(long workOrderID) {
        this.workOrderID = workOrderID;
    }

}
