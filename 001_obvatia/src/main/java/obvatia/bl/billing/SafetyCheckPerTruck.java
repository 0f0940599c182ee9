/*
 * Pairs a safety check with a truck and the date that check was last done on it. It has no
 * maintenance flag, and lastCheckDate stays null until it is set.
 */
package obvatia.bl.billing;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Truck;

/**
 * SafetyCheckPerTruck entity.
 */
public class SafetyCheckPerTruck extends PersistentObject {
    private static final long serialVersionUID = 1L;

    /**
     * Stores the caller's Date reference without copying it, so changing that Date afterwards
     * changes this value too.
     */
    private Date lastCheckDate;
    private SafetyCheck safetyCheck;
    private Truck truck;

    public SafetyCheckPerTruck() {
        super();
    }

    public SafetyCheckPerTruck(long id) {
        super(id);
    }

    public Date getLastCheckDate() {
        return lastCheckDate;
    }

    public void setLastCheckDate(Date lastCheckDate) {
        this.lastCheckDate = lastCheckDate;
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
