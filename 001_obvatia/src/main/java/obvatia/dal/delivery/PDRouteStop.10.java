package obvatia.dal.delivery;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteStop extends PDPOSequence<RouteStop> implements IPDRouteStop {

    /**
     * Returns route stops of the same customer, delivery point and driving day whose inactive date
     * falls after this stop's inactive date. The result is null if the query fails, and empty if
     * no rows match.
     */
    @Override
    public ArrayList getFutureStops(Transaction trans, RouteStop routeStop) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = "select rs.routestop_id from routestop rs, route r\n"
                    + "where rs.customer_id = ?\n"
                    + "and rs.deliverypoint_id = ?\n"
                    + "and rs.route_id = r.route_id\n"
                    + "and r.drivingday_id = ?\n"
                    + "and rs.dateinactive > ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeStop.getCustomer().getID());
            stmt.setLong(2, routeStop.getDeliveryPoint().getID());
            stmt.setLong(3, routeStop.getRoute().getDrivingDay().getID());
            stmt.setDate(4, routeStop.getInactiveDate());
            rs = stmt.executeQuery();
            al = new ArrayList();
            while (rs.next()) {
                al.add(new RouteStop(rs.getLong(1)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Moves the stops of fromRouteStop, starting at startDate, onto controls of the target route
     * in the same week, and carries packing notes, consignment notes and invoices along with them.
     * It then creates stops for toRouteStop on the remaining open target controls. Errors are
     * passed to the server exception handler and not rethrown.
     */
    @Override
    public void moveStopsOfTheMovedRouteStop(Transaction trans,
            RouteStop fromRouteStop, RouteStop toRouteStop,
            long toRouteID, int toStopNumber,
            Date startDate) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtUpd = null;
        PreparedStatement stmtSel = null;
        PreparedStatement stmtToRoutes = null;
        PreparedStatement stmtFromRoutes = null;
        ResultSet rs = null;
        ResultSet rsSel = null;
        ResultSet rsToRoutes = null;
        ResultSet rsFromRoutes = null;
        String toFoundRoutes = "";
        String sqlStatementSelStart = "select routecontrol.routecontrol_id, routecontrol.PACKINGSTATUS, route.routenumber, route.route_id, "
                + "routecontrol.invoicesgenerated, routecontrol.drivingdate  "
                + "from routecontrol, route "
                + "where routecontrol.route_id = ? "
                + "and routecontrol.route_id = route.route_id "
                + "and routecontrol.drivingdate between ? and ? ";
        // These defaults apply only if no source row is read. Each source row overwrites them.
        int fromRCPackingStatus = 2;
        int toRCPackingStatus = 2;
        int fromRCInvoicesGenerated = 1;
        boolean settlementActive = AppServer.getBooleanSettingValue("SETTLEMENTACTIVE");
        try {
            stmtFromRoutes = con.prepareStatement(sqlStatementSelStart);
            String sqlStatement = "select routecontrol.drivingdate, stop.stop_id, routecontrol.PACKINGSTATUS, routecontrol.invoicesgenerated from routecontrol, stop "
                    + "where routecontrol.routecontrol_id = stop.routecontrol_id "
                    + "and stop.routestop_id = ? "
                    + "and routecontrol.route_id = ? "
                    + "and routecontrol.drivingdate >= ?";
            // The same filter is used in every control query in this method. With settlement
            // active, controls count as open while fewer than 3 invoice steps have been generated.
            // Without it, they count as open only at packing status 1.
            if (settlementActive) {
                sqlStatement += " and routecontrol.invoicesgenerated < 3 ";
            } else {
                sqlStatement += " and routecontrol.PACKINGSTATUS = 1 ";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, fromRouteStop.getID());
            stmt.setLong(2, fromRouteStop.getRoute().getID());
            stmt.setDate(3, startDate);
            rs = stmt.executeQuery();
            Date fromRouteControlDate = null;
            long stopID = -1L;
            long routeControlID = -1L;
            Date startWeekDate = null;
            Date endWeekDate = null;
            // This single object is reused for every target control row, so it holds only the most
            // recently read values.
            RouteControl rc = new RouteControl(-1L);
            rc.setRoute(new Route());
            while (rs.next()) {
                fromRouteControlDate = rs.getDate(1);
                stopID = rs.getLong(2);
                fromRCPackingStatus = rs.getInt(3);
                fromRCInvoicesGenerated = rs.getInt(4);
                // The target route's controls are searched within the calendar week of the source
                // driving date. This lets a move land on a different weekday of the same week.
                startWeekDate = ABSUtil.getDateFirstDayOfWeek(fromRouteControlDate);
                endWeekDate = ABSUtil.getDateLastDayOfWeek(fromRouteControlDate);
                String sqlStatementSel = sqlStatementSelStart;
                if (settlementActive) {
                    sqlStatementSel += " and routecontrol.invoicesgenerated < 3 ";
                } else {
                    sqlStatementSel += " and routecontrol.PACKINGSTATUS = 1 ";
                }
                // A new statement is prepared for each source stop and closed at the end of the
                // outer loop. Only the last one can still be open when the finally block runs.
                stmtSel = con.prepareStatement(sqlStatementSel);
                stmtSel.setLong(1, toRouteID);
                stmtSel.setDate(2, startWeekDate);
                stmtSel.setDate(3, endWeekDate);
                rsSel = stmtSel.executeQuery();
                boolean foundToRoute = false;
                // Every open target control in the week gets the same stop id. When a week holds
                // more than one, the stop row ends up pointing at the last one processed.
                while (rsSel.next()) {
                    foundToRoute = true;
                    routeControlID = rsSel.getLong(1);
                    toFoundRoutes += "," + routeControlID;
                    toRCPackingStatus = rsSel.getInt(2);
                    rc.setID(routeControlID);
                    rc.getRoute().setRouteNumber(rsSel.getInt(3));
                    rc.getRoute().setID(rsSel.getLong(4));
                    rc.setInvoicesGenStatus(rsSel.getInt(5));
                    rc.setDrivingDate(rsSel.getDate(6));
                    String sqlStatementUpd = "update stop set routestop_id = ?, routecontrol_id = ?, stopnumber = ?, systemuser_id = ?, "
                            + "timestamp = ? where stop_id = ? ";
                    stmtUpd = con.prepareStatement(sqlStatementUpd);
                    stmtUpd.setLong(1, toRouteStop.getID());
                    stmtUpd.setLong(2, routeControlID);
                    stmtUpd.setInt(3, toStopNumber);
                    stmtUpd.setLong(4, trans.getSysUserID());
                    stmtUpd.setTimestamp(5, new java.sql.Timestamp(System.currentTimeMillis()));
                    stmtUpd.setLong(6, stopID);
                    stmtUpd.executeUpdate();
                    stmtUpd.close();
                    // Consignment notes are matched by the old stop number and old route, limited
                    // to those linked to this stop through its packing notes. They take the
                    // target's driving date, stop number and route.
                    sqlStatementUpd = "update consignmentnote set deliverydate= ?, stopnumber = ?, route_id = ?, systemuser_id = ?,"
                            + "timestamp = ? where stopnumber = ? and route_id = ? and consignmentnote_id in (select pn.consignmentnote_id from packingnote pn where pn.stop_id = ?) ";
                    stmtUpd = con.prepareStatement(sqlStatementUpd);
                    stmtUpd.setDate(1, rc.getDrivingDate());
                    stmtUpd.setLong(2, toStopNumber);
                    stmtUpd.setLong(3, rc.getRoute().getID());
                    stmtUpd.setLong(4, this.getSession().getSysUserProfile().getID());
                    stmtUpd.setTimestamp(5, new java.sql.Timestamp(System.currentTimeMillis()));
                    stmtUpd.setLong(6, fromRouteStop.getStopNumber());
                    stmtUpd.setLong(7, fromRouteStop.getRoute().getID());
                    stmtUpd.setLong(8, stopID);
                    stmtUpd.executeUpdate();
                    stmtUpd.close();
                    sqlStatementUpd = "update packingnote set stop_id = ?,routecontrol_id = ?,"
                            + "stopnumber = ?,route_id = ?,systemuser_id = ?,timestamp = ? "
                            + "where stop_id = ? ";
                    stmtUpd = con.prepareStatement(sqlStatementUpd);
                    stmtUpd.setLong(1, stopID);
                    stmtUpd.setLong(2, rc.getID());
                    stmtUpd.setLong(3, toStopNumber);
                    stmtUpd.setLong(4, rc.getRoute().getID());
                    stmtUpd.setLong(5, this.getSession().getSysUserProfile().getID());
                    stmtUpd.setTimestamp(6, new java.sql.Timestamp(System.currentTimeMillis()));
                    stmtUpd.setLong(7, stopID);
                    stmtUpd.executeUpdate();
                    stmtUpd.close();

                    // Invoice headers of the stop are moved with it, including the route number,
                    // so that invoices follow the new control.
                    sqlStatementUpd = " UPDATE INVOICEHEADER SET ROUTECONTROL_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, "
                            + "STOP_ID = ?, STOPNUMBER = ?, ROUTE_ID = ?, ROUTENUMBER = ?  "
                            + "WHERE STOP_ID = ? ";
                    stmtUpd = con.prepareStatement(sqlStatementUpd);
                    stmtUpd.setLong(1, rc.getID());
                    stmtUpd.setLong(2, trans.getSysUserID());
                    stmtUpd.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                    stmtUpd.setLong(4, stopID);
                    stmtUpd.setInt(5, toStopNumber);
                    stmtUpd.setLong(6, rc.getRoute().getID());
                    stmtUpd.setInt(7, rc.getRoute().getRouteNumber());
                    stmtUpd.setLong(8, stopID);
                    stmtUpd.executeUpdate();
                    stmtUpd.close();
                    boolean updateRouteControl = false;
                    boolean updateInvGen = false;
                    // The target control's status is changed only in these cases: the target is at
                    // 1 while the moved stop came from 2, the source is at 3, or the target is at
                    // 4 while the source is not. In the last case, 3 is written.
                    if (toRCPackingStatus == 1
                            && fromRCPackingStatus == 2) {
                        updateRouteControl = true;
                    }
                    if (fromRCPackingStatus == 3) {
                        updateRouteControl = true;
                    }
                    if (toRCPackingStatus == 4
                            && fromRCPackingStatus != 4) {
                        updateRouteControl = true;
                        fromRCPackingStatus = 3;
                    }
                    // The invoice flag is copied only when the target is at 1 and the source is at
                    // 2. The packing status takes priority, because only one column is written by
                    // the update below.
                    updateInvGen = rc.getInvoicesGenStatus() == 1
                            && fromRCInvoicesGenerated == 2;
                    // When neither the packing status nor the invoice flag needs a change, the
                    // control row is left untouched and the next target control in the week is
                    // handled.
                    if (!(updateRouteControl || updateInvGen)) {
                        continue;
                    }
                    sqlStatementUpd = "UPDATE ROUTECONTROL SET ";
                    if (updateRouteControl) {
                        sqlStatementUpd += "PACKINGSTATUS = ?, ";
                    } else {
                        sqlStatementUpd += "invoicesgenerated = ?, ";
                    }
                    sqlStatementUpd += " SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                            + " WHERE ROUTECONTROL_ID = ? ";
                    stmtUpd = con.prepareStatement(sqlStatementUpd);
                    if (updateRouteControl) {
                        stmtUpd.setInt(1, fromRCPackingStatus);
                    } else {
                        stmtUpd.setInt(1, fromRCInvoicesGenerated);
                    }
                    stmtUpd.setLong(2, trans.getSysUserID());
                    stmtUpd.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                    stmtUpd.setLong(4, routeControlID);
                    stmtUpd.executeUpdate();
                    stmtUpd.close();
                }
                // A stop whose source control is still at packing status 1, dated on or after the
                // start date, and for which no target control exists in that week is still marked
                // with status 1, so it is kept even though it was not moved.
                if (!foundToRoute && ABSUtil.compareSQLDates(startDate, fromRouteControlDate) <= 0
                        && fromRCPackingStatus == 1) {
                    String sqlUpdateStop = "update stop set status = ? where stop_id = ?";
                    stmtUpd = con.prepareStatement(sqlUpdateStop);
                    int idx = 1;
                    stmtUpd.setInt(idx++, 1);
                    stmtUpd.setLong(idx++, stopID);
                    stmtUpd.executeUpdate();
                    stmtUpd.close();
                }
                rsSel.close();
                stmtSel.close();
            }

            String sqlSelectToRoutes = "select routecontrol.routecontrol_id, routecontrol.drivingdate,routecontrol.PACKINGSTATUS  \n"
                                     + "                                  from routecontrol, route \n"
                                     + "                                  where routecontrol.route_id = ? \n"
                                     + "                                  and routecontrol.route_id = route.route_id \n"
                                     + "                                  and routecontrol.drivingdate >= ? ";
            // The target controls already used by the weekly moves are excluded, so the stop is
            // not added to them a second time. The list is built with a leading comma, which
            // replaceFirst removes; for example ",12,15" becomes "12,15".
            if (!"".equals(toFoundRoutes)) {
                sqlSelectToRoutes += " and routecontrol.routecontrol_id not in (" + toFoundRoutes.replaceFirst(",", "") + ") \n";
            }
            if (settlementActive) {
                sqlSelectToRoutes += " and routecontrol.invoicesgenerated < 3 ";
            } else {
                sqlSelectToRoutes += " and routecontrol.PACKINGSTATUS = 1 ";
            }
            stmtToRoutes = con.prepareStatement(sqlSelectToRoutes);
            stmtToRoutes.setLong(1, toRouteID);
            stmtToRoutes.setDate(2, startDate);
            rsToRoutes = stmtToRoutes.executeQuery();
            long toRoute_ID;
            ArrayList toRoutesIDS = new ArrayList();
            while (rsToRoutes.next()) {
                toRoute_ID = rsToRoutes.getLong(1);
                fromRouteControlDate = rsToRoutes.getDate(2);
                startWeekDate = ABSUtil.getDateFirstDayOfWeek(fromRouteControlDate);
                endWeekDate = ABSUtil.getDateLastDayOfWeek(fromRouteControlDate);
                stmtFromRoutes.setLong(1, fromRouteStop.getRoute().getID());
                stmtFromRoutes.setDate(2, startWeekDate);
                stmtFromRoutes.setDate(3, endWeekDate);
                //executed query once gets next element from rsToRoutes and closes rsFromRoutes object
                //Stop record is moved to another routecontrol only if the old stop is not in routecontrol of the another week of eventual foundroutecontrol
                DbUtils.close(rsFromRoutes);
                rsFromRoutes = stmtFromRoutes.executeQuery();
                if (!rsFromRoutes.next()) {
                    toRoutesIDS.add(new RouteControl(toRoute_ID));
                }
            }
            // New stops are created only on the target controls left in the list. An empty list is
            // still passed on.
            addStops(trans, toRouteStop, toRoutesIDS);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(rsSel, stmtSel);
            DbUtils.close(rsToRoutes, stmtToRoutes);
            DbUtils.close(rsFromRoutes, stmtFromRoutes);
            DbUtils.close(stmtUpd);
        }
    }

    /**
     * Returns the delivery point with its break times and opening hours. When the stop has no
     * route stop delivery point, the customer's first delivery point by code is used. The result
     * is null if none is found or if an error occurs.
     */
    @Override
    public DeliveryPoint getBussHrsPerStop(Transaction trans, Stop stop) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        DeliveryPoint dp = null;
        try {
            con = trans.getConnection();
            stmt = null;
            rs = null;
            if (stop.getRouteStop() != null
                    && stop.getRouteStop().getDeliveryPoint() != null) {

                stmt = con.prepareStatement("select dp.deliverypoint_id, dp.breakstarttime, dp.breakendtime "
                        + "from deliverypoint dp "
                        + "where dp.deliverypoint_id = ? ");
                // The id is taken from the stop itself, while the check above was made on its
                // route stop. Both are expected to refer to the same delivery point.
                stmt.setLong(1, stop.getDeliveryPoint().getID());
                rs = stmt.executeQuery();
                if (rs.next()) {
                    dp = new DeliveryPoint(stop.getDeliveryPoint().getID());
                }
            } else {
                stmt = con.prepareStatement("select dp.deliverypoint_id, dp.breakstarttime, dp.breakendtime "
                        + "from deliverypoint dp "
                        + "where dp.customer_id = ? "
                        + "order by dp.code ");
                stmt.setLong(1, stop.getCustomer().getID());
                rs = stmt.executeQuery();
                if (rs.next()) {
                    dp = new DeliveryPoint(rs.getLong(1));
                }

            }
            // The early return leaves the result set open, and the finally block then closes it.
            if (dp == null) {
                return null;
            }
            // The break times are read from the row positioned by the next() call that created dp.
            dp.setBreakStartTime(rs.getTime(2));
            dp.setBreakEndTime(rs.getTime(3));
            DbUtils.close(rs, stmt);
            stmt = con.prepareStatement(" select dph.day_id, d.daynumber, dph.starttime, dph.endtime \n"
                    + "             from deliverypoint dp, deliverypointopeninghour dph, day d \n"
                    + "             where dp.deliverypoint_id = ? and \n"
                    + "             dp.deliverypoint_id = dph.deliverypoint_id \n"
                    + "             and dph.day_id = d.day_id \n");
            stmt.setLong(1, dp.getID());
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint for the list, and it may be zero.
            al = new ArrayList(rs.getFetchSize());
            DeliveryPointOpeningHour dph;
            while (rs.next()) {
                dph = new DeliveryPointOpeningHour(dp.getID());
                dph.setDay(new Day(rs.getLong(1)));
                dph.getDay().setDayNumber(rs.getByte(2));
                dph.setStartTime(rs.getTime(3));
                dph.setEndTime(rs.getTime(4));
                al.add(dph);
            }
            dp.setOpeningHours(al);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return dp;
    }

    /**
     * For the MER company, routes 0 to 39, and route 42 on driving day 1, are left out of the
     * export. The order puts the lowest scheme frequency first, so that row is the one the caller
     * takes. The caller owns the returned statement and must close it.
     */
    public PreparedStatement prepareStatementRouteStopsForRouteInfoExport(Transaction trans) throws Exception {
        boolean isMER = CustomerCode.MER.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
        String sqlStatement
                = "select rs.routestop_id, rs.routelistinstructions, rs.route_id, r.routenumber, \n"
                + "rs.stopnumber, r.drivingday_id, rs.stoptype \n"
                + "from deliveryschemesperstop dsr, deliveryscheme ds, routestop rs, route r \n"
                + "where dsr.customer_id = ? \n"
                + "      and dsr.deliveryscheme_id = ds.deliveryscheme_id \n"
                + "      and dsr.routestop_id = rs.routestop_id \n"
                + "      and rs.route_id = r.route_id \n"
                + "      and r.drivingday_id = ? \n"
                + (isMER ? "     and ( not (r.drivingday_id = 1 and r.routenumber = 42) ) \n"
                        + "     and ( not (r.routenumber >= 0 and r.routenumber <= 39) ) \n" : "  ")
                + "order by ds.frequency asc, r.routenumber, rs.stopnumber ";
        return trans.getConnection().prepareStatement(sqlStatement);
    }

    /**
     * Returns only the first route stop for this customer and driving day in the export order. The
     * result is null when there is none.
     */
    public RouteStop getRouteStopForRouteInfoExport(Transaction trans, long customerID, int dayNr) throws ServerArchipelException {
        ResultSet rs = null;
        RouteStop rst = null;
        PreparedStatement stmtRouteStopsForRouteInfoExport = null;
        try {
            stmtRouteStopsForRouteInfoExport = prepareStatementRouteStopsForRouteInfoExport(trans);
            stmtRouteStopsForRouteInfoExport.setLong(1, customerID);
            stmtRouteStopsForRouteInfoExport.setInt(2, dayNr);
            rs = stmtRouteStopsForRouteInfoExport.executeQuery();

            if (rs.next()) {
                int idx = 1;
                rst = new RouteStop(rs.getLong(idx++));
                // The columns are read in select order through idx, so any change to the column
                // list must keep the same order.
                rst.setRoutListInstructions(getStrFromReader(rs.getCharacterStream(idx++)));
                rst.setRoute(new Route(rs.getLong(idx++)));
                rst.getRoute().setRouteNumber(rs.getInt(idx++));
                rst.setStopNumber(rs.getInt(idx++));
                rst.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                rst.setStopType(rs.getInt(idx++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Each close is guarded separately, so a failure on the statement does not keep the
            // result set from being closed.
            try {
                if (stmtRouteStopsForRouteInfoExport != null) {
                    stmtRouteStopsForRouteInfoExport.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
            try {
                DbUtils.close(rs);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return rst;
    }
}
