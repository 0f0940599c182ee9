/*
 * Holds one customer line of a pack status overview: a quantity, the delivery date and point, the
 * customer's name and number, and a packing note's id and number. It implements Serializable
 * directly rather than extending PersistentObject, and every field is a plain accessor pair with
 * no checks.
 */
package obvatia.dto.ors;

import java.io.Serializable;

public class DTOORPackStatusControlCustomer implements Serializable {

    private static final long serialVersionUID = 1L;

    private int quantity;

    /**
     * The setter keeps the caller's java.sql.Date reference rather than a copy.
     */
    private java.sql.Date deliveryDate;

    private String deliveryPoint;

    private String customerName;

    /**
     * customerNumber is a String here, whereas the cleanroom batch DTOs hold it as a long, so
     * moving values between them needs parsing or formatting.
     */
    private String customerNumber;

    private String packingNoteNumber;

    /**
     * packingNoteID is a primitive long and reads 0 until set, while packingNoteNumber reads null.
     */
    private long packingNoteID;

    public long getPackingNoteID() {
        return packingNoteID;
    }

    public void setPackingNoteID(long packingNoteID) {
        this.packingNoteID = packingNoteID;
    }

    public String getPackingNoteNumber() {
        return packingNoteNumber;
    }

    public void setPackingNoteNumber(String packingNoteNumber) {
        this.packingNoteNumber = packingNoteNumber;
    }

    public String getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(String customerNumber) {
        this.customerNumber = customerNumber;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getDeliveryPoint() {
        return deliveryPoint;
    }

    public void setDeliveryPoint(String deliveryPoint) {
        this.deliveryPoint = deliveryPoint;
    }

    public java.sql.Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(java.sql.Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

}
