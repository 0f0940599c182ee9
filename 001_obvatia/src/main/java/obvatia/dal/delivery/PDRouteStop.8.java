package obvatia.dal.delivery;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteStop extends PDPOSequence<RouteStop> implements IPDRouteStop {

    @Override
    public ArrayList<RouteStop> getRouteStopForCustomer(Transaction trans, long customerID,
            long deliveryPointID, int typeOfMerchandise, boolean justFirstRecord, boolean futureStops)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select RS.ROUTESTOP_ID, R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION, R.DRIVINGDAY_ID, "
                    + "RETR.ROUTE_ID, RETR.ROUTENUMBER, RETR.DESCRIPTION, RETR.DRIVINGDAY_ID, " + getCFsDescriptionSubSelect(
                    "RETR.DRIVINGDAY_ID", "DAY") + " , RS.STOPTYPE ";
            if (futureStops) {
                // prio is 1 for stops that become active after now and 0 otherwise, so stops
                // already active sort first. For future stops, noOfDaysBetween is the day distance
                // until activation, e.g. active in 3.5 days gives 3.5. For current stops it falls
                // back to the route's driving day ID.
                sqlStatement += ", RS.STOPNUMBER, decode(sign(trunc(RS.Dateactive) - sysdate), 1, 1, 0) prio, "
                        + "decode(sign(trunc(RS.Dateactive) - sysdate), 1, trunc(RS.Dateactive) - sysdate, "
                        + "R.DRIVINGDAY_ID) noOfDaysBetween ";
            }
            sqlStatement += ", R.CODEONLABEL ";
            sqlStatement += "from ROUTESTOP RS, ROUTE R, ROUTE RETR " + "where RS.CUSTOMER_ID = ? and "
                    + "RS.ROUTE_ID = R.ROUTE_ID and " + "RS.RETURNROUTE_ID = RETR.ROUTE_ID and "
                    + "exists (select * from CUSTOMERDELIVERYDAY CDD " + "where CDD.CUSTOMER_ID = RS.CUSTOMER_ID and "
                    + "CDD.DAY_ID = R.DRIVINGDAY_ID and "
                    + (typeOfMerchandise == 2 || typeOfMerchandise == 1 ? "CDD.TYPEOFMERCHADISE = ? and "
                            : "") + "CDD.DELIVERYTYPE in ('D', 'B')) and ";
            // Future mode drops the active-date bound, so stops that start later are included as
            // long as they have not yet ended.
            if (futureStops) {
                sqlStatement += "trunc(RS.Dateinactive) >? ";
            } else {
                sqlStatement += "trunc(RS.Dateactive) <=? and trunc(RS.Dateinactive) >? ";
            }
            // -1 means any delivery point, -2 means stops without one (null or 0 both count), and
            // zero or more filters on that exact point.
            if (deliveryPointID != -1) {
                if (deliveryPointID >= 0) {
                    sqlStatement += "and RS.DELIVERYPOINT_ID = ? ";
                } else if (deliveryPointID == -2L) {
                    sqlStatement += "and nvl(RS.DELIVERYPOINT_ID, 0) = 0 ";
                }
            }
            if (futureStops) {
                sqlStatement += "order by prio, noOfDaysBetween, R.ROUTENUMBER";
            } else {
                sqlStatement += "order by R.DRIVINGDAY_ID";
            }
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            // The language ID binds the first placeholder, which sits inside the day-description
            // sub-select in the column list, so it must be bound before the customer ID in the
            // where clause.
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, customerID);
            if (typeOfMerchandise == 2 || typeOfMerchandise == 1) {
                stmt.setInt(i++, typeOfMerchandise);
            }
            // Binding order follows the SQL text: customer, optional merchandise type, then the
            // date placeholders, then the delivery point. Future stops bind one date (the inactive
            // check) and current stops bind two (active, then inactive), so this shared first date
            // serves both cases.
            stmt.setDate(i++, new Date(System.currentTimeMillis()));
            if (!futureStops) {
                stmt.setDate(i++, new Date(System.currentTimeMillis()));
            }
            // Only IDs of zero or more add a placeholder. -2 adds a literal "no delivery point"
            // filter with no bind, and -1 or any other negative value adds no filter at all.
            if (deliveryPointID >= 0) {
                stmt.setLong(i++, deliveryPointID);
            }
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint for the list; the result size is not known
            // until all rows are read.
            ArrayList<RouteStop> al = new ArrayList<RouteStop>(rs.getFetchSize());
            while (rs.next()) {
                int idx = 1;
                RouteStop routeStop = new RouteStop(rs.getLong(idx++));
                routeStop.setRoute(new Route(rs.getLong(idx++)));
                routeStop.getRoute().setRouteNumber(rs.getInt(idx++));
                routeStop.getRoute().setDescription(rs.getString(idx++));
                routeStop.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                routeStop.setReturnRoute(new Route(rs.getLong(idx++)));
                routeStop.getReturnRoute().setRouteNumber(rs.getInt(idx++));
                routeStop.getReturnRoute().setDescription(rs.getString(idx++));
                routeStop.getReturnRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                routeStop.getReturnRoute().getDrivingDay().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                routeStop.setStopType(rs.getInt(idx++));
                // These columns exist only in future mode, so the read index must skip them here
                // to keep CODEONLABEL aligned with the select list.
                if (futureStops) {
                    routeStop.setStopNumber(rs.getInt(idx++));
                    // skip the prio and noOfDaysBetween columns
                    idx++;
                    idx++;
                }
                routeStop.getRoute().setCodeOnLabel(rs.getString(idx++));

                al.add(routeStop);
                // The query still fetches all rows, but only the first row in the chosen order is
                // kept.
                if (justFirstRecord) {
                    break;
                }
            }
            return al;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs,
                    stmt);
        }
    }

    protected String getErrorMessage(PersistentObject po) {
        RouteStop routeStop = (RouteStop) po;
        return getResourceBundle().getString("Route_Stop") + " " + routeStop + " "
                + getResourceBundle().getString("cannot_be_saved_1");
    }

    /**
     * Maps a property name to its ROUTESTOP column. Only ROUTE and CUSTOMER are known; anything
     * else throws, and a null property throws NullPointerException.
     */
    public String getDBColumnByProperty(String property) {
        if (property.equals("ROUTE")) {
            return "ROUTE_ID";
        } else if (property.equals("CUSTOMER")) {
            return "CUSTOMER_ID";
        }
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    @Override
    public RouteStop getRouteStopForCustomerForRoute(Transaction trans, long customerID, long routeID)
            throws ServerArchipelException {
        return getRouteStopForCustomerForRoute(trans, customerID, routeID, null);
    }

    @Override
    public RouteStop getRouteStopForCustomerForRoute(Transaction trans, long customerID, long routeID, java.sql.Date routeActiveDate) throws ServerArchipelException {
        return getRouteStopForCustomerForRoute(trans, customerID, routeID, routeActiveDate, null);
    }

    /**
     * Returns the lowest-numbered stop of the customer on the route, or null if none matches or an
     * error is handled. Each non-null date adds an active-on-that-date filter, so passing both
     * requires the stop to be active on both days.
     */
    @Override
    public RouteStop getRouteStopForCustomerForRoute(Transaction trans, long customerID, long routeID, java.sql.Date routeActiveDate, java.sql.Date invoiceDate) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The blank second column keeps the stop number, delivery point and later fields at
            // the positions read below; column 2 is never read.
            String sqlStatement = "select ROUTESTOP_ID, ' '," +
                    "STOPNUMBER, DELIVERYPOINT_ID, CONTACTPERSON_ID, STOPTYPE, CHARGEDELIVERYFEE " +
                    "from ROUTESTOP " +
                    "where ROUTESTOP.ROUTE_ID = ? AND ROUTESTOP.CUSTOMER_ID = ? ";
            if (routeActiveDate != null) {
                sqlStatement += "and trunc(ROUTESTOP.Dateactive) <=? and trunc(ROUTESTOP.Dateinactive) >? ";
            }
            if (invoiceDate != null) {
                sqlStatement += "and trunc(ROUTESTOP.Dateactive) <=? and trunc(ROUTESTOP.Dateinactive) >? ";
            }

            sqlStatement += "order by STOPNUMBER";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            stmt.setLong(2, customerID);
            // Date parameters start after the two fixed IDs, and each date fills both placeholders
            // of its active/inactive pair.
            int idx = 3;
            if (routeActiveDate != null) {
                stmt.setDate(idx++, routeActiveDate);
                stmt.setDate(idx++, routeActiveDate);
            }
            if (invoiceDate != null) {
                stmt.setDate(idx++, invoiceDate);
                stmt.setDate(idx++, invoiceDate);
            }
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            RouteStop routeStop = new RouteStop(rs.getLong(1));
            routeStop.setStopNumber(rs.getInt(3));

            DeliveryPoint delpnt = null;
            // getLong returns 0 for SQL null, so wasNull tells a missing delivery point apart from
            // ID 0.
            long delivPoint_id = rs.getLong(4);
            if (!rs.wasNull()) {
                routeStop.setDeliveryPoint(new DeliveryPoint(delivPoint_id));
            }
            long contactperson_id = rs.getLong(5);
            if (!rs.wasNull()) {
                routeStop.setContactPerson(new ContactPerson(contactperson_id));
            }
            routeStop.setStopType((int) rs.getInt(6));
            routeStop.setDeliveryFee((int) rs.getInt(7));
            return routeStop;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns 0 both when no stop matches and when an error is handled, so callers cannot tell
     * these cases apart. If several rows match, only the first one is read.
     */
    public int getNumberOfPrintedSoilTickets(Transaction trans, long customerID, long routeID, int stopNumber) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select r.soiltickets " +
                    "from ROUTESTOP r " +
                    "where r.ROUTE_ID = ? and r.CUSTOMER_ID = ? and r.stopnumber = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            stmt.setLong(2, customerID);
            stmt.setInt(3, stopNumber);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return 0;
            }
            return rs.getInt(1);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public long isRouteStopDefinedForCustomer(Transaction trans, long customerID, long routeID, int stopNumber) throws ServerArchipelException {
        return isRouteStopDefinedForCustomer(trans, customerID, routeID, stopNumber, false);
    }

    @Override
    public long isRouteStopDefinedForCustomer(Transaction trans, long customerID, long routeID, int stopNumber, boolean onlyactive) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date today = new Date(System.currentTimeMillis());
        try {
            String sqlStatement = "select RS.ROUTESTOP_ID " +
                    "from ROUTESTOP RS " +
                    "where RS.ROUTE_ID = ? and RS.STOPNUMBER = ? and RS.CUSTOMER_ID = ? ";
            // The same date fills both bounds: the stop must have started on or before today and
            // end after today.
            if (onlyactive) {
                sqlStatement += "and trunc(RS.dateactive) <= ? and trunc(RS.dateinactive) > ? ";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            stmt.setInt(2, stopNumber);
            stmt.setLong(3, customerID);
            if (onlyactive) {
                stmt.setDate(4, today);
                stmt.setDate(5, today);
            }
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return -1;
            }
            return rs.getLong(1);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean isRouteStopDefinedForAnotherCustomer(Transaction trans, long customerID, long routeID, int stopNumber) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select * " +
                    "from ROUTESTOP RS " +
                    "where RS.ROUTE_ID = ? and RS.STOPNUMBER = ? and RS.CUSTOMER_ID != ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            stmt.setInt(2, stopNumber);
            stmt.setLong(3, customerID);
            rs = stmt.executeQuery();
            return rs.next();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean isRouteStopDefinedForRoute(Transaction trans, long routeID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select * " +
                    "from ROUTESTOP RS " +
                    "where RS.ROUTE_ID = ? and RS.Dateinactive > sysdate";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            rs = stmt.executeQuery();
            return rs.next();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean existsOtherStopsWithGarmentDeliveryDays(Transaction trans, long customerID, long routeStopID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select count(*) " +
                    "from ROUTESTOP RS, ROUTE R, CUSTOMERDELIVERYDAY CDD " +
                    "where RS.CUSTOMER_ID = ? and RS.ROUTESTOP_ID != ? and " +
                    "RS.ROUTE_ID = R.ROUTE_ID and " +
                    "R.DRIVINGDAY_ID = CDD.DAY_ID and " +
                    "CDD.CUSTOMER_ID = RS.CUSTOMER_ID and " +
                    "CDD.TYPEOFMERCHADISE = 2 ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, routeStopID);
            rs = stmt.executeQuery();
            // count(*) always returns one row, so this branch only guards against an unexpected
            // driver result.
            if (!rs.next()) {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
            return rs.getInt(1) != 0;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getRouteStopsForCustomerAndRoute(Transaction trans, long customerID, long routeID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        Date today = new Date(System.currentTimeMillis());
        try {
            String sqlStatement = " select ROUTESTOP_ID, ROUTELISTINSTRUCTIONS,  STOPNUMBER, DATEACTIVE, DATEINACTIVE " +
                    " from ROUTESTOP " +
                    " where ROUTESTOP.ROUTE_ID = ? and " +
                    "ROUTESTOP.CUSTOMER_ID = ? " +
                    " AND ROUTESTOP.DATEACTIVE <= ? " +
                    "AND ROUTESTOP.DATEINACTIVE > ? " +
                    " order by STOPNUMBER ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, routeID);
            stmt.setLong(idx++, customerID);
            stmt.setDate(idx++, today);
            stmt.setDate(idx++, today);

            rs = stmt.executeQuery();
            while (rs.next()) {
                RouteStop routeStop = new RouteStop(rs.getLong(1));
                routeStop.setRoutListInstructions(rs.getString(2));
                routeStop.setStopNumber(rs.getInt(3));
                routeStop.setActiveDate(rs.getDate(4));
                routeStop.setInactiveDate(rs.getDate(5));
                al.add(routeStop);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    @Override
    public boolean hasRouteStopsForCustomerAndRoute(Transaction trans, long customerID, long routeID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        try {
            String sqlStatement = "select STOPNUMBER " +
                    "from ROUTESTOP " +
                    "where ROUTESTOP.ROUTE_ID = ? and " +
                    "ROUTESTOP.CUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            stmt.setLong(2, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = true;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public int getNoOfRouteStopsForCustomerAndDay(Transaction trans, long customerID, long dayID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select count(*) from ROUTESTOP RS, ROUTE R " +
                    "where RS.ROUTE_ID = R.ROUTE_ID and " +
                    "RS.CUSTOMER_ID = ? and R.DRIVINGDAY_ID = ? " +
                    "and trunc(RS.Dateinactive) >?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, dayID);
            stmt.setDate(3, new Date(System.currentTimeMillis()));
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // even if the result of query is 0 you find a table with one record in it
                // having the value 0.
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
            int result = rs.getInt(1);
            return result;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public int getNoOfRouteStopsForCustomer(Transaction trans, long customerID, long delPointID, long plantID) throws ServerArchipelException {
        return getNoOfRouteStopsForCustomer(trans, customerID, delPointID, plantID, false);
    }

    /**
     * Only stops on routes of the given plant are counted. On a handled error the result is 0, the
     * same as a true count of zero.
     */
    public int getNoOfRouteStopsForCustomer(Transaction trans, long customerID, long delPointID, long plantID, boolean onlyActive) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select count(*) from ROUTESTOP RS, ROUTE R " +
                    "where RS.CUSTOMER_ID = ? " +
                    "AND RS.ROUTE_ID = R.ROUTE_ID " + // only looking at routes of the given plant
                    "AND R.PLANT_ID = ? ";
            // A positive delivery point also counts stops with no delivery point (null or 0),
            // since those apply to every point of the customer. Zero or a negative value counts
            // all stops.
            if (delPointID > 0) {
                sqlStatement += " and (RS.DELIVERYPOINT_ID = ? or nvl(RS.DELIVERYPOINT_ID, 0) = 0)";
            }
            if (onlyActive) {
                sqlStatement += " AND trunc(RS.Dateactive) <=? and trunc(RS.Dateinactive) >?";
            }
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, plantID);
            if (delPointID > 0) {
                stmt.setLong(idx++, delPointID);
            }
            if (onlyActive) {
                stmt.setDate(idx++, new Date(System.currentTimeMillis()));
                stmt.setDate(idx++, new Date(System.currentTimeMillis()));

            }
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // even if the result of query is 0 you find a table with one record in it
                // having the value 0.
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
            return rs.getInt(1);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}
