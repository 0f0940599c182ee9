/*
 * Holds one pack's status row: its unique id and primary id, product, customer and delivery point,
 * status text, charge number, and its packing, sterilization and expiration moments. It is a
 * passive Serializable bean whose accessors store and return values as given. The date fields use
 * different SQL types: packing and sterilization are Timestamps that keep time of day, while
 * expiration is a java.sql.Date.
 */
package obvatia.dto.ors;

import java.io.Serializable;

public class DTOORPackStatusControlPacks implements Serializable {

    private static final long serialVersionUID = 1L;

    private java.sql.Timestamp packingDate;

    private java.sql.Date expirationDate;

    private java.sql.Timestamp sterilizationDate;

    private String chargeNumber;

    private String deliveryPoint;

    private String customerName;

    /**
     * status is free text, and no set of allowed values is enforced here.
     */
    private String status;

    private String productDescription;

    private String productCode;

    private long productID;

    private String primaryID;

    /**
     * uniqueORPackID and productID are primitive longs that read 0 until set, and primaryID is a
     * separate String id that reads null.
     */
    private long uniqueORPackID;
    public long getUniqueORPackID() {
        return uniqueORPackID;
    }

    public void setUniqueORPackID(long uniqueORPackID) {
        this.uniqueORPackID = uniqueORPackID;
    }

    public String getPrimaryID() {
        return primaryID;
    }

    public void setPrimaryID(String primaryID) {
        this.primaryID = primaryID;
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

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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

    public String getChargeNumber() {
        return chargeNumber;
    }

    public void setChargeNumber(String chargeNumber) {
        this.chargeNumber = chargeNumber;
    }

    /**
     * Returns the stored Timestamp instance itself, so changes made through the returned reference
     * alter this object.
     */
    public java.sql.Timestamp getSterilizationDate() {
        return sterilizationDate;
    }

    public void setSterilizationDate(java.sql.Timestamp sterilizationDate) {
        this.sterilizationDate = sterilizationDate;
    }

    /**
     * Nothing here derives expirationDate from packingDate or sterilizationDate; each of the three
     * is set on its own.
     */
    public java.sql.Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(java.sql.Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public java.sql.Timestamp getPackingDate() {
        return packingDate;
    }

    public void setPackingDate(java.sql.Timestamp packingDate) {
        this.packingDate = packingDate;
    }

}
