/*
 * Records one scan in a serializable bean with paired accessors: the consumption point and
 * customer IDs, the scanned ID code, the time of the scan and an int transaction type.
 */
package obvatia.dto.la;

import java.io.Serializable;

public class LAScanTransactionDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long consumptionPointID;
    private long customerID;
    private String idCode;
    /**
     * scanTimestamp is a plain long rather than a date type. Its unit and epoch are set by the
     * code that fills it, and it defaults to zero when unset.
     */
    private long scanTimestamp;
    private int transactionType;

    public long getConsumptionPointID() {
        return consumptionPointID;
    }

    public void setConsumptionPointID(long consumptionPointID) {
        this.consumptionPointID = consumptionPointID;
    }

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

    public long getScanTimestamp() {
        return scanTimestamp;
    }

    public void setScanTimestamp(long scanTimestamp) {
        this.scanTimestamp = scanTimestamp;
    }

    public int getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(int transactionType) {
        this.transactionType = transactionType;
    }

}
