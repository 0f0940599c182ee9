package obvatia.dal.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

	 /**
	  * Builds the buy-out query for one customer and product. The caller owns the returned
	  * statement and must close it.
	  */
	 private PreparedStatement prepareGetUniqueItemsForBuyOut(Connection conn, ProductListPerCustomer plpc, long statusUICirc, long statusUIStock)
	    	throws Exception {
	    	
	    	// Five branches are joined with union all, so an item matching more than one branch
	    	// appears more than once. The first column is 2 for rows reached through a wearer
	    	// employment and 1 for rows reached only through a distribution point, and those rows
	    	// carry null as the wearer employment.
	    	PreparedStatement stmt = conn.prepareStatement(
	   		"select 2, dep.customer_id, dip.distributionpoint_id, we.weareremployment_id, ui.product_id, " +
	   				"\t\t\t\tui.uniqueitem_id, ui.primaryid, ui.businessunit_id, uifi.lastissuedate, uifi.reasoncode_id, " +
	   				"\t\t\t\tuifi.daysincircprevissue, uifi.enddatefullrent, ui.residualvalue, ui.residualvalueamount,  " +
	   				"\t\t\t\tui.customerowned, ui.relatedcustomer_id, uifi.currency_id, null, ui.status_id, "+
	   		       "       null, ui.sizedefinition_id, ui.finishingmethod_id "+
	   				"\tfrom uniqueitem ui, uniqueitemnonpool uinp, uniqueitemfixedinfo uifi, weareremployment we, distributionpoint dip, department dep  " +
	   				"\twhere ui.status_id = ? and ui.leaseweeks is not null and  " +
	   				"\t\t\t\tui.uniqueitem_id = uinp.uniqueitem_id and  " +
	   				"\t\t\t\tui.uniqueitem_id = uifi.uniqueitem_id and " +
	   				"\t\t\t\tuinp.weareremployment_id = we.weareremployment_id and  " +
	   				"\t\t\t\twe.distributionpoint_id = dip.distributionpoint_id and  " +
	   				"\t\t\t\tdip.department_id = dep.department_id and  " +
	   				"\t\t\t\tdep.customer_id = ? and  " +
	   				"\t\t\t\tui.product_id = ?  " +
	   		"union all  " +
	   		"select 1, dep.customer_id, dip.distributionpoint_id, null, ui.product_id, " +
	   				"\t\t\t\tui.uniqueitem_id, ui.primaryid, ui.businessunit_id, uifi.lastissuedate, uifi.reasoncode_id, " +
	   				"\t\t\t\tuifi.daysincircprevissue, uifi.enddatefullrent, ui.residualvalue, ui.residualvalueamount,  " +
	   				"\t\t\t\tui.customerowned, ui.relatedcustomer_id, uifi.currency_id, null, ui.status_id, "+
	   		       "       null, ui.sizedefinition_id, ui.finishingmethod_id "+
	   				"\tfrom uniqueitem ui, uniqueitemfixedinfo uifi, distributionpoint dip, department dep " +
	   		"\twhere ui.status_id = ? and ui.leaseweeks is not null and  " +
	   				"\t\t\t\tui.uniqueitem_id = uifi.uniqueitem_id and " +
	   				"\t\t\t\tui.poolitem = 1 and  " +
	   				"\t\t\t\tnvl(ui.distributionpoint_id, 0) = 0 and  " +
	   				"\t\t\t\tui.lastdistributionpoint_link_id = dip.distributionpoint_id and  " +
	   				"\t\t\t\tdip.department_id = dep.department_id and  " + 
	   				"\t\t\t\tdep.customer_id = ? and  " +
	   				"\t\t\t\tui.product_id = ?  " +
	   		"union all  " +
	   		"select 1, dep.customer_id, dip.distributionpoint_id, null, ui.product_id, " +
	   				"\t\t\t\tui.uniqueitem_id, ui.primaryid, ui.businessunit_id, uifi.lastissuedate, uifi.reasoncode_id, " +
	   				"\t\t\t\tuifi.daysincircprevissue, uifi.enddatefullrent, ui.residualvalue, ui.residualvalueamount,  " +
	   				"\t\t\t\tui.customerowned, ui.relatedcustomer_id, uifi.currency_id, null, ui.status_id, "+
	   		       "       null, ui.sizedefinition_id, ui.finishingmethod_id "+
	   				"\tfrom uniqueitem ui, uniqueitemfixedinfo uifi, distributionpoint dip, department dep " +
	   		"\twhere ui.status_id = ? and ui.leaseweeks is not null and  " +
	   				"\t\t\t\tui.uniqueitem_id = uifi.uniqueitem_id and " +
	   				"\t\t\t\tui.poolitem = 1 and  " +
	   				"\t\t\t\tui.distributionpoint_id = dip.distributionpoint_id and  " +
	   				"\t\t\t\tdip.department_id = dep.department_id and  " +
	   				"\t\t\t\tdep.customer_id = ? and  " +
		   			"\t\t\t\tui.product_id = ?  " +
		   	"union all  " +
	   		  
	   		"select 2, dep.customer_link_id, dip.distributionpoint_link_id, we.weareremployment_link_id, ui.product_id, " +
 				"\t\t\t\tui.uniqueitem_id, ui.primaryid, ui.businessunit_id, uifi.lastissuedate, uifi.reasoncode_id, " +
 				"\t\t\t\tuifi.daysincircprevissue, uifi.enddatefullrent, ui.residualvalue, ui.residualvalueamount,  " +
 				"\t\t\t\tui.customerowned, ui.relatedcustomer_id, uifi.currency_id, uifi.stockroomlocation_id, ui.status_id, "+
 				"       s.stockroom_id, ui.sizedefinition_id, ui.finishingmethod_id "+
 				"\tfrom uniqueitem ui, "+
                     "        uniqueitemfixedinfo uifi left outer join stockroomlocation s on uifi.stockroomlocation_id = s.stockroomlocation_id, "+
                     "        weareremployment_link we, distributionpoint_link dip, department_link dep " +
	   		"\twhere ui.status_id = ? and ui.leaseweeks is not null and   " +
	   				"\t\t\t\tui.uniqueitem_id = uifi.uniqueitem_id and " +
	   				"\t\t\t\tui.lastweareremployment_link_id = we.weareremployment_link_id and  " +
	   				"\t\t\t\twe.distributionpoint_link_id = dip.distributionpoint_link_id and  " +
	   				"\t\t\t\tdip.department_link_id = dep.department_link_id and   " +
	   				"\t\t\t\tdep.customer_link_id = ? and   " +
	   				"\t\t\t\tui.product_id = ?  " +
	   		"union all  " +
	   		"select 1, dep.customer_link_id, dip.distributionpoint_link_id, null, ui.product_id, " +
	   				"\t\t\t\tui.uniqueitem_id, ui.primaryid, ui.businessunit_id, uifi.lastissuedate, uifi.reasoncode_id, " +
	   				"\t\t\t\tuifi.daysincircprevissue, uifi.enddatefullrent, ui.residualvalue, ui.residualvalueamount,  " +
	   				"\t\t\t\tui.customerowned, ui.relatedcustomer_id, uifi.currency_id, uifi.stockroomlocation_id, ui.status_id, "+
	   				"       s.stockroom_id, ui.sizedefinition_id, ui.finishingmethod_id "+
	   				"\tfrom uniqueitem ui, "+
                         "        uniqueitemfixedinfo uifi left outer join stockroomlocation s on uifi.stockroomlocation_id = s.stockroomlocation_id, "+
                         "        distributionpoint_link dip, department_link dep " +
	   		"\twhere ui.status_id = ? and ui.leaseweeks is not null and  " +
	   				"\t\t\t\tui.uniqueitem_id = uifi.uniqueitem_id and " +
	   				"\t\t\t\tui.lastdistributionpoint_link_id = dip.distributionpoint_link_id and  " +
	   				"\t\t\t\tdip.department_link_id = dep.department_link_id and  " + 
	   				"\t\t\t\tdep.customer_link_id = ? and  " +
	   				"\t\t\t\tui.product_id = ? "  
  
	   		);

	    	// Placeholders are bound strictly in text order, three per union branch: status,
	    	// customer id, product id. Reordering or adding a branch means shifting every later
	    	// index.
	    	int i = 1;
	    	
	     	// scenario 1
	    	stmt.setLong(i++, statusUICirc);
	    	stmt.setLong(i++, plpc.getCustomer().getID());
	    	stmt.setLong(i++, plpc.getProduct().getID());
	    	
	     	// scenario 2
	    	stmt.setLong(i++, statusUICirc);
	    	stmt.setLong(i++, plpc.getCustomer().getID());
	    	stmt.setLong(i++, plpc.getProduct().getID());
	    	
	     	// scenario 3
	    	stmt.setLong(i++, statusUICirc);
	    	stmt.setLong(i++, plpc.getCustomer().getID());
	    	stmt.setLong(i++, plpc.getProduct().getID());
	    	
	     	// scenario 4
	    	stmt.setLong(i++, statusUIStock);
	    	stmt.setLong(i++, plpc.getCustomer().getID());
	    	stmt.setLong(i++, plpc.getProduct().getID());

	     	// scenario 5
	    	stmt.setLong(i++, statusUIStock);
	    	stmt.setLong(i++, plpc.getCustomer().getID());
	    	stmt.setLong(i++, plpc.getProduct().getID());

	    	return stmt;
	    }

	    /**
	     * Buy-out query for the items of one wearer inventory, restricted to the inventory's
	     * product and size and bound to the circulation status only. The caller owns the returned
	     * statement.
	     */
	    private PreparedStatement prepareGetUniqueItemsForBuyOut(Connection conn, WearerInventory wi, long statusUICirc)
	    	throws Exception {
	    	
	    	PreparedStatement stmt = conn.prepareStatement(
	   		"select 2, dep.customer_id, we.distributionpoint_id, we.weareremployment_id, ui.product_id, " +
    				"\t\t\t\tui.uniqueitem_id, ui.primaryid, ui.businessunit_id, uifi.lastissuedate, uifi.reasoncode_id, " +
    				"\t\t\t\tuifi.daysincircprevissue, uifi.enddatefullrent, ui.residualvalue, ui.residualvalueamount,  " +
    				"\t\t\t\tui.customerowned, ui.relatedcustomer_id, uifi.currency_id, null, ui.status_id, "+
    		       "       null, ui.sizedefinition_id, ui.finishingmethod_id "+
    				"\tfrom uniqueitem ui, uniqueitemnonpool uinp, uniqueitemfixedinfo uifi, weareremployment we, wearerinventory wi, distributionpoint dip, department dep  " +
    				"\twhere ui.status_id = ? and ui.leaseweeks is not null and  " +
    				"\t\t\t\tui.uniqueitem_id = uinp.uniqueitem_id and  " +
    				"\t\t\t\tui.uniqueitem_id = uifi.uniqueitem_id and " +
    				"\t\t\t\tuinp.weareremployment_id = we.weareremployment_id and  " +
    				"\t\t\t\twe.weareremployment_id = wi.weareremployment_id and  " +
	   				"\t\t\t\twe.distributionpoint_id = dip.distributionpoint_id and  " +
	   				"\t\t\t\tdip.department_id = dep.department_id and  " +
	   				"\t\t\t\twi.wearerinventory_id = ?  " +
	   				"and        wi.product_id = ui.product_id "
	   				+ "and        wi.sizedefinition_id = ui.sizedefinition_id "
	   		);	

	    	// Order follows the placeholders: status first, then the wearer inventory id.
	    	int i = 1;
	    	stmt.setLong(i++, statusUICirc);
	    	stmt.setLong(i++, wi.getID());
	    	
	    	return stmt;
	    }

	    /**
	     * True as soon as one customer-owned item of this wearer employment (wearer plus sequence
	     * number) is in circulation or assigned.
	     */
	    @Override
	    public boolean existsCustomerOwnedGarmentsPerWearer(Transaction trans, long wearer_id, short emplSeqNr) throws ServerArchipelException{
	        Connection con = trans.getConnection();
	        PreparedStatement stmt = null;
	        ResultSet rs = null;

	        try{
	            String sqlStatement = "SELECT 1 from UNIQUEITEM A , UNIQUEITEMNONPOOL C,WEAREREMPLOYMENT E where A.UNIQUEITEM_ID = C.UNIQUEITEM_ID AND C.WEAREREMPLOYMENT_ID = E.WEAREREMPLOYMENT_ID and E.WEARER_ID = ? AND E.SEQUENCENUMBER =  ? AND ( A.STATUS_ID = ? OR A.STATUS_ID = ? ) AND A.Customerowned = 'Y' ";
	            stmt = con.prepareStatement(sqlStatement);
	            int idx = 1;
	            stmt.setLong(idx++, wearer_id);
	            stmt.setShort(idx++,emplSeqNr);
	            stmt.setLong(idx++, getStatusInCirculationID());
	            stmt.setLong(idx++, getStatusAssignedID());
	            rs = stmt.executeQuery();

	            // Only the existence of a row matters, so the cursor is advanced once and never
	            // read.
	            return rs.next();
	        }catch(Exception e){
	        	ExceptionHandlerServer.handle(e);
	        }finally{
				DbUtils.close(rs, stmt);
	        }

	        // Reached only when the handler returns instead of throwing, so a failed query reads
	        // as "none found".
	        return false;
	    }
	    
	    
	    /**
	     * Returns null, not an empty list, when no item matches or the query fails. Callers must
	     * check for null.
	     */
	    @Override
	    public ArrayList getRelatedGarmentsPerWearer(Transaction trans, long wearer_id, short emplSeqNr) throws ServerArchipelException{
	        Connection con = trans.getConnection();
	        PreparedStatement stmt = null;
	        ResultSet rs = null;
	        ArrayList al = null;
	   
	        try{
	            // Status is matched on its code, '20' or '30', through the STATUS table, not on a
	            // status id as in the other queries here.
	            String sqlStatement = "SELECT A.UNIQUEITEM_ID, A.RELATEDCUSTOMER_ID from UNIQUEITEM A , UNIQUEITEMNONPOOL C,WEAREREMPLOYMENT E, STATUS where A.UNIQUEITEM_ID = C.UNIQUEITEM_ID AND C.WEAREREMPLOYMENT_ID = E.WEAREREMPLOYMENT_ID and E.WEARER_ID = ? AND E.SEQUENCENUMBER =  ? AND A.STATUS_ID = STATUS.STATUS_ID AND (STATUS.CODE = '20' OR STATUS.CODE = '30') AND A.RELATEDCUSTOMER_ID IS NOT NULL ";

	            stmt = con.prepareStatement(sqlStatement);
	            stmt.setLong(1, wearer_id);
	            stmt.setShort(2, emplSeqNr);
	            rs = stmt.executeQuery();
	            while(rs.next()){
	               	// Only the item id and the related customer id are filled in. The rest of each
	               	// item is left at its defaults.
	               	UniqueItemNonPool ui = new UniqueItemNonPool(rs.getLong(1));
	               	ui.setRelatedCustomer(new Customer(rs.getLong(2)));
					if(al == null){
						al = new ArrayList();
					}
					al.add(ui);
	            }
	        }catch(Exception e){
	        	ExceptionHandlerServer.handle(e);
	        }finally{
				DbUtils.close(rs, stmt);
	        }
	        return al;
	    }
	    
	    /**
	     * Reassigns every non-pool item of the old employment to the new one and stamps the acting
	     * system user and the current time. Zero matching rows is not an error.
	     */
	    @Override
	    public void moveWearerGarments(Transaction trans, long oldWearerEmploymentID, long newWearerEmploymentID) throws ServerArchipelException{
	        Connection con = trans.getConnection();
	        PreparedStatement stmt = null;

	        try{
	            String sqlStatement = "UPDATE UNIQUEITEMNONPOOL SET WEAREREMPLOYMENT_ID = ?,SYSTEMUSER_ID = ? , TIMESTAMP = ? WHERE WEAREREMPLOYMENT_ID = ? ";
	            stmt = con.prepareStatement(sqlStatement);
	            stmt.setLong(1, newWearerEmploymentID);
	            stmt.setLong(2, trans.getSysUserID());
	            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
	            stmt.setLong(4, oldWearerEmploymentID);
	            stmt.executeUpdate();
	        }catch(Exception e){
	        	ExceptionHandlerServer.handle(e);
	        }finally{
				DbUtils.close(stmt);
	        }
	    }
	    
	    /**
	     * Sets the finishing method on every item linked to the given wearer inventory, through
	     * UNIQUEITEMNONPOOL.
	     */
	    @Override
	    public void changeUIFinishingMethodForMove(Transaction trans, long oldWearerInventoryID, long finishingMethodID) throws ServerArchipelException{
	        Connection con = trans.getConnection();
	        PreparedStatement stmt = null;

	        try{
	            String sqlStatement = "UPDATE UNIQUEITEM\n"+
                                      "   SET FINISHINGMETHOD_ID = ?\n"+
                                      " WHERE UNIQUEITEM_ID IN\n"+
                                      "       (SELECT UI.UNIQUEITEM_ID\n"+
                                      "          FROM UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI\n"+
                                      "         WHERE UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID\n"+
                                      "           AND UINP.WEARERINVENTORY_ID = ?)";
	            stmt = con.prepareStatement(sqlStatement);
	            stmt.setLong(1,finishingMethodID);
	            stmt.setLong(2, oldWearerInventoryID);
	            stmt.executeUpdate();
	        }catch(Exception e){
	        	ExceptionHandlerServer.handle(e);
	        }finally{
				DbUtils.close(stmt);
	        }
	    }
	    
	    /**
	     * processBU_id stays -1 unless the lookup returns a row, and the update runs only after a
	     * row was found.
	     */
	    @Override
	    public void updateBusinessUnit(Transaction trans, long wearerInventoryID, long newCustomerID, long productID) throws ServerArchipelException{
	        Connection con = trans.getConnection();
	        PreparedStatement stmt = null;
	        ResultSet rs = null;
	        long processBU_id = -1;

	        try{
	        	//1. get the ProcessBU_Id value based on the newCustomerID
	            String sqlStatement = "select ca.processbusinessunit_id\n"+
                                      "from customeractivities ca, productgroup pg, product p\n"+
                                      "where ca.customer_id = ? \n"+
                                      "and pg.productgroup_id = p.productgroup_id \n"+
                                      "and p.product_id = ? \n"+
                                      "and pg.activity_id = ca.activity_id";
	            
	            stmt = con.prepareStatement(sqlStatement);
	            stmt.setLong(1, newCustomerID);
	            stmt.setLong(2, productID);
	            rs = stmt.executeQuery();

	            // Without a process business unit for this customer and product activity, the
	            // method returns quietly and no item is changed. If several rows match, the first
	            // one returned is used.
	            if (!rs.next()) {
	            	return;
	            } else {
	            	processBU_id = rs.getLong(1);
	            }
	        	// The first statement is closed here because stmt is reused for the update. The
	        	// finally block closes rs together with the second statement.
	        	DbUtils.close(stmt);

	        	//2. update the business unit
	            sqlStatement = "UPDATE UNIQUEITEM  \n"+
                               "                          SET UNIQUEITEM.Businessunit_Id = ? \n"+
                               "                          WHERE UNIQUEITEM.UNIQUEITEM_ID in  \n"+
                               "                          ( select A.Uniqueitem_Id from  UNIQUEITEM A, UNIQUEITEMNONPOOL C\n"+
                               "                           where A.UNIQUEITEM_ID = C.UNIQUEITEM_ID \n"+
                               "                             AND C.Wearerinventory_Id = ? \n"+
                               "                             ) ";
	            stmt = con.prepareStatement(sqlStatement);
	            stmt.setLong(1, processBU_id);
	            stmt.setLong(2, wearerInventoryID);
	            stmt.executeUpdate();
	        }catch(Exception e){
	        	ExceptionHandlerServer.handle(e);
	        }finally{
				DbUtils.close(rs, stmt);
	        }
	    }

	    /**
	     * Detaches the item from its current distribution point and records the given point as its
	     * last one. Pool-item buy-out rows are later found through lastdistributionpoint_link_id
	     * while distributionpoint_id is null.
	     */
	    @Override
	    public void updateDistributionPointForPoolItems(Transaction trans, long uniqueItemID, long distributionPointID) throws ServerArchipelException {
	        Connection con = trans.getConnection();
	        PreparedStatement stmt = null;
	        
	        try {
	            String sqlStatement = "UPDATE UNIQUEITEM \n"+
	            					  "SET UNIQUEITEM.distributionpoint_id = NULL\n"+
	                                  ", UNIQUEITEM.lastdistributionpoint_link_id = ?"+
	                                  "WHERE UNIQUEITEM.UNIQUEITEM_ID = ?\n";
	            stmt = con.prepareStatement(sqlStatement);
	            stmt.setLong(1, distributionPointID);
	            stmt.setLong(2, uniqueItemID);
	            stmt.executeUpdate();
	            
	        } catch (Exception e) {
	        	ExceptionHandlerServer.handle(e);
	        } finally{
				// A failing close is passed to the handler as well, so it does not replace an
				// exception raised by the update.
				try {DbUtils.close(stmt);} catch (Exception e){ExceptionHandlerServer.handle(e);}
	        }
	    }

	    /**
	     * Only customer-owned items of the employment with status code '20' or '30' get the new
	     * related customer.
	     */
	    @Override
	    public void updateRelatedCustomerID(Transaction trans, long wearerEmploymentID, long relatedCustomerID) throws ServerArchipelException {
	        Connection con = trans.getConnection();
	        PreparedStatement stmt = null;
	        
	        try {
	            String sqlStatement = "UPDATE UNIQUEITEM \n"+
	            					  "SET UNIQUEITEM.Relatedcustomer_Id = ?\n"+
	            					  "WHERE UNIQUEITEM.UNIQUEITEM_ID in \n"+
	            					  "( select A.Uniqueitem_Id from  UNIQUEITEM A, UNIQUEITEMNONPOOL C, STATUS\n"+
	            					  " where A.UNIQUEITEM_ID = C.UNIQUEITEM_ID\n"+
	            					  "   AND C.WEAREREMPLOYMENT_ID =?\n"+
	            					  "   AND A.STATUS_ID = STATUS.STATUS_ID\n"+
	            					  "   AND (STATUS.CODE = '20' OR STATUS.CODE = '30')\n"+
	            					  "   AND A.Customerowned = 'Y') ";
	            stmt = con.prepareStatement(sqlStatement);
	            stmt.setLong(1,relatedCustomerID);
	            stmt.setLong(2, wearerEmploymentID);
	            stmt.executeUpdate();

	        } catch (Exception e) {
	        	ExceptionHandlerServer.handle(e);
	        } finally{
				DbUtils.close(stmt);
	        }
	    }


	    /**
	     * True when the item's wearer employment has a garment dispenser set. A failure also
	     * yields false.
	     */
	    @Override
	    public boolean isUniqueItemConnectedToWearerWithGD(Transaction trans, long uniqueItemID) throws ServerArchipelException{
	        Connection con = trans.getConnection();
	        PreparedStatement stmt = null;
	        ResultSet rs = null;
	       
	        try{
	            stmt = con.prepareStatement(
	            		"select * " +
	            		"from uniqueitemnonpool a, weareremployment b " +
	            		"where a.uniqueitem_id = ? and " +
	            		"a.weareremployment_id = b.weareremployment_id and " +
	            		"b.garmentdispenser_id is not null ");

	            stmt.setLong(1, uniqueItemID);
	            rs = stmt.executeQuery();
	            if (!rs.next())
	            	return false;
	            else 
	            	return true;
	         }catch(Exception e){
	        	ExceptionHandlerServer.handle(e);
	        	return false;
	        }finally{
				DbUtils.close(rs, stmt);
	        }
	    }

	    @Override
	    public ArrayList getIdenticalUniqueItems(Transaction trans, long customerID, long fromBUID, long toBUID, boolean forPrimary) throws ServerArchipelException{
	        Connection con = trans.getConnection();
	        PreparedStatement stmt = null;
	        ResultSet rs = null;
	        ArrayList al = new ArrayList();

	        try{
	            // The SQL is assembled per call: forPrimary matches items across the two business
	            // units by primary id, otherwise by a shared secondary id through
	            // SECONDARYUNIQUEITEM, and the result column switches between A.PRIMARYID and
	            // S.SECONDARYID to match.
	            String sqlStatement = "Select " + (forPrimary ? "A.PRIMARYID " : "S.SECONDARYID") + " from UNIQUEITEM A, UNIQUEITEM B " + (forPrimary ? "" : ", SECONDARYUNIQUEITEM s, SECONDARYUNIQUEITEM s2 ") +
	                                  "WHERE " + (forPrimary ? "A.PRIMARYID = B.PRIMARYID AND " : " s.secondaryid = s2.secondaryid and s2.uniqueitem_id = b.uniqueitem_id and ") +
	                                  "A.BUSINESSUNIT_ID = ? AND B.BUSINESSUNIT_ID = ? and " +
	                                  "A.RELATEDCUSTOMER_ID = ? AND A.POOLITEM = ? " + (forPrimary ? "" : " and A.UNIQUEITEM_ID = S.UNIQUEITEM_ID ") +
	                                  "UNION ALL " +
	                                  "select " + (forPrimary ? "A.PRIMARYID " : "S.SECONDARYID ") +
	                                  "from UNIQUEITEM A, UNIQUEITEMNONPOOL C, UNIQUEITEM B, WEAREREMPLOYMENT D, WEARER E " + (forPrimary ? "" : ", SECONDARYUNIQUEITEM s, SECONDARYUNIQUEITEM s2 ") +
	                                  "WHERE "+(forPrimary ? " A.PRIMARYID = B.PRIMARYID AND " : " s.secondaryid = s2.secondaryid and s2.uniqueitem_id = b.uniqueitem_id and ") +
	                                  "A.BUSINESSUNIT_ID = ? AND B.BUSINESSUNIT_ID = ? and "+
	                                  "A.UNIQUEITEM_ID = C.UNIQUEITEM_ID AND " +
	                                  "C.WEAREREMPLOYMENT_ID = D.WEAREREMPLOYMENT_ID AND D.WEARER_ID = E.WEARER_ID AND "+
	                                  "E.CUSTOMER_ID = ? AND A.POOLITEM  = ? " + (forPrimary ? "" : " and A.UNIQUEITEM_ID = S.UNIQUEITEM_ID ") + "";

	            // Both union halves bind from and to business unit plus customer id. The first
	            // half then binds pool flag 1, matched on RELATEDCUSTOMER_ID, and the second binds
	            // 2, matched on the wearer's customer.
	            stmt = con.prepareStatement(sqlStatement);
	            stmt.setLong(1, fromBUID);
	            stmt.setLong(2, toBUID);
	            stmt.setLong(3, customerID);
	            stmt.setInt(4, 1);
	            stmt.setLong(5, fromBUID);
	            stmt.setLong(6, toBUID);
	            stmt.setLong(7, customerID);
				stmt.setInt(8, 2);
				rs = stmt.executeQuery();
				while(rs.next()){
					al.add(rs.getString(1));
				}
	        }catch(Exception e){
	        	ExceptionHandlerServer.handle(e);
	        }finally{
				DbUtils.close(rs, stmt);
	        }
	        // Always a list, never null. It is empty when nothing matches or the query fails, and
	        // it may contain duplicates because the halves are joined with union all.
	        return al;
	    }

}//class
