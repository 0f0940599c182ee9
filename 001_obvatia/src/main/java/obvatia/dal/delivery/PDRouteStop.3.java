package obvatia.dal.delivery;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDay;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDDeliveryPointOpeningHour;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteStop extends PDPOSequence<RouteStop> implements
        IPDRouteStop {
    
    private IPDCustomer pdCustomer;
    private IPDDeliveryPoint pdDeliveryPoint;
    private IPDContactPerson pdContactPerson;
    private IPDRoute pdRoute;
    private IPDDay pdDay;
    private IPDDeliverySchemesPerStop pdDeliverySchemesPerStop;
    private IPDDeliveryPointOpeningHour pdDeliveryPointOpeningHour;
    private IPDSortBatchDefinition pdSortBatchDefinition;
    
    @Override
    public void load(Transaction trans, RouteStop obj)
            throws ServerArchipelException {
        try {
            // A cache failure is only logged and the load falls through to the database. A cache
            // hit copies the cached values into obj and skips the query and every dependent load
            // below.
            if (trans.isCaching()) {
                if (trans.getCacheManager().getCache(5)
                        .isCached(obj)) {
                    trans.getCacheManager()
                            .getCache(5)
                            .copyValues(obj, obj.getID());
                    return;
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.addToLogOnly(ex.toString());
        }
        RouteStop rs = (RouteStop) obj;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rst = null;
        try {
            stmt = con.prepareStatement(LOAD);
            stmt.setLong(1, rs.getID());
            rst = stmt.executeQuery();
            if (rst.next()) {
                rs.setRoute(new Route(rst.getLong(2)));
                rs.setStopNumber(rst.getInt(3));
                long customerID = rst.getLong(4);
                Customer customer = this.pdCustomer.getCustomerMinimalInfo(
                        trans, customerID);
                rs.setCustomer(customer);
                // A stored 0 is treated the same as a missing contact person. The same applies to
                // the delivery point in column 6 and the sort batch definition in column 15.
                if (rst.getLong(5) != 0) {
                    rs.setContactPerson(new ContactPerson(rst.getLong(5)));
                } else {
                    rs.setContactPerson(null);
                }
                if (rst.getLong(6) != 0) {
                    rs.setDeliveryPoint(new DeliveryPoint(rst.getLong(6)));
                } else {
                    rs.setDeliveryPoint(null);
                }
                rs.setSoilTickets(rst.getInt(7));
                // Column 8 is read as a character stream twice: once for the null test and again
                // for the empty test. A blank string counts as having no instructions.
                if (getStrFromReader(rst.getCharacterStream(8)) == null) {
                    rs.sethasRoutListInstructions(false);
                } else {
                    rs.sethasRoutListInstructions(!getStrFromReader(
                            rst.getCharacterStream(8)).equals(""));
                }
                rs.setReturnRoute(new Route(rst.getLong(9)));
                rs.setSystemUserID(rst.getLong(10));
                rs.setTimestamp(rst.getTimestamp(11));
                rs.setStopType(rst.getInt(12));
                rs.setTravelMinutes(rst.getInt(13));
                rs.setServiceMinutes(rst.getInt(14));
                if (rst.getLong(15) != 0) {
                    SortBatchDefinition s = new SortBatchDefinition(
                            rst.getLong(15));
                    this.pdSortBatchDefinition.load(trans, s);
                    rs.setSpecificSortBatchDefinition(s);
                }
                
                rs.setExpectedSortPercentage(rst.getInt(16));
                
                if (rs.getDeliveryPoint() != null) {
                    this.pdDeliveryPoint.loadInfo(trans,
                            (DeliveryPoint) rs.getDeliveryPoint());
                }
                if (rs.getContactPerson() != null) {
                    this.pdContactPerson.loadInfo(trans,
                            (ContactPerson) rs.getContactPerson());
                }
                this.pdRoute.loadInfo(trans, rs.getRoute());
                this.pdRoute.loadInfo(trans, rs.getReturnRoute());
                this.pdDay.loadInfo(trans, rs.getRoute().getDrivingDay());
                this.pdDay.loadInfo(trans, rs.getReturnRoute().getDrivingDay());
                if (rs.getDeliveryPoint() != null) {
                    ArrayList ophL = rs.getDeliveryPoint()
                            .getOpeningHours();
                    if ((ophL != null) && (ophL.size() > 0)) {
                        // Only the first opening hour whose day matches the route's driving day is
                        // kept. It is flagged 'U' so that actionsAfterCreate stores it back
                        // through storeAll as an update.
                        for (int i = 0; i < ophL.size(); i++) {
                            if (((DeliveryPointOpeningHour) ophL.get(i))
                                    .getDay().getID() == rs.getRoute()
                                    .getDrivingDay().getID()) {
                                DeliveryPointOpeningHour dpoh = (DeliveryPointOpeningHour) ophL
                                        .get(i);
                                dpoh.setDbFlag('U');
                                rs.setDPOpenHours(dpoh);
                                break;
                            }
                        }
                    }
                }
                
                rs.setMaxFreqDeliveryScheme(this.pdDeliverySchemesPerStop
                        .getMaxFreqDeliverySchemePerStopForDay(trans, rs
                                .getCustomer().getID(), (int) rs.getRoute()
                                .getDrivingDay().getID(), rs.getID()));
                rs.setContainerNumber(rst.getString(17));
                rs.setDeliveryFee(rst.getInt(18));
                rs.setInstructionsStartDate(rst.getDate(19));
                rs.setInstructionsEndDate(rst.getDate(20));
                
                Date currentDate = new Date(System.currentTimeMillis());
                // Both instruction dates must be non-null here, or this line throws
                // NullPointerException. When today falls outside the start/end window, the flag is
                // cleared even if the text column is non-empty.
                if ((rs.getInstructionsStartDate().after(currentDate)) || (rs.getInstructionsEndDate().before(currentDate))) {
                    rs.sethasRoutListInstructions(false);
                }
                
                rs.setActiveDate(rst.getDate(21));
                rs.setInactiveDate(rst.getDate(22));
                
                // getLong returns 0 for SQL NULL, so wasNull is what tells "no moved stop" apart
                // from an ID of 0. The loaded moved stop carries only its ID.
                long movedRouteStopID = rst.getLong(23);
                if (rst.wasNull()) {
                    rs.setMovedRouteStop(null);
                } else {
                    RouteStop movedRouteStop = new RouteStop();
                    movedRouteStop.setID(movedRouteStopID);
                    rs.setMovedRouteStop(movedRouteStop);
                }
            } else {
                // No row for the ID raises NO_DATA_FOUND. The handler decides what the caller
                // sees.
                throw new SQLException("", "",
                        ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(stmt);
                if (rst != null) {
                    rst.close();
                }
                rst = null;
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        
        // This runs after the finally block even when the query failed and handle() returned, so a
        // partly filled obj can reach the cache.
        try {
            if (trans.isCaching()) {
                trans.getCacheManager()
                        .getCache(5)
                        .addToCache(obj);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.addToLogOnly(ex.toString());
        }
        
    }
    
    @Override
    protected long create(PreparedStatement stmt, long parentID,
            RouteStop po, long sysUserID) throws SQLException {
        // The parent ID always overrides the route already set on po.
        po.setRoute(new Route(parentID));
        try {
            return create(stmt.getConnection(), stmt, po, sysUserID);
        } catch (SQLException sqle) {
            throw sqle;
        } catch (Exception e) {
            // Any exception other than SQLException is turned into -1 instead of being rethrown,
            // so callers must treat -1 as a failed insert.
            return -1;
        }
        
    }
    
    @Override
    public long create(Connection conn, PreparedStatement stmt, RouteStop obj,
            long sysUserID) throws Exception {
        RouteStop rs = (RouteStop) obj;
        
        long id = 0;
        // The ID is drawn from the ROUTESTOP sequence before any parameter is bound. It is written
        // into obj as well, so the caller sees it even if execute then fails.
        id = getTableNextID(conn, "ROUTESTOP");
        stmt.setLong(1, id);
        obj.setID(id);
        stmt.setLong(1, rs.getID());
        stmt.setLong(2, rs.getRoute().getID());
        stmt.setInt(3, rs.getStopNumber());
        stmt.setLong(4, rs.getCustomer().getID());
        if (rs.getContactPerson() == null) {
            stmt.setNull(5, Types.NUMERIC);
        } else {
            stmt.setLong(5, rs.getContactPerson().getID());
        }
        if (rs.getDeliveryPoint() == null) {
            stmt.setNull(6, Types.NUMERIC);
        } else {
            stmt.setLong(6, rs.getDeliveryPoint().getID());
        }
        stmt.setInt(7, rs.getSoilTickets());
        // The CLOB length passed is the string's char count, which matches what the StringReader
        // delivers.
        if (rs.getRoutListInstructions() != null) {
            stmt.setCharacterStream(8, new StringReader(rs
                    .getRoutListInstructions()), rs.getRoutListInstructions()
                    .length());
        } else {
            stmt.setNull(8, Types.CLOB);
        }
        stmt.setLong(9, rs.getReturnRoute().getID());
        stmt.setLong(10, sysUserID);
        // The row timestamp is always the server's current time, never the object's own timestamp.
        stmt.setTimestamp(11, new Timestamp(System.currentTimeMillis()));
        stmt.setInt(12, rs.getStopType());
        stmt.setInt(13, rs.getTravelMinutes());
        stmt.setInt(14, rs.getServiceMinutes());
        if (rs.getSpecificSortBatchDefinition() == null) {
            stmt.setNull(15, Types.NUMERIC);
        } else {
            stmt.setLong(15, rs.getSpecificSortBatchDefinition().getID());
        }
        stmt.setInt(16, rs.getExpectedSortPercentage());
        stmt.setString(17, rs.getContainerNumber());
        stmt.setInt(18, rs.getDeliveryFee());
        stmt.setDate(19, rs.getInstructionsStartDate());
        // A null end date is stored as the application maximum date, so an open-ended stop has an
        // upper bound for date range comparisons. The inactive date in column 22 follows the same
        // rule.
        if (rs.getInstructionsEndDate() == null) {
            stmt.setDate(20, ABSUtil.getABSMaxDate());
        } else {
            stmt.setDate(20, rs.getInstructionsEndDate());
        }
        // A null active date defaults to today's date at the moment of insert.
        if (rs.getActiveDate() == null) {
            stmt.setDate(21, new Date(Calendar.getInstance().getTime().getTime()));
        } else {
            stmt.setDate(21, rs.getActiveDate());
        }
        if (rs.getInactiveDate() == null) {
            stmt.setDate(22, ABSUtil.getABSMaxDate());
        } else {
            stmt.setDate(22, rs.getInactiveDate());
        }
        stmt.execute();
        return id;
    }

    @Override
    protected void actionsAfterCreate(Transaction trans, RouteStop po)
            throws ServerArchipelException {
        RouteStop rs = po;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rst = null;
        RouteControl rc = null;

        try {
            DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures();

            // This selects route controls for the stop's route whose packing status is below 3 and
            // whose driving date is on or after the stop's active date. Each one is kept only if
            // the customer is visited on that date. The active date must be a java.sql.Date, or
            // this cast throws.
            stmt = con
                    .prepareStatement("select rc.routecontrol_id, rc.drivingdate \n"
                            + "  from routecontrol rc\n"
                            + " where rc.route_id = ?\n"
                            + "   and rc.packingstatus < 3\n"
                            + "   and rc.drivingdate >= ?");
            stmt.setLong(1, rs.getRoute().getID());

            stmt.setDate(2, (Date) rs.getActiveDate());

            ArrayList routeControls = new ArrayList();
            rst = stmt.executeQuery();
            while (rst.next()) {
                rc = new RouteControl(rst.getLong(1));
                rc.setDrivingDate(rst.getDate(2));
                if (deliverySchemeProcedures.isCustomerVisited(trans,
                        rc.getDrivingDate(), rs.getCustomer().getID(), true)) {
                    routeControls.add(rc);
                }
            }

            // Errors while finding or adding stops are only logged. The delivery scheme and
            // opening hour steps below still run.
            addStops(trans, rs, routeControls);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        } finally {
            try {
                DbUtils.close(stmt);
                if (rst != null) {
                    rst.close();
                }
                rst = null;
            } catch (SQLException sqlEx) {
                ExceptionHandlerServer.handleWithLogOnly(sqlEx, "");
            }
        }

        // This runs whether or not stop creation above succeeded.
        createDeliverySchemesPerStop(trans, rs);

        if (rs.getDPOpenHours() != null) {
            ArrayList hours = new ArrayList();
            hours.add(rs.getDPOpenHours());
            try {
                if (rs.getDeliveryPoint() != null) {
                    this.pdDeliveryPointOpeningHour.storeAll(trans, rs
                            .getDeliveryPoint().getID(), hours);
                }
            } catch (RecordChangedException rec) {
                ExceptionHandlerServer.handleWithLogOnly(rec, "");
            }
        }
    }

    /**
     * Only the first matching row is used, because of the break, and the order is not fixed.
     * Returns null when nothing matches or on any error. The date is compared with the truncated
     * active date, so only its day counts.
     */
    public RouteStop getMovedRouteStopForInscan(Transaction trans,
            long customerID, Date date) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        RouteStop routeStop = null;
        try {
            stmt = con.prepareStatement("select RS.ROUTESTOP_ID,\n"
                    + "       R.ROUTE_ID,\n" + "       R.ROUTENUMBER,\n"
                    + "       R.DESCRIPTION,\n" + "       R.DRIVINGDAY_ID,\n"
                    + "       RETR.ROUTE_ID,\n" + "       RETR.ROUTENUMBER,\n"
                    + "       RETR.DESCRIPTION,\n"
                    + "       RETR.DRIVINGDAY_ID,    \n"
                    + "       RS.STOPTYPE\n" + "  from  ROUTESTOP RS, ROUTE R, ROUTE RETR\n"
                    + " where RS.CUSTOMER_ID = ? \n"
                    + "   and RS.ROUTE_ID = R.ROUTE_ID\n"
                    + "   and R.ROUTE_ID = RETR.ROUTE_ID\n"
                    + "   and trunc(RS.Dateactive) = ? ");

            stmt.setLong(1, customerID);
            stmt.setDate(2, date);
            // The index is not reset per row. That is only correct because the loop stops after
            // the first row.
            int index = 1;
            rs = (ResultSet) stmt.executeQuery();
            while (rs.next()) {
                routeStop = new RouteStop(rs.getLong(index++));
                routeStop.setRoute(new Route(rs.getLong(index++)));
                routeStop.getRoute().setRouteNumber(rs.getInt(index++));
                routeStop.getRoute().setDescription(rs.getString(index++));
                routeStop.getRoute().setDrivingDay(
                        new Day(rs.getLong(index++)));
                routeStop.setReturnRoute(new Route(rs.getLong(index++)));
                routeStop.getReturnRoute().setRouteNumber(rs.getInt(index++));
                routeStop.getReturnRoute().setDescription(rs.getString(index++));
                routeStop.getReturnRoute().setDrivingDay(new Day(rs.getLong(index++)));
                routeStop.setStopType(rs.getInt(index++));
                break;
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            return null;
        } finally {
            DbUtils.close(stmt);
            DbUtils.close(rs);
        }

        return routeStop;
    }

    /**
     * Adds stops for route controls whose driving day falls in the half-open range from
     * previousDate up to but not including actualDate, with packing status below 3, again filtered
     * by customer visits.
     */
    public void addRouteStops(Transaction trans, RouteStop rs,
            Date previousDate, Date actualDate) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rst = null;
        RouteControl rc = null;
        Stop stop = null;
        try {
            DeliverySchemeProcedures deliverySchemeProcedures = null;
            try {
                deliverySchemeProcedures = new DeliverySchemeProcedures();
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "Error");
            }

            stmt = con
                    .prepareStatement("select rc.routecontrol_id, rc.drivingdate\n"
                            + "  from routecontrol rc\n"
                            + " where rc.route_id = ?\n"
                            + "   and rc.packingstatus < 3\n"
                            + "   and trunc(rc.drivingdate) >= ? and trunc(rc.drivingdate) < ?");

            stmt.setLong(1, rs.getRoute().getID());

            stmt.setDate(2, previousDate);
            stmt.setDate(3, actualDate);

            ArrayList routeControls = new ArrayList();
            rst = stmt.executeQuery();
            while (rst.next()) {
                rc = new RouteControl(rst.getLong(1));
                rc.setDrivingDate(rst.getDate(2));
                if (deliverySchemeProcedures.isCustomerVisited(trans,
                        rc.getDrivingDate(), rs.getCustomer().getID(), true)) {
                    routeControls.add(rc);
                }
            }

            addStops(trans, rs, routeControls);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        } finally {
            try {
                DbUtils.close(stmt);
                if (rst != null) {
                    rst.close();
                }
                rst = null;
            } catch (SQLException sqlEx) {
                ExceptionHandlerServer.handleWithLogOnly(sqlEx, "");
            }
        }
    }
    
    /**
     * This method returns all Customer Stops, where this RouteStop must be removed
     * @param trans is Database Transactionobject
     * @param rs is routeStop object
     * @return ArrayList with objects of type Stop
     * @throws ServerArchipelException is thrown, if something goes wrong in
     * server program
     */
    public ArrayList getStopsToBeCancelled (Transaction trans, RouteStop rs) throws ServerArchipelException {
        // The bundle is loaded but its result is not used.
        ABSResourceBundle.getBundle("RouteStatusControl_Res");
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rst = null;
        ArrayList stops = new ArrayList();
        String sqlStatement = null;
        try {  
          sqlStatement = "select s.stop_id\n" +
                         "  from stop s, routecontrol rc\n" +
                         " where s.routecontrol_id = rc.routecontrol_id\n" +
                         "   and s.routestop_id = ?\n" +
                         "   and rc.route_id = ?\n" +
                         "   and rc.packingstatus < 3";
          // With an active date set, this finds stops before that date. Without one, it finds
          // stops on or after the inactive date. If both dates are null, a null is bound and the
          // query returns no rows.
          if (rs.getActiveDate()!=null) {
            sqlStatement = sqlStatement + "   and rc.drivingdate < ?";
          } else {
            sqlStatement = sqlStatement + "   and rc.drivingdate >= ?";
          }
          stmt = con.prepareStatement(sqlStatement);
          stmt.setLong(1, rs.getID());
          stmt.setLong(2, rs.getRoute().getID());
          if (rs.getActiveDate()!=null) {
            stmt.setDate(3, rs.getActiveDate());
          } else {
            stmt.setDate(3, rs.getInactiveDate());
          }
          stops = new ArrayList();
          // The loop body is empty. Each row's stop_id is added as a new Stop by the update
          // clause.
          for(rst = stmt.executeQuery(); rst.next(); stops.add(new Stop(rst.getLong(1)))) {
            ;
          }
        } catch (Exception ex) {
          ExceptionHandlerServer.handleWithLogOnly(ex, "");
          // Returns null on error, which is different from an empty list meaning there is nothing
          // to cancel.
          return null;
        } finally {
          try {
            DbUtils.close(stmt);
            if (rst != null) {
              rst.close();
            }
            rst = null;
          } catch (SQLException sqlEx) {
            ExceptionHandlerServer.handleWithLogOnly(sqlEx, "");
          }
        }
        return stops;
    } 
}
