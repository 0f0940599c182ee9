/*
 * Describes one line of a packing note: the note and line IDs, the product by ID and by code, its
 * size definition and finishing method IDs, and the delivered amount. It is a serializable bean
 * whose fields are read and written only through paired accessors, with no checks.
 */
package obvatia.dto.la;

import java.io.Serializable;

public class LAPackingNoteItemDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long packingNoteID;
    private long packingNoteLineID;
    private long productID;
    /**
     * productCode is kept alongside productID, and the two are set independently. A caller that
     * changes one must also change the other.
     */
    private String productCode;
    private long sizeDefinitionID;
    private long finishingMethodID;
    /**
     * deliveredAmount is an int that defaults to zero and accepts any value, including negatives.
     */
    private int deliveredAmount;

    public long getPackingNoteID() {
        return packingNoteID;
    }

    public void setPackingNoteID(long packingNoteID) {
        this.packingNoteID = packingNoteID;
    }

    public long getPackingNoteLineID() {
        return packingNoteLineID;
    }

    public void setPackingNoteLineID(long packingNoteLineID) {
        this.packingNoteLineID = packingNoteLineID;
    }

    public long getProductID() {
        return productID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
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
}
