/*
 * Four optional IDs are each set and read on their own through plain getters and setters: product
 * group, product, size definition and customer.
 */
package obvatia.dto.uhf;

import java.io.Serializable;

/**
 * What the UHF monitor selects the items in the buffers by; null: no selection on it.
 */
public class FilterOptionsMonitorSelectionDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Long rather than long for all four fields, because a primitive would default to 0 and could
     * not hold the null that means no selection.
     */
    private Long productGroupID;
    private Long productID;
    private Long sizeDefinitionID;
    private Long customerID;

    public Long getProductGroupID() {
        return productGroupID;
    }

    public void setProductGroupID(Long productGroupID) {
        this.productGroupID = productGroupID;
    }

    public Long getProductID() {
        return productID;
    }

    public void setProductID(Long productID) {
        this.productID = productID;
    }

    public Long getSizeDefinitionID() {
        return sizeDefinitionID;
    }

    public void setSizeDefinitionID(Long sizeDefinitionID) {
        this.sizeDefinitionID = sizeDefinitionID;
    }

    public Long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(Long customerID) {
        this.customerID = customerID;
    }

}
