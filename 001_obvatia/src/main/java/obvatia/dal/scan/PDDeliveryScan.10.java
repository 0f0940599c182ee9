package obvatia.dal.scan;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.billing.Stop;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDDeliveryScan extends PersistenceDelegate<DeliveryScan> implements IPDDeliveryScan {
  @Override
  public void updateDeliveryScansForCancelOrMoveStop(Transaction trans, ArrayList stopList,
                                                     long newRouteControlId) throws
      ServerArchipelException {
    // A null or empty stop list returns before any SQL, which also keeps the IN list from being
    // empty.
    if (stopList == null || stopList.size() == 0) {
      return;
    }
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    PreparedStatement stmtUpdate = null;
    ResultSet rs = null;
    String sqlStatement = null;
    try {
      //Find all matching deliveryscans
      sqlStatement = "SELECT ds.businessunit_id, ds.uniqueitem_link_id, ds.scantimestamp " +
          "FROM deliveryscan ds, STOP s " +
          "WHERE ds.routecontrol_id = s.routecontrol_id " +
          "      AND NVL(DS.PACKINGNOTE_ID, 0) = 0 " +
          "      AND ds.customer_link_id = s.customer_link_id " +
          "      AND (NVL(s.deliverypoint_id, 0) = 0 OR s.deliverypoint_id = ds.deliverypoint_link_id) " +
          "      AND s.stop_id IN (" + getParams(stopList.size()) + ") ";
      stmt = con.prepareStatement(sqlStatement);
      for (int i = 0; i < stopList.size(); i++) {
        // Parameters are bound in list order, one per placeholder from getParams, so every element
        // must be a Stop.
        stmt.setLong(i + 1, ( (Stop) stopList.get(i)).getID());
      }
      rs = stmt.executeQuery();

      //Do the update
      sqlStatement = "UPDATE deliveryscan ds " +
          "SET ds.routecontrol_id = ?, ds.systemuser_id = ?, ds.timestamp = ? " +
          "WHERE ds.businessunit_id = ? " +
          "      AND ds.uniqueitem_link_id = ? " +
          "      AND ds.scantimestamp = ? ";
      stmtUpdate = con.prepareStatement(sqlStatement);
      int idx = 1;
      long businessUnitId = -1;
      long uniqueItemId = -1;
      Timestamp scanTimestamp = null;
      while (rs.next()) {
        idx = 1;
        businessUnitId = rs.getLong(idx++);
        uniqueItemId = rs.getLong(idx++);
        scanTimestamp = rs.getTimestamp(idx++);
        idx = 1;
        stmtUpdate.clearParameters();
        // A route control id of 0 or less writes NULL, which detaches the scans from any route
        // (cancel). A positive id moves them.
        if (newRouteControlId > 0) {
          stmtUpdate.setLong(idx++, newRouteControlId);
        }
        else {
          stmtUpdate.setNull(idx++, Types.NUMERIC);
        }
        stmtUpdate.setLong(idx++, getSession().getSysUserProfile().getID());
        // Each row gets its own current time, so the rows updated in one call may differ slightly
        // in timestamp.
        stmtUpdate.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        stmtUpdate.setLong(idx++, businessUnitId);
        stmtUpdate.setLong(idx++, uniqueItemId);
        stmtUpdate.setTimestamp(idx++, scanTimestamp);
        stmtUpdate.executeUpdate();
      }
    }
    catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      try {
        DbUtils.close(rs, stmt);
        // stmtUpdate is closed separately because DbUtils.close here takes only the result set and
        // the select statement.
        if (stmtUpdate != null) {
          stmtUpdate.close();
        }
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
  }


  @Override
  public int updateDeliveryScansForRejectedOutscanSortBatch(Transaction trans,
      UniqueItem uniqueItem, DeliveryScan ds) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int rows = 0;
    try {
      long plantDepID = getSession().getCurrentBatchJob().getPlantDepartment().getID();
      String sqlString = null;
      String sqlStatement = null;

      // DECODE maps OUTSCANNODELIVERY 3 to 2 and every other value to 0. Rows already at 0 or 2
      // are excluded, and rownum = 1 limits the change to one matching row of today in this plant
      // department.
      sqlStatement =
              " UPDATE DELIVERYSCAN DS " +
              " SET DS.OUTSCANNODELIVERY = DECODE ( DS.OUTSCANNODELIVERY, 3, 2, 0 ) "+
              " ,TIMESTAMP = ?, SYSTEMUSER_ID = ?, DS.SCANTIMESTAMP = ? " +
              " WHERE TRUNC (DS.SCANTIMESTAMP) = ? " +
              " AND DS.UNIQUEITEM_LINK_ID = ? " +
              " AND DS.PLANTDEPARTMENT_ID = ? " +
              " AND DS.OUTSCANNODELIVERY NOT IN (0, 2) "+
              " AND rownum = 1";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      Timestamp executionTime = new Timestamp(System.currentTimeMillis());
      stmt.setTimestamp(idx++, executionTime);
      stmt.setLong(idx++, trans.getSysUserID());
      // The scan timestamp is overwritten with the value from ds, and that row is read back below
      // under the same day filter.
      stmt.setTimestamp(idx++, ds.getScanTimeStamp());
      // TRUNC(SCANTIMESTAMP) is compared with the truncated system date, so only scans made today
      // match.
      stmt.setDate(idx++ , ABSUtil.getTruncSysdate());
      stmt.setLong(idx++, uniqueItem.getID());
      stmt.setLong(idx++, plantDepID);
      rows = stmt.executeUpdate();

      // ds is refreshed only after a row changed. It takes the latest scan of today for this item,
      // which may not be the row just updated if several exist.
      if (rows > 0) {
        DbUtils.close(stmt);
        sqlString = " select DS.SCANTIMESTAMP, DS.OUTSCANNODELIVERY "+
                " from DELIVERYSCAN DS " +
                " WHERE TRUNC (DS.SCANTIMESTAMP) = ? " +
                " AND DS.UNIQUEITEM_LINK_ID = ? " +
                " AND DS.PLANTDEPARTMENT_ID = ? " +
                " order by SCANTIMESTAMP desc";
        stmt = con.prepareStatement(sqlString);
        idx = 1;
        stmt.setDate(idx++, ABSUtil.getTruncSysdate());
        stmt.setLong(idx++, uniqueItem.getID());
        stmt.setLong(idx++, plantDepID);
        rs = stmt.executeQuery();
        if (rs.next()){
          ds.setScanTimeStamp(rs.getTimestamp(1));
          ds.setOutScanNoDelivery(rs.getInt(2));
        }
      }
      if (logger.isDebugEnabled()) {
        logger.debug("updated deliveryscans for unique item " +
                     uniqueItem.getPrimaryID() + ": " + rows + " rows");
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    // Returns the executeUpdate row count, which is 0 or 1 because of the rownum = 1 limit, and 0
    // also when the catch handles a failure.
    return rows;
  }

  @Override
  public void updatePNDeliveryScans(Transaction trans, ArrayList deliveryScans,
                                    long packingNoteID, boolean chargeWashingUpdate) throws
      ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    PreparedStatement stmtUpd1 = null;
    PreparedStatement stmtUpd2 = null;
    DeliveryScan ds = null;

    // A null list is only logged, with a stack trace, and the method returns. An empty list runs
    // through without updates.
    if(deliveryScans == null) {
      ExceptionHandlerServer.addToLogOnly(" updatePNDeliveryScans, deliveryScans was null for packingNoteID=" + packingNoteID + ", please check...\n");
      ExceptionHandlerServer.addToLogOnly(ABSUtil.getPrintStackTrace(0, -1));
      return;
    }
    try {

      /* A deliveryscan that is not charge-washed clears the charge-washing flag of the earlier
       * deliveryscans with the same product, size and finishing method. */
      if(chargeWashingUpdate){
        // The pass goes in list order. A non-charge-washed scan at index i clears the flag only on
        // earlier entries j < i with equal product, size and finishing method, never on later
        // ones.
        for (int i = 0; i < deliveryScans.size(); i++){
          ds = (DeliveryScan) deliveryScans.get(i);
          if(!ds.isChargeWashing()){
            for (int j = 0; j < i; j++){
              DeliveryScan dss = (DeliveryScan) deliveryScans.get(j);
              if(ds.getProductLink().getID() == dss.getProductLink().getID()
                  && ds.getSizeDefinitionLink().getID() == dss.getSizeDefinitionLink().getID()
                  && ds.getFinishingMethod().getID() == dss.getFinishingMethod().getID()){
                dss.setChargeWashing(false);
              }
            }
          }
        }
      }
      /* The second update also resets the chargeWashing flag; it is used for scans that are
         not charge-washed when chargeWashingUpdate is set. */
      String sqlStatement =
          "update /*+ index(deliveryscan, XPKDELIVERYSCAN) */ deliveryscan set " +
          "packingnote_id = ?, timestamp = ?, SYSTEMUSER_ID = ? " +
          "where businessunit_id = ? and  " +
          "uniqueitem_link_id = ? and  " +
          "scantimestamp = ? ";
      stmtUpd1 = con.prepareStatement(sqlStatement);

      String sqlStatement1 =
          "update /*+ index(deliveryscan, XPKDELIVERYSCAN) */ deliveryscan set " +
          "packingnote_id = ?, timestamp = ?, SYSTEMUSER_ID = ?, chargewashing = 'N' " +
          "where businessunit_id = ? and  " +
          "uniqueitem_link_id = ? and  " +
          "scantimestamp = ? ";
      stmtUpd2 = con.prepareStatement(sqlStatement1);

      String sqlLockStmt =
          "select " +
          "/*+ index(DS, XPKDELIVERYSCAN) */ " +
          "DS.PACKINGNOTE_ID,DS.TIMESTAMP,DS.SYSTEMUSER_ID " +
          "from deliveryscan DS " +
          "where DS.businessunit_id = ? and  " +
          "DS.uniqueitem_link_id = ? and  " +
          "DS.scantimestamp = ? " +
          " for update nowait";
      // FOR UPDATE NOWAIT locks each row before it is changed. A row locked by another session
      // fails at once instead of waiting, and the SQLException goes to the catch.
      stmt = con.prepareStatement(sqlLockStmt);
      ds = null;
      Iterator it = deliveryScans.iterator();
      while (it.hasNext()) {
        ds = (DeliveryScan) it.next();
        // A scan without its own business unit falls back to the session's current one. The same
        // rule is used for both updates so the keys match the locked row.
        stmt.setLong(1, ds.getBusinessUnit() != null? ds.getBusinessUnit().getID(): getSession().getCurrentBusinessUnit().getID());
        stmt.setLong(2, ds.getUniqueItemLink().getID());
        // Milliseconds are dropped from the scan timestamp so it matches the stored key. The two
        // updates do the same.
        stmt.setTimestamp(3, ABSUtil.removeMilliseconds(ds.getScanTimeStamp()));

        ResultSet sqlRes = stmt.executeQuery();
        // A scan with no matching row is skipped silently; nothing is updated for it.
        if (sqlRes.next()) {
          long dbPackingNoteId = sqlRes.getLong(1);
          // A packing note id that is already set and differs from packingNoteID means the scan
          // belongs to another packing note, so the whole loop stops with RecordChangedException.
          // A NULL id or the same id may be (re)assigned.
          if (!sqlRes.wasNull() && dbPackingNoteId != packingNoteID) {
            POUpdateInfo updateInfo = new POUpdateInfo(sqlRes.getLong(3),
                sqlRes.getTimestamp(2));
            throw new RecordChangedException(updateInfo);
          }
          else {
            // stmtUpd2 also writes chargewashing = 'N'. It is used only when chargeWashingUpdate
            // is set and the in-memory flag is false, which may have been cleared by the pass
            // above.
            if(!ds.isChargeWashing() && chargeWashingUpdate) {
              stmtUpd2.setLong(1, packingNoteID);
              stmtUpd2.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
              stmtUpd2.setLong(3, trans.getSysUserID());
              stmtUpd2.setLong(4, ds.getBusinessUnit() != null? ds.getBusinessUnit().getID(): getSession().getCurrentBusinessUnit().getID());
              stmtUpd2.setLong(5, ds.getUniqueItemLink().getID());
              stmtUpd2.setTimestamp(6, ABSUtil.removeMilliseconds(ds.getScanTimeStamp()));
              stmtUpd2.executeUpdate();
            }
            else {
              stmtUpd1.setLong(1, packingNoteID);
              stmtUpd1.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
              stmtUpd1.setLong(3, trans.getSysUserID());
              stmtUpd1.setLong(4, ds.getBusinessUnit() != null? ds.getBusinessUnit().getID(): getSession().getCurrentBusinessUnit().getID());
              stmtUpd1.setLong(5, ds.getUniqueItemLink().getID());
              stmtUpd1.setTimestamp(6, ABSUtil.removeMilliseconds(ds.getScanTimeStamp()));
              stmtUpd1.executeUpdate();
            }
          }
        }
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      try {
        DbUtils.close(stmt);
        if (stmtUpd1 != null) {
          stmtUpd1.close();
        }
        if (stmtUpd2 != null) {
          stmtUpd2.close();
        }
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
  }

  @Override
  public void removeDeliveryScanNoPackingNote(Transaction trans, long uniqueitemID) throws
      ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    try {
      // This removes every scan of the item that has no packing note, whatever its date or route.
      String sqlStatement = "delete " +
                            "FROM DELIVERYSCAN " +
                            "where PACKINGNOTE_ID is null " +
                            "and UNIQUEITEM_LINK_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, uniqueitemID);
      stmt.executeUpdate();

    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(stmt);
    }
  }
  
  @Override
  public void deleteDeliveryscanDuplicates(Transaction trans, long pnID, long uniqueItemID) throws ServerArchipelException {
	    Connection con = trans.getConnection();
	    PreparedStatement stmt = null;
	    try {
	      
	      // This deletes scans with no packing note for an item that already has an earlier,
	      // wearer-linked scan on packing note pnID. Only scans later than such a scan are
	      // removed.
	      String sqlStatement = "delete  from deliveryscan ds \n"
			  + "where\n ds.packingnote_id is null \n"
			  + " and ds.uniqueitem_link_id in \n "
			  + "(select dsc.uniqueitem_link_id \n"
			  + "    from deliveryscan dsc \n "
			  + "   where dsc.packingnote_id = ? \n" //pnId
			  + (uniqueItemID > 0 ? "     and dsc.uniqueitem_link_id = ? \n" : "")
			  + "     and dsc.weareremployment_link_id is not null \n "
			  + "     and dsc.scantimestamp < ds.scantimestamp) \n";
	      stmt = con.prepareStatement(sqlStatement);
	      stmt.setLong(1, pnID); 
	      if(uniqueItemID > 0){
	    	  stmt.setLong(2, uniqueItemID);
	      }
	      
	      int rowsDeleted = stmt.executeUpdate();
	      // Closing here and again in finally relies on a second close being harmless. JDBC
	      // Statement.close is a no-op on a closed statement.
	      stmt.close();
	      if(rowsDeleted > 0){
	    	  logger.debug("DELIVERYSCAN.deleteDeliveryDay: deleted " + rowsDeleted + " rows.");
	      }
	    } catch (Exception e) {
	      ExceptionHandlerServer.handle(e);
	    }
	    finally {
	      DbUtils.close(stmt);
	    }
	  }

  @Override
  public ArrayList getCollectionForGDTransSendToGD(Transaction trans, SelectionCriteria sc) throws
      ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;

    try {
      String sqlStatement = "select ui.uniqueitem_id, ui.primaryid, ui.washestotal, " +
                            "p.product_id, p.code, " +
                            "sd.sizedefinition_id, sd.code, " +
                            "we.weareremployment_id, " +
                            "w.wearernumber, w.fullname, " +
                            "(select gd.code from garmentdispenser gd where gd.garmentdispenser_id = we.garmentdispenser_id) " +
                            "from deliveryscan        ds, " +
                            "weareremployment    we, " +
                            "wearer              w, " +
                            "uniqueitem          ui, " +
                            "product             p, " +
                            "sizedefinition      sd " +
                            "where ds.weareremployment_link_id = we.weareremployment_id " +
                            "and we.wearer_id = w.wearer_id " +
                            "and ds.uniqueitem_link_id = ui.uniqueitem_id " +
                            "and ds.product_link_id = p.product_id " +
                            "and ds.sizedefinition_link_id = sd.sizedefinition_id " + "\n";
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        // The criteria clause is appended after the fixed joins. Its binds start at 1 because the
        // base query has no placeholders.
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }
      stmt = con.prepareStatement(sqlStatement);
      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }
      rs = stmt.executeQuery();
      // getFetchSize is only a capacity hint; the list grows as rows are added.
      al = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        DeliveryScan deliveryscan = new DeliveryScan();
        int index = 1;

        UniqueItemLink uil = new UniqueItemLink(rs.getLong(index++));
        uil.setPrimaryID(rs.getString(index++));
        deliveryscan.setUniqueItemLink(uil);

        // The item's washestotal column is stored through setTotalNotDelivered.
        deliveryscan.setTotalNotDelivered(rs.getInt(index++));

        ProductLink pl = new ProductLink(rs.getLong(index++));
        pl.setCode(rs.getString(index++));
        deliveryscan.setProductLink(pl);

        SizeDefinitionLink sdl = new SizeDefinitionLink(rs.getLong(index++));
        sdl.setCode(rs.getString(index++));
        deliveryscan.setSizeDefinitionLink(sdl);

        // A NULL wearer employment skips the wearer number and name columns (index += 2) so the
        // dispenser code still lands at the same position. With the inner join this is not
        // expected.
        long weID = rs.getLong(index++);
        if (rs.wasNull()) {
          deliveryscan.setWearerEmploymentLink(null);
          index += 2;
        }
        else {
          WearerEmploymentLink wel = new WearerEmploymentLink(weID);
          wel.setWearerNumber(rs.getLong(index++));
          wel.setWearerName(rs.getString(index++));
          deliveryscan.setWearerEmploymentLink(wel);
        }
        // The dispenser code comes from a scalar subquery and is NULL when the employment has no
        // dispenser.
        String gdCode = rs.getString(index++);
        if (rs.wasNull()) {
          deliveryscan.setTransportArticleCode(null);
        }
        else {
          deliveryscan.setTransportArticleCode(gdCode);
        }
        al.add(deliveryscan);
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    // On a failure that the handler does not rethrow, this returns the rows read so far, or null
    // if the query never ran.
    return al;
  }


}
