/*
 * Holds one day's business hours: start and end times, a break start and end, and a day number. It
 * is Serializable and has no base class, and every field is filled through a setter.
 */
package obvatia.dto.ra;

import java.io.Serializable;

public class BusinessHoursDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All four times are strings that are never parsed or validated here, so their format and
     * order are left to whoever produces and reads them.
     */
    private String breakEnd;
    private String breakStart;
    private String endTime;
    private String startTime;
    /**
     * The day number is a byte. It reads 0 until set, and it is not range-checked here.
     */
    private byte dayNumber;

    public String getBreakEnd() {
        return breakEnd;
    }

    public void setBreakEnd(String breakEnd) {
        this.breakEnd = breakEnd;
    }

    public String getBreakStart() {
        return breakStart;
    }

    public void setBreakStart(String breakStart) {
        this.breakStart = breakStart;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public byte getDayNumber() {
        return dayNumber;
    }

    public void setDayNumber(byte dayNumber) {
        this.dayNumber = dayNumber;
    }

}
