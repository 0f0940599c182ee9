package obvatia.dal.delivery;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

/**
 * Repository that reads route stops for a route control or a route. It works within the caller's
 * transaction and uses its connection without closing it.
 */
@Repository
public class PDRouteStop extends PDPOSequence<RouteStop> implements IPDRouteStop {

    /**
     * Provides the customer column list used in the selects and reads those columns into Customer
     * objects. Its column count determines where any later columns would start.
     */
    private IPDCustomer pdCustomer;

    /**
     * Collects the stops to deliver for a route control on its driving date, restricted to active
     * customers with activities in the session's current business unit. Fixed stops that have no
     * stop yet are included when unprocessed delivery variations fall on or before the driving
     * date. The result is sorted by RouteStopComparator in the direction given by sortAsc.
     */
    @Override
    public ArrayList<RouteStop> getRouteStopsAtCustomersToDeliver(Transaction trans, RouteControl routeControl, boolean sortAsc) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<RouteStop> routeStopNotMovedIn = new ArrayList<RouteStop>();
        HashMap rsHash = new HashMap();
        try {
            String sqlStatement = new StringBuilder()
                    .append("select ROUTESTOP.ROUTESTOP_ID, STOP.STOPNUMBER, ROUTESTOP.DELIVERYPOINT_ID, STOP.CUSTOMER_LINK_ID, ROUTESTOP.STOPTYPE, ROUTESTOP.DELIVERYPOINT_ID, STOP.STOP_ID, STOP.STATUS, ")
                    .append(pdCustomer.getTableFields(false))
                    .append(" from STOP, ROUTESTOP, CUSTOMER C ")
                    .append(" where STOP.ROUTECONTROL_ID = ? and ")
                    .append("STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID and ")
                    .append("STOP.CUSTOMER_LINK_ID = C.CUSTOMER_ID and ")
                    .append("C.ACTIVE = 'Y' and ")
                    .append("exists (select CUSTOMERACTIVITIES.CUSTOMER_ID from CUSTOMERACTIVITIES ")
                    .append("where CUSTOMERACTIVITIES.CUSTOMER_ID = STOP.CUSTOMER_LINK_ID and ")
                    .append("CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?) and ")
                    .append("exists (select CUSTOMERDELIVERYDAY.CUSTOMER_ID from CUSTOMERDELIVERYDAY ")
                    .append("where CUSTOMERDELIVERYDAY.CUSTOMER_ID = STOP.CUSTOMER_LINK_ID and ")
                    .append("CUSTOMERDELIVERYDAY.DAY_ID = ? and ")
                    .append("CUSTOMERDELIVERYDAY.DELIVERYTYPE != 'P') ")
                    .append("union all ")
                    .append("select ROUTESTOP.ROUTESTOP_ID, ROUTESTOP.STOPNUMBER, ROUTESTOP.DELIVERYPOINT_ID, ")
                    .append("ROUTESTOP.CUSTOMER_ID, ")
                    .append(" ROUTESTOP.STOPTYPE, ROUTESTOP.DELIVERYPOINT_ID,  ")
                    .append("-1, ")
                    .append("-1 , ")
                    .append(pdCustomer.getTableFields(false))
                    .append(" from ROUTESTOP, ROUTECONTROL, CUSTOMER C")
                    .append(" where ROUTECONTROL.ROUTECONTROL_id = ? and ")
                    .append("ROUTESTOP.ROUTE_ID = ROUTECONTROL.ROUTE_ID AND ")
                    .append("ROUTESTOP.STOPTYPE = ? AND ")
                    .append("ROUTESTOP.CUSTOMER_ID = C.CUSTOMER_ID AND ")
                    .append("C.ACTIVE = 'Y' and ")
                    .append("exists (select CA.CUSTOMER_ID from CUSTOMERACTIVITIES CA ")
                    .append(" where CA.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID and ")
                    .append("CA.PROCESSBUSINESSUNIT_ID = ?) and ")
                    .append("NOT EXISTS (SELECT STOP.STOP_ID FROM STOP  ")
                    .append("WHERE STOP.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID AND ")
                    .append("STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID) and ")
                    .append("EXISTS (SELECT DELIVERYVARIATIONS.DELIVERYVARIATIONS_ID FROM DELIVERYVARIATIONS, DISTRIBUTIONPOINT, DEPARTMENT ")
                    .append("WHERE DEPARTMENT.CUSTOMER_ID = C.CUSTOMER_ID AND ")
                    .append("DEPARTMENT.DEPARTMENT_ID = DISTRIBUTIONPOINT.DEPARTMENT_ID AND ")
                    .append("DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID = DELIVERYVARIATIONS.DISTRIBUTIONPOINT_ID AND ")
                    .append("DELIVERYVARIATIONS.PROCESSED = 'N' AND ")
                    .append("DELIVERYVARIATIONS.DELIVERYDATE <= ROUTECONTROL.DRIVINGDATE) ")
                    .append("union all ")
                    .append("select ROUTESTOP.ROUTESTOP_ID, STOP.STOPNUMBER, ROUTESTOP.DELIVERYPOINT_ID,    ")
                    .append("STOP.CUSTOMER_LINK_ID,")
                    .append("ROUTESTOP.STOPTYPE, ROUTESTOP.DELIVERYPOINT_ID,     ")
                    .append("STOP.STOP_ID, ")
                    .append("STOP.STATUS , ")
                    .append(pdCustomer.getTableFields(false))
                    .append(" from STOP, ROUTESTOP, CUSTOMER  C ")
                    .append(" where STOP.ROUTECONTROL_ID = ? and     ")
                    .append("STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID and     ")
                    .append("STOP.CUSTOMER_LINK_ID = C.CUSTOMER_ID and  ")
                    .append("STOP.STATUS = ? and   ")
                    .append("C.ACTIVE = 'Y' and  ")
                    .append("exists (select CUSTOMERACTIVITIES.CUSTOMER_ID from CUSTOMERACTIVITIES     ")
                    .append(" where CUSTOMERACTIVITIES.CUSTOMER_ID = STOP.CUSTOMER_LINK_ID and     ")
                    .append("CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?) and     ")
                    .append("not exists (select CUSTOMERDELIVERYDAY.CUSTOMER_ID from CUSTOMERDELIVERYDAY      ")
                    .append(" where CUSTOMERDELIVERYDAY.CUSTOMER_ID = STOP.CUSTOMER_LINK_ID and     ")
                    .append("CUSTOMERDELIVERYDAY.DAY_ID = ? and     ")
                    .append("CUSTOMERDELIVERYDAY.DELIVERYTYPE != 'P') ")
                    .append("union all ")
                    .append("select distinct -1, STOP.STOPNUMBER, null, STOP.Customer_Link_Id, ")
                    .append("1 , null, STOP.STOP_ID,")
                    .append("STOP.STATUS,  ")
                    .append(pdCustomer.getTableFields(false))
                    .append(" from STOP, ROUTECONTROL, CUSTOMER C ")
                    .append(" where ROUTECONTROL.ROUTECONTROL_id = ? ")
                    .append("and ROUTECONTROL.Routecontrol_Id = STOP.Routecontrol_Id ")
                    .append("and Stop.status in (?,?) ")
                    .append("and nvl(stop.routestop_id, 0) = 0 ")
                    .append("AND STOP.Customer_Link_Id = C.CUSTOMER_ID ")
                    .append("AND C.ACTIVE = 'Y'  ")
                    .append("and exists ")
                    .append("(select CUSTOMERACTIVITIES.CUSTOMER_ID ")
                    .append("from CUSTOMERACTIVITIES ")
                    .append("where CUSTOMERACTIVITIES.CUSTOMER_ID = STOP.Customer_Link_Id ")
                    .append("and CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?) ")
                    .append("and NOT EXISTS ")
                    .append("(SELECT st.stop_id ")
                    .append("FROM STOP st ")
                    .append("WHERE st.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID ")
                    .append("AND st.customer_link_id = stop.customer_link_id ")
                    .append("and st.routestop_id is not null) ")
                    .append("and EXISTS ")
                    .append("(SELECT DELIVERYVARIATIONS.DELIVERYVARIATIONS_ID ")
                    .append("FROM DELIVERYVARIATIONS, DISTRIBUTIONPOINT, DEPARTMENT ")
                    .append("WHERE DEPARTMENT.CUSTOMER_ID = C.CUSTOMER_ID ")
                    .append("AND DEPARTMENT.DEPARTMENT_ID = DISTRIBUTIONPOINT.DEPARTMENT_ID ")
                    .append("AND DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID = DELIVERYVARIATIONS.DISTRIBUTIONPOINT_ID ")
                    .append("AND (DISTRIBUTIONPOINT.DELIVERYPOINT_ID = STOP.DELIVERYPOINT_ID OR NVL(STOP.DELIVERYPOINT_ID, 0) = 0) ")
                    .append("AND DELIVERYVARIATIONS.PROCESSED = 'N' ")
                    .append("AND DELIVERYVARIATIONS.DELIVERYDATE <= ROUTECONTROL.DRIVINGDATE) ")
                    .toString();
            // The four branches of the union must return the same columns in the same order. The
            // customer fields from pdCustomer always start at column 9, and the reading loop below
            // depends on that position.
            stmt = con.prepareStatement(sqlStatement);
            // The bind order follows the placeholders branch by branch. Branch 1 takes route
            // control, business unit and day. Branch 2 takes route control, stop type 4 and
            // business unit. Branch 3 takes route control, status 3, business unit and day. Branch
            // 4 takes route control, statuses 0 and 3, and business unit. That makes 14 values in
            // total, so adding a placeholder anywhere shifts every value after it.
            int index = 1;
            stmt.setLong(index++, routeControl.getID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, ABSUtil.getABSDayOfWeek(routeControl.getDrivingDate()));
            stmt.setLong(index++, routeControl.getID());
            stmt.setInt(index++, 4);
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, routeControl.getID());
            stmt.setInt(index++, 3);
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, ABSUtil.getABSDayOfWeek(routeControl.getDrivingDate()));
            stmt.setLong(index++, routeControl.getID());
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 3);
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            rs = stmt.executeQuery();
            // The fetch size serves only as the initial capacity of the list. The list grows as
            // rows are read.
            ArrayList<RouteStop> al = new ArrayList<RouteStop>(rs.getFetchSize());
            while (rs.next()) {
                RouteStop routeStop = new RouteStop(rs.getLong(1));
                routeStop.setStopNumber(rs.getInt(2));
                long id1 = rs.getLong(3);
                if (!rs.wasNull()) {
                    routeStop.setDeliveryPoint(new DeliveryPoint(id1));
                }
                routeStop.setStopType(rs.getInt(5));
                // Column 6 repeats the delivery point of column 3 in every branch. When it is not
                // null, this second read decides the delivery point.
                long id = rs.getLong(6);
                if (!rs.wasNull()) {
                    routeStop.setDeliveryPoint(new DeliveryPoint(id));
                }
                routeStop.setStopID(rs.getLong(7));
                int stopStatus = rs.getInt(8);
                routeStop.setCustomer(new Customer(rs.getLong(4)));
                pdCustomer.readDataIntoObject(rs, routeStop.getCustomer(), 9, false);
                // Rows without a route stop (ID -1, from the last branch) and rows with status 3
                // are accepted at once. All other rows are held back until their delivery schemes
                // have been checked against the driving date.
                boolean found = routeStop.getID() == -1L || stopStatus == 3;
                if (!found) {
                    routeStopNotMovedIn.add(routeStop);
                    continue;
                }
                // The key combines route stop ID, delivery point ID (-1 when there is none) and
                // stop status, for example "12*7*3". The second pass uses it so it does not add a
                // stop already accepted here.
                String key = String.valueOf(routeStop.getID() + "*" + (routeStop.getDeliveryPoint() != null ? routeStop.getDeliveryPoint().getID() : -1L) + "*" + stopStatus);
                rsHash.put(key, key);
                al.add(routeStop);
            }
            DbUtils.close(rs, stmt);
            StringBuilder sqlWhere = new StringBuilder("");
            if (routeStopNotMovedIn != null && routeStopNotMovedIn.size() > 0) {
                sqlStatement = new StringBuilder()
                        .append("select A.ROUTESTOP_ID,\n")
                        .append("       B.DELIVERYSCHEME_ID,\n")
                        .append("       B.FREQUENCY,\n")
                        .append("       B.OFFSETWEEK,\n")
                        .append("       B.CODE\n")
                        .append("       , rs.deliverypoint_id, s.status,")
                        .append("       rs.STOPTYPE,\n")
                        .append("       s.STOP_ID,\n")
                        .append("       s.CUSTOMER_LINK_ID, \n")
                        .append(pdCustomer.getTableFields(false))
                        .append("  from DELIVERYSCHEMESPERSTOP A, DELIVERYSCHEME B, routestop rs, stop s, customer c \n")
                        .append(" where A.DELIVERYSCHEME_ID = B.DELIVERYSCHEME_ID\n")
                        .append(" and rs.routestop_id=a.routestop_id\n")
                        .append(" and s.routestop_id=rs.routestop_id\n")
                        .append(" and s.ROUTECONTROL_ID = ?\n")
                        .append(" and s.status=? ")
                        .append(" and c.customer_id = s.CUSTOMER_LINK_ID \n")
                        .append(" AND A.ROUTESTOP_ID IN ( ")
                        .toString();
                // route stop ids are queried in batches to keep the IN list short
                int step = 1000;
                // The deferred IDs are processed in windows of at most 1000. For example, 2500
                // stops are handled as 0-1000, 1000-2000 and 2000-2500. The loop ends when kMax
                // catches up with kMin. An empty list never reaches this point because of the size
                // check above.
                int kMin = 0;
                int kMax = routeStopNotMovedIn.size() > step ? step : routeStopNotMovedIn.size();
                while (kMax != kMin && kMax <= routeStopNotMovedIn.size()) {
                    for (int i = kMin; i < kMax; i++) {
                        RouteStop obj = routeStopNotMovedIn.get(i);
                        // The IDs are numeric longs written straight into the IN list. No
                        // separator follows the last ID of a window.
                        ABSUtil.concatenateStringsToStringBuilder(sqlWhere, new String[]{String.valueOf(obj.getID()), (i < kMax - 1 ? ", " : "")});
                    }
                    // This closes the result set and statement of the previous window before the
                    // next statement is prepared.
                    DbUtils.close(rs, stmt);
                    index = 1;
                    stmt = con.prepareStatement(sqlStatement + sqlWhere.toString() + ")");
                    stmt.setLong(index++, routeControl.getID());
                    stmt.setInt(index++, 0);
                    rs = stmt.executeQuery();
                    while (rs.next()) {
                        // The row is matched back to the deferred stop through RouteStop.equals on
                        // a RouteStop built from the queried ID. A row with no match is ignored.
                        int routeStopIDIdx = routeStopNotMovedIn.indexOf(new RouteStop(rs.getLong(1)));
                        if (routeStopIDIdx >= 0) {
                            RouteStop foundRS = routeStopNotMovedIn.get(routeStopIDIdx);
                            // The constructor argument order differs from the column order: ID,
                            // code (column 5), frequency (column 3), offset week (column 4).
                            DeliveryScheme delScheme = new DeliveryScheme(rs.getLong(2), rs.getString(5), rs.getInt(3), rs.getInt(4));
                            long id = rs.getLong(6);
                            if (!rs.wasNull()) {
                                foundRS.setDeliveryPoint(new DeliveryPoint(id));
                            }
                            int stopStatus = rs.getInt(7);
                            foundRS.setStopType(rs.getInt(8));
                            foundRS.setStopID(rs.getLong(9));
                            foundRS.setCustomer(new Customer(rs.getLong(10)));
                            pdCustomer.readDataIntoObject(rs, foundRS.getCustomer(), 11, false);
                            // A stop is kept when its scheme is active on the driving date or when
                            // its route stop ID is positive.
                            if (DeliverySchemeProcedures.isDeliverySchemeActive(delScheme, routeControl.getDrivingDate()) || foundRS.getID() > 0L) {
                                String key = String.valueOf(foundRS.getID() + "*" + (foundRS.getDeliveryPoint() != null ? foundRS.getDeliveryPoint().getID() : -1L) + "*" + stopStatus);
                                // One stop can come back once per delivery scheme. The key check
                                // and the contains check keep it in the result only once.
                                if (!rsHash.containsKey(key) && !al.contains(foundRS)) {
                                    al.add(foundRS);
                                }
                            }
                        }
                    }
                    kMin = kMax;
                    kMax = Math.min(kMax + step, routeStopNotMovedIn.size());
                    // The IN list is rebuilt from scratch for each window.
                    sqlWhere = new StringBuilder("");
                }
            }
            RouteStopComparator comparator = new RouteStopComparator(this, sortAsc);
            // Sorting happens after both passes so that stops accepted later are ordered together
            // with the rest.
            Collections.sort(al, comparator);
            return al;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * returns RouteStop which are available to generate a Consignment Note.
     * <p>
     * Only RouteStops which belongs to Customer with ConsignmentNoteLevel > 0
     * are returned.
     * </p>
     */
    public ArrayList getRouteStopsAtCustomersToConsignment(Transaction trans, long routeID) throws ServerArchipelException {
        return getRouteStopsAtCustomersToConsignment(trans, routeID, null);
    }

    /**
     * Lists stops on the route whose customer has a consignment note level above 0. The customer
     * must be active in the current business unit, either through an activity or as its default
     * unit. When deldate is given, only stops active on that date are included, meaning DATEACTIVE
     * <= deldate < DATEINACTIVE. The result is ordered by stop number, and on failure the method
     * returns null.
     */
    public ArrayList getRouteStopsAtCustomersToConsignment(Transaction trans, long routeID, Date deldate) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            try {
                String sqlStatement = "select ROUTESTOP.ROUTESTOP_ID, ROUTESTOP.STOPNUMBER, ROUTESTOP.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME, CUSTOMER.CONSIGNMENTNOTELEVEL, ROUTESTOP.DELIVERYPOINT_ID from ROUTESTOP, CUSTOMER where ROUTESTOP.ROUTE_ID = ? and ROUTESTOP.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and CUSTOMER.CONSIGNMENTNOTELEVEL > 0 and (exists (select * from CUSTOMERACTIVITIES where CUSTOMERACTIVITIES.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID and CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?) or CUSTOMER.DEFAULTBUSINESSUNIT_ID = ?) ";
                // Placeholders 4 and 5 exist only when deldate is given, so the bind calls below
                // must follow the same condition.
                if (deldate != null) {
                    sqlStatement += "and ROUTESTOP.DATEACTIVE<=? and ROUTESTOP.DATEINACTIVE>? ";
                }
                sqlStatement += "order by ROUTESTOP.STOPNUMBER ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, routeID);
                stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
                if (deldate != null) {
                    stmt.setDate(4, deldate);
                    stmt.setDate(5, deldate);
                }
                rs = stmt.executeQuery();
                ArrayList al = new ArrayList(rs.getFetchSize());
                while (rs.next()) {
                    RouteStop routeStop = new RouteStop(rs.getLong(1));
                    routeStop.setStopNumber(rs.getInt(2));
                    routeStop.setCustomer(new Customer(rs.getLong(3)));
                    routeStop.getCustomer().setNumber(rs.getLong(4));
                    routeStop.getCustomer().setName(rs.getString(5));
                    routeStop.getCustomer().setConsignmentNoteLevel(rs.getInt(6));
                    long delPointID = rs.getLong(7);
                    if (!rs.wasNull()) {
                        routeStop.setDeliveryPoint(new DeliveryPoint(delPointID));
                    } else {
                        routeStop.setDeliveryPoint(null);
                    }
                    al.add(routeStop);
                }
                return al;
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
                return null;
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList<RouteStop> getRouteStopForCustomerForGarments(Transaction trans, long customerID, long deliveryPointID) throws ServerArchipelException {
        return getRouteStopForCustomerForGarments(trans, customerID, deliveryPointID, false);
    }

    public ArrayList<RouteStop> getRouteStopForCustomerForGarments(Transaction trans, long customerID, long deliveryPointID, boolean justFirstRecord) throws ServerArchipelException {
        // Garments are requested by passing 2 as typeOfMerchandise.
        return getRouteStopForCustomer(trans, customerID, deliveryPointID, 2, justFirstRecord);
    }

    public ArrayList<RouteStop> getRouteStopForCustomer(Transaction trans, long customerID, long deliveryPointID, int typeOfMerchandise) throws ServerArchipelException {
        return getRouteStopForCustomer(trans, customerID, deliveryPointID, typeOfMerchandise, false);
    }

    public ArrayList<RouteStop> getRouteStopForCustomer(Transaction trans, long customerID, long deliveryPointID, int typeOfMerchandise, boolean justFirstRecord) throws ServerArchipelException {
        return getRouteStopForCustomer(trans, customerID, deliveryPointID, typeOfMerchandise, false, false);
    }

}
