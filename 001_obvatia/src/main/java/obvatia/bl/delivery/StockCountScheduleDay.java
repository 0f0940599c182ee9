/*
 * Holds one day of a stock count schedule: the day itself, the delivery day tied to it and the
 * ordering deadline. It is a plain persistent bean with no logic, and its identity comes from the
 * id passed to the PersistentObject constructor.
 */
package obvatia.bl.delivery;

import java.sql.Time;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;

/**
 * StockCountScheduleDay entity.
 */
public class StockCountScheduleDay extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private Day day;
    private Day deliveryDay;
    /**
     * java.sql.Time carries only a time of day, so the deadline has no date of its own and is read
     * against the day fields above.
     */
    private Time orderingDeadline;

    public StockCountScheduleDay() {
        super();
    }

    public StockCountScheduleDay(long id) {
        super(id);
    }

    public Day getDay() {
        return day;
    }

    public void setDay(Day day) {
        this.day = day;
    }

    public Day getDeliveryDay() {
        return deliveryDay;
    }

    public void setDeliveryDay(Day deliveryDay) {
        this.deliveryDay = deliveryDay;
    }

    public Time getOrderingDeadline() {
        return orderingDeadline;
    }

    public void setOrderingDeadline(Time orderingDeadline) {
        this.orderingDeadline = orderingDeadline;
    }
}
