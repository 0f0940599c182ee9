package obvatia.dal.garment;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {
		
	/**
	 * Marks every work order whose lines appear on the given pick list as picked. pickListOrigin
	 * is not used in the query. On a failure the handler is called and 0 is returned unless it
	 * throws.
	 */
	@Override
	public int confirmWorkOrderForPickListLine(Transaction trans, long pickListID, int pickListOrigin) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		
		int noOfRecs = 0;
	
		try {
			//select status.			
	 		long statusMOProgress = AppServer.getInstance().getStatusID("MO", "20", getSession().getLocale());			
			long statusWOPicked = AppServer.getInstance().getStatusID("WO", "15", getSession().getLocale());			
			long statusWO = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());
 		
			// The order-status code "30" is looked up but then replaced by the picked status "15",
			// so non-origin-10 work orders always move to the picked status.
			statusWO = statusWOPicked;
			
	     	// Both branches of the UNION must find work orders linked to the pick list, one
	     	// through PICKLISTLINE and one through PICKLISTLINEAS; a work order reached by either
	     	// is updated once, and the return value counts updated work orders, not pick list
	     	// lines.
	     	String sqlStatement = "UPDATE WORKORDER" + 
    	 						   "\n   SET WORKORDER.WORKORDERPICKED = 'Y', " +
    	 						   "       WORKORDER.SYSTEMUSER_ID   = ?, " +
    	 						   "       WORKORDER.TIMESTAMP       = ?, " +
    	 						   "       WORKORDER.STATUS_ID = DECODE (ORIGIN, 10, " + statusMOProgress + ", " + statusWO + ")" +  
    	 						   " WHERE WORKORDER.WORKORDER_ID IN " +
    	 						   " (     " +
    	 						   " (SELECT DISTINCT WO.WORKORDER_ID " +
    							   "          FROM PICKLISTLINEORIGIN PLO, PICKLISTLINE PLL, WORKORDERLINE WOL, WORKORDER WO  " +
    	 						   "         WHERE PLO.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID " +
    	 						   "           AND WO.WORKORDER_ID = WOL.WORKORDER_ID" +
    	 						   "           AND PLL.PICKLIST_ID = ? " +
    	 						   "           AND UPPER(PLO.BASELINETABLE) = UPPER(?) " +
    	 						   "           AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID " +
    	 						   "           AND PLO.BASELINETYPE = WO.ORIGIN " +
    	 						   "       ) " +
    	 						   " UNION " +
    	 						   "       (SELECT DISTINCT WO.WORKORDER_ID " +
    							   "          FROM PICKLISTLINEORIGINAS PLOAS, PICKLISTLINEAS PLLAS, WORKORDERLINE WOL, WORKORDER WO  " +
    	 						   "         WHERE PLOAS.PICKLISTLINEAS_ID = PLLAS.PICKLISTLINEAS_ID " +
    	 						   "           AND WO.WORKORDER_ID = WOL.WORKORDER_ID" +
    	 						   "           AND PLLAS.PICKLIST_ID = ? " +
    	 						   "           AND UPPER(PLOAS.BASELINETABLE) = UPPER(?) " +
    	 						   "           AND PLOAS.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID " +  
    	 						   "           AND PLOAS.BASELINETYPE = WO.ORIGIN " +
    	 						   "         )     " +
    	 						   " ) ";

	     	stmt = con.prepareStatement(sqlStatement);
 		
			// Bind order follows the placeholders: user, timestamp, then pick list id and table
			// name once for each UNION branch. Adding a placeholder to either branch shifts every
			// later index.
			int idx = 1;
			stmt.setLong(idx++, this.getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, pickListID);
			// The table name is compared with UPPER on both sides, so the case of this literal
			// does not matter.
			stmt.setString(idx++, "WORKORDERLINE");
			stmt.setLong(idx++, pickListID);
			stmt.setString(idx++, "WORKORDERLINE");
			
			noOfRecs = stmt.executeUpdate();				    		

		}
		catch (Exception e) { 
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
		
		return noOfRecs;
	}
	
	

	@Override
	public ArrayList getLinesForSalesNoteConfirmMountingOrder(Transaction trans, long workOrderID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		ArrayList data = new ArrayList();
	
		try {
			String sqlStatement = "SELECT L.WORKORDERLINE_ID, L.PRODUCT_LINK_ID, L.SIZEDEFINITION_LINK_ID, L.REQUESTEDGRADE_ID, L.REASONCODE_ID, \n" +
								  "       L.QUANTITYMOUNTED, L.SALESITEM, L.SALESPRICE, L.STARTSERVICE, L.TOBEMOUNTED, L.QUANTITYFIRSTDELIVERY, \n" +
	 							  "       L.FINISHINGMETHOD_ID, L.QUANTITYORDERED, L.SALESEMPLOYEE1_ID, L.SALESEMPLOYEE2_ID, L.rentalqtyadjustment_id \n" +	 							  
	 							  "FROM WORKORDERLINE L \n" +
	 							  "WHERE L.WORKORDER_ID = ? \n" +
								  "      AND L.SALESITEM = 'Y' ";
				
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			stmt.setLong(idx++, workOrderID);			
			
			rs = stmt.executeQuery();
					
			WorkOrderLine wol = null;
			while(rs.next()) {
				idx = 1;
				
				wol = new WorkOrderLine(rs.getLong(idx++));
				wol.setProduct(new Product(rs.getLong(idx++)));
				wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				wol.setRequestedGrade(new QualityGrade(rs.getLong(idx++)));
				wol.setReasonCode(new ReasonCode(rs.getLong(idx++)));
				wol.setQtyMounted(rs.getInt(idx++));
				wol.setSalesItem("Y".equals(rs.getString(idx++)));
				wol.setSalesPrice(rs.getDouble(idx++));
				wol.setStartService("Y".equals(rs.getString(idx++)));
				wol.setToBeMounted("Y".equals(rs.getString(idx++)));
				wol.setQtyFirstDelivery(rs.getInt(idx++));
				wol.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				wol.setQuantityOrdered(rs.getInt(idx++));
				// The two sales employees and the rental quantity adjustment are nullable columns,
				// so wasNull decides whether a reference object is created. A plain getLong would
				// turn NULL into an id of 0.
				long id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					wol.setSalesEmployee1(new Employee(id));
				}
				else {
					wol.setSalesEmployee1(null);
				}
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					wol.setSalesEmployee2(new Employee(id));
				}
				else {
					wol.setSalesEmployee2(null);
				}
				// No else branch here, so the line keeps whatever adjustment its constructor set
				// when the column is NULL.
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					wol.setRentalQuantityAdjustment(new RentalQuantityAdjustment(id));
				}				
		    		
				data.add(wol);	   		
		    }	                   		
		 }
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return data;
	}


	@Override
	public WorkOrder loadInfoForConfirmMountingOrder(Transaction trans, long workOrderID, 
													 boolean loadLines) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		WorkOrder wo = null;	
	
		try {
			String sqlStatement = "select wo.workorder_id, wo.workordernumber, wo.customerowned, \n" +
								  "       wo.businessunit_id, bu.code, wo.expectedmountingdate, wo.completiondate, \n" +
	 							  "       wo.confirmationdate, wo.mountingdate, wo.processingstockroom_id, \n" +
	 							  "       wo.route_id, wo.routecontrol_id, \n" +
	 							  "       wo.distributionpoint_link_id, dip.distributionpointnumber, dip.description, \n" +
	 							  "       dip.remarkonpackingnote, dip.remarkondeliverynote, dip.packremarkenddate, dip.deliverremarkenddate, \n" +
	 							  "       dip.deliverypoint_id, dp.code, dp.description, \n" +
	 							  "       dip.department_id, d.departmentnumber, d.description, d.occupancy, \n" +
	 							  "       d.customer_id, c.customernumber, c.name, c.chargewashfirstissue, c.currency_id, wo.stop_id, wo.orderpriority_id, " +
	 							  "       c.directinvsalesnotes \n" +
	 							  "from workorder wo, businessunit bu, distributionpoint dip, department d, customer c, deliverypoint dp \n" +
	 							  "where wo.workorder_id = ? \n" +
								  "      and wo.distributionpoint_link_id = dip.distributionpoint_id \n" +
								  "      and dip.department_id = d.department_id \n" +
								  "      and d.customer_id = c.customer_id \n" +
								  "      and dip.deliverypoint_id = dp.deliverypoint_id \n" +
	 							  "      and wo.businessunit_id = bu.businessunit_id ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			stmt.setLong(idx++, workOrderID);
			
			rs = stmt.executeQuery();
					
			// Route and route control are nullable and become null references; processing stock
			// room has no such check, so NULL yields a StockRoom with id 0.
			long id = -1;
			if(rs.next()) {
				idx = 1;
				wo = new WorkOrder(rs.getLong(idx++));
				wo.setWorkOrderNumber(rs.getLong(idx++));
				wo.setCustomerOwned("Y".equals(rs.getString(idx++)));
				wo.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
				wo.getBusinessUnit().setCode(rs.getString(idx++));
	    		wo.setExpectedMountingDate(rs.getDate(idx++));
	    		wo.setCompletionDate(rs.getDate(idx++));
	    		wo.setConfirmationDate(rs.getDate(idx++));
	    		wo.setMountingDate(rs.getDate(idx++));	    		
	    		wo.setProcessingStockRoom(new StockRoom(rs.getLong(idx++)));
	    		id = rs.getLong(idx++);
	    		if (!rs.wasNull()) {
	    			wo.setRoute(new Route(id));
	    		}
	    		else {
	    			wo.setRoute(null);
	    		}
	    		id = rs.getLong(idx++);
	    		if (!rs.wasNull()) {
	    			wo.setRouteControl(new RouteControl(id));
	    		}
	    		else {
	    			wo.setRouteControl(null);
	    		}

	    		wo.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
	    		wo.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
	    		wo.getDistributionPoint().setDescription(rs.getString(idx++));
	    		wo.getDistributionPoint().setRemarkOnPackingNote(rs.getString(idx++));
	    		wo.getDistributionPoint().setRemarkOnDeliveryNote(rs.getString(idx++));
	    		wo.getDistributionPoint().setPackRemarkEndDate(rs.getDate(idx++));
	    		wo.getDistributionPoint().setDeliverRemarkEndDate(rs.getDate(idx++));
				wo.getDistributionPoint().setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
				wo.getDistributionPoint().getDeliveryPoint().setCode(rs.getString(idx++));
				wo.getDistributionPoint().getDeliveryPoint().setDescription(rs.getString(idx++));	    		
				wo.setDepartment(new Department(rs.getLong(idx++)));
				wo.getDepartment().setNumber(rs.getLong(idx++));
				wo.getDepartment().setDescription(rs.getString(idx++));
				wo.getDepartment().setOccupancy(rs.getShort(idx++));
				wo.setCustomer(new Customer(rs.getLong(idx++)));
				wo.getCustomer().setNumber(rs.getLong(idx++));
				wo.getCustomer().setName(rs.getString(idx++));
				wo.getCustomer().setChargeWashFirstIssue("Y".equals(rs.getString(idx++)));
				wo.getCustomer().setCurrency(new Currency(rs.getLong(idx++)));
				// Stop is only set when present; when NULL the work order keeps its default stop.
				long stopId = rs.getLong(idx++);
				if (!rs.wasNull()) {
					wo.setStop(new Stop(stopId));
				}
				long opId = rs.getLong(idx++);
				if (rs.wasNull()) {
					wo.setOrderPriority(null);
				}
				else {
					wo.setOrderPriority(new OrderPriority(opId));				
				}
				
				// directinvsalesnotes is selected after stop_id and orderpriority_id, so it is
				// read last even though it belongs to the customer.
				wo.getCustomer().setDirectInvSalesNotes("Y".equals(rs.getString(idx++)));
				
			}
			
			if (wo != null) {
				if (loadLines) {
					wo.setAllWorkOrderLines(new ArrayList());   
					// The first result set and statement are closed before reuse; the finally
					// block then closes only the second pair.
					DbUtils.close(rs, stmt);
					
					// Lines with the same product, size, finishing method and sales flag are
					// merged into one: the lowest line id represents the group and the mounted and
					// first-delivery quantities are summed. Example: two lines of the same product
					// and size with 3 and 2 mounted give one line with quantity 5 and the smaller
					// id.
					sqlStatement = "select MIN(wol.workorderline_id), SUM(wol.quantitymounted), \n" +
								   "       wol.product_link_id, p.code, p.packingsequence, p.packingamount, p.pack, p.productgroup_id, p.typeofmerchandise, p.theoreticalweight, \n" +
					   			   "       wol.sizedefinition_link_id, s.code, \n" +
					   			   "       wol.finishingmethod_id, f.code, SUM(wol.quantityfirstdelivery), wol.salesitem \n" +
					   			   "from workorderline wol, product p, sizedefinition s, finishingmethod f \n" +
					   			   "where wol.workorder_id = ? \n" +
								   "      and wol.product_link_id = p.product_id \n" +
								   "      and wol.sizedefinition_link_id = s.sizedefinition_id \n" +
					   			   "      and wol.finishingmethod_id = f.finishingmethod_id \n" +
			                       "group by p.code, wol.product_link_id, p.packingsequence, p.packingamount, p.pack, p.productgroup_id, p.typeofmerchandise, p.theoreticalweight, \n" +
			                       "         wol.sizedefinition_link_id, s.code, wol.finishingmethod_id, f.code, wol.salesitem \n" +
					   			   "order by p.code, wol.product_link_id, wol.sizedefinition_link_id, wol.finishingmethod_id ";
					
					stmt = con.prepareStatement(sqlStatement);
					idx = 1;
					stmt.setLong(idx++, workOrderID);
					
					rs = stmt.executeQuery();
					
					WorkOrderLine wol = null;
					while(rs.next()) {
						idx = 1;
						
						wol = new WorkOrderLine(rs.getLong(idx++));
						wol.setQtyMounted(rs.getInt(idx++)); 
						wol.setProduct(new Product(rs.getLong(idx++)));
			    		wol.getProduct().setCode(rs.getString(idx++));	
			    		wol.getProduct().setPackingSequence(rs.getInt(idx++));
			    		wol.getProduct().setPackingAmount(rs.getShort(idx++));
			    		wol.getProduct().setPack("Y".equals(rs.getString(idx++)));
			    		wol.getProduct().setProductGroup(new ProductGroup(rs.getLong(idx++)));
			    		wol.getProduct().setTypeOfMerchandise(rs.getInt(idx++));
			    		wol.getProduct().setTheoreticalWeight(rs.getDouble(idx++));
			    		wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
			    		wol.getSizeDefinition().setCode(rs.getString(idx++));	
			   		    wol.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));	
			   		    wol.getFinishingMethod().setCode(rs.getString(idx++));			   		    
			    		wol.setQtyFirstDelivery(rs.getInt(idx++));	   		    
			   		    wol.setSalesItem("Y".equals(rs.getString(idx++)));
			    		
						wo.getAllWorkOrderLines().add(wol);	   		
				    }	                   		
				}	                   			
			}

		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return wo;
	}
	
	
	@Override
	public ArrayList getLinesForUpdatingOnSiteInventory(Transaction trans, long workOrderID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		ArrayList data = new ArrayList();
	
		try {
			String sqlStatement = "SELECT WOL.WORKORDERLINE_ID, WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID, \n" +
								  "       WOL.QUANTITYMOUNTED \n" + 
	 							  "FROM WORKORDERLINE WOL \n" +
	 							  "WHERE WOL.WORKORDER_ID = ? \n" +
								  "      AND WOL.QUANTITYMOUNTED > 0 ";
				
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			stmt.setLong(idx++, workOrderID);			
			
			rs = stmt.executeQuery();
					
			WorkOrderLine wol = null;
			while(rs.next()) {
				idx = 1;
				
				wol = new WorkOrderLine(rs.getLong(idx++));
				wol.setProduct(new Product(rs.getLong(idx++)));
				wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				wol.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				wol.setQtyMounted(rs.getInt(idx++));
							
				data.add(wol);	   		
		    }	                   		
		 }
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return data;
	}
	
	
	
	@Override
	public void updateIssueAtWorkstation(Transaction trans, WorkOrder workorder, boolean release) throws ServerArchipelException {
		this.updateIssueAtWorkstation(trans, workorder, release, true);
	}

	
	
	@Override
	public void updateIssueAtWorkstation(Transaction trans, WorkOrder workorder, boolean release, boolean updateTimestamp) throws ServerArchipelException {
        // A null work order is ignored without any database call.
        if(workorder == null)
            return;
        
		this.updateIssueAtWorkstation(trans, workorder.getID(), release, updateTimestamp);
    }
	
	
	
	@Override
	public void updateIssueAtWorkstation(Transaction trans, long workorderID, boolean release) throws ServerArchipelException {
		this.updateIssueAtWorkstation(trans, workorderID, release, true);
	}

	
	
	/**
	 * Claims the work order for the session's workstation (release false) or clears the claim
	 * (release true). Negative ids are ignored; id 0 is still sent to the database.
	 */
	public void updateIssueAtWorkstation(Transaction trans, long workorderID, boolean release, boolean updateTimestamp) throws ServerArchipelException {
        if(workorderID < 0)
            return;
        
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		
		try {
			String sqlStatement = "update WORKORDER " +
								  "set INPROCESSATWORKSTATION_ID = ?, INPROCESSSTARTED = ?  " +
								  (updateTimestamp ? ", TIMESTAMP = ?, SYSTEMUSER_ID = ? " : "") +
								  " WHERE WORKORDER_ID = ? ";

			// On release the row is only cleared when this workstation holds it, so one
			// workstation cannot free a work order claimed by another. When the claim belongs
			// elsewhere, no row is updated and no error is raised.
			if(release) {
				
				sqlStatement += " and INPROCESSATWORKSTATION_ID = ?";
			}

			stmt = con.prepareStatement(sqlStatement);
			
			// Bind order must match the SQL built above: workstation and start time, optional
			// timestamp and user, work order id, then the workstation again only for release.
			int idx = 1;
			if(release) {
				stmt.setNull(idx++, java.sql.Types.NUMERIC);
				stmt.setNull(idx++, java.sql.Types.TIMESTAMP);
			}
			else {
				stmt.setLong(idx++, getSession().getWorkstation().getID());				
				stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
			}
			
			if(updateTimestamp) {

				stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
				stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			}
			stmt.setLong(idx++, workorderID);
			
			if(release) {
				stmt.setLong(idx++, getSession().getWorkstation().getID());				
			}
			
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
	public boolean isWorkOrderOnPicklist(Transaction trans, long workorder_id) throws ServerArchipelException {
		CallableStatement stmt = null;
		
		try {
			Connection conn = trans.getConnection();
			
			stmt = conn.prepareCall("{? = call isworkorderonpicklist( ? )}");
			stmt.registerOutParameter(1, java.sql.Types.CHAR);
			stmt.setLong(2, workorder_id);
			stmt.execute();
			
			return "Y".equals(stmt.getString(1));
		}
		catch (Exception e) { 
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
		
		return false;
	}
	
	
	
	@Override
	public boolean isStockroomRegisterPickingFlag(Transaction trans, long workorder_id, String setting) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		boolean result = false;
		
		try {
			// the column name is put into the SQL text, so only plain identifiers are accepted
			if (!setting.matches("[A-Za-z0-9_]+")) {
				return result;
			}

			// The column name is upper-cased before it is placed into the statement.
			String sqlStatement = "SELECT S. " + setting.toUpperCase() + " FROM STOCKROOM S, WORKORDER W " + 
								" WHERE W.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID " +
								" AND WORKORDER_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			stmt.setLong(idx++, workorder_id);
			rs = stmt.executeQuery();
					
			if(rs.next() && "Y".equals(rs.getString(1)))
				result = true;
		}
		
		catch (Exception e) { 
			ExceptionHandlerServer.handle(e);
		}
		
		finally {
			DbUtils.close(rs, stmt);
		}
	
		return result;
	}
	
}
