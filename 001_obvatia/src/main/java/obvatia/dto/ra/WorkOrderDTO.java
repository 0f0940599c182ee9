/*
 * Carries one work order and its lines to the route assistant inside WearerDTO's work order list.
 * The order holds customer, wearer, reason code, status and number ids, and owns a list of
 * WorkOrderLineDTO entries that serialize with it.
 */
package obvatia.dto.ra;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WorkOrderDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    /**
     * Starts as an empty ArrayList, so a new order never returns null here; the getter hands out
     * the live list, and the setter stores the given reference without copying.
     */
    private List<WorkOrderLineDTO> workOrderLineList = new ArrayList<WorkOrderLineDTO>();
    private long customerID;
    /**
     * The order carries a reason code of its own, and each line carries one too; nothing here
     * keeps the two equal.
     */
    private long reasonCodeID;
    private long statusID;
    private long workOrderNumber;
    private long wearerID;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public List<WorkOrderLineDTO> getWorkOrderLineList() {
        return workOrderLineList;
    }

    public void setWorkOrderLineList(List<WorkOrderLineDTO> workOrderLineList) {
        this.workOrderLineList = workOrderLineList;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public long getReasonCodeID() {
        return reasonCodeID;
    }

    public void setReasonCodeID(long reasonCodeID) {
        this.reasonCodeID = reasonCodeID;
    }

    public long getStatusID() {
        return statusID;
    }

    public void setStatusID(long statusID) {
        this.statusID = statusID;
    }

    public long getWorkOrderNumber() {
        return workOrderNumber;
    }

    public void setWorkOrderNumber(long workOrderNumber) {
        this.workOrderNumber = workOrderNumber;
    }

    public long getWearerID() {
        return wearerID;
    }

    public void setWearerID(long wearerID) {
        this.wearerID = wearerID;
    }

}
