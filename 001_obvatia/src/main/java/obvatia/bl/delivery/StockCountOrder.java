/*
 * Flattened record of one stock count order. The customer, department and distribution point
 * appear as plain ids, numbers and descriptions rather than entity references, beside an ordering
 * deadline, a timestamp, a pack-on-count-day flag, a status, a PDA export status and device info.
 * All members are plain field accessors; nothing here loads the values or checks them against each
 * other.
 */
package obvatia.bl.delivery;

import java.sql.Time;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.dto.DTOCodeDesc;

/**
 * StockCountOrder entity.
 */
public class StockCountOrder extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * customerID and customerNumber are separate values; the class neither derives one from the
     * other nor checks that they match.
     */
    private long customerID;
    private String customerName;
    private long customerNumber;
    private String departmentDescription;
    private long departmentNumber;
    private String dpointDescription;
    /**
     * dpointID, dpointNumber and dpointDescription are likewise independent; changing one leaves
     * the others as they were.
     */
    private long dpointID;
    private long dpointNumber;
    /**
     * Kept as given and returned as is by the getter.
     */
    private DTOCodeDesc mobileDeviceInfo;
    /**
     * A java.sql.Time, so only a time of day with no date; the time field below is a full
     * Timestamp.
     */
    private Time orderingDeadline;
    /**
     * pdaExportStatus and status are two separate int codes; setting one does not touch the other,
     * and neither range is checked here.
     */
    private int pdaExportStatus;
    private boolean packOnCountDay;
    private int status;
    private Timestamp time;

    public StockCountOrder() {
        super();
    }

    public StockCountOrder(long id) {
        super(id);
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

    public String getDepartmentDescription() {
        return departmentDescription;
    }

    public void setDepartmentDescription(String departmentDescription) {
        this.departmentDescription = departmentDescription;
    }

    public long getDepartmentNumber() {
        return departmentNumber;
    }

    public void setDepartmentNumber(long departmentNumber) {
        this.departmentNumber = departmentNumber;
    }

    public String getDpointDescription() {
        return dpointDescription;
    }

    public void setDpointDescription(String dpointDescription) {
        this.dpointDescription = dpointDescription;
    }

    public long getDpointID() {
        return dpointID;
    }

    public void setDpointID(long dpointID) {
        this.dpointID = dpointID;
    }

    public long getDpointNumber() {
        return dpointNumber;
    }

    public void setDpointNumber(long dpointNumber) {
        this.dpointNumber = dpointNumber;
    }

    public DTOCodeDesc getMobileDeviceInfo() {
        return mobileDeviceInfo;
    }

    public void setMobileDeviceInfo(DTOCodeDesc mobileDeviceInfo) {
        this.mobileDeviceInfo = mobileDeviceInfo;
    }

    public Time getOrderingDeadline() {
        return orderingDeadline;
    }

    public void setOrderingDeadline(Time orderingDeadline) {
        this.orderingDeadline = orderingDeadline;
    }

    public int getPDAExportStatus() {
        return pdaExportStatus;
    }

    public void setPDAExportStatus(int pdaExportStatus) {
        this.pdaExportStatus = pdaExportStatus;
    }

    /**
     * Read with get rather than is, unlike StockCountSchedule.isPackOnCountDay for the flag of the
     * same name.
     */
    public boolean getPackOnCountDay() {
        return packOnCountDay;
    }

    public void setPackOnCountDay(boolean packOnCountDay) {
        this.packOnCountDay = packOnCountDay;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Timestamp getTime() {
        return time;
    }

    public void setTime(Timestamp time) {
        this.time = time;
    }
}
