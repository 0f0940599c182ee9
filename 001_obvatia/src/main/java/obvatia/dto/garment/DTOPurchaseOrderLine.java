/*
 * Describes a purchase order line on a PersistentObject. It holds grade, product, size and
 * put-away grade codes; ordered, confirmed, received and cancelled quantities; confirmation
 * details, flags, a remark and modification codes. Grade, product, size and unique-item are both
 * read and written, while most other fields are filled through setters alone.
 */
package obvatia.dto.garment;

import java.util.Date;
import obvatia.bl.PersistentObject;
import obvatia.dto.DTOCode;

public class DTOPurchaseOrderLine extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * Kept apart from putAwayGrade below; the two codes are separate references, and nothing here
     * makes them match.
     */
    private DTOCode grade;
    private DTOCode product;
    private DTOCode size;
    /**
     * Read through its getter; it is an int separate from quantityReceived and is not derived from
     * it.
     */
    private int totalQuantityCheckedIn;
    private boolean uniqueItem;
    /**
     * The confirming user and the confirmed date are set by separate calls, so a caller must set
     * both to keep them consistent.
     */
    private long confirmationUserID;
    private Date confirmedDate;
    private boolean prewashedBySupplier;
    /**
     * Four independent counts; nothing here checks, for example, that cancelled plus received
     * stays within ordered.
     */
    private int quantityCancelled;
    private int quantityConfirmed;
    private int quantityOrdered;
    private int quantityReceived;
    private String remark;
    private DTOCode modification1;
    private DTOCode modification2;
    private DTOCode modification3;
    private DTOCode putAwayGrade;

    public DTOCode getGrade() {
        return grade;
    }

    public void setGrade(DTOCode grade) {
        this.grade = grade;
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

    public int getTotalQuantityCheckedIn() {
        return totalQuantityCheckedIn;
    }

    /**
     * The is prefix on a primitive boolean makes uniqueItem a readable bean property.
     */
    public boolean isUniqueItem() {
        return uniqueItem;
    }

    public void setUniqueItem(boolean uniqueItem) {
        this.uniqueItem = uniqueItem;
    }

    public void setConfirmationUserID(long confirmationUserID) {
        this.confirmationUserID = confirmationUserID;
    }

    public void setConfirmedDate(Date confirmedDate) {
        this.confirmedDate = confirmedDate;
    }

    public void setPrewashedBySupplier(boolean prewashedBySupplier) {
        this.prewashedBySupplier = prewashedBySupplier;
    }

    public void setQuantityCancelled(int quantityCancelled) {
        this.quantityCancelled = quantityCancelled;
    }

    public void setQuantityConfirmed(int quantityConfirmed) {
        this.quantityConfirmed = quantityConfirmed;
    }

    public void setQuantityOrdered(int quantityOrdered) {
        this.quantityOrdered = quantityOrdered;
    }

    public void setQuantityReceived(int quantityReceived) {
        this.quantityReceived = quantityReceived;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setModification1(DTOCode modification1) {
        this.modification1 = modification1;
    }

    public void setModification2(DTOCode modification2) {
        this.modification2 = modification2;
    }

    public void setModification3(DTOCode modification3) {
        this.modification3 = modification3;
    }

}
