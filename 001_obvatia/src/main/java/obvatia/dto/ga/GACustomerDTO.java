/*
 * Holds one customer as listed for a GA web user: the id, number and name, one preformatted
 * address string, and four boolean flags for inventory and for ordering garments, linen and sales
 * items. It is a bean with a no-argument constructor filled through setters, and GAWebUserDTO
 * holds a list of these.
 */
package obvatia.dto.ga;

import java.io.Serializable;

public class GACustomerDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long customerID;
    private String customerName;
    private long customerNumber;
    /**
     * All four flags are read through get-prefixed accessors and stay false until their setters
     * run.
     */
    private boolean inventoryYN;
    private boolean orderGarmentsYN;
    private boolean orderLinenYN;
    private boolean orderSalesYN;
    /**
     * A single String, so any layout of the address must be done before it is set.
     */
    private String customerAddressString;

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public long getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

    public boolean getInventoryYN() {
        return inventoryYN;
    }

    public void setInventoryYN(boolean inventoryYN) {
        this.inventoryYN = inventoryYN;
    }

    public boolean getOrderGarmentsYN() {
        return orderGarmentsYN;
    }

    public void setOrderGarmentsYN(boolean orderGarmentsYN) {
        this.orderGarmentsYN = orderGarmentsYN;
    }

    public boolean getOrderLinenYN() {
        return orderLinenYN;
    }

    public void setOrderLinenYN(boolean orderLinenYN) {
        this.orderLinenYN = orderLinenYN;
    }

    public boolean getOrderSalesYN() {
        return orderSalesYN;
    }

    public void setOrderSalesYN(boolean orderSalesYN) {
        this.orderSalesYN = orderSalesYN;
    }

    public String getCustomerAddressString() {
        return customerAddressString;
    }

    public void setCustomerAddressString(String customerAddressString) {
        this.customerAddressString = customerAddressString;
    }

}
