/*
 * Serializable holder linking an idCode string to a customer ID and a wearer inventory ID, with
 * plain accessors and no checks.
 */
package obvatia.dto.ra;

import java.io.Serializable;

public class GarmentIDDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long customerID;
    /**
     * The code is neither trimmed nor validated and may be null; nothing here enforces uniqueness
     * per customer.
     */
    private String idCode;
    private long wearerInventoryID;

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public long getWearerInventoryID() {
        return wearerInventoryID;
    }

    public void setWearerInventoryID(long wearerInventoryID) {
        this.wearerInventoryID = wearerInventoryID;
    }

}
