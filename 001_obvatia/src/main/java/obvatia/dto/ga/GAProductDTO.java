/*
 * Holds a customer product as sent in a GA response: the customer product id, plus the product,
 * its size definition and its finishing method, each given as an id with a code, and the product
 * description. It is a bean with a no-argument constructor filled through setters, and
 * GAResponseDTO carries a list of these.
 */
package obvatia.dto.ga;

import java.io.Serializable;

public class GAProductDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * GAUniqueItemDTO also has a customerProductID field, so the products and unique items lists
     * in GAResponseDTO share this key.
     */
    private long customerProductID;
    private long productID;
    private String productCode;
    private String productDescription;
    /**
     * Each id and code pair is set separately, and nothing here keeps a code in step with its id.
     */
    private long sizeDefinitionID;
    private String sizeCode;
    private long finishingMethodID;
    private String finishingMethodCode;

    public long getCustomerProductID() {
        return customerProductID;
    }

    public void setCustomerProductID(long customerProductID) {
        this.customerProductID = customerProductID;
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

    public long getSizeDefinitionID() {
        return sizeDefinitionID;
    }

    public void setSizeDefinitionID(long sizeDefinitionID) {
        this.sizeDefinitionID = sizeDefinitionID;
    }

    public String getSizeCode() {
        return sizeCode;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    public long getFinishingMethodID() {
        return finishingMethodID;
    }

    public void setFinishingMethodID(long finishingMethodID) {
        this.finishingMethodID = finishingMethodID;
    }

    public String getFinishingMethodCode() {
        return finishingMethodCode;
    }

    public void setFinishingMethodCode(String finishingMethodCode) {
        this.finishingMethodCode = finishingMethodCode;
    }

}
