/*
 * Holds what a correction screen needs about one unique item: its primary id and expiry, how often
 * it was scanned in and out and corrected, whether it was scanned or corrected, its product and
 * size, its customer and distribution point, and its last scan time. All values come through one
 * long positional constructor, and each value can also be replaced through a setter.
 */
package obvatia.dto.scan;

import java.sql.Timestamp;
import java.util.Date;
import obvatia.bl.PersistentObject;

public class DTOUniqueItemInfoForCorrection extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private String primaryID;
    private Date expirationDate;
    /**
     * Quantities in, out and corrected are independent ints; nothing here derives one from the
     * others.
     */
    private int qtyScannedIn;
    private int qtyScannedOut;
    private int qtyCorrected;
    /**
     * The scanned and corrected flags are stored as given and are not derived from the quantities,
     * so qtyCorrected 0 with corrected true is accepted as is.
     */
    private boolean scanned;
    private String productCode;
    /**
     * Both a size definition id and a size code are carried, so the row can be shown without a
     * lookup.
     */
    private long sizeDefinitionId;
    private String sizeCode;
    private String productDescription;
    private long customerId;
    private String customerName;
    private long distributionPointId;
    private String distributionPointName;
    /**
     * A Timestamp keeps sub-second precision down to nanoseconds, unlike the plain Date used for
     * the expiration date.
     */
    private Timestamp lastScanTimestamp;
    private boolean corrected;

    /**
     * All seventeen values are positional, and several neighbours share a type (three ints for in,
     * out and corrected; two booleans far apart; many Strings), so swapping qtyScannedIn and
     * qtyScannedOut compiles without error. Callers must keep the exact order. The id goes to
     * PersistentObject, and the remaining arguments are stored unchanged with no null or range
     * checks.
     */
    public DTOUniqueItemInfoForCorrection(long id, String primaryID, Date expirationDate, int qtyScannedIn, int qtyScannedOut, int qtyCorrected, boolean scanned, String productCode, long sizeDefinitionId, String sizeCode, String productDescription, long customerId, String customerName, long distributionPointId, String distributionPointName, Timestamp lastScanTimestamp, boolean corrected) {
        super(id);
        this.primaryID = primaryID;
        this.expirationDate = expirationDate;
        this.qtyScannedIn = qtyScannedIn;
        this.qtyScannedOut = qtyScannedOut;
        this.qtyCorrected = qtyCorrected;
        this.scanned = scanned;
        this.productCode = productCode;
        this.sizeDefinitionId = sizeDefinitionId;
        this.sizeCode = sizeCode;
        this.productDescription = productDescription;
        this.customerId = customerId;
        this.customerName = customerName;
        this.distributionPointId = distributionPointId;
        this.distributionPointName = distributionPointName;
        this.lastScanTimestamp = lastScanTimestamp;
        this.corrected = corrected;
    }

    public String getPrimaryID() {
        return primaryID;
    }

    public void setPrimaryID(String primaryID) {
        this.primaryID = primaryID;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public int getQtyScannedIn() {
        return qtyScannedIn;
    }

    public void setQtyScannedIn(int qtyScannedIn) {
        this.qtyScannedIn = qtyScannedIn;
    }

    public int getQtyScannedOut() {
        return qtyScannedOut;
    }

    public void setQtyScannedOut(int qtyScannedOut) {
        this.qtyScannedOut = qtyScannedOut;
    }

    public int getQtyCorrected() {
        return qtyCorrected;
    }

    public void setQtyCorrected(int qtyCorrected) {
        this.qtyCorrected = qtyCorrected;
    }

    /**
     * The boolean accessors use a get prefix rather than is.
     */
    public boolean getScanned() {
        return scanned;
    }

    public void setScanned(boolean scanned) {
        this.scanned = scanned;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public long getSizeDefinitionId() {
        return sizeDefinitionId;
    }

    public void setSizeDefinitionId(long sizeDefinitionId) {
        this.sizeDefinitionId = sizeDefinitionId;
    }

    public String getSizeCode() {
        return sizeCode;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public long getDistributionPointId() {
        return distributionPointId;
    }

    public void setDistributionPointId(long distributionPointId) {
        this.distributionPointId = distributionPointId;
    }

    public String getDistributionPointName() {
        return distributionPointName;
    }

    public void setDistributionPointName(String distributionPointName) {
        this.distributionPointName = distributionPointName;
    }

    public Timestamp getLastScanTimestamp() {
        return lastScanTimestamp;
    }

    public void setLastScanTimestamp(Timestamp lastScanTimestamp) {
        this.lastScanTimestamp = lastScanTimestamp;
    }

    public boolean getCorrected() {
        return corrected;
    }

    public void setCorrected(boolean corrected) {
        this.corrected = corrected;
    }

}
