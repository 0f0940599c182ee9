/*
 * Carries one wearer employment of a customer to the route assistant as a plain serializable bean:
 * identity and number fields, names, locker data, active and inactive dates in milliseconds, plus
 * two child collections. Child inventory lines (WearerInventoryDTO) and work orders (WorkOrderDTO,
 * each holding WorkOrderLineDTO lines) hang off it, so serializing one wearer carries the whole
 * tree. The class declares no constructor, so it has only the implicit no-arg one and every value
 * arrives through a setter.
 */
package obvatia.dto.ra;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A wearer employment of a customer on the routes, with its inventory and (when the plant shows
 * them) its work orders, for the route assistant. Dates as milliseconds.
 */
public class WearerDTO implements Serializable {

    /**
     * Fixed so that a stream written by one build reads in another as long as the fields stay
     * compatible; changing it makes previously serialized wearers fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The employment id and the wearer id are kept apart: one wearer can have several employments,
     * and the inventory lines point back to this employment id rather than to the wearer id.
     */
    private long wearerEmploymentID;
    private long wearerID;
    private long customerID;
    private long wearerNumber;
    /**
     * A short holds -32768 to 32767; a caller narrowing a larger int must range-check it first or
     * the value wraps.
     */
    private short sequenceNumber;
    private String fullName;
    private String firstName;
    private String searchName;
    private String emblemName;
    private String customerEmployeeNumber;
    private String remark;
    /**
     * Milliseconds, as the class comment says; an unset primitive stays 0, which reads as the
     * epoch and not as "no date".
     */
    private long dateActive;
    private long dateInactive;
    private long departmentID;
    private long distributionPointID;
    private long wearerFunctionID;
    private long lockerID;
    private String lockerBank;
    private String lockerNumber;
    private long flagID;
    /**
     * Both lists start as empty ArrayLists, so a new instance never returns null from these
     * getters unless a setter has put null in.
     */
    private List<WearerInventoryDTO> wearerInventoryList = new ArrayList<WearerInventoryDTO>();
    private List<WorkOrderDTO> workOrderList = new ArrayList<WorkOrderDTO>();

    public long getWearerEmploymentID() {
        return wearerEmploymentID;
    }

    public void setWearerEmploymentID(long wearerEmploymentID) {
        this.wearerEmploymentID = wearerEmploymentID;
    }

    public long getWearerID() {
        return wearerID;
    }

    public void setWearerID(long wearerID) {
        this.wearerID = wearerID;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public long getWearerNumber() {
        return wearerNumber;
    }

    public void setWearerNumber(long wearerNumber) {
        this.wearerNumber = wearerNumber;
    }

    public short getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(short sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getSearchName() {
        return searchName;
    }

    public void setSearchName(String searchName) {
        this.searchName = searchName;
    }

    public String getEmblemName() {
        return emblemName;
    }

    public void setEmblemName(String emblemName) {
        this.emblemName = emblemName;
    }

    public String getCustomerEmployeeNumber() {
        return customerEmployeeNumber;
    }

    public void setCustomerEmployeeNumber(String customerEmployeeNumber) {
        this.customerEmployeeNumber = customerEmployeeNumber;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public long getDateActive() {
        return dateActive;
    }

    public void setDateActive(long dateActive) {
        this.dateActive = dateActive;
    }

    public long getDateInactive() {
        return dateInactive;
    }

    public void setDateInactive(long dateInactive) {
        this.dateInactive = dateInactive;
    }

    public long getDepartmentID() {
        return departmentID;
    }

    public void setDepartmentID(long departmentID) {
        this.departmentID = departmentID;
    }

    public long getDistributionPointID() {
        return distributionPointID;
    }

    public void setDistributionPointID(long distributionPointID) {
        this.distributionPointID = distributionPointID;
    }

    public long getWearerFunctionID() {
        return wearerFunctionID;
    }

    public void setWearerFunctionID(long wearerFunctionID) {
        this.wearerFunctionID = wearerFunctionID;
    }

    public long getLockerID() {
        return lockerID;
    }

    public void setLockerID(long lockerID) {
        this.lockerID = lockerID;
    }

    public String getLockerBank() {
        return lockerBank;
    }

    public void setLockerBank(String lockerBank) {
        this.lockerBank = lockerBank;
    }

    public String getLockerNumber() {
        return lockerNumber;
    }

    public void setLockerNumber(String lockerNumber) {
        this.lockerNumber = lockerNumber;
    }

    public long getFlagID() {
        return flagID;
    }

    public void setFlagID(long flagID) {
        this.flagID = flagID;
    }

    /**
     * Returns the live list, not a copy: adding to or removing from the result changes this
     * wearer.
     */
    public List<WearerInventoryDTO> getWearerInventoryList() {
        return wearerInventoryList;
    }

    /**
     * Stores the given reference as is; the list and all its elements must be serializable for the
     * wearer to serialize.
     */
    public void setWearerInventoryList(List<WearerInventoryDTO> wearerInventoryList) {
        this.wearerInventoryList = wearerInventoryList;
    }

    /**
     * Returns the live list, not a copy; each work order in it carries its own line list.
     */
    public List<WorkOrderDTO> getWorkOrderList() {
        return workOrderList;
    }

    public void setWorkOrderList(List<WorkOrderDTO> workOrderList) {
        this.workOrderList = workOrderList;
    }

}
