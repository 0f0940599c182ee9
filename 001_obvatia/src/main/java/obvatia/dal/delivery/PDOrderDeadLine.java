/*
 * Works out order deadlines from ORDERDEADLINE. getOrderDeadLine picks the plant's row for the
 * weekday of the delivery date, or else its row without a weekday. It then turns the row's
 * days-before count and time into a moment. checkDeadLine compares an order moment against that
 * moment plus a grace time.
 */
package obvatia.dal.delivery;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

/**
 * The order deadlines of the plants (ORDERDEADLINE): orders for a delivery date must be in the
 * given number of days before it at the given time; a row for the weekday of the delivery date
 * (DAYNUMBER, the ABS day of the week) goes before the plant's row without day.
 *
 * @see obvatia.dal.delivery.IPDOrderDeadLine
 */
@Repository
public final class PDOrderDeadLine extends PersistenceDelegate<PersistentObject> implements IPDOrderDeadLine {

    /**
     * One minute in milliseconds, used to scale the grace time.
     */
    private static final long ONE_MINUTE = 60L * 1000L;

    public PDOrderDeadLine() {
        // Only the table and key names are set; this class defines no row SQL.
        TABLENAME = "ORDERDEADLINE";
        TABLENAME_ID = "ORDERDEADLINE_ID";
    }

    /** The moment orders for the delivery date must be in at the plant, or null when the plant has no deadline. */
    public Timestamp getOrderDeadLine(Transaction trans, long plantID, Date deliveryDate) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // "nulls last" puts the row for the weekday ahead of the general row, and only the
            // first row is used.
            stmt = trans.getConnection().prepareStatement("select DAYSBEFORE, DEADLINETIME from ORDERDEADLINE where PLANT_ID = ? "
                    + "and (DAYNUMBER = ? or DAYNUMBER is null) order by DAYNUMBER nulls last");
            stmt.setLong(1, plantID);
            stmt.setInt(2, ABSUtil.getABSDayOfWeek(deliveryDate));
            rs = stmt.executeQuery();
            // A plant without a matching row has no deadline.
            if (!rs.next()) {
                return null;
            }
            int daysBefore = rs.getInt(1);
            Time time = rs.getTime(2);
            Calendar deadline = Calendar.getInstance();
            deadline.setTime(deliveryDate);
            // A delivery on a Friday with DAYSBEFORE 2 and DEADLINETIME 14:30 gives the Wednesday
            // at 14:30:00.000.
            deadline.add(Calendar.DAY_OF_MONTH, -daysBefore);
            Calendar at = Calendar.getInstance();
            // A NULL time puts the deadline at midnight. Otherwise the time's fields are read
            // through a Calendar in the default time zone.
            if (time != null) {
                at.setTime(time);
            }
            deadline.set(Calendar.HOUR_OF_DAY, time != null ? at.get(Calendar.HOUR_OF_DAY) : 0);
            deadline.set(Calendar.MINUTE, time != null ? at.get(Calendar.MINUTE) : 0);
            deadline.set(Calendar.SECOND, time != null ? at.get(Calendar.SECOND) : 0);
            deadline.set(Calendar.MILLISECOND, 0);
            return new Timestamp(deadline.getTimeInMillis());
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * True when an order for the delivery date placed at the moment today still meets the plant's
     * deadline, extended by the grace time in minutes; always true without deadline.
     */
    public boolean checkDeadLine(Transaction trans, Date deliveryDate, Date today, long plantID, int orderAppGraceTimeSetting) throws ServerArchipelException {
        // The int minutes are multiplied by a long, so the sum is long. With a grace of 15, an
        // order at 14:45 still meets a 14:30 deadline, and an order exactly on the limit passes as
        // well.
        Timestamp deadline = getOrderDeadLine(trans, plantID, new Date(deliveryDate.getTime()));
        return deadline == null || today.getTime() <= deadline.getTime() + orderAppGraceTimeSetting * ONE_MINUTE;
    }
}
