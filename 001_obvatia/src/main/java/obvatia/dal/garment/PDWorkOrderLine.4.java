package obvatia.dal.garment;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineModification;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDModification;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinitionLink;
import obvatia.dal.product.IPDSupplier;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Data access for work order lines: loading, creating and storing them, and the work order line
 * modification queries.
 */
@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine {

	private static final String ADD_MODIFICATION = "insert into WORKORDERLINEMODIFICATION( WORKORDERLINE_ID, MODIFICATION_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP) values ("
			+ getParams(5) + ") ";

	private IPDProduct pdProduct;
	private IPDSizeDefinitionLink pdSizeDefinitionLink;
	private IPDFinishingMethod pdFinishingMethod;
	private IPDReasonCode pdReasonCode;
	private IPDQualityGrade pdQualityGrade;
	private IPDModification pdModification;
	private IPDWorkOrderLineEmblem pdWorkOrderLineEmblem;
	private IPDEmployee pdEmployee;
	private IPDSupplier pdSupplier;
	private IPDWorkOrderLineReservation pdWorkOrderLineReservation;

	@Override
	public void load(Transaction trans, WorkOrderLine po) throws ServerArchipelException {//NOPMD

		final Connection conn;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = trans.getConnection();
			stmt = conn.prepareStatement(LOAD);

			final WorkOrderLine workorderline = po;

			stmt.setLong(1, workorderline.getID());

			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}

			// Column 1 of the LOAD row is the line's own ID, already known from the caller, so
			// reading starts at column 2. Every getter below consumes the next column in order, so
			// the select list and this sequence must change together.
			int index = 2;

			final long workOrderID = rs.getLong(index++);
			if (rs.wasNull()) {
				workorderline.setWorkOrder(null);
			} else {
				workorderline.setWorkOrder(new WorkOrder(workOrderID));
			}

			workorderline.setProduct(new Product(rs.getLong(index++)));
			pdProduct.loadInfo(trans, workorderline.getProduct());

			workorderline.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
			final SizeDefinitionLink sizeDefinitionLink = new SizeDefinitionLink(workorderline.getSizeDefinition().getID());

			pdSizeDefinitionLink.loadInfo(trans, sizeDefinitionLink);

			workorderline.getSizeDefinition().setCode(sizeDefinitionLink.getCode());
			workorderline.getSizeDefinition().setAllDescriptions(sizeDefinitionLink.getAllDescriptions());

			workorderline.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
			pdFinishingMethod.loadInfo(trans, workorderline.getFinishingMethod());

			workorderline.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
			pdQualityGrade.loadInfo(trans, workorderline.getRequestedGrade());

			final long reasonCodeID = rs.getLong(index++);
			if (rs.wasNull()) {
				workorderline.setReasonCode(null);
			} else {
				workorderline.setReasonCode(new ReasonCode(reasonCodeID));
			}
			// loadInfo is called even when the reason code was set to null just above, so it
			// receives a null object for lines without a reason code.
			pdReasonCode.loadInfo(trans, workorderline.getReasonCode());

			// All reads from here through column 31 depend on the exact column order of LOAD;
			// inserting a column anywhere shifts every later value into the wrong field without
			// any error.
			workorderline.setQuantityOrdered(rs.getInt(index++));
			workorderline.setCompletionDate(rs.getDate(index++));
			workorderline.setCodeUniquely("Y".equals(rs.getString(index++)));
			workorderline.setInstructions(rs.getString(index++));
			workorderline.setQuantityFilled(rs.getInt(index++));
			workorderline.setQuantityPendingOrder(rs.getInt(index++));
			workorderline.setQuantityCancelled(rs.getInt(index++));
			workorderline.setSystemUserID(rs.getLong(index++));
			workorderline.setTimestamp(rs.getTimestamp(index++));

			final long purchaseOrderLineID = rs.getLong(index++);
			if (rs.wasNull()) {
				workorderline.setPurchaseOrderLine(null);
			} else {
				workorderline.setPurchaseOrderLine(new PurchaseOrderLine(purchaseOrderLineID));
			}

			final long emblemTemplateID = rs.getLong(index++);
			if (rs.wasNull()) {
				workorderline.setEmblemTemplate(null);
			} else {
				workorderline.setEmblemTemplate(new EmblemTemplate(emblemTemplateID));
			}

			workorderline.setQuantityPicked(rs.getInt(index++));
			workorderline.setQuantitySubstitute(rs.getInt(index++));
			workorderline.setSalesPrice(rs.getDouble(index++));
			workorderline.setQuantityToBeCredited(rs.getInt(index++));
			workorderline.setQuantityReturned(rs.getInt(index++));
			workorderline.setSLADeliveryDate(rs.getDate(index++));
			workorderline.setExpectedDate(rs.getDate(index++));

			// These three calls run extra queries on the same transaction while this result set is
			// still open, and the remaining columns of the current row are read only after they
			// return.
			workorderline.setAllWorkOrderLineModification(loadAllModifications(trans, workorderline.getID()));
			workorderline.setAllEmblems(pdWorkOrderLineEmblem.loadAll(trans, workorderline.getID()));
			workorderline.setFromPLPC(isWorkOrderLineFromPLPC(trans, workorderline.getID()));

			// The wearer garment budget value is read as an int, so any fractional part stored in
			// that column is dropped.
			workorderline.setWearerGarmentBudgetValue(rs.getInt(index++));
			workorderline.setDiscount(rs.getDouble(index++));

			workorderline.setSalesItem("Y".equals(rs.getString(index++)));
			workorderline.setStartService("Y".equals(rs.getString(index++)));
			workorderline.setToBeMounted("Y".equals(rs.getString(index++)));
			workorderline.setQtyFirstDelivery(rs.getInt(index++));
			workorderline.setQtyMounted(rs.getInt(index++));

			// A null rental adjustment, sales employee, old wearer inventory or phase-in inventory
			// simply leaves the field untouched instead of setting it to null, so a reused object
			// keeps its previous value.
			long rentID = rs.getLong(index++);

			if (!rs.wasNull()) {
				workorderline.setRentalQuantityAdjustment(new RentalQuantityAdjustment(rentID));
			}

			long emplID = rs.getLong(index++);

			if (!rs.wasNull()) {
				workorderline.setSalesEmployee1(new Employee(emplID));
				pdEmployee.loadInfo(trans, workorderline.getSalesEmployee1());
			}

			emplID = rs.getLong(index++);

			if (!rs.wasNull()) {
				workorderline.setSalesEmployee2(new Employee(emplID));
				pdEmployee.loadInfo(trans, workorderline.getSalesEmployee2());
			}

			workorderline.setReplaceOption(rs.getInt(index++));

			long oldWearerInventoryID = rs.getLong(index++);

			if (!rs.wasNull()) {
				workorderline.setOldWearerInventory(new WearerInventory(oldWearerInventoryID));
			}

			workorderline.setAvailability(rs.getInt(index++));
			workorderline.setSalesPriceOrigin(rs.getInt(index++));
			workorderline.setManualPriceChange(rs.getInt(index++));
			workorderline.setQuantityPhaseIn(rs.getInt(index++));

			long idPhaseInWearerInventory = rs.getLong(index++);

			if (!rs.wasNull()) {
				workorderline.setPhaseInWearerInventory(new WearerInventory(idPhaseInWearerInventory));
			}

			workorderline.setExecutedBy(rs.getInt(index++));
			
			// The supplier ID is read as an int although other IDs are read as longs; the supplier
			// details are loaded before the supplier is attached.
			int supplierID = rs.getInt(index++);
			if(!rs.wasNull()){
				final Supplier supplier = new Supplier(supplierID);
				pdSupplier.loadInfo(trans, supplier);
				workorderline.setDefaultSupplier(supplier);
			}
			workorderline.setInitialIssued(rs.getInt(index++));
			workorderline.setPrewash(rs.getInt(index++));
			workorderline.setInternalShippingDate(rs.getDate(index++));
			workorderline.setReplenishmentSequenceNumber(rs.getInt(index++));
			
			/* Do not move this line: the order of the index is important */
			workorderline.setPolSequenceNumber(rs.getInt(index++));
			
			// A null start rent date leaves the field as it was rather than clearing it.
			final Date startRentDate = rs.getDate(index++);
			if(!rs.wasNull()){
				workorderline.setStartRentDate(startRentDate);
			}
			
			// The reserved quantity is not a column of this row; it is summed through the
			// reservation data access for this line ID.
			workorderline.setQtyReserved(pdWorkOrderLineReservation.getQuantityReservedPerWOL(trans, workorderline.getID()));
				
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	/**
	 * Shared body of create and store. The caller's statement must bind parameters in exactly this
	 * order: the new ID first only when creating, then the parent ID and all fields, and the
	 * line's own ID last only when storing, for the WHERE clause.
	 */
	@Override
	public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation)
			throws SQLException {

		final WorkOrderLine workorderline;
		long id = 0;
		int index = 1;

		workorderline = (WorkOrderLine) po;

		if (createOperation) {
			try {
				// The new ID is taken from the table's ID source before the insert and written
				// back into the object, so the caller sees it even if the insert later fails.
				id = getTableNextID(stmt.getConnection(), "WORKORDERLINE");

			} catch (Exception ex) {
				// The original cause is dropped here; only a localized message is carried in the
				// new SQLException.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}

			stmt.setLong(index++, id);
			po.setID(id);
		}

		stmt.setLong(index++, parentID);
		// Product, size definition, finishing method and requested grade are required; a null one
		// raises a NullPointerException here.
		stmt.setLong(index++, workorderline.getProduct().getID());
		stmt.setLong(index++, workorderline.getSizeDefinition().getID());
		stmt.setLong(index++, workorderline.getFinishingMethod().getID());
		stmt.setLong(index++, workorderline.getRequestedGrade().getID());

		if (workorderline.getReasonCode() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, workorderline.getReasonCode().getID());
		}

		stmt.setInt(index++, workorderline.getQuantityOrdered());
		stmt.setDate(index++, workorderline.getCompletionDate());

		stmt.setString(index++, workorderline.isCodeUniquely() ? "Y" : "N");
		stmt.setString(index++, workorderline.getInstructions());

		stmt.setInt(index++, workorderline.getQuantityFilled());
		stmt.setInt(index++, workorderline.getQuantityPendingOrder());
		stmt.setInt(index++, workorderline.getQuantityCancelled());
		stmt.setLong(index++, sysUserID);
		// The stored timestamp is always the current server time, never the value held on the
		// object.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));


		if (workorderline.getPurchaseOrderLine() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, workorderline.getPurchaseOrderLine().getID());
		}

		if (workorderline.getEmblemTemplate() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, workorderline.getEmblemTemplate().getID());
		}

		stmt.setInt(index++, workorderline.getQuantityPicked());
		// The parameter order here differs from the load column order: the expected date is bound
		// right after the quantity picked. The statement's parameter list, not LOAD, defines this
		// order.
		stmt.setDate(index++, workorderline.getExpectedDate());

		stmt.setInt(index++, workorderline.getQuantitySubstitute());

		stmt.setDouble(index++, workorderline.getSalesPrice());
		stmt.setInt(index++, workorderline.getQuantityToBeCredited());
		stmt.setInt(index++, workorderline.getQuantityReturned());
		stmt.setDate(index++, workorderline.getSLADeliveryDate());

		stmt.setInt(index++, workorderline.getWearerGarmentBudgetValue());
		stmt.setDouble(index++, workorderline.getDiscount());

		stmt.setString(index++, workorderline.isSalesItem() ? "Y" : "N");
		stmt.setString(index++, workorderline.isStartService() ? "Y" : "N");
		stmt.setString(index++, workorderline.isToBeMounted() ? "Y" : "N");
		stmt.setInt(index++, workorderline.getQtyFirstDelivery());
		stmt.setInt(index++, workorderline.getQtyMounted());

		if (workorderline.getRentalQuantityAdjustment() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, workorderline.getRentalQuantityAdjustment().getID());
		}

		if (workorderline.getSalesEmployee1() != null) {
			stmt.setLong(index++, workorderline.getSalesEmployee1().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		if (workorderline.getSalesEmployee2() != null) {
			stmt.setLong(index++, workorderline.getSalesEmployee2().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		stmt.setLong(index++, workorderline.getReplaceOption());

		if (workorderline.getOldWearerInventory() != null) {
			stmt.setLong(index++, workorderline.getOldWearerInventory().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		stmt.setInt(index++, workorderline.getAvailability());
		stmt.setInt(index++, workorderline.getSalesPriceOrigin());
		stmt.setInt(index++, workorderline.getManualPriceChange());
		stmt.setInt(index++, workorderline.getQuantityPhaseIn());

		if (workorderline.getPhaseInWearerInventory() != null) {
			stmt.setLong(index++, workorderline.getPhaseInWearerInventory().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		stmt.setInt(index++, workorderline.getExecutedBy());
		
		if (workorderline.getDefaultSupplier() != null){
            stmt.setLong(index++, workorderline.getDefaultSupplier().getID());
		} else {
            stmt.setNull(index++, Types.NUMERIC);
		}
		
		stmt.setInt(index++, workorderline.getInitialIssued());
		stmt.setInt(index++, workorderline.getPrewash());
		stmt.setDate(index++, workorderline.getInternalShippingDate());
		// Zero or negative replenishment and POL sequence numbers are stored as NULL, so a line
		// with no sequence is saved as 0 but loaded back as 0 from NULL via getInt.
		if(workorderline.getReplenishmentSequenceNumber() > 0) {
			stmt.setInt(index++, workorderline.getReplenishmentSequenceNumber());
		} else {
            stmt.setNull(index++, Types.NUMERIC);
		}
		
		/* Do not move this line: the order of the index is important */
		if(workorderline.getPolSequenceNumber() > 0) {
			stmt.setInt(index++, workorderline.getPolSequenceNumber());		
		}else {
            stmt.setNull(index++, Types.NUMERIC);
		}

		stmt.setDate(index++, workorderline.getStartRentDate());

		// When storing, the last parameter is the ID of the row to update.
		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}

		int rows = stmt.executeUpdate();

		// An update that matches no row is reported as missing data; an insert is not checked this
		// way.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}

		// Returns 0 when storing; only a create returns the new ID.
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, long parentID, WorkOrderLine po, long sysUserID) throws SQLException {

		return createOrStore(stmt, parentID, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, long parentID, WorkOrderLine po, long sysUserID) throws SQLException {

		createOrStore(stmt, parentID, po, sysUserID, false);
	}

	public long getParentID(PersistentObject po) {

		final WorkOrderLine workorderline = (WorkOrderLine) po;

		// Lines without a work order cause a NullPointerException here.
		return workorderline.getWorkOrder().getID();
	}

	public String getErrorMessage(PersistentObject po) {

		final WorkOrderLine workorderline = (WorkOrderLine) po;

		return workorderline.toString();
	}

	// affects: Returns all WorkOrderLineModification objects for the specified WOL
	@Override
	public ArrayList loadAllModifications(Transaction trans, long workOrderLineID) throws ServerArchipelException {

		final Connection con = trans.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;

		try {
			// This is an inner join, so a line modification whose modification row no longer
			// exists is left out of the list. No ORDER BY is used, so the list order is whatever
			// the database returns.
			stmtLoadAll = con
					.prepareStatement("select W.WORKORDERLINE_ID, W.MODIFICATION_ID, W.SEQUENCENUMBER, W.SYSTEMUSER_ID, W.TIMESTAMP, M.EXECUTEDBY, M.CODE"
							+ " from WORKORDERLINEMODIFICATION W, MODIFICATION M"
							+ " where W.WORKORDERLINE_ID = ? AND W.MODIFICATION_ID = M.MODIFICATION_ID");
			stmtLoadAll.setLong(1, workOrderLineID);

			rs = stmtLoadAll.executeQuery();

			final ArrayList all = new ArrayList();

			while (rs.next()) {

				// Column 2 is the modification ID; column 1 is only the line ID that was passed
				// in.
				final WorkOrderLineModification pmg = new WorkOrderLineModification(rs.getLong(2));
				pdModification.loadInfo(trans, pmg);

				// The sequence number is read as a short, matching the short used when creating
				// and updating.
				pmg.setSequenceNumber(rs.getShort(3));
				pmg.setSystemUserID(rs.getLong(4));
				pmg.setTimestamp(rs.getTimestamp(5));
				pmg.setExecutedBy(rs.getInt(6));
				pmg.setCode(rs.getString(7));

				all.add(pmg);
			}

			return all;
		} catch (Exception sqle) {
			ExceptionHandlerServer.handle(sqle);
			// On any failure the error is passed to the handler and null is returned if the
			// handler does not throw, so callers must allow for a null list.
			return null;
		} finally {
			try {
				DbUtils.close(rs);

				if (stmtLoadAll != null) {
					stmtLoadAll.close();
				}
			} catch (SQLException sqle) {
				ExceptionHandlerServer.handleWithLogOnly(sqle, "");
			}
		}
	}

	// affects: Creates a new WorkOrderLineModification object into the database
	@Override
	public void createWorkOrderLineModification(Transaction trans, long workOrderLineId, short sequenceNumber, long modificationId)
			throws ServerArchipelException {

		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try {
			final String sqlStatement = ADD_MODIFICATION;

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			stmt.setLong(idx++, workOrderLineId);
			stmt.setLong(idx++, modificationId);
			stmt.setShort(idx++, sequenceNumber);
			stmt.setLong(idx++, trans.getSysUserID());
			// The timestamp is the current server time and the user is taken from the transaction,
			// not from any argument.
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));

			stmt.execute();

		} catch (Exception sqle) {
			// Failures, including a duplicate line and sequence pair, are passed to the handler,
			// and nothing signals success to the caller.
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}

	// affects: Updates the WorkOrderLineModification object into the database
	@Override
	public void updateWorkOrderLineModification(Transaction trans, long workOrderLineId, short sequenceNumber, long modificationId)
			throws ServerArchipelException {

		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try {
			// A row is identified by line ID plus sequence number; only the modification, user and
			// timestamp change.
			final String sqlStatement = "UPDATE workorderlinemodification wolm \n"
										+"SET wolm.modification_id = ?, "
											 +"wolm.systemuser_id = ?, " 
											 +"wolm.timestamp = ?\n"
										+"WHERE wolm.workorderline_id = ? AND wolm.sequencenumber = ? ";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			stmt.setLong(idx++, modificationId);
			stmt.setLong(idx++, trans.getSysUserID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));

			stmt.setLong(idx++, workOrderLineId);
			stmt.setShort(idx++, sequenceNumber);

			// The number of updated rows is ignored, so updating a pair that does not exist does
			// nothing without reporting it.
			stmt.executeUpdate();

		} catch (Exception sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}

	// affects: Retrieves a WorkOrderLineModification object from the database using the work order line id and the sequence number
	@Override
	public WorkOrderLineModification getUniqueWorkOrderLineModification(Transaction trans, long workOrderLineId, short sequenceNumber)
			throws ServerArchipelException {

		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WorkOrderLineModification workOrderLineModification = null;

		try {
			final String sqlStatement = "SELECT wolm.modification_id, wolm.systemuser_id, wolm.timestamp \n"
										+"FROM Workorderlinemodification wolm \n"
										+"WHERE wolm.workorderline_id = ? \n"
										+"      AND wolm.sequencenumber = ? \n";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			stmt.setLong(idx++, workOrderLineId);
			stmt.setShort(idx++, sequenceNumber);

			rs = stmt.executeQuery();

			// Only the first matching row is used; when none matches, null is returned.
			if (rs.next()) {
				idx = 1;

				workOrderLineModification = new WorkOrderLineModification(rs.getLong(idx++));
				workOrderLineModification.setSequenceNumber(sequenceNumber);
				workOrderLineModification.setSystemUserID(rs.getLong(idx++));
				workOrderLineModification.setTimestamp(rs.getTimestamp(idx++));
				// The object is flagged 'X' so it is treated as already stored in the database.
				workOrderLineModification.setDbFlag('X');
			}
		} catch (Exception sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return workOrderLineModification;
	}

}
