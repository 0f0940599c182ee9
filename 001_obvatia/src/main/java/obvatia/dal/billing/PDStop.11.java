package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop {

    @Override
    public void processScanBagTag(Transaction trans, long bagTagID) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = 
                                "update stop s\n"
                                   + "   set s.sortingstatus      = ?,\n"
                                   + "       s.soilcountstartdate =\n"
                                   + "       (nvl(s.soilcountstartdate, ?)),\n"
                                   + "       s.timestamp = ?,\n"
                                   + "       s.systemuser_id = ?\n"
                                   + " where s.stop_id = ?";

            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            // Sorting status 2 is written on every scan, even if the stop was already sorted. The
            // bag tag ID is used directly as the stop ID in the where clause.
            stmt.setInt(index++, 2);
            // The date and timestamp are built separately from the clock. They can differ by a few
            // milliseconds and may fall on different days right at midnight.
            stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, trans.getSysUserID());
            stmt.setLong(index++, bagTagID);

            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
    }

    @Override
    public void quitScanBagTag(Transaction trans, Date pickUpDate, long workstationID) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = 
                                "UPDATE STOP S"
                                   + "    SET S.UNLOADINGSTATUS = ?, S.SYSTEMUSER_ID = ?, S.TIMESTAMP = ?"
                                   + "  WHERE S.STOP_ID IN (SELECT BT.STOP_ID"
                                   + "                        FROM BAGTAG BT"
                                   + "                       WHERE BT.WORKSTATION_ID = ?"
                                   + "                         AND BT.PICKUPDATE = ?)";


            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            // Unloading status 3 is set on every stop that has a bag tag for this workstation and
            // pickup date. If no bag tags match, no rows are updated, and no error is raised.
            stmt.setInt(index++, 3);
            // Unlike processScanBagTag, the user comes from the session and not from the
            // transaction.
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            // setDate stores only the day here, so the TIMESTAMP column gets no time of day in
            // this method.
            stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
            stmt.setLong(index++, workstationID);
            stmt.setDate(index++, pickUpDate);

            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
    }

    public boolean hasBagTag() {
        boolean hasBagTag = false;
        try {
            // Any failure while checking for the module is treated as the module being absent.
            hasBagTag = AppServer.getInstance().hasModule("BAGTAGS");
        } catch (Exception e) {
            hasBagTag = false;
        }

        return hasBagTag;
    }

    @Override
    public Stop getNextAvailableStopForCustomerForDate(Transaction trans, long customerID, Date drivingDate,
                                                       long deliveryPointID) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = 
                                "select s.stop_id, s.routecontrol_id, rc.route_id, rc.drivingdate"
                                   + "   from stop s, routecontrol rc"
                                   + "  where s.routecontrol_id = rc.routecontrol_id"
                                   + "    and s.customer_link_id = ?"
                                   + "    and s.status <> ?"
                                   + "    and s.status <> ?"
                                   + "    and rc.drivingdate >= ?"
                                   + "    and (nvl(s.routestop_id, 0) = 0 or"
                                   + "        (select nvl(rs.deliverypoint_id, 0)"
                                   + "            from routestop rs"
                                   + "           where rs.routestop_id = s.routestop_id) = 0 or"
                                   + "        (select nvl(rs.deliverypoint_id, 0)"
                                   + "            from routestop rs"
                                   + "           where rs.routestop_id = s.routestop_id) = ?) ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            // Stops with status 1 or 2 are left out. Status 2 is the moved-out status used by the
            // moved-stop queries below.
            stmt.setInt(2, 1);
            stmt.setInt(3, 2);
            stmt.setDate(4, drivingDate);
            stmt.setLong(5, deliveryPointID);

            rs = stmt.executeQuery();

            // Only the first row is used and the query has no ORDER BY, so which stop comes back
            // among several matches is up to the database.
            if (rs.next()) {
                Stop stop = new Stop(rs.getLong(1));
                stop.setRouteControl(new RouteControl(rs.getLong(2)));
                stop.getRouteControl().setRoute(new Route(rs.getLong(3)));
                stop.getRouteControl().setDrivingDate(rs.getDate(4));
                return stop;
            } else {
                // A Stop with ID 0 means nothing was found. A null return only happens when the
                // exception handler returns without throwing.
                return new Stop(0L);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return null;
    }

    // Follows the move chain backwards (via movedtostop_id) and returns the stop it started from
    @Override
    public long getOriginalMovedOutStop(Transaction trans, long stopID) throws ServerArchipelException {
        // Stays -1 only when the handler swallows an exception. A stop with no predecessor returns
        // its own ID unchanged.
        long longType = -1L;

        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = 
                                " select rc.originaldrivingdate, st.stop_id, 1 \n"
                                   + "  from stop st, routecontrol rc \n"
                                   + " where rc.routecontrol_id = st.routecontrol_id \n"
                                   + "   and st.status = 2 \n"
                                   + "   and st.movedtostop_id = ? \n ";

            stmt = con.prepareStatement(sqlStatement);
            int movedStop = 1;
            long actualizedStopID = stopID;
            // Walks back one link per query: each pass finds a stop with status 2 whose
            // movedtostop_id is the current ID. A cycle of moves in the data would keep this loop
            // running forever, since nothing limits the number of passes.
            while (movedStop == 1) {
                movedStop = 0;
                stmt.setLong(1, actualizedStopID);
                rs = stmt.executeQuery();

                if (rs.next()) {
                    // If several status-2 stops point at the same target, only the first row the
                    // database returns is followed. Example: 300 has 200 moved to it, and 200 has
                    // 100 moved to it, so the walk goes 300 -> 200 -> 100, finds nothing moved
                    // into 100, and returns 100.
                    actualizedStopID = rs.getLong(2);
                    movedStop = 1;
                }
                // The result set is closed on each pass because the same statement is run again.
                // Setting rs to null keeps the finally block from closing it a second time.
                DbUtils.close(rs);
                rs = null;
            }
            longType = actualizedStopID;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return longType;
    }

    // Follows the move chain forwards (via movedtostop_id) and returns the last stop it reaches
    @Override
    public long getFinalMovedInStop(Transaction trans, long stopID) throws ServerArchipelException {
        // Stays -1 only when an exception is swallowed. Otherwise the result is the input ID or a
        // later one in the chain.
        long longType = -1L;

        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = 
                                " select st.movedtostop_id \n" + "   from stop st, routecontrol rc \n"
                                   + "  where rc.routecontrol_id = st.routecontrol_id \n"
                                   + "    and st.stop_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int movedStop = 1;
            long actualizedStopID = stopID;
            // Walks forward while movedtostop_id is positive. A null or zero movedtostop_id reads
            // as 0 through getLong and ends the walk. A missing stop row ends it too, leaving the
            // last ID that was found. As with the backward walk, a cycle never ends.
            while (movedStop == 1) {
                movedStop = 0;
                stmt.setLong(1, actualizedStopID);
                rs = stmt.executeQuery();

                if (rs.next()) {
                    if (rs.getLong(1) > 0) {
                        actualizedStopID = rs.getLong(1);
                        movedStop = 1;
                    }
                } else
                    movedStop = 0;
                DbUtils.close(rs);
                rs = null;
            }
            longType = actualizedStopID;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return longType;
    }

    @Override
    public String getRouteDescAndRCDrivingDateForStop(Transaction trans, long stopID) throws ServerArchipelException {

        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        String result = null;

        try {
            String sqlStatement = 
                                " select st.stopnumber, rc.drivingdate, r.routenumber \n"
                                   + "   from route r, routecontrol rc, stop st \n"
                                   + "  where st.routecontrol_id = rc.routecontrol_id \n"
                                   + "    and r.route_id = rc.route_id \n"
                                   + "    and st.stop_id = ? \n ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stopID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                // Returns null when the stop does not exist. The fields are joined with six
                // spaces; Date.toString gives yyyy-mm-dd, for example "5      2024-01-31      12".
                result = rs.getInt(1) + "      " + rs.getDate(2) + "      " + rs.getLong(3);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public ArrayList getStopsForMoveStopLogging(Transaction trans, Date startDate, long customerNumber,
                                                String deliveryPointCode, int stopStatus, boolean isMovedInOrOut) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList result = new ArrayList();

        try {
            String sqlStatement = 
                                " select st.stop_id \n" + "   from routecontrol rc, route r, stop st \n"
                                   + "  where rc.route_id = r.route_id \n"
                                   + "    and rc.routecontrol_id = st.routecontrol_id \n" + "    and rc.drivingdate "
                                   + (isMovedInOrOut ? " = " : ">") + " ? \n" + "    and st.routecontrol_id = rc.routecontrol_id \n"
                                   + "    and st.status = ? \n" + "    and st.customer_link_id = \n"
                                   + "        (select c.customer_id from customer c where c.customernumber = ?) \n"
                                   + "    and st.deliverypoint_id = \n"
                                   + "        (select dp.deliverypoint_id from deliverypoint dp where dp.code = ? and dp.customer_id = (select c.customer_id from customer c where c.customernumber = ?)) ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, startDate);
            stmt.setInt(2, stopStatus);
            stmt.setLong(3, customerNumber);
            stmt.setString(4, deliveryPointCode);
            // The customer number is bound twice because it appears in two subqueries.
            stmt.setLong(5, customerNumber);
            rs = stmt.executeQuery();

            while (rs.next()) {
                long stopid = rs.getLong(1);
                result.add(Long.valueOf(stopid));
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // On failure the caller gets null here, while the other list methods return an empty
            // or partly filled list.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public ArrayList getStopNumberAndRouteForDelDateCustDelPoint(Transaction trans, Date deliveryDate,
                                                                 long customerID, long delpID, boolean active) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date currentDate = new Date(System.currentTimeMillis());

        ArrayList result = new ArrayList();

        try {
            String sqlStatement = 
                                " select st.stopnumber, rc.route_id \n"
                                   + "   from stop st, routecontrol rc, routestop rs \n" + "  where st.routestop_id = rs.routestop_id \n"
                                   + "    and st.routecontrol_id = rc.routecontrol_id \n" + "    and rc.drivingdate = ? \n"
                                   + "    and rs.deliverypoint_id = ?\n" + "    and rs.customer_id = ? \n ";

            // Active means the route stop is valid today: dateactive is on or before today and
            // dateinactive is after today. Parameters 4 and 5 exist only in this branch.
            if (active)
                sqlStatement += " and rs.dateactive <= ? and rs.dateinactive > ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, deliveryDate);
            stmt.setLong(2, delpID);
            stmt.setLong(3, customerID);
            if (active) {
                stmt.setDate(4, currentDate);
                stmt.setDate(5, currentDate);
            }

            rs = stmt.executeQuery();

            int stopnumber = -1;
            long routeid = -1L;
            // Only the first matching row is used. The list is empty when nothing matches, or
            // holds [stopnumber as Integer, routeid as Long].
            if (rs.next()) {
                stopnumber = rs.getInt(1);
                result.add(Integer.valueOf(stopnumber));
                routeid = rs.getLong(2);
                result.add(Long.valueOf(routeid));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);

        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public boolean isStopMovedOutForDrivingDate(Transaction trans, long routeStopID, int stopNumber,
                                                Date drivingDate) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = 
                                " select 1 \n" + "  from stop st, routecontrol rc \n" + " where st.routestop_id = ? \n"
                                   + "   and st.stopnumber = ? \n" + "   and st.routecontrol_id = rc.routecontrol_id \n"
                                   + "   and rc.drivingdate = ? \n" + "   and st.status = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeStopID);
            stmt.setInt(2, stopNumber);
            stmt.setDate(3, drivingDate);
            // Status 2 marks a moved-out stop.
            stmt.setInt(4, 2);
            rs = stmt.executeQuery();

            if (rs.next()) {
                return true;
            } else
                return false;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    public ArrayList getMovedInStopsPerRouteControl(Transaction trans, long routeControlID, long customerID,
                                                    long deliveryPointID) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        try {
            String sqlStatement = 
                                  "select STOP_ID,STATUS,stopnumber, routestop_id "
                                     + " from STOP"
                                     + " where STOP.status = ? and ROUTECONTROL_ID = ?"
                                     + " and CUSTOMER_LINK_ID = ? ";
            // With a positive delivery point, stops with no delivery point also match. A zero or
            // negative value turns the filter off, so the optional parameter must be bound under
            // the same condition to keep the indexes in line.
            if (deliveryPointID > 0) {
                sqlStatement += "and (DELIVERYPOINT_ID = ?  or (nvl(DELIVERYPOINT_ID, 0) = 0))";
            }

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            // Status 3 marks a moved-in stop. The same value is used as the unloading status in
            // quitScanBagTag.
            stmt.setInt(index++, 3);

            stmt.setLong(index++, routeControlID);
            stmt.setLong(index++, customerID);
            if (deliveryPointID > 0) {
                stmt.setLong(index++, deliveryPointID);
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
                Stop stop = new Stop(rs.getLong(1));
                stop.setStatus(rs.getInt(2));
                stop.setStopNumber(rs.getInt(3));
                stop.setRouteStop(new RouteStop(rs.getLong(4)));
                al.add(stop);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    @Override
    public ArrayList getNormalOrMovedInStopsPerRouteControl(Transaction trans, long routeControlID,
                                                            long customerID, long deliveryPointID) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        try {
            String sqlStatement = ("SELECT STOP_ID, STATUS, STOPNUMBER, ROUTESTOP_ID "
                                      + " FROM STOP WHERE (STATUS = ? OR STATUS = ?) AND ROUTECONTROL_ID = ? AND CUSTOMER_LINK_ID = ? ");
            if (deliveryPointID > 0) {
                sqlStatement += "AND (DELIVERYPOINT_ID = ?  OR (NVL(DELIVERYPOINT_ID, 0) = 0))";
            }

            // Sorting on status descending puts moved-in stops (3) ahead of normal stops (0).
            sqlStatement += " ORDER BY STATUS DESC ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            stmt.setInt(index++, 3);
            stmt.setInt(index++, 0);

            stmt.setLong(index++, routeControlID);
            stmt.setLong(index++, customerID);
            if (deliveryPointID > 0) {
                stmt.setLong(index++, deliveryPointID);
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
                Stop stop = new Stop(rs.getLong(1));
                stop.setStatus(rs.getInt(2));
                stop.setStopNumber(rs.getInt(3));
                stop.setRouteStop(new RouteStop(rs.getLong(4)));
                al.add(stop);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    @Override
    public boolean existsMovedStopsForRouteControl(Transaction trans, long routeControlID) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Status 3 is moved in and status 2 is moved out. Any single row is enough to answer
            // true.
            String sqlStatement = "select STOP_ID from STOP where STATUS in (3,2) and ROUTECONTROL_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            } else
                return false;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    @Override
    public ArrayList getInactiveStopsForInactiveCustomers(Transaction trans, RouteControl routeControl,
                                                          boolean sortAsc) throws ServerArchipelException {

        // this method returns all the inactive stops on the :routeControl which has inactive customer after
        // the :routeControl.drivingdate
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            final String sqlStatement = 
                                      "SELECT STOP.STOP_ID,\n"
                                         + "       STOP.DELIVERYPOINT_ID,\n"
                                         + "       STOP.CUSTOMER_LINK_ID\n"
                                         + "  FROM STOP, CUSTOMER C\n"
                                         + " WHERE STOP.ROUTECONTROL_ID = ?\n"
                                         + "   AND ((C.DATEINACTIVE <= ?) OR\n"
                                         + "       (C.DATEACTIVE > ?) OR (C.ACTIVE = 'N'))\n"
                                         + "   AND STOP.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n"
                                         + "   AND EXISTS\n"
                                         + " (SELECT CUSTOMERACTIVITIES.CUSTOMER_ID\n"
                                         + "          FROM CUSTOMERACTIVITIES\n"
                                         + "         WHERE CUSTOMERACTIVITIES.CUSTOMER_ID = STOP.CUSTOMER_LINK_ID\n"
                                         + "           AND CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?)\n"
                                         + "   AND STOP.STATUS = ?\n"
                                         + "   AND EXISTS\n"
                                         + " (SELECT 1\n"
                                         + "          FROM STRAIGHTEVENRETURN SR,\n"
                                         + "               STATUS             ST,\n"
                                         + "               DISTRIBUTIONPOINT  DP,\n"
                                         + "               DEPARTMENT         DT\n"
                                         + "         WHERE SR.STATUS_ID = ST.STATUS_ID\n"
                                         + "           AND ST.CODE = ?\n"
                                         + "           AND SR.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n"
                                         + "           AND DP.DEPARTMENT_ID = DT.DEPARTMENT_ID\n"
                                         + "           AND DT.CUSTOMER_ID = C.CUSTOMER_ID\n"
                                         + "           AND NVL(SR.STOP_ID, 0) = 0\n"
                                         + "           AND SR.PICKUPDATE <= ?)";


            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, routeControl.getID());
            stmt.setDate(index++, routeControl.getDrivingDate());
            stmt.setDate(index++, routeControl.getDrivingDate());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            // Stop status 4 is the status this method returns.
            stmt.setInt(index++, 4);
            stmt.setString(index++, "10");
            stmt.setDate(index++, routeControl.getDrivingDate());

            rs = stmt.executeQuery();

            // getFetchSize is only a hint for the initial capacity and has no effect on how many
            // rows are read.
            ArrayList al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                int idx = 1;
                Stop stop = new Stop(rs.getLong(idx++));
                long id = rs.getLong(idx++);
                // a null delivery point leaves the stop without a route stop
                if (!rs.wasNull()) {
                    RouteStop routeStop = new RouteStop();
                    routeStop.setDeliveryPoint(new DeliveryPoint(id));
                    stop.setRouteStop(routeStop);
                }
                stop.setCustomer(new Customer(rs.getLong(idx++)));
                al.add(stop);
            }
            return al;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }
}
