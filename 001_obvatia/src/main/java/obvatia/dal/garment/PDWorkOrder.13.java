package obvatia.dal.garment;

import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder>
		implements IPDWorkOrder {

	private IPDNonUniqueItem pdNonUniqueItem;

	private IPDUniqueItemFlag pdUniqueItemFlag;
	
	private IPDBusinessUnit pdBusinessUnit;

	public void updateWorkOrderNumber(Transaction trans, WorkOrder workorder)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try{
			String buCode = workorder.getBusinessUnit().getCode();
			if (buCode == null || buCode.equals("")){
				pdBusinessUnit.loadInfo(trans, workorder.getBusinessUnit());
				buCode = workorder.getBusinessUnit().getCode();
			}
			String sqlStatement = "update WORKORDER set "
					+"WORKORDERNUMBER = ? "
					+"where WORKORDER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			// The work order number comes from a per-business-unit sequence named SEQ_WORKORDER_
			// followed by the unit code, so the code must be resolved first; an empty or null code
			// is reloaded from the business unit before the sequence name is built.
			workorder.setWorkOrderNumber(this.getSequenceNextVal(con,"SEQ_WORKORDER_" + buCode));
			stmt.setLong(1, workorder.getWorkOrderNumber());
			stmt.setLong(2, workorder.getID());	
			stmt.executeUpdate();
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);	
		}
	}
	
	public void updateWorkOrderNumberForInsert(Connection con,WorkOrder workorder) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try{
			String sqlStatement = "update WORKORDER set "
					+"WORKORDERNUMBER = ? "
					+"where WORKORDERNUMBER = ? ";
			stmt = con.prepareStatement(sqlStatement);
			// Rows still carrying the placeholder number -999 are renumbered; every such row gets
			// the same new value, and the business unit code is used as-is without the reload done
			// in updateWorkOrderNumber.
			workorder.setWorkOrderNumber(this.getSequenceNextVal(con,"SEQ_WORKORDER_"+workorder.getBusinessUnit().getCode() ));
			stmt.setLong(1, workorder.getWorkOrderNumber());
			stmt.setLong(2, -999);	
			long rows = stmt.executeUpdate();
			System.out.println(rows);
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);	
		}
	}
	
	/**
	 * updateWorkOrderStatus
	 * 
	 * checks for a uncompleted workorderline if found the WO remains inprogress. 
	 * 
	 * @param trans
	 * @param workOrderID
	 * @return - Current workorderstatus ID 
	 * @exception ServerArchipelException
	 */
	@Override
	public long updateWorkOrderStatus(Transaction trans, long workOrderID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = " SELECT WORKORDERLINE_ID "
									+ "FROM WORKORDERLINE " 
									+ " WHERE WORKORDERLINE.QUANTITYFILLED + WORKORDERLINE.QUANTITYCANCELLED < WORKORDERLINE.QUANTITYORDERED "
									+ " AND WORKORDERLINE.WORKORDER_ID = ? " ;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			// Any line where filled plus cancelled is still below ordered keeps the work order
			// open; only when no such line exists is the order completed.
			if (rs.next() && rs.getLong(1) > 0 ){
				
					/*
					 * Change the status of the workorder to INPROGRESS if not all workorderlines have been completely filled/cancelled
					 */
					long newStatusId = 	obvatia.bl.session.AppServer.getInstance()
						.getStatusID("WO", "20", this.getSession().getLocale());
				// The exported check must run before the update, because it compares the stored
				// status with the new one; after the update they would match and the flag would
				// never be reset.
				boolean shouldResetExportedFlag = shouldResetExportedFlagOnChangeOfStatus(trans, workOrderID, newStatusId);
				// The WHERE clause limits the move to status 20 to orders currently in status 10
				// or 15, so an order already in another status is left unchanged and the status
				// read back below reflects that.
				sqlStatement = " UPDATE " 
						+ "WORKORDER "
						+ "SET "
						+ "STATUS_ID  = ?,  TIMESTAMP = ?, SYSTEMUSER_ID = ? "
						+ (shouldResetExportedFlag ? ", EXPORTED = 'N' " : " ")
						+ "WHERE "
						+ "WORKORDER_ID = ? AND (STATUS_ID  = ? or STATUS_ID  = ?) " ;
				
				DbUtils.close(stmt);
				stmt = con.prepareStatement(sqlStatement);				
					stmt.setLong(1, newStatusId);
					stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
					stmt.setLong(3, this.getSession().getSysUserProfile().getID());
					stmt.setLong(4, workOrderID);
					stmt.setLong(5, obvatia.bl.session.AppServer.getInstance()
							.getStatusID("WO", "10", this.getSession().getLocale()));
					stmt.setLong(6, obvatia.bl.session.AppServer.getInstance()
							.getStatusID("WO", "15", this.getSession().getLocale()));
					stmt.execute();
			}
			else{
				 updateWorkOrderStatusToCompleted(trans, workOrderID);
			}
			/*
			 * Finally retrieve the current status of the workorder
			 */
			sqlStatement = " SELECT WORKORDER.STATUS_ID "
					+ "FROM "
					+ "WORKORDER "
					+ "WHERE "
					+ "WORKORDER.WORKORDER_ID = ? ";				

			DbUtils.close( stmt);
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			if(rs.next()){
				return rs.getLong(1);
			}
			// -1 is returned both when the work order is missing and when an exception was
			// handled, so callers cannot tell these cases apart from the value alone.
			return -1; // The workorder could not be found
		} catch (Exception e) {

			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * changeMountingOrderStatusToCompleted
	 * 
	 * @param trans
	 * @param workOrderID
	 * @param completionDate - also used as mounting date and confirmation date
	 * @param updateLinesToo
	 * @exception ServerArchipelException
	 */
	@Override
	public void changeMountingOrderStatusToCompleted(Transaction trans,
			long workOrderID, java.sql.Date completionDate, boolean updateLinesToo)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			long statusID = obvatia.bl.session.AppServer.getInstance()
				.getStatusID("MO", "30", this.getSession().getLocale());
			
			// The one completion date is written to the completion, mounting and confirmation
			// dates, so all three always match after this call.
			String sqlStatement = " UPDATE "
					+ "WORKORDER "
					+ " SET "
					+ "STATUS_ID  = ?"
					+ ", COMPLETIONDATE = ?"
					+ ", MOUNTINGDATE = ?"
					+ // set to the completion date
					", CONFIRMATIONDATE = ?"
					+ //same as above
					",      TIMESTAMP = ?, SYSTEMUSER_ID = ? "
					+ " WHERE "
					+ " WORKORDER_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			
			stmt.setLong(idx++, statusID);
			stmt.setDate(idx++, completionDate);
			stmt.setDate(idx++, completionDate);
			stmt.setDate(idx++, completionDate);
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, this.getSession().getSysUserProfile().getID());
			stmt.setLong(idx++, workOrderID);
			stmt.execute();

			// Lines only get the completion date; their quantities and statuses are left as they
			// are.
			if (updateLinesToo){
				DbUtils.close(stmt);
				sqlStatement = 
					"UPDATE WORKORDERLINE "
					+ "SET COMPLETIONDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ "WHERE WORKORDER_ID = ? ";
				stmt = con.prepareStatement(sqlStatement);
				idx = 1;
				
				stmt.setDate(idx++, completionDate);
				stmt.setLong(idx++, this.getSession().getSysUserProfile().getID());
				stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(idx++, workOrderID);
				stmt.executeUpdate();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			try{
				DbUtils.close(stmt);
			}catch(Exception e){
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * changeMountingOrderStatusToNotApproved
	 * 
	 * Sets the mounting order to not approved. When a new expected mounting
	 * date is given, the expected mounting and needed dates are changed too
	 * and the route information is cleared.
	 * 
	 */
	@Override
	public void changeMountingOrderStatusToNotApproved(Transaction trans,
			long workOrderID, java.sql.Date newExpectedMountingDate)
			throws ServerArchipelException {
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			long statusID = obvatia.bl.session.AppServer.getInstance().
				getStatusID("MO", "05", this.getSession().getLocale());

			
			StringBuilder sqlStatement = new StringBuilder();
			sqlStatement.append(" UPDATE ")
					.append("WORKORDER ")
					.append(" SET ")
					.append("STATUS_ID  = ?, ");
			// The two date placeholders are added only when a new date is given, so the setDate
			// calls below must follow the same condition to keep parameter positions aligned.
			if (newExpectedMountingDate != null){
				// Changing the expected mounting date clears the route, route stop and route
				// control, since the planned route no longer fits the new date.
				sqlStatement.append("   EXPECTEDMOUNTINGDATE = ?, NEEDEDDATE = ?, ROUTE_ID = NULL, ROUTESTOP_ID = NULL, ROUTECONTROL_ID = NULL, ");
			}
			sqlStatement.append("     TIMESTAMP = ?, ")
					.append("     SYSTEMUSER_ID = ? ")
					.append(" WHERE ")
					.append(" WORKORDER_ID = ? ");
			
			stmt = con.prepareStatement(sqlStatement.toString());
			int idx = 1;
			
			stmt.setLong(idx++, statusID);
			if (newExpectedMountingDate != null){
				stmt.setDate(idx++, newExpectedMountingDate);
				stmt.setDate(idx++, newExpectedMountingDate);
			}
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, this.getSession().getSysUserProfile().getID());
			stmt.setLong(idx++, workOrderID);
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			try{
				DbUtils.close(stmt);
			}catch(Exception e){
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	@Override
	public void updateWorkOrderStatusToCancel(Transaction trans,
			long workOrderID) throws ServerArchipelException {
		updateWorkOrderStatusToCancel(trans, workOrderID, false);
	}

	/**
	 * Cancel a workorder
	 * 
	 * @param isMountingOrDismountingOrder - the whole ordered quantity is cancelled and
	 * 				the item flags are left untouched
	 */
	@Override
	public void updateWorkOrderStatusToCancel(Transaction trans,
			long workOrderID, boolean isMountingOrDismountingOrder)
			throws ServerArchipelException {
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			/*
			 * The cancelled quantity has to be set on the WORKORDERLINE
			 */
			
			String sqlStatement = new StringBuilder()
					.append(" UPDATE ")
					.append("WORKORDERLINE ")
					.append(" SET ")
					.append(isMountingOrDismountingOrder ?
							" WORKORDERLINE.QUANTITYCANCELLED = WORKORDERLINE.QUANTITYORDERED, "
							:" WORKORDERLINE.QUANTITYCANCELLED = WORKORDERLINE.QUANTITYORDERED - WORKORDERLINE.QUANTITYFILLED, ")
					.append(" TIMESTAMP = ?, SYSTEMUSER_ID = ? ")
					.append(" WHERE ")
					.append("WORKORDERLINE.WORKORDER_ID = ? and WORKORDERLINE.QUANTITYORDERED > WORKORDERLINE.QUANTITYFILLED ")
					.toString();

			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(2, this.getSession().getSysUserProfile().getID());
			stmt.setLong(3, workOrderID);
			stmt.execute();
			
			/*
			 * Determine what the status of the WO should be.
			 * It's possible that the WO was partially filled or even completely filled.
			 */
			ArrayList<Long> woList = new ArrayList<Long>();
			woList.add(workOrderID);
			// The status is chosen after the lines are cancelled: any filled quantity makes the
			// order completed (30), none makes it cancelled (40); mounting orders always get MO
			// status 40.
			long qtyFilled = getQuantityFilledForWO(trans, woList);
			long statusID = isMountingOrDismountingOrder ?	
					obvatia.bl.session.AppServer.getInstance().
						getStatusID("MO", "40", this.getSession().getLocale())
					: (qtyFilled > 0 ?
						obvatia.bl.session.AppServer.getInstance().
							getStatusID("WO", "30" , this.getSession().getLocale())
						:
						obvatia.bl.session.AppServer.getInstance().
							getStatusID("WO", "40", this.getSession().getLocale())
					);
					
			boolean changeExportedFlag = shouldResetExportedFlagOnChangeOfStatus(trans, workOrderID, statusID);
			sqlStatement = " UPDATE " 
					+ "WORKORDER "
					+ "SET "
					+ "STATUS_ID  = ?,  TIMESTAMP = ?, SYSTEMUSER_ID = ? "
					+ (changeExportedFlag ? ", EXPORTED = 'N' " : " ")
					+ "WHERE "
					+ "WORKORDER_ID = ? ";
			DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, statusID);
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, this.getSession().getSysUserProfile().getID());
			stmt.setLong(4, workOrderID);
			stmt.execute();
			stmt.close();
			
			// Mounting and dismounting orders stop here, leaving item flags and replacement data
			// untouched.
			if (isMountingOrDismountingOrder){
				return;
			}
			/*
			 * Clean up the itemflags and the replacement workorders
			 * of every workorderline with a cancelled quantity
			 */
			sqlStatement = "select workorderline_id ,quantitycancelled from workorderline where workorder_id = ? and quantitycancelled > 0";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();

			while (rs.next()){
				long workorderlineID = rs.getLong(1);
				int qty = rs.getInt(2);
				
				/*
				 * Clean up the item first
				 */
				pdUniqueItemFlag.removeUniqueItemFlagWhenReplaced(trans,
						workOrderID, -1, -1, true);
				
				/*
				 * And now clean up the WOL
				 */
				disconnectCancelReplacementWorkOrder(trans, workOrderID, workorderlineID, qty);
			}
			stmt.close();
			
			/*
			 * Update itemflag when it points to a substitute workorder
			 */
			updateItemFlagsForSubstitute(trans, workOrderID);
			
			/*
			 * Finally we quit and delete all the WOL_REPLACEMENT for this WO
			 */
			deleteWOLReplacementForWO(trans, workOrderID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Gets amounts for Collections
	 * It looks for all workorderlines of a wearer employment whose workorder
	 * is neither cancelled nor completed.
	 * 
	 * @param trans
	 * @param wearerEmplID
	 * @return list of WorkOrderLine
	 * @exception ServerArchipelException
	 */
	@Override
	public ArrayList getAmountsCollection(Transaction trans, long wearerEmplID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "SELECT C.WORKORDERLINE_ID,C.REASONCODE_ID,C.QUANTITYORDERED,"
					+ "C.QUANTITYFILLED,C.QUANTITYCANCELLED,B.INVENTORYTRIGGER,C.PRODUCT_LINK_ID,"
					+ "C.SIZEDEFINITION_LINK_ID, "
					+ "C.FINISHINGMETHOD_ID,A.workordernumber,S.STATUS_ID,S.CODE "
					+ " FROM "
					+ "WORKORDER A,REASONCODE B,WORKORDERLINE C,STATUS S "
					+ "WHERE "
					+ "A.WEAREREMPLOYMENT_LINK_ID = ? AND S.STATUS_ID = A.STATUS_ID AND S.CODE <> ? AND S.CODE <> ? AND A.WORKORDER_ID = C.WORKORDER_ID AND B.REASONCODE_ID = C.REASONCODE_ID ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerEmplID);
			// Orders whose status code is 40 or 30 are excluded, so only open orders contribute
			// lines.
			stmt.setString(2, "40");
			stmt.setString(3, "30");
			rs = stmt.executeQuery();
			al = new ArrayList();

			while (rs.next()) {
				long id = rs.getLong(1);
				WorkOrderLine line = new WorkOrderLine(id);
				line.setReasonCode(new ReasonCode(rs.getLong(2)));
				line.setQuantityOrdered(rs.getInt(3));
				line.setQuantityFilled(rs.getInt(4));
				line.setQuantityCancelled(rs.getInt(5));
				line.getReasonCode().setInventoryTrigger(rs.getInt(6));
				line.setProduct(new Product(rs.getLong(7)));
				line.setSizeDefinition(new SizeDefinition(rs.getLong(8)));
				line.setFinishingMethod(new FinishingMethod(rs.getLong(9)));
				// Lines get a placeholder work order with ID -1 carrying only the number and
				// status; its ID must not be used to look up the order.
				line.setWorkOrder(new WorkOrder(-1L));
				line.getWorkOrder().setWorkOrderNumber(rs.getLong(10));
				line.getWorkOrder().setStatus(new Status(rs.getLong(11)));
				line.getWorkOrder().getStatus().setCode(rs.getString(12));
				al.add(line);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs,stmt);
		}
		return al;
	}
	
	@Override
	public long countWorkOrdersOnWearer(Transaction trans, long wearerID)
	throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;		
		try {
			String sqlStatement = "SELECT count(*) FROM WORKORDER A,WEAREREMPLOYMENT B "
					+ "WHERE A.WEAREREMPLOYMENT_LINK_ID = B.WEAREREMPLOYMENT_ID AND B.WEARER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
			}
			return 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally{
			DbUtils.close(rs, stmt);
		}		
	}

	/**
	 * shouldResetExportedFlagOnChangeOfStatus
	 * 
	 * Check if we should reset the "exported" flag when changing status
	 * of a workorder. This should only be done for online orders.
	 * 
	 * @param trans
	 * @param workOrderID
	 * @param newStatusId
	 * @return - true when changing status of an online WO and when
	 * 					the workorder has already been exported to
	 * 					the wmu webshop
	 * @throws ServerArchipelException 
	 * 
	 */
	@Override
	public boolean shouldResetExportedFlagOnChangeOfStatus(Transaction trans,
			long workOrderID, long newStatusId) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;		
		boolean changeExportedFlag = false;
		try {
			// Without the WMUWEBSALES module the flag is never reset and no query is run.
			boolean hasWmuSales = obvatia.bl.session.AppServer.getInstance().hasModule("WMUWEBSALES"); 
			if (hasWmuSales){
				int websalesnote = 0;
				long wStatusId = -1;
				int wOrigin = -1;
				boolean wExported = false;
				
				String sql = "SELECT w.websalesnote, w.status_id, w.origin, w.exported FROM workorder w WHERE w.workorder_id = ?";
				stmt = con.prepareStatement(sql);
				stmt.setLong(1, workOrderID);
				rs = stmt.executeQuery();
				if (rs.next()){
					websalesnote = rs.getInt(1);
					wStatusId = rs.getLong(2);
					wOrigin = rs.getInt(3);
					wExported = "Y".equalsIgnoreCase(rs.getString(4));
				}
				stmt.close();
				
				// The flag is reset only for origin 6 orders with websalesnote 1 or 2 that are
				// already exported and whose status actually changes; if the order is not found
				// the origin stays -1 and the result is false.
				if (wOrigin == 6
						&& wStatusId != newStatusId 
						&& (websalesnote == 1 || websalesnote == 2) 
						&& wExported){
					changeExportedFlag = true;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}	
		return changeExportedFlag;
	}

	/**
	 * updateItemFlagsForReplacement
	 * updates info for uniqueItem through PDUniqueItemFlag
	 * 
	 * @param trans
	 * @param replacementWorkOrderID
	 */
	public void updateItemFlagsForReplacement(Transaction trans,
			long replacementWorkOrderID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		// The work order passed is treated as the replacement order; the remaining literals are
		// passed positionally and their order must match updateUniqueItemFlagWhenReplaced.
		pdUniqueItemFlag.updateUniqueItemFlagWhenReplaced(
				trans,
				con,
				-1L,
				replacementWorkOrderID,
				-1,
				false,//deleteReplacement Info
				1,
				new Date(System.currentTimeMillis()),
				false,
				true);
	}

	/**
	 * Method updateWorkOrderStatusToCompleted
	 * 
	 * Sets the status of the workorder to completed and cleans up the
	 * replacement and substitute information.
	 * 
	 * @param trans
	 * @param workOrderID
	 * @exception ServerArchipelException
	 */
	@Override
	public void updateWorkOrderStatusToCompleted(Transaction trans,
			long workOrderID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			long statusWoCompleted = obvatia.bl.session.AppServer.getInstance()
				.getStatusID("WO", "30", this.getSession().getLocale());
			// The exported check is evaluated before the status update for the same reason as in
			// updateWorkOrderStatus: afterwards the stored and new status would be equal.
			boolean changeExportedFlag = shouldResetExportedFlagOnChangeOfStatus(trans, workOrderID, statusWoCompleted);
			String sqlStatement = " UPDATE " 
					+ "WORKORDER "
					+ "SET "
					+ "STATUS_ID  = ?,  TIMESTAMP = ?, SYSTEMUSER_ID = ?, COMPLETIONDATE = ? "
					+ (changeExportedFlag ? ", EXPORTED = 'N' " : " ")
					+ "WHERE "
					+ "WORKORDER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, statusWoCompleted);
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, this.getSession().getSysUserProfile().getID());
			stmt.setDate(4, new Date(System.currentTimeMillis()));
			stmt.setLong(5, workOrderID);
			stmt.execute();
			stmt.close();
			/*
			 * Clean up replacement component
			 * first the workorderlines
			 */
			sqlStatement = "select workorderline_id ,quantitycancelled from workorderline where workorder_id = ?"
					+ "and quantitycancelled > 0";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();

			// Replacement links are disconnected per cancelled line before the item flags are
			// updated, so the flags see the cleaned replacement data.
			while (rs.next()){
				long workorderlineID = rs.getLong(1);
				int qty = rs.getInt(2);
				disconnectCancelReplacementWorkOrder(trans, workOrderID, workorderlineID, qty);
			}
			stmt.close();

			/*
			 * Update itemflag when it has a replacement workorder
			 */
			updateItemFlagsForReplacement(trans, workOrderID);
			
			/*
			 * Update itemflag when it points to a substitute workorder
			 */
			updateItemFlagsForSubstitute(trans, workOrderID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);	
		}
	}

	@Override
	public void updateWorkOrderPrinted(Transaction trans, WorkOrder workorder) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		
		try{
			// No space precedes "where", so the statement depends on "?where" being split by the
			// SQL parser.
			String sqlStatement = "update WORKORDER set"
					+" WORKORDERPRINTED = ?,"
					+" LASTPRINTED_DATE = ?,"
					+" LASTPRINTEDSYSTEMUSER_ID = ?"
					+"where WORKORDER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, "Y");
			stmt.setDate(2, new java.sql.Date(System.currentTimeMillis()));
			stmt.setLong(3, this.getSession().getSysUserProfile().getID());
			stmt.setLong(4, workorder.getID());
			stmt.executeUpdate();
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Activates the unique and non-unique item flags that point to a substitute workorder.
	 */
	protected void updateItemFlagsForSubstitute(Transaction trans, long workOrderID) throws ServerArchipelException{
			// Unique and non-unique item flags are both activated for the substitute, with -1 for
			// the keys not narrowed here.
			pdUniqueItemFlag.activateUniqueItemFlagForSubstitute(trans, workOrderID, -1, -1);
			
			pdNonUniqueItem.activateNonUniqueItemFlagForSubstitute(trans, workOrderID, -1, -1);
	}

}
