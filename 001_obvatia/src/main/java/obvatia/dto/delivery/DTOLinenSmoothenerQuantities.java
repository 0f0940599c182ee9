/*
 * Holds, for one product and size named by both id and code, the quantities available, not
 * reducible and to deliver, together with a list of packing note lines. It is a bean with a
 * no-argument constructor filled through setters. The three quantities are separate ints, and
 * nothing in the class derives one from another.
 */
package obvatia.dto.delivery;

import java.io.Serializable;
import java.util.List;
import obvatia.bl.delivery.PackingNoteLine;

public class DTOLinenSmoothenerQuantities implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The list reference is stored and returned as given, so changes a caller makes to that list
     * show through this object.
     */
    private List<PackingNoteLine> packingNoteLines;
    private String productCode;
    /**
     * Product and size are each held as an id and a code that are set separately, so this class
     * does not keep either pair consistent.
     */
    private long productID;
    private int qtyAvailable;
    private int qtyNotReducible;
    private int qtyToDeliver;
    private String sizeCode;
    private long sizeID;

    public List<PackingNoteLine> getPackingNoteLines() {
        return packingNoteLines;
    }

    public void setPackingNoteLines(List<PackingNoteLine> packingNoteLines) {
        this.packingNoteLines = packingNoteLines;
    }

    public String getProductCode() {
        return productCode;
    }

    public long getProductID() {
        return productID;
    }

    public int getQtyAvailable() {
        return qtyAvailable;
    }

    public void setQtyAvailable(int qtyAvailable) {
        this.qtyAvailable = qtyAvailable;
    }

    public int getQtyNotReducible() {
        return qtyNotReducible;
    }

    public int getQtyToDeliver() {
        return qtyToDeliver;
    }

    public String getSizeCode() {
        return sizeCode;
    }

    public long getSizeID() {
        return sizeID;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public void setQtyNotReducible(int qtyNotReducible) {
        this.qtyNotReducible = qtyNotReducible;
    }

    public void setQtyToDeliver(int qtyToDeliver) {
        this.qtyToDeliver = qtyToDeliver;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    public void setSizeID(long sizeID) {
        this.sizeID = sizeID;
    }
}
