/*
 * Lists a year's delivery weeks by asking DeliverySchemeProcedures about every week number, from 1
 * up to the count ABSUtil.getWeeksInYear gives for that year. The first-week lookup builds the
 * whole list and takes its head; it does not stop at the first match.
 */
package obvatia.dto.customer;

import java.util.ArrayList;

import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.session.AppServer;
import obvatia.util.ABSUtil;

/**
 * The delivery weeks of a year for a delivery scheme of a given frequency and offset week.
 */
public class DeliverySchemeProceduresUtil {

    /**
     * The weeks of the year (as Integer, in ascending order) that are delivery weeks for the scheme.
     */
    public static ArrayList getDeliveryWeeksForYear(AppServer appServer, int year, int frequency, int offset) {
        ArrayList<Integer> weeks = new ArrayList<Integer>();
        int weeksInYear = ABSUtil.getWeeksInYear(year);
        // Weeks are tested one by one in ascending order, which is what keeps the list sorted and
        // makes element 0 the earliest delivery week.
        for (int week = 1; week <= weeksInYear; week++) {
            if (DeliverySchemeProcedures.isWeekDeliveryWeek(year, week, frequency, offset)) {
                weeks.add(Integer.valueOf(week));
            }
        }
        return weeks;
    }

    /**
     * The first delivery week of the year for the scheme, or -1 when the year has none.
     */
    public static int getFirstDeliveryWeekForYear(AppServer appServer, int year, int frequency, int offset) {
        ArrayList weeks = getDeliveryWeeksForYear(appServer, year, frequency, offset);
        return weeks.isEmpty() ? -1 : ((Integer) weeks.get(0)).intValue();
    }
}
