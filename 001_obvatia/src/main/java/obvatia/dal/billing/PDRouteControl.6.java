package obvatia.dal.billing;

import obvatia.bl.HelperService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dto.billing.DTORouteControlPackingStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Data access for route controls. Every method runs on the connection of the given Transaction and
 * never commits or closes it; only the statements and result sets opened here are closed. Most SQL
 * errors go to ExceptionHandlerServer.handle, so callers can get an empty or default result back
 * unless that handler throws.
 */
@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl>
        implements IPDRouteControl {

    private IPDRoute pdRoute;

    private IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;

    @Override
    public ArrayList getOutstandingNotInvoicedRecords(Transaction trans,
                                                      long customerID,
                                                      long buID) throws ServerArchipelException {
        String sqlStatement = null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList al = new ArrayList();
        RouteControl rc = null;

        try {

            // The status IDs for packing note codes 10, 20 and 30 are looked up by code and
            // locale, so the query never hard-codes IDs that can differ between databases.
            long statusPNNew = AppServer.getInstance().getStatusID("PN", "10", getSession().getLocale());

            long statusPNInProgress = AppServer.getInstance().getStatusID("PN", "20", getSession().getLocale());

            long statusPNProcessed = AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale());

            // Returns route controls that are packed (PACKINGSTATUS > 0) and still hold at least
            // one packing note with lines, not yet invoiced (a null or 0 INVOICEHEADER_ID), for
            // this customer and invoicing business unit. The IN subquery yields each route control
            // once, however many notes it has.
            sqlStatement =
                    "SELECT ROUTECONTROL.ROUTECONTROL_ID, " +
                            "ROUTE.ROUTENUMBER, " +
                            "ROUTECONTROL.DRIVINGDATE, " +
                            "ROUTE.DESCRIPTION " +
                            "FROM ROUTE, ROUTECONTROL " +
                            "WHERE ROUTE.ROUTE_ID = ROUTECONTROL.ROUTE_ID " +
                            "AND ROUTECONTROL.PACKINGSTATUS > 0 " +
                            "AND ROUTECONTROL.ROUTECONTROL_ID in (select PACKINGNOTE.ROUTECONTROL_ID " +
                            "FROM PACKINGNOTE, DISTRIBUTIONPOINT, DEPARTMENT, PACKINGNOTELINE " +
                            "WHERE INVOICEBUSINESSUNIT_ID = ? " +
                            "and nvl(INVOICEHEADER_ID, 0) = 0 " +
                            "AND  PACKINGNOTE.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID " +
                            "AND  DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID " +
                            "AND  DEPARTMENT.CUSTOMER_ID = ? " +
                            "and PACKINGNOTE.STATUS_ID in (?, ?, ?) " +
                            "AND PACKINGNOTELINE.PACKINGNOTE_ID = PACKINGNOTE.PACKINGNOTE_ID)  " +
                            " order by ROUTE.ROUTENUMBER, ROUTECONTROL.DRIVINGDATE ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, buID);
            stmt.setLong(2, customerID);
            // The order of the three status IDs does not matter inside IN, but parameters 1 and 2
            // must stay business unit then customer, matching the placeholders.
            stmt.setLong(3, statusPNProcessed);
            stmt.setLong(4, statusPNNew);
            stmt.setLong(5, statusPNInProgress);

            rs = stmt.executeQuery();

            // Only the route number and description are set on the new Route. Other route fields
            // are left at their defaults.
            while (rs.next()) {
                rc = new RouteControl(rs.getLong(1));
                rc.setRoute(new Route());
                rc.getRoute().setRouteNumber(rs.getInt(2));
                rc.setDrivingDate(rs.getDate(3));
                rc.getRoute().setDescription(rs.getString(4));
                al.add(rc);
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // On failure the rows read so far are returned, so a partial list is possible.
            return al;
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
            }
        }

        return al;
    }

    /**
     * Fills the four counters (status codes 10, 20, 30 and 40) only once per DTO. When
     * isCounterUpdated() is already true no query runs. The same route control ID is bound to all
     * four subqueries.
     */
    private void loadRouteControlPackingNoteStatus(Transaction trans, long routeControlID, DTORouteControlPackingStatus dtoRouteControlPackingStatus) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try {

            if (!dtoRouteControlPackingStatus.isCounterUpdated()) {

                // Selecting the four scalar subqueries from dual always returns exactly one row,
                // with a zero count where no notes match.
                sqlStatement = "select " +
                        "(select count(p.packingnote_id) from packingnote p, routecontrol r, status s where p.status_id = s.status_id and p.routecontrol_id = r.routecontrol_id and r.routecontrol_id = ? and s.code = 10)," +
                        "(select count(p.packingnote_id) from packingnote p, routecontrol r, status s where p.status_id = s.status_id and p.routecontrol_id = r.routecontrol_id and r.routecontrol_id = ? and s.code = 20)," +
                        "(select count(p.packingnote_id) from packingnote p, routecontrol r, status s where p.status_id = s.status_id and p.routecontrol_id = r.routecontrol_id and r.routecontrol_id = ? and s.code = 30)," +
                        "(select count(p.packingnote_id) from packingnote p, routecontrol r, status s where p.status_id = s.status_id and p.routecontrol_id = r.routecontrol_id and r.routecontrol_id = ? and s.code = 40) from dual";

                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, routeControlID);
                stmt.setLong(2, routeControlID);
                stmt.setLong(3, routeControlID);
                stmt.setLong(4, routeControlID);

                rs = stmt.executeQuery();

                if (rs.next()) {
                    dtoRouteControlPackingStatus.updateCounters(rs.getInt(1),
                            rs.getInt(2),
                            rs.getInt(3),
                            rs.getInt(4));
                }

            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * True when this business unit already has an invoice header for the route control, or when
     * the route control has no invoice headers at all. False when only other business units have
     * invoiced it. On error it returns false.
     */
    @Override
    public boolean canInvoiceForBU(Transaction trans, long routeControlID, long buID) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long id = 0;
        String sqlStatement;

        try {
            sqlStatement = "select count(*) from INVOICEHEADER where Routecontrol_Id = ? and Invoicebusinessunit_Id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);
            stmt.setLong(2, buID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                if (rs.getInt(1) > 0) {
                    return true;
                }
            }

            // The first statement is closed by hand before reuse, because the finally block only
            // closes the last rs and stmt.
            rs.close();
            stmt.close();
            sqlStatement = "select count(*) from INVOICEHEADER where Routecontrol_Id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                if (rs.getInt(1) == 0) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * True when the route control qualifies for pocket PC handling: status 1 or 3, or status 0
     * with a driver who has a PDA number or a mobile device. Because routecontrol_id is bound, the
     * count can only be 0 or 1. On error the result stays false.
     */
    @Override
    public boolean isRouteControlNotImportedFromPocketPC(Transaction trans, long routeControlID) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;

        try {

            stmt = con.prepareStatement("select count(rc.routecontrol_id) " +
                    "\tfrom routecontrol rc " +
                    "\twhere ((exists (select e.employee_id from employee e" +
                    "                    where rc.drivernumber = e.employeenumber and (e.pdanumber != 0 or e.mobiledevice_id is not null)) and " +
                    "\t\t\t\t  rc.pocketpcstatus = 0) or " +
                    "\t\t\t\trc.pocketpcstatus = 1 or      " +
                    " rc.pocketpcstatus = 3) and " +
                    "\t\t\t\trc.routecontrol_id = ?");

            stmt.setLong(1, routeControlID);

            rs = stmt.executeQuery();
            rs.next();
            result = rs.getInt(1) == 1 ? true : false;


        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    @Override
    public void updateRouteControlSettlementStatusInProgress(Transaction trans, long routeControlID) throws ServerArchipelException {
        String sqlStatement = null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try {
            sqlStatement = "UPDATE ROUTECONTROL SET " +
                    "SETTLEMENTSTATUS = ?, " +
                    " SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                    " WHERE ROUTECONTROL_ID = ? " +
                    "AND SETTLEMENTSTATUS = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setInt(1, 2);
            stmt.setLong(2, trans.getSysUserID());
            stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, routeControlID);
            stmt.setInt(5, 1);

            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public ArrayList getRouteControlforPDA(Transaction trans, long employeeNr, long plantID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        ArrayList a1 = null;
        try {

            // The left outer join keeps route controls that have no matching truck. The truck
            // description is then null.
            stmt = con.prepareStatement("select rc.routecontrol_id, e.name, t.description  from routecontrol rc " +
                    "  \n left outer join truck t on rc.truckcode = t.code and t.plant_id = ? " +
                    " , employee e  " +
                    " where rc.drivernumber = ? and rc.pocketpcstatus = 3  " +
                    " and e.employeenumber = rc.drivernumber " +
                    " and  e.plant_id = ? " +
                    " and rc.plant_id = ? " +
                    " order by rc.drivingdate ");

            stmt.setLong(1, plantID);
            stmt.setLong(2, employeeNr);
            stmt.setLong(3, plantID);
            stmt.setLong(4, plantID);

            rs = stmt.executeQuery();

            // getFetchSize is only a capacity hint. The list still grows as rows are added.
            a1 = new ArrayList(rs.getFetchSize());
            RouteControl rc;
            while (rs.next()) {
                rc = new RouteControl(rs.getLong(1));
                // loadInfo replaces the driver and truck objects, so the name and description from
                // this row are applied afterwards, and only when those objects exist.
                loadInfo(trans, rc);
                pdRoute.loadInfo(trans, rc.getRoute());
                if (rc.getDriver() != null) {
                    rc.getDriver().setName(rs.getString(2));
                }
                if (rc.getTruck() != null) {
                    rc.getTruck().setDescription(rs.getString(3));
                }
                a1.add(rc);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return a1;
    }

    /**
     * mark/unmark for transfer to pocketPC.
     *
     * @param trans
     * @param routeControlID
     * @param option
     * @throws ServerArchipelException
     */
    @Override
    public void updateMarkTransfer(Transaction trans, long routeControlID, int option, boolean packingNoteObligated, boolean hasOnlyPickStops) throws ServerArchipelException {
        String sqlStatement = null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtSDL = null;
        PreparedStatement stmtPLPC = null;
        PreparedStatement stmtDelete = null;
        ResultSet rs = null;
        ResultSet rsSDL = null;
        ResultSet rsPLPC = null;

        try {
            if (option == 1) {

                if (hasBDE()) {

                    // Stop clean-up only runs for a route control that can still be marked: status
                    // 0 and packing status at least 2. Otherwise the update below runs alone.
                    sqlStatement = "SELECT  DRIVINGDATE " +
                            " FROM ROUTECONTROL " +
                            " WHERE ROUTECONTROL_ID = ? and POCKETPCSTATUS = 0 and PACKINGSTATUS >=2 ";

                    stmt = con.prepareStatement(sqlStatement);

                    stmt.setLong(1, routeControlID);
                    rs = stmt.executeQuery();

                    java.sql.Date drivingDate;
                    if (rs.next()) {

                        drivingDate = rs.getDate(1);
                        // The statement and result set are closed before stmt and rs are reused
                        // for the stop query.
                        DbUtils.close(stmt);
                        DbUtils.close(rs);

                        //stops of the route control without packing note, straight even return or invoice
                        sqlStatement = " select stop_id from stop s " +
                                " where s.routestop_id is not null and s.status <> 1 and s.routecontrol_id = ? and \n" +
                                " not exists (select pn.packingnote_id from packingnote pn where pn.routecontrol_id = ? and pn.stop_id = s.stop_id ) and \n" +
                                " not exists (select sr.straightevenreturn_id  from straightevenreturn sr  where sr.stop_id = s.stop_id )  and not exists (select ih.stop_id\n" +
                                " from invoiceheader ih\n" +
                                " where ih.stop_id = s.stop_id)";
                        stmt = con.prepareStatement(sqlStatement);
                        stmt.setLong(1, routeControlID);
                        stmt.setLong(2, routeControlID);

                        rs = stmt.executeQuery();

                        // Checks whether the stop's customer has an active product list entry with
                        // delayed even exchange and a soil count method on the driving date. The
                        // dateinactive bound is exclusive.
                        stmtPLPC =
                                con.prepareStatement("select plpc.productlistpercustomer_id  from  \n" +
                                        "                 productlistpercustomer plpc, stop s  where \n" +
                                        "                 s.stop_id = ? and plpc.customer_id = s.customer_link_id and\n" +
                                        "                  plpc.delayedevenexchange <> 0 and plpc.soilcountmethod <>0 and\n" +
                                        "                  plpc.dateactive <= ? and plpc.dateinactive > ?   ");

                        stmtPLPC.setDate(2, drivingDate);
                        stmtPLPC.setDate(3, drivingDate);

                        long sizestar_id = -1;
                        try {
                            // When the "*" size definition cannot be found, -1 leaves out the
                            // wildcard size match and its parameter.
                            sizestar_id = HelperService.getIDByCode(trans, "SIZEDEFINITION", "CODE",
                                    "SIZEDEFINITION_ID", "*");
                        } catch (Exception e) {
                            sizestar_id = -1;
                        }

                        String sqlStatementSDL = "select sdl.standarddeliveryline_id  from " +
                                "    productlistpercustomer plpc, productlistperdistribpoint plpd, \n" +
                                "    standarddeliveryline sdl, stop s  where \n" +
                                "    s.stop_id = ? and plpc.customer_id = s.customer_link_id and plpc.delayedevenexchange <> 0 and \n" +
                                "    plpc.dateactive <= ? and plpc.dateinactive > ? and     plpc.soilcountmethod <> 0  and  plpc.product_id = plpd.product_id and \n" +
                                "    plpc.finishingmethod_id = plpd.finishingmethod_id and \n";
                        if (sizestar_id != -1L) {
                            sqlStatementSDL += "    (plpc.sizedefinition_id = plpd.sizedefinition_id or plpc.sizedefinition_id = ?) and \n";
                        } else {
                            sqlStatementSDL += "    (plpc.sizedefinition_id = plpd.sizedefinition_id ) and \n";
                        }

                        sqlStatementSDL += "    sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id and \n" +
                                "    sdl.productlistpercustomer_id = plpc.productlistpercustomer_id and \n" +
                                "    sdl.dateactive <= ? and sdl.dateinactive > ? ";

                        stmtDelete = con.prepareStatement("delete stop where stop_id = ? ");
                        stmtSDL = con.prepareStatement(sqlStatementSDL);

                        stmtSDL.setDate(2, drivingDate);
                        stmtSDL.setDate(3, drivingDate);
                        // Parameter positions shift with the optional size parameter. With the
                        // wildcard the SDL dates go to 5 and 6, without it to 4 and 5.
                        int idx = 4;
                        if (sizestar_id != -1L) {
                            stmtSDL.setLong(idx++, sizestar_id);
                        }
                        stmtSDL.setDate(idx++, drivingDate);
                        stmtSDL.setDate(idx++, drivingDate);

                        StandardDeliveryLine sdl;

                        while (rs.next()) {
                            long stopid = rs.getLong(1);
                            //first verifies that plpc is delayedeven exchange or not
                            stmtPLPC.setLong(1, stopid);

                            // The previous result set is closed before the statement runs again
                            // for the next stop.
                            if (rsPLPC != null) {
                                rsPLPC.close();
                            }
                            rsPLPC = stmtPLPC.executeQuery();

                            // A stop with no qualifying product list entry is deleted right away.
                            // A failed delete is only logged, so the loop carries on with the
                            // other stops.
                            if (!rsPLPC.next()) {
                                //not delayedeven delete
                                try {
                                    stmtDelete.setLong(1, stopid);
                                    stmtDelete.executeUpdate();
                                } catch (Exception e) {
                                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                                }
                                continue;
                            }
                            //now verifies if at least one sdl with timing stop is valid
                            stmtSDL.setLong(1, stopid);

                            if (rsSDL != null) {
                                rsSDL.close();
                            }
                            rsSDL = stmtSDL.executeQuery();


                            // Once one line has a temporary stop on the driving date, plpcValid
                            // stays false for every later line, so only lines before the first
                            // such line can keep the stop. The loop ends as soon as a stop is
                            // kept.
                            boolean plpcValid = true;
                            boolean deleteStop = true;
                            while (rsSDL.next() && deleteStop) {
                                sdl = new StandardDeliveryLine(rsSDL.getLong(1));
                                sdl.setTemporaryDeliveryStops(pdTemporaryDeliveryStop.loadAll(trans, sdl.getID()));

                                if (sdl.hasYearWeekStop(drivingDate) || sdl.hasWeekStop(drivingDate) || sdl.hasDateStop(drivingDate)) {
                                    plpcValid = false;
                                }
                                if (plpcValid) {
                                    deleteStop = false;
                                }
                            }

                            // The stop is also deleted when no standard delivery line matches at
                            // all.
                            if (deleteStop) {
                                //delete stop
                                try {
                                    stmtDelete.setLong(1, stopid);
                                    stmtDelete.executeUpdate();
                                } catch (Exception e) {
                                    ;
                                }
                            }
                        }
                    }
                }

                // Packing status at least 2 is required only when packing notes are obligatory and
                // the route has more than pick stops.
                sqlStatement = "UPDATE ROUTECONTROL SET " +
                        "POCKETPCSTATUS = 3, " +
                        " SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                        " WHERE ROUTECONTROL_ID = ? and POCKETPCSTATUS = 0 " + //only available to mark
                        ((!hasOnlyPickStops && packingNoteObligated) ? "and PACKINGSTATUS >=2 " : "");//for marking, packing status should be at least 2

            } else if (option == 2) {
                sqlStatement = "UPDATE ROUTECONTROL SET " +
                        "POCKETPCSTATUS = 0, " +
                        " SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                        " WHERE ROUTECONTROL_ID = ? and POCKETPCSTATUS = 3";  // only available to unmark
            } else {
                //any other option
                sqlStatement = "UPDATE ROUTECONTROL SET " +
                        "POCKETPCSTATUS = 3, " +
                        " SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                        " WHERE ROUTECONTROL_ID = ? and POCKETPCSTATUS = 1"; // only available to set in progress (3)
            }

            // The stop query statement is closed before stmt is reassigned. In the finally block
            // only the update statement remains for stmt, while rs is still the stop result set.
            DbUtils.close(stmt);

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, trans.getSysUserID());
            stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, routeControlID);
            stmt.executeUpdate();

        } catch (RuntimeException e) {
            throw e;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmtDelete);
            DbUtils.close(stmtSDL);
            DbUtils.close(stmtPLPC);
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * @param trans
     * @param routeID
     * @return all routecontrols for a route whose packing status is not 4, or null if there are none
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getNotCompletePackingRouteControls(Transaction trans, long routeID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = null;

        try {
            String sqlStmt = "select rc.routecontrol_id, rc.drivingdate from routecontrol rc where rc.route_id = ? and rc.packingstatus <> 4 ";

            stmt = con.prepareStatement(sqlStmt);

            RouteControl rc = null;
            stmt.setLong(1, routeID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                rc = new RouteControl(rs.getLong(1));
                rc.setDrivingDate(rs.getDate(2));
                if (result == null) {
                    result = new ArrayList();
                }
                result.add(rc);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    /**
     * @param trans
     * @param routeID
     * @param minDrivingDate
     * @return the first routecontrol of the route driving on or after minDrivingDate, or null
     * @throws ServerArchipelException
     */
    @Override
    public RouteControl getRCForOptimizingStatus(Transaction trans, long routeID, java.sql.Date minDrivingDate) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        RouteControl rc = null;
        try {

            String sqlStmt = "select rc.routecontrol_id \n" +
                    " from routecontrol rc, route r \n" +
                    " where rc.route_id = r.route_id \n" +
                    "       and rc.drivingdate >= ? \n" +
                    "       and r.route_id = ? \n" +
                    " order by rc.drivingdate asc ";
            stmt = con.prepareStatement(sqlStmt);

            stmt.setDate(1, minDrivingDate);
            stmt.setLong(2, routeID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                rc = new RouteControl(rs.getLong(1));
                loadInfo(trans, rc);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return rc;
    }
}
