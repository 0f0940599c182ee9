/*
 * Carries a purchase order's status and priority attributes on a PersistentObject whose identifier
 * is fixed by the only constructor. Every other field is set and read through plain accessors with
 * no validation.
 */
package obvatia.dto.garment;

import obvatia.bl.PersistentObject;

public class DTOPurchaseOrderPriorityInfo extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private long purchaseOrderNumber;
    private String status;
    private String priorityCode;
    /**
     * Category and sequence number are plain ints that default to zero; this class neither ranks
     * nor orders rows by them.
     */
    private int priorityPurchaseCategory;
    private int prioritySequenceNumber;
    private String priorityDescription;
    /**
     * Kept as an unparsed string; callers get back exactly what was stored, or null if it was
     * never set.
     */
    private String priorityColor;

    /**
     * Requires the identifier up front, since no no-argument constructor is declared; the other
     * fields start as null or zero.
     */
    public DTOPurchaseOrderPriorityInfo(long id) {
        super(id);
    }

    public void setPurchaseOrderNumber(long purchaseOrderNumber) {
        this.purchaseOrderNumber = purchaseOrderNumber;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setPriorityCode(String priorityCode) {
        this.priorityCode = priorityCode;
    }

    public void setPriorityPurchaseCategory(int priorityPurchaseCategory) {
        this.priorityPurchaseCategory = priorityPurchaseCategory;
    }

    public void setPrioritySequenceNumber(int prioritySequenceNumber) {
        this.prioritySequenceNumber = prioritySequenceNumber;
    }

    public void setPriorityDescription(String priorityDescription) {
        this.priorityDescription = priorityDescription;
    }

    public void setPriorityColor(String priorityColor) {
        this.priorityColor = priorityColor;
    }

    public long getPurchaseOrderNumber() {
        return purchaseOrderNumber;
    }

    public String getStatus() {
        return status;
    }

    public String getPriorityCode() {
        return priorityCode;
    }

    public int getPriorityPurchaseCategory() {
        return priorityPurchaseCategory;
    }

    public int getPrioritySequenceNumber() {
        return prioritySequenceNumber;
    }

    public String getPriorityDescription() {
        return priorityDescription;
    }

    public String getPriorityColor() {
        return priorityColor;
    }

}
