/*
 * Describes a replenishment schedule for a customer: an ID, a code, a description, an int
 * replenishment type and one boolean flag per weekday. It is a serializable bean whose accessors
 * store and return values as given, with no derived state.
 */
package obvatia.dto.la;

import java.io.Serializable;

public class LAReplenishmentScheduleDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;
    private long customerId;
    private String description;
    /**
     * The seven day flags are independent booleans that all default to false, so a freshly built
     * schedule selects no day. The fields are listed alphabetically, not in week order.
     */
    private boolean friday;
    private boolean monday;
    private long replenishmentScheduleId;
    /**
     * The type is an int code and is not checked here against any set of allowed values.
     */
    private int replenishmentType;
    private boolean saturday;
    private boolean sunday;
    private boolean thursday;
    private boolean tuesday;
    private boolean wednesday;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The day getters use the get prefix rather than is. Code that looks accessors up by name must
     * use getFriday and its siblings as written.
     */
    public boolean getFriday() {
        return friday;
    }

    public void setFriday(boolean friday) {
        this.friday = friday;
    }

    public boolean getMonday() {
        return monday;
    }

    public void setMonday(boolean monday) {
        this.monday = monday;
    }

    public long getReplenishmentScheduleId() {
        return replenishmentScheduleId;
    }

    public void setReplenishmentScheduleId(long replenishmentScheduleId) {
        this.replenishmentScheduleId = replenishmentScheduleId;
    }

    public int getReplenishmentType() {
        return replenishmentType;
    }

    public void setReplenishmentType(int replenishmentType) {
        this.replenishmentType = replenishmentType;
    }

    public boolean getSaturday() {
        return saturday;
    }

    public void setSaturday(boolean saturday) {
        this.saturday = saturday;
    }

    public boolean getSunday() {
        return sunday;
    }

    public void setSunday(boolean sunday) {
        this.sunday = sunday;
    }

    public boolean getThursday() {
        return thursday;
    }

    public void setThursday(boolean thursday) {
        this.thursday = thursday;
    }

    public boolean getTuesday() {
        return tuesday;
    }

    public void setTuesday(boolean tuesday) {
        this.tuesday = tuesday;
    }

    public boolean getWednesday() {
        return wednesday;
    }

    public void setWednesday(boolean wednesday) {
        this.wednesday = wednesday;
    }

}
