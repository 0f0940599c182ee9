/*
 * Holds one label count line for a product at a customer's delivery point, recording how many
 * labels are needed and how many were printed. The two counts are independent ints, and no method
 * compares them or computes the remainder. A caller that wants the outstanding amount subtracts
 * quantityPrinted from quantityNeeded itself; for example, 12 needed and 9 printed leaves 3.
 */
package obvatia.dto.ors;

import java.io.Serializable;

public class DTOORPackStatusControlLabels implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both quantities default to 0 and accept any int, negatives included, without a check.
     */
    private int quantityPrinted;

    private int quantityNeeded;

    private String deliveryPoint;

    private String customerName;

    private String productCode;
    private String productDescription;
    /**
     * The product id is a primitive long and is 0 when unset, while code and description are null.
     */
    private long productID;

    public String getProductCode() {
        return productCode;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public long getProductID() {
        return productID;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public void setProductID(long productID) {
        this.productID = productID;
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

    public int getQuantityNeeded() {
        return quantityNeeded;
    }

    public void setQuantityNeeded(int quantityNeeded) {
        this.quantityNeeded = quantityNeeded;
    }

    public int getQuantityPrinted() {
        return quantityPrinted;
    }

    public void setQuantityPrinted(int quantityPrinted) {
        this.quantityPrinted = quantityPrinted;
    }

}
