package obvatia.dal.scan;

import obvatia.bl.HelperService;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDStatus;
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
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem
{
    
    //Attributes
    private IPDStatus                           pdStatus;
    
    /**
     * (NON-PREDICTABLE SQL) 
     * 
     * 1. The first query retrieves the sort address for the provided chip.
     * 	  It will be checked in the table SortAddressPerProdPerCust (SPC) if there is a sortaddress
     * 	  for the product, size and finishing method of the chip.
	 *    The join criteria will be based on the following tables:
	 *	  - DistributionPoint
	 *	  - UniqueItem
	 *	  - SortAddressPerProdPerCust
	 *	  - ProductListPerCustomer (PLPC)
	 * The join will be between the SPC and PLPC, PLPC and Customer (department), DP and Department, 
	 * UI and DP.
	 * 
	 * The first select returns the sortaddress if the provided chip is in In Circ state.
	 *  
	 * 2. The second union query will get the sort address in case that the provided chip is in In Circ
	 * or assigned status (to the wearer).
	 * The join will be between the SPC and PLPC, PLPC and wearer, wearer and WearerEmployment, 
	 * UniqueItemNonPool and WearerEmployment
	 * 
	 * NON-PREDICTABLE SQL- recommended to create a procedure
	 */
    @Override
    public String getSortAdressForUniqueItem(Transaction trans, long uniqueItemId) throws ServerArchipelException
    {
     // the connection
    Connection con      = null;
    PreparedStatement stmt      = null;
    ResultSet rs        = null;
    
    String sortAdress      = "";
    
    // One date is used for both the dateactive and dateinactive checks in both selects, so the
    // product list row must be active on this very day.
    java.sql.Date data  	= new java.sql.Date(System.currentTimeMillis());
    long sizestar_id		= -1;
    
    try
    {
      sizestar_id = HelperService.getIDByCode(trans, "SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", "*");
    }
    catch (Exception e)
    {
      // A failed lookup of the "*" size definition is not fatal; -1 keeps the query valid and only
      // drops the wildcard-size matches.
      sizestar_id = -1;
    }

    long statusInCirc = getStatusInCirculationID();
    long statusAssigned = getStatusAssignedID();
   
    try
      {
        con = trans.getConnection();  
                 
        	// The plpc.sizedefinition_id = ? branch lets a product list row defined for the "*"
        	// size match any size of the item. When that lookup fails, -1 is bound, so only exact
        	// size matches qualify.
        	String sqlStatement =    "select sa.sortaddress, ui.primaryid\n"
                               + "from uniqueitem ui "
                               + "join businessunit bu "
                               + "on bu.businessunit_id=ui.businessunit_id,"
                               + " distributionpoint dp, department dep,  productlistpercustomer plpc,\n"
                               + "     sortaddressperprodpercust sa, status s\n"                                 
                               + "where ui.distributionpoint_id =dp.distributionpoint_id\n" 
                                 + "      and dp.department_id = dep.department_id\n"
                                 + "      and dep.customer_id = plpc.customer_id\n"                                 
                                 
                                 + "      and bu.plant_id=sa.plant_id"
                                 + "      and ui.status_id=s.status_id\n"
                                 + "      and (plpc.sizedefinition_id = ui.sizedefinition_id or plpc.sizedefinition_id = ?)\n"
                                 + "      and plpc.finishingmethod_id = ui.finishingmethod_id\n"
                                 + "      and plpc.product_id = ui.product_id\n"
                                 + "      and plpc.productlistpercustomer_id =sa.productlistpercustomer_id\n"
                                 + "      and plpc.dateactive <= ?\n"
                                 + "      and plpc.dateinactive  >= ?\n"
                                 + "      and ui.status_id = ?\n"
                                 + "      and ui.uniqueitem_id = ?\n"
                               + "union\n"
                               + "select sa.sortaddress, u.primaryid\n"
                               + "from uniqueitemnonpool un , weareremployment we, wearer w,  productlistpercustomer plpc,\n"
                                 + "     sortaddressperprodpercust sa, uniqueitem u join businessunit bu on bu.businessunit_id=u.businessunit_id,status s\n"  
                               + "where sa.productlistpercustomer_id = plpc.productlistpercustomer_id\n"
                                 + "      and plpc.customer_id = w.customer_id \n"
                                 + "      and w.wearer_id = we.wearer_id\n" 
                                 + "      and bu.plant_id=sa.plant_id"
                                 + "      and u.status_id=s.status_id\n"
                                 + "      and un.weareremployment_id = we.weareremployment_id\n"
                                 + "      and un.uniqueitem_id =u.uniqueitem_id\n"
                                 + "      and (plpc.sizedefinition_id = u.sizedefinition_id or plpc.sizedefinition_id = ?)\n"
                                 + "      and plpc.finishingmethod_id = u.finishingmethod_id\n"
                                 + "      and plpc.product_id = u.product_id\n"
                                 + "      and plpc.dateactive <= ?\n"
                                 + "      and plpc.dateinactive  >= ?\n"
                                 + "      and (u.status_id = ? or u.status_id = ?)\n"
                                 + "      and u.uniqueitem_id = ?";

        stmt = con.prepareStatement(sqlStatement);
        
        int i = 1;
        // The placeholder order must match the SQL text: size wildcard, two dates, status and item
        // for the first select, then the wildcard, two dates, two statuses and item for the union
        // branch. Adding a condition to either select shifts every later index.
        stmt.setLong(i ++, sizestar_id);
    	stmt.setDate(i++, data);
    	stmt.setDate(i++, data);
    	stmt.setLong(i++, statusInCirc);
    	stmt.setLong(i++, uniqueItemId);
    	
    	stmt.setLong(i ++, sizestar_id);
    	stmt.setDate(i++, data);
    	stmt.setDate(i++, data);
    	
    	stmt.setLong(i++, statusInCirc);
    	stmt.setLong(i++, statusAssigned);
    	stmt.setLong(i++, uniqueItemId);
        
        rs=stmt.executeQuery();
        
        // Only the first row is read. If the union yields several sort addresses, which one comes
        // back is not determined by the query.
        if(rs.next())
        {
        	sortAdress=rs.getString(1);
        }

      } 
    catch (Exception ex)
    {	
      ExceptionHandlerServer.handle(ex); 
      // On a database error the method returns null, while no matching row yields the empty
      // string, so callers can tell the two apart.
      return null;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    
    return sortAdress;
  }
    
   /**
	 * Method getNumberOfChipsToBeAssignedForWorkOrder
	 * **/
	@Override
	public long getNumberOfChipsToBeAssignedForWorkOrder(Transaction trans,long workOrderID) throws	ServerArchipelException
	{
		// the connection
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		long noOfChips = 0;

		try
		{

			con = trans.getConnection();

			// An item counts only when its primary id equals its secondary id, for items issued by
			// the given work order. On error the count is 0.
			String sqlStatement = "select count(ui.uniqueitem_id) \n"
					                +"from uniqueitem ui, uniqueitemfixedinfo uif, secondaryuniqueitem sui \n"
							        +"where ui.uniqueitem_id = uif.uniqueitem_id \n"
			   								+"      and ui.uniqueitem_id = sui.uniqueitem_id \n"
							   				+"      and uif.issuedbyworkorder_id = ? \n"
				                            +"      and ui.primaryid = sui.secondaryid ";  											

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();

			if (rs.next())
			{
				noOfChips = rs.getLong(1);
			}

		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex); 
		} 
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return noOfChips;
	}

	/**
	 * Method validateChipCodeForAssignChipCodeScan
	 * **/
	@Override
	public boolean validateChipCodeForAssignChipCodeScan(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException
	{
		// the connection
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		boolean chipCodeOk = true;

		try
		{

			con = trans.getConnection();

			String sqlStatement = "select ui.uniqueitem_id from uniqueitem ui \n"
					                +"where ui.businessunit_id = ? and ui.primaryid = ? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, businessUnitID);
			stmt.setString(2, IDCode);
			rs = stmt.executeQuery();

			// Any existing item with this primary id in the business unit makes the code unusable.
			// An error leaves the result true.
			if (rs.next())
			{
				chipCodeOk = false;
			}

		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex); 
		}
		finally
		{
			try
			{
				DbUtils.close(rs, stmt);
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handle(ex);
			}
		}

		return chipCodeOk;
	}


	@Override
	public ArrayList getUniqueGarmentsFlagsPerWearer(Transaction trans, long wearer_id, short emplSeqNr, WearerInventory wi, long uiID)	throws ServerArchipelException
	{
		// the connection
		Connection con = null;
		PreparedStatement stmt = null;
		PreparedStatement stmtFlag = null;
		ResultSet rs = null;
		ResultSet rsFlag = null;
		ArrayList ar = new ArrayList();
		ArrayList result = null;
		ArrayList flags = null;
		
		String sqlfrom = "  FROM UNIQUEITEM A,\n" +
						 "  UNIQUEITEMNONPOOL C,\n"+
						 "  WEAREREMPLOYMENT E, STATUS, UNIQUEITEMFLAG UF\n";
		
		String sqlwhere = " where A.UNIQUEITEM_ID = C.UNIQUEITEM_ID\n" +
						  "   AND C.WEAREREMPLOYMENT_ID = E.WEAREREMPLOYMENT_ID\n" +
		                  "   AND A.STATUS_ID = STATUS.STATUS_ID\n" +
						  "   AND (STATUS.CODE = 20 OR STATUS.CODE = 30        AND STATUS.STATUSTYPE= 'UI' )\n" +
						  "   AND A.UNIQUEITEM_ID = UF.UNIQUEITEM_ID\n" +
						  "   AND E.WEARER_ID = ?\n" +
						  "   AND E.SEQUENCENUMBER = ?\n"+
						 (wi != null? "   AND C.WEARERINVENTORY_ID = ?\n": " ");
		
		try
		{
			
		con = trans.getConnection();

	
		// First pass: items that carry an automatic flag which is not transferable. Any hit ends
		// the method, and the full flag load below is skipped.
		String	sqlStatement ="SELECT DISTINCT A.UNIQUEITEM_ID, A.PRIMARYID \n"+
									sqlfrom+
									", AUTOMATICFLAG AF"+
									sqlwhere+
									"   AND UF.FLAG_ID = AF.FLAG_ID\n"+
									"   AND AF.TRANSFERABLE = 'N' "+
									(uiID != -1 ? " AND A.UNIQUEITEM_ID = ? " : "");
		
		stmt = con.prepareStatement(sqlStatement);
		
		int idx = 1;
		
		stmt.setLong(idx++,wearer_id);
		stmt.setShort(idx++,emplSeqNr);
		if (wi != null) stmt.setLong(idx++,wi.getID());
		if (uiID != -1) stmt.setLong(idx++,uiID);

		rs = stmt.executeQuery();
		
		// The list returned here starts with Boolean false, followed by the items without their
		// flags. The second query's result starts with true, followed by items with their flags.
		// Callers read element 0 to tell the two shapes apart.
		if(rs.next())
		{
			if (result==null) result = new ArrayList();
			ar.add(Boolean.valueOf(false));
			UniqueItemNonPool u = new UniqueItemNonPool(rs.getLong(1));
			u.setPrimaryID(rs.getString(2));
			result.add(u);
			while(rs.next())
			{
				u = new UniqueItemNonPool(rs.getLong(1));
				u.setPrimaryID(rs.getString(2));
				result.add(u);
			}
			ar.addAll(result);
			// DISTINCT in the select keeps an item with several such flags from appearing twice.
			return ar; //as soon as we found autoflag that is not transferable we finish and return those uis
		}

		// else if there are no those uniqueItem garment where we have only autoflags that are not transferable
		// then retrieve the uniqueitems with their flags info
		
		UniqueItemNonPool ui = null;
		UniqueItemNonPool prev = new UniqueItemNonPool(-1);
		
		//select and register flags for uniqueitem
		String sqlstatementFlags =	"SELECT A.UNIQUEITEM_ID, A.PRIMARYID, f.transfer, f.flag_id, AF.Deletable\n"+
									sqlfrom+
									" left outer join  AUTOMATICFLAG AF on (UF.FLAG_ID = AF.FLAG_ID and AF.TRANSFERABLE = 'Y'), FLAG F\n" +
									sqlwhere+
									"   AND UF.FLAG_ID = F.FLAG_ID\n"+
									(uiID != -1 ? " AND A.UNIQUEITEM_ID = ? " : "")+
									"   order by 1";
								
		stmtFlag = con.prepareStatement(sqlstatementFlags);
		
		int index = 1;
		
		stmtFlag.setLong(index++,wearer_id);
		stmtFlag.setShort(index++,emplSeqNr);
		if (wi != null) stmtFlag.setLong(index++,wi.getID());
		if (uiID != -1) stmtFlag.setLong(index++,uiID);

		rsFlag = stmtFlag.executeQuery();
		
		while (rsFlag.next())
		{
			if (result==null) result = new ArrayList();
			ui =	new UniqueItemNonPool(rsFlag.getLong(1));
			ui.setPrimaryID(rsFlag.getString(2));

			// A new item id closes the previous group: its collected flags are attached and it is
			// stored, then a new flag list is started. The -1 sentinel in prev marks that no group
			// is open yet.
			if (ui.getID() != prev.getID())
			{
				if (prev.getID() != -1)
				{
					prev.setAllUniqueItemFlags(flags);
					result.add(prev);
				}
				flags = new ArrayList();
			}
			Flag fl =	new Flag(rsFlag.getLong(4));
			fl.setTransfer(rsFlag.getInt(3));
			String deletable = rsFlag.getString(5);
			// a null Deletable means no transferable automatic flag matched
			if(!rsFlag.wasNull())
			{
				fl.setAutoNotSelectableFlag(deletable.equals("Y"));
			}
			else fl.setAutoNotSelectableFlag(true);
			
			flags.add(fl);
			prev = ui;
		}
		
		// The loop only stores a group when the next id arrives, so the last item is stored here.
		// With no rows, prev stays -1 and nothing is added.
		if (prev.getID()!=-1)
		{
			prev.setAllUniqueItemFlags(flags);
			result.add(prev);
		}
		
		// When neither query finds anything, the returned list is empty, without the leading
		// Boolean. On an exception the method returns null.
		if (result != null && result.size() > 0)
		{
			ar.add(Boolean.valueOf(true));
			ar.addAll(result);
		}
		
		return ar;

	}catch(Exception ex) 
	{
	    ExceptionHandlerServer.handle(ex); 
	}
	finally {
		DbUtils.close(rs, stmt);
		DbUtils.close(rsFlag, stmtFlag);
	}

	return null;
}


	@Override
	public long getUniqueItemAMM(Transaction trans, String codeID) throws ServerArchipelException
	{
		UniqueItemFixedInfo uniqueItem = null;
		
		try
		{
		
			// -1 for both numbers selects the unfiltered lookup. The result is the item id, or -1
			// when nothing matches or an error is handled.
			uniqueItem = getUniqueItemAMM(trans,codeID,-1,-1);
			
			if (uniqueItem != null)
				return uniqueItem.getID();
			
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex); 
		}

		return -1;
	}

	@Override
	public UniqueItemFixedInfo getUniqueItemAMM(Transaction trans, String codeID,long custNr,long wearerNr) throws ServerArchipelException
	{
		// the connection
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long uniqueID = 0;
		
		try
		{
			con = trans.getConnection();

			String sqlStatement;
			
			// With both a customer and a wearer number, the match is narrowed to that wearer's
			// items and the lowest id is taken through ORDER BY. Otherwise the lowest matching id
			// in the business unit is taken through MIN.
			if (  (custNr != -1) && (wearerNr != -1)) 
			{
				
				sqlStatement =	"SELECT uif.UNIQUEITEM_ID \n"+
								"  FROM uniqueitemfixedinfo uif, uniqueitem ui,  UNIQUEITEMNONPOOL UINP,    \n"+
								"       WEAREREMPLOYMENT WE,  WEARER W, CUSTOMER_LINK CL  \n"+
								" where       Upper(uif.remark) = ? \n"+
								"   and uif.uniqueitem_id = ui.uniqueitem_id and\n"+
								"   uinp.uniqueitem_id =   ui.uniqueitem_id and \n"+
								"   UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID  and\n"+
								"   WE.WEARER_ID = W.WEARER_ID and w.wearernumber = ? and\n"+
								"   CL.CUSTOMER_ID = W.CUSTOMER_ID and\n"+
								"   cl.customernumber =? and \n"+
								"   ui.businessunit_id = ?  order by uif.UNIQUEITEM_ID  " ;
			}
			else
				sqlStatement = "select min( uif.uniqueitem_id) from uniqueitemfixedinfo uif, uniqueitem ui  \n" +
							   "  where uif.uniqueitem_id = ui.uniqueitem_id\n" +
							   "  and Upper(uif.remark) = ? \n"  +
							   "  and ui.businessunit_id = ? ";  
			
			stmt = con.prepareStatement(sqlStatement);
			
			if (  (custNr != -1) && (wearerNr != -1)) 
			{
				stmt.setString(1,codeID);
				stmt.setLong(2, wearerNr);
				stmt.setLong(3, custNr);
				stmt.setLong(4, getSession().getCurrentBusinessUnit().getID());
				
			}
			else
			{	
				stmt.setString(1, codeID);
				stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
			}
			rs = stmt.executeQuery();

			if (  (custNr == -1) || (wearerNr == -1)) 
			{
				if (rs.next())
				{
					uniqueID = rs.getLong(1);
					// MIN over no rows still returns one row with SQL NULL, which getLong reads as
					// 0. The > 0 check turns that into a null result.
					if (uniqueID > 0)
					{
							return new UniqueItemFixedInfo(uniqueID);
					}
				}
				return null;
			}
			else{
				long uiID = -1;
				if (rs.next())
				{
					
					UniqueItemFixedInfo uif = new UniqueItemFixedInfo();
					uiID = rs.getLong(1);
					
					uif.setID(uiID);
					return uif;
				}
				
			}
			
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex); 
		}
		finally {
			DbUtils.close(rs,stmt);
		}

		return null;

	}



	@Override
	public void updateORPackStatus(Transaction trans, UniqueItem uniqueItem) throws ServerArchipelException {
		Connection con 		= null;
		PreparedStatement stmt 	= null;
		ResultSet rs 		= null;
		long ORPackID = uniqueItem.getID();
		Status statusUsed;
		
		String sqlStatement = 	"SELECT ui.uniqueitem_id, ui.status_id " +
								"FROM uniqueitem ui, uniqueorpack uop, uniqueorpackcontents uopc, uniqueorpackuniquecontents uopuc " + 
								"WHERE ui.uniqueitem_id = uop.uniqueitem_id "+ 
								"AND uop.uniqueitem_id = uopc.uniqueitem_id " +
								"AND uopc.uniqueorpackcontents_id = uopuc.uniqueorpackcontents_id " +
								"AND uopuc.uniqueitem_id = " + uniqueItem.getID() + " " +
								"AND ui.status_id NOT IN (" + "SELECT status_id " +
															  "FROM status " +
							 								  "WHERE upper(statustype)= '" + "OR" + "' " +
							 								  "AND code IN(" + " '" + "50" + "'" +
							 								  					", '" +"60" + "'"+
							 								  					", '" + "70" + "' " +									
							 								  					")" +
							 								  	")";
		
		try{
			con = trans.getConnection();			
			stmt = con.prepareStatement(sqlStatement);			
			
			rs = stmt.executeQuery();
			
			if (rs.next()){
				ORPackID = rs.getLong(1);
				long prevStatusID = rs.getLong(2);
				statusUsed = new Status();
				statusUsed.setStatusType("OR");
				statusUsed.setCode("50");
				pdStatus.loadByUniqueIndex(trans, statusUsed);
				
				sqlStatement = "UPDATE uniqueitem SET status_id = ?, prevstatus_id = ?, statuschangedate = ? WHERE uniqueitem_id= ? ";
				// The select's statement and result set are closed before the statement variable
				// is reused for the update.
				DbUtils.close(rs,stmt);	
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, statusUsed.getID());
				stmt.setLong(2, prevStatusID);
				stmt.setDate(3, new Date(System.currentTimeMillis()));
				stmt.setLong(4, ORPackID);
				stmt.executeUpdate();
				DbUtils.close(rs,stmt);	
			}			
			// The in-scan timestamp update always runs. When no pack was found, ORPackID is still
			// the content item's own id, so that id is used in the WHERE clause.
			DbUtils.close(rs,stmt);	
			sqlStatement = "UPDATE uniqueORPack SET inscanTimestamp = ? WHERE uniqueitem_id= ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, new Date(System.currentTimeMillis()));
			stmt.setLong(2, ORPackID);
			stmt.executeUpdate();
		}
		catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
		}finally {
			DbUtils.close(rs,stmt);	
		}
		
	}
		
    /** This method checks if a sterile OR pack exists for the unique item.
     * 
     * @return boolean : true if a sterile OR pack exists, or false otherwise
     */
	@Override
    public boolean existsORPackSterileForUniqueItem(Transaction trans,long uniqueItemID) throws ServerArchipelException
    {
      long count = -1;
      String sqlString = " SELECT COUNT (1)"
                       + " FROM UNIQUEITEM, "
                       + "     UNIQUEORPACK, "
                       + "     UNIQUEORPACKSTERILE"
                       + " WHERE UNIQUEITEM.UNIQUEITEM_ID = UNIQUEORPACK.UNIQUEITEM_ID"
                       + "       AND UNIQUEORPACK.UNIQUEITEM_ID = UNIQUEORPACKSTERILE.UNIQUEITEM_ID ";

        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("UNIQUEITEM.UNIQUEITEM_ID",1,Long.valueOf(uniqueItemID),9);
        // A value that cannot be read as a number becomes -1, which reports no sterile pack.
        count = ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(),sqlString,sc),-1);
         
        return(count > 0);
    }
    
    @Override
    public void updateUniqueItemORPack(Transaction trans, long uniqueItemID) throws ServerArchipelException{
    	Connection con 		= null;
		PreparedStatement stmt 	= null;
		
		try{
			con = trans.getConnection();
			String sqlStatement = "UPDATE UNIQUEORPACK UIP "
							   	+ " SET UIP.DELIVERYTIMESTAMP = NULL,"
							   	+ " UIP.DELIVERYEMPLOYEE_ID = NULL"               	
            				   	+ "  WHERE UIP.UNIQUEITEM_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItemID);
			int rows = stmt.executeUpdate();
			if (logger.isDebugEnabled()){
				logger.debug("updateUniqueItemORPack updated " + rows + " records on UNIQUEORPACK table");
			}
		}
		catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
		}finally {
			DbUtils.close(stmt);	
		}
    }

    /** This method sets the status and stay of the unique item back to the previous ones
     */
    @Override
    public void updateUniqueItemPreviousStatusAndStay(Transaction trans, UniqueItem uniqueItem) throws ServerArchipelException
    {
        Connection con = null;
        PreparedStatement stmt = null;
        long currentTime = System.currentTimeMillis();
        
        try{
            con = trans.getConnection();
            
            String sqlStatement =
                "update uniqueitem ui"
                + "    set ui.status_id = ?,"
                + "        ui.stay_id = ?,"
				+ "    \t \tui.statuschangedate = ?,"
				+ " \t\t\t\tui.distributionpoint_id = ?,"
				+ " \t\t\t\tui.systemuser_id = ?,"
				+ " \t\t\t\tui.timestamp = ?"
                + "  where ui.uniqueitem_id = ? ";
            
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            //set the current status and stay to the previous ones
            stmt.setLong(idx++, uniqueItem.getPrevStatus().getID());
            stmt.setLong(idx++, uniqueItem.getPrevStay().getID());
            
            stmt.setDate(idx++, new Date(currentTime));
            
            if (uniqueItem.getLastDistributionPoint() != null){
            	stmt.setLong(idx++, uniqueItem.getLastDistributionPoint().getID());
            }
            else{
            	// Without a last distribution point, the column is written as NULL rather than
            	// left as it was.
            	stmt.setNull(idx++, java.sql.Types.NULL);
            }
            
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            // The same instant is used for statuschangedate and timestamp, so both columns stay
            // consistent.
            stmt.setTimestamp(idx++, new Timestamp(currentTime));
            
            //condition
            stmt.setLong(idx++, uniqueItem.getID());
            
            int rows = stmt.executeUpdate();
            if (logger.isDebugEnabled()) {
                logger.debug("updateUniqueItemORPack updated " + rows +
                    " records on UNIQUEORPACK table");
            }
        }
        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
   /**
    * Get all unique item that are content of the OR pack 
    * 
    */
    @Override
    public List<UniqueItem> getAllUniqueItemForORPackContent(Transaction trans ,long uniqueItemID) throws ServerArchipelException{
    	Connection con 			= trans.getConnection();
		PreparedStatement stmt 	= null;
		ResultSet rs 			= null;
		ArrayList<UniqueItem> al 	= new ArrayList<UniqueItem>();
    	UniqueItemNonPool ui = null;
    	
    	try{ 	    		
	    		
    			String sqlStatement =  " SELECT UPC_CROSS.UNIQUEITEM_ID " +         				
    							"\t\tFROM UNIQUEORPACKUNIQUECONTENTS UPC_CROSS, " +
    							"\t\t\t\t UNIQUEORPACKCONTENTS UPC " +
    							" WHERE UPC.UNIQUEORPACKCONTENTS_ID = UPC_CROSS.UNIQUEORPACKCONTENTS_ID " + 
    							" \tAND UPC.UNIQUEITEM_ID = ? ";
    			stmt = con.prepareStatement(sqlStatement);			
    			stmt.setLong(1, uniqueItemID);
    			
    			rs = stmt.executeQuery();
    			
    			// Only ids are loaded; the other fields of each item stay unset. An error returns
    			// the rows read so far.
    			while (rs.next()){
    				ui = new UniqueItemNonPool(rs.getLong(1));    				
    				al.add(ui);    				
    			}    			
    	}
    	catch (Exception e){    		
   				ExceptionHandlerServer.handle(e);
    	}
    	finally{
    		DbUtils.close(rs,stmt);	
    	}

    	return al;
    }
    

}
