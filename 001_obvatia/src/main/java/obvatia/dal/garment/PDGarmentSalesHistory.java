/*
 * Maps GarmentSalesHistory objects to GARMENTSALESHISTORY rows and runs the queries that tie those
 * sales to work orders, packing notes and invoices. create and store bind the same thirty data
 * columns in the same order; create puts the key first, store puts it last for the where clause.
 * loadInfo reads the row back into plain reference objects that hold only a key. The list queries
 * go through loadRows, which collects keys first and then loads each row separately. The update
 * methods attach packing note lines or invoice headers only to sales that do not have one yet.
 */
package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.Customer;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.customer.Currency;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;
import java.util.ArrayList;
import java.util.Iterator;
import java.sql.Date;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.WorkOrder;

/**
 * Persistence of garment sales history (table GARMENTSALESHISTORY).
 */
@Repository
public final class PDGarmentSalesHistory extends PersistenceDelegate<GarmentSalesHistory> implements IPDGarmentSalesHistory {

	public PDGarmentSalesHistory() {
		// Thirty-one placeholders: the key followed by thirty data columns. create binds them in
		// exactly this column order.
		CREATE = "insert into GARMENTSALESHISTORY (GARMENTSALESHISTORY_ID, AMOUNT, DISCOUNTPERCENTAGE, DISTRIBUTIONPOINT_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID, PRODUCT_ID, QUANTITY, SALESPRICE, SALESDATE, SIZEDEFINITION_ID, STATUS, WEAREREMPLOYMENT_ID, WORKORDERLINE_ID, WORKORDERLINEEMBLEM_ID, CURRENCY_ID, CUSTOMER_ID, CUSTOMERRELATED, DAY, DEPARTMENT_ID, INVOICEHEADER_ID, PRIMARYID, QUALITYGRADE_ID, REASONCODE_ID, RESVALPERCENTAGE, STOCKROOM_ID, UNIQUEITEM_ID, WEEK, YEAR, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update GARMENTSALESHISTORY set AMOUNT = ?, DISCOUNTPERCENTAGE = ?, DISTRIBUTIONPOINT_ID = ?, INVOICEBUSINESSUNIT_ID = ?, PROCESSBUSINESSUNIT_ID = ?, PRODUCT_ID = ?, QUANTITY = ?, SALESPRICE = ?, SALESDATE = ?, SIZEDEFINITION_ID = ?, STATUS = ?, WEAREREMPLOYMENT_ID = ?, WORKORDERLINE_ID = ?, WORKORDERLINEEMBLEM_ID = ?, CURRENCY_ID = ?, CUSTOMER_ID = ?, CUSTOMERRELATED = ?, DAY = ?, DEPARTMENT_ID = ?, INVOICEHEADER_ID = ?, PRIMARYID = ?, QUALITYGRADE_ID = ?, REASONCODE_ID = ?, RESVALPERCENTAGE = ?, STOCKROOM_ID = ?, UNIQUEITEM_ID = ?, WEEK = ?, YEAR = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GARMENTSALESHISTORY_ID = ?";
		LOAD = "select GARMENTSALESHISTORY_ID, AMOUNT, DISCOUNTPERCENTAGE, DISTRIBUTIONPOINT_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID, PRODUCT_ID, QUANTITY, SALESPRICE, SALESDATE, SIZEDEFINITION_ID, STATUS, WEAREREMPLOYMENT_ID, WORKORDERLINE_ID, WORKORDERLINEEMBLEM_ID, CURRENCY_ID, CUSTOMER_ID, CUSTOMERRELATED, DAY, DEPARTMENT_ID, INVOICEHEADER_ID, PRIMARYID, QUALITYGRADE_ID, REASONCODE_ID, RESVALPERCENTAGE, STOCKROOM_ID, UNIQUEITEM_ID, WEEK, YEAR, SYSTEMUSER_ID, TIMESTAMP from GARMENTSALESHISTORY where GARMENTSALESHISTORY_ID = ?";
		REMOVE = "delete from GARMENTSALESHISTORY where GARMENTSALESHISTORY_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, GarmentSalesHistory obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "GARMENTSALESHISTORY");
		// col advances once per column, so the order of the bind calls below must match the column
		// list in CREATE.
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setDouble(col++, obj.getAmount());
		stmt.setDouble(col++, obj.getDiscountPercentage());
		// Each reference follows the same rule: a null reference is bound as SQL NULL of type
		// NUMERIC, otherwise its key is bound.
		if (obj.getDistributionPoint() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDistributionPoint().getID());
		}
		if (obj.getInvoiceBusinessUnit() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getInvoiceBusinessUnit().getID());
		}
		if (obj.getProcessBusinessUnit() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProcessBusinessUnit().getID());
		}
		if (obj.getProduct() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProduct().getID());
		}
		stmt.setInt(col++, obj.getQuantity());
		stmt.setDouble(col++, obj.getSalesPrice());
		stmt.setTimestamp(col++, obj.getSalesdate());
		if (obj.getSizeDefinition() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getSizeDefinition().getID());
		}
		stmt.setInt(col++, obj.getStatus());
		if (obj.getWearerEmployment() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWearerEmployment().getID());
		}
		if (obj.getWorkOrderLine() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWorkOrderLine().getID());
		}
		if (obj.getWorkOrderLineEmblem() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWorkOrderLineEmblem().getID());
		}
		if (obj.getCurrency() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCurrency().getID());
		}
		if (obj.getCustomer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomer().getID());
		}
		// The flag is stored as "Y" or "N"; loadInfo treats only "Y" as true.
		stmt.setString(col++, obj.isCustomerRelated() ? "Y" : "N");
		stmt.setInt(col++, obj.getDay());
		if (obj.getDepartment() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDepartment().getID());
		}
		if (obj.getInvoiceHeader() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getInvoiceHeader().getID());
		}
		stmt.setString(col++, obj.getPrimaryID());
		if (obj.getQualityGrade() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getQualityGrade().getID());
		}
		if (obj.getReasonCode() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getReasonCode().getID());
		}
		stmt.setDouble(col++, obj.getResValPercentage());
		if (obj.getStockRoom() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockRoom().getID());
		}
		if (obj.getUniqueItem() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getUniqueItem().getID());
		}
		stmt.setInt(col++, obj.getWeek());
		stmt.setInt(col++, obj.getYear());
		stmt.setLong(col++, sysUserID);
		// The timestamp is the time of writing, not the object's own value.
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, GarmentSalesHistory obj, long sysUserID) throws Exception {
		// Same thirty bindings as create, starting at 1 because the update has no leading key.
		int col = 1;
		stmt.setDouble(col++, obj.getAmount());
		stmt.setDouble(col++, obj.getDiscountPercentage());
		if (obj.getDistributionPoint() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDistributionPoint().getID());
		}
		if (obj.getInvoiceBusinessUnit() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getInvoiceBusinessUnit().getID());
		}
		if (obj.getProcessBusinessUnit() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProcessBusinessUnit().getID());
		}
		if (obj.getProduct() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProduct().getID());
		}
		stmt.setInt(col++, obj.getQuantity());
		stmt.setDouble(col++, obj.getSalesPrice());
		stmt.setTimestamp(col++, obj.getSalesdate());
		if (obj.getSizeDefinition() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getSizeDefinition().getID());
		}
		stmt.setInt(col++, obj.getStatus());
		if (obj.getWearerEmployment() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWearerEmployment().getID());
		}
		if (obj.getWorkOrderLine() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWorkOrderLine().getID());
		}
		if (obj.getWorkOrderLineEmblem() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWorkOrderLineEmblem().getID());
		}
		if (obj.getCurrency() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCurrency().getID());
		}
		if (obj.getCustomer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomer().getID());
		}
		stmt.setString(col++, obj.isCustomerRelated() ? "Y" : "N");
		stmt.setInt(col++, obj.getDay());
		if (obj.getDepartment() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDepartment().getID());
		}
		if (obj.getInvoiceHeader() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getInvoiceHeader().getID());
		}
		stmt.setString(col++, obj.getPrimaryID());
		if (obj.getQualityGrade() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getQualityGrade().getID());
		}
		if (obj.getReasonCode() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getReasonCode().getID());
		}
		stmt.setDouble(col++, obj.getResValPercentage());
		if (obj.getStockRoom() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockRoom().getID());
		}
		if (obj.getUniqueItem() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getUniqueItem().getID());
		}
		stmt.setInt(col++, obj.getWeek());
		stmt.setInt(col++, obj.getYear());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		// Position 31 is the key in the where clause.
		stmt.setLong(col++, obj.getID());
		// Zero rows updated means the key does not exist; this is raised as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, GarmentSalesHistory obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the key, which the object already holds, so reading starts at 2.
			int col = 2;
			obj.setAmount(rs.getDouble(col++));
			obj.setDiscountPercentage(rs.getDouble(col++));
			// For the references up to the work order line emblem, both SQL NULL and 0 give a null
			// reference.
			long distributionPointID = rs.getLong(col++);
			obj.setDistributionPoint((rs.wasNull() || distributionPointID == 0) ? null : new DistributionPoint(distributionPointID));
			long invoiceBusinessUnitID = rs.getLong(col++);
			obj.setInvoiceBusinessUnit((rs.wasNull() || invoiceBusinessUnitID == 0) ? null : new BusinessUnit(invoiceBusinessUnitID));
			long processBusinessUnitID = rs.getLong(col++);
			obj.setProcessBusinessUnit((rs.wasNull() || processBusinessUnitID == 0) ? null : new BusinessUnit(processBusinessUnitID));
			long productID = rs.getLong(col++);
			obj.setProduct((rs.wasNull() || productID == 0) ? null : new Product(productID));
			obj.setQuantity(rs.getInt(col++));
			obj.setSalesPrice(rs.getDouble(col++));
			obj.setSalesdate(rs.getTimestamp(col++));
			long sizeDefinitionID = rs.getLong(col++);
			obj.setSizeDefinition((rs.wasNull() || sizeDefinitionID == 0) ? null : new SizeDefinition(sizeDefinitionID));
			obj.setStatus(rs.getInt(col++));
			long wearerEmploymentID = rs.getLong(col++);
			obj.setWearerEmployment((rs.wasNull() || wearerEmploymentID == 0) ? null : new WearerEmployment(wearerEmploymentID));
			long workOrderLineID = rs.getLong(col++);
			obj.setWorkOrderLine((rs.wasNull() || workOrderLineID == 0) ? null : new WorkOrderLine(workOrderLineID));
			long workOrderLineEmblemID = rs.getLong(col++);
			obj.setWorkOrderLineEmblem((rs.wasNull() || workOrderLineEmblemID == 0) ? null : new WorkOrderLineEmblem(workOrderLineEmblemID));
			long currencyID = rs.getLong(col++);
			// From the currency on, only SQL NULL gives null; a stored 0 becomes a reference
			// object with key 0.
			obj.setCurrency(rs.wasNull() ? null : new Currency(currencyID));
			long customerID = rs.getLong(col++);
			obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
			// Any other value, including NULL, reads as false.
			obj.setCustomerRelated("Y".equals(rs.getString(col++)));
			obj.setDay(rs.getInt(col++));
			long departmentID = rs.getLong(col++);
			obj.setDepartment(rs.wasNull() ? null : new Department(departmentID));
			long invoiceHeaderID = rs.getLong(col++);
			obj.setInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(invoiceHeaderID));
			obj.setPrimaryID(rs.getString(col++));
			long qualityGradeID = rs.getLong(col++);
			obj.setQualityGrade(rs.wasNull() ? null : new QualityGrade(qualityGradeID));
			long reasonCodeID = rs.getLong(col++);
			obj.setReasonCode(rs.wasNull() ? null : new ReasonCode(reasonCodeID));
			obj.setResValPercentage(rs.getDouble(col++));
			long stockRoomID = rs.getLong(col++);
			obj.setStockRoom(rs.wasNull() ? null : new StockRoom(stockRoomID));
			long uniqueItemID = rs.getLong(col++);
			obj.setUniqueItem(rs.wasNull() ? null : new UniqueItem(uniqueItemID));
			obj.setWeek(rs.getInt(col++));
			obj.setYear(rs.getInt(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Whether a sales history line of the work order is already on an invoice.
	 */
	@Override
	public boolean existsAtLeastOneInvoice(Transaction trans, long workOrderID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			// The join ties sales to the order through its lines. NVL maps a missing invoice
			// header to 0, so only sales with a positive invoice key are counted.
			stmt = trans.getConnection().prepareStatement("select count(*) from GARMENTSALESHISTORY GSH, WORKORDERLINE WOL "
					+ "where GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID and WOL.WORKORDER_ID = ? and NVL(GSH.INVOICEHEADER_ID, 0) > 0");
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			// count(*) returns a single row; true as soon as the count is 1 or more.
			if (rs.next()) {
				result = rs.getInt(1) > 0;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Whether a line of the work order has sales history.
	 */
	@Override
	public boolean existsGarmentSalesHistory(Transaction trans, long wo_id) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			// Same join without the invoice condition, so every sale of any line of the order
			// counts.
			stmt = trans.getConnection().prepareStatement("select count(*) from GARMENTSALESHISTORY GSH, WORKORDERLINE WOL "
					+ "where GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID and WOL.WORKORDER_ID = ?");
			stmt.setLong(1, wo_id);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1) > 0;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The rows the statement selects (their keys first, bound to the parameters), each loaded.
	 */
	private ArrayList loadRows(Transaction trans, String sql, Object... params) throws ServerArchipelException {
		// Works in two phases. First it binds the parameters and collects the selected keys from
		// column 1, closing the statement and result set. Then it loads each key through the
		// inherited loadInfo(trans, ...). A Date parameter is bound with setDate; anything else
		// must be a Number and is bound as a long. Any other type fails the cast and goes to the
		// exception handler.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList ids = new ArrayList();
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				if (params[i] instanceof Date) {
					stmt.setDate(i + 1, (Date) params[i]);
				} else {
					stmt.setLong(i + 1, ((Number) params[i]).longValue());
				}
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Only the keys are collected here, so that this statement and result set are
				// closed before each row is loaded with another statement.
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// If the query failed and the handler returned, ids is empty and an empty list comes back.
		// Otherwise the list keeps the query's order.
		ArrayList result = new ArrayList(ids.size());
		for (Object id : ids) {
			GarmentSalesHistory gsh = new GarmentSalesHistory(((Long) id).longValue());
			loadInfo(trans, gsh);
			result.add(gsh);
		}
		return result;
	}

	/**
	 * The sales of the work order's lines (and their emblem lines) that are on no packing note yet.
	 */
	@Override
	public ArrayList getLinesForPackingNote(Transaction trans, long workOrderID) throws ServerArchipelException {
		// Only sales with no packing note line yet are selected. They are ordered by work order
		// line and then by key, so the sales of one line come out together.
		return loadRows(trans, "select GSH.GARMENTSALESHISTORY_ID from GARMENTSALESHISTORY GSH, WORKORDERLINE WOL "
				+ "where WOL.WORKORDER_ID = ? and GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID and GSH.PACKINGNOTELINE_ID is null "
				+ "order by GSH.WORKORDERLINE_ID, GSH.GARMENTSALESHISTORY_ID", workOrderID);
	}

	/**
	 * The sales of the work order lines (and emblem lines) of each packing note line are put on
	 * that line.
	 */
	@Override
	public void updateGarmentSalesHistoryForPackingNote(Transaction trans, ArrayList<PackingNoteLine> allPackingNoteLines) throws ServerArchipelException {
		// A null list does nothing.
		if (allPackingNoteLines == null) {
			return;
		}
		PreparedStatement stmtWOL = null;
		PreparedStatement stmtWOLE = null;
		try {
			// Each statement is prepared once and reused for every key. The "is null" condition
			// keeps a sale already on a packing note line where it is. If two packing note lines
			// list the same work order line, the first one in the list gets its sales.
			stmtWOL = trans.getConnection().prepareStatement("update GARMENTSALESHISTORY set PACKINGNOTELINE_ID = ? where WORKORDERLINE_ID = ? and PACKINGNOTELINE_ID is null");
			stmtWOLE = trans.getConnection().prepareStatement("update GARMENTSALESHISTORY set PACKINGNOTELINE_ID = ? where WORKORDERLINEEMBLEM_ID = ? and PACKINGNOTELINE_ID is null");
			for (PackingNoteLine pnl : allPackingNoteLines) {
				if (pnl.getWorkOrderLineIds() != null) {
					for (Object id : pnl.getWorkOrderLineIds()) {
						stmtWOL.setLong(1, pnl.getID());
						// Keys come from an untyped list and are read through Number, so either
						// Integer or Long elements work.
						stmtWOL.setLong(2, ((Number) id).longValue());
						stmtWOL.executeUpdate();
					}
				}
				if (pnl.getWorkOrderLineEmblemIds() != null) {
					for (Object id : pnl.getWorkOrderLineEmblemIds()) {
						stmtWOLE.setLong(1, pnl.getID());
						stmtWOLE.setLong(2, ((Number) id).longValue());
						stmtWOLE.executeUpdate();
					}
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmtWOL);
			DbUtils.close(stmtWOLE);
		}
	}

	/**
	 * The sales of the customer invoiced by the business unit, up to the date, not invoiced yet.
	 */
	@Override
	public ArrayList getLinesToInvoice(Transaction trans, BusinessUnit invoiceBU, Customer customer, Date endDate) throws ServerArchipelException {
		// The arguments follow the placeholder order: customer, business unit, then the date bound
		// through loadRows' Date branch. trunc compares only the day, so every sale on endDate is
		// included. Both customer and invoiceBU must be non-null, because their keys are read
		// before the query runs.
		return loadRows(trans, "select GARMENTSALESHISTORY_ID from GARMENTSALESHISTORY where CUSTOMER_ID = ? and INVOICEBUSINESSUNIT_ID = ? "
				+ "and trunc(SALESDATE) <= ? and INVOICEHEADER_ID is null order by PRODUCT_ID, SIZEDEFINITION_ID, SALESDATE, GARMENTSALESHISTORY_ID",
				customer.getID(), invoiceBU.getID(), endDate);
	}

	/**
	 * Records the invoice on every given sale.
	 */
	@Override
	public void setLinesToInvoiced(Transaction trans, ArrayList lines, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// One update per sale, and the number of rows updated is not checked. Every element
			// must be a GarmentSalesHistory, and any invoice header already on the sale is
			// replaced.
			stmt = trans.getConnection().prepareStatement("update GARMENTSALESHISTORY set INVOICEHEADER_ID = ? where GARMENTSALESHISTORY_ID = ?");
			for (Iterator it = lines.iterator(); it.hasNext();) {
				stmt.setLong(1, invoiceHeader.getID());
				stmt.setLong(2, ((GarmentSalesHistory) it.next()).getID());
				stmt.executeUpdate();
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Records the invoice on the sales of the lines of every given work order (sales and credit
	 * notes) that are not invoiced yet.
	 */
	@Override
	public void setLinesToInvoicedForWO(Transaction trans, ArrayList workOrders, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// A null list does nothing.
		if (workOrders == null) {
			return;
		}
		PreparedStatement stmt = null;
		try {
			// The subquery takes all lines of the work order, and "INVOICEHEADER_ID is null"
			// leaves sales that are already invoiced on their own invoice.
			stmt = trans.getConnection().prepareStatement("update GARMENTSALESHISTORY set INVOICEHEADER_ID = ? where INVOICEHEADER_ID is null "
					+ "and WORKORDERLINE_ID in (select WORKORDERLINE_ID from WORKORDERLINE where WORKORDER_ID = ?)");
			for (Iterator it = workOrders.iterator(); it.hasNext();) {
				stmt.setLong(1, invoiceHeader.getID());
				stmt.setLong(2, ((WorkOrder) it.next()).getID());
				stmt.executeUpdate();
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
