package obvatia.dal.billing;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.CGPSortBox;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTORouteInfoCGP;
import obvatia.dto.billing.DTOStopDetailsCGP;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * All methods use the connection of the given transaction and never commit or close it. Only
 * statements and result sets are closed here.
 */
@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {

    /**
     * Links packing notes which have no stop to the stops of the given route control. Only those notes which have the
     * same customer, plant, route and delivery date as the stop are linked.
     *
     * @param trans             the transaction to use
     * @param routeControlId    the route control whose stops the notes are connected to
     * @param fixedDeliveryPoint defines if only stops with a deliverypoint (matched on the note's deliverypoint) or only
     *                           stops without one are handled
     */
    private void updateNotConnectedNotes(Transaction trans, long routeControlId, boolean fixedDeliveryPoint)
            throws ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;
        PreparedStatement stmtUpdate = null;
        ResultSet rs = null;
        String sqlStatement = null;
        String sqlStatementUpdate = null;
        int idx = 1;
        try {
            con = trans.getConnection();

            sqlStatement = "SELECT rc.drivingdate, rc.originaldrivingdate, rc.route_id, rc.plant_id \n"
                    + "       , s.stop_id, s.stopnumber, s.customer_link_id, s.deliverypoint_id \n"
                    + "FROM stop s, routecontrol rc \n"
                    + "WHERE s.routecontrol_id = rc.routecontrol_id \n"
                    + "      AND s.Status <> ? \n"
                    + "      AND s.Status <> ? \n"
                    + "      AND rc.routecontrol_id = ? \n"
                    + (fixedDeliveryPoint ? "      AND s.deliverypoint_id is NOT NULL "
                    : "      AND s.deliverypoint_id is NULL ") + "";

            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt.setInt(idx++, 1);
            stmt.setInt(idx++, 2);
            stmt.setLong(idx++, routeControlId);

            sqlStatementUpdate = "UPDATE packingnote a \n"
                    + "SET a.stop_id = ?, a.stopnumber = ?, a.routecontrol_id = ?, a.systemuser_id = ?, a.timestamp = ? \n"
                    + "WHERE a.packingnote_id IN \n"
                    + "      (SELECT pn.packingnote_id FROM packingnote pn, distributionpoint dp, department d, businessunit b \n"
                    + "       WHERE pn.stop_id IS NULL \n"
                    + "             AND pn.distributionpoint_id = dp.distributionpoint_id \n"
                    + "             AND dp.department_id = d.department_id \n"
                    + "             AND pn.processbusinessunit_id = b.businessunit_id \n"
                    + "             AND pn.route_id = ? \n"
                    + "             AND (pn.deliverydate = ? OR pn.deliverydate = ?) \n"
                    + "             AND d.customer_id = ? \n"
                    + "             AND b.plant_id = ? \n"
                    + (fixedDeliveryPoint ? "             AND pn.deliverypoint_id = ? \n" : "")
                    + "       ) ";
            // Only notes that still have no stop are updated. A note already linked by an earlier
            // row is not relinked to a later stop.
            stmtUpdate = con.prepareStatement(sqlStatementUpdate);

            Stop s = null;
            RouteControl rc = null;
            // One timestamp is taken per call, so every note linked in this run gets the same
            // value.
            java.sql.Timestamp sysDateTime = new java.sql.Timestamp(System.currentTimeMillis());
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;

                // All rows come from the same route control, so its columns are identical on every
                // row and are read only once.
                if (rc == null) {
                    rc = new RouteControl(routeControlId);
                    rc.setDrivingDate(rs.getDate(idx++));
                    rc.setOriginalDrivingDate(rs.getDate(idx++));
                    rc.setRoute(new Route(rs.getLong(idx++)));
                    rc.setPlant(new Plant(rs.getLong(idx++)));
                } else {
                    // The four route control columns are skipped on later rows to keep idx aligned
                    // with the stop columns.
                    idx++; // drivingDate
                    idx++; // originalDrivingDate
                    idx++; // Route
                    idx++; // Plant
                }

                s = new Stop(rs.getLong(idx++));
                s.setStopNumber(rs.getInt(idx++));
                s.setCustomer(new Customer(rs.getLong(idx++)));
                long dipId = rs.getLong(idx++);
                // getLong gives 0 for a NULL column, so wasNull is what tells a stop without a
                // delivery point apart from id 0.
                if (rs.wasNull()) {
                    s.setDeliveryPoint(null);
                } else {
                    s.setDeliveryPoint(new DeliveryPoint(dipId));
                }

                s.setRouteControl(rc);

                // The update statement is reused for every stop, so parameters are cleared before
                // each bind.
                stmtUpdate.clearParameters();
                idx = 1;
                stmtUpdate.setLong(idx++, s.getID());
                stmtUpdate.setInt(idx++, s.getStopNumber());
                stmtUpdate.setLong(idx++, s.getRouteControl().getID());
                stmtUpdate.setLong(idx++, trans.getSysUserID());
                stmtUpdate.setTimestamp(idx++, sysDateTime);
                stmtUpdate.setLong(idx++, s.getRouteControl().getRoute().getID());
                // A note matches when its delivery date equals either the driving date or the
                // original driving date of the route control.
                stmtUpdate.setDate(idx++, s.getRouteControl().getDrivingDate());
                stmtUpdate.setDate(idx++, s.getRouteControl().getOriginalDrivingDate());
                stmtUpdate.setLong(idx++, s.getCustomer().getID());
                stmtUpdate.setLong(idx++, s.getRouteControl().getPlant().getID());
                // The delivery point placeholder exists only when fixedDeliveryPoint is true. The
                // bind count must follow the same flag as the SQL. In that mode the SELECT returns
                // only stops with a delivery point, so getDeliveryPoint is not null here.
                if (fixedDeliveryPoint) {
                    stmtUpdate.setLong(idx++, s.getDeliveryPoint().getID());
                }
                stmtUpdate.executeUpdate();

            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
                // stmtUpdate is closed separately because DbUtils.close here receives only the
                // query cursor and statement.
                if (stmtUpdate != null) {
                    stmtUpdate.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }





    /**
     * Get RouteInfoCGP for an RouteControl
     * @param trans the transaction to use
     * @param routeControlId The RouteControlID to get the info for
     * @return RouteInfoCGP with the number of not packed batches, the percentage complete, the number of packing notes
     *          from storage and the CGP details of each stop, or null if the route control is not found
     */
    @Override
    public DTORouteInfoCGP getRouteInfoCGPRouteCollection(Transaction trans, long routeControlId) throws ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        int idx = 1;
        DTORouteInfoCGP dto = null;
        try {
            con = trans.getConnection();

            sqlStatement = "SELECT rc.route_id, rc.drivingdate \n"
                    + "       , (SELECT COUNT(b.cgpbatch_id) FROM cgpbatch b, cgpbatchcontents c \n"
                    + "          WHERE b.cgpbatch_id = c.cgpbatch_id \n"
                    + "                AND b.status <> ? \n"
                    + "                AND c.route_id = rc.route_id \n"
                    + "                AND c.deliverydate = rc.drivingdate) notPackedBaches \n"
                    + "       , (SELECT COUNT(b.cgpbatch_id) FROM cgpbatch b, cgpbatchcontents c \n"
                    + "          WHERE b.cgpbatch_id = c.cgpbatch_id \n"
                    + "                AND c.route_id = rc.route_id \n"
                    + "                AND c.deliverydate = rc.drivingdate) totalBatches \n"
                    + "       , (SELECT COUNT(pn.packingnote_id) FROM packingnote pn \n"
                    + "          WHERE pn.routecontrol_id = rc.routecontrol_id AND pn.store = 'Y') storagePackingNotes \n"
                    + "FROM routecontrol rc \n"
                    + "WHERE rc.routecontrol_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt.setInt(idx++, 3);
            stmt.setLong(idx++, routeControlId);
            rs = stmt.executeQuery();
            if (rs.next()) {
                dto = new DTORouteInfoCGP(routeControlId);
                idx = 1;
                // route_id and drivingdate are read only to advance idx. The DTO does not use
                // them.
                rs.getLong(idx++); // route_id
                rs.getDate(idx++); // drivingdate
                int notPackedBatches = rs.getInt(idx++);
                int toalBatches = rs.getInt(idx++);
                int packedBatches = toalBatches - notPackedBatches;
                // With no batches at all the percentage is 0, which avoids dividing by zero.
                // Example: 8 batches, 2 not packed gives 6 packed, so 75.00.
                double percentageComplete = toalBatches == 0 ? 0 : ABSUtil.round(100.0 * packedBatches / toalBatches, 2);
                dto.setNoOfBatchesNotPacked(notPackedBatches);
                dto.setPercentageComplete(percentageComplete);
                dto.setNoOfPackingNotesFromStorage(rs.getInt(idx++));
            
            } else {
                // No route control row means null is returned, and the stop query is never run.
                return null;
            }

            // The first cursor and statement are closed before the variables are reused. The
            // finally block only closes the last ones assigned.
            rs.close();
            stmt.close();
            
            boolean shouldCaclulcateCounts = false;

            sqlStatement = "SELECT s.stop_id, s.stopnumber \n"
                    + "       , s.customer_link_id, c.customernumber, c.name, c.cgpseal, c.cgpcontainer, a.city \n"
                    + "       , pn.packingnote_id, pn.notenumber, pn.origin, pn.store, pn.cgpworkstation_id, w.description \n"
                    + "       , (SELECT COUNT(ui.uniqueitem_id) \n"
                    + "          FROM uniqueitem ui, stay sy, uniqueitemnonpool uinp, weareremployment we, wearer w \n"
                    + "          WHERE ui.uniqueitem_id = uinp.uniqueitem_id \n"
                    + "                AND uinp.weareremployment_id = we.weareremployment_id \n"
                    + "                AND we.wearer_id = w.wearer_id \n"
                    + "                AND w.customer_id = s.customer_link_id \n"
                    + "                AND ui.stay_id = sy.stay_id \n"
                    + "                AND sy.staynr IN (?, ?, ?, ?) \n"
                    + "         ) noOfMancos \n"
                    + "       , (SELECT SUM(pnl.deliveredamount) FROM packingnoteline pnl \n"
                    + "          WHERE pnl.packingnote_id = pn.packingnote_id \n"
                    + "       ) noOfItems \n"
                    + "       , (SELECT COUNT(bac.customer_link_id) FROM cgpbatch ba, cgpbatchcontents bac \n"
                    + "          WHERE ba.cgpbatch_id = bac.cgpbatch_id \n"
                    + "                AND ba.status <> ? \n"
                    + "                AND bac.route_id = rc.route_id \n"
                    + "                AND bac.deliverydate = rc.drivingdate \n"
                    + "                AND bac.customer_link_id = s.customer_link_id) \n"
                    + "FROM stop s \n"
                    + "     LEFT OUTER JOIN packingnote pn ON pn.stop_id = s.stop_id \n"
                    + "     LEFT OUTER JOIN workstation w ON w.workstation_id = pn.cgpworkstation_id \n"
                    + "     , customer c, address a \n"
                    + "     , routecontrol rc \n"
                    + "WHERE s.routecontrol_id = rc.routecontrol_id \n"
                    + "      AND rc.routecontrol_id = ? \n"
                    + "      AND c.customer_id = s.customer_link_id \n"
                    + "      AND a.address_id = c.visitaddress_id \n"
                    + "ORDER BY s.stopnumber DESC, c.customernumber ";
            
            stmt = con.prepareStatement(sqlStatement);
            
            idx = 1;
            stmt.setInt(idx++, 10);
            stmt.setInt(idx++, 31);
            stmt.setInt(idx++, 32);
            stmt.setInt(idx++, 33);
            stmt.setInt(idx++, 3);
           
            stmt.setLong(idx++, routeControlId);
            ArrayList<DTOStopDetailsCGP> stops = new ArrayList<DTOStopDetailsCGP>();
            DTOStopDetailsCGP s = null;
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;

                // One DTO is built per result row. Because of the outer join, a stop with several
                // notes yields several entries, one per note.
                s = new DTOStopDetailsCGP(rs.getLong(idx++));
                s.setStopNumber(rs.getInt(idx++));
                s.setCustomerId(rs.getLong(idx++));
                s.setCustomerNumber(rs.getLong(idx++));
                s.setCustomerName(rs.getString(idx++));
                byte cgpSeal = rs.getByte(idx++);
                byte cgpContainer = rs.getByte(idx++);
                s.setCity(rs.getString(idx++));
                boolean fromStorage = false;

                s.setPnId(rs.getLong(idx++));
                // wasNull refers to the packingnote_id read just before. It is true when the outer
                // join found no note for this stop.
                if (!rs.wasNull()) {
                    shouldCaclulcateCounts = true;
                    s.setPnNumber(rs.getLong(idx++));
                    s.setPnOrigin(rs.getInt(idx++));
                    fromStorage = "Y".equalsIgnoreCase(rs.getString(idx++));
                    s.setPnCgpWorkstationId(rs.getLong(idx++));
                    s.setPnCgpWorkstationDescription(rs.getString(idx++));
                }
                else {
                    // Keeps the id at 0 for a stop without a note. The status rules and the count
                    // loop treat pnId <= 0 as "no note".
                    s.setPnId(0L);
                    // Skips the five remaining note columns (number, origin, store, workstation
                    // id, description) so idx lands on noOfMancos. This count must match the note
                    // columns in the SELECT.
                    idx += 5;
                }

                s.setCgpManco(rs.getInt(idx++));
                s.setPnTotalDeliveredAmount(rs.getInt(idx++));
                int noOfBatchContents = rs.getInt(idx++);
                // getInt returns 0 for NULL anyway; noOfBatchContents is also forced to 0 here so
                // the status rules never see a NULL value.
                if (rs.wasNull()) {
                    noOfBatchContents = 0;
                }

                // first matching condition decides the CGP status of the stop
                int status = -1;
                if (fromStorage) {
                    status = 1;
                }
                if (status == -1 && (cgpSeal == 1)) {
                    status = 2;
                }
                if (status == -1 && (cgpContainer == 1)) {
                    status = 3;
                }
                // A stop without a note still gets status 5 when batches for its customer exist
                // that are not in status 3.
                if (status == -1 && s.getPnId() <= 0 && noOfBatchContents > 0) {
                    status = 5;
                }
                if (status == -1 && s.getPnId() > 0 && !fromStorage) {
                    status = 6;
                }
                // 4 is the fallback when no rule matched.
                if (status == -1) {
                    status = 4;
                }
                s.setCgpStatus(status);

                stops.add(s);
            }
            
            // The per-note count query only runs when at least one stop had a note. Otherwise
            // cgpCount stays at its default for every stop.
            if (shouldCaclulcateCounts) {
            
                rs.close();

                stmt.close();

                sqlStatement = "SELECT SUM(PNL.VARIATIONAMOUNT), \n"
                        + "       SUM(PNL.DELIVEREDAMOUNT), \n"
                        + "       (SELECT SUM(CNL.DELIVEREDAMOUNT) \n"
                        + "        FROM PACKINGNOTE CN, PACKINGNOTELINE CNL \n"
                        + "        WHERE CN.ORIGIN = ? \n"
                        + "              AND CN.CORRECTIONFORNOTE_ID = PNL.PACKINGNOTE_ID \n"
                        + "              AND CN.PACKINGNOTE_ID = CNL.PACKINGNOTE_ID \n"
                        + "              AND CNL.PRODUCT_ID = PNL.PRODUCT_ID \n"
                        + "              AND CNL.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID \n"
                        + "              AND CNL.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID) \n"
                        + "FROM PACKINGNOTELINE PNL \n"
                        + "WHERE PNL.PACKINGNOTE_ID = ? \n"
                        + "      AND PNL.VARIATIONAMOUNT > PNL.DELIVEREDAMOUNT \n"
                        + "GROUP BY PNL.PACKINGNOTE_ID, PNL.PRODUCT_ID, PNL.SIZEDEFINITION_ID, PNL.FINISHINGMETHOD_ID \n";
                stmt = con.prepareStatement(sqlStatement);
                for(DTOStopDetailsCGP stop : stops) {
                    // Stops without a note are skipped, so their cgpCount is left untouched.
                    if (stop.getPnId() <= 0) {
                        continue;
                    }
                    // The statement is reused for every note, so parameters are cleared before
                    // binding the next note.
                    stmt.clearParameters();
                    idx = 1;
                    stmt.setInt(idx++, 3);
                    stmt.setLong(idx++, stop.getPnId());

                    int cgpCount = 0;
                    rs = stmt.executeQuery();
                    while (rs.next()) {
                        // Each group adds variation minus delivered minus the delivered amount of
                        // its correction notes. getInt reads a NULL correction sum as 0. Example:
                        // variation 10, delivered 6, correction 3 adds 1.
                        cgpCount = cgpCount + rs.getInt(1) - rs.getInt(2) - rs.getInt(3);
                    }
                    stop.setCgpCount(cgpCount);
                    rs.close();
                }
            }
            dto.setStops(stops);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }

        return dto;

    }



    /**
     * Get every route for CGP route collection
     * @param trans             the transaction to use
     * @param sc the selection criteria
     * @return all routes with collect workstation and district plant for each one
     */
    @Override
    public ArrayList<RouteControl> getAllRoutesForCgpRouteCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        
        ArrayList<RouteControl> ret = null;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            // At least one selection condition is required. This prevents an unrestricted query
            // over all route controls.
            if (sc == null || sc.getConditions() == null || sc.getConditions().size() == 0) {
                throw new IllegalArgumentException("Method should be called with at least on selection!!!");
            }

            con = trans.getConnection();

            sqlStatement = "SELECT A.ROUTECONTROL_ID, A.DRIVINGDATE \n"
                        + "       , ROUTE.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION \n"
                        + "       , ROUTE.DISTRICT_ID, D.CODE, D.DESCRIPTION \n"
                        + "       , A.COLLECTWORKSTATION_ID, W.CODE, W.DESCRIPTION \n"
                        + "FROM ROUTECONTROL A JOIN WORKSTATION W ON W.WORKSTATION_ID = A.COLLECTWORKSTATION_ID \n"
                        + "     , ROUTE, DISTRICT D \n"
                        + "WHERE A.ROUTE_ID = ROUTE.ROUTE_ID \n"
                        + "      AND ROUTE.DISTRICT_ID = D.DISTRICT_ID \n";
            // The placeholders produced by getSQLWhere must be in the same order that
            // doBindVariables binds them.
            sqlStatement = sqlStatement.concat(" AND " + getSQLWhere(sc));

            sqlStatement = sqlStatement.concat(" ORDER BY ROUTE.ROUTENUMBER ");

            stmt = con.prepareStatement(sqlStatement);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            int idx = 1;
            RouteControl rc = null;
            ret = new ArrayList<RouteControl>();
            while (rs.next()) {
                idx = 1;
                rc = new RouteControl(rs.getLong(idx++));
                rc.setDrivingDate(rs.getDate(idx++));

                rc.setRoute(new Route(rs.getLong(idx++)));
                rc.getRoute().setRouteNumber(rs.getInt(idx++));
                rc.getRoute().setDescription(rs.getString(idx++));
                rc.getRoute().setDistrictPlant(new DistrictPlant(rs.getLong(idx++)));
                rc.getRoute().getDistrictPlant().setCode(rs.getString(idx++));
                rc.getRoute().getDistrictPlant().setDescription(rs.getString(idx++));
                rc.setCollectWorkstation(new Workstation(rs.getLong(idx++)));
                rc.getCollectWorkstation().setCode(rs.getString(idx++));
                rc.getCollectWorkstation().setDescription(rs.getString(idx++));
                ret.add(rc);
            }
        } catch (RuntimeException e) {
            // Runtime exceptions, including the IllegalArgumentException above, are rethrown as
            // they are. Other exceptions go to the server handler.
            throw e;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return ret;
    }


    /**
     * Update Given routes' collect workstation
     * @param trans             the transaction to use
     */
    @Override
    public void updateRoutesControlCollectWorkstation(Transaction trans, long districtID, long workstationID, ArrayList routeControls) throws ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            con = trans.getConnection();

            StringBuilder rcIDS = new StringBuilder("");
            for (int i = 0; i < routeControls.size(); i++) {
                // parsed as a number so that only ids end up in the statement
                ABSUtil.concatenateStringsToStringBuilder(rcIDS, new String[] {
                        String.valueOf(Long.parseLong(String.valueOf(routeControls.get(i)))), ","});
            }
            // The trailing 0 closes the comma list: ids 5 and 7 give "5,7,0". An empty list gives
            // "in (0)".
            rcIDS.append("0");

            sqlStatement = "update routecontrol rc \n"
                    + "set rc.collectworkstation_id = ?, rc.timestamp = ?, rc.systemuser_id = ? \n"
                    + "where rc.routecontrol_id in (" + rcIDS.toString() + ")";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workstationID);
            stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
            // The user id comes from the session profile here, not from the transaction as in
            // updateNotConnectedNotes.
            stmt.setLong(3, getSession().getSysUserProfile().getID());
            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
    /**
     * Get RouteControl Collect Workstation to use on Packing screen for cgpSortBox
     * @param trans the transaction to use
     */
    @Override
    public String getRouteControlCollectWorkstationForPackingScreenSortBox(Transaction trans, CGPSortBox cgpSortBox) throws ServerArchipelException {

        // The connection is taken outside the try, so a failure there is not passed to the
        // exception handler.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Returns an empty string when no route control matches or when the query fails. When
        // several rows match, only the first code is used.
        String result = "";
        try {
            String sqlString = " select ws.code\n" +
            "  from routecontrol rc, workstation ws\n" +
            " where rc.route_id = ?\n" + 
            "   and rc.drivingdate = ?\n" + 
            "   and rc.collectworkstation_id = ws.workstation_id";
            stmt = con.prepareStatement(sqlString);
            stmt.setLong(1, cgpSortBox.getRoute().getID());
            stmt.setDate(2, cgpSortBox.getDeliveryDate());
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = rs.getString(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }
}
