/*
 * Carries one count transaction as flat values: consumption point, customer and
 * product-list-per-distribution-point ids, several quantities, mDiff, a replenishment schedule, a
 * requested delivery date, a timestamp and an int transactionType. No quantity is derived here;
 * every value is read back exactly as it was set.
 */
package obvatia.dto.la;

import java.io.Serializable;
import java.util.Date;

public class LACountTransactionDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long consumptionPointID;
    private long customerID;
    /**
     * enteredQuantity, scannedQuantity, normStockQty and standardDelQty are separate ints with no
     * relation and no sign check enforced here, so negative values pass through unchanged.
     */
    private int enteredQuantity;
    /**
     * A long, although the quantities are ints; its getter and setter spell it MDiff.
     */
    private long mDiff;
    private int normStockQty;
    /**
     * A String rather than a number, even though it sits next to the int standardDelQty; nothing
     * here parses it.
     */
    private String overruleStandardDelQty;
    private long productListPerDistributionPointID;
    private long replenishmentSchedule;
    /**
     * requestedDelDate and transactionTimestamp are primitive longs, so they cannot be null and
     * read 0 when unset.
     */
    private long requestedDelDate;
    private int scannedQuantity;
    private int standardDelQty;
    private long transactionTimestamp;
    /**
     * An int code; this class defines no allowed values for it.
     */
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

    public int getEnteredQuantity() {
        return enteredQuantity;
    }

    public void setEnteredQuantity(int enteredQuantity) {
        this.enteredQuantity = enteredQuantity;
    }

    public long getMDiff() {
        return mDiff;
    }

    public void setMDiff(long mDiff) {
        this.mDiff = mDiff;
    }

    public int getNormStockQty() {
        return normStockQty;
    }

    public void setNormStockQty(int normStockQty) {
        this.normStockQty = normStockQty;
    }

    public String getOverruleStandardDelQty() {
        return overruleStandardDelQty;
    }

    public void setOverruleStandardDelQty(String overruleStandardDelQty) {
        this.overruleStandardDelQty = overruleStandardDelQty;
    }

    public long getProductListPerDistributionPointID() {
        return productListPerDistributionPointID;
    }

    public void setProductListPerDistributionPointID(long productListPerDistributionPointID) {
        this.productListPerDistributionPointID = productListPerDistributionPointID;
    }

    public long getReplenishmentSchedule() {
        return replenishmentSchedule;
    }

    public void setReplenishmentSchedule(long replenishmentSchedule) {
        this.replenishmentSchedule = replenishmentSchedule;
    }

    public long getRequestedDelDate() {
        return requestedDelDate;
    }

    public void setRequestedDelDate(long requestedDelDate) {
        this.requestedDelDate = requestedDelDate;
    }

    public int getScannedQuantity() {
        return scannedQuantity;
    }

    public void setScannedQuantity(int scannedQuantity) {
        this.scannedQuantity = scannedQuantity;
    }

    public int getStandardDelQty() {
        return standardDelQty;
    }

    public void setStandardDelQty(int standardDelQty) {
        this.standardDelQty = standardDelQty;
    }

    public long getTransactionTimestamp() {
        return transactionTimestamp;
    }

    public void setTransactionTimestamp(long transactionTimestamp) {
        this.transactionTimestamp = transactionTimestamp;
    }

    public int getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(int transactionType) {
        this.transactionType = transactionType;
    }

}
