/*
 * Maps EMBLEMHISTORY rows, 30 columns with many optional references, to EmblemHistory objects and
 * supports invoicing them. loadInfo reads every column by position and createOrStore binds them in
 * the same order, so the column lists of CREATE, LOAD and STORE must stay aligned with both.
 * getLinesToInvoice collects the IDs of a customer's lines not yet invoiced and then loads each
 * one. setLinesToInvoiced writes an invoice header ID onto such lines. The query methods use the
 * caller's Transaction and send errors to ExceptionHandlerServer.handle.
 */
package obvatia.dal.scan;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.EmblemProduct;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.EmblemHistory;
import obvatia.bl.scan.IssueHistory;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of EmblemHistory: the rows of table EMBLEMHISTORY.
 */
@Repository
public class PDEmblemHistory extends PersistenceDelegate<EmblemHistory> implements IPDEmblemHistory
{
	public PDEmblemHistory()
	{
		TABLENAME = "EMBLEMHISTORY";
		TABLENAME_ID = "EMBLEMHISTORY_ID";
		// The count passed to getParams matches the 30 columns listed.
		CREATE = "insert into EMBLEMHISTORY (EMBLEMHISTORY_ID, AMOUNT, BUSINESSUNIT_ID, CUSTOMER_ID, DAY, DISTRIBUTIONPOINT_ID, EMBLEMCHARGE, EMBLEMPRODUCT_ID, EMBLEMTEMPLATELINE_ID, EMBLEMTYPE, GARMENTSALESHISTORY_ID, INVOICEHEADER_ID, ISSUEDATE, ISSUEHISTORY_ID, PRIMARYID, PRODUCT_ID, QUANTITY, REASONCODE_ID, SIZEDEFINITION_ID, STATUS, STOCKROOM_ID, UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, WEEK, WORKSTATIONCODE, YEAR, CURRENCY_ID, INVOICEDBUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(30) + ")";
		LOAD = "select EMBLEMHISTORY_ID, AMOUNT, BUSINESSUNIT_ID, CUSTOMER_ID, DAY, DISTRIBUTIONPOINT_ID, EMBLEMCHARGE, EMBLEMPRODUCT_ID, EMBLEMTEMPLATELINE_ID, EMBLEMTYPE, GARMENTSALESHISTORY_ID, INVOICEHEADER_ID, ISSUEDATE, ISSUEHISTORY_ID, PRIMARYID, PRODUCT_ID, QUANTITY, REASONCODE_ID, SIZEDEFINITION_ID, STATUS, STOCKROOM_ID, UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, WEEK, WORKSTATIONCODE, YEAR, CURRENCY_ID, INVOICEDBUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP from EMBLEMHISTORY where EMBLEMHISTORY_ID = ?";
		// STORE lists the 29 columns after the key in the insert's order, then the key, which is
		// the order createOrStore binds for an update.
		STORE = "update EMBLEMHISTORY set AMOUNT = ?, BUSINESSUNIT_ID = ?, CUSTOMER_ID = ?, DAY = ?, DISTRIBUTIONPOINT_ID = ?, EMBLEMCHARGE = ?, EMBLEMPRODUCT_ID = ?, EMBLEMTEMPLATELINE_ID = ?, EMBLEMTYPE = ?, GARMENTSALESHISTORY_ID = ?, INVOICEHEADER_ID = ?, ISSUEDATE = ?, ISSUEHISTORY_ID = ?, PRIMARYID = ?, PRODUCT_ID = ?, QUANTITY = ?, REASONCODE_ID = ?, SIZEDEFINITION_ID = ?, STATUS = ?, STOCKROOM_ID = ?, UNIQUEITEM_ID = ?, WEAREREMPLOYMENT_ID = ?, WEEK = ?, WORKSTATIONCODE = ?, YEAR = ?, CURRENCY_ID = ?, INVOICEDBUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EMBLEMHISTORY_ID = ?";
		REMOVE = "delete from EMBLEMHISTORY where EMBLEMHISTORY_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, EmblemHistory obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing row raises NO_DATA_FOUND rather than leaving obj partly filled.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// column 1 is the key, which the object holds already
			int index = 2;
			obj.setAmount(rs.getDouble(index++));
			// Each optional reference is read with getLong and checked with wasNull, so a NULL
			// column becomes null instead of an object with ID 0. Plain numbers such as DAY or
			// WEEK read a NULL as 0.
			long businessUnitID = rs.getLong(index++);
			obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(businessUnitID));
			long customerID = rs.getLong(index++);
			obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
			obj.setDay(rs.getInt(index++));
			long distributionPointID = rs.getLong(index++);
			obj.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(distributionPointID));
			obj.setEmblemCharge(rs.getDouble(index++));
			long emblemProductID = rs.getLong(index++);
			obj.setEmblemProduct(rs.wasNull() ? null : new EmblemProduct(emblemProductID));
			long emblemTemplateLineID = rs.getLong(index++);
			obj.setEmblemTemplateLine(rs.wasNull() ? null : new EmblemTemplateLine(emblemTemplateLineID));
			obj.setEmblemType(rs.getInt(index++));
			long garmentSalesHistoryID = rs.getLong(index++);
			obj.setGarmentSalesHistory(rs.wasNull() ? null : new GarmentSalesHistory(garmentSalesHistoryID));
			// The invoice header is kept as a plain int ID, not as an InvoiceHeader object.
			obj.setInvoiceHeaderID(rs.getInt(index++));
			obj.setIssueDate(rs.getDate(index++));
			long issueHistoryID = rs.getLong(index++);
			obj.setIssueHistory(rs.wasNull() ? null : new IssueHistory(issueHistoryID));
			obj.setPrimaryID(rs.getString(index++));
			long productID = rs.getLong(index++);
			obj.setProduct(rs.wasNull() ? null : new Product(productID));
			obj.setQuantity(rs.getLong(index++));
			long reasonCodeID = rs.getLong(index++);
			obj.setReasonCode(rs.wasNull() ? null : new ReasonCode(reasonCodeID));
			long sizeDefinitionID = rs.getLong(index++);
			obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
			obj.setStatus(rs.getInt(index++));
			long stockRoomID = rs.getLong(index++);
			obj.setStockRoom(rs.wasNull() ? null : new StockRoom(stockRoomID));
			long uniqueItemID = rs.getLong(index++);
			obj.setUniqueItem(rs.wasNull() ? null : new UniqueItem(uniqueItemID));
			long wearerEmploymentID = rs.getLong(index++);
			obj.setWearerEmployment(rs.wasNull() ? null : new WearerEmployment(wearerEmploymentID));
			obj.setWeek(rs.getInt(index++));
			obj.setWorkstationCode(rs.getString(index++));
			obj.setYear(rs.getInt(index++));
			long currencyID = rs.getLong(index++);
			obj.setCurrency(rs.wasNull() ? null : new Currency(currencyID));
			long invoicedBusinessUnitID = rs.getLong(index++);
			obj.setInvoicedBusinessUnit(rs.wasNull() ? null : new BusinessUnit(invoicedBusinessUnitID));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, EmblemHistory obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, EmblemHistory obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, EmblemHistory obj, long sysUserID, boolean createOperation) throws Exception
	{
		// Example: an insert ends at slot 30 with TIMESTAMP, while an update puts TIMESTAMP at
		// slot 29 and the key at slot 30.
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			id = getTableNextID(conn, "EMBLEMHISTORY");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		stmt.setDouble(index++, obj.getAmount());
		// Every optional reference follows the same rule, its ID when set and SQL NULL otherwise,
		// so each slot is filled either way.
		if (obj.getBusinessUnit() != null)
			stmt.setLong(index++, obj.getBusinessUnit().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getCustomer() != null)
			stmt.setLong(index++, obj.getCustomer().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, obj.getDay());
		if (obj.getDistributionPoint() != null)
			stmt.setLong(index++, obj.getDistributionPoint().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setDouble(index++, obj.getEmblemCharge());
		if (obj.getEmblemProduct() != null)
			stmt.setLong(index++, obj.getEmblemProduct().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getEmblemTemplateLine() != null)
			stmt.setLong(index++, obj.getEmblemTemplateLine().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, obj.getEmblemType());
		if (obj.getGarmentSalesHistory() != null)
			stmt.setLong(index++, obj.getGarmentSalesHistory().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		// 0 here reads as not invoiced, since getLinesToInvoice treats NULL and 0 alike.
		stmt.setInt(index++, obj.getInvoiceHeaderID());
		stmt.setDate(index++, obj.getIssueDate());
		if (obj.getIssueHistory() != null)
			stmt.setLong(index++, obj.getIssueHistory().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setString(index++, obj.getPrimaryID());
		if (obj.getProduct() != null)
			stmt.setLong(index++, obj.getProduct().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, obj.getQuantity());
		if (obj.getReasonCode() != null)
			stmt.setLong(index++, obj.getReasonCode().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getSizeDefinition() != null)
			stmt.setLong(index++, obj.getSizeDefinition().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, obj.getStatus());
		if (obj.getStockRoom() != null)
			stmt.setLong(index++, obj.getStockRoom().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getUniqueItem() != null)
			stmt.setLong(index++, obj.getUniqueItem().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getWearerEmployment() != null)
			stmt.setLong(index++, obj.getWearerEmployment().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, obj.getWeek());
		stmt.setString(index++, obj.getWorkstationCode());
		stmt.setInt(index++, obj.getYear());
		if (obj.getCurrency() != null)
			stmt.setLong(index++, obj.getCurrency().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getInvoicedBusinessUnit() != null)
			stmt.setLong(index++, obj.getInvoicedBusinessUnit().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// An update that touches no row raises NO_DATA_FOUND. An insert returns the new ID and an
		// update returns 0.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setTimestamp(now);
		return id;
	}

	/**
	 * Records the invoice on every given line (none when null: the direct invoice run passes the
	 * lines it did not load as null).
	 */
	@Override
	public void setLinesToInvoiced(Transaction trans, ArrayList lines, InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		if (lines == null)
			return;
		PreparedStatement stmt = null;
		try
		{
			// One statement is reused for all lines. Each line is matched by its ID alone, so the
			// elements only need to be PersistentObjects with an ID, and their own invoice field
			// in memory is not changed.
			stmt = trans.getConnection().prepareStatement("update EMBLEMHISTORY set INVOICEHEADER_ID = ? where EMBLEMHISTORY_ID = ?");
			for (Iterator it = lines.iterator(); it.hasNext();)
			{
				// invoiceHeader must be set whenever the list has elements; an empty list never
				// touches it.
				stmt.setLong(1, invoiceHeader.getID());
				stmt.setLong(2, ((PersistentObject) it.next()).getID());
				stmt.executeUpdate();
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * The lines of the customer up to the date that are not invoiced yet, each loaded.
	 */
	@Override
	public ArrayList getLinesToInvoice(Transaction trans, BusinessUnit invoiceBU, Customer customer, Date endDate) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		try
		{
			// A line counts as not invoiced when INVOICEHEADER_ID is NULL or 0. trunc drops the
			// time of day, so lines issued during endDate itself are included. The business unit
			// filter is appended only when one is given, and its value is then bound third.
			String sql = "select EMBLEMHISTORY_ID from EMBLEMHISTORY where nvl(INVOICEHEADER_ID, 0) = 0 and CUSTOMER_ID = ? and trunc(ISSUEDATE) <= ?"
					+ (invoiceBU != null ? " and INVOICEDBUSINESSUNIT_ID = ?" : "") + " order by EMBLEMHISTORY_ID";
			stmt = trans.getConnection().prepareStatement(sql);
			int index = 1;
			stmt.setLong(index++, customer.getID());
			stmt.setDate(index++, endDate);
			if (invoiceBU != null)
				stmt.setLong(index++, invoiceBU.getID());
			rs = stmt.executeQuery();
			// IDs are collected first and the cursor is closed before loading, so no result set
			// stays open while each load runs its own query.
			while (rs.next())
				ids.add(rs.getLong(1));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// When the query failed and handle returned, ids is empty and an empty list comes back.
		ArrayList lines = new ArrayList();
		for (Long id : ids)
		{
			EmblemHistory line = new EmblemHistory(id);
			// Each line costs one more query; lines come back in ascending ID order.
			load(trans, line);
			lines.add(line);
		}
		return lines;
	}
}
