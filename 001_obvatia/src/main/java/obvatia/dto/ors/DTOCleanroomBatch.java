/*
 * Describes one cleanroom batch: its number, quantity, weight and status, the machine and
 * compartment used, the washing process, and a timestamp and user for each stage. The stages run
 * from creation and batch card printing through washing, drying and folding to leaving the
 * cleanroom, completion, closing, cancellation or rejection. It extends PersistentObject and can
 * be built with or without an id. Every member is a plain field with a getter and setter, and no
 * method works out one field from another, so whoever fills the object decides which stages are
 * set.
 */
package obvatia.dto.ors;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import obvatia.bl.PersistentObject;

public class DTOCleanroomBatch extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * Stage times use java.sql.Timestamp, which keeps nanoseconds beyond what java.util.Date
     * holds. A stage that was never set stays null.
     */
    private Timestamp batchCardPrintedDate;
    private long batchNumber;
    private long batchQuantity;
    /**
     * batchStatus is an int code, and this class does not check it against any fixed set of
     * values.
     */
    private int batchStatus;
    /**
     * batchWeight is a double, so it holds fractional values subject to binary floating point
     * rounding.
     */
    private double batchWeight;
    private Timestamp creationDate;
    /**
     * customerContainerNumberList, deliveryDateList and routeNumberList are stored and returned by
     * reference. They start null rather than empty, so readers must check for null before
     * iterating.
     */
    private List<String> customerContainerNumberList;
    /**
     * internalBatchCardID and machineCompartmentID are plain longs, and zero is their default when
     * unset.
     */
    private long internalBatchCardID;
    private long machineCompartmentID;
    private String remark;
    /**
     * repairBatch defaults to false and is read through isRepairBatch.
     */
    private boolean repairBatch;
    /**
     * The batch card employee is held twice, as an ID and as a name. The two are set separately,
     * with no check that they match.
     */
    private long batchCardEmployeeID;
    private String batchCardEmployeeName;
    private String batchCart;
    private Timestamp cancelledDate;
    /**
     * Stage users such as cancelledEmployee and closedUser are stored as name strings rather than
     * IDs, so they are copied text and not links to employee records.
     */
    private String cancelledEmployee;
    /**
     * clonedBatchNumber is kept in its own field and defaults to zero when not set.
     */
    private long clonedBatchNumber;
    private Timestamp closedDate;
    private String closedUser;
    private Timestamp completionDate;
    private String completionUser;
    private String creationUserName;
    /**
     * Delivery dates are java.sql.Date values, while the stage times are Timestamps. The list can
     * hold several dates for one batch.
     */
    private List<java.sql.Date> deliveryDateList;
    private Timestamp dryingDate;
    private String dryingUser;
    private Timestamp foldingDate;
    private String foldingUser;
    /**
     * lastUpdatedWorkstationDesc, machineCode, machineCompartmentCode and the plant department
     * fields are strings kept beside the IDs. No getter loads them from machineCompartmentID or
     * from any other ID.
     */
    private String lastUpdatedWorkstationDesc;
    private String machineCode;
    private String machineCompartmentCode;
    private Timestamp outOfCleanroomDate;
    private String outOfCleanroomUser;
    private String plantDepartmentCode;
    private String plantDepartmentDescription;
    private Timestamp rejectedDate;
    private String rejectedEmployee;
    private String rejectedReasonDescription;
    /**
     * routeNumberList holds boxed Integers, so it may contain nulls, and unboxing such an element
     * into an int throws NullPointerException.
     */
    private List<Integer> routeNumberList;
    private Timestamp washingDate;
    private String washingProcessDescription;
    /**
     * washingProcessDuration is an int with no unit stated here. washingProcessID and
     * washingProcessDescription are set separately from it.
     */
    private int washingProcessDuration;
    private long washingProcessID;
    private String washingUser;

    /**
     * Runs PersistentObject's no-argument constructor, so any id is left to that class. Use the
     * long constructor to set one.
     */
    public DTOCleanroomBatch() {
    }

    /**
     * Passes id to PersistentObject, while every field declared here still starts at its default.
     */
    public DTOCleanroomBatch(long id) {
        super(id);
    }

    /**
     * Timestamp is mutable and the getters hand out the stored instance, so a caller that calls
     * setTime on it changes this batch.
     */
    public Timestamp getBatchCardPrintedDate() {
        return batchCardPrintedDate;
    }

    public void setBatchCardPrintedDate(Timestamp batchCardPrintedDate) {
        this.batchCardPrintedDate = batchCardPrintedDate;
    }

    public long getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(long batchNumber) {
        this.batchNumber = batchNumber;
    }

    public long getBatchQuantity() {
        return batchQuantity;
    }

    public void setBatchQuantity(long batchQuantity) {
        this.batchQuantity = batchQuantity;
    }

    public int getBatchStatus() {
        return batchStatus;
    }

    public void setBatchStatus(int batchStatus) {
        this.batchStatus = batchStatus;
    }

    public double getBatchWeight() {
        return batchWeight;
    }

    public void setBatchWeight(double batchWeight) {
        this.batchWeight = batchWeight;
    }

    public Timestamp getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Timestamp creationDate) {
        this.creationDate = creationDate;
    }

    public List<String> getCustomerContainerNumberList() {
        return customerContainerNumberList;
    }

    /**
     * Keeps the caller's list instance, so later changes to that list show through
     * getCustomerContainerNumberList.
     */
    public void setCustomerContainerNumberList(List<String> customerContainerNumberList) {
        this.customerContainerNumberList = customerContainerNumberList;
    }

    public long getInternalBatchCardID() {
        return internalBatchCardID;
    }

    public void setInternalBatchCardID(long internalBatchCardID) {
        this.internalBatchCardID = internalBatchCardID;
    }

    public long getMachineCompartmentID() {
        return machineCompartmentID;
    }

    public void setMachineCompartmentID(long machineCompartmentID) {
        this.machineCompartmentID = machineCompartmentID;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean isRepairBatch() {
        return repairBatch;
    }

    public void setRepairBatch(boolean repairBatch) {
        this.repairBatch = repairBatch;
    }

    /**
     * The setters for the remaining fields follow here, apart from their getters further down, and
     * each one only assigns its field.
     */
    public void setBatchCardEmployeeID(long batchCardEmployeeID) {
        this.batchCardEmployeeID = batchCardEmployeeID;
    }

    public void setBatchCardEmployeeName(String batchCardEmployeeName) {
        this.batchCardEmployeeName = batchCardEmployeeName;
    }

    public void setBatchCart(String batchCart) {
        this.batchCart = batchCart;
    }

    public void setCancelledDate(Timestamp cancelledDate) {
        this.cancelledDate = cancelledDate;
    }

    public void setCancelledEmployee(String cancelledEmployee) {
        this.cancelledEmployee = cancelledEmployee;
    }

    public void setClonedBatchNumber(long clonedBatchNumber) {
        this.clonedBatchNumber = clonedBatchNumber;
    }

    public void setClosedDate(Timestamp closedDate) {
        this.closedDate = closedDate;
    }

    public void setClosedUser(String closedUser) {
        this.closedUser = closedUser;
    }

    public void setCompletionDate(Timestamp completionDate) {
        this.completionDate = completionDate;
    }

    public void setCompletionUser(String completionUser) {
        this.completionUser = completionUser;
    }

    public void setCreationUserName(String creationUserName) {
        this.creationUserName = creationUserName;
    }

    /**
     * Stores the list without copying it, like the other list setters.
     */
    public void setDeliveryDateList(List<java.sql.Date> deliveryDateList) {
        this.deliveryDateList = deliveryDateList;
    }

    public void setDryingDate(Timestamp dryingDate) {
        this.dryingDate = dryingDate;
    }

    public void setDryingUser(String dryingUser) {
        this.dryingUser = dryingUser;
    }

    public void setFoldingDate(Timestamp foldingDate) {
        this.foldingDate = foldingDate;
    }

    public void setFoldingUser(String foldingUser) {
        this.foldingUser = foldingUser;
    }

    public void setLastUpdatedWorkstationDesc(String lastUpdatedWorkstationDesc) {
        this.lastUpdatedWorkstationDesc = lastUpdatedWorkstationDesc;
    }

    public void setMachineCode(String machineCode) {
        this.machineCode = machineCode;
    }

    public void setMachineCompartmentCode(String machineCompartmentCode) {
        this.machineCompartmentCode = machineCompartmentCode;
    }

    public void setOutOfCleanroomDate(Timestamp outOfCleanroomDate) {
        this.outOfCleanroomDate = outOfCleanroomDate;
    }

    public void setOutOfCleanroomUser(String outOfCleanroomUser) {
        this.outOfCleanroomUser = outOfCleanroomUser;
    }

    public void setPlantDepartmentCode(String plantDepartmentCode) {
        this.plantDepartmentCode = plantDepartmentCode;
    }

    public void setPlantDepartmentDescription(String plantDepartmentDescription) {
        this.plantDepartmentDescription = plantDepartmentDescription;
    }

    public void setRejectedDate(Timestamp rejectedDate) {
        this.rejectedDate = rejectedDate;
    }

    public void setRejectedEmployee(String rejectedEmployee) {
        this.rejectedEmployee = rejectedEmployee;
    }

    public void setRejectedReasonDescription(String rejectedReasonDescription) {
        this.rejectedReasonDescription = rejectedReasonDescription;
    }

    public void setRouteNumberList(List<Integer> routeNumberList) {
        this.routeNumberList = routeNumberList;
    }

    public void setWashingDate(Timestamp washingDate) {
        this.washingDate = washingDate;
    }

    public void setWashingProcessDescription(String washingProcessDescription) {
        this.washingProcessDescription = washingProcessDescription;
    }

    public void setWashingProcessDuration(int washingProcessDuration) {
        this.washingProcessDuration = washingProcessDuration;
    }

    public void setWashingProcessID(long washingProcessID) {
        this.washingProcessID = washingProcessID;
    }

    public void setWashingUser(String washingUser) {
        this.washingUser = washingUser;
    }

    /**
     * These are the getters for the fields set above. Each returns the stored value or reference
     * unchanged, so unset fields come back as null, zero or false.
     */
    public long getBatchCardEmployeeID() {
        return batchCardEmployeeID;
    }

    public String getBatchCardEmployeeName() {
        return batchCardEmployeeName;
    }

    public String getBatchCart() {
        return batchCart;
    }

    public Timestamp getCancelledDate() {
        return cancelledDate;
    }

    public String getCancelledEmployee() {
        return cancelledEmployee;
    }

    public long getClonedBatchNumber() {
        return clonedBatchNumber;
    }

    public Timestamp getClosedDate() {
        return closedDate;
    }

    public String getClosedUser() {
        return closedUser;
    }

    public Timestamp getCompletionDate() {
        return completionDate;
    }

    public String getCompletionUser() {
        return completionUser;
    }

    public String getCreationUserName() {
        return creationUserName;
    }

    /**
     * Returns the stored list or null, and it never creates an empty list on its own.
     */
    public List<java.sql.Date> getDeliveryDateList() {
        return deliveryDateList;
    }

    public Timestamp getDryingDate() {
        return dryingDate;
    }

    public String getDryingUser() {
        return dryingUser;
    }

    public Timestamp getFoldingDate() {
        return foldingDate;
    }

    public String getFoldingUser() {
        return foldingUser;
    }

    public String getLastUpdatedWorkstationDesc() {
        return lastUpdatedWorkstationDesc;
    }

    public String getMachineCode() {
        return machineCode;
    }

    public String getMachineCompartmentCode() {
        return machineCompartmentCode;
    }

    public Timestamp getOutOfCleanroomDate() {
        return outOfCleanroomDate;
    }

    public String getOutOfCleanroomUser() {
        return outOfCleanroomUser;
    }

    public String getPlantDepartmentCode() {
        return plantDepartmentCode;
    }

    public String getPlantDepartmentDescription() {
        return plantDepartmentDescription;
    }

    public Timestamp getRejectedDate() {
        return rejectedDate;
    }

    public String getRejectedEmployee() {
        return rejectedEmployee;
    }

    public String getRejectedReasonDescription() {
        return rejectedReasonDescription;
    }

    /**
     * Returns the stored Integer list itself, nulls included.
     */
    public List<Integer> getRouteNumberList() {
        return routeNumberList;
    }

    public Timestamp getWashingDate() {
        return washingDate;
    }

    public String getWashingProcessDescription() {
        return washingProcessDescription;
    }

    public int getWashingProcessDuration() {
        return washingProcessDuration;
    }

    public long getWashingProcessID() {
        return washingProcessID;
    }

    /**
     * washingUser completes the washing stage pair with getWashingDate.
     */
    public String getWashingUser() {
        return washingUser;
    }

}
