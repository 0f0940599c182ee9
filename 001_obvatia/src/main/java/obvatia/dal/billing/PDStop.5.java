package obvatia.dal.billing;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop {

    @Override
    public Stop getMoveOutStop(Transaction trans, long stopID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "";
        try {
            sqlStatement = "select STOP_ID from STOP where MOVEDTOSTOP_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stopID);
            rs = stmt.executeQuery();
            // If no stop has moved to stopID, the result is null. When several do, only the first
            // row is loaded.
            if (!rs.next()) {
                return null;
            }
            Stop stop = new Stop(rs.getLong(1));
            loadInfo(trans, stop);
            return stop;
        } catch (Exception e) {
            // Errors are passed to the server handler and null is returned, so null can mean
            // either "not found" or "failed".
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getAllMoveInStops(Transaction trans, long customerID, Date drivingDate) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "";
        try {
            try {
                sqlStatement = "select S.STOP_ID, s.deliverypoint_id "
                        + "from STOP S , ROUTECONTROL RC "
                        + "where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and "
                        + "S.CUSTOMER_LINK_ID = ? and "
                        + "RC.DRIVINGDATE = ? and "
                        + "S.STATUS = 3";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, customerID);
                stmt.setDate(2, drivingDate);
                rs = stmt.executeQuery();
                
                ArrayList result = new ArrayList();
                while (rs.next()) {
                    Stop stop = new Stop(rs.getLong(1));
                    loadInfo(trans, stop);
                    long delivPointID = rs.getLong(2);
                    // The delivery point is set only when the column is not SQL NULL. getLong
                    // gives 0 for null, so wasNull is what tells them apart.
                    if (!rs.wasNull()) {
                        stop.setDeliveryPoint(new DeliveryPoint(delivPointID));
                    }
                    result.add(stop);
                }
                return result;
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return null;
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public void getRouteControlInfo(Transaction trans, RouteControl rc) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "";
        try {
            sqlStatement = "select B.ROUTE_ID,B.ROUTENUMBER,B.DESCRIPTION,A.DRIVINGDATE from ROUTECONTROL A, ROUTE B "
                    + "where A.ROUTECONTROL_ID = ? and A.ROUTE_ID = B.ROUTE_ID ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, rc.getID());
            rs = stmt.executeQuery();

            // An unknown route control id leaves rc unchanged, with no error raised.
            if (rs.next()) {
                rc.setRoute(new Route(rs.getLong(1)));
                rc.getRoute().setRouteNumber(rs.getInt(2));
                rc.getRoute().setDescription(rs.getString(3));

                rc.setDrivingDate(rs.getDate(4));

            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList<Stop> getCollectionToAutoOrder(Transaction trans, long routeControlID, boolean orderByStopNumber) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Stop> al = null;
        String sqlStatement = "";

        try {
            sqlStatement = "SELECT A.STOP_ID, A.ROUTECONTROL_ID, A.ROUTESTOP_ID, A.CUSTOMER_LINK_ID, A.STOPNUMBER, A.ARRIVALTIME, A.DEPARTURETIME, A.TRAVELMINUTES, A.VISITMINUTES, A.ROUTELISTINSTRUCTIONS,"
                    + "A.SYSTEMUSER_ID, A.TIMESTAMP,A.MOVEDTOSTOP_ID, A.STATUS, A.CHARGEDELIVERYFEE, C.CUSTOMERNUMBER, NVL(RS.DELIVERYPOINT_ID, A.DELIVERYPOINT_ID), DP.DESCRIPTION "
                    + "FROM STOP A   left outer join     ( ROUTESTOP RS left outer join DELIVERYPOINT DP on RS.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID ) "
                    + "        on A.ROUTESTOP_ID = RS.ROUTESTOP_ID , CUSTOMER C "
                    + "WHERE A.ROUTECONTROL_ID = ? AND A.CUSTOMER_LINK_ID = C.CUSTOMER_ID ";
            if (orderByStopNumber) {
                sqlStatement = sqlStatement + " ORDER BY A.STOPNUMBER ";
            } else {
                sqlStatement = sqlStatement + " ORDER BY C.CUSTOMERNUMBER ";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);
            rs = stmt.executeQuery();
            // getFetchSize is only a sizing hint for the list. It does not limit how many rows are
            // read.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                int index = 1;
                // The index skips column 1 (STOP_ID, read above), so the next reads start at
                // column 2. Every later getter depends on this index following the SELECT order,
                // so a new column must go into the select list and the reads at the same spot.
                index++;

                Stop stop = new Stop(id);

                long id1 = rs.getLong(index++);
                if (rs.wasNull()) {
                    stop.setRouteControl(null);
                } else {
                    stop.setRouteControl(new RouteControl(id1));
                }

                long id2 = rs.getLong(index++);
                if (rs.wasNull()) {
                    stop.setRouteStop(null);
                } else {
                    stop.setRouteStop(new RouteStop(id2));
                }

                long id3 = rs.getLong(index++);
                if (rs.wasNull()) {
                    stop.setCustomer(null);
                } else {
                    stop.setCustomer(new Customer(id3));
                }

                stop.setStopNumber(rs.getInt(index++));
                stop.setArrivalTime(rs.getTime(index++));
                stop.setDepartureTime(rs.getTime(index++));
                stop.setTravelMinutes(rs.getInt(index++));
                stop.setVisitMinutes(rs.getInt(index++));

                // The instructions are read as a character stream, so the column can hold long
                // text. The reader is turned into a String before the next column is read.
                stop.setRouteListInstructions(getStrFromReader(rs.getCharacterStream(index++)));
                stop.setSystemUserID(rs.getLong(index++));
                stop.setTimestamp(rs.getTimestamp(index++));

                long id4 = rs.getLong(index++);
                if (rs.wasNull()) {
                    stop.setMoveToStop(null);
                } else {
                    stop.setMoveToStop(new Stop(id4));
                }

                stop.setStatus(rs.getInt(index++));
                stop.setDeliveryFee(rs.getInt(index++));
                // Column 16 is C.CUSTOMERNUMBER. It needs the customer set above, and the inner
                // join on CUSTOMER_LINK_ID = C.CUSTOMER_ID means a row only appears when that link
                // id is present.
                stop.getCustomer().setNumber(rs.getLong(index++));

                // Column 17 is NVL(RS.DELIVERYPOINT_ID, A.DELIVERYPOINT_ID). The route stop's
                // delivery point is used first, and the stop's own only when the route stop has
                // none. The same id goes onto both the stop and its route stop.
                long id5 = rs.getLong(index++);
                if (rs.wasNull()) {
                    stop.setDeliveryPoint(null);
                    if (stop.getRouteStop() != null) {
                        stop.getRouteStop().setDeliveryPoint(null);
                    }
                } else {
                    stop.setDeliveryPoint(new DeliveryPoint(id5));
                    if (stop.getRouteStop() != null) {
                        stop.getRouteStop().setDeliveryPoint(new DeliveryPoint(id5));
                    }
                }
                al.add(stop);

            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On failure the list built so far is returned, which may be partial or null if the
            // query never ran.
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public ArrayList getStopsPerRouteStop(Transaction trans, long routeStopID, long routeControlID, long customerID) throws ServerArchipelException {
        // A delivery point id of -1 (any value <= 0) leaves out the delivery point filter
        // completely.
        return getStopsPerRouteStop(trans, routeStopID, routeControlID, customerID, -1);
    }

    @Override
    public ArrayList getStopsPerRouteStop(Transaction trans, long routeStopID, long routeControlID, long customerID, long deliveryPointID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList al = new ArrayList();
        try {
            String sqlStatement = "select STOP_ID,STATUS,stopnumber from STOP where ROUTECONTROL_ID = ? and CUSTOMER_LINK_ID = ? ";
            if (routeStopID > 0) {
                sqlStatement += "and ROUTESTOP_ID = ? ";
            } else {
                // With no route stop id given, only stops with ROUTESTOP_ID null or 0 match, which
                // is stops not tied to any route stop. This clause ends without a trailing space,
                // so any condition added after it must begin with a space or keyword spacing. The
                // delivery point clause below starts with "and" right after "= 0".
                sqlStatement += "and nvl(ROUTESTOP_ID, 0) = 0";
            }
            if (deliveryPointID > 0) {
                // A stop with no delivery point also matches, so a customer-wide stop is still
                // found when a specific delivery point is asked for.
                sqlStatement += "and (DELIVERYPOINT_ID = ?  or (nvl(DELIVERYPOINT_ID, 0) = 0))";
            }
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, routeControlID);
            stmt.setLong(index++, customerID);
            // Parameters must be bound in the same order as the optional clauses were appended
            // above. A skipped clause must also skip its bind, or every later index shifts by one.
            if (routeStopID > 0) {
                stmt.setLong(index++, routeStopID);
            }
            if(deliveryPointID > 0){
                stmt.setLong(index++, deliveryPointID);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                Stop stop = new Stop(rs.getLong(1));
                stop.setStatus(rs.getInt(2));
                stop.setStopNumber(rs.getInt(3));
                al.add(stop);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On failure the rows read so far are returned, so an error can look like a short
            // result.
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    @Override
    public Stop getStopForCustomerForDate(Transaction trans, long customerID, Date drivingDate) throws ServerArchipelException {
        return getStopForCustomerForDate(trans, customerID, drivingDate, true);
    }

    @Override
    public Stop getStopForCustomerForDate(Transaction trans, long customerID, Date drivingDate, boolean checkRouteStop) throws ServerArchipelException {
        // Ids of -1 turn off both the delivery point filter and the plant filter.
        return getStopForCustomerForDate(trans, customerID, drivingDate, checkRouteStop, -1, -1);
    }

    @Override
    public Stop getStopForCustomerForDate(Transaction trans, long customerID, Date drivingDate, boolean checkRouteStop, long deliveryPointID, long processBuID) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select STOP.STOP_ID, STOP.ROUTECONTROL_ID, STOP.STOPNUMBER, STOP.SERVICES, ROUTECONTROL.ROUTE_ID, ROUTE.PACKINGDEADLINE  "
                    + ", STOP.STATUS "
                    + "from STOP, ROUTECONTROL, ROUTE "
                    + "where STOP.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID and "
                    + "ROUTECONTROL.ROUTE_ID = ROUTE.ROUTE_ID and "
                    + "ROUTECONTROL.DRIVINGDATE = ? and "
                    + "STOP.CUSTOMER_LINK_ID = ? and "
                    + (checkRouteStop ? "nvl(STOP.ROUTESTOP_ID, 0) = 0 and " : "")
                    + "((STOP.STATUS = " + 0 + ") or "
                    + "(STOP.STATUS = " + 3 + "))";
            if ( deliveryPointID > 0 ) {
                sqlStatement += 
                " and ( nvl(stop.deliverypoint_id, 0) = 0 or  stop.deliverypoint_id = ? ) ";
            }
            if (processBuID > 0) {
                // The plant is resolved from the business unit in a subquery, so a business unit
                // id with no row matches nothing and returns null.
                sqlStatement += " and route.plant_id = (select bup.plant_id                            from businessunit bup                            where bup.businessunit_id = ?)  ";
            }    
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setDate(idx++, drivingDate);
            stmt.setLong(idx++, customerID);
            // Binds must follow the order the clauses were appended: date, customer, then the
            // optional delivery point, then the optional business unit.
            if (deliveryPointID > 0) {
                stmt.setLong(idx++, deliveryPointID);
            }
            if (processBuID > 0) {    
                stmt.setLong(idx++, processBuID);
            }
            rs = stmt.executeQuery();
            // Only the first matching row is used. The query has no ORDER BY, so if several stops
            // match, which one comes back is up to the database.
            if (!rs.next()) {
                return null;
            }
            Stop stop = new Stop(rs.getLong(1));
            stop.setRouteControl(new RouteControl(rs.getLong(2)));
            stop.setStopNumber(rs.getInt(3));
            stop.setServices(rs.getInt(4));
            stop.getRouteControl().setRoute(new Route(rs.getLong(5)));
            stop.getRouteControl().getRoute().setPackingDeadLine(rs.getTime(6));
            stop.setStatus(rs.getInt(7));
            return stop;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    // filters the returned list of stops for route.plant and deliverypoint
    @Override
    public ArrayList<RouteStop> getStopListOfCustomerAndDeliveryPoint(final Transaction trans, final long processingPlantId, final long routeId, final long customerId, final Date date, final long deliverypointId) throws ServerArchipelException {
        final Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "";
        ArrayList<RouteStop> al = null;
        try {
            sqlStatement = "SELECT s.stopnumber, r.route_id, r.routenumber \n"
                    + "FROM routecontrol rc, route r, \n"
                    + "     STOP s \n"
                    + "WHERE s.routecontrol_id = rc.routecontrol_id \n"
                    + "      AND rc.route_id = r.route_id \n";
            if (routeId > 0) {
                sqlStatement += "      AND r.route_id = ? \n";
            }
            sqlStatement += "      AND rc.drivingdate = ? \n"
                    + "      AND s.customer_link_id = ? \n"
                    + "      AND s.status IN (?, ?) \n";
            // Unlike the other lookups, a delivery point id <= 0 does not mean "any". It limits
            // the result to stops whose delivery point IS NULL.
            if (deliverypointId > 0) {
                sqlStatement += "      AND s.deliverypoint_id = ? \n";
            } else {
                sqlStatement += "      AND s.deliverypoint_id IS NULL \n";
            }

            // The plant filter is always applied, so processingPlantId must be a real plant id or
            // the list comes back empty.
            sqlStatement += "      AND r.plant_id = ? \n";

            sqlStatement += "ORDER BY r.routenumber, s.stopnumber";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            if (routeId > 0) {
                stmt.setLong(idx++, routeId);
            }
            stmt.setDate(idx++, date);
            stmt.setLong(idx++, customerId);
            // Status values 0 and 3 are bound here for the IN (?, ?) clause.
            stmt.setInt(idx++, 0);
            stmt.setInt(idx++, 3);
            if (deliverypointId > 0) {
                stmt.setLong(idx++, deliverypointId);
            }
            stmt.setLong(idx++, processingPlantId);

            RouteStop routeStop = null;
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                idx = 1;
                routeStop = new RouteStop();
                routeStop.setStopNumber(rs.getInt(idx++));
                routeStop.setRoute(new Route(rs.getLong(idx++)));
                routeStop.getRoute().setRouteNumber(rs.getInt(idx++));

                al.add(routeStop);
            }

        } catch (Exception e) {
            // On failure null is returned, not the partial list. Callers have to tell null apart
            // from an empty result.
            al = null;
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    public ArrayList getStopsForCustomerAndPlant(Transaction trans, long customerID, long plantID) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList stops = new ArrayList();
        try {
            String sqlStatement = "select S.STOP_ID, RC.ROUTECONTROL_ID, S.STOPNUMBER, RC.PACKINGSTATUS, S.ROUTESTOP_ID, S.STATUS"
                    + " from STOP S, ROUTECONTROL RC, ROUTE R "
                    + " where S.CUSTOMER_LINK_ID = ? AND S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID AND RC.ROUTE_ID = R.ROUTE_ID AND R.PLANT_ID = ? order by S.STATUS desc ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, plantID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Stop stop = new Stop(rs.getLong(1));
                stop.setRouteControl(new RouteControl(rs.getLong(2)));
                stop.setStopNumber(rs.getInt(3));
                stop.getRouteControl().setPackingstatus(rs.getInt(4));

                long routeStopID = rs.getLong(5);
                if (!rs.wasNull()) {
                    stop.setRouteStop(new RouteStop(routeStopID));
                } else {
                    stop.setRouteStop(null);
                }
                stop.setStatus(rs.getInt(6));
                stops.add(stop);
            }
            return stops;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // On failure null is returned, unlike the empty list returned when nothing matches.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public Stop getFirstStopForCostCenter(Transaction trans, long customerID, long costCenterID, long routeControlID) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select STOP.STOP_ID, STOP.ROUTESTOP_ID, STOP.STOPNUMBER "
                    + "FROM STOP, ROUTESTOP RS, DISTRIBUTIONPOINT DIP, DELIVERYPOINT DP "
                    + "WHERE STOP.CUSTOMER_LINK_ID = ? "
                    + "AND STOP.ROUTECONTROL_ID = ? "
                    + "AND       STOP.ROUTESTOP_ID = RS.ROUTESTOP_ID "
                    + "AND RS.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID "
                    + "AND       DIP.COSTCENTER_ID = ? "
                    + "AND DP.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID "
                    + "AND      ((STOP.STATUS = 0) or "
                    + "     (STOP.STATUS = 3)) "
                    + "ORDER BY DP.CODE, DIP.DISTRIBUTIONPOINTNUMBER\t";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, routeControlID);
            stmt.setLong(3, costCenterID);
            rs = stmt.executeQuery();
            // This is the first of three fallbacks. It looks for a stop whose route stop delivery
            // point belongs to the cost center, ordered by delivery point code and distribution
            // point number, so the first row is the one wanted.
            if (!rs.next()) {
                // The earlier statement is closed before it is reused. Only the last rs and stmt
                // get closed in finally.
                stmt.close();
                // The second attempt is a stop on a route stop that has no delivery point.
                sqlStatement = "select STOP.STOP_ID, STOP.ROUTESTOP_ID, STOP.STOPNUMBER "
                        + "from STOP, ROUTESTOP RS "
                        + "where STOP.CUSTOMER_LINK_ID = ? and "
                        + "STOP.ROUTECONTROL_ID = ? and "
                        + "STOP.ROUTESTOP_ID = RS.ROUTESTOP_ID AND "
                        + "nvl(RS.DELIVERYPOINT_ID, 0) = 0 AND "
                        + "((STOP.STATUS = 0) or "
                        + " (STOP.STATUS = 3)) ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, customerID);
                stmt.setLong(2, routeControlID);
                rs = stmt.executeQuery();
                if (!rs.next()) {
                    stmt.close();
                    // The last attempt is a stop with no route stop at all. If this also finds
                    // nothing, the result is null.
                    sqlStatement = "select STOP.STOP_ID, STOP.ROUTESTOP_ID, STOP.STOPNUMBER "
                            + "from STOP "
                            + "where STOP.CUSTOMER_LINK_ID = ? and "
                            + "STOP.ROUTECONTROL_ID = ? and "
                            + "nvl(STOP.ROUTESTOP_ID, 0) = 0 AND "
                            + "((STOP.STATUS = 0) or "
                            + " (STOP.STATUS = 3)) ";
                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, customerID);
                    stmt.setLong(2, routeControlID);
                    rs = stmt.executeQuery();
                    if (!rs.next()) {
                        return null;
                    }
                }
            }
            // Whichever query matched last, rs is already on its first row here.
            Stop stop = new Stop(rs.getLong(1));
            long routeStopID = rs.getLong(2);
            if (!rs.wasNull()) {
                stop.setRouteStop(new RouteStop(routeStopID));
            }
            stop.setStopNumber(rs.getInt(3));
            return stop;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    // Loads the stops for the ASCII order form without restricting them to given stop IDs.
    public ArrayList getStopsForASCIIOrderForm(Transaction trans, long routeControlID, long langaugeID, int sortOrder) throws ServerArchipelException {
        // A null id list means the stops are not restricted to given stop IDs.
        return getStopsForASCIIOrderForm(trans, routeControlID, langaugeID, sortOrder, null);
    }
}
