/*
 * Stores and queries the rows that link a customer, a driving day (DAY_ID) and a delivery scheme
 * to a route stop. The constructor sets the SQL texts that the PersistenceDelegate base class runs
 * through create, store, loadInfo and remove. create and store share bindFields, and every read
 * goes through readFields, which expects the column order of SELECT. Most queries go through
 * select, which adds a where and an order by to SELECT, binds the parameters in order and builds
 * one object per row. getRouteStopsForCustomer and removeOldStop run their own SQL on the
 * transaction's connection.
 */
package obvatia.dal.delivery;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.DeliverySchemesPerStop;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The delivery schemes a customer is visited with at a route stop, per driving day
 * (DELIVERYSCHEMESPERSTOP).
 *
 * @see obvatia.dal.delivery.IPDDeliverySchemesPerStop
 */
@Repository
public final class PDDeliverySchemesPerStop extends PersistenceDelegate<DeliverySchemesPerStop> implements IPDDeliverySchemesPerStop {

    /**
     * One column list serves both the insert and TABLE_FIELDS, so the two stay in step.
     */
    private static final String FIELDS = "DELIVERYSCHEMESPERSTOP_ID, CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ROUTESTOP_ID, SYSTEMUSER_ID, TIMESTAMP";

    /** The rows with the code and frequency of their delivery scheme (DSPS, DS). */
    private static final String SELECT = "select DSPS.DELIVERYSCHEMESPERSTOP_ID, DSPS.CUSTOMER_ID, DSPS.DAY_ID, DSPS.DELIVERYSCHEME_ID, DSPS.ROUTESTOP_ID, "
            + "DSPS.SYSTEMUSER_ID, DSPS.TIMESTAMP, DS.CODE, DS.FREQUENCY from DELIVERYSCHEMESPERSTOP DSPS "
            + "left outer join DELIVERYSCHEME DS on DS.DELIVERYSCHEME_ID = DSPS.DELIVERYSCHEME_ID ";

    public PDDeliverySchemesPerStop() {
        // TABLE_FIELDS is kept in lower case, derived from FIELDS.
        TABLE_FIELDS = FIELDS.toLowerCase();
        CREATE = "insert into DELIVERYSCHEMESPERSTOP (" + FIELDS + ") values (?, ?, ?, ?, ?, ?, ?)";
        STORE = "update DELIVERYSCHEMESPERSTOP set CUSTOMER_ID = ?, DAY_ID = ?, DELIVERYSCHEME_ID = ?, ROUTESTOP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                + "where DELIVERYSCHEMESPERSTOP_ID = ?";
        LOAD = SELECT + "where DSPS.DELIVERYSCHEMESPERSTOP_ID = ?";
        REMOVE = "delete from DELIVERYSCHEMESPERSTOP where DELIVERYSCHEMESPERSTOP_ID = ?";
    }

    public long create(Connection conn, PreparedStatement stmt, DeliverySchemesPerStop obj, long sysUserID) throws Exception {
        // The key is put on obj before the insert and takes parameter 1; the other six columns
        // follow from 2.
        long id = getTableNextID(conn, "DELIVERYSCHEMESPERSTOP");
        obj.setID(id);
        stmt.setLong(1, id);
        bindFields(stmt, obj, 2, sysUserID);
        stmt.executeUpdate();
        return id;
    }

    public void store(Connection conn, PreparedStatement stmt, DeliverySchemesPerStop obj, long sysUserID) throws Exception {
        // bindFields fills parameters 1 to 6 and returns 7 for the key in the where clause.
        int idx = bindFields(stmt, obj, 1, sysUserID);
        stmt.setLong(idx, obj.getID());
        // Zero updated rows means the key is unknown, reported as an SQLException with vendor code
        // NO_DATA_FOUND.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    private static void setKey(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException {
        // A null object or an ID of 0 or below writes NULL into the column; only a positive ID is
        // bound as a value.
        if (po == null || po.getID() <= 0) {
            stmt.setNull(idx, Types.NUMERIC);
        } else {
            stmt.setLong(idx, po.getID());
        }
    }

    /**
     * Binds the columns after the key, in the order of CREATE and STORE; returns the next index.
     */
    private int bindFields(PreparedStatement stmt, DeliverySchemesPerStop obj, int idx, long sysUserID) throws SQLException {
        // The customer is stored as a plain number and always bound as a value, with no NULL case.
        stmt.setLong(idx++, obj.getCustomer());
        setKey(stmt, idx++, obj.getDay());
        // Only the scheme's ID is written; its code and frequency come from DELIVERYSCHEME when
        // the row is read.
        setKey(stmt, idx++, obj.getDeliveryscheme());
        setKey(stmt, idx++, obj.getRouteStop());
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        return idx;
    }

    public void loadInfo(Connection conn, PreparedStatement stmt, DeliverySchemesPerStop obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // Same NO_DATA_FOUND report as in store; the result set is closed in finally, while
            // the statement passed in is left open.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            readFields(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of SELECT after the key. */
    private static void readFields(ResultSet rs, DeliverySchemesPerStop obj) throws SQLException {
        // Column 1, the key, is already on obj, so reading starts at 2.
        int idx = 2;
        obj.setCustomer(rs.getLong(idx++));
        long id = rs.getLong(idx++);
        obj.setDay(rs.wasNull() ? null : new Day(id));
        id = rs.getLong(idx++);
        // A null DELIVERYSCHEME_ID gives no scheme object; otherwise the scheme holds only its ID
        // until code and frequency are added below.
        CustomerDeliveryScheme scheme = rs.wasNull() ? null : new CustomerDeliveryScheme(id);
        id = rs.getLong(idx++);
        obj.setRouteStop(rs.wasNull() ? null : new RouteStop(id));
        obj.setSystemUserID(rs.getLong(idx++));
        obj.setTimestamp(rs.getTimestamp(idx++));
        // CODE and FREQUENCY come from the outer join. When no DELIVERYSCHEME row matches, both
        // are null, and getInt turns the null frequency into 0.
        String code = rs.getString(idx++);
        int frequency = rs.getInt(idx++);
        // Code and frequency are always read to keep the column order, but they are only placed on
        // a scheme that exists.
        if (scheme != null) {
            scheme.setCode(code);
            scheme.setFrequency(frequency);
        }
        obj.setDeliveryscheme(scheme);
    }

    private ArrayList<DeliverySchemesPerStop> select(Transaction trans, String where, String orderBy, Object... params) throws ServerArchipelException {
        ArrayList<DeliverySchemesPerStop> rows = new ArrayList<DeliverySchemesPerStop>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // where and orderBy are pasted into the SQL text and only params are bound, so the
            // placeholders in where must match params in number and order.
            stmt = trans.getConnection().prepareStatement(SELECT + "where " + where + " order by " + orderBy);
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Column 1 gives the key for the new object; readFields fills in the rest.
                DeliverySchemesPerStop dsps = new DeliverySchemesPerStop(rs.getLong(1));
                readFields(rs, dsps);
                rows.add(dsps);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // The list is empty when nothing matches, and also when ExceptionHandlerServer.handle
        // returns instead of throwing.
        return rows;
    }

    /** The delivery schemes of the route stop. */
    public ArrayList geAllDeliverySchemePerRouteStop(Transaction trans, long routeStopID) throws ServerArchipelException {
        // Rows are sorted by scheme code; a row whose scheme has no DELIVERYSCHEME row has a null
        // code.
        return select(trans, "DSPS.ROUTESTOP_ID = ?", "DS.CODE", routeStopID);
    }

    /**
     * The customer's delivery schemes per stop; with active, only of schemes that have an active
     * delivery day of the customer, and only on routes in use with activeTodayAndFuture.
     */
    public ArrayList geAllDeliverySchemePerStop(Transaction trans, long customerID, boolean active, boolean activeTodayAndFuture) throws ServerArchipelException {
        // Both extra filters are correlated subqueries on DSPS, so customerID stays the only
        // parameter whatever the flags are. nvl makes a null ACTIVE count as 'Y'. Rows are sorted
        // by day, then by code.
        return select(trans, "DSPS.CUSTOMER_ID = ?" + (active ? " and exists (select 1 from CUSTOMERDELIVERYSCHEME CDS where CDS.CUSTOMER_ID = DSPS.CUSTOMER_ID "
                        + "and CDS.DELIVERYSCHEME_ID = DSPS.DELIVERYSCHEME_ID and nvl(CDS.ACTIVE, 'Y') = 'Y')" : "")
                + (activeTodayAndFuture ? " and exists (select 1 from ROUTESTOP RS, ROUTE R where RS.ROUTESTOP_ID = DSPS.ROUTESTOP_ID and R.ROUTE_ID = RS.ROUTE_ID "
                        + "and nvl(R.ACTIVE, 'Y') = 'Y')" : ""), "DSPS.DAY_ID, DS.CODE", customerID);
    }

    /** The customer's delivery scheme at the stop of the route with the number, on the driving day; null when there is none. */
    public DeliverySchemesPerStop getDeliverySchemeRouteStopForCustomerRouteStopNr(Transaction trans, long customerID, long routeID, long dayID, int stopNumber)
            throws ServerArchipelException {
        // The parameters go in the order customer, day, route, stop number, matching the
        // placeholders, and the stop is found through ROUTESTOP. If several rows match, the one
        // with the lowest key is returned.
        ArrayList<DeliverySchemesPerStop> rows = select(trans, "DSPS.CUSTOMER_ID = ? and DSPS.DAY_ID = ? and DSPS.ROUTESTOP_ID in (select RS.ROUTESTOP_ID "
                + "from ROUTESTOP RS where RS.ROUTE_ID = ? and RS.STOPNUMBER = ?)", "DSPS.DELIVERYSCHEMESPERSTOP_ID", customerID, dayID, routeID, stopNumber);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Of the customer's delivery schemes at the route stop on the day, the one visited most often (highest frequency); null when there is none. */
    public PersistentObject getMaxFreqDeliverySchemePerStopForDay(Transaction trans, long customerID, int dayID, long routeStopID) throws ServerArchipelException {
        // Rows are sorted by frequency, highest first, with the code deciding between equal
        // frequencies. Only the first row's scheme is returned, and it is null when that row's
        // DELIVERYSCHEME_ID is null.
        ArrayList<DeliverySchemesPerStop> rows = select(trans, "DSPS.CUSTOMER_ID = ? and DSPS.DAY_ID = ? and DSPS.ROUTESTOP_ID = ?",
                "DS.FREQUENCY desc, DS.CODE", customerID, dayID, routeStopID);
        return rows.isEmpty() ? null : rows.get(0).getDeliveryscheme();
    }

    /**
     * The customer's route stops on the driving day of the weekday (DAY.DAYNUMBER) with the
     * delivery scheme (> 0: only that one), of the delivery point (> 0), on routes in use. The
     * date is the day asked for; its weekday is dayOfWeek.
     */
    public ArrayList getRouteStopsForCustomer(Transaction trans, long customerID, long deliverySchemeID, int dayOfWeek, long deliveryPointID, Date date)
            throws ServerArchipelException {
        ArrayList stops = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Each optional filter uses "? <= 0 or ..." and so binds its value twice: once to
            // switch the filter off and once to compare. For example, a deliverySchemeID of 0
            // makes 0 <= 0 true, so rows of every scheme count, while 15 keeps only rows with
            // DELIVERYSCHEME_ID 15. distinct drops the repeats that come from several rows on the
            // same stop.
            stmt = trans.getConnection().prepareStatement("select distinct RS.ROUTESTOP_ID, RS.STOPNUMBER, R.ROUTE_ID, R.ROUTENUMBER from DELIVERYSCHEMESPERSTOP DSPS, "
                    + "ROUTESTOP RS, ROUTE R, DAY D where DSPS.CUSTOMER_ID = ? and RS.ROUTESTOP_ID = DSPS.ROUTESTOP_ID and R.ROUTE_ID = RS.ROUTE_ID "
                    + "and nvl(R.ACTIVE, 'Y') = 'Y' and D.DAY_ID = DSPS.DAY_ID and D.DAYNUMBER = ? and (? <= 0 or DSPS.DELIVERYSCHEME_ID = ?) "
                    + "and (? <= 0 or RS.DELIVERYPOINT_ID = ?) order by R.ROUTENUMBER, RS.STOPNUMBER");
            stmt.setLong(1, customerID);
            // dayOfWeek is compared with DAY.DAYNUMBER, not with DAY_ID.
            stmt.setInt(2, dayOfWeek);
            stmt.setLong(3, deliverySchemeID);
            stmt.setLong(4, deliverySchemeID);
            stmt.setLong(5, deliveryPointID);
            stmt.setLong(6, deliveryPointID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Each RouteStop gets only its ID, its stop number and a Route holding an ID and
                // route number; the results come sorted by route number, then stop number.
                RouteStop routeStop = new RouteStop(rs.getLong(1));
                routeStop.setStopNumber(rs.getInt(2));
                Route route = new Route(rs.getLong(3));
                route.setRouteNumber(rs.getInt(4));
                routeStop.setRoute(route);
                stops.add(routeStop);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return stops;
    }

    /**
     * True when the customer has the delivery scheme on the driving day at another route stop than
     * the one given (of the delivery point, when > 0).
     */
    public boolean existsRouteStops(Transaction trans, long customerID, long dayID, long deliverySchemeID, long deliveryPointID, long routeStopID)
            throws ServerArchipelException {
        // Answers by loading the matching rows and checking that at least one exists. routeStopID
        // excludes the given stop. deliveryPointID is bound twice for the "? <= 0 or" switch, so a
        // value of 0 or below means any delivery point.
        return !select(trans, "DSPS.CUSTOMER_ID = ? and DSPS.DAY_ID = ? and DSPS.DELIVERYSCHEME_ID = ? and DSPS.ROUTESTOP_ID <> ? and (? <= 0 or exists "
                + "(select 1 from ROUTESTOP RS where RS.ROUTESTOP_ID = DSPS.ROUTESTOP_ID and RS.DELIVERYPOINT_ID = ?))", "DSPS.DELIVERYSCHEMESPERSTOP_ID",
                customerID, dayID, deliverySchemeID, routeStopID, deliveryPointID, deliveryPointID).isEmpty();
    }

    /** Removes the customer's delivery scheme from the route stop it had. */
    public void removeOldStop(Transaction trans, DeliverySchemesPerStop dsps) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            // Deletes every row for the customer, scheme and stop on all driving days, not only
            // the row of dsps.
            stmt = trans.getConnection().prepareStatement("delete from DELIVERYSCHEMESPERSTOP where CUSTOMER_ID = ? and DELIVERYSCHEME_ID = ? and ROUTESTOP_ID = ?");
            stmt.setLong(1, dsps.getCustomer());
            // dsps must carry a scheme and a route stop. A null one raises a NullPointerException
            // inside the try, which goes to ExceptionHandlerServer.handle, and nothing is deleted.
            stmt.setLong(2, dsps.getDeliveryscheme().getID());
            stmt.setLong(3, dsps.getRouteStop().getID());
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
}
