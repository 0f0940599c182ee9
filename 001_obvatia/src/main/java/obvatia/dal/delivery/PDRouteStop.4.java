package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.DeliverySchemesPerStop;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDDeliveryPointOpeningHour;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Data access for route stops.
 */
@Repository
public class PDRouteStop extends PDPOSequence<RouteStop> implements IPDRouteStop {

    private IPDRoute pdRoute;
    private IPDDeliverySchemesPerStop pdDeliverySchemesPerStop;
    private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    private IPDDeliveryPointOpeningHour pdDeliveryPointOpeningHour;
    private IPDStop pdStop;
    
    /**
     * Creates a stop for each given route control, based on the route stop.
     * An error stops the creation of the remaining stops and is only logged.
     */
    private void addStops(Transaction trans, RouteStop rs, ArrayList routeControls) {

        RouteControl rc = null;
        Stop stop = null;
        try {
            // Stops are created one per route control, inside the caller's transaction. If one
            // create fails, the loop ends and the stops already created stay in the transaction.
            for (Iterator it = routeControls.iterator(); it.hasNext();) {
                rc = (RouteControl) it.next();

                stop = new Stop();
                stop.setRouteControl(rc);
                stop.setRouteStop(rs);
                stop.setCustomer(rs.getCustomer());
                stop.setStopNumber(rs.getStopNumber());
                stop.setArrivalTime(null);
                stop.setDepartureTime(null);
                stop.setTravelMinutes(rs.getTravelMinutes());
                stop.setVisitMinutes(rs.getServiceMinutes());
                stop.setRouteListInstructions(rs.getRoutListInstructions());
                stop.setSystemUserID(trans.getSysUserID());
                stop.setTimestamp(new Timestamp(System.currentTimeMillis()));
                stop.setMoveToStop(null);
                // New stops start with status 0, with no arrival, departure or reason code, and
                // with the route stop's stop number and timing.
                stop.setStatus(0);
                stop.setDeliveryFee(rs.getDeliveryFee());
                stop.setReasonCode(null);
                stop.setContainerNumber(rs.getContainerNumber());
                stop.setSoilCountStartDate(null);
                stop.setInscanStartDate(null);
                stop.setDeliveryPoint(rs.getDeliveryPoint());
                stop.setContactPerson(rs.getContactPerson());
                stop.setStopType(rs.getStopType());
                stop.setDeliveryFee(rs.getDeliveryFee());

                pdStop.create(trans, stop);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }
    
    
    /**
     * <p>
     * This method checks if the given stop number is allowed or the date range
     * conflicts with other date ranges in the different routestop records. The
     * criteria, which will be used are the stopnumber and routeid and
     * customerid (if provided).</p>
     *
     * @param routeStop is the current found routestop.
     * @param dataActive is the stop's date active.
     * @param dateInactive is the stop's date inactive.
     * @param checkCustomer flag, if the customerID will be used at the
     * searching criteria.
     */
    @Override
    public boolean isAllowedStopNumber(Transaction trans, RouteStop routeStop, Date dataActive, Date dateInactive, boolean checkCustomer) throws ServerArchipelException {

        Connection con = trans.getConnection();

        PreparedStatement stmt = null;

        ResultSet rs = null;

        String sqlStatement = null;
        Date today = new Date(System.currentTimeMillis());

        try {

            sqlStatement = " select 1\n"
                          +" from routestop rs\n"
                          + " where rs.stopnumber = ? and rs.route_id = ? "
                          + (checkCustomer ? " and rs.customer_id =  ? " : "")
                          + " and rs.routestop_id  <> ?" 
                          + " and rs.dateinactive > ? "
                          + " and not ((rs.dateactive < ? and  rs.dateinactive <= ?) "
                          + " or (rs.dateactive >= ? and  rs.dateinactive > ?))";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            // Parameters are bound in the order the SQL text is built. The customer id is bound
            // only when checkCustomer added its placeholder; otherwise every later index shifts
            // down by one.
            stmt.setLong(idx++, routeStop.getStopNumber());
            stmt.setLong(idx++, routeStop.getRoute().getID());
            if (checkCustomer) {
                stmt.setLong(idx++, routeStop.getCustomer().getID());
            }
            // Excludes the route stop itself, so re-saving an existing stop does not conflict with
            // its own record.
            stmt.setLong(idx++, routeStop.getID());
	        // Rows whose date inactive is not after today are ignored, so only current or future
	        // route stops can block the stop number.
	        stmt.setDate(idx++, today);

            // The two pairs feed the "not (...)" clause: a row is excluded if it ends on or before
            // the new start, or starts on or after the new end. For example, an existing row from
            // Jan 1 to Feb 1 does not conflict with a new range from Feb 1 to Mar 1, because its
            // date inactive is not later than Feb 1.
            stmt.setDate(idx++, dataActive);
            stmt.setDate(idx++, dataActive);
            stmt.setDate(idx++, dateInactive);
            stmt.setDate(idx++, dateInactive);

            rs = stmt.executeQuery();

            // Any matching row means another stop already uses this number in an overlapping
            // period.
            if (rs.next()) {
                return false;
            } else {
                return true;
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            // On any error the stop number is treated as allowed, so a failing query never blocks
            // a save.
            return true; //In case of error return default true.
        } finally {
            DbUtils.close(stmt);
            DbUtils.close(rs);
        }
    }

    /**
     * Stores the delivery point opening hours of the route stop according to
     * their db flag.
     */
    @Override
    protected void actionsAfterStore(Transaction trans, RouteStop po) throws ServerArchipelException {

        RouteStop rs = po;
        if (rs.getDPOpenHours() != null) {
            // The flag decides the action: 'U' updates, 'I' inserts, 'D' deletes. Any other flag
            // leaves the opening hours untouched.
            if (rs.getDPOpenHours().getDbFlag() == 'U') {
                try {
                    pdDeliveryPointOpeningHour.storeInfo(trans, rs.getDPOpenHours());
                } catch (NoDataFoundException ex) {
                    try {
                        pdDeliveryPointOpeningHour.create(trans, rs.getDPOpenHours());
                    } catch (ServerArchipelException e) {
                        ExceptionHandlerServer.handle(e);
                    }
                } catch (ServerArchipelException se) {
                    ExceptionHandlerServer.handle(se);
                }
            } else if (rs.getDPOpenHours().getDbFlag() == 'I') {
                try {
                    pdDeliveryPointOpeningHour.create(trans, rs.getDPOpenHours());
                } catch (UniqueConstrainedException ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
                } catch (ServerArchipelException se) {
                    ExceptionHandlerServer.handle(se);
                }
            } else if (rs.getDPOpenHours().getDbFlag() == 'D') {
                try {
                    pdDeliveryPointOpeningHour.remove(trans, rs.getDPOpenHours());
                } catch (NoDataFoundException ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
                } catch (ServerArchipelException se) {
                    ExceptionHandlerServer.handle(se);
                }
            }
        }
    }

    /**
     * Creates a delivery scheme per stop for each customer delivery scheme
     * on the driving day of the route stop's route.
     */
    private void createDeliverySchemesPerStop(Transaction trans, RouteStop rs) throws ServerArchipelException {

        DeliverySchemesPerStop dsp = new DeliverySchemesPerStop();
        // The route is loaded first so that its driving day is available for the filter below.
        pdRoute.load(trans, rs.getRoute());

        dsp.setRouteStop(rs);
        dsp.setCustomer(rs.getCustomer().getID());
        dsp.setDay(rs.getRoute().getDrivingDay());
        ArrayList custDelivSchemes = pdCustomerDeliveryScheme.loadAll(trans, dsp.getCustomer());
        // The same DeliverySchemesPerStop object is reused for each create, with only its delivery
        // scheme changed. Customer schemes for other days are skipped.
        for (Iterator it = custDelivSchemes.iterator(); it.hasNext();) {
            CustomerDeliveryScheme cds = (CustomerDeliveryScheme) it.next();
            if (cds.getDay().getID() == dsp.getDay().getID()) {
                dsp.setDeliveryscheme(cds);
                pdDeliverySchemesPerStop.create(trans, dsp);
            }
        }
    }

    /**
     * Returns the id of the route stop's route as parent id.
     */
    protected long getParentID(PersistentObject po) {
        // The parent id used for sequence numbering is the route id, so stop numbers are counted
        // per route.
        RouteStop routeStop = (RouteStop) po;
        return routeStop.getRoute().getID();
    }

    /**
     * Method getMaxSequenceNumber: Return a value of the Sequence-Attribute.
     * Errors are swallowed and the value read so far is returned.
     */
    public int getMaxSequenceNumber(Transaction trans, PersistentObject po) throws ServerArchipelException {
        RouteStop routeStop = (RouteStop) po;

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int seqNo = 0;

        try {
            // The route id is concatenated into the SQL text, not bound as a parameter.
            String sqlStatement = "select max(STOPNUMBER) from " + "ROUTESTOP where ROUTE_ID = " 
                                  + ((RouteStop) po).getRoute().getID();
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();

            if (!rs.next()) {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
            // For a route with no stops, max() returns SQL NULL, which getInt reads as 0, so
            // numbering starts from 0.
            seqNo = rs.getInt(1);

            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
        } catch (Exception e) {
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
            }
        }
        return seqNo;
    }

    /**
     * See description of getRouteStopForCustomerForDate() in IPDRouteStop
     */
    @Override
    public RouteStop getRouteStopForCustomerForDate(Transaction trans, long customerID, Date date, long deliveryPointID, long processBuID) throws ServerArchipelException {

        Connection con = trans.getConnection();

        PreparedStatement stmt = null;

        ResultSet rs = null;

        try {
            String sqlStatement = "select ROUTESTOP_ID, EMPLOYEE.EMPLOYEENUMBER, TRUCK.CODE from ROUTESTOP, DAY,   ROUTE left outer join EMPLOYEE on ROUTE.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID and ROUTE.PLANT_ID = EMPLOYEE.PLANT_ID   "
                    + " left outer join TRUCK on ROUTE.TRUCK_ID = TRUCK.TRUCK_ID and ROUTE.PLANT_ID = TRUCK.PLANT_ID"
                    + " where ROUTESTOP.ROUTE_ID = ROUTE.ROUTE_ID"
                    + " and ROUTE.DRIVINGDAY_ID = DAY.DAY_ID"
                    + " and DAY.DAYNUMBER = ?"
                    + " and ROUTESTOP.CUSTOMER_ID = ?"
                    + " AND TRUNC(ROUTESTOP.DATEACTIVE) <= ?" + " AND "
                    + " TRUNC(ROUTESTOP.DATEINACTIVE) > ? ";
                    // -1: no delivery point filter, -2: route stops without delivery point
                    if (deliveryPointID != -1L) {
                        // Only ids of 0 or more add a placeholder; -2 adds a literal clause with
                        // no parameter. Any other negative value except -1 adds no delivery point
                        // clause but still gets the plant filter below.
                        if (deliveryPointID >= 0) {
                            sqlStatement += " and ROUTESTOP.DELIVERYPOINT_ID = ? ";
                        } else if (deliveryPointID == -2L) {
                            sqlStatement = sqlStatement + " and nvl(ROUTESTOP.DELIVERYPOINT_ID, 0) = 0 ";
                        }
                    }
                    // The plant filter is added for every value except -1, so processBuID is used
                    // only in that case.
                    if (deliveryPointID != -1L) {
                        sqlStatement += " and route.plant_id = ( select bup.plant_id " + " from businessunit bup" + " where bup.businessunit_id = ? )  ";
                    }

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            stmt.setInt(idx++, ABSUtil.getABSDayOfWeek(date));
            stmt.setLong(idx++, customerID);
            stmt.setDate(idx++, date);
            stmt.setDate(idx++, date);
            // This must match the condition at the top: a placeholder exists only for ids of 0 or
            // more.
            if (deliveryPointID >= 0) {
                stmt.setLong(idx++, deliveryPointID);
            }

            if (deliveryPointID != -1L) {
                stmt.setLong(idx++, processBuID);
            }

            rs = stmt.executeQuery();

            // Only the first matching row is used; if several route stops match, which one is
            // returned depends on the database row order.
            if (!rs.next()) {
                return null;

            }
            // The full route stop is loaded first. The driver number and truck code from the joins
            // are then copied onto it, but only if the loaded route has a driver or truck object.
            RouteStop routeStop = new RouteStop(rs.getLong(1));
            load(trans, routeStop);

            if (routeStop.getRoute() != null && routeStop.getRoute().getDriver() != null) {
                routeStop.getRoute().getDriver().setEmployeeNumber(rs.getLong(2));
            }
            if (routeStop.getRoute() != null && routeStop.getRoute().getTruck() != null) {
                routeStop.getRoute().getTruck().setCode(rs.getString(3));
            }

            return routeStop;

        } catch (Exception ex) {
            // Errors are passed to the handler, and the method returns null just as it does when
            // no row is found.
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * Returns the first routeStop found for the customer.
     *
     * @param trans transaction
     * @param customerID customerID for which the route stop is requested
     * @param statdate if not null, only route stops active on this date
     * @return routeStop
     */
    public RouteStop getFirstRouteStopForCustomer(Transaction trans, long customerID, Date statdate) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            // The tenth column is a constant placeholder and is never read, so the column indexes
            // used below skip 10.
            String sqlStatement = "select r.routestop_id, r.route_id, r.stopnumber, r.customer_id, r.contactperson_id," + " r.deliverypoint_id, r.systemuser_id, r.soiltickets, r.timestamp, ' ', r.returnroute_id," + " t.drivingday_id, t.routenumber, r.STOPTYPE from routestop r, route t " + " where r.customer_id = ?" + " and r.route_id = t.route_id ";
            // With no date given, stops are returned whatever their active period. There is no
            // ORDER BY, so "first" means the first row the database returns.
            if (statdate != null) {
                sqlStatement = sqlStatement + "and r.dateactive<=? and r.dateinactive>? ";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);

            if (statdate != null) {
                // The date placeholders exist only when statdate is set, so they take indexes 2
                // and 3.
                stmt.setDate(2, statdate);
                stmt.setDate(3, statdate);
            }

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            RouteStop routeStop = new RouteStop(rs.getLong(1));
            Route route = new Route(rs.getLong(2));
            routeStop.setRoute(route);
            routeStop.setStopNumber(rs.getInt(3));
            // Null id columns are read by getLong as 0, so the related objects are created with id
            // 0 instead of being left null.
            routeStop.setCustomer(new Customer(rs.getLong(4)));
            routeStop.setContactPerson(new ContactPerson(rs.getLong(5)));
            routeStop.setDeliveryPoint(new DeliveryPoint(rs.getLong(6)));
            routeStop.setSystemUserID(rs.getLong(7));
            routeStop.setSoilTickets(rs.getInt(8));
            routeStop.setTimestamp(rs.getTimestamp(9));
            routeStop.setReturnRoute(new Route(rs.getLong(11)));
            route.setDrivingDay(new Day(rs.getLong(12)));
            route.setRouteNumber(rs.getInt(13));
            routeStop.setStopType(rs.getInt(14));
            return routeStop;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }
}
