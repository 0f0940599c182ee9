/*
 * Records one scan: the customer id, the scanned id code, an int transaction type, the consumption
 * point id and the scan time as a long. All of them are set on an empty bean through setters.
 */
package obvatia.dto.ga;

import java.io.Serializable;

public class GAScanTransactionDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long customerID;
    private String idCode;
    private int transactionType;
    private long consumptionPointID;
    /**
     * Stored as a long rather than a Date, so the value stays a bare number whose unit is whatever
     * the caller supplied.
     */
    private long scanTimestamp;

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

    public int getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(int transactionType) {
        this.transactionType = transactionType;
    }

    public long getConsumptionPointID() {
        return consumptionPointID;
    }

    public void setConsumptionPointID(long consumptionPointID) {
        this.consumptionPointID = consumptionPointID;
    }

    public long getScanTimestamp() {
        return scanTimestamp;
    }

    public void setScanTimestamp(long scanTimestamp) {
        this.scanTimestamp = scanTimestamp;
    }
}
