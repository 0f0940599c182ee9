package obvatia.dal.garment;

import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine {

  private IPDQualityGrade pdQualityGrade;

  @Override
  public ArrayList getWorkOrderLinesForMountingOrder(Transaction trans, long pickListLineID)  throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList result = new ArrayList();
    WorkOrderLine wol = null;
    int idx;
    long id;
    try {
      // Matches active work order lines of origin 10 or 6 linked to the given pick list line,
      // limited to pick lists of origin 2. The line with the most still to pick comes first.
      String sqlStatement = 
           " SELECT WOL.WORKORDERLINE_ID, WOL.QUANTITYFIRSTDELIVERY, WOL.REASONCODE_ID, WO.WORKORDER_ID,  "+
           "\t\t\t\tWO.ORIGIN, WOL.QUANTITYORDERED, WOL.QUANTITYCANCELLED "+
           " FROM PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, WORKORDER WO , PICKLISTLINE PL, PICKLIST P "+
           " WHERE PLO.PICKLISTLINE_ID = ? "+
           "        AND PLO.BASELINETABLE = ? " +
           "        AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID " +
           "        AND PL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID "+
           "        AND PL.PICKLIST_ID = P.PICKLIST_ID "+
           "        AND PLO.BASELINETYPE = WO.ORIGIN " +
           "        AND WO.ORIGIN IN( 10, 6 )" +
           "   \t\t\tAND P.ORIGIN =  2" +
           "        AND WO.WORKORDER_ID = WOL.WORKORDER_ID "+
           " ORDER BY (PLO.QTYTOPICK - PLO.QTYPICKED) DESC";

      stmt = con.prepareStatement(sqlStatement);
      idx = 1;
      stmt.setLong(idx++, pickListLineID);
      stmt.setString(idx++, "WORKORDERLINE");

      // Fetch all data
      rs = stmt.executeQuery();
      wol = null;

      while (rs.next()) {
        wol = new WorkOrderLine();
        int index = 1;
        id = rs.getLong(index++);
        wol.setID(id);
        wol.setQtyFirstDelivery(rs.getInt(index++));
        wol.setReasonCode(new ReasonCode(rs.getLong(index++)));
        wol.setWorkOrder(new WorkOrder(rs.getLong(index++)));
        wol.getWorkOrder().setOrigin(rs.getInt(index++));
        wol.setQuantityOrdered(rs.getInt(index++));
        wol.setQuantityCancelled(rs.getInt(index++));
        result.add(wol);
      }
    } catch (Exception e){
      // Errors are passed to the handler and the rows read so far are returned instead of a
      // failure.
      ExceptionHandlerServer.handle(e);
      return result;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }
  
  @Override
  public ArrayList getWOLsForRegisterStockMovements(Transaction trans, long woID) throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList result = new ArrayList();
    WorkOrderLine wol = null;
    int idx;
    try {
      String sqlStatement =
              "select t.stockroomlocation_id, " +
              "       pl.stockreservationpergrade_id, " +
              "       wol.workorderline_id, " +
              "       wol.quantityfirstdelivery, " +
              "       wol.reasoncode_id, " +
              "       wol.codeuniquely,"+
              " \t\t\t\twol.salesitem,"+
              "\t\t\t\twol.quantitymounted "+
              "  from workorder wo, workorderline wol, picklistlineorigin po, picklistline pl, route r, routecontrol rc "+
              "  left outer join truck t on t.code = rc.truckcode"+
              "                          and t.plant_id = rc.plant_id "+
              " where wo.workorder_id = ? "+
              "   and wol.workorder_id = wo.workorder_id "+
              "   and rc.routecontrol_id = wo.routecontrol_id "+
              "   and r.route_id = rc.route_id "+
              "   and po.baselinetype = 10 " +
              "  and po.baselinetable_link_id=wol.workorderline_id "+
              "   and po.baselinetable='WORKORDERLINE' "+
              "   and pl.picklistline_id = po.picklistline_id ";
      stmt = con.prepareStatement(sqlStatement);
      idx = 1;
      stmt.setLong(idx++, woID);

      // Fetch all data
      rs = stmt.executeQuery();
      wol = null;

      while (rs.next()) {
        wol = new WorkOrderLine();
        int index = 1;
        // The truck is outer-joined, so its location may be null; wasNull tells a missing truck
        // apart from an ID of 0, and only then is a size definition set.
        long locID = rs.getLong(index++);
        if(!rs.wasNull())
        {        	
          wol.setSizeDefinition(new SizeDefinition(locID));
        }
        // The reservation-per-grade ID is carried in the finishing method object.
        wol.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
        wol.setID(rs.getLong(index++));
        wol.setQtyFirstDelivery(rs.getInt(index++));
        wol.setReasonCode(new ReasonCode(rs.getLong(index++)));
        // Any value other than "Y", in any case, maps to false; a null column throws here and the
        // list built so far is returned.
        wol.setCodeUniquely(rs.getString(index++).equalsIgnoreCase("Y"));
        wol.setSalesItem(rs.getString(index++).equalsIgnoreCase("Y"));
        wol.setQtyMounted(rs.getInt(index++));
        result.add(wol);
      }
    } catch (Exception e){
      ExceptionHandlerServer.handle(e);
      return result;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }
  
  @Override
  public boolean existsWOsForPurchaseOrderHeaders(Transaction trans, ArrayList purchaseOrderHeaders) throws ServerArchipelException
  {
    // A null or empty list returns false without a query, which also avoids an empty IN clause.
    if(purchaseOrderHeaders==null || purchaseOrderHeaders.size() == 0)
    {
		return false;
    }
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = "";
    try
    {
      sqlStatement = "   select count(1) "+
                     "    from workorderline wol, purchaseorderline pol, purchaseorderheader poh "+
                     "   where wol.purchaseorderline_id = pol.purchaseorderline_id "+
                     "     and pol.purchaseorderheader_id = poh.purchaseorderheader_id "+
                     "     and poh.purchaseorderheader_id in ("+
                     getParams(purchaseOrderHeaders.size())+
                     ") ";
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      Iterator it = purchaseOrderHeaders.iterator();
      while(it.hasNext())
      {
        // Each element must be a Long; any other type throws and the method returns false.
        stmt.setLong(index++, ((Long)it.next()).longValue());
      }
      rs = stmt.executeQuery();
      if(rs.next())
      {
        // The count query always returns one row, so the else branch is not reached in practice.
        return rs.getInt(1) != 0;
      }
      else
      {
        throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
      }
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return false;
    }
    finally{
      DbUtils.close(rs, stmt);
    }
  }
  
  @Override
  public ArrayList getPurchaseWorkOrderLinesWebSrv( Transaction trans, long purchaseOrderLineID) throws ServerArchipelException
  {
	  Connection con = trans.getConnection();
	  PreparedStatement stmt = null;
	  ResultSet rs = null;
	  ArrayList al = new ArrayList();
	  try {				
		  // Only IDs are loaded; all other fields of each line are left unset.
		  String sqlStatement = "select w.workorderline_id from workorderline w where w.purchaseorderline_id = ? ";
		  stmt = con.prepareStatement(sqlStatement);
		  stmt.setLong(1, purchaseOrderLineID);
		  rs = stmt.executeQuery();
		  WorkOrderLine line;
		  while(rs.next())
		  {
			  line = new WorkOrderLine();
			  line.setID(rs.getLong(1));
			  al.add(line);
		  }
	  } catch (Exception e) {
		  // On error the handler runs and whatever lines were collected are still returned.
		  ExceptionHandlerServer.handle(e);
	  } finally{
		  DbUtils.close(rs, stmt);
	  }
	  return al;
	}
  
  @Override
  public int updateIssuedQuantitiesForActiveStockPicking(Transaction trans, long pickListID) throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    int noOfRecs = 0;
    try
    {
      // For work orders of origin 10 the filled quantity becomes the first-delivery quantity; for
      // any other origin it becomes ordered minus cancelled, e.g. 20 ordered and 5 cancelled gives
      // 15.
      String sqlStatement = " UPDATE WORKORDERLINE WOL  "+
                            " SET"+
                            "   WOL.QUANTITYFILLED = DECODE( "+
                            "                      (SELECT WO.ORIGIN FROM WORKORDER WO WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID), 10, "+
                            "                        WOL.QUANTITYFIRSTDELIVERY, (WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED) ) "+
                            " WHERE WOL.WORKORDERLINE_ID IN "+
                            " (SELECT WOL.WORKORDERLINE_ID "+
                            " FROM PICKLISTLINEORIGINAS PLOAS, PICKLISTLINEAS PLLAS, WORKORDERLINE WOL, WORKORDER WO    "+
                            " WHERE PLOAS.PICKLISTLINEAS_ID = PLLAS.PICKLISTLINEAS_ID"+
                            "   AND WO.WORKORDER_ID = WOL.WORKORDER_ID "+
                            " AND PLLAS.PICKLIST_ID = ? "+
                            "   AND UPPER(PLOAS.BASELINETABLE) = UPPER(?) "+
                            "   AND PLOAS.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "+
                            "   AND PLOAS.BASELINETYPE = WO.ORIGIN "+
                            ")  ";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, pickListID);
      stmt.setString(idx++, "WORKORDERLINE");
      // Returns the number of lines changed, 0 when nothing matched or the update failed.
      noOfRecs = stmt.executeUpdate();
      if (logger.isDebugEnabled())
          logger.debug(" UPDATE WOL FOR ACTIVE STOCK, rows updated = " + noOfRecs);
	}
	catch(Exception e)
	{
	  ExceptionHandlerServer.handle(e);
	  return noOfRecs;
	}
	finally
	{
      DbUtils.close(stmt);
	}
	return noOfRecs;
  }
  
  @Override
  public ArrayList getSRGForPickedSN(Transaction trans, long woID) throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList result = new ArrayList();
    try {
      String sqlStatement =
              "select pl.stockreservationpergrade_id, po.qtypicked "+
              "  from  workorderline wol, picklistlineorigin po, picklistline pl "+
              " where  po.baselinetype = 6"+
              "   and po.baselinetable_link_id=wol.workorderline_id "+
              "   and po.baselinetable='WORKORDERLINE' "+
              "   and pl.picklistline_id = po.picklistline_id "+
              "   and wol.workorderline_id = ?";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      // The ID is matched against the work order line ID, not the work order ID.
      stmt.setLong(idx++, woID);
      rs = stmt.executeQuery();
      if(rs.next())
      {
        // Only the first row is read; the pair holds the reservation-per-grade ID and the picked
        // quantity, so the result has zero or one entry.
        ArrayList result1 = new ArrayList(2);
        result1.add(Long.valueOf(rs.getLong(1)));
        result1.add(Integer.valueOf(rs.getInt(2)));
        result.add(result1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return result;
    } finally{
      DbUtils.close(rs, stmt);
    }
    return result;
  }
  
  @Override
  public boolean isWorkOrderLineLinkedToPickList(Transaction trans, long workOrderLineID,  ArrayList possibleStatuses) throws ServerArchipelException
  {
      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      boolean result = false;
      try {
    	  String sqlStatement=  
                  " SELECT COUNT(*)  FROM PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, PICKLISTLINE PL, PICKLIST P "+
                  (possibleStatuses!=null ? ", STATUS S " : "")+
                  " WHERE WOL.WORKORDERLINE_ID = ? "+
                  "        AND PLO.BASELINETABLE = ? " +
                  "        AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID " +
                  "        AND PL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID "+
                  "        AND PL.PICKLIST_ID = P.PICKLIST_ID " +
                  (possibleStatuses!=null ? 
                          " AND S.STATUS_ID = P.STATUS_ID AND S.STATUSTYPE='PL' AND "+ ABSUtil.prepareConditionsForSqlInSplitted("S.CODE", possibleStatuses.size()) 
                        : "");
          stmt = con.prepareStatement(sqlStatement);
          int idx = 1;
          stmt.setLong(idx++, workOrderLineID);
          stmt.setString(idx++, "WORKORDERLINE");
		  if(possibleStatuses!=null)
		  {
			  for(int i=0;i<possibleStatuses.size();i++)
			  {
                  // Status parameters are bound after the line ID and table name, in list order,
                  // each turned into a string.
                  stmt.setString(idx++, possibleStatuses.get(i) + "");
			  }
		  }
          rs = stmt.executeQuery();
		  // COUNT always returns one row, so no check of next() is needed.
		  rs.next();
		  if(rs.getInt(1)>0)
		  {
              result = true;
		  }
	  } catch (Exception e) {
		  ExceptionHandlerServer.handle(e);
		  return result;
	  } finally{
		  DbUtils.close(rs, stmt);
	  }
	  return result;
  }
  
  @Override
  public WorkOrderLine getStockDeliveryLine(Transaction trans, long workOrderID, long productID,
          long sizeDefinitionID, long qualityGradeID )  throws ServerArchipelException
  {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    WorkOrderLine wol=null;
    int idx;
    long id;
    try {
		// The requested grade is loaded first so its priority can bound the search.
		QualityGrade qq=new QualityGrade(qualityGradeID);
		pdQualityGrade.loadInfo(trans, qq);
      String sqlStatement =  

                  " SELECT WOL.WORKORDERLINE_ID, WOL.REQUESTEDGRADE_ID, Q.PRIORITY "+
                  " FROM WORKORDERLINE WOL, QUALITYGRADE Q "+
                  " WHERE "+
                  " WOL.WORKORDER_ID = ? "+
                  " AND WOL.PRODUCT_LINK_ID = ? "+
                  " AND WOL.SIZEDEFINITION_LINK_ID = ? "+
                  " AND WOL.REQUESTEDGRADE_ID = Q.QUALITYGRADE_ID "+
                  " AND Q.PRIORITY >= ? "+
                  " ORDER BY Q.PRIORITY ASC";

      stmt = con.prepareStatement(sqlStatement);
      idx = 1;
      stmt.setLong(idx++, workOrderID);
      stmt.setLong(idx++, productID);
      stmt.setLong(idx++, sizeDefinitionID);
      // Only lines whose requested grade has at least this priority value qualify.
      stmt.setInt(idx++, qq.getPriority());

      // Fetch all data
      rs = stmt.executeQuery();
      wol = null;

      // Take the line with the lowest matching priority
      if (rs.next()) {
        wol = new WorkOrderLine();
        int index = 1;
        id = rs.getLong(index++);
        wol.setID(id);
        wol.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
      }
    } catch (Exception e){
      ExceptionHandlerServer.handle(e);
      return wol;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return wol;
  }
  
	@Override
	public int updateQtyFilledForActiveStock(
			Transaction trans,
			ArrayList workOrderLineIDs
	)  throws ServerArchipelException 
	{
	    Connection con = trans.getConnection();
	    PreparedStatement stmt = null;
	    int noOfRecs = 0;
	    try
	    {
	      // The filled quantity becomes the total still to pick on active-stock origins of type 6,
	      // or 0 when none exist. The IDs are written into the SQL text by the helper, so nothing
	      // is bound below.
	      String sqlStatement = new StringBuilder()
	              .append(" UPDATE WORKORDERLINE WOL")
	              .append(" SET WOL.QUANTITYFILLED = ")
	              .append(" (SELECT NVL(SUM(PLLOAS.QTYTOPICK-PLLOAS.QTYPICKED), 0)")
	              .append(" FROM PICKLISTLINEORIGINAS PLLOAS ")
	              .append("   WHERE ")
	              .append(ABSUtil.prepareConditionsForOptimizedSqlIn("PLLOAS.BASELINETABLE_LINK_ID", workOrderLineIDs))
	              .append("     AND PLLOAS.BASELINETABLE='").append("WORKORDERLINE").append("' ")
	              .append("     AND PLLOAS.BASELINETYPE=").append(6).append("  ) ")
	              .append("WHERE ")
	              .append(ABSUtil.prepareConditionsForOptimizedSqlIn("WOL.WORKORDERLINE_ID", workOrderLineIDs))
	              .toString();
	                     	
	      stmt = con.prepareStatement(sqlStatement);
	      noOfRecs = stmt.executeUpdate();
        if (logger.isDebugEnabled())
          logger.debug(" UPDATE WOL.QUANTITYFILLED FOR ACTIVE STOCK, rows updated = " + noOfRecs);
	    }
	    catch(Exception e)
	    {
	      ExceptionHandlerServer.handle(e);
	      return noOfRecs;
	    }
	    finally
	    {
	      DbUtils.close(stmt);
	    }
	    return noOfRecs;
	  }
	
	/**
	 * Reduction the quantity only for the types: Non Unique Conf, Unique Conf, Unique Conf with modification
	*/
	@Override
	public void removeWorkOrderlineReservationsForWOL(Transaction trans, long workOrderLineID)  throws ServerArchipelException {
	  Connection con = trans.getConnection();
	  PreparedStatement stmt = null;
	  PreparedStatement stmtUpdate = null;
	  ResultSet rs = null;
	  try
	  {
        String sqlSrg = "SELECT WOLR.STOCKRESERVATIONPERGRADE_ID, WOLR.STOCKTYPE, SUM(WOLR.QUANTITY) \n"+
              "FROM WORKORDERLINERESERVATION WOLR \n"+
              "WHERE WOLR.WORKORDERLINE_ID = ? \n"+
              "GROUP BY WOLR.STOCKRESERVATIONPERGRADE_ID,WOLR.STOCKTYPE  ";
	    stmt = con.prepareStatement(sqlSrg);
	    stmt.setLong(1, workOrderLineID);
	    rs = stmt.executeQuery();
	    // Rows arrive grouped by reservation and stock type; the update statement is rebuilt only
	    // when the type differs from the previous row, so rows of the same type reuse one prepared
	    // statement. Starting at 0 forces a build on the first row.
	    int previousType = 0;
	    while(rs.next()) //for each reservation
	    {
	      int type = rs.getInt(2);
	      if(previousType != type)
	      {
	        String sqlQuantity = "UPDATE STOCKRESERVATIONPERGRADE SRG SET ";
	        // Type 1 lowers the non-unique reserved quantity and type 2 the unique one; every
	        // other type value lowers the unique-with-modification column.
	        if(type == 1)
	        {
	          sqlQuantity += " SRG.QTYNONUNIQUERESERVED = SRG.QTYNONUNIQUERESERVED - ? \n";
	        }
	        else if(type == 2)
	        {
	          sqlQuantity += " SRG.QTYUNIQUERESERVED = SRG.QTYUNIQUERESERVED - ? \n";
	        }
	        else
	        {
	          sqlQuantity += " SRG.QTYUNIQUEWIITHMODIFRESERVED = SRG.QTYUNIQUEWIITHMODIFRESERVED - ? \n";
	        }
	        sqlQuantity += " WHERE SRG.STOCKRESERVATIONPERGRADE_ID = ?  ";
	        // Closes the statement prepared for the previous type before replacing it, so only one
	        // update statement is open at a time.
	        DbUtils.close(stmtUpdate);
	        stmtUpdate = con.prepareStatement(sqlQuantity);
	        previousType = type;
	      }
	      // Binds the summed reserved quantity for this reservation and type, e.g. two rows of 3
	      // and 4 subtract 7 in one update.
	      stmtUpdate.setInt(1, rs.getInt(3));
	      stmtUpdate.setLong(2, rs.getLong(1));
	      stmtUpdate.executeUpdate();
	    }
	    // Grade quantities are reduced before the reservation rows are deleted, because the sums
	    // are read from those rows.
	    DbUtils.close(rs, stmt);
	    String sqlStatement = "DELETE FROM WORKORDERLINERESERVATION WOLR WHERE WOLR.WORKORDERLINE_ID = ? ";
	    stmt = con.prepareStatement(sqlStatement);
	    stmt.setLong(1, workOrderLineID);
	    stmt.executeUpdate();
	  }
	  catch(Exception e){
	    ExceptionHandlerServer.handle(e);
	    return;
	  } finally {
	    // Closing again here covers the paths where the exception left the reader or the delete
	    // statement open.
	    DbUtils.close(rs, stmt);
	    DbUtils.close(stmtUpdate);
	  }
	}

    @Override
    public long getParentWONumber(Transaction trans, long wolID) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
		PreparedStatement stmt = null;
	    ResultSet rs = null;
	    String sqlStatement = null;
	    // -1 is returned when the line is not found or the query fails.
	    long woNumber = -1;
		try{
			sqlStatement = " select wo.workordernumber "+
			               "  from workorderline wol, workorder wo "+
			               "  where wol.workorder_id = wo.workorder_id "+
			               "  and wol.workorderline_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wolID);
			rs = stmt.executeQuery();
			if(rs.next())
			{
				woNumber = rs.getLong(1);
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return woNumber;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return woNumber;
    }
    
    @Override
    public long getParentWOID(Transaction trans, long wolID) throws ServerArchipelException{
        Connection con = trans.getConnection();
		PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        // -1 is returned when the line is not found or the query fails.
        long woID = -1;
		try{
			sqlStatement = " select wo.workorder_id "+
			               "  from workorderline wol, workorder wo "+
			               "  where wol.workorder_id = wo.workorder_id "+
			               "  and wol.workorderline_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wolID);
			rs = stmt.executeQuery();
			if(rs.next())
			{
				woID = rs.getLong(1);
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return woID;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return woID;
    }

}
