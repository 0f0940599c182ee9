package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSArrayList;

import java.sql.Connection;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {


    /**
     * Flags each route control in rclist whose id shows up among route controls of the current
     * plant that have unlinked, uninvoiced packing notes in status 10, 20 or 30 on a stop of
     * status 0 or 3. Returns the same list, which is modified in place.
     */
    private ABSArrayList calculateAssignNotLinkedForRouteControls(Transaction trans, ABSArrayList rclist) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        java.util.ArrayList<Long> ids = new java.util.ArrayList<Long>();

        String sqlStatement =
            "select /*+index(PN XIE15PACKINGNOTE)*/\n" +
            "distinct (rc.routecontrol_id)\n" +
            "  from PACKINGNOTE   PN,\n" +
            "       STOP,\n" +
            "       Status,\n" +
            "       deliverypoint dp,\n" +
            "       BUSINESSUNIT  BU,\n" +
            "       routecontrol  rc\n" +
            " where STOP.CUSTOMER_LINK_ID = dp.customer_id\n" +
            "   and pn.deliverypoint_id = dp.deliverypoint_id\n" +
            "\n" +
            "   AND nvl(PN.DELIVERYPOINT_ID, 0) = nvl(STOP.DELIVERYPOINT_ID, 0)\n" +
            "   AND PN.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\n" +
            "   AND BU.PLANT_ID = rc.plant_id\n" +
            "   AND STOP.ROUTECONTROL_ID = rc.routecontrol_id\n" +
            "   and NVL(PN.ROUTECONTROL_ID,0) = 0\n" +
            "   and NVL(pn.stop_id,0) = 0\n" +
            "   AND PN.INVOICESTATUS = 0\n" +
            "   AND PN.STATUS_ID = status.status_id\n" +
            "   and status.statustype = 'PN'\n" +
            "   and status.code in ('10', '20', '30')\n" +
            "   and ((STOP.STATUS - 0) * (STOP.STATUS - 3) = 0)\n" +
            "   and rc.plant_id = ?";

        try
        {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getCurrentBusinessUnit().getPlant().getID());
            rs = stmt.executeQuery();

            while (rs.next())
            {
                ids.add(rs.getLong(1));
            }

            java.util.Iterator<RouteControl> it = rclist.iterator();

            while (it.hasNext())
            {
                RouteControl rc = it.next();
                // ids is a list, so each contains() is a linear scan: n route controls against m
                // ids costs n*m comparisons.
                rc.setDnNotAssigned(ids.contains(rc.getID()));
            };

        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return rclist;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return rclist;
    }

    /**
     * Sets the not-assigned flag on each route control from F_assignedDN and returns true if any
     * of them has a positive count. On failure the error is handled and the flag computed so far
     * is returned.
     */
    @Override
    public boolean calculateDnNotLinked(Transaction trans, ArrayList<RouteControl> rclist) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        int idx = 1;
        boolean notLinked = false;
        HashMap<Long, Integer> hmap = new HashMap<Long, Integer>();

        String sqlStatement = "SELECT rc.routecontrol_id, F_assignedDN(rc.routecontrol_id)\n" +
        "  FROM ROUTECONTROL rc\n" +
        "WHERE rc.routecontrol_id IN (";

        java.util.Iterator<RouteControl> it = rclist.iterator();

        while (it.hasNext())
        {
            long id = it.next().getID();
            sqlStatement = sqlStatement + "?,";
            // Seeds each id with -1 so that every id in rclist has an entry even if the query
            // returns no row for it.
            hmap.put(id, -1);
        }

        // Drops the trailing comma, e.g. "IN (?,?," becomes "IN (?,?)". An empty rclist leaves "IN
        // (" and cuts it to "IN )", which fails to prepare.
        sqlStatement = sqlStatement.substring(0, sqlStatement.length() - 1) + ")";

        try
        {
            stmt = con.prepareStatement(sqlStatement);

            // Binds from the map's key set, not from rclist, so a duplicate id gets one
            // placeholder too many; the unbound trailing "?" makes the statement fail.
            java.util.Iterator<Long> keySetIterator = hmap.keySet().iterator();
            while (keySetIterator.hasNext())
            {
                stmt.setLong(idx++, keySetIterator.next());
            }

            rs = stmt.executeQuery();

            while (rs.next())
            {
                hmap.put(rs.getLong(1), rs.getInt(2));
                // Any route control whose F_assignedDN count is positive makes the whole method
                // return true.
                if (rs.getInt(2) > 0) notLinked = true;
            }

            it = rclist.iterator();

            while (it.hasNext())
            {
                RouteControl rc = it.next();
                // Throws NullPointerException if the query returned no row for this id, which
                // leaves the -1 placeholder in place; -1 is never > 0, so that case reads as
                // "assigned".
                rc.setDnNotAssigned(hmap.get(rc.getID()) > 0);
            };

        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return notLinked;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return notLinked;
    }
   
    /**
     * Maps a grid column index to an SQL expression for sorting or filtering. Indexes with no
     * case, such as 58, 61, 64, 78, 81 or any out of range, give "", so callers must expect an
     * empty string.
     */
    public String getDBColumnNameByIndex(int index)
    {
        long languageID = getSession().getCurrentLanguage().getID();
        switch(index)
        {
            case 0: return "A.DRIVINGDATE";
            case 1: return "TO_CHAR(A.DRIVINGDATE, 'D')";
            case 2: return "ROUTE.ROUTENUMBER";
            case 3: return "DEPOT.CODE";
            case 4: return "A.PACKINGSTATUS";
            case 5: return "A.PACKINGDEADLINE"; 
            case 6: return "A.SETTLEMENTSTATUS"; 
            case 7: return "A.SOILCOUNTSTATUS";
            case 8: return "A.INVOICESGENERATED";
            case 9: return "A.ROUTELISTPRINTED";
            case 10: return "A.SOILTICKETSPRINTED";
            case 11: return "A.DRIVERNUMBER";
            case 12: return "A.STARTTIME";
            case 13: return "A.RETURNDATE";
            case 14: return "A.RETURNTIME";
            case 15: return "A.TOTALCHARGEPREBILLED";
            case 16: return "A.TOTALCHARGEMINUSADJ";
            case 17: return "A.TOTALCHARGEPLUSADJ";
            case 18: return "A.TOTALCHARGEUNDELIVERED";
            case 19: return "A.TOTALCHARGEPAYTHISAMNT";
            case 20: return "A.TOTALCHARGECOLLECTIONS";
            case 21: return "A.TOTALCODPREBILLED";
            case 22: return "A.TOTALCODMINUSADJ";
            case 23: return "A.TOTALCODPLUSADJ";
            case 24: return "A.TOTALCODUNDELIVERED";
            case 25: return "A.TOTALCODPAYTHISAMNT";
            case 26: return "A.TOTALCODDELAYED";
            case 27: return "A.TOTALCASHCOLLECTED";
            case 28: return "A.VOUCHERAMOUNT";
            case 29: return "A.OVERAGEAMOUNT";
            case 30: return "A.ORIGINALDRIVINGDATE";
            case 31: return "A.ORIGINALDRIVINGDATE";
            case 32: return "A.SYSTEMUSER_ID";
            case 33: return "A.TIMESTAMP";
            case 34: return "A.STARTMILEAGE";
            case 35: return "A.ENDMILEAGE";
            case 36: return "A.STRAIGHTEVENRETURNSTATUS";
            case 37: return "A.POCKETPCSTATUS";
            case 38: return "A.ROUTESETTLEMENTPRINTED";
            case 39: return "A.ACTIVESTOCKCOMPLETED";
            case 40: return "A.EXPORTDATE";
            case 41: return "A.BULKPUTUPROUTECOMPLETED";
            case 42: return "A.SAFETYREMARKS";
            case 43: return "A.TRUCKCODE";
            case 44: return "ROUTE.DESCRIPTION";
            case 45: return "DS.CODE";
            // Description subselect for the delivery scheme in the session language.
            case 46: return PersistenceDelegate.getCFsDescriptionSubSelect("DS.DELIVERYSCHEME_ID", "DELIVERYSCHEME", String.valueOf(languageID));
            case 47: return "A.DELIVERYNOTESPRINTED";
            case 48: return "A.OPTIMIZINGSTATUS";
            case 49: return "ROUTE.SPAREROUTE";
            case 50: return "(select count(*) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) ) ";
            case 51: return "(select count(*) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) ) ";
            // Percentage of counted stops (case 51 over case 50) that have a soil-count or inscan
            // start date; the case expression returns 0 when there are no stops, which avoids
            // dividing by zero. For example, 3 of 4 stops gives 75.
            case 52: return " ( select case when  (select count(*) from stop st    left outer join routestop rs on st.routestop_id = rs.routestop_id    where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4)    and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) )  = 0 then 0  else (  100 * (select count(*) from stop st left outer join routestop rs on st.routestop_id = rs.routestop_id where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) and (st.SoilCountStartDate is not null or st.InscanStartDate is not null) )  /  (select count(*) from stop st    left outer join routestop rs on st.routestop_id = rs.routestop_id    where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4)    and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) )  )  end from dual) ";
            case 53: return "A.SORTINGSTATUS";
            // Gives 1 when every stop has unloading status 1, 3 when every stop has status 3,
            // otherwise 2. A route control with no stops meets the first test and gives 1.
            case 54: return " (select case\n" +
            "         when (select count(*)\n" +
            "                  from stop s\n" +
            "                 where s.unloadingstatus <> 1\n" +
            "                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n" +
            "          1\n" +
            "          when (select count(*)\n" +
            "                  from stop s\n" +
            "                 where s.unloadingstatus <> 3\n" +
            "                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n" +
            "          3\n" +
            "          else\n" +
            "          2\n" +
            "       end from dual) ";
            // Same 1/3/2 rule as case 54, applied to stop sorting status.
            case 55: return " (select case\n" +
            "         when (select count(*)\n" +
            "                  from stop s\n" +
            "                 where s.sortingstatus <> 1\n" +
            "                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n" +
            "          1\n" +
            "          when (select count(*)\n" +
            "                  from stop s\n" +
            "                 where s.sortingstatus <> 3\n" +
            "                   and s.routecontrol_id = A.routecontrol_id) = 0 then\n" +
            "          3\n" +
            "          else\n" +
            "          2\n" +
            "       end from dual) ";
            case 56: return " (select count(bt.bagtag_id)\n" +
            "  from bagtag bt, packingnote pn\n" +
            " where bt.packingnote_id = pn.packingnote_id\n" +
            "   and pn.routecontrol_id = A.routecontrol_id and bt.extrabag = 'N') ";
            case 57: return " (select count(bt.bagtag_id)\n" +
            "  from bagtag bt, packingnote pn\n" +
            " where bt.packingnote_id = pn.packingnote_id\n" +
            "   and pn.routecontrol_id = A.routecontrol_id\n" +
            "   and pn.status_id = (select status_id\n" +
            "                         from status\n" +
            "                        where statustype = 'PN'\n" +
            "                          and code = '30') and bt.extrabag = 'N') ";
            case 59: return " (select count(*)\n" +
            "  from bagtag bt, stop s\n" +
            " where bt.pickupstop_id = s.stop_id\n" +
            "   and s.routecontrol_id = A.routecontrol_id) ";
            case 60: return " (select count(*)\n" +
            "  from bagtag bt, stop s\n" +
            " where bt.pickupstop_id = s.stop_id\n" +
            "   and s.routecontrol_id = A.routecontrol_id\n" +
            "   and bt.status = 1) ";
            case 62: return " (select count(*)\n" +
            "  from bagtag bt, stop s\n" +
            " where bt.stop_id = s.stop_id\n" +
            "   and s.routecontrol_id = A.routecontrol_id) ";
            case 63: return " (select count(*)\n" +
            "  from bagtag bt, stop s\n" +
            " where bt.stop_id = s.stop_id\n" +
            "   and s.routecontrol_id = A.routecontrol_id\n" +
            "   and bt.status = 1) ";
            case 65: return "MNG.EMPLOYEENUMBER";
            case 66: return "MNG.NAME";
            case 67: return "A.SCRUTINYSTATUS";
            case 68: return "A.PACKINGNOTEGENERATION";
            case 69: return "A.COLLECTWORKSTATION_ID";
            case 70: return "A.COLLECTWORKSTATION_ID";
            case 71: return "A.EXPENSEPARKING";
            case 72: return "A.EXPENSETOLLS";
            case 73: return "A.EXPENSEFUEL";
            case 74: return "A.EXPENSEREPAIR";
            case 75: return "A.EXPENSEFOOD";
            case 76: return "A.EXPENSELODGING";
            case 77: return "A.VOUCHERAMOUNT";
            case 79: return "A.RAANDROIDVERSION";
            case 80: return "A.EMAILSTATUSCNTUSAGERPT";
            case 82: return "A.RELIEFDRIVER";
            case 83: return "ROUTE.STARTTIME";
            case 84: return "ROUTE.ENDTIME";
            default: return "";
        }
    }

    /**
     * Returns only the id of the first route control that drives on plannedDate and has a stop for
     * custID in a status other than 1 or 2; returns null when there is none. With no ORDER BY,
     * which match comes first is not fixed.
     */
    @Override
    public RouteControl getRouteControlForOutscanSortBatch(Transaction trans, java.sql.Date plannedDate, long custID) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        RouteControl rc = null;
        try
        {
            String sql = "select rc.routecontrol_id\n" +
                "  from routecontrol rc\n" +
                " where rc.drivingdate = ?\n" +
                "   and exists (select 1\n" +
                "          from stop s\n" +
                "         where s.customer_link_id = ?\n" +
                "           and s.status <> ?\n" +
                "           and s.status <> ?\n" +
                "           and s.routecontrol_id = rc.routecontrol_id)";

            stmt = con.prepareStatement(sql);
            stmt.setDate(1, plannedDate);
            stmt.setLong(2, custID);
            stmt.setInt(3, 1);
            stmt.setInt(4, 2);
            rs = stmt.executeQuery();

            if (rs.next())
            {
                rc = new RouteControl(rs.getLong(1));
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return rc;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return rc;
    }

    /**
     * Returns the end mileage of the latest route control for the truck that is strictly before
     * routeControlDate. It returns 0 when there is none, and also 0 when that column is SQL NULL,
     * because getDouble maps NULL to 0.
     */
    @Override
    public double getMileagePrevDay(Transaction trans, String truckCode, java.sql.Date routeControlDate) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        double endMileage = 0;

        try
        {
            String sqlString =
            " SELECT RC.Endmileage " +
            " FROM " +
            " ROUTECONTROL RC " +
            " WHERE RC.TRUCKCODE =  ?  " +
            " AND RC.DRIVINGDATE  < ? " +
            " ORDER BY RC.DRIVINGDATE DESC";

            stmt = con.prepareStatement(sqlString);

            stmt.setString(1, truckCode);
            stmt.setDate(2, routeControlDate);
            rs = stmt.executeQuery();

            if (rs.next())
                endMileage = rs.getDouble(1);

        }
        catch (Exception e)
        {
               ExceptionHandlerServer.handle(e);
               return endMileage;

        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return endMileage;
    }

    /**
     * Lowest packing-note status code among 10, 20 and 30 for the route control, or "-1" when it
     * has none. The codes are compared as strings, which works here because all three have two
     * digits.
     */
    public String getRouteControlPackingNoteMinStatus(Transaction trans, long routeControlID)
        throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        String statusCode = "-1";
        try
        {

            try {
                String sqlStatement =
                "select coalesce(( select min (s.code) from packingnote p, routecontrol r, status s where s.statustype = 'PN' and (s.code='10' or s.code = '20' or s.code = '30') and p.status_id = s.status_id and p.routecontrol_id = r.routecontrol_id and r.routecontrol_id = ?), '-1' ) from dual";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, routeControlID);

                rs = stmt.executeQuery();

                if (rs.next())
                   statusCode = rs.getString(1);

            } catch (Exception e) {
              ExceptionHandlerServer.handle(e);
              return statusCode;
            }
        } finally {
                DbUtils.close(rs, stmt);
            }
        return statusCode;
    }

    @Override
    public void updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(Transaction trans, RouteControl routeControl, boolean movedIN) throws ServerArchipelException
    {
        updateRouteControlPackingStatus(trans, routeControl);
    }



    /**
     * Route controls of the plant with packing status 2 or 3 on the reference date, each with
     * counts of its packing notes in status 10, 20 and 30. A note with no department is counted
     * for every department. Rows are sorted by route number.
     */
    @Override
    public ArrayList getAllRouteControlForPackingAssistant(
        Transaction trans,
        long plantID,
        long plantDepartmentID,
        java.sql.Date referenceDate,
        short dateType)
        throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        ArrayList rcList = new ArrayList();
        String sqlStatement = null;
        try
        {
            try {

                sqlStatement =
                    "SELECT RC.ROUTECONTROL_ID, R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION," +
                    "(SELECT COUNT(*) FROM PACKINGNOTE PN, STATUS S " +
                     "WHERE PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID " +
                       "AND PN.STATUS_ID = S.STATUS_ID " +
                       "AND S.STATUSTYPE = 'PN' AND S.CODE='10' " +
                       "AND ((PN.PLANTDEPARTMENT_ID IS NULL) OR " +
                           "(PN.PLANTDEPARTMENT_ID = ?))) QTYNEW," +
                    "(SELECT COUNT(*) FROM PACKINGNOTE PN, STATUS S " +
                     "WHERE PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID " +
                       "AND PN.STATUS_ID = S.STATUS_ID " +
                       "AND S.STATUSTYPE = 'PN' AND S.CODE='20' " +
                       "AND ((PN.PLANTDEPARTMENT_ID IS NULL) OR " +
                           "(PN.PLANTDEPARTMENT_ID = ?))) QTYINPROGRESS," +
                    "(SELECT COUNT(*) FROM PACKINGNOTE PN, STATUS S " +
                     "WHERE PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID " +
                       "AND PN.STATUS_ID = S.STATUS_ID " +
                       "AND S.STATUSTYPE = 'PN' AND S.CODE='30' " +
                       "AND ((PN.PLANTDEPARTMENT_ID IS NULL) OR " +
                           "(PN.PLANTDEPARTMENT_ID = ?))) QTYCOMPLETED " +
                " FROM ROUTECONTROL RC, ROUTE R " +
                "WHERE RC.PLANT_ID = ?#" +
                  " AND (RC.PACKINGSTATUS = 2 OR RC.PACKINGSTATUS = 3)" +
                  " AND RC.ROUTE_ID = R.ROUTE_ID" +
                " ORDER BY R.ROUTENUMBER";

                // '#' marks where the date filter (driving date or packing deadline) is inserted
                sqlStatement = sqlStatement.replace("#", dateType == 0 ? " AND RC.DRIVINGDATE = ?" : " AND trunc(RC.PACKINGDEADLINE) = ?");

                stmt = con.prepareStatement(sqlStatement);


                // Placeholder order must follow the SQL text: three department binds in the
                // subselects, then plant, then the date inserted at '#'.
                stmt.setLong(1, plantDepartmentID);
                stmt.setLong(2, plantDepartmentID);
                stmt.setLong(3, plantDepartmentID);
                stmt.setLong(4, plantID);
                stmt.setDate(5, referenceDate);

                rs = stmt.executeQuery();
                RouteControl rc = null;

                while (rs.next())
                {
                    rc = new RouteControl(rs.getLong(1));
                    // The remaining route arguments are fixed defaults, since the query does not
                    // select those columns.
                    rc.setDTORoute(rs.getLong(2), rs.getInt(3), rs.getString(4), false, 0, null);

                    rc.setQtyNew(rs.getInt(5));
                    rc.setQtyInProgress(rs.getInt(6));
                    rc.setQtyCompleted(rs.getInt(7));

                    rcList.add(rc);
                }

            } catch (Exception e) {
             ExceptionHandlerServer.handle(e);
            }

            // On error the handled exception is swallowed and whatever rows were read so far are
            // returned.
            return rcList;

        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the latest driving date up to today on which the route stop had a stop in a status
     * other than 1 or 2. Returns null when none is found or on error.
     */
    @Override
    public Date getLastVisitedOnDate(Transaction trans, long routeStopID) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;

        try
        {
            String sqlStatement =
                "select rc.drivingdate\n" +
                "  from stop s, routecontrol rc\n" +
                " where s.routestop_id = ?\n" +
                "   and s.routecontrol_id = rc.routecontrol_id\n" +
                "   and rc.drivingdate <= ? \n" +
                "   and s.status <> ?\n" +
                "   and s.status <> ?\n" +
                "   order by rc.drivingdate desc";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            stmt.setLong(idx++, routeStopID);
            // Today's date comes from the application server clock, not the database clock.
            stmt.setDate(idx++, new Date(System.currentTimeMillis()));
            stmt.setInt(idx++, 1);
            stmt.setInt(idx++, 2);

            rs = stmt.executeQuery();

            if (rs.next())
            {
                return rs.getDate(1);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Returns false both when the BAGTAGS module is absent and when the module lookup throws.
     */
    public boolean hasBagTag()
    {
        boolean hasBagTag = false;
        try
        {
            hasBagTag = AppServer.getInstance().hasModule("BAGTAGS");
        }
        catch (Exception e)
        {
            hasBagTag = false;
        }
        return hasBagTag;
    }
}
