package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderSplit;
import obvatia.bl.plant.Employee;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {
    private IPDWorkOrderLine pdWorkOrderLine;
    private IPDBusinessUnit pdBusinessUnit;
    private IPDSizeDefinition pdSizeDefinition;
    
    private static final String INSERT_WORKORDERSPLIT = "insert into WORKORDERSPLIT( " + 
                                                             "WORKORDERSPLIT_ID," +
                                                             "PARENTWORKORDER_ID,  " +
                            						  		 "CHILDWORKORDER_ID, " +
                            						  		 "SYSTEMUSER_ID," +
                            						  		 "TIMESTAMP ) " +
                            						  		 "values " +
                            						  		 "(" + getParams(5) + ") ";
                            						  		 
    private static final String UPDATE_WORKORDERSPLIT = "update WORKORDERSPLIT set " + 
                                                            " PARENTWORKORDER_ID=?, " +
                               						  		 "CHILDWORKORDER_ID=?,  " +
                               						  		 "SYSTEMUSER_ID = ?, " +
                               						  		 "TIMESTAMP = ? " +
                               						  		 "where WORKORDERSPLIT_ID = ? ";     

    
	@Override
	public boolean isWorkOrderOnPicklistForOrigin(Transaction trans, long workorderID, int origin)
	                    throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Employee emp = null;
		String sqlString = null;
		 
		 try
		 {
			sqlString   = " SELECT COUNT(*) " +       
                  "   FROM PICKLISTLINEORIGIN PLO, PICKLISTLINE PLL, PICKLIST PL " +
                  "  WHERE     PLO.PICKLISTLINE_ID=PLL.PICKLISTLINE_ID " + 
                  "  AND PL.PICKLIST_ID=PLL.PICKLIST_ID AND " +
                  "  UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE' " + 
                  "  AND PL.ORIGIN = ?   " +  
                  "   AND EXISTS " + 
                  
                  "  (SELECT 1 " + 
                  "           FROM WORKORDERLINE WOL " +           
                  "          WHERE WOL.WORKORDER_ID = ? " + 
                  "            AND WOL.WORKORDERLINE_ID = PLO.BASELINETABLE_LINK_ID) ";
			  		 
			 stmt = con.prepareStatement(sqlString);
			 int i = 1;
			 stmt.setLong(i++, origin);
			 stmt.setLong(i++, workorderID);
			 
			 rs = stmt.executeQuery();
			 
			 // COUNT(*) always returns one row; this check only guards against an empty cursor.
			 if(!rs.next()) return false;
			 else
			 {
			   return rs.getLong(1) > 0;
			 }
		 } catch (SQLException e) {
             ExceptionHandlerServer.handle(e);
         } finally {
 	        DbUtils.close(rs, stmt);
 	    }
		 
		 return false;
	}

	
	@Override
	public boolean isWorkOrderPrinted(Transaction trans, long workorder_id) throws ServerArchipelException {
	    boolean ret = false;

	    String sqlString = "SELECT WO.WORKORDERPRINTED FROM WORKORDER WO WHERE 1 = 1";

        SelectionCriteria sc = new SelectionCriteria();
        // The work order id is added as a condition to the "1 = 1" base query. The printed flag
        // counts only when it equals "Y"; NULL or any other value means not printed.
        sc.addCondition("WO.WORKORDER_ID", 1, Long.valueOf(workorder_id), 9);

        ret = "Y".equals((String) selectOneColumnGeneric(trans.getConnection(), sqlString, sc));

        return ret;
	}
	
	
	public void deleteWOLReplacementForWO(Transaction trans, long woID) throws ServerArchipelException {
		Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        Timestamp now = new Timestamp(System.currentTimeMillis());

        try {
            // Only lines belonging to a work order marked REPLACEMENT = 'Y' are removed. For any
            // other work order nothing is deleted.
            String sqlStatement = "DELETE FROM WORKORDERLINEREPLACEMENT WOLR "
            					+ "WHERE WOLR.WORKORDERLINE_ID IN "
            					+ "      (SELECT WOL.WORKORDERLINE_ID "
            					+ "       FROM WORKORDER WO, WORKORDERLINE WOL "
            					+ "       WHERE WO.WORKORDER_ID = WOL.WORKORDER_ID"
            					+ "\t\t\t\tAND WO.REPLACEMENT = 'Y' "
            					+ "       AND WO.WORKORDER_ID = ?)";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, woID);
            stmt.executeUpdate();
            stmt.close();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e1) {
                ExceptionHandlerServer.handle(e1);
            }
        }
	}
	

	
	@Override
	public ArrayList<WorkOrder> getGarmentOrdersForWEB(Transaction trans, long customerID,
	                                long wearerEmploymentID, boolean countOnly) throws ServerArchipelException {
	    Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long language = getSession().getCurrentLanguage().getID();
        
        ArrayList al = null;
        int idx = 0;

        try {           
            String sqlColumns = "SELECT wo.workorder_id,"
                    + "\n       wo.workordernumber,"
                    + "\n       wo.status_id,"
                    + "\n       wo.reasoncode_id,"
                    + "\n       wo.entrydate,"
                    + "\n       wo.neededdate,"
                    + "\n       wo.expectedcompletedate,"
                    + "\n       wo.referencenumber,"
                    + "\n   (select r.code from reasoncode r where r.reasoncode_id=wo.reasoncode_id),"                    
                    + PersistenceDelegate.getCFsDescriptionSubSelect("wo.STATUS_ID", "STATUS", language + "") + " AS STATUSDESC ,\n"
                    + PersistenceDelegate.getCFsDescriptionSubSelect("wo.REASONCODE_ID", "REASONCODE", language + "") + ",\n"
                    + "       (SELECT SUM(WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED)                           \n"
                    + "                                          FROM WORKORDERLINE WOL  \n"
                    + "                                        WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID) as noGarments,\n"
                    + " (select sum(plpc.wearergarmentsbudgetvalue * (WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED) )\n"
                    + "        from productlistpercustomer plpc, workorderline wol \n"
                    + "        where WOL.WORKORDER_ID = WO.WORKORDER_ID\n"
                    + "        and wol.product_link_id = plpc.product_id and (plpc.sizedefinition_id = wol.sizedefinition_link_id "
                    + "or plpc.sizedefinition_id = ?) and plpc.finishingmethod_id = wol.finishingmethod_id and plpc.customer_id = wo.customer_link_id),"
                    + "       (select s.factorydescription from status s where s.status_id = wo.status_id), \n"
                    + "       wo.WEBORDERAPPROVALDATE, wo.approvedbycustomer, wo.WEBORDERAPPROVALUSER " ;
            
            String sqlStatement = "from WORKORDER wo\n" + 
                          "where wo.customer_link_id=?\n" + 
                          "and wo.weareremployment_link_id=?";
            
            if(countOnly)
            {
                sqlStatement = "select count (1) " + sqlStatement;
            }
            else
            {
                sqlStatement = sqlColumns + sqlStatement;
            } 
            
   			 stmt = con.prepareStatement(sqlStatement);
   			 
   			 idx = 1;
   			 
   			// The first placeholder, inside the budget subselect, exists only in the full column
   			// query. The count query starts binding at the customer id.
   			if(!countOnly) stmt.setLong(idx++, pdSizeDefinition.getSpecialSizeID(trans));
   			stmt.setLong(idx++, customerID);
   			stmt.setLong(idx++, wearerEmploymentID);
  		 
   			 rs = stmt.executeQuery();

            while (rs.next()) {
                if (al == null) {
                    al = new ArrayList();
                }           

                // In count mode the list holds a single Integer instead of WorkOrder objects. The
                // result is null when no row is returned.
                if(countOnly)
                {
                    al.add(rs.getInt(1));   
                    break;
                }
                
                idx = 1;  
                
                WorkOrder wo = new WorkOrder(rs.getLong(idx++));   
                wo.setWorkOrderNumber(rs.getLong(idx++));
                wo.setStatus( new  Status(rs.getLong(idx++)));
                wo.setReasonCode( new  ReasonCode(rs.getLong(idx++)));
                wo.setEntryDate(rs.getDate(idx++));
                wo.setNeededDate(rs.getDate(idx++));
                wo.setExpectedCompleteDate(rs.getDate(idx++));
                wo.setReferenceNumber(rs.getString(idx++));  
                wo.getReasonCode().setCode(rs.getString(idx++));
                
                String statusDesc = rs.getString(idx++);
                
                wo.getReasonCode().addDescription(new DescriptionObject('X', null, rs.getString(idx++)));
                
                // The budget sum subselect is read here as the VKONr and the garment count becomes
                // budgetRequired. This follows the column order of the SELECT: noGarments first,
                // then the budget sum.
                wo.setAxaptaVKONr(rs.getInt(idx++)+"");
                wo.setBudgetRequired(rs.getInt(idx++));
                
                // STATUSDESC comes from the language-specific subselect. When it is NULL, the
                // factory description column is used instead. When it is present, that column is
                // skipped with idx++ so the later columns stay aligned.
                if(statusDesc == null)
                 statusDesc = rs.getString(idx++);
                else idx++;
                
                wo.getStatus().addDescription(new DescriptionObject('X',null,statusDesc));
                
                wo.setWebOrderApprovalDate(rs.getDate(idx++));
                
                int iApprovedByCustomer = rs.getInt(idx++);
                wo.setiApprovedByCustomer(iApprovedByCustomer);
                
                // The approval value 2 is mapped to approved; any other value, including NULL
                // (read as 0), means not approved.
                wo.setApprovedByCustomer(iApprovedByCustomer == 2);
                
                wo.setWebOrderApprovalUser(rs.getString(idx++));                
                
                al.add(wo);
            }

            stmt.close();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // This is null when the query returns no rows, in either mode.
        return al;
	}
	
    
	@Override
	public long getProcessingStockroom(Transaction trans, long workorder_id)
    throws ServerArchipelException {
		Connection con = trans.getConnection(); 
		 PreparedStatement stmt = null;
		 ResultSet rs = null;
		 long result = -1;
		 try{
	 		String sqlStatement = "SELECT W.PROCESSINGSTOCKROOM_ID " +
	 		                           " FROM  WORKORDER W " +
	 		                           " WHERE WORKORDER_ID = ? ";
	 		stmt = con.prepareStatement(sqlStatement);
	 		int i = 1;
	 		stmt.setLong(i++, workorder_id);      
	 		
		 	 rs = stmt.executeQuery();
		     
		     // If there is no row, getLong fails on the result set. The error goes to the handler,
		     // and if it returns, -1 is the result.
		     rs.next();
		     
		     result = rs.getLong(1);
		     
		     if(rs.wasNull())
		     {
		       result = -1;  // no stockroom found
		     }
		     
		 }catch(Exception e){
			 ExceptionHandlerServer.handle(e);
		 }finally{
	        DbUtils.close(rs,stmt);
		 }
		 return result;
	}
	
    public void insertUpdateWorkOrderSplit(Transaction trans, PersistentObject po, boolean createOperation)
    throws ServerArchipelException {
    	WorkOrderSplit wos = (WorkOrderSplit)po;
    	Connection conn = null;
    	PreparedStatement stmt = null;
    	
        try
    	{
            conn = trans.getConnection();
    		
            // Both statements end their parameter lists with SYSTEMUSER_ID and TIMESTAMP. Insert
            // binds the new id first; update binds the existing id last, in the WHERE clause.
            stmt = conn.prepareStatement(createOperation ? INSERT_WORKORDERSPLIT : UPDATE_WORKORDERSPLIT);
    		
            long id = 0;
    		int i = 1;
            
    		if(createOperation)
    	    {			  
    			// The new id is also written back to po so the caller sees it.
    			id = getTableNextID(conn, "WORKORDERSPLIT");
    			stmt.setLong(i++, id);
            	po.setID(id);
    	    }
            else
            {
                id = wos.getID(); 
            }
    		
            long sysUserID = trans.getSysUserID();
            
        	stmt.setLong(i++, wos.getParentWorkOrder().getID());
        	stmt.setLong(i++, wos.getChildWorkOrder().getID());
        	
        	stmt.setLong(i++, sysUserID);
            stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
            
            if(!createOperation)
            {
            	stmt.setLong(i++, id); 
            }

            stmt.execute();            
    	} 
    	catch (Exception ex)
    	{
    		ExceptionHandlerServer.handle(ex);
    	} 
    	finally
    	{
    		DbUtils.close(stmt);
    	}  
    }
	

    public void removeWorkOrderSplit(Transaction trans, long wosID) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;

        try {      
            conn = trans.getConnection();
            stmt = conn.prepareStatement("delete from WORKORDERSPLIT where WORKORDERSPLIT_ID=?");           
            stmt.setLong(1, wosID);
            int rows = stmt.executeUpdate();

            // Zero deleted rows is reported as no data found, using the handler's own error code.
            if (rows == 0) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        }  catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }  
    }

    @Override
    public ArrayList<WorkOrder> getWOSplitPerWorkOrder(Transaction trans, long parentWO_ID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<WorkOrder> al = new ArrayList<WorkOrder>();

        try {

            String sqlStatement = " SELECT WOSP.WORKORDERSPLIT_ID, WOSP.CHILDWORKORDER_ID CHILD1, W2.CHILDWORKORDER_ID CHILD2 " + 
                                  " FROM  WORKORDERSPLIT WOSP " +
                                  " LEFT OUTER JOIN WORKORDERSPLIT W2 ON W2.PARENTWORKORDER_ID = WOSP.CHILDWORKORDER_ID " +
                                  " WHERE  WOSP.PARENTWORKORDER_ID = ? ";
                                                            
            stmt = con.prepareStatement(sqlStatement);
            
            stmt.setLong(1, parentWO_ID);
            rs = stmt.executeQuery();
            
            // Builds the literal id list "(a,b,c," and closes it at the end. The ids come from the
            // database as longs, so they are concatenated into the SQL text rather than bound. An
            // empty chain leaves only "(", and then the second query is skipped.
            StringBuffer woIDs = new StringBuffer("(");
            long woID2 = 0;
            long woNoParentID = 0;
            
            // follow the chain of splits, child by child
            while(rs.next())
            {
                woNoParentID = 0;
                woIDs.append(rs.getLong(2) + ",");
                // rs.getLong returns 0 for SQL NULL, so wasNull() must be checked right after this
                // read, before any other column is read.
                woID2 = rs.getLong(3);
                
                if(rs.wasNull())
                {
                    woNoParentID = rs.getLong(2);
                    break;
                }
                
                woNoParentID = woID2;
                
                woIDs.append(rs.getLong(3) + ",");
                
                rs.close();
                
                stmt.setLong(1, woID2);
                
                rs = stmt.executeQuery(); 
            }
            
            // Removes the trailing comma and closes the list. For example, "(12,15," becomes
            // "(12,15)". A length of 1 means only "(" was written.
            if(woIDs.length() > 1)
                    woIDs = woIDs.delete(woIDs.length()-1, woIDs.length()).append(")");
            
            rs.close();
            stmt.close();
            
            if(woIDs.length() > 1)
            {
            sqlStatement = "" +
                    " SELECT A.WORKORDER_ID, A.WORKORDERNUMBER, A.STATUS_ID, A.NEEDEDDATE, A.EXPECTEDCOMPLETEDATE,  A.REMARK, A.SYSTEMUSER_ID, A.TIMESTAMP, " +
                    PersistenceDelegate.getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS") + " AS STATUSDESC  " +
                    " FROM WORKORDER A " +
                    " WHERE A.WORKORDER_ID IN " + woIDs;            
            
            stmt = con.prepareStatement(sqlStatement);
            // The only bind parameter in this query is the language id. It sits inside the status
            // description subselect; the IN list holds literal ids.
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            rs = stmt.executeQuery();

            WorkOrder wo;
            while (rs.next()) {
                int i = 1;
                wo = new WorkOrder(rs.getLong(i));
                // Row ids go into the constructor without advancing the index, so the first column
                // is read twice: once as the id and once to compare against woNoParentID. The work
                // order at the end of the split chain gets directInvoice false, and every other
                // work order gets true.
                wo.setDirectInvoice(rs.getLong(i++) != woNoParentID);
                wo.setWorkOrderNumber(rs.getLong(i++));
                wo.setStatus(new Status(rs.getLong(i++)));
                wo.setNeededDate(rs.getDate(i++));
                wo.setExpectedCompleteDate(rs.getDate(i++));
                wo.setRemark(rs.getString(i++));
                wo.setSystemUserID(rs.getLong(i++));
                wo.setTimestamp(rs.getTimestamp(i++));
                wo.getStatus().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(i++));
                al.add(wo);
            }
            }  
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On failure this returns null, not an empty list. Callers must handle both results.
            return null;
        } finally {        	
            DbUtils.close(rs,stmt);
        }          

        return al;
    }

    @Override
    public WorkOrder splitWorkOrder(Transaction trans, WorkOrder woParent, String remark, Date neededDate) throws ServerArchipelException {
        WorkOrder woChild = null;
        PreparedStatement stmtEmblem = null;
        PreparedStatement stmtWolr = null;
        Connection con = trans.getConnection();

        try {
            long statusNew = AppServer.getInstance().getStatusID(
                    "WO",
                    "10", getSession().getLocale());
            long statusCompleted = AppServer.getInstance().getStatusID(
                    "WO",
                    "30", getSession().getLocale());
            
            ArrayList wolParent = null;
            try { //clone the parent workorderlines
                // These clones are changed for the child. woParent's own lines are adjusted
                // separately further down, so the clones must stay distinct objects. If cloning
                // fails, wolParent stays null and the child is created with no lines.
                wolParent = ABSUtil.cloneList(woParent.getAllWorkOrderLines());
            } catch (CloneNotSupportedException e) {}
            
            woChild = (WorkOrder) woParent.makeCopy();
            woChild.setAllWorkOrderLines(null);
            woChild.setStatus(new Status(statusNew));
            woChild.setWorkOrderNumber(
                    -999L);
            woChild.setRemark(remark);
            
            if (woChild.getBusinessUnit().getCode()== null) {
                pdBusinessUnit.loadInfo(trans, woChild.getBusinessUnit());
            }
            woChild.setNeededDate(neededDate);
            
            ArrayList wolChildL = new ArrayList();
            //split workorderline        
            if (wolParent != null) {
                String updateWOLEmblem = "UPDATE WORKORDERLINEEMBLEM WOLE SET WOLE.WORKORDERLINE_ID = ? " +
                                         "WHERE WOLE.WORKORDERLINE_ID = ? ";
                
                String updateWOLReservation = "UPDATE WORKORDERLINERESERVATION WOLR SET WOLR.WORKORDERLINE_ID = ? " +
                                         "WHERE WOLR.WORKORDERLINE_ID = ? ";
                
                stmtEmblem = con.prepareStatement(updateWOLEmblem);
                stmtWolr = con.prepareStatement(updateWOLReservation);
                
                for (Iterator it = wolParent.iterator(); it.hasNext(); ) {
                    WorkOrderLine wol = (WorkOrderLine) it.next();
                    // A line moves to the child only if some quantity is still open. Fully
                    // cancelled or filled lines stay only with the parent.
                    if (wol.getQuantityOrdered() > wol.getQuantityCancelled() + wol.getQuantityFilled()){
                        // The child line carries only the open quantity. For example, ordered 10,
                        // cancelled 2 and filled 3 gives a child line with ordered 5, cancelled 0
                        // and filled 0.
                        wol.setQuantityOrdered(wol.getQuantityOrdered() - wol.getQuantityCancelled() - 
                                               wol.getQuantityFilled());  //Quantity neither cancelled nor filled
                        wol.setQuantityCancelled(0);
                        wol.setQuantityFilled(0);
                        wolChildL.add(wol);
                    }
                }
            }                                
            
            // The child work order must exist before its lines, because each line points to
            // woChild.
            woChild.setID(create(trans, woChild)); //child workorder                     

            if (wolChildL.size() > 0) { //child workorderlines
                for (Iterator it = wolChildL.iterator(); it.hasNext(); ) {
                    WorkOrderLine wol = (WorkOrderLine) it.next();
                    // Keep the parent line's id before create() gives the clone a new id. The
                    // emblem and reservation rows are then moved from the old line to the new
                    // child line.
                    long oldId = wol.getID();
                    wol.setWorkOrder(woChild);
                    wol.setID(pdWorkOrderLine.create(trans, wol));

                    // workorderlineemblem
                    long newID = wol.getID();
                    stmtEmblem.setLong(1, newID);
                    stmtEmblem.setLong(2, oldId);
                    stmtEmblem.executeUpdate();
                    
                    // workorderlinereservation
                    stmtWolr.setLong(1, newID);
                    stmtWolr.setLong(2, oldId);
                    stmtWolr.executeUpdate();
                }                
            }

            if (wolParent != null) { //change work order lines at "original" order 
                for (Iterator it = woParent.getAllWorkOrderLines().iterator(); it.hasNext(); ) {
                    WorkOrderLine wol = (WorkOrderLine) it.next();
                    // This uses the same open-quantity test as the child lines, so exactly the
                    // lines that were copied are closed here. The open remainder becomes cancelled
                    // quantity. For example, ordered 10 and filled 3 gives cancelled 7.
                    if (wol.getQuantityOrdered() > wol.getQuantityCancelled() + wol.getQuantityFilled()) {
                        wol.setQuantityCancelled(
                            wol.getQuantityOrdered() - wol.getQuantityFilled());
                        wol.setPurchaseOrderLine(null);
                        // 'U' marks the line for update and 'X' marks it as unchanged. store()
                        // then writes only the lines that were adjusted.
                        wol.setDbFlag('U');
                    } else {
                        wol.setDbFlag('X');
                    }                        
                }
            }

            //change status of parent order
            woParent.setStatus(new Status(statusCompleted));         
            // The parent is stored as completed, with its open quantities cancelled, before the
            // split link is written. The link needs both ids.
            store(trans, woParent);                

            WorkOrderSplit wos = new WorkOrderSplit();
            wos.setParentWorkOrder(woParent);
            wos.setChildWorkOrder(woChild);
                
            insertUpdateWorkOrderSplit(trans, wos, true);            
           
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            // After an SQL error, null tells the caller that no child was produced. Rows already
            // written are left for the transaction to roll back.
            woChild = null;
        } finally {
            try {
                if (stmtEmblem != null) stmtEmblem.close();
                if (stmtWolr != null) stmtWolr.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }                

        return woChild;
    }
     
    // WorkOrderline replacement
	
	private String getSQLForReplacementWOLs()
	{
		 // This FROM/WHERE tail needs a select list in front of it. The first bind parameter is
		 // the work order id. The new inventory row must differ from the line's old wearer
		 // inventory row.
		 return			  "    from workorder wo, workorderline wol, wearerinventory wi, wearerinventory oldwi" +
				      "    where wo.workorder_id = ? " + 
				        "     and wol.workorder_id = wo.workorder_id " +
				        "     and wi.weareremployment_id = wo.weareremployment_link_id " + 
				        "     and wi.product_id = wol.product_link_id " + 
				        "     and wi.sizedefinition_id = wol.sizedefinition_link_id " + 
				        "     and wi.wearerinventory_id <> wol.oldwearerinventory_id " +
				        "     and oldwi.wearerinventory_id = wol.oldwearerinventory_id ";
	}

	private String getSQLForReplacementWOLsOldWIOnly()
	{
		 // This is the same tail, joined only to the line's old wearer inventory row, so lines are
		 // found even without a matching new inventory row.
		 return			  "    from workorder wo, workorderline wol, wearerinventory oldwi" +
				      "    where wo.workorder_id = ? " + 
				        "     and wol.workorder_id = wo.workorder_id " +
				        "     and oldwi.wearerinventory_id = wol.oldwearerinventory_id ";
	}
	
}
