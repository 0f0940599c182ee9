package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.scan.BulkPutUpRouteView;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTORouteControlPackingStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {

    /**
     * Any failure while looking up the module is treated as the module being absent.
     */
    public boolean hasCGPWORKSPOTS() {
        boolean hasCGPWORKSPOTS = false;
        try {
            hasCGPWORKSPOTS = AppServer.getInstance().hasModule("CGPWORKSPOTS");
        } catch (Exception e) {
            hasCGPWORKSPOTS = false;
        }
        return hasCGPWORKSPOTS;
    }

    @Override
    public void updatePackingStatusAfterPNProcessing(Transaction trans, ArrayList routeControls) throws ServerArchipelException {
        // -1 is not positive, so no packing note is excluded from the check.
        updatePackingStatusAfterPNProcessing(trans, routeControls, -1L);
    }
    
    @Override
    public void updatePackingStatusAfterPNProcessing(Transaction trans, ArrayList routeControls, long pnIDToExclude) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement= new StringBuilder()
                                    .append(" update routecontrol a\n" )
                                    .append(" set a.packingstatus=\n" + 4 + " where \n")
                                    .append(" not exists\n(\n select 1 from packingnote pn, status s\n" )
                                    .append(" where \n pn.status_id=s.status_id\n and s.statustype='PN' and s.code not in (30, 40 ) \n")
                                    .append(" and pn.routecontrol_id=a.routecontrol_id\n")
                                    .append(pnIDToExclude > 0 ? " and pn.packingnote_id <>  " + pnIDToExclude:" ")
                                    .append(" )\n")
                                    .append(" and exists (select 1 from packingnote pn where  pn.routecontrol_id = a.routecontrol_id)\n")
                                    .append("\n")
                                    .append(" and a.packingstatus <>  ").append(4)
                                    .append(" and ").append(ABSUtil.prepareConditionsForSqlInSplitted("a.routecontrol_id", routeControls.size()))
                                    .toString();
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            for (int i = 0; i < routeControls.size(); i++) {
                stmt.setLong(i + 1, (Long) routeControls.get(i));
            }
            long rows = stmt.executeUpdate();
            logger.debug("updatePackingStatusAfterPNProcessing, rows updated=" + rows);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "updatePackingStatusAfterPNProcessing: " + e.getMessage());
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public ArrayList<RouteControl> getRouteControlForBagTransferStatusControl(Transaction trans, SelectionCriteria sc, int daysBefore, int daysAfter) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<RouteControl> al = new ArrayList<RouteControl>();
        // Cancelled notes, PN code 40, are left out of the total bag count.
        long statusPNCancelled = AppServer.getInstance().getStatusID("PN", "40", getSession().getLocale());
        try {
            String sqlStatement = new StringBuilder()
                    .append("select rc.routecontrol_id, rc.drivingdate, r.route_id,")
                    .append("        r.routenumber,")
                    .append("        r.description,")
                    .append("        (select count(1)")
                    .append("           from packingnote pn")
                    .append("          where pn.routecontrol_id = rc.routecontrol_id and pn.status_id <> ").append(statusPNCancelled).append(") totalBags, ")
                    .append("       (select count(1) ")
                    .append("          from packingnote pn ")
                    .append("         where pn.routecontrol_id = rc.routecontrol_id ")
                    .append("           and pn.status_id = (select s.status_id ")
                    .append("                                 from status s ")
                    .append("                                where s.statustype = '").append("PN").append("'")
                    .append("                                  and s.code = ").append("30").append(")) bagsProcessed, ")
                    .append("       (select /* index (BT XIF3BAGTAG) */ count(1) ")
                    .append("          from packingnote pn, bagtag bt ")
                    .append("         where pn.packingnote_id = bt.packingnote_id ")
                    .append("           and pn.routecontrol_id = rc.routecontrol_id ")
                    .append("           and bt.stay_id in (select st.stay_id ")
                    .append("                               from stay st ")
                    .append("                              where st.staytype = ").append(6)
                    .append("                                and st.staynr in (").append(20).append(", ").append(30)
                    .append("))) bagsTransferred, ")
                    .append("       rc.packingstatus, ")
                    .append("       rc.originaldrivingdate, ")
                    .append("       rc.packingdeadline, ")
                    .append("       d.day_id, d.daynumber, ")
                    .append("       dd.code, ")
                    .append("       dd.description, rc.systemuser_id, rc.timestamp ")
                    .append("  from routecontrol rc, route r, day d, day_desc dd ")
                    .append(" where rc.route_id = r.route_id ")
                    .append("   and r.drivingday_id = d.day_id ")
                    .append("   and dd.day_id = d.day_id ")
                    .append("   and dd.language_id = ").append(getSession().getCurrentLanguage().getID())
                    .append("   and rc.plant_id = ").append(getSession().getCurrentBusinessUnit().getPlant().getID())
                    .toString();

            if (daysBefore != -1) {
                sqlStatement = sqlStatement.concat("   and rc.drivingdate >= ?\n");
            }

            if (daysAfter != -1) {
                sqlStatement = sqlStatement.concat("   and rc.drivingdate <= ?\n");
            }
            
            String sqlWhere = getSQLWhere(sc);
            if(sqlWhere != null){
                sqlStatement=sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Translate the packing status description into its numeric code before binding
            SelectionCriteria.ConditionObject co = sc.getConditionForField("BTSC_PACKINGSTATUS");
            if(co != null) {
                String packingStatus = (String)co.value;
                if(packingStatus.equals("Not Put Up Printed"))
                    co.value = 1;
                else if(packingStatus.equals("Put Up Printed"))
                    co.value = 2;
                else if(packingStatus.equals("In Progress"))
                    co.value = 3;
                else if(packingStatus.equals("Completed"))
                    co.value = 4;
            }

            // A value of -1 means no lower bound and adds no placeholder, so idx only advances for
            // bounds that were added. Example: daysBefore 3 binds today minus 3 days as the
            // earliest driving date.
            if (daysBefore != -1) {
                stmt.setDate(idx++, ABSUtil.getDatePlusDays(new Date(System.currentTimeMillis()), -daysBefore));
            }

            if (daysAfter != -1) {
                stmt.setDate(idx++, ABSUtil.getDatePlusDays(new Date(System.currentTimeMillis()), daysAfter));
            }
            
            // idx here points past the date placeholders, so criteria binding starts at 1, 2 or 3
            // depending on how many bounds were added.
            if (sqlWhere != null) {
                doBindVariables(idx, stmt, sc);
            }
            rs = stmt.executeQuery();

            while (rs.next()) {
                // Columns are read in the select-list order; adding or moving a column in the
                // query requires the same change here.
                int index = 1;
                RouteControl rc = new RouteControl(rs.getLong(index++));
                rc.setDrivingDate(rs.getDate(index++));
                rc.setRoute(new Route(rs.getLong(index++)));
                rc.getRoute().setRouteNumber(rs.getInt(index++));
                rc.getRoute().setDescription(rs.getString(index++));
                rc.setNoOfBagsGenerated(rs.getInt(index++));
                rc.setNoOfBagsProcessed(rs.getInt(index++));
                rc.setNoOfBagsReceived(rs.getInt(index++));
                rc.setPackingstatus(rs.getInt(index++));
                rc.setOriginalDrivingDate(rs.getDate(index++));
                rc.setPackingDeadline(rs.getTime(index++));
                rc.getRoute().setDrivingDay(new Day(rs.getLong(index++)));
                rc.getRoute().getDrivingDay().setDayNumber(rs.getByte(index++));
                rc.getRoute().getDrivingDay().addCode(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(index++)));
                rc.getRoute().getDrivingDay().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(index++)));
                rc.setSystemUserID(rs.getLong(index++));
                rc.setTimestamp(rs.getTimestamp(index++));
                al.add(rc);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }
    
    @Override
    public DTORouteControlPackingStatus updateRouteControlPackingStatus( Transaction trans , RouteControl rc ) throws ServerArchipelException {
        // An id of -1 marks a result for which nothing was loaded; it is returned unchanged for a
        // null route control.
        DTORouteControlPackingStatus dtoRouteControlPackingStatus = new DTORouteControlPackingStatus( -1L );
        if (rc == null) {
            return dtoRouteControlPackingStatus;
        }
        boolean hasScrutinyModule = false;
        try {
            hasScrutinyModule = AppServer.getInstance().hasModule("SCRUTINY");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            hasScrutinyModule = false;
        }
        // Loads the packing note counters that decide which packing status is written below.
        loadRouteControlPackingNoteStatus(trans, rc.getID(), dtoRouteControlPackingStatus);
        
        // The checks run in a fixed order and the first match wins, so a route control with no
        // counters set becomes status 1 before the later rules are tried.
        if(!dtoRouteControlPackingStatus.hasCounters(true, true, true, true)) {
            updateColumn(trans, "ROUTECONTROL", "PACKINGSTATUS", rc.getID(), Integer.valueOf(1), 2);
            dtoRouteControlPackingStatus.setPackingStatusAfterUpdate(1);
            return dtoRouteControlPackingStatus;
        } 
        if(dtoRouteControlPackingStatus.hasCounters(false, true, true, false)) {
            updateColumn(trans, "ROUTECONTROL", "PACKINGSTATUS", rc.getID(), Integer.valueOf(3), 2);       
            dtoRouteControlPackingStatus.setPackingStatusAfterUpdate(3);
            return dtoRouteControlPackingStatus;
        } 
        if(dtoRouteControlPackingStatus.hasCounters(true, false, false, false)) {
            updateColumn(trans, "ROUTECONTROL", "PACKINGSTATUS", rc.getID(), Integer.valueOf(2), 2);       
            dtoRouteControlPackingStatus.setPackingStatusAfterUpdate(2);
            return dtoRouteControlPackingStatus;
        }
        // Unlike the branches above, this one does not return, so the scrutiny step below can
        // still run after status 4 is written.
        if(dtoRouteControlPackingStatus.hasCounters(false, false, true, true)) {
            updateColumn(trans, "ROUTECONTROL", "PACKINGSTATUS", rc.getID(), Integer.valueOf(4), 2);       
            dtoRouteControlPackingStatus.setPackingStatusAfterUpdate(4);
        }
        // When the scrutiny module is present, the value written to PACKINGNOTEGENERATION also
        // replaces the status reported in the result, overriding a 4 set just above.
        if(hasScrutinyModule) {
            boolean skipedStops = hasSkipedStops( trans , rc.getID() );
            // 1 is kept when at least one stop of this route control is outside scrutiny states 10
            // and 30; otherwise 2 is written.
            int packingNoteGen = 1;
            if ( !skipedStops )
                packingNoteGen = 2;
            updateColumn(trans, "ROUTECONTROL", "PACKINGNOTEGENERATION", rc.getID(), Integer.valueOf(packingNoteGen), 2);
            dtoRouteControlPackingStatus.setPackingStatusAfterUpdate( packingNoteGen );
        } 
        
        return dtoRouteControlPackingStatus;
    }
    
    public boolean hasSkipedStops(Transaction trans, long routeControlID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        try {
            // Counts packing notes joined to stops whose scrutiny status is neither 10 nor 30; any
            // such row means stops were skipped.
            String sqlStatement = "SELECT COUNT(PN.PACKINGNOTE_ID) FROM PACKINGNOTE PN, STOP S WHERE PN.ROUTECONTROL_ID = S.ROUTECONTROL_ID AND S.SCRUTINYSTATUS NOT IN (?, ?) AND S.ROUTECONTROL_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, 10);
            stmt.setInt(2, 30);
            stmt.setLong(3, routeControlID);
            rs = stmt.executeQuery();
            // COUNT always returns exactly one row, so next() is not checked.
            rs.next();
            result = rs.getInt(1) > 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
    
    /**
     * Both route number bounds are inclusive, and only route controls driving exactly on the given
     * date are returned.
     */
    @Override
    public ArrayList<RouteControl> getRouteControlsForRouteRangeAndDate(Transaction trans, long minRouteNo, long maxRouteNo, Date ddeliveryDate) throws ServerArchipelException {
        
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long routecontrolID = 0;
        RouteControl routecontrol = null;
        ArrayList<RouteControl> rcList = new ArrayList<RouteControl>();

        try {
            String sqlStatement = "SELECT RC.ROUTECONTROL_ID, RC.ROUTE_ID,  RC.ORIGINALDRIVINGDATE "
                    + " FROM ROUTECONTROL RC, ROUTE R where "
                    + " r.routenumber >= ? "
                    + " and r.routenumber <= ? "
                    + " and R.ROUTE_ID = RC.ROUTE_ID and "
                    + " RC.DRIVINGDATE = ? "
                    + " ";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, minRouteNo);
            stmt.setLong(2, maxRouteNo);
            stmt.setDate(3, ddeliveryDate);
            rs = stmt.executeQuery();
            while (rs.next()) {
                routecontrolID = rs.getLong(1);
                routecontrol = new RouteControl(routecontrolID);
                routecontrol.setRoute(new Route(rs.getLong(2)));
                routecontrol.setOriginalDrivingDate(rs.getDate(3));
                rcList.add(routecontrol);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return rcList;
    }
    
    @Override
    public void completeRouteForOutscanBulk(Transaction trans, long routeControlID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            // Releases one connected user and marks bulk put-up as completed, stamping the current
            // time and session user.
            String sqlStatement = "update routecontrol rc\n"
                                + "   set rc.noofconnectedusers = rc.noofconnectedusers - 1, "
                                + "  rc.bulkputuproutecompleted = 'Y', rc.timestamp=?, rc.systemuser_id = ? \n"
                                + " where rc.routecontrol_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setLong(3, routeControlID);
            stmt.executeUpdate();            
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
    @Override
    public void updateAllRouteControlsForOutscanBulk(Transaction trans, ArrayList routeList, boolean increase) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        StringBuilder routeIDs = new StringBuilder("");
        try {
            con = trans.getConnection();
            // Ids are joined with commas and no trailing comma; an empty list yields an empty IN
            // list.
            for (int i = 0; i < routeList.size(); i++) {
                routeIDs.append(String.valueOf(((BulkPutUpRouteView) routeList.get(i)).getRouteControlID()));
                if (i < routeList.size() - 1) {
                    routeIDs.append(",");
                }
            }
            String sqlStatement = new StringBuilder()
                    .append("update routecontrol rc\n")
                    .append(increase ? "   set rc.noofconnectedusers = rc.noofconnectedusers + 1,\n" : "   set rc.noofconnectedusers = rc.noofconnectedusers - 1,\n")
                    .append("   rc.timestamp=?, rc.systemuser_id = ? \n")
                    .append(" where rc.routecontrol_id in (")
                    .append(routeIDs.toString())
                    .append(")")
                    .toString();
            stmt = con.prepareStatement(sqlStatement);
            stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.executeUpdate();     
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
    @Override
    public void updateNotConnectedNotes(Transaction trans, long routeControlId) throws ServerArchipelException {
        // Runs the same update twice, once with the flag true and once false, always in that
        // order.
        updateNotConnectedNotes(trans, routeControlId, true);
        updateNotConnectedNotes(trans, routeControlId, false);
    }
    
}
