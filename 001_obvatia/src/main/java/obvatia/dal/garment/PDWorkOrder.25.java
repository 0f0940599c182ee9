package obvatia.dal.garment;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.OOSAction;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@SuppressWarnings("unchecked")
@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder{

    /**
     * Settles inventory and flags for every replacement line of the work order, using the same
     * transaction connection throughout. Steps run in a fixed order: new inventory rows with
     * nothing on hand are closed, the rest get maximums reset to what is held, old rows are
     * released, and only then are the auto-replacement flags removed from the items that were
     * still linked to the old rows.
     */
    public void updateReplacementWOLs(Transaction trans, long workOrderID) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Flags are looked up for the session's plant, or -1 when there is no session,
            // business unit or plant. A missing flag is bound as id -1 further down, which matches
            // no flag row.
            Flag autoReplacementFlag = AppServer.getInstance().getAutoFlag(trans, 4, (getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null ? getSession().getCurrentBusinessUnit().getPlant().getID() : -1));           
            Flag beforeAutoReplacementFlag = AppServer.getInstance().getAutoFlag(trans, 20, (getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null ? getSession().getCurrentBusinessUnit().getPlant().getID() : -1));
            
            int activateReplacementFlag = 0;            
            
            String sqlStatement = "   select wo.activateReplacementFlag " + 
                                  "     from workorder wo" +
                                  "    where wo.workorder_id = ?" ;                        
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderID);
 
            rs = stmt.executeQuery();
            // With no work order row the value stays 0, which is treated the same as any value
            // other than 1: flag removal is then limited to flags carrying the maximum start date.
            if (rs.next()) 
                activateReplacementFlag = rs.getInt(1);
            
            DbUtils.close(rs, stmt);         
                        
            // Rows with no circulating and no free-of-charge quantity are closed, and the inactive
            // date never falls before the active date.
            sqlStatement = "   update wearerinventory w " + 
                           "     set w.maxinventory = 0, w.maxfreeofcharge = 0, w.dateinactive = greatest(trunc(sysdate), w.dateactive), "+         
                           "         w.systemuser_id = ?, w.timestamp = ? " +
                           "   where w.wearerinventory_id in ( " +
                           "      select wi.wearerinventory_id " + getSQLForReplacementWOLs() +
                           "         and wi.circinventory = 0 " +                                                
                           "         and wi.freeofchargeqty = 0 " +
                           "      ) ";          
            

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, getSession().getSysUserProfile().getID());            
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, workOrderID);
            
            stmt.execute();
            DbUtils.close(stmt);
                        
            
            // Must run after the previous update; its condition is the exact complement, so every
            // new inventory row of a replacement line is touched by only one of the two.
            sqlStatement = "   update wearerinventory w " + 
                           "     set w.maxinventory = w.circinventory, w.maxfreeofcharge = w.freeofchargeqty, "+         
                           "         w.systemuser_id = ?, w.timestamp = ? " +
                           "   where w.wearerinventory_id in ( " +
                           "      select wi.wearerinventory_id " + getSQLForReplacementWOLs() +
                           "         and (wi.circinventory != 0 or wi.freeofchargeqty != 0) " +                                                
                           "      ) ";  
            
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, getSession().getSysUserProfile().getID());            
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, workOrderID);

            stmt.executeUpdate();
            DbUtils.close(stmt);
            
            
            // Old wearerInventory on workOrderLineReplacement is taken out of consignment
            // Old wearerInventory is used only for the situation, when new wearer on replacement is activated
            sqlStatement = "   update wearerinventory w " + 
                           "     set w.maxinventory = w.circinventory, w.maxfreeofcharge = w.freeofchargeqty, "+
                           "\t\t\t\t\tw.qtytobereturnedreplacement = 0, " +
                           "         w.dateinactive = case when w.dateinactive <= ? then ? else w.dateinactive end, " +     
                           "         w.systemuser_id = ?, w.timestamp = ? " +
                           "   where w.wearerinventory_id in ( " +
                           "      select oldwi.wearerinventory_id " + getSQLForReplacementWOLs() +                          
                           "      ) ";
             
                        
            // The first date is the cut-off and the second the replacement value: an inactive date
            // on or before today is pushed out to the maximum date, and later dates are kept.
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setDate(index++, new Date(System.currentTimeMillis() ) );
            stmt.setDate(index++, ABSUtil.getABSMaxDate() );
            stmt.setLong(index++, getSession().getSysUserProfile().getID());            
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, workOrderID);
            
            stmt.executeUpdate();
            DbUtils.close(stmt);
            
            /** delete Flag Before Auto Replacement for all Items not in Pool  **/
            sqlStatement = "  select uif.uniqueitem_id " +
                           "     from uniqueitemflag uif" +                            
                           "   where uif.flag_id in (?,?) " +                            
                           "     and uif.uniqueitem_id in ( " +
                           "      select uinp.uniqueitem_id " +
                           "        from uniqueitemnonpool uinp" +
                           "        where (uinp.wearerinventory_id, uinp.replacementworkorderline_id) in ( " +
                           "          select oldwi.wearerinventory_id, wol.workorderline_id "+ getSQLForReplacementWOLsOldWIOnly() +                              
                           "         ) " + 
                           "      ) " +
                           (activateReplacementFlag != 1 ? "     and uif.startdate = ? " : "");
            stmt = con.prepareStatement(sqlStatement);
            index = 1;            
            stmt.setLong(index++, autoReplacementFlag != null ? autoReplacementFlag.getID() : -1); // AutoReplacementFlag
            stmt.setLong(index++, beforeAutoReplacementFlag != null ? beforeAutoReplacementFlag.getID() : -1); // BeforeAutoReplacementFlag           
            stmt.setLong(index++, workOrderID);
            if (activateReplacementFlag != 1)
                stmt.setDate(index++, ABSUtil.getABSMaxDate() );
            rs = stmt.executeQuery();

            // Ids are gathered first so the same set drives both the flag delete and the unlinking
            // of the non-pool items; the link is cleared only after the select that depends on it.
            ArrayList uniqueItemsIds = new ArrayList();
            long uiId = -1;
            while (rs.next()) {
                uiId = rs.getLong(1);
                if (!rs.wasNull())
                    uniqueItemsIds.add(Long.valueOf(uiId));
            }
            DbUtils.close(rs, stmt);
            
            if (uniqueItemsIds.size() > 0) {
                // The start date limit applies only to the auto-replacement flag; the
                // before-auto-replacement flag is deleted for these items whatever its start date.
                sqlStatement = "  delete uniqueitemflag uif" +
                               "   where " +
                               "   ((uif.flag_id = ? " + (activateReplacementFlag != 1 ? "  and uif.startdate = ? " : "") + " ) " +
                               " or (uif.flag_id = ?) " +
                               "   )" +                               
                               (uniqueItemsIds.size() > 0 ? "   AND   " + ABSUtil.prepareConditionsForSqlInSplitted("uif.uniqueitem_id", uniqueItemsIds.size()) : " ");
                
                stmt = con.prepareStatement(sqlStatement);
                index = 1;    
                stmt.setLong(index++, autoReplacementFlag != null ? autoReplacementFlag.getID() : -1); // AutoReplacementFlag
                if (activateReplacementFlag != 1)
                    stmt.setDate(index++, ABSUtil.getABSMaxDate() );
                stmt.setLong(index++, beforeAutoReplacementFlag != null ? beforeAutoReplacementFlag.getID() : -1); // BeforeAutoReplacementFlag
                
                // One bind per id, matching the placeholder count produced for
                // uniqueItemsIds.size().
                for (int i = 0; i < uniqueItemsIds.size(); i++ ) {
                    stmt.setLong(index++, ((Long)uniqueItemsIds.get(i)).longValue());                    
                }
                stmt.executeUpdate();
                DbUtils.close(stmt);          
                
                sqlStatement = "  update uniqueitemnonpool uinp " +
                               "     set uinp.replacementworkorderline_id = null, " +
                               "         uinp.systemuser_id = ?, uinp.timestamp = ? " +                               
                               "  where " +
                               ABSUtil.prepareConditionsForSqlInSplitted("uinp.uniqueitem_id", uniqueItemsIds.size());

                stmt = con.prepareStatement(sqlStatement);
                index = 1;    
                stmt.setLong(index++, getSession().getSysUserProfile().getID());
                stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
                for (int i = 0; i < uniqueItemsIds.size(); i++ ) {
                    stmt.setLong(index++, ((Long)uniqueItemsIds.get(i)).longValue());                    
                }
                stmt.executeUpdate();  
                DbUtils.close(stmt);                
            }  
            
            /** delete Flag Before Auto Replacement for all NonUnique Items   **/
            sqlStatement = "  update nonuniqueitem nui " +
                           "     set nui.flag_id = null, nui.flagstartdate = null, nui.replacementworkorderline_id = null, " +
                           "         nui.systemuser_id = ?, nui.timestamp = ? " +
                           "   where nui.flag_id in (?,?) " +
                           "     and (nui.wearerinventory_id, nui.replacementworkorderline_id) in ( " +
                           "          select oldwi.wearerinventory_id, wol.workorderline_id "+ getSQLForReplacementWOLsOldWIOnly() +                              
                           "      ) " + 
                           (activateReplacementFlag != 1 ? "     and nui.flagstartdate = ? " : "");
            
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, autoReplacementFlag != null ? autoReplacementFlag.getID() : -1); // AutoReplacementFlag
            stmt.setLong(index++, beforeAutoReplacementFlag != null ? beforeAutoReplacementFlag.getID() : -1); // BeforeAutoReplacementFlag
            stmt.setLong(index++, workOrderID);
            if (activateReplacementFlag != 1)
                stmt.setDate(index++, ABSUtil.getABSMaxDate() );
            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the old circulating quantity, old returned quantity and new circulating quantity of
     * the first replacement line found, in that order. The list is empty when there is none, and
     * when the query fails and the handler does not throw.
     */
    public ArrayList getInfoAboutReplacementWO(Transaction trans, long workOrderID) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();

        try {
            String sqlStatement = " select oldwi.circinventory, oldwi.returnedqty, wi.circinventory " +                                                  
                                  getSQLForReplacementWOLs();
                             
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, workOrderID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                idx = 1;
                al.add(Long.valueOf(rs.getLong(idx++)));
                al.add(Long.valueOf(rs.getLong(idx++)));
                al.add(Long.valueOf(rs.getLong(idx++)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }
    
    public int getQtyTotalReservedOthers(Transaction trans, long workOrderLineID, boolean unquelyCoded, ArrayList workOrderIds, Date dateNeeded, boolean higherPrio) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        boolean hasPSPOOS = false;
        
        // A failure to read the module setting is passed to the handler, and the query then runs
        // without the out-of-service filter.
        try {
            hasPSPOOS = AppServer.getInstance().hasModule("PSPOOS");
        } catch (Exception ex) {
              ExceptionHandlerServer.handle(ex);
        }

        // Left at 0 when the query fails and the handler does not throw.
        int sum = 0;
        
        // Split the work order ids into batches of 999 each
        int maxasize = 999;
        int asize = 1;
        
        
        // Number of batches is floor(size/999)+1, so 999 ids give two slots with the second left
        // null. Because the IN loop below walks all slots, an exact multiple of 999 appends "IN
        // (null)", which matches no row but still keeps the OR valid.
        asize = (int)( (Math.floor((double)(workOrderIds != null ? workOrderIds.size() : 0)/maxasize)) + 1);        
        StringBuffer[] aWoIdsList = new StringBuffer[asize];
        // For loop to split a String into substrings
        if (workOrderIds != null && workOrderIds.size() > 0) {            
            int carraycnt = 0;
            int cnt = 0;
            StringBuffer woIdsList = new StringBuffer();
            for (int i = 0; i < workOrderIds.size(); i++) {
                
                // Starts a new batch once 999 ids are in the current one, keeping each IN list
                // within the 1000-element limit of an Oracle IN list; for example 2500 ids become
                // batches of 999, 999 and 502.
                if (cnt >= maxasize) {
                    carraycnt ++;
                    cnt = 0;
                    woIdsList = new StringBuffer();
                }
                // No separator before the first id of a batch
                woIdsList.append((cnt == 0 ? "" : ", ") + (workOrderIds.get(i)));
                // Reassigned on every id so the slot always points at the batch currently being
                // filled; the buffer is shared, not copied.
                aWoIdsList[carraycnt] = woIdsList;
                cnt++;
            }
        }
        
        
        try {            
            long statusIDCancel = AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());            
            long statusIDCompleted = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());
            long statusIDWaitingForApproval = AppServer.getInstance().getStatusID("WO", "05", getSession().getLocale());
            // The inner query collects every reservation-per-grade row that shares a stock
            // definition with a reservation of the given line, so the sum covers reservations by
            // other lines on the same stock item.
            String sqlStatement = "SELECT SUM(C.QUANTITY) FROM " +
                                  " (SELECT DISTINCT SRPG1.STOCKRESERVATIONPERGRADE_ID\n" +
                                  "          FROM STOCKRESERVATIONPERGRADE SRPG1,\n" +
                                  "               STOCKRESERVATIONPERGRADE SRPG2,\n" +
                                  "               WORKORDERLINERESERVATION WOLR\n" +
                                  "         WHERE SRPG2.STOCKRESERVATIONPERGRADE_ID = WOLR.STOCKRESERVATIONPERGRADE_ID\n" +
                                  "           AND SRPG1.STOCKDEFINITIONPERITEM_ID = SRPG2.STOCKDEFINITIONPERITEM_ID\n" +
                                  "           AND WOLR.WORKORDERLINE_ID = ?" +                                  
                                  ") T,WORKORDER A, WORKORDERLINE B, WORKORDERLINERESERVATION C, STOCKROOM S " +
                                  " WHERE " +                                   
                                  " A.WORKORDER_ID = B.WORKORDER_ID " +
                                  " AND B.WORKORDERLINE_ID = C.WORKORDERLINE_ID AND T.STOCKRESERVATIONPERGRADE_ID = C.STOCKRESERVATIONPERGRADE_ID " +
                                  " AND B.WORKORDERLINE_ID <> ? " +
                                  " AND A.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID " +
                                  " AND S.MANAGEDBYBU_ID = ? " +
                                  " AND A.DELIVERFROM = ? " +                                  
                                  " AND A.STATUS_ID NOT IN (" +
                                  statusIDCancel + ", " + 
                                  statusIDCompleted + ", " +
                                  statusIDWaitingForApproval + ") " +
                                  "AND (A.ORIGIN <> " + 6 +
                                  " OR (A.DRIVERSALES = 'N' AND A.MOUNTINGORDERSALES = 'N') " +
                                  ") " +
                                  " AND (A.AVAILABILITY <> ? " +
                                  "OR A.ALLOWPHASEDELIVERY = 'Y') ";
             
             
            // The ids are concatenated straight into the SQL rather than bound, so they must be
            // numeric values. With a null or empty list no work order filter is added at all and
            // every matching order counts.
            if (workOrderIds != null && workOrderIds.size() > 0)  { 
                sqlStatement += " AND (";
                StringBuffer sbuf = new StringBuffer(sqlStatement);
                
                for (int i = 0; i < asize; i++) {
                    if (i > 0) sbuf.append("OR ");
                    sbuf.append("A.WORKORDER_ID IN (" + aWoIdsList[i] + ") ");
                }
                sbuf.append(")");
                sqlStatement = sbuf.toString();
            }
            
            sqlStatement += " AND B.WORKORDERLINE_ID = C.WORKORDERLINE_ID ";
            if (!unquelyCoded)
                sqlStatement += " AND C.STOCKTYPE = ? ";
            
            // Higher priority means an earlier needed date, or the same date and a lower line id,
            // giving a strict total order so two lines never both count each other.
            if (higherPrio)
                sqlStatement += " AND (A.NEEDEDDATE < ? OR (A.NEEDEDDATE = ? AND B.WORKORDERLINE_ID < ?)) ";
            
            if (hasPSPOOS) {
                sqlStatement += " AND (NOT exists\n" +
                                "        (SELECT osp.status\n" +
                                "           FROM outofserviceproduct osp\n" +
                                "          WHERE osp.status = ? AND osp.stockreservationpergrade_id =\n" +
                                "                T.stockreservationpergrade_id\n" +
                                "            AND osp.sequencenumber =\n" +
                                "                (SELECT max(osp.sequencenumber)\n" +
                                "                   FROM outofserviceproduct osp\n" +
                                "                  WHERE osp.stockreservationpergrade_id =\n" +
                                "                        T.stockreservationpergrade_id)) OR not exists\n" +
                                "        (SELECT sa.oosrestriction_id\n" +
                                "           FROM stockroomoosactions sa\n" +
                                "          WHERE sa.stockroom_id = S.stockroom_id\n" +
                                "            AND sa.oosaction_id =  ?\n" +
                                "            AND sa.oosrestriction_id = ?)) ";
            }

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, workOrderLineID);
            stmt.setLong(i++, workOrderLineID);
            stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(i++, 2L);
            stmt.setInt(i++, 4);
            if (!unquelyCoded)
                stmt.setInt(i++, 1);
            
            if (higherPrio) {
                stmt.setDate(i++, dateNeeded);
                stmt.setDate(i++, dateNeeded);
                stmt.setLong(i++, workOrderLineID);
            }
            // Binds, in order, the out-of-service status, the reserve-items action and the
            // restriction id for the two NOT EXISTS tests.
            if (hasPSPOOS) {
                stmt.setLong(i++, 1);
                stmt.setLong(i++, OOSAction.ACTION_RESERVE_ITEMS_FROM_STOCKROOM);
                stmt.setLong(i++, 2L);
            }
            rs = stmt.executeQuery();

            // A SUM without GROUP BY always returns exactly one row; when nothing matches the
            // value is SQL null and getInt turns it into 0.
            rs.next();
            sum = rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return sum;
        
    }

    public void updateWorkOrderAvailability(Transaction trans, WorkOrder wo) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

           String sqlStatement = " UPDATE WORKORDER SET AVAILABILITY  = ?, AVAILABILITYTIMESTAMP = ?, " +
                                 " TIMESTAMP = ?, SYSTEMUSER_ID = ? " +
                                 " WHERE WORKORDER_ID = ?  ";
            // stmt is still null here, so this close has nothing to release.
            DbUtils.close(stmt);

            stmt = con.prepareStatement(sqlStatement);

            // The availability timestamp comes from the work order, while the row timestamp is the
            // current server time.
            stmt.setLong(1, wo.getAvailability());
            stmt.setTimestamp(2, wo.getAvailabilityTimestamp());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, getSession().getSysUserProfile().getID());
            stmt.setLong(5, wo.getID());

            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}
