/*
 * Mutable bean describing one consumption point with its id, number and name, the department id,
 * number and name, a customer id, a scan id code and a bulk department flag. No value is derived
 * or checked, and ids are plain longs, so nothing links this class to other LA objects by code.
 */
package obvatia.dto.la;

import java.io.Serializable;

public class LAConsumptionPointDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive boolean, so it reads false when never set; the getter uses the get prefix, and the
     * YN suffix is part of the property name.
     */
    private boolean bulkDepartmentYN;
    /**
     * Each entity has both an ID and a Number field; they are separate longs, and nothing here
     * keeps them consistent with each other.
     */
    private long consumptionPointID;
    private String consumptionPointName;
    private long consumptionPointNumber;
    private long customerID;
    private long departmentID;
    private String departmentName;
    private long departmentNumber;
    /**
     * Stored as given; no format or length is checked here.
     */
    private String scanIDCode;

    public boolean getBulkDepartmentYN() {
        return bulkDepartmentYN;
    }

    public void setBulkDepartmentYN(boolean bulkDepartmentYN) {
        this.bulkDepartmentYN = bulkDepartmentYN;
    }

    public long getConsumptionPointID() {
        return consumptionPointID;
    }

    public void setConsumptionPointID(long consumptionPointID) {
        this.consumptionPointID = consumptionPointID;
    }

    public String getConsumptionPointName() {
        return consumptionPointName;
    }

    public void setConsumptionPointName(String consumptionPointName) {
        this.consumptionPointName = consumptionPointName;
    }

    public long getConsumptionPointNumber() {
        return consumptionPointNumber;
    }

    public void setConsumptionPointNumber(long consumptionPointNumber) {
        this.consumptionPointNumber = consumptionPointNumber;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public long getDepartmentID() {
        return departmentID;
    }

    public void setDepartmentID(long departmentID) {
        this.departmentID = departmentID;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public long getDepartmentNumber() {
        return departmentNumber;
    }

    public void setDepartmentNumber(long departmentNumber) {
        this.departmentNumber = departmentNumber;
    }

    public String getScanIDCode() {
        return scanIDCode;
    }

    public void setScanIDCode(String scanIDCode) {
        this.scanIDCode = scanIDCode;
    }

}
