/*
 * Records one result of a safety check for one truck: the check, the truck, the date and whether
 * maintenance is needed. Each of the four is set on its own, so a row can hold a date before its
 * check or truck is filled in.
 */
package obvatia.bl.billing;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Truck;

/**
 * SafetyCheckHistory entity.
 */
public class SafetyCheckHistory extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * Keeps the caller's java.sql.Date reference rather than a copy, so later changes to that Date
     * through setTime also show here.
     */
    private Date checkDate;
    private boolean needsMaintenance;
    private SafetyCheck safetyCheck;
    private Truck truck;

    public SafetyCheckHistory() {
        super();
    }

    public SafetyCheckHistory(long id) {
        super(id);
    }

    public Date getCheckDate() {
        return checkDate;
    }

    public void setCheckDate(Date checkDate) {
        this.checkDate = checkDate;
    }

    public boolean getNeedsMaintenance() {
        return needsMaintenance;
    }

    public void setNeedsMaintenance(boolean needsMaintenance) {
        this.needsMaintenance = needsMaintenance;
    }

    public SafetyCheck getSafetyCheck() {
        return safetyCheck;
    }

    public void setSafetyCheck(SafetyCheck safetyCheck) {
        this.safetyCheck = safetyCheck;
    }

    public Truck getTruck() {
        return truck;
    }

    public void setTruck(Truck truck) {
        this.truck = truck;
    }
}
