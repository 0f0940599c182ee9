/*
 * Serializable holder for one distribution point: its ID and number, the owning customer,
 * department and delivery point by ID, a description, a povBarcode string, driver instruction text
 * and an active flag. It carries only long IDs for related records, so linking them to other
 * objects happens outside this class. Accessors store and return values exactly as given.
 */
package obvatia.dto.ra;

import java.io.Serializable;

public class DistributionPointDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long distributionPointID;
    private long customerID;
    /**
     * The number is kept apart from distributionPointID; both are longs and nothing here makes
     * either unique.
     */
    private long distributionPointNumber;
    private String distributionPointDescription;
    private long departmentID;
    /**
     * Another long ID; MobileDeviceDataDTO keeps a separate deliveryPointList whose entries use
     * this same class.
     */
    private long deliveryPointID;
    private String povBarcode;
    private String driverInstruction;
    /**
     * Accessed through getActiveYn and setActiveYn, so bean tools see a property named activeYn;
     * an unset flag reads false, not true.
     */
    private boolean activeYn;

    public long getDistributionPointID() {
        return distributionPointID;
    }

    public void setDistributionPointID(long distributionPointID) {
        this.distributionPointID = distributionPointID;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public long getDistributionPointNumber() {
        return distributionPointNumber;
    }

    public void setDistributionPointNumber(long distributionPointNumber) {
        this.distributionPointNumber = distributionPointNumber;
    }

    public String getDistributionPointDescription() {
        return distributionPointDescription;
    }

    public void setDistributionPointDescription(String distributionPointDescription) {
        this.distributionPointDescription = distributionPointDescription;
    }

    public long getDepartmentID() {
        return departmentID;
    }

    public void setDepartmentID(long departmentID) {
        this.departmentID = departmentID;
    }

    public long getDeliveryPointID() {
        return deliveryPointID;
    }

    public void setDeliveryPointID(long deliveryPointID) {
        this.deliveryPointID = deliveryPointID;
    }

    public String getPovBarcode() {
        return povBarcode;
    }

    public void setPovBarcode(String povBarcode) {
        this.povBarcode = povBarcode;
    }

    public String getDriverInstruction() {
        return driverInstruction;
    }

    public void setDriverInstruction(String driverInstruction) {
        this.driverInstruction = driverInstruction;
    }

    public boolean getActiveYn() {
        return activeYn;
    }

    public void setActiveYn(boolean activeYn) {
        this.activeYn = activeYn;
    }

}
