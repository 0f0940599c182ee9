package obvatia.dal.scan;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.scan.DTOScansAndCountsPerRouteDate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Implementation of interface for persistence of entity type UniqueItem.
 */
@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

    /**
     * Get scans and counts per route control for a route date.
     * @param trans Transaction whose connection is used.
     * @param routeControlIDs route control ids to be filtered
     * @param conditions the selection condition to filter records for reading
     * @return list of DTOScansAndCountsPerRouteDate, or null when no route control ids are given or on error
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    public ArrayList<DTOScansAndCountsPerRouteDate> getScansAndCountsPerRouteDateDetails(Transaction trans, long[] routeControlIDs, SelectionCriteria conditions) throws ServerArchipelException {
        // An absent or empty id array returns null rather than an empty list, so callers must
        // handle null for this case as well as for errors.
        if (routeControlIDs == null || routeControlIDs.length==0) {
            return null;
        }
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DTOScansAndCountsPerRouteDate> al = null;
        boolean hasInternalCalc = false;
        try {
            // If the licence check fails, the error is only logged and the internal-calculation
            // branches stay off, so the query is built and bound as for a single business unit.
            hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading license module INTERNALCALC");

        }
        boolean scanByRoute = false;
        try {
            scanByRoute = AppServer.getBooleanSettingValue("SCANBYROUTE");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting SCANBYROUTE");

        }
        
        // With the default of 0 when the setting can't be read, the minimum in-scan date below
        // equals today.
        int maxCompletenessDays = 0;

        try {
            maxCompletenessDays = AppServer.getIntSettingValue("MAXCOMPLETENESSDAYS");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting MAXCOMPLETENESSDAYS");
        }
        
        // The default of -1 is not 1, so deposit stock items are not skipped when the setting
        // can't be read.
        int depositStockInCc = -1;
        try {
            depositStockInCc = AppServer.getIntSettingValue("DEPOSITSTOCKINCC");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting DEPOSITSTOCKINCC");

        }
        
        // The default of -1 is not 1, so the customer delivery scheme check stays on when the
        // setting can't be read; that check adds a day-number bind below.
        int deliveryDateDetermination = -1;
        try {
            deliveryDateDetermination = AppServer.getIntSettingValue("DELIVERYDETERMINATION");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting DELIVERYDETERMINATION");

        }
        // The status stays -1 if the lookup fails, and -1 is still bound wherever the packing note
        // status is expected.
        long statusPackingNoteInProgress = -1;
        try {
            statusPackingNoteInProgress = AppServer.getInstance().getStatusID("PN", "20", getSession().getLocale());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading status in progress!");
        }
        // Only the exact value 1 turns skipping on; any other value, including the read-failure
        // default, leaves it off.
        boolean skipDepositStockItems = depositStockInCc == 1;
        boolean checkOnCustomerDeliveryScheme = deliveryDateDetermination != 1;

        Date routeDate = null;
        long processingPlantID = -1;
        long processingBusinessUnitID = -1;
        long processingPlantDepartmentID = -1;//current plant dept

        long internalPlantID = -1;
        long internalBusinessUnitID = -1;
        long internalPlantDepartmentID = -1;//second plant dept

        // The value 0 means no special plant department selection. It becomes 4 only with internal
        // calculation, an internal plant and no internal plant department, and it is passed to
        // both the SQL builders and the bind helper so that they agree.
        int plantDepartmentSelection = 0;
        if (conditions != null) {
            SelectionCriteria.ConditionObject co = null;
            co = conditions.getConditionForField("ROUTE_CONTROL_ID");
            co = conditions.getConditionForField("ROUTE_DATE");
            if (co != null) {
                // routeDate stays null when no ROUTE_DATE condition is given, and that null is
                // then bound and used for the day of week.
                routeDate = (Date) co.value;
            }
            co = conditions.getConditionForField("PROCESSING_BUSINESSUNIT_ID");
            if (co != null) {
                processingBusinessUnitID = ((Long) co.value).longValue();
            }
            co = conditions.getConditionForField("PROCESSING_PLANT_ID");
            if (co != null) {
                processingPlantID = ((Long) co.value).longValue();
            }
            co = conditions.getConditionForField("PROCESSING_PLANTDEPARTMENT_ID");
            if (co != null) {
                processingPlantDepartmentID = ((Long) co.value).longValue();
            }
            if (hasInternalCalc) {
                co = conditions.getConditionForField("INTERNAL_PLANT_ID");
                if (co != null) {
                    internalPlantID = ((Long) co.value).longValue();
                }
                co = conditions.getConditionForField("INTERNAL_BUSINESSUNIT_ID");
                if (co != null) {
                    internalBusinessUnitID = ((Long) co.value).longValue();
                }
                co = conditions.getConditionForField("INTERNAL_PLANTDEPARTMENT_ID");
                if (co != null) {
                    internalPlantDepartmentID = ((Long) co.value).longValue();
                }

                // Distinguishes a whole internal plant from one of its departments.
                if (internalPlantID != -1 && internalPlantDepartmentID == -1) {
                    plantDepartmentSelection = 4;
                }
            }

        }
        
        Date today =  new Date(System.currentTimeMillis());
        // The days are subtracted, so a setting of 7 gives today minus 7 days as the earliest
        // in-scan date considered.
        Date minimumInscanDate = ABSUtil.getDatePlusDays(today, -maxCompletenessDays);
        int dayNo = ABSUtil.getABSDayOfWeek(routeDate);
        
        try {

            // Each fragment carries its own positional placeholders. They are embedded in the
            // order countsIn, countsOut, scansOut, scansOutAndIn, scansIn, and the WHERE list
            // comes last.
            String statementScansIN = getSqlScansIn(false,hasInternalCalc, skipDepositStockItems, -1, checkOnCustomerDeliveryScheme);
            String statementScansOUT = getSqlScansOut(false,hasInternalCalc, scanByRoute, processingPlantDepartmentID, internalPlantDepartmentID, plantDepartmentSelection, false);
            String statementScansOutAndIn = getSqlScansOut(false,hasInternalCalc, scanByRoute, processingPlantDepartmentID, internalPlantDepartmentID, plantDepartmentSelection, true);
            String statementCountsIn = getSqlCountsIn(false,hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentID, "CUSTOMER");
            String statementCountsOut = getSqlCountsOut(false,hasInternalCalc, "CUSTOMER");
           
             
            // The placeholders are numbered by position in this text, so reordering the columns or
            // fragments requires the same reordering of every bind below.
            String sqlStatement
                    = " select /*+index(routestop XPKROUTESTOP)*/\n"
                    + "  STOP.ROUTECONTROL_ID  , \n"
                    + "  SUM( (" + statementCountsIn + ") ) countsIN \n"
                    + " , \n "
                    + " SUM( (" + statementCountsOut + ") ) countsOUT \n"
                    + " , \n "
                    + " SUM( (" + statementScansOUT + ") ) scansOUT \n"
                    + " , \n "
                    + " ( \n"
                    + "   SUM( (" + statementScansOutAndIn + ") ) \n"
                    + " ) scansINAndOut, \n "
                    + " (  SUM( (" + statementScansIN + ") ) \n"
                    + " ) scansIN \n"
                    + ""
                    + "FROM STOP LEFT OUTER JOIN DELIVERYPOINT ON STOP.DELIVERYPOINT_ID = DELIVERYPOINT.DELIVERYPOINT_ID"
                    + "          LEFT OUTER JOIN ROUTESTOP  ON STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID \n"
                    + "      JOIN CUSTOMER\n"
                    + "    ON CUSTOMER.CUSTOMER_ID = STOP.CUSTOMER_LINK_ID \n"
                    + "WHERE  \n"
                    + "       " + ABSUtil.prepareConditionsForSqlInSplitted("STOP.ROUTECONTROL_ID", routeControlIDs.length) + " \n"
                    + "GROUP BY STOP.ROUTECONTROL_ID"
                    ;
            // From here, every bind must match the parameter count of its fragment. The
            // conditional binds mirror the flags passed to the builders, and any mismatch shifts
            // all later parameters.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, statusPackingNoteInProgress);
            stmt.setDate(index++, routeDate);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 5);
            // These two business-unit binds exist only when the fragment was built with internal
            // calculation.
            if (hasInternalCalc) {
                stmt.setLong(index++, processingBusinessUnitID);
                stmt.setLong(index++, internalBusinessUnitID);
            }
            // A positive department id takes precedence over the plant id; otherwise the plant id
            // is bound, which may be -1.
            if (!hasInternalCalc) {
                if (processingPlantDepartmentID > 0) {
                    stmt.setLong(index++, processingPlantDepartmentID);
                } else {
                    stmt.setLong(index++, processingPlantID);
                }

            } else {
                if (internalPlantDepartmentID > 0) {
                    stmt.setLong(index++, internalPlantDepartmentID);
                } else {
                    stmt.setLong(index++, internalPlantID);
                }
            }
            stmt.setLong(index++, statusPackingNoteInProgress);
            stmt.setDate(index++, routeDate);
            stmt.setDate(index++, routeDate);

            stmt.setLong(index++, processingBusinessUnitID);
            if (hasInternalCalc) {
                stmt.setLong(index++, internalBusinessUnitID);
            }

            
            // The helper binds one scan-out column and returns the next free index. The true and
            // false calls must follow the same order as the fragments that use those parameters.
            index = bindVariablesForRouteScanOutColumn(true, stmt, index, 
                    statusPackingNoteInProgress, routeDate, processingBusinessUnitID, 
                    internalBusinessUnitID, plantDepartmentSelection, 
                    hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, 
                    internalPlantID, getSession().getCurrentBusinessUnit().getPlant().getID());


            index = bindVariablesForRouteScanOutColumn(false, stmt, index, 
                    statusPackingNoteInProgress, routeDate, processingBusinessUnitID, 
                    internalBusinessUnitID, plantDepartmentSelection, 
                    hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, 
                    internalPlantID, getSession().getCurrentBusinessUnit().getPlant().getID());            
 
            
            index = bindVariablesForRouteScanOutColumn(true, stmt, index, 
                    statusPackingNoteInProgress, routeDate, processingBusinessUnitID, 
                    internalBusinessUnitID, plantDepartmentSelection, 
                    hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, 
                    internalPlantID, getSession().getCurrentBusinessUnit().getPlant().getID());


            index = bindVariablesForRouteScanOutColumn(false, stmt, index, 
                    statusPackingNoteInProgress, routeDate, processingBusinessUnitID, 
                    internalBusinessUnitID, plantDepartmentSelection, 
                    hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, processingPlantID, 
                    internalPlantID, getSession().getCurrentBusinessUnit().getPlant().getID());            
            
            stmt.setInt(index++, 1);
            stmt.setLong(index++, getStatusInCirculationID());
            stmt.setLong(index++, getStatusAssignedID());
            stmt.setLong(index++, getStayLateID());
            stmt.setDate(index++, routeDate);
            stmt.setDate(index++, minimumInscanDate);
            stmt.setDate(index++, minimumInscanDate);
            stmt.setDate(index++, routeDate);
            // The day number is bound only when the scans-in fragment was built with the delivery
            // scheme check, since both depend on the same flag.
            if (checkOnCustomerDeliveryScheme) {
                stmt.setInt(index++, dayNo);
            }

            stmt.setDate(index++, routeDate);
            stmt.setDate(index++, routeDate);
            stmt.setDate(index++, routeDate);
            stmt.setDate(index++, routeDate);
            // With internal calculation both business units are bound; otherwise only the
            // processing unit is bound.
            if (hasInternalCalc) {
                stmt.setLong(index++, processingBusinessUnitID);
                stmt.setLong(index++, internalBusinessUnitID);
            } else {
                stmt.setLong(index++, processingBusinessUnitID);
            }

            // The route control ids fill the split IN list in the WHERE clause. Its placeholder
            // count equals routeControlIDs.length, so they must be bound last.
            for (int i = 0; i < routeControlIDs.length; i++) {
                stmt.setLong(index++, routeControlIDs[i]);
            }

            rs = stmt.executeQuery();

            DTOScansAndCountsPerRouteDate dto = null;
            long scansOutAndIn = 0;
            long scansIn = 0;
            // The fetch size is only used as the initial capacity; the list grows as rows are
            // read.
            al = new ArrayList<DTOScansAndCountsPerRouteDate>(rs.getFetchSize());
            while (rs.next()) {
                // Result columns are read in SELECT order: route control id, countsIN, countsOUT,
                // scansOUT, scansINAndOut, scansIN.
                index = 1;

                dto = new DTOScansAndCountsPerRouteDate(rs.getLong(index++));
                dto.setCountsIn(rs.getLong(index++));
                dto.setCountsOut(rs.getLong(index++));
                dto.setScansOut(rs.getLong(index++));
                scansOutAndIn = rs.getLong(index++);
                // The excess of scans out over scans out-and-in is added only when it is positive.
                // For example, scansIn 10, scansOutAndIn 4 and scansOut 6 give 10 + 4 + 2 = 16,
                // while scansOut 3 would give 14.
                scansIn = rs.getLong(index++);
                // scans in also include the scans out that exceed the scans out and in
                dto.setScansIn(scansIn
                        + scansOutAndIn
                        + (dto.getScansOut() - scansOutAndIn > 0 ? dto.getScansOut() - scansOutAndIn : 0));
                al.add(dto);
            }

        } catch (Exception e) {
            // Any failure discards rows already read and returns null after handling, so callers
            // never receive a partial list.
            al = null;
            ExceptionHandlerServer.handle(e);
        } finally {
            // The result set and statement are closed here, but the connection belongs to the
            // transaction and stays open.
            DbUtils.close(rs, stmt);
        }
        return al;
    }

}
