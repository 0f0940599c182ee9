/*
 * Holds the full per-item record of a cleanroom batch line: identifiers, in and out counts and
 * scans, a sterilization flag, descriptive names, scan dates and users, the wearer, and a unique
 * item id. It is a passive bean in which every value arrives through its setter and leaves through
 * its getter. No method compares, sums or checks the counts, so any relation between them is up to
 * whoever fills the object. Two date types coexist here: deliveryDate is a java.sql.Date, while
 * the scan dates use the imported java.util.Date. The class extends PersistentObject through the
 * implicit no-argument constructor.
 */
package obvatia.dto.ors;

import java.util.Date;
import obvatia.bl.PersistentObject;

public class DTOCleanroomBatchDetails extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * Ids are primitive longs and display numbers are ints, so each reads 0 when never set.
     */
    private long consPointID;
    private int consPointNo;
    /**
     * countIn, countOut, scanIn, scanOut, diff and oldCountOut are independent ints. Setting a
     * count does not update diff, and setCountOut does not move the previous value into
     * oldCountOut, so a caller that needs those relations must set each field itself. For example,
     * after setCountIn(10) and setCountOut(7), getDiff() still returns whatever was last passed to
     * setDiff, or 0 if it was never set.
     */
    private int countIn;
    private int countOut;
    private String customerContainer;
    private long customerID;
    private long customerNumber;
    /**
     * This type is written fully qualified because the unqualified Date in this file is the
     * imported java.util.Date. setDeliveryDate therefore takes only a java.sql.Date, and passing a
     * plain java.util.Date fails to compile.
     */
    private java.sql.Date deliveryDate;
    private int departmentNo;
    private int diff;
    private String finishingMethodCode;
    private long finishingMethodID;
    /**
     * idCode and the parent product fields are plain strings stored as given, and they are null
     * when unset.
     */
    private String idCode;
    private int oldCountOut;
    private String parentProductCode;
    private String productCode;
    private long productID;
    private int routeNumber;
    private int scanIn;
    private int scanOut;
    private String sizeCode;
    private long sizeID;
    /**
     * This is a primitive boolean, so it reads false until setSterilizationRequired(true) is
     * called, and there is no separate unknown state.
     */
    private boolean sterilizationRequired;
    private String consPointName;
    private String customerName;
    private long departmentID;
    private String departmentName;
    private String finishingMethodDescription;
    /**
     * inscanDate and outscanDate are java.util.Date, so they accept a java.sql.Date or a Timestamp
     * as well. The reference is stored without copying.
     */
    private Date inscanDate;
    private String inscanUser;
    private Date outscanDate;
    private String outscanUser;
    private String parentProductDescription;
    private String productDescription;
    private long routeID;
    private String sizeDescription;
    /**
     * The per-item id is a primitive long, and 0 cannot be told apart from an id that was never
     * set.
     */
    private long uniqueItemId;
    private String wearerName;

    public long getConsPointID() {
        return consPointID;
    }

    public void setConsPointID(long consPointID) {
        this.consPointID = consPointID;
    }

    public int getConsPointNo() {
        return consPointNo;
    }

    public void setConsPointNo(int consPointNo) {
        this.consPointNo = consPointNo;
    }

    public int getCountIn() {
        return countIn;
    }

    public void setCountIn(int countIn) {
        this.countIn = countIn;
    }

    public int getCountOut() {
        return countOut;
    }

    public void setCountOut(int countOut) {
        this.countOut = countOut;
    }

    public String getCustomerContainer() {
        return customerContainer;
    }

    public void setCustomerContainer(String customerContainer) {
        this.customerContainer = customerContainer;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public long getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

    /**
     * Returns the same java.sql.Date instance that was set, so mutating the returned object alters
     * this object's state.
     */
    public java.sql.Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(java.sql.Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public int getDepartmentNo() {
        return departmentNo;
    }

    public void setDepartmentNo(int departmentNo) {
        this.departmentNo = departmentNo;
    }

    public int getDiff() {
        return diff;
    }

    public void setDiff(int diff) {
        this.diff = diff;
    }

    public String getFinishingMethodCode() {
        return finishingMethodCode;
    }

    public void setFinishingMethodCode(String finishingMethodCode) {
        this.finishingMethodCode = finishingMethodCode;
    }

    public long getFinishingMethodID() {
        return finishingMethodID;
    }

    public void setFinishingMethodID(long finishingMethodID) {
        this.finishingMethodID = finishingMethodID;
    }

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public int getOldCountOut() {
        return oldCountOut;
    }

    public void setOldCountOut(int oldCountOut) {
        this.oldCountOut = oldCountOut;
    }

    public String getParentProductCode() {
        return parentProductCode;
    }

    public void setParentProductCode(String parentProductCode) {
        this.parentProductCode = parentProductCode;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public long getProductID() {
        return productID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public int getRouteNumber() {
        return routeNumber;
    }

    public void setRouteNumber(int routeNumber) {
        this.routeNumber = routeNumber;
    }

    public int getScanIn() {
        return scanIn;
    }

    public void setScanIn(int scanIn) {
        this.scanIn = scanIn;
    }

    public int getScanOut() {
        return scanOut;
    }

    public void setScanOut(int scanOut) {
        this.scanOut = scanOut;
    }

    public String getSizeCode() {
        return sizeCode;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    public long getSizeID() {
        return sizeID;
    }

    public void setSizeID(long sizeID) {
        this.sizeID = sizeID;
    }

    /**
     * The boolean getter uses the is prefix, so JavaBeans introspection exposes it as the property
     * sterilizationRequired.
     */
    public boolean isSterilizationRequired() {
        return sterilizationRequired;
    }

    public void setSterilizationRequired(boolean sterilizationRequired) {
        this.sterilizationRequired = sterilizationRequired;
    }

    public void setConsPointName(String consPointName) {
        this.consPointName = consPointName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setDepartmentID(long departmentID) {
        this.departmentID = departmentID;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public void setFinishingMethodDescription(String finishingMethodDescription) {
        this.finishingMethodDescription = finishingMethodDescription;
    }

    public void setInscanDate(Date inscanDate) {
        this.inscanDate = inscanDate;
    }

    public void setInscanUser(String inscanUser) {
        this.inscanUser = inscanUser;
    }

    public void setOutscanDate(Date outscanDate) {
        this.outscanDate = outscanDate;
    }

    public void setOutscanUser(String outscanUser) {
        this.outscanUser = outscanUser;
    }

    public void setParentProductDescription(String parentProductDescription) {
        this.parentProductDescription = parentProductDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public void setRouteID(long routeID) {
        this.routeID = routeID;
    }

    public void setSizeDescription(String sizeDescription) {
        this.sizeDescription = sizeDescription;
    }

    public void setUniqueItemId(long uniqueItemId) {
        this.uniqueItemId = uniqueItemId;
    }

    public void setWearerName(String wearerName) {
        this.wearerName = wearerName;
    }

    public String getConsPointName() {
        return consPointName;
    }

    public String getCustomerName() {
        return customerName;
    }

    public long getDepartmentID() {
        return departmentID;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public String getFinishingMethodDescription() {
        return finishingMethodDescription;
    }

    public Date getInscanDate() {
        return inscanDate;
    }

    public String getInscanUser() {
        return inscanUser;
    }

    public Date getOutscanDate() {
        return outscanDate;
    }

    public String getOutscanUser() {
        return outscanUser;
    }

    public String getParentProductDescription() {
        return parentProductDescription;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public long getRouteID() {
        return routeID;
    }

    public String getSizeDescription() {
        return sizeDescription;
    }

    public long getUniqueItemId() {
        return uniqueItemId;
    }

    public String getWearerName() {
        return wearerName;
    }

}
