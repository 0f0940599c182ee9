/*
 * Carries one row of cleanroom batch content as plain mutable state: who it is for, where it goes,
 * what product and size it is, how many, and when it is delivered. Values enter only through
 * setters and leave only through getters, with no validation, defaulting or derived value.
 * Whatever fills the object must call each setter it needs, and readers get 0 or null for anything
 * skipped. The class extends PersistentObject and relies on that class's no-argument constructor,
 * since none is declared here.
 */
package obvatia.dto.ors;

import java.util.Date;
import obvatia.bl.PersistentObject;

public class DTOCleanroomBatchContent extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * Ids and numbers are primitive longs, so an unset value reads as 0 rather than null, and a
     * reader cannot tell a value that was never loaded from a real 0.
     */
    private long consPointID;
    private String customerContainer;
    private long customerID;
    private String customerName;
    private long customerNumber;
    /**
     * This is a java.util.Date, so it also accepts a java.sql.Date. The setter stores the caller's
     * reference, so later changes to that Date object show through this DTO.
     */
    private Date deliveryDate;
    private long departmentID;
    private String finishingMethodCode;
    private String productCode;
    /**
     * quantity and routeNumber are ints, and any value, negative included, is kept as given.
     */
    private int quantity;
    private int routeNumber;
    private String sizeCode;
    /**
     * The display fields below pair with the ids above but are set independently, and nothing
     * keeps consPointName or consPointNo consistent with consPointID.
     */
    private String consPointName;
    /**
     * consPointNo and departmentNo are longs here, while DTOCleanroomBatchDetails holds the same
     * names as ints, so copying them into that class needs an explicit narrowing cast.
     */
    private long consPointNo;
    private String departmentName;
    private long departmentNo;
    private String productDescription;

    public long getConsPointID() {
        return consPointID;
    }

    public void setConsPointID(long consPointID) {
        this.consPointID = consPointID;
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

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public long getDepartmentID() {
        return departmentID;
    }

    public void setDepartmentID(long departmentID) {
        this.departmentID = departmentID;
    }

    public String getFinishingMethodCode() {
        return finishingMethodCode;
    }

    public void setFinishingMethodCode(String finishingMethodCode) {
        this.finishingMethodCode = finishingMethodCode;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getRouteNumber() {
        return routeNumber;
    }

    public void setRouteNumber(int routeNumber) {
        this.routeNumber = routeNumber;
    }

    public String getSizeCode() {
        return sizeCode;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    public void setConsPointName(String consPointName) {
        this.consPointName = consPointName;
    }

    public void setConsPointNo(long consPointNo) {
        this.consPointNo = consPointNo;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public void setDepartmentNo(long departmentNo) {
        this.departmentNo = departmentNo;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public long getConsPointNo() {
        return consPointNo;
    }

    public long getDepartmentNo() {
        return departmentNo;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public String getConsPointName() {
        return consPointName;
    }

    public String getDepartmentName() {
        return departmentName;
    }

}
