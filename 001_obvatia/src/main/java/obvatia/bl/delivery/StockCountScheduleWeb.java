/*
 * A flat, display-oriented row for a stock count schedule, carrying plain ids and counters rather
 * than linked entities. The schedule and the day are held as numeric ids, with a code and
 * description alongside. The count date and a textual count day describe when the count falls.
 * Four department counters record how far the count has progressed.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * StockCountScheduleWeb entity.
 */
public class StockCountScheduleWeb extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private String code;
    private Date countDate;
    /**
     * Kept as a String next to countDate; the class never derives one from the other, so whoever
     * fills the row keeps them consistent.
     */
    private String countDay;
    /**
     * A raw id rather than a Day reference; 0 is the primitive default when it was never set.
     */
    private long dayID;
    /**
     * The four department counters are independent ints defaulting to 0. The class does not check
     * that they add up to any total or stay non-negative.
     */
    private int deptsConfirmed;
    private int deptsCounted;
    private int deptsNotCounted;
    private int deptsToBeCalculated;
    private String description;
    /**
     * Identifies the schedule by id only, so loading the full schedule needs a separate lookup.
     */
    private long scheduleID;

    public StockCountScheduleWeb() {
        super();
    }

    public StockCountScheduleWeb(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Date getCountDate() {
        return countDate;
    }

    public void setCountDate(Date countDate) {
        this.countDate = countDate;
    }

    public String getCountDay() {
        return countDay;
    }

    public void setCountDay(String countDay) {
        this.countDay = countDay;
    }

    public long getDayID() {
        return dayID;
    }

    public void setDayID(long dayID) {
        this.dayID = dayID;
    }

    public int getDeptsConfirmed() {
        return deptsConfirmed;
    }

    public void setDeptsConfirmed(int deptsConfirmed) {
        this.deptsConfirmed = deptsConfirmed;
    }

    public int getDeptsCounted() {
        return deptsCounted;
    }

    public void setDeptsCounted(int deptsCounted) {
        this.deptsCounted = deptsCounted;
    }

    public int getDeptsNotCounted() {
        return deptsNotCounted;
    }

    public void setDeptsNotCounted(int deptsNotCounted) {
        this.deptsNotCounted = deptsNotCounted;
    }

    public int getDeptsToBeCalculated() {
        return deptsToBeCalculated;
    }

    public void setDeptsToBeCalculated(int deptsToBeCalculated) {
        this.deptsToBeCalculated = deptsToBeCalculated;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getScheduleID() {
        return scheduleID;
    }

    public void setScheduleID(long scheduleID) {
        this.scheduleID = scheduleID;
    }
}
