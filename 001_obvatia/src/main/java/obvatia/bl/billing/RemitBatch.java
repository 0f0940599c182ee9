/*
 * Holds one remit batch as a persistent record: its batch date, business unit, status and total
 * amount, read and written through plain accessors with no checks. The long constructor passes an
 * id to PersistentObject.
 */
package obvatia.bl.billing;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;

/**
 * RemitBatch entity.
 */
public class RemitBatch extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private Date batchDate;
    private BusinessUnit businessUnit;
    private Status status;
    /**
     * Stored as a double, so amounts carry binary rounding. It is 0 until set.
     */
    private double totalAmount;

    public RemitBatch() {
        super();
    }

    public RemitBatch(long id) {
        super(id);
    }

    public Date getBatchDate() {
        return batchDate;
    }

    public void setBatchDate(Date batchDate) {
        this.batchDate = batchDate;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }
}
