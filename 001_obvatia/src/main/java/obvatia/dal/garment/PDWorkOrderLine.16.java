package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine {

	private IPDFinishingMethod pdFinishingMethod;
	
	@Override
	public ArrayList<Long> getOtstandingWorkOrderLineIDs(final Transaction trans, final long wearerEmploymentId, final long productId, final long sizeDefinitionId) throws ServerArchipelException {
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> al = null;
		try{
			// A line is outstanding while ordered exceeds filled plus cancelled, and only work
			// orders whose status has one of the five codes bound below are included.
			String sqlStatement = 	"SELECT wol.workorderline_id \n" + 
									"FROM workorderline wol, workorder w, status s \n" + 
									"WHERE wol.workorder_id = w.workorder_id \n" + 
									"      AND w.weareremployment_link_id = ? \n" +
									"      AND w.status_id = s.status_id \n" + 
									"      AND s.statustype = ? \n" + 
									"      AND s.code IN (?, ?, ?, ?, ?) \n" + 
									"      AND wol.product_link_id = ? \n" + 
									"      AND wol.sizedefinition_link_id = ? \n" + 
									"      AND wol.quantityordered > wol.quantityfilled + wol.quantitycancelled \n" 
									;
			
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, wearerEmploymentId);
			stmt.setString(idx++, "WO");
			stmt.setString(idx++, "05");
			stmt.setString(idx++, "10");
			stmt.setString(idx++, "15");
			stmt.setString(idx++, "20");
			stmt.setString(idx++, "25");
			stmt.setLong(idx++, productId);
			stmt.setLong(idx++, sizeDefinitionId);
			
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint; the list grows as rows arrive. The list
			// stays null if the query fails before this point.
			al = new ArrayList<Long>(rs.getFetchSize());
			while (rs.next()) {
				al.add(rs.getLong(1));
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	@Override
	public WorkOrderLine createOrUpdateWOLForPushOrder(final Transaction trans, final WorkOrder wo, final int nrIssuedItems, final long productID, final long sizeID, long finMethID, final long gradeID, final boolean codeUniquely, final long rentalQtyAdjustmentId) throws ServerArchipelException{		
		final Connection con = trans.getConnection();
		WorkOrderLine wol = null;
		int linesUpdated = 0;
		PreparedStatement  stmt = null;
		try{
			// Try to add the issued quantity to an existing line with the same unique key first; a
			// new line is created only when no row matches. The issued items are counted as both
			// ordered and filled, so the line stays fully filled. Example: ordered 4 and filled 4,
			// plus 2 issued, gives ordered 6 and filled 6.
			String sqlStatement = " UPDATE WORKORDERLINE WOL SET WOL.QUANTITYORDERED = WOL.QUANTITYORDERED + ?, "
										+ "\t\t\t\t\t\t\t\t\t\t\t        WOL.QUANTITYFILLED = WOL.QUANTITYFILLED + ?, "
										+ "\t\t\t\t\t\t\t\t\t\t\t        WOL.SYSTEMUSER_ID = ?, "
										+ "\t\t\t\t\t\t\t\t\t\t\t        WOL.TIMESTAMP = ? "
										+ "\t\t\t\t\t\t\t\t\t\t\t    WHERE WOL.WORKORDER_ID = ?  "
										+ "\t\t\t\t\t\t\t\t\t\t\t        AND WOL.PRODUCT_LINK_ID = ?   "
										+ "\t\t\t\t\t\t\t\t\t\t\t        AND WOL.SIZEDEFINITION_LINK_ID = ?   "
										+ "\t\t\t\t\t\t\t\t\t\t\t        AND WOL.REQUESTEDGRADE_ID = ?   "
										+ "\t\t\t\t\t\t\t\t\t\t\t        AND  WOL.REASONCODE_ID = ?  "
										+ "                            \tAND WOL.CODEUNIQUELY = ?   "
										+ (rentalQtyAdjustmentId > 0 ? "\tAND WOL.RENTALQTYADJUSTMENT_ID = ?   " : " ")
									;

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setInt(idx++, nrIssuedItems);
			stmt.setInt(idx++, nrIssuedItems);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, wo.getID());
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeID);
			stmt.setLong(idx++, gradeID);
			stmt.setLong(idx++, wo.getReasonCode().getID());
			// The key compares the caller's codeUniquely flag, but a newly created line is always
			// stored with codeUniquely true.
			stmt.setString(idx++, codeUniquely ? "Y" : "N");
			if(rentalQtyAdjustmentId > 0) {
				stmt.setLong(idx++, rentalQtyAdjustmentId);
			}
			
			linesUpdated = stmt.executeUpdate();
			// No existing line matched, so build a new line. It starts fully filled and its
			// completion date is the max date, so it never shows as outstanding.
			if(linesUpdated < 1){
				wol = new WorkOrderLine (-1);
				wol.setWorkOrder(wo);
				wol.setProduct(new Product(productID));
				wol.setSizeDefinition(new SizeDefinition(sizeID));
				// if finMethID == -1 take the finishing method with the lowest ID
				finMethID = finMethID == -1 ? pdFinishingMethod.getFinishingMethodMinID(trans) : finMethID;
				wol.setFinishingMethod(new FinishingMethod (finMethID));
				wol.setRequestedGrade(new QualityGrade(gradeID));
				wol.setReasonCode(wo.getReasonCode());
				wol.setCodeUniquely(true);
				wol.setQuantityOrdered(nrIssuedItems);
				wol.setQuantityFilled(nrIssuedItems);
				wol.setCompletionDate(ABSUtil.getABSMaxDate()); //when automatically created set completion date to the max date
				
				if(rentalQtyAdjustmentId > 0) {
					wol.setRentalQuantityAdjustment(new RentalQuantityAdjustment(rentalQtyAdjustmentId));	
				}
				
				wol.setExpectedDate(wo.getExpectedCompleteDate());
				try{
					create(trans, wol);
				}catch(ServerArchipelException sae){
					ExceptionHandlerServer.handle(sae);
				}
			}else{
				// Reload the updated line with the same key so the caller gets the stored
				// quantities; with several matching rows only the first is returned.
				wol = getWorkOrderLineByUniqueIndex(trans, wo.getID(), productID, sizeID, gradeID, wo.getReasonCode().getID(), codeUniquely, rentalQtyAdjustmentId);
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			try{if(stmt != null) stmt.close();}catch(Exception e){ExceptionHandlerServer.handle(e);}		
		}
		return wol;
	}
	
	public WorkOrderLine getWorkOrderLineByUniqueIndex(final Transaction trans, final long workOrderID, final long productID, final long sizeID, final long gradeID, final long reasonCodeID, final boolean codeUniquely, final long rentalQtyAdjustmentId) throws ServerArchipelException {
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			String sqlStatement = " SELECT WOL.WORKORDERLINE_ID " 
					+ " FROM WORKORDERLINE WOL "
					+ "     WHERE WOL.WORKORDER_ID = ? "
					+ "      AND WOL.PRODUCT_LINK_ID = ?  "
					+ "       AND WOL.SIZEDEFINITION_LINK_ID = ?  "
					+ "       AND WOL.REQUESTEDGRADE_ID = ?  "
					+ "       AND  WOL.REASONCODE_ID = ? "
					+ "     AND WOL.CODEUNIQUELY = ?   "
					+ (rentalQtyAdjustmentId > 0 ? " AND WOL.RENTALQTYADJUSTMENT_ID = ?   " : " ")
					;
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, workOrderID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeID);
			stmt.setLong(idx++, gradeID);
			stmt.setLong(idx++, reasonCodeID);
			stmt.setString(idx++, codeUniquely ? "Y" : "N");
			if (rentalQtyAdjustmentId > 0)
				stmt.setLong(idx++, rentalQtyAdjustmentId);

			rs = stmt.executeQuery();
			// Only the first matching row is loaded; null is returned when nothing matches or when
			// the query fails.
			if (rs.next()) {
				WorkOrderLine line = new WorkOrderLine(rs.getLong(1));
				load(trans, line);
				return line;
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return null;
	}	

	@Override
	public ArrayList<WorkOrderLine> getLinesForPushNU(final Transaction trans, final long parentID, final long sthID)throws ServerArchipelException {
		final Connection con = trans.getConnection();
		int index =  1;
		int idx = 0;
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<WorkOrderLine> al = new ArrayList<WorkOrderLine>();	
		try{
			String sqlStatement = getSelectAllForIssuePush(sthID);
			stmtLoadAll = con.prepareStatement(sqlStatement);
			stmtLoadAll.setLong(index++, getSession().getCurrentLanguage().getID());
			stmtLoadAll.setLong(index++, getSession().getCurrentLanguage().getID());
			stmtLoadAll.setLong(index++, getSession().getCurrentLanguage().getID());
			stmtLoadAll.setLong(index++, getSession().getCurrentLanguage().getID());
			stmtLoadAll.setLong(index++, getSession().getCurrentLanguage().getID());
			// The issue push SQL carries an extra parameter only when a real sthID is given, so
			// this binding must stay in step with getSelectAllForIssuePush; the five language
			// bindings always come first and the parent id always last.
			if(sthID > -1L){
				stmtLoadAll.setLong(index++, sthID);
			}
			stmtLoadAll.setLong(index++, parentID);
			rs = stmtLoadAll.executeQuery();
			while (rs.next()) {
				// Columns are read strictly by position, so any change to the select list in
				// getSelectAllForIssuePush must keep this order exactly.
				idx = 1;
				long id = rs.getLong(idx++);
				WorkOrderLine workorderline = new WorkOrderLine(id);
				long id2 = rs.getLong(idx++);
				if (rs.wasNull()) {
					workorderline.setWorkOrder(null);
				} else {
					workorderline.setWorkOrder(new WorkOrder(id2));
				}
				workorderline.setProduct(new Product(rs.getLong(idx++)));
				workorderline.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				long id5 = rs.getLong(idx++);
				if (rs.wasNull()) {
					workorderline.setFinishingMethod(null);
				} else {
					workorderline.setFinishingMethod(new FinishingMethod(id5));
				}
				workorderline.setRequestedGrade(new QualityGrade(rs.getLong(idx++)));
				long id7 = rs.getLong(idx++);
				if (rs.wasNull()) {
					workorderline.setReasonCode(null);
				} else {
					workorderline.setReasonCode(new ReasonCode(id7));
				}
				workorderline.setQuantityOrdered(rs.getInt(idx++));
				workorderline.setCompletionDate(rs.getDate(idx++));
				// Only the exact string "Y" counts as coded uniquely; NULL or any other value
				// reads as false.
				workorderline.setCodeUniquely("Y".equals(rs.getString(idx++)) ? true : false);
				workorderline.setInstructions(rs.getString(idx++));
				workorderline.setQuantityFilled(rs.getInt(idx++));
				workorderline.setQuantityPendingOrder(rs.getInt(idx++));
				workorderline.setQuantityCancelled(rs.getInt(idx++));
				workorderline.setSystemUserID(rs.getLong(idx++));
				workorderline.setTimestamp(rs.getTimestamp(idx++));
				// description text
				workorderline.getProduct().setCode(rs.getString(idx++));
				workorderline.getProduct().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(idx++)));
				workorderline.getSizeDefinition().setCode(rs.getString(idx++));
				workorderline.getSizeDefinition().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(idx++)));
				// Finishing method and reason code were set to null above when their ids were
				// NULL, so these calls throw for such rows; the query must return non-null ids for
				// them.
				workorderline.getFinishingMethod().setCode(rs.getString(idx++));
				workorderline.getFinishingMethod().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(idx++)));
				workorderline.getRequestedGrade().setCode(rs.getString(idx++));
				workorderline.getRequestedGrade().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(idx++)));
				workorderline.getReasonCode().setCode(rs.getString(idx++));
				workorderline.getReasonCode().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(idx++)));
				workorderline.getRequestedGrade().setPriority(rs.getInt(idx++));
				workorderline.getReasonCode().setInventoryTrigger(rs.getInt(idx++));

				workorderline.getProduct().setRecordPassiveStock(rs.getString(idx++).equals("Y"));
				workorderline.getProduct().setTypeOfMerchandise(rs.getInt(idx++));
				String stockCategoryDefect = rs.getString(idx++);
				String prodCategoryDefect = rs.getString(idx++);
				// Grade category defects are used only when both the stock flag and the product
				// flag are "Y"; either string being NULL throws here and ends the whole load.
				workorderline.getProduct().setUseGradeCategoryDefect(stockCategoryDefect.equals("Y") && prodCategoryDefect.equals("Y"));
				int received = rs.getInt(idx++);
				// A NULL received count is stored as -999 instead of 0, so callers can tell "no
				// stock transfer data" apart from zero received; the same sentinel is used for the
				// to-receive count in the returned quantity below.
				workorderline.setQuantityPendingOrder(rs.wasNull() ? -999 : received);
				int toReceive = rs.getInt(idx++);
				workorderline.setQuantityReturned(rs.wasNull() ? -999 : toReceive);
				// stock transfer line id
				long stockTransferLineID = rs.getLong(idx++);
				// if null, set as newly created
				workorderline.setPurchaseOrderLine(rs.wasNull() ? new PurchaseOrderLine(-1L) : new PurchaseOrderLine(stockTransferLineID));
				// A zero in this column marks the purchase order line as a unique item; any other
				// value means it is not.
				workorderline.getPurchaseOrderLine().setUniqueitem((rs.getInt(idx++))==0 ? true : false);

				workorderline.getPurchaseOrderLine().setQualityGrade(new QualityGrade(rs.getLong(idx++)));
				workorderline.getPurchaseOrderLine().getQualityGrade().setCode(rs.getString(idx++));
				// customer
				workorderline.getWorkOrder().setCustomer(new Customer(rs.getLong(idx++)));
				long debtorID = rs.getLong(idx++);
				workorderline.getWorkOrder().getCustomer().setDebtor(new Debtor(rs.wasNull() ? -1L : debtorID));
				long masterAccountID = rs.getLong(idx++);
				workorderline.getWorkOrder().getCustomer().setMasterAccount(new MasterAccount(rs.wasNull() ? -1L : masterAccountID));
				long commonCustID = rs.getLong(idx++);
				workorderline.getWorkOrder().getCustomer().setCommonCustomer(new Customer(rs.wasNull() ? -1L : commonCustID));
				long otherCustID = rs.getLong(idx++);
				workorderline.getWorkOrder().getCustomer().setOtherCustomer(new Customer(rs.wasNull() ? -1L : otherCustID));
				al.add(workorderline);
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			try{DbUtils.close(rs); if(stmtLoadAll != null) stmtLoadAll.close();}catch(Exception e){ExceptionHandlerServer.handle(e);}
		}
		return al;
	}
	
	private int getNoWOLines(final Transaction trans, final long workOrderID ) throws ServerArchipelException {
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int noLines = 0;
		try{
			String sqlStatement = "select COUNT(A.WORKORDERLINE_ID)  from WORKORDERLINE A " 
					+ " where A.WORKORDER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, workOrderID); 
			rs = stmt.executeQuery();
			// COUNT always returns exactly one row, so next() is called without checking its
			// result.
			rs.next();
			noLines = rs.getInt(1);
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return noLines;
	}
	
	private WorkOrder getWorkOrderMinInfo(final Transaction trans, final long workOrderID) throws ServerArchipelException {
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WorkOrder wo = new WorkOrder(workOrderID);
		try{
			String sqlStatement = "SELECT A.CUSTOMER_LINK_ID, A.BUSINESSUNIT_ID FROM WORKORDER A WHERE A.WORKORDER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, workOrderID); 
			rs = stmt.executeQuery();
			if(rs.next()){
				wo.setCustomer(new Customer(rs.getLong(1)));
				wo.setBusinessUnit(new BusinessUnit(rs.getLong(2)));
			}else{
				// Returns null when the work order does not exist, so callers must check before
				// using it.
				wo = null;
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return wo;
	}
	
	private void updateWorkOrderInternalBU(final Transaction trans, final long workOrderID, final long internalBUID) throws ServerArchipelException {
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try{
			String sqlStatement = 	" UPDATE WORKORDER WO SET WO.INTERNALPROCESSINGBU_ID = ? "
									+ " WHERE WO.WORKORDER_ID = ? " ;
			
			stmt = con.prepareStatement (sqlStatement); 
			stmt.setLong(1, internalBUID);
			stmt.setLong(2, workOrderID);
			stmt.execute();
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			try{DbUtils.close(stmt);}catch(Exception e){ExceptionHandlerServer.handle(e);}
		}
	}
	
	private void updateWorkOrderInvoiceBU(final Transaction trans, final long workOrderID, final long invoiceBUID) throws ServerArchipelException {
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try{
			String sqlStatement = 	" UPDATE WORKORDER WO SET WO.INVOICEBUSINESSUNIT_ID  = ? "
									+ " WHERE WO.WORKORDER_ID = ? " ;
			
			stmt = con.prepareStatement (sqlStatement); 
			stmt.setLong(1, invoiceBUID);
			stmt.setLong(2, workOrderID);
			stmt.execute();
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * A failure while checking the module is treated as the module being absent.
	 */
	public boolean hasInternalCalc()  {		
		boolean hasInternalCalc = false;
		try {
			hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");
		} catch(Exception e) {
			hasInternalCalc = false;
		}
		return hasInternalCalc;
	}
		
	/**
	 * A failure while checking the module is treated as the module being absent.
	 */
	public boolean hasTrade() {
		boolean hasTrade = false;
		try {
			hasTrade = AppServer.getInstance().hasModule("TRADE");
		} catch(Exception e) {
			hasTrade = false;
		}
		return hasTrade;
	}
	
	@Override
	public void updateReasonCode(final Transaction trans, WorkOrderLine wol) throws ServerArchipelException {
		final Connection con = trans.getConnection();
		PreparedStatement  stmt = null;
		try{
			String sqlStatement = "" +
					" UPDATE WORKORDERLINE SET " +
					" REASONCODE_ID = ?, " +
					" WORKORDERLINE.TIMESTAMP = ?, " +
					" WORKORDERLINE.SYSTEMUSER_ID = ? " +
					" WHERE WORKORDERLINE.WORKORDERLINE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wol.getReasonCode().getID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, getSession().getSysUserProfile().getID());
			stmt.setLong(4, wol.getID());
			stmt.execute();  
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);
		}
	}

}
