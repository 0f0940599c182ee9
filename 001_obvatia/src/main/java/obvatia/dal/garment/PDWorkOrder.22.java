package obvatia.dal.garment;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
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

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder>
    implements IPDWorkOrder
{
  public ArrayList getWorkOrdersForAvailability(Transaction trans)
      throws ServerArchipelException
  {
    Connection con    = trans.getConnection();
    ResultSet rs      = null;
    PreparedStatement stmt = null;
    ArrayList al  = new ArrayList();
    try
    {
      // Status IDs are looked up per locale and concatenated into the SQL as numbers; cancelled,
      // completed and waiting-for-approval orders are excluded.
      long    statusIDCancel             = AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale()),
              statusIDCompleted          = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()),
              statusIDWaitingForApproval = AppServer.getInstance().getStatusID("WO", "05", getSession().getLocale());

      String  sqlStatement =
             "SELECT  "
           + "A.WORKORDER_ID, "
           + "A.WORKORDERNUMBER, "
           + "A.STATUS_ID, "
           + "A.BUSINESSUNIT_ID, "
           + "A.NEEDEDDATE, "
           + "A.CUSTOMEROWNED, "
           + "A.BILLTOCUSTOMERRELATED, "
           + "A.DELIVERFROM, "
           + "A.ALLOWPHASEDELIVERY, "
           + "A.CUSTOMER_LINK_ID, "
           + "A.AVAILABILITY, "
           + "A.PROCESSINGSTOCKROOM_ID, "
           + "A.ORIGIN "
           + "FROM WORKORDER A "
           + "WHERE A.BUSINESSUNIT_ID = ? "
           + "AND A.AVAILABILITY = 0 "
           + "AND A.DELIVERFROM = 2 "
           + "AND A.STATUS_ID NOT IN (" + statusIDCancel + ", " + statusIDCompleted + ", " + statusIDWaitingForApproval + ") "
           + "AND EXISTS "
           +   "\t(SELECT C.WORKORDER_ID FROM WORKORDERLINE C, PRODUCT P WHERE C.WORKORDER_ID = A.WORKORDER_ID AND C.PRODUCT_LINK_ID = P.PRODUCT_ID AND P.RECORDPASSIVESTOCK = 'Y') "
           + "AND A.ORIGIN <> " + 11 + " "
           + "ORDER BY A.ALLOWPHASEDELIVERY, A.NEEDEDDATE, A.WORKORDERNUMBER "
      ;

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
      rs = stmt.executeQuery();
      while (rs.next())
      {
        // The read order must match the SELECT column order, since i advances once per column.
        int i   = 1;
        WorkOrder wo = new WorkOrder(rs.getLong(i++));
        wo.setWorkOrderNumber(rs.getLong(i++));
        wo.setStatus(new Status(rs.getLong(i++)));
        wo.setBusinessUnit(new BusinessUnit(rs.getLong(i++)));
        wo.setNeededDate(rs.getDate(i++));
        wo.setCustomerOwned("Y".equals(rs.getString(i++)));
        wo.setBillToCustomerRelated("Y".equals(rs.getString(i++)));
        wo.setDeliverFrom(rs.getInt(i++));
        wo.setAllowPhasedDelivery("Y".equals(rs.getString(i++)));
        // wasNull is checked right after each getLong, because getLong returns 0 for SQL NULL.
        // Customer and processing stock room stay unset when NULL.
        long custId = rs.getLong(i++);
        if (!rs.wasNull()) wo.setCustomer(new Customer(custId));
        wo.setAvailability(rs.getInt(i++));
        long procStockroomId = rs.getLong(i++);
        if (!rs.wasNull()) wo.setProcessingStockRoom(new StockRoom(procStockroomId));
        wo.setOrigin(rs.getInt(i++));
        al.add(wo);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      // Handled errors return the orders read so far instead of failing.
      return al;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Sets the work order's expected complete date to the latest line date. Returns true only when
   * updateOnlyIfChanged is set and the row changed.
   */
  public boolean updateWOExpectedCompleteDate(Transaction trans, long woID, boolean updateOnlyIfChanged) throws ServerArchipelException
  {
    Connection con    = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs           = null;
    try{
      // Lines set to the ABS maximum date are left out of the MAX, so that value never becomes the
      // order's completion date.
      String sqlStatement =
         " select max(wol.expecteddate) from workorderline  wol where wol.expecteddate <> ? and wol.workorder_id = ? ";
       stmt = con.prepareStatement(sqlStatement);
       stmt.setDate(1, ABSUtil.getABSMaxDate() );
       stmt.setLong(2, woID);
       rs = stmt.executeQuery();
       Date date = null ;
       if(rs.next())
         date = rs.getDate(1);
        else
          return false;
       // MAX over no remaining lines yields one row holding NULL, so a work order whose lines all
       // carry the max date, or that has no lines, is left unchanged.
       if(date == null)
         //it's not necessary to update expectedcompletedate
         return false;

      sqlStatement =
           " update workorder \n"
           + "    set expectedcompletedate = ? ,"
           + "         systemuser_id        = ?,  "
           + "         timestamp            = ?   "
           + "   where workorder_id = ? "
           + (updateOnlyIfChanged ? " and expectedcompletedate <> ? " : "" );
      // The select statement is closed before reuse; rs stays open until the finally block.
      DbUtils.close(stmt);
      stmt = con.prepareStatement(sqlStatement);
      stmt.setDate(1, date);
      stmt.setLong(2, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(4, woID);
      if (updateOnlyIfChanged)
      {
        stmt.setDate(5, date);
      }

      int rowsUpdated = stmt.executeUpdate();

      // Only a conditional update that changes exactly one row reports true; without
      // updateOnlyIfChanged the method returns false even when the row was written.
      if (updateOnlyIfChanged && rowsUpdated==1)
        return true;
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return false;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return false;
  }

  /**
   * Works like updateWOExpectedCompleteDate but takes the internal shipping date.
   */
  public boolean updateWOInternalShippingDate(Transaction trans, long woID, boolean updateOnlyIfChanged) throws ServerArchipelException
  {
    Connection con    = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs           = null;
    try{
      String sqlStatement =
         " select max(wol.internalshippingdate) from workorderline  wol where wol.internalshippingdate <> ? and wol.workorder_id = ? ";
       stmt = con.prepareStatement(sqlStatement);
       stmt.setDate(1, ABSUtil.getABSMaxDate() );
       stmt.setLong(2, woID);
       rs = stmt.executeQuery();
       Date date = null ;
       if(rs.next())
         date = rs.getDate(1);
        else
          return false;
       if(date == null)
         //it's not necessary to update internalshipping date
         return false;

      sqlStatement =
           " update workorder \n"
           + "    set internalshippingdate = ? ,"
           + "         systemuser_id        = ?,  "
           + "         timestamp            = ?   "
           + "   where workorder_id = ? "
           + (updateOnlyIfChanged ? " and internalshippingdate <> ? " : "" );
      DbUtils.close(stmt);
      stmt = con.prepareStatement(sqlStatement);
      stmt.setDate(1, date);
      stmt.setLong(2, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(4, woID);
      if (updateOnlyIfChanged)
      {
        stmt.setDate(5, date);
      }

      int rowsUpdated = stmt.executeUpdate();

      // Same rule as the expected complete date: true only for a conditional update that hit one
      // row.
      if (updateOnlyIfChanged && rowsUpdated==1)
        return true;
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return false;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return false;
  }

  public ArrayList getMountingOrdersToMove(Transaction trans, long routeControlID, long stopID) throws ServerArchipelException
  {
    Connection con        = trans.getConnection();
    ResultSet rs          = null;
    PreparedStatement stmt = null;
    ArrayList al          = new ArrayList();
    try
    {
      String sqlStatement =
          "SELECT WO.WORKORDER_ID "
          + "FROM WORKORDER WO, STOP S\n"
          + "WHERE WO.ORIGIN = ? "
          + "AND WO.ROUTECONTROL_ID = ? "
          + "AND WO.STOP_ID = ? "
          + "AND S.STOP_ID = WO.STOP_ID "
          + "AND WO.CUSTOMER_LINK_ID = S.CUSTOMER_LINK_ID "
      ;

      stmt = con.prepareStatement(sqlStatement);
      // Only origin 10 orders are returned, and only those whose customer matches the stop's
      // customer.
      stmt.setInt(1, 10);
      stmt.setLong(2, routeControlID);
      stmt.setLong(3, stopID);
      rs = stmt.executeQuery();
      while (rs.next())
      {
        al.add(Long.valueOf(rs.getLong(1)));
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return al;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Moves work orders of origins 10, 6 and 11 from the old route control and stop to the new ones
   * and returns ID and origin pairs for origins 10 and 6 only. On an error, whatever was collected
   * so far is returned.
   */
  public ArrayList updateMountingAndSalesOrdersToMove(Transaction trans, long oldRSCID, long oldStopID, RouteControl newRC, long newStopID) throws ServerArchipelException
  {
    Connection con        = trans.getConnection();
    ResultSet rs          = null;
    PreparedStatement stmt = null;
    ArrayList al          = new ArrayList();
    try
    {
      // Rows are collected before the update because afterwards they no longer match the old route
      // control and stop.
      String sqlStatement =
          "SELECT WO.WORKORDER_ID, WO.ORIGIN "
          + "FROM WORKORDER WO, STOP S "
          + "WHERE WO.ORIGIN IN ( 10, 6) "
          + "AND WO.ROUTECONTROL_ID = ? "
          + "AND WO.STOP_ID = ? "
          + "AND S.STOP_ID = WO.STOP_ID "
          + "AND WO.CUSTOMER_LINK_ID = S.CUSTOMER_LINK_ID "
      ;

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, oldRSCID);
      stmt.setLong(2, oldStopID);
      rs = stmt.executeQuery();
      while (rs.next())
      {
        // Each entry is a two-element list: index 0 holds the work order ID as Long and index 1
        // the origin as Integer.
        ArrayList data = new ArrayList(2);
        data.add(0, Long.valueOf(rs.getLong(1))) ;
        data.add(1, Integer.valueOf(rs.getInt(2))) ;
        al.add(data);
      }
      // The update also matches origin 11, which the select above leaves out, so the returned list
      // can be shorter than the set of rows moved. STOPNUMBER is reset to 0 and NEEDEDDATE takes
      // the driving date of the new route control.
      sqlStatement =
          "UPDATE WORKORDER WO "
          + " SET "
          + " WO.ROUTECONTROL_ID = ? , "
          + "WO.ROUTE_ID = ? , "
          + "WO.STOP_ID = ? , "
          + "WO.STOPNUMBER = ? , "
          + "WO.NEEDEDDATE = ? "
          + "WHERE WO.ORIGIN IN ( 10, 6, 11) "
          + "AND WO.ROUTECONTROL_ID = ? "
          + "AND WO.STOP_ID = ? "
          + "AND WO.STOP_ID IN (SELECT S.STOP_ID FROM STOP S WHERE WO.CUSTOMER_LINK_ID = S.CUSTOMER_LINK_ID)"
      ;
      DbUtils.close(stmt);
      stmt = con.prepareStatement(sqlStatement);
      int i = 1;
      stmt.setLong(i++, newRC.getID());
      stmt.setLong(i++, newRC.getRoute().getID());
      stmt.setLong(i++, newStopID);
      stmt.setInt(i++, 0);
      stmt.setDate(i++, newRC.getDrivingDate());
      stmt.setLong(i++, oldRSCID);
      stmt.setLong(i++, oldStopID);
      stmt.executeUpdate();
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return al;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  public void updateWorkOrdersForCancelStop(Transaction trans, long stopID) throws ServerArchipelException
  {
    ArrayList stopList = new ArrayList();
    stopList.add(new Stop(stopID));
    updateWorkOrdersForCancelStop(trans, stopList);
  }

  public void updateWorkOrdersForCancelStop(Transaction trans, ArrayList stopList) throws ServerArchipelException
  {
    // An empty or null list returns before any SQL runs, so no IN () clause with zero parameters
    // is ever prepared.
    if ((stopList==null) || (stopList.size()==0))        {
      return ;
    }
    Connection con        = trans.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    try
    {
      // One placeholder per stop is built by getParams, so a very long stopList yields one large
      // IN list in a single statement.
      sqlStatement =
          "UPDATE WORKORDER "
          + "SET STOP_ID     = NULL, "
          + "ROUTECONTROL_ID = NULL, "
          + "STOPNUMBER      = 0, "
          + "ROUTE_ID        = NULL, "
          + "SYSTEMUSER_ID   = ?, "
          + "TIMESTAMP       = ? "
          + "WHERE STOP_ID   in (" + getParams(stopList.size()) + ")"
      ;

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1,getSession().getSysUserProfile().getID());
      stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()) );
      for (int i = 0; i < stopList.size(); i++) {
        // Stop IDs bind from index 3 because indexes 1 and 2 hold the user and timestamp; an
        // element of stopList that is not a Stop throws ClassCastException, which the SQLException
        // handler does not catch.
        stmt.setLong(i+3, ((Stop)stopList.get(i)).getID());
      }
      stmt.executeUpdate();
    }
    catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
      return;
    }
    finally
    {
      DbUtils.close(stmt);
    }
    return;
  }

  /**
   * Re-points all work orders of oldStopID to the new stop, route control and route, and sets
   * NEEDEDDATE to the driving date.
   */
  public void updateWorkOrdersForMoveStop(Transaction trans, long oldStopID, long newStopID, RouteControl rc, int stopnr, long routeStopID) throws ServerArchipelException
  {
    Connection con        = trans.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    try
    {
      sqlStatement =
          "UPDATE WORKORDER "
          + "SET STOP_ID     = ?, "
          + "ROUTECONTROL_ID = ?, "
          + "STOPNUMBER      = ?, "
          + "ROUTE_ID        = ?, "
          + "SYSTEMUSER_ID   = ?, "
          + "TIMESTAMP       = ?, "
          + "NEEDEDDATE \t\t = ?, "
          + "ROUTESTOP_ID    = ? "
      ;

      // Every work order on the old stop is moved, whatever its origin or customer.
      sqlStatement += " WHERE STOP_ID   = ?";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, newStopID);
      stmt.setLong(idx++, rc.getID());
      stmt.setLong(idx++, (long)stopnr);
      stmt.setLong(idx++, rc.getRoute().getID());
      stmt.setLong(idx++, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()) );
      stmt.setDate(idx++, rc.getDrivingDate() );
      // A routeStopID of zero or less stores NULL instead of the number.
      if (routeStopID > 0)
        stmt.setLong(idx++, routeStopID);
      else
        stmt.setNull(idx++, java.sql.Types.NUMERIC );
      stmt.setLong(idx++, oldStopID);
      stmt.executeUpdate();
    }
    catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
      return;
    }
    finally
    {
      DbUtils.close(stmt);
    }
    return;
  }

  /**
   * True when any active line of the work order is on a picklist of origin 2. Returns false if an
   * error is handled.
   */
  public boolean isSalesNoteFromTruckLoad(Transaction trans, long workOrderID) throws ServerArchipelException
   {
    Connection con            = trans.getConnection();
    PreparedStatement stmt    = null;
    ResultSet rs              = null;
    boolean result            = false;
    try
    {
      // The two branches cover the regular and AS picklist tables. Lines fully cancelled (ordered
      // equal to cancelled) are ignored. UNION merges duplicate picklist numbers; only presence is
      // tested.
      String sqlStatement =
          " SELECT P.PICKLISTNUMBER "
          + " FROM PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, PICKLISTLINE PL, PICKLIST P "
          + " WHERE WOL.WORKORDER_ID = ? "
          + "  \t\t\tAND WOL.QUANTITYORDERED != WOL.QUANTITYCANCELLED "
          + "        AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "
          + "        AND PLO.BASELINETABLE = ? "
          + "        AND PL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID "
          + "        AND PL.PICKLIST_ID = P.PICKLIST_ID "
          + "        AND PLO.BASELINETYPE = ? "
          + "        AND P.ORIGIN = ? "
          + " UNION  "
          + "  SELECT P.PICKLISTNUMBER  "
          + "   FROM PICKLISTLINEORIGINAS PLO, WORKORDERLINE WOL, PICKLISTLINEAS PL, PICKLIST P "
          + "   WHERE WOL.WORKORDER_ID = ? "
          + "         AND WOL.QUANTITYORDERED != WOL.QUANTITYCANCELLED "
          + "         AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "
          + "         AND PLO.BASELINETABLE = ? "
          + "         AND PL.PICKLISTLINEAS_ID = PLO.PICKLISTLINEAS_ID "
          + "         AND PL.PICKLIST_ID = P.PICKLIST_ID "
          + "         AND PLO.BASELINETYPE = ? "
          + "         AND P.ORIGIN = ? "
      ;

      // Both branches take the same four values in the same order: work order ID, base table name,
      // base line type, picklist origin.
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, workOrderID);
      stmt.setString(idx++, "WORKORDERLINE");
      stmt.setLong(idx++, 6L);
      stmt.setInt(idx++, 2);
      stmt.setLong(idx++, workOrderID);
      stmt.setString(idx++, "WORKORDERLINE");
      stmt.setLong(idx++, 6L);
      stmt.setInt(idx++, 2);
      rs = stmt.executeQuery();
      if (rs.next()) result = true;
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return result;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return result;
   }
}
