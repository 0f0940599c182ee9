package obvatia.dal.garment;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Reads and updates work orders, including the scheduled check of mounting order availability.
 */
@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder{
	
	private IPDWorkOrderLine pdWorkOrderLine;
	
	private IPDDistributionPoint pdDistributionPoint;
	
	private IPDStockQuantity pdStockQuantity;
	

	
	/**
	 * Retrieve the mounting orders to be checked in advance and calculate the
	 * availability of products corresponding to the mounting order lines per grade, 
	 * and store the data in the objects of the type WorkOrder. Calculate the route
	 * and stop for mounting order
	 * @param trans Transaction
	 * @param pp PlantProcess
	 * @exception ServerArchipelException 
	 */
	public void checkMountOrderAvailability(Transaction trans,PlantProcess pp) throws ServerArchipelException {
	    Connection con             = trans.getConnection();
	    PreparedStatement stmt     = null;
	    ResultSet rs               = null;
		int checkMAdvance          = 0;
		
		DeliverySchemeProcedures deliverySchemesProcedures = new DeliverySchemeProcedures();

        if (logger.isDebugEnabled()) {
			logger.debug("checkMountOrderAvailability: getSession().getCurrentBusinessUnit().getID() = " + getSession().getCurrentBusinessUnit().getID());
        }

		ScheduledProcessLogFile log = new ScheduledProcessLogFile(getServerResourceBundle().getString("processCheckMOAvailability"),ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())),"", 3,ScheduledProcessLogFile.getSettingLogDestination(pp.getPlant()));
		
	  try {
		  
		  // If the setting cannot be read, checkMAdvance stays 0 and the run goes on with no
		  // look-ahead instead of failing.
		  try {
			  checkMAdvance = AppServer.getInstance().getIntSettingValue(pp.getPlant(),"CHECKMOUNTINGINADVANCE");
		  } catch (Exception e) {
		      ExceptionHandlerServer.handleWithLogOnly(e, "");
		  }

		  String selectStr = 
				"SELECT V.WORKORDER_ID, V.STATUS_ID, V.WORKORDERNUMBER, V.DELIVERFROM, V.CODESTATUS, " +
				" V.CUSTOMER_LINK_ID, V.DISTRIBUTIONPOINT_LINK_ID, V.BILLTOCUSTOMERRELATED, V.PROCESSINGSTOCKROOM_ID, "+
				" V.BUSINESSUNIT_ID " +
				" FROM V_WAITINGMOUNTINGORDER V, STOCKROOM S "+
				" WHERE V.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID "+
				" AND S.MANAGEDBYBU_ID IN (SELECT BU.BUSINESSUNIT_ID FROM BUSINESSUNIT BU WHERE BU.PLANT_ID = ?) " +
				"AND V.NEEDEDDATE <= (SELECT ? + ? FROM DUAL) " +
				" ORDER BY V.WORKORDERNUMBER ASC ";
		
	    stmt = con.prepareStatement(selectStr);
		stmt.setLong(1, pp.getPlant().getID());
		stmt.setDate(2, new Date(System.currentTimeMillis()));
		stmt.setInt(3, checkMAdvance);

		rs = stmt.executeQuery();
		
		final long statusWaiting = AppServer.getInstance().getStatusID("MO", "05",getSession().getLocale()); 
		final long statusNotAvailable = AppServer.getInstance().getStatusID("MO", "12",getSession().getLocale()); 
		final long statusNew = AppServer.getInstance().getStatusID("MO", "10",getSession().getLocale());
		
		ReserveProductSizeGradeOnStock reserveProduct = new ReserveProductSizeGradeOnStock(getSession());
		String msg = "";
		
		while (rs.next()){
			  long woId = rs.getLong(1);
			  WorkOrder wo = new WorkOrder(woId);
			  wo.setWorkOrderNumber(rs.getLong(3)); 
			  wo.setStatus(new Status(rs.getLong(2)));
			  wo.setDeliverFrom(rs.getLong(4));
			  wo.getStatus().setCode(rs.getString(5));
			  wo.setCustomer(new Customer(rs.getLong(6)));
			  wo.setDistributionPoint(new DistributionPoint(rs.getLong(7)));
			  wo.setBillToCustomerRelated("Y".equals(rs.getString(8))); 
			  
			  long mountingOrderStockroomId = rs.getLong(9);				
			  wo.setProcessingStockRoom(new StockRoom(mountingOrderStockroomId));
			  long idBusinessUnit = rs.getLong(10);						
			  // BUSINESSUNIT_ID may be null in the view; getLong then returns 0, so wasNull
			  // decides whether a business unit is set.
			  if(!rs.wasNull())
			  	wo.setBusinessUnit(new BusinessUnit(idBusinessUnit));

			  log.addMessageLine("");
			  log.addMessageLine(getServerResourceBundle().getString("msgAvailabilityMO") + " " + wo.getWorkOrderNumber() + " " + getServerResourceBundle().getString("msgCheceked"));
			  
			  pdDistributionPoint.loadInfo(trans, wo.getDistributionPoint());
			  
			  ArrayList wolList = pdWorkOrderLine.loadAll(trans, woId);
			  if(wolList != null){
				  /*---if all lines are available---*/
				  boolean available = true;
				  for (Iterator it = wolList.iterator();it.hasNext();){
					  WorkOrderLine wol = (WorkOrderLine)it.next();
					  // Lines whose product does not record passive stock, or is not delivered
					  // from the pick list (value other than 1), are skipped and never block
					  // availability.
					  if(!wol.getProduct().isRecordPassiveStock() || wol.getProduct().getDeliverFromOnPickListRSCMO() != 1)
					  	continue;
					  
				      final int qty = pdStockQuantity.getAvailableStockQuantityForMounting(
				      	trans, wol.getProduct().getID(), wol.getSizeDefinition().getID(),
						wol.getRequestedGrade().getPriority(), wo.isCustomerOwned(), 
					  	wo.getCustomer() != null ? wo.getCustomer().getID() : -1,
					  	wo.isBillToCustomerRelated(), mountingOrderStockroomId);

					  if (logger.isDebugEnabled()) {
					  	logger.debug("checkMountOrderAvailability: pdStockQuantity.getAvailableStockQuantityForMounting()=" + qty);
					  }
					  	
				      // One line short of stock is enough to leave the whole order unavailable, so
				      // no reservations are made for a partly coverable order.
				      if(qty < wol.getQuantityOrdered()) {
						  available = false;
						  break;
				      }
				  }
				  /*---Update status of WO---*/
				  msg = getServerResourceBundle().getString("msgStatusMO") + " " + wo.getWorkOrderNumber() +
					" " + getServerResourceBundle().getString("msgSet") + " ";
				  if(!available){
					  // Only an order still in status 05 is moved to 12; an order already in
					  // another status is logged as not available but left unchanged.
					  if(wo.getStatus().getID() == statusWaiting){
					  	updateMountingOrderStatus(trans, wo.getID(), statusNotAvailable);
					  }
					  
					  log.addMessageLine(msg + getServerResourceBundle().getString("msgNotAvailable"));
				  }else{
				  		// The status is written before the reservations are made, so an order
				  		// whose reservations fail still ends up in status 10.
				  		updateMountingOrderStatus(trans, wo.getID(),statusNew);
						wo.setStatus(new Status(statusNew));
						wo.getStatus().setCode("10");
						/*---Calculate the reservation on the stock per group of order line---*/
				  		for (Iterator it = wolList.iterator();it.hasNext();){
				  			WorkOrderLine wol = (WorkOrderLine)it.next();
				  			if(wol.getProduct().isRecordPassiveStock() && wol.getProduct().getDeliverFromOnPickListRSCMO() == 1){
				
								// A failed reservation is only logged, so the remaining lines are
								// still reserved and the order keeps its new status.
								try{
				  					reserveProduct.makeWorkOrderLineReservation(trans, wol, wo);
								}catch(Exception ex){
									log.addMessageLine("error " + ex.getMessage());
								}
				  			}
				  		}
				  		log.addMessageLine(msg + getServerResourceBundle().getString("msgNew") + getServerResourceBundle().getString("msgReservations"));
				  		/*---route and stop---*/
						load(trans, wo);
				  		// A route already set on the order is kept; the route and stop are looked
				  		// up only when none is present.
				  		if(wo.getRoute() == null){
							RouteStop rst = deliverySchemesProcedures.getRouteStopForCustomer(trans, wo.getNeededDate(), wo.getCustomer().getID(),wo.getDistributionPoint().getDeliveryPoint().getID());
							if(rst != null){
								wo.setRouteStop(rst);
								wo.setRoute(rst.getRoute());
								store(trans, wo);
								msg = getServerResourceBundle().getString("msgMountingOrderRoute") + " " + rst.getRoute().getRouteNumber() +
									", " + getServerResourceBundle().getString("Stop") + " " + rst.getStopNumber();
								log.addMessageLine(msg);
							}else{
								msg = getServerResourceBundle().getString("msgMountingOrderNoRoute");
								log.addMessageLine(msg);
							}
				  		}

				  }
			  }
		  }
	  } catch(Exception e){
	  	log.addMessageLine("error " + e.getMessage());
		ExceptionHandlerServer.handle(e);
	  }finally{
		// The log file is ended in every case, so a run that fails still writes what it got
		// through.
		try {
			log.end();
			DbUtils.close(rs, stmt);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	  }
	}


	/**
	 * Unlink the cancelled work orders from the given stop.
	 * @param trans Transaction
	 * @param stopID long
	 * @throws ServerArchipelException
	 */
	public void unlinkCancelledWOFromStop(Transaction trans, long stopID) throws ServerArchipelException {
		Connection con          = trans.getConnection();
		PreparedStatement stmt  = null;
		ResultSet rs            = null;
		long woStatusID = AppServer.getInstance().getStatusID(
					"WO", 
					"40", 
					getSession().getLocale());
		try {
			String sqlStatement =
				" UPDATE WORKORDER " +
				"    SET STOP_ID = NULL, " +
				"        SYSTEMUSER_ID = ?, " +
				"        TIMESTAMP = ? " +
				"  WHERE STOP_ID = ? AND STATUS_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, stopID);
			stmt.setLong(idx++, woStatusID);
			rs = stmt.executeQuery();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}

	}



	/**
	 * Set new status of the Mounting Order given by ID
	 * @param trans Transaction
	 * @param workOrderID long
	 * @param StatusID long
	 * @exception ServerArchipelException 
	 */
	public void updateMountingOrderStatus(Transaction trans,long workOrderID, long StatusID) throws ServerArchipelException 
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			
			String sqlStatement = 
			" UPDATE WORKORDER SET" +
			" STATUS_ID  = ?, " + 
			" TIMESTAMP = ?,"+
			" SYSTEMUSER_ID = ? " +
			" WHERE WORKORDER_ID = ?  ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, StatusID);
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, getSession().getSysUserProfile().getID());
			stmt.setLong(4, workOrderID);

			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally{
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Update WORKORDER Table: the current wearer employment is put into field MOVEDWEARERIMPLOYMENTLINK_ID,
	 * a new wearer employment is put into WEAREREMPLOYMENT_LINK_ID and the customer of its wearer into
	 * CUSTOMER_LINK_ID. Field ROUTE_ID is set to null.
	 * A link to EmblemTemplate in WORKORDERLINE is deleted
	 * @param trans Transaction
	 * @param workOrders ArrayList
	 * @param newWE WearerEmployment
	 * @throws ServerArchipelException
	 */
	public void updateWorkOrdersForMoveWearerEmployment(Transaction trans, ArrayList workOrders, WearerEmployment newWE) throws ServerArchipelException {
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtUpdateWorkOrderLine = null;
		
		WorkOrder wo = null;
		Iterator it = workOrders.iterator();

		try {
			
			String sqlStatementUpdateWorkOrderLine = 
				"update workorderline wol\n" +
				"   set wol.emblemtemplate_id = null\n" +
				" where wol.emblemtemplate_id is not null\n" +
				"   and wol.workorder_id = ?";
			stmtUpdateWorkOrderLine = con.prepareStatement(sqlStatementUpdateWorkOrderLine);

			while (it.hasNext()){
				wo = (WorkOrder)it.next();
				
				String sqlStatement = " update workorder wo\n" +
				   "   set wo.movedweareremploymentlink_id = wo.weareremployment_link_id,\n" +
				   "       wo.route_id                     = null";
				
				
				/*an ID of -1 keeps the current wearer employment and customer links*/
				if ( newWE.getID() != -1 ) { 
				   sqlStatement += ",\n       wo.weareremployment_link_id     = ?";
				   // The customer link is changed only for orders that already have a customer,
				   // and it is taken from the new wearer's customer.
				   if ( wo.getCustomer() != null )
					   sqlStatement += ",\n       wo.customer_link_id     = ?";
				}					
				
				sqlStatement += "\n where wo.workorder_id = ? ";

				stmt = con.prepareStatement(sqlStatement);
					
				int idx = 1;
				
				if (newWE.getID() != -1) {
					stmt.setLong(idx++, newWE.getID());
					if ( wo.getCustomer() != null )
						stmt.setLong(idx++, newWE.getWearer().getCustomer().getID());	
				}					
				
				stmt.setLong(idx++, wo.getID());					
				stmt.execute();

				// The statement text depends on each order, so it is prepared and closed per
				// order; the work order line statement is prepared once and reused.
				DbUtils.close(stmt);

				/*---clear reference to emblem template in the work order line---*/
				stmtUpdateWorkOrderLine.setLong(1, wo.getID());
				stmtUpdateWorkOrderLine.execute();
			}
				
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);
			DbUtils.close(stmtUpdateWorkOrderLine);
		}
	}
	
	/**
	 * Return the status of the workOrder given by the workOrderNumber if exists on the system.
	 * Otherwise, for a given stockroom, a status with ID -1 holding the stockroom code, or null
	 * @param trans Transaction
	 * @param workOrderNumber long
	 * @param origin int
	 * @param stockRoomID long
	 * @return Status
	 * @throws ServerArchipelException
	 */
	public Status getWOStatusPerNoOrigin(Transaction trans, long workOrderNumber, int origin, long stockRoomID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try{
			String sqlStatement = " SELECT A.STATUS_ID, B.CODE, A.WORKORDERNUMBER , S.CODE " +
					  "\tFROM WORKORDER A, STATUS B, STOCKROOM S "+
					  " WHERE A.STATUS_ID = B.STATUS_ID "+
					  " AND A.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID "+
					  "\tAND A.BUSINESSUNIT_ID = S.MANAGEDBYBU_ID "+
					  " AND A.REFERENCENUMBER = ? "+
					  " AND A.ORIGIN = ? " +
					  " AND A.PROCESSINGSTOCKROOM_ID = ? ";
					  
					  
			stmt = con.prepareStatement(sqlStatement);				
			stmt.setString(1, String.valueOf(workOrderNumber));
			stmt.setInt(2, origin);
			stmt.setLong(3, stockRoomID);
			rs = stmt.executeQuery();
			Status status = null;
			if(rs.next()){
				
				status = new Status(rs.getLong(1));
				
				status.setCode(rs.getString(2));
				
				// keep the work order number and the stockroom code of the workOrder found 
				status.setLegacyStatusCode(String.valueOf(rs.getLong(3)));
				status.setFactoryDescription(rs.getString(4));
			}else{
				//work order not found: look up the code of the stockroom
				if(stockRoomID != 0){
					rs.close();
					stmt.close();
					sqlStatement = " SELECT S.CODE FROM STOCKROOM S WHERE S.STOCKROOM_ID  = ? ";
					
					stmt = con.prepareStatement(sqlStatement);				
					stmt.setLong(1, stockRoomID);
					rs = stmt.executeQuery();

					if(rs.next()){
						// ID -1 marks that no work order was found while the stockroom exists.
						status = new Status(-1);
						status.setFactoryDescription(rs.getString(1));
					}
				}
			}
			return status;
		}catch(Exception e){
				ExceptionHandlerServer.handle(e);
			return null;
		}finally{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Return the IDs of all work orders having the route Id corresponding to these route control Ids
	 * and having the order type = 10 (MOUNT), = 11 (DISMOUNT) or = 6 (Sales)
	 * @param trans Transaction
	 * @param routeControlIds ArrayList
	 * @param woOrigin int
 	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllOrdersToPrintForRouteStatusControls(Transaction trans, ArrayList routeControlIds, int woOrigin) throws ServerArchipelException {
		if(routeControlIds == null || routeControlIds.size() == 0){
			return null;
		}
		Connection con             = trans.getConnection();
		PreparedStatement stmt     = null;
		ResultSet rs               = null;
		ArrayList data = new ArrayList();	
		
		try {
			// Example: IDs 5 and 8 give "5, 8 " for the IN list; the values are Long, so only
			// numbers reach the SQL text.
			StringBuffer sqlIn = new StringBuffer();
			for (int i = 0; i < routeControlIds.size(); i++){
				sqlIn.append(((Long)routeControlIds.get(i)).longValue() + (i < routeControlIds.size() - 1 ? ", " : " "));
			}
			
			String sqlStatement =
							 "select distinct wo.workorder_id \n" +
							 "from workorder wo, routecontrol rc, route r , distributionpoint dp, stop s\n" +
							 "where wo.routecontrol_id = rc.routecontrol_id \n" +
							 "      and rc.route_id = r.route_id \n" +
							 "      and rc.routecontrol_id in (" + sqlIn + ") \n" +
							 "      and wo.distributionpoint_link_id = dp.distributionpoint_id\n" +
							 "      and ( (nvl(s.deliverypoint_id, 0) = 0) or  dp.deliverypoint_id = s.deliverypoint_id)\n" +
							 "      and s.routecontrol_id = rc.routecontrol_id \n" ;
			// Any origin other than 10, 11 or 6 adds no filter, so orders of all origins on the
			// route controls are returned.
			switch ( woOrigin ) {
			   case 10 :
				   sqlStatement += " and wo.origin = " + 10 + " and r.printmountingorder = 'Y' ";
				   break;
			   case 11 :
				   sqlStatement += " and wo.origin = " + 11 + " and r.printdismountingorder = 'Y' ";
				   break;
				case 6 :
					sqlStatement += " and wo.origin = " + 6 
							+ " and r.printsalesnotes = 'Y' and wo.driversales = 'N' and wo.mountingordersales = 'N' ";
				   break;
			}		
			
			stmt = con.prepareStatement(sqlStatement);
			
			rs = stmt.executeQuery();
			
			while(rs.next()){
				data.add(Long.valueOf(rs.getLong(1)));
			}
		
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return data;
		
	}
	
	/**
	 * Return all work orders having the customer Id and the route Id corresponding to route status control
	 * and having the order type = 10 (MOUNT) or 11 (DISMOUNT) or = 6 (Sales) and status 10(NEW) and status control not defined and
	 * AddedToItemPickingPool = 0
	 * @param trans Transaction
	 * @param customerId long
	 * @param deliveryPointId long
	 * @param routeId long
	 * @param neededDate Date
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllOrdersToLinkToRouteStatusControl(Transaction trans, long customerId, long deliveryPointId, long routeId, Date neededDate) throws ServerArchipelException {
		
		Connection con             = trans.getConnection();
		PreparedStatement stmt     = null;
		ResultSet rs               = null;
		ArrayList data = new ArrayList();	
		
		try {
			
 			String sqlStatement = 
 				"select wo.workorder_id \n" +
				"from workorder wo, status st, distributionpoint dp, department d \n" +
				"where wo.Origin in (10, 11) \n" +
				"      and nvl(wo.routecontrol_id, 0) = 0\n" +
				"      and wo.status_id = st.status_id and st.statustype = 'MO' and st.code = '10' \n" +
				"      and wo.distributionpoint_link_id = dp.distributionpoint_id \n" +
				"      and dp.department_id = d.department_id \n" +
				"      and d.customer_id = ? \n" +
				(deliveryPointId > 0 ? "      and dp.deliverypoint_id = ? \n" : "") +
				"      and wo.route_id = ? \n" +
				"      and wo.NEEDEDDATE = ? \n" +
				"      and wo.addedtoitempickingpool = ? \n" +
				"union all \n" +
				"select wo.workorder_id \n" +
				"from workorder wo, status st, distributionpoint dp, department d \n" +
				"where wo.Origin = " + 6 + " \n" +
				"      and nvl(wo.routecontrol_id, 0) = 0 \n" +
				"      and wo.status_id = st.status_id and st.statustype = '" +
				"WO" + "' and st.code = '" +
				"10" + "' \n" +
				"      and wo.distributionpoint_link_id = dp.distributionpoint_id \n" +
				"      and dp.department_id = d.department_id \n" +
				"      and d.customer_id = ? \n" +
				(deliveryPointId > 0 ? "      and dp.deliverypoint_id = ? \n" : "") +
				"      and wo.route_id = ? \n" +
				"      and wo.neededdate = ? \n" +
				"      and wo.driversales = 'N' \n" +
				"      and wo.mountingordersales = 'N' " +
				"      and wo.addedtoitempickingpool = ? \n";

 			stmt = con.prepareStatement(sqlStatement);
			
			// The parameters are bound twice in the same order because the union repeats the
			// filters; the counts must match the built statement.
			int idx = 1;
			stmt.setLong(idx++, customerId);
			if (deliveryPointId > 0)
			    stmt.setLong(idx++, deliveryPointId);
			stmt.setLong(idx++, routeId);
			stmt.setDate(idx++, neededDate);
			// Only orders not yet added to the item picking pool (value 0) are returned.
			stmt.setInt(idx++, 0);
 			stmt.setLong(idx++, customerId);
			if (deliveryPointId > 0)
			    stmt.setLong(idx++, deliveryPointId);
			stmt.setLong(idx++, routeId);
			stmt.setDate(idx++, neededDate);
			stmt.setInt(idx++, 0);
			
			rs = stmt.executeQuery();
 			WorkOrder wo = null;
			
			while(rs.next()){
				wo = new WorkOrder(rs.getLong(1));
				// Each order is loaded fully, one query per row.
				loadInfo(trans,wo);
				data.add(wo);
			}
		
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return data;
		
	}

}
