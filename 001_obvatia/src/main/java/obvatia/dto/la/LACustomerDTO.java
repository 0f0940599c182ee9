/*
 * Holds one customer's id, number, name and address string plus a set of boolean YN switches, each
 * with a plain getter and setter. The switches are independent fields, and nothing here makes one
 * depend on another, so any combination can be stored.
 */
package obvatia.dto.la;

import java.io.Serializable;

public class LACustomerDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * customerID and customerNumber are separate longs; nothing keeps them equal or related.
     */
    private long customerID;
    /**
     * Every YN field is a primitive boolean, so it reads false until set and cannot hold an
     * unknown state.
     */
    private boolean allowNegStockCountYN;
    private String customerName;
    private long customerNumber;
    private boolean inventoryYN;
    private boolean orderByDateYN;
    private boolean orderGarmentsYN;
    private boolean orderLinenYN;
    private boolean orderSalesYN;
    private boolean reallocationYN;
    /**
     * receiveFromLaundryScanYN and sendToLaundryScanYN are distinct fields, so setting one leaves
     * the other unchanged.
     */
    private boolean receiveFromLaundryScanYN;
    private boolean recordOccupancyYN;
    private boolean sendToLaundryScanYN;
    /**
     * stockCountYN and allowNegStockCountYN are stored apart; allowNegStockCountYN can be true
     * while stockCountYN is false, because no check ties them together.
     */
    private boolean stockCountYN;
    /**
     * The address is kept as one String; no structure is stored or parsed here.
     */
    private String customerAddressString;

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public boolean getAllowNegStockCountYN() {
        return allowNegStockCountYN;
    }

    public void setAllowNegStockCountYN(boolean allowNegStockCountYN) {
        this.allowNegStockCountYN = allowNegStockCountYN;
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

    public boolean getOrderByDateYN() {
        return orderByDateYN;
    }

    public void setOrderByDateYN(boolean orderByDateYN) {
        this.orderByDateYN = orderByDateYN;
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

    public boolean getReallocationYN() {
        return reallocationYN;
    }

    public void setReallocationYN(boolean reallocationYN) {
        this.reallocationYN = reallocationYN;
    }

    public boolean getReceiveFromLaundryScanYN() {
        return receiveFromLaundryScanYN;
    }

    public void setReceiveFromLaundryScanYN(boolean receiveFromLaundryScanYN) {
        this.receiveFromLaundryScanYN = receiveFromLaundryScanYN;
    }

    public boolean getRecordOccupancyYN() {
        return recordOccupancyYN;
    }

    public void setRecordOccupancyYN(boolean recordOccupancyYN) {
        this.recordOccupancyYN = recordOccupancyYN;
    }

    public boolean getSendToLaundryScanYN() {
        return sendToLaundryScanYN;
    }

    public void setSendToLaundryScanYN(boolean sendToLaundryScanYN) {
        this.sendToLaundryScanYN = sendToLaundryScanYN;
    }

    public boolean getStockCountYN() {
        return stockCountYN;
    }

    public void setStockCountYN(boolean stockCountYN) {
        this.stockCountYN = stockCountYN;
    }

    public String getCustomerAddressString() {
        return customerAddressString;
    }

    public void setCustomerAddressString(String customerAddressString) {
        this.customerAddressString = customerAddressString;
    }

}
