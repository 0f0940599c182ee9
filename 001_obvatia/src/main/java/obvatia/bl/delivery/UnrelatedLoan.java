/*
 * Tracks a loan of a product in a given size to a customer that is not tied to a regular delivery.
 * It stores the start date and expected return date, the actual return date, and a reference
 * number. Quantities cover what was delivered and returned, the corrected returned count, and the
 * count billed as lost. All values are set by callers; the class derives nothing from them.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * UnrelatedLoan entity.
 */
public class UnrelatedLoan extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * The four quantity ints (billed for loss, corrected returned, delivered, returned) default to
     * 0 and are never reconciled here, so for instance delivered 10, returned 7 and billed 3 must
     * be kept in step by the caller.
     */
    private int billedForLossQty;
    private int correctedReturnedQty;
    private Customer customer;
    private int deliveredQty;
    private Date expectedReturnDate;
    /**
     * A boxed Long, unlike the primitive fields, so it can be null when the loan has no packing
     * note line; unboxing it into a long without a null check throws NullPointerException.
     */
    private Long packingNoteLineID;
    private Product product;
    private String referenceNumber;
    /**
     * Stays null until a return is recorded; expectedReturnDate is not compared with it in this
     * class.
     */
    private Date returnDate;
    private int returnedQty;
    private SizeDefinition sizeDefinition;
    private Date startDate;

    public UnrelatedLoan() {
        super();
    }

    public UnrelatedLoan(long id) {
        super(id);
    }

    public int getBilledForLossQty() {
        return billedForLossQty;
    }

    public void setBilledForLossQty(int billedForLossQty) {
        this.billedForLossQty = billedForLossQty;
    }

    public int getCorrectedReturnedQty() {
        return correctedReturnedQty;
    }

    public void setCorrectedReturnedQty(int correctedReturnedQty) {
        this.correctedReturnedQty = correctedReturnedQty;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public int getDeliveredQty() {
        return deliveredQty;
    }

    public void setDeliveredQty(int deliveredQty) {
        this.deliveredQty = deliveredQty;
    }

    public Date getExpectedReturnDate() {
        return expectedReturnDate;
    }

    public void setExpectedReturnDate(Date expectedReturnDate) {
        this.expectedReturnDate = expectedReturnDate;
    }

    public Long getPackingNoteLineID() {
        return packingNoteLineID;
    }

    public void setPackingNoteLineID(Long packingNoteLineID) {
        this.packingNoteLineID = packingNoteLineID;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public Date getReturnDate() {
        return returnDate;
    }

    public void setReturnDate(Date returnDate) {
        this.returnDate = returnDate;
    }

    public int getReturnedQty() {
        return returnedQty;
    }

    public void setReturnedQty(int returnedQty) {
        this.returnedQty = returnedQty;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}
