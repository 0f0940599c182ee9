/*
 * Serializable holder for one pick-up line: a packing note ID and note number, the stop and
 * distribution point, the product given by product, size definition and finishing method IDs, and
 * two quantities. All IDs are primitive longs and both quantities primitive ints, so nothing here
 * can be null and every unset value reads 0. The accessors only store and return, deriving nothing
 * from other fields.
 */
package obvatia.dto.ra;

import java.io.Serializable;

public class DeliveryPickUpDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long packingNoteID;
    private long noteNumber;
    private long stopID;
    private long distributionPointID;
    private long productID;
    private long sizeDefinitionID;
    private long finishingMethodID;
    /**
     * deliveredAmount and qtyToPickUp are independent ints; nothing here ties one to the other or
     * keeps either non-negative, so any relation between them must be enforced outside this class.
     */
    private int deliveredAmount;
    private int qtyToPickUp;

    public long getPackingNoteID() {
        return packingNoteID;
    }

    public void setPackingNoteID(long packingNoteID) {
        this.packingNoteID = packingNoteID;
    }

    public long getNoteNumber() {
        return noteNumber;
    }

    public void setNoteNumber(long noteNumber) {
        this.noteNumber = noteNumber;
    }

    public long getStopID() {
        return stopID;
    }

    public void setStopID(long stopID) {
        this.stopID = stopID;
    }

    public long getDistributionPointID() {
        return distributionPointID;
    }

    public void setDistributionPointID(long distributionPointID) {
        this.distributionPointID = distributionPointID;
    }

    public long getProductID() {
        return productID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public long getSizeDefinitionID() {
        return sizeDefinitionID;
    }

    public void setSizeDefinitionID(long sizeDefinitionID) {
        this.sizeDefinitionID = sizeDefinitionID;
    }

    public long getFinishingMethodID() {
        return finishingMethodID;
    }

    public void setFinishingMethodID(long finishingMethodID) {
        this.finishingMethodID = finishingMethodID;
    }

    public int getDeliveredAmount() {
        return deliveredAmount;
    }

    public void setDeliveredAmount(int deliveredAmount) {
        this.deliveredAmount = deliveredAmount;
    }

    public int getQtyToPickUp() {
        return qtyToPickUp;
    }

    public void setQtyToPickUp(int qtyToPickUp) {
        this.qtyToPickUp = qtyToPickUp;
    }
}
