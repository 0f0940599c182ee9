package obvatia.dal.garment;
import obvatia.bl.ServerMgr;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for work orders: lookups, Axapta export data, work order
 * updates and plant department details for customers and departments.
 */
@Repository
public final class PDWorkOrder
  extends PersistenceDelegate<WorkOrder>
  implements IPDWorkOrder
{

  /**
   * @see obvatia.dal.garment.IPDWorkOrder#existsNotCompletedWorkOrders(obvatia.dal.Transaction, long, long, long, long)
   */
  @Override
  public ArrayList existsNotCompletedWorkOrders(Transaction trans, long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID)
  throws ServerArchipelException
  {
    Connection con=trans.getConnection();
    PreparedStatement stmt=null;
    ResultSet rs=null;
    ArrayList al=null;
    try
    	{
    		String sqlStatement = "select DISTINCT W.WORKORDERNUMBER "
    				+ "from WORKORDERLINE WL, WORKORDER W, STATUS " + ", "
					+ " WEAREREMPLOYMENT WE, WEAREREMPLOYMENT_LINK WE_L, " + " SIZEDEFINITION_LINK S_L,"
					+ " SIZEDEFINITION S," + " PRODUCT_LINK P_L, PRODUCT P"
					+ " where WE_L.WEAREREMPLOYMENT_LINK_ID = W.WEAREREMPLOYMENT_LINK_ID"
					+ " and WE_L.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID"
					+ " and " + " WE.WEAREREMPLOYMENT_ID = ?"
					+ " and P_L.PRODUCT_ID = P.PRODUCT_ID"	+ " and "
					+ " WL.WORKORDER_ID = W.WORKORDER_ID" 
					+ " and WL.PRODUCT_LINK_ID = P_L.PRODUCT_LINK_ID" 
					+ " and P.PRODUCT_ID = ?"
					+ " and WL.SIZEDEFINITION_LINK_ID = S_L.SIZEDEFINITION_LINK_ID"
					+ " and S_L.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID"
					+ " and S.SIZEDEFINITION_ID = ?" + " and ";
    		// -1 means "any finishing method". The placeholder is added only then, so its bind
    		// index 4 must stay in step with the check below.
    		if(finishingMethodID != -1L)
    			sqlStatement += "WL.FINISHINGMETHOD_ID = ?" + " and ";
			// Only WO statuses 10, 15, 20 and 25 are considered, together with lines that still
			// have quantity outstanding. For example, ordered 10, filled 6, cancelled 4 gives 0,
			// so that line is excluded.
			sqlStatement += "W.STATUS_ID = STATUS.STATUS_ID"
					+ " and STATUS.STATUSTYPE = " + "'" + "WO" + "'" + 
					" and STATUS.CODE in ('10','15','20','25')" + " and ";
			sqlStatement += " (WL.QUANTITYORDERED - WL.QUANTITYFILLED - WL.QUANTITYCANCELLED) > 0 ";
    		stmt=con.prepareStatement(sqlStatement);
    		stmt.setLong( 1, wearerEmploymentID );
    		stmt.setLong( 2, productID );
    		stmt.setLong( 3, sizeDefinitionID );
    		if(finishingMethodID != -1L)
	    		stmt.setLong( 4, finishingMethodID );
    		rs=stmt.executeQuery();
			// The fetch size only sets the starting capacity. The list holds distinct work order
			// numbers, and is empty when nothing matches and null on failure.
			al = new ArrayList(rs.getFetchSize());
			while(rs.next())
				al.add(rs.getLong(1)); 

		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return al;
  }

  /**
   * @see obvatia.dal.garment.IPDWorkOrder#getStatusID(obvatia.dal.Transaction, long)
   */
  @Override
  public long getStatusID(Transaction trans, long workOrderID) throws ServerArchipelException{
	  Connection con=trans.getConnection();
	  PreparedStatement stmt=null;
	  ResultSet rs=null;
	  try {
			String sqlStatement = "select STATUS_ID from WORKORDER where WORKORDER_ID = ?" ;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong( 1, workOrderID );
			rs = stmt.executeQuery();
			// Returns -1 both when no row is found and when the query fails.
			if (rs.next()) 
				return rs.getLong(1);
			else
				return -1L;
		} 
	  catch (Exception e) 
		{
		  ExceptionHandlerServer.handle(e);
		  return -1L;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
  }

  /**
   * @see obvatia.dal.garment.IPDWorkOrder#findWOByNumberForAxapta(obvatia.dal.Transaction, long, java.lang.String)
   */
  @Override
  public long findWOByNumberForAxapta(Transaction trans, long woNumber, String plantCode) throws ServerArchipelException{
	  Connection con=trans.getConnection();
	  PreparedStatement stmt=null;
	  ResultSet rs=null;
	  try
	  {
		  // The method reports its outcome through the return value: the work order id when
		  // exactly one row matches, -1 when none match, -999 when several match, and 0 for any
		  // other failure. The "none" and "many" cases are raised as SQLExceptions with these
		  // error codes and mapped back in the catch below.
		  stmt = con.prepareStatement(		  		"select workorder_id " +
		  				"\tfrom workorder wo, businessunit b, plant p " +
		  				"\twhere wo.businessunit_id = b.businessunit_id and " +
		  				"\t\t\t\tb.plant_id = p.plant_id and " +
		  				"\t\t\t\two.workordernumber = ? and p.code = ?" ); 
		  stmt.setLong(1, woNumber);
		  stmt.setString(2, plantCode);
		  rs = stmt.executeQuery();
		  if(rs.next()){
			  long id  = rs.getLong(1);
			  if(rs.next())
		  			throw new SQLException("", "", ExceptionHandlerServer.TOO_MANY_ROWS);
			  return id;
		  }
		  else
		  			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	  }catch(Exception e){
		  // These two codes come from the throws above and are not passed to the handler.
		  if(e instanceof SQLException &&  (((SQLException)e).getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) )
			  return -1L;
		  if(e instanceof SQLException &&  (((SQLException)e).getErrorCode() == ExceptionHandlerServer.TOO_MANY_ROWS) )
			  return -999;
		  ExceptionHandlerServer.handle(e);
		  return 0;
	  }
	  finally{
			DbUtils.close(rs, stmt);
	  }
  }
  
  /**
   * @see obvatia.dal.garment.IPDWorkOrder#findWOByNumberAndBusinessUnit(obvatia.dal.Transaction, long, long)
   */
  @Override
  public long findWOByNumberAndBusinessUnit(Transaction trans, long woNumber, long businessUnitID) 
  throws ServerArchipelException{
	  Connection con=trans.getConnection();
	  PreparedStatement stmt=null;
	  ResultSet rs=null;
	  long id=-1L;
	  try{
		  stmt = con.prepareStatement(
		  "SELECT T.WORKORDER_ID FROM WORKORDER T \n" +
		  "WHERE T.WORKORDERNUMBER = ? AND T.BUSINESSUNIT_ID = ?"
		  );
		  stmt.setLong(1, woNumber);
		  stmt.setLong(2, businessUnitID);
		  rs = stmt.executeQuery();
		  // Only the first matching row is used. Returns -1 when there is no match or on failure.
		  if(rs.next()){
			  id  = rs.getLong(1);
		  }
	  }
	  catch(Exception e){
		  ExceptionHandlerServer.handle(e);
		  id = -1L;
		  return id;
	  }
	  finally{
			DbUtils.close(rs, stmt);
	  }
	  return id;
  }  
  
  /**
   * @see obvatia.dal.garment.IPDWorkOrder#getWorkOrderInfoToExportToAxapta(obvatia.dal.Transaction, long)
   */
  @Override
  public ArrayList getWorkOrderInfoToExportToAxapta(Transaction trans, long workOrderID)
  throws ServerArchipelException {
    Connection con 	= trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs 	= null;
    ArrayList woInfo = null;
    ArrayList woLines = null;
    boolean first = true;
    try
    {
    	// The grouping includes wol.workorderline_id, so each result row is one work order line.
    	// The quantity is that line's outstanding amount: ordered 10, filled 6, cancelled 1 gives
    	// 3.
    	String sqlStatement = "select wo.workordernumber, " +
    	" plant.code, " +
			"rc.code, c.customernumber, c.name, r.routenumber, sv.code, " +
			(ServerMgr.getInstance().getServerType() == 0 ?
				"\t\t\t\t(select pd.code " + 
				"\t\t\t\t\tfrom weareremployment we, distributionpoint dip, department dep, plantdepartment pd " + 
				"\t\t\t\t\twhere wo.weareremployment_link_id = we.weareremployment_id and " + 
				"\t\t\t\t\t\t\t\twe.distributionpoint_id = dip.distributionpoint_id and " + 
				"\t\t\t\t\t\t\t\tdip.department_id = dep.department_id and " + 
				"\t\t\t\t\t\t\t\tdep.plantdepartment_id = pd.plantdepartment_id " + 
				"\t\t\t\tunion  " +  
				"\t\t\t\tselect pd.code " + 
				"\t\t\t\t\tfrom distributionpoint dip, department dep, plantdepartment pd " + 
				"\t\t\t\t\twhere wo.distributionpoint_link_id = dip.distributionpoint_id and " + 
				"\t\t\t\t\t\t\t\tdip.department_id = dep.department_id and " + 
				"\t\t\t\t\t\t\t\tdep.plantdepartment_id = pd.plantdepartment_id) PlantDepDepartemnt,  " 
			: "       dbo.AXAPTAEXPORTWORKORDER_PLANTDEPARTMENT(wo.weareremployment_link_id, wo.distributionpoint_link_id) PlantDepDepartemnt, ") + 			
				"\t\t\t\tpd.code PlantDepCustomer, p.code, s.code, " +
				"       coalesce((select m.code " +
				"\t\t\t\t\tfrom workorderlinemodification wolm, modification m  " +
				"\t\t\t\t\twhere wolm.modification_id = m.modification_id and " + 
				"\t\t\t\t\t\t\t\twolm.sequencenumber = 3 and " +
				"\t\t\t\t\t\t\t\twol.workorderline_id = wolm.workorderline_id), '0'), " + 
				"\t\t\t\tsum(wol.quantityordered - wol.quantityfilled - wol.quantitycancelled) " +
		"\tfrom workorder wo left outer join (customer c left outer join plantdepartment pd  " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ton c.plantdepartment_id = pd.plantdepartment_id) " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ton wo.customer_link_id = c.customer_id  " +
				"\t\t\t\t\t\t\t\t\t\tleft outer join route r on wo.route_id = r.route_id" +
        								"                   left outer join serviceteam sv on sv.serviceteam_id = c.serviceteam_id,  " + 
				"\t\t\t\tworkorderline wol, businessunit b, plant, product p, sizedefinition s, reasoncode rc " +				
		"\twhere wo.workorder_id = wol.workorder_id and " +
		"\t\t\t\two.businessunit_id = b.businessunit_id and " +
		"\t\t\t\tb.plant_id = plant.plant_id and " +
		"\t\t\t\twol.product_link_id = p.product_id and " +
		"\t\t\t\twol.sizedefinition_link_id = s.sizedefinition_id and " +
		"\t\t\t\twol.reasoncode_id = rc.reasoncode_id and " +
			"\t\t\t\two.workorder_id = ? " +
			"\tgroup by wo.workordernumber, plant.code, rc.code, c.customernumber, c.name, r.routenumber, sv.code, pd.code, " +
			"\t\t\t\tp.code, s.code, wol.workorderline_id, wo.weareremployment_link_id, wo.distributionpoint_link_id " + 
		" order by p.code, s.code "
			;
    	  
	  	stmt = con.prepareStatement(sqlStatement);
		stmt.setLong(1, workOrderID);
		// The result layout is fixed: indexes 0 to 7 hold header values as strings (work order
		// number, plant code, reason code, customer number, customer name, route number, service
		// team code, plant department code), and index 8 holds the line list. Header values are
		// read only from the first row.
		rs = stmt.executeQuery();
		woInfo = new ArrayList(9);
		while(rs.next()){
			if(first){
				first = false;
				woInfo.add(0, String.valueOf(rs.getLong(1)));
				woInfo.add(1, rs.getString(2));
				woInfo.add(2, rs.getString(3));
				// A null customer number comes from the outer join when there is no customer.
				// Number and name then both become "", so positions 3 and 4 stay filled.
				long customerNo = rs.getLong(4);
				if(rs.wasNull()){
					woInfo.add(3, "");
					woInfo.add(4, "");
				}
				else{
					woInfo.add(3, String.valueOf(customerNo));
					woInfo.add(4, rs.getString(5));
				}
				long routeNo	= rs.getLong(6);
				if(rs.wasNull()){
					woInfo.add(5, "");
				}
				else{
					woInfo.add(5, String.valueOf(routeNo));
				}
				String serviceTeamCode = rs.getString(7);
				if(rs.wasNull()){
					woInfo.add(6, "");
				}
				else{
					woInfo.add(6, serviceTeamCode);
				}
				// The department's plant department code (column 8) takes precedence. The
				// customer's code (column 9) is used only when column 8 is null, and "" when both
				// are null.
				String plantDep = rs.getString(8);
				if(rs.wasNull()){
					plantDep = rs.getString(9);
					if(rs.wasNull())
						plantDep = "";
				}
				woInfo.add(7,  plantDep);
				woLines = new ArrayList();
				woInfo.add(8, woLines);
			}
			// Each line entry holds product code, size code, the code of the sequence 3
			// modification or '0' when there is none, and the outstanding quantity.
			ArrayList woLineInfo = new ArrayList(4);
			woLineInfo.add(0, rs.getString(10));
			woLineInfo.add(1, rs.getString(11));
			woLineInfo.add(2, rs.getString(12));
			woLineInfo.add(3, String.valueOf(rs.getInt(13)));
			woLines.add(woLineInfo);
		}
    }catch(Exception e){
    	ExceptionHandlerServer.handle(e);
    	// On failure the caller may get a partly filled list. When the work order has no lines,
    	// the list is empty and index 8 does not exist.
    	return woInfo;
    }
    finally{
		DbUtils.close(rs, stmt);
    }
    return woInfo;
  }

  /**
   * @see obvatia.dal.garment.IPDWorkOrder#updateWorkOrderAfterExportToAxapta(obvatia.dal.Transaction, obvatia.bl.garment.WorkOrder)
   */
  @Override
  public void updateWorkOrderAfterExportToAxapta(Transaction trans, WorkOrder wo) 
  	throws ServerArchipelException
  	{
    Connection con 	= trans.getConnection();
    PreparedStatement stmt = null;
    try {
		// A deliverfrom value of 2 is rewritten to 1 in the same update. The running index i keeps
		// the later placeholders aligned whether or not that column is included.
		stmt = con.prepareStatement(
			"update workorder " + 
			" set exported = ?, exportdate = ?, systemuser_id = ?, timestamp = ? " +
			( wo.getDeliverFrom() == 2L ? ", deliverfrom = ? " : "") + 
			" where workorder_id = ?"	); 
		int i = 1;
		stmt.setString(i++, "Y");
		// exportdate and timestamp get separate clock reads, so they can differ slightly.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i++, getSession().getSysUserProfile().getID());
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		if(wo.getDeliverFrom() == 2L)
		stmt.setLong(i++, 1L);
		stmt.setLong(i++, wo.getID());
		stmt.executeUpdate();
    }catch (Exception e){
    	ExceptionHandlerServer.handle(e);
    }
	finally{
		try {
			DbUtils.close(stmt);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}
  }

  /**
   * Sets the department's plant department only when a row exists. Otherwise the department is
   * left unchanged.
   */
  public void fillPlantDepartment(Transaction trans, Department dep)
  throws ServerArchipelException {
    Connection con=trans.getConnection();
    PreparedStatement stmt=null;
    ResultSet rs=null;
    try {
      String sqlStatement = "select B.CODE,B.DESCRIPTION from DEPARTMENT A, PLANTDEPARTMENT B where A.DEPARTMENT_ID = ? AND A.PLANTDEPARTMENT_ID = B.PLANTDEPARTMENT_ID " ;
      stmt=con.prepareStatement(sqlStatement);
      stmt.setLong( 1, dep.getID() );
      rs=stmt.executeQuery();
      if (rs.next()) {
        dep.setPlantDepartment( new PlantDepartment() );
        dep.getPlantDepartment().setCode( rs.getString(1) );
        dep.getPlantDepartment().setDescription( rs.getString(2) );
      }    
    }catch(Exception e){
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs,stmt);
    }
  }

  /**
   * Sets the customer's plant department only when a row exists. Otherwise the customer is left
   * unchanged.
   */
  public void fillPlantDepartment(Transaction trans, Customer cust)
  throws ServerArchipelException {
    Connection con=trans.getConnection();
    PreparedStatement stmt=null;
    ResultSet rs=null;
    try {
      String sqlStatement = "select B.CODE,B.DESCRIPTION from CUSTOMER A, PLANTDEPARTMENT B where A.CUSTOMER_ID = ? AND A.PLANTDEPARTMENT_ID = B.PLANTDEPARTMENT_ID " ;
      stmt=con.prepareStatement(sqlStatement);
      stmt.setLong( 1, cust.getID() );
      rs=stmt.executeQuery();
      if (rs.next()) {
        cust.setPlantDepartment( new PlantDepartment() );
        cust.getPlantDepartment().setCode( rs.getString(1) );
        cust.getPlantDepartment().setDescription( rs.getString(2) );
      }    
    }catch(Exception e){
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs,stmt);
    }
  }

  
  
  @Override
  public int updateWorkOrderFromAxapta(Transaction trans, long woID, String woAxaptaVKONr, Date slaDeliveryDate, 
		  Date expectedCompletedDate) throws ServerArchipelException{
    Connection con 	= trans.getConnection();
    PreparedStatement stmt = null;
    int rows = 0;
    try {
		// expectedcompletedate is written only when a date is given, so passing null keeps the
		// stored value. sladeliverydate is always written.
		stmt = con.prepareStatement(
			"update workorder " + 
			" set axaptavkonr = ?, sladeliverydate = ?, " +
			( expectedCompletedDate != null ? "expectedcompletedate = ?, " : "") + 
			"     systemuser_id = ?, timestamp = ? " +
			" where workorder_id = ?"	); 
		int i = 1;
		stmt.setString(i++, woAxaptaVKONr);
		stmt.setDate(i++, slaDeliveryDate);
		if(expectedCompletedDate != null)
			stmt.setDate(i++, expectedCompletedDate);
		stmt.setLong(i++, getSession().getSysUserProfile().getID());
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i++, woID);
		rows = stmt.executeUpdate();
    }catch (Exception e){
    	ExceptionHandlerServer.handle(e);
    }
	finally{
		try {
			DbUtils.close(stmt);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}
    // Returns the number of updated rows, which is 0 when the update fails.
    return rows;
  }

  /**
   * @see obvatia.dal.garment.IPDWorkOrder#getOutstandingWO(obvatia.dal.Transaction, long, long, long, long)
   */
  @Override
  public ArrayList getOutstandingWO(Transaction trans, long wempID, long productID,
        long sizeDefinitionID, long finMethodID) throws ServerArchipelException{
    Connection con=trans.getConnection();
    PreparedStatement stmt=null;
    ResultSet rs=null;
    try{
    	String statusInClause;
    	String sqlStatement;
    	
    	// Work orders in WO status 30 or 40 are excluded. Their ids are resolved for the session
    	// locale and concatenated into the SQL as a numeric list.
    	statusInClause = ""	+ AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());
    	statusInClause += "," + AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());
    	sqlStatement = "select wo.workordernumber from workorder wo, workorderline wol " +
    						   "where wo.weareremployment_link_id = ? " +
    						   "and wo.workorder_id = wol.workorder_id "  +
    						   "and wol.product_link_id = ? " +
    						   "and wol.sizedefinition_link_id = ? and ";
    	// -1 means "any finishing method". Bind index 4 exists only in that case.
    	if(finMethodID != -1L)
    		sqlStatement += "wol.finishingmethod_id = ? and ";
		sqlStatement += 	"wo.status_id not in (" + statusInClause + ")";
	  	stmt = con.prepareStatement(sqlStatement);
	  	stmt.setLong(1, wempID);
	  	stmt.setLong(2, productID);
	  	stmt.setLong(3, sizeDefinitionID);
	    if(finMethodID != -1L)
	  	stmt.setLong(4, finMethodID);
		rs = stmt.executeQuery();
		ArrayList result = new ArrayList();
		while(rs.next()){
			result.add(rs.getLong(1));
		}
		return result;

    }catch(Exception e){
    	ExceptionHandlerServer.handle(e);
    	// Returns null on failure and an empty list when nothing matches.
    	return null;
    }
    finally{
		DbUtils.close(rs,stmt);
    }
  }

  /**
   * @see obvatia.dal.garment.IPDWorkOrder#getPlantDepartmentIDForWebWorkOrder(obvatia.dal.Transaction, long, long)
   */
  @Override
  public PlantDepartment getPlantDepartmentIDForWebWorkOrder(Transaction trans, long businessUnitID, long workstationID)
    throws ServerArchipelException{
    Connection con=trans.getConnection();
    PreparedStatement stmt=null;
    ResultSet rs=null;
    try{
      // A plant department of the business unit's plant that is flagged for internet work orders
      // takes precedence. If several exist, the first row returned is used.
      String sqlStatement = "select pd.plantdepartment_id from plantdepartment pd, businessunit bu " +
                            "where pd.plant_id = bu.plant_id" +
                            "       and bu.businessunit_id = ?" +
                            "       and pd.UseOnInternetWorkOrder = 'Y' " ;
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong( 1, businessUnitID );
      rs = stmt.executeQuery();
      if (rs.next()) 
         return new PlantDepartment(rs.getLong(1));
      else
      {
        // The first statement is closed here because the finally block closes only the last
        // statement and result set assigned.
        DbUtils.close(rs,stmt);           
        // The fallback is the workstation's plant department, and only when it belongs to the same
        // plant as the business unit. Returns null when neither query finds one.
        sqlStatement = "select pd.plantdepartment_id from workstation ws, plantdepartment pd, businessunit bu " + 
                       "where ws.workstation_id = ? " + 
                       "      and ws.plantdepartment_id = pd.plantdepartment_id " +
                       "      and pd.plant_id = bu.plant_id " +
                       "      and bu.businessunit_id = ? ";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong( 1, workstationID );
        stmt.setLong( 2, businessUnitID );
        rs = stmt.executeQuery();
        if (rs.next()) 
           return new PlantDepartment(rs.getLong(1));
        else
           return null;
      }                      
    }catch(Exception e){
      ExceptionHandlerServer.handle(e);
      return null;
    }
    finally{
      DbUtils.close(rs,stmt);
    }    
  }

  /**
   * @see obvatia.dal.garment.IPDWorkOrder#getMinimumInfoForReplacement(obvatia.dal.Transaction, long)
   */
  @Override
  public WorkOrder getMinimumInfoForReplacement(Transaction trans, long woID)
  throws ServerArchipelException
  {
    Connection con=trans.getConnection();
    PreparedStatement stmt=null;
    ResultSet rs=null;
    WorkOrder wo=null;
    try {
      // Because of the inner join with reasoncode, a work order without a reason code returns
      // null, the same as an unknown id or a failure.
      String sqlStatement = "select wo.reasoncode_id, wo.activatereplacementflag, wo.startrentfrom, " +
      		                "       rc.inventorytrigger from workorder wo, reasoncode rc " + 
                            "where wo.workorder_id = ? " +
                            "      and wo.reasoncode_id = rc.reasoncode_id" ;
      stmt=con.prepareStatement(sqlStatement);
      stmt.setLong( 1, woID );
      rs=stmt.executeQuery();
      // The reads must follow the select column order: reason code id, replacement flag, start
      // rent from, inventory trigger.
      int idx = 1;
      if (rs.next()) {
        wo = new WorkOrder(woID); 
        wo.setReasonCode(new ReasonCode(rs.getLong(idx++)));
        wo.setActivateReplacementFlag(rs.getInt(idx++));
        wo.setStartRentFrom(rs.getInt(idx++));
        wo.getReasonCode().setInventoryTrigger(rs.getInt(idx++));
      }    
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs,stmt);
    }
    return wo;      
  }  

}
