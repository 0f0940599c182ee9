/*
 * Maps RepairHistory objects to and from REPAIRHISTORY rows through the SQL strings set up in the
 * constructor, which the inherited PersistenceDelegate code prepares and passes to loadInfo,
 * create and store. loadInfo reads the LOAD columns by position, and create and store share
 * createOrStore, which binds the same columns in the same order, so all four column lists must
 * stay in step. Referenced objects are carried only as ID holders built from their foreign keys.
 * For invoicing, getLinesToInvoice finds and loads a customer's uninvoiced lines, and
 * setLinesToInvoiced then stamps them with the invoice header's ID.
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
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.RepairHistory;
import obvatia.bl.scan.RepairType;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of RepairHistory: the rows of table REPAIRHISTORY.
 */
@Repository
public class PDRepairHistory extends PersistenceDelegate<RepairHistory> implements IPDRepairHistory
{
	public PDRepairHistory()
	{
		TABLENAME = "REPAIRHISTORY";
		TABLENAME_ID = "REPAIRHISTORY_ID";
		// The SQL strings share one column order that loadInfo and createOrStore follow by
		// position: CREATE lists 26 columns with the key first, while STORE binds 25 values and
		// puts the key last. Adding a column therefore means changing every list, getParams(26)
		// and both index sequences.
		CREATE = "insert into REPAIRHISTORY (REPAIRHISTORY_ID, AMOUNT, BUSINESSUNIT_ID, CUSTOMER_ID, DAY, DISTRIBUTIONPOINT_ID, ISREPAIRPOINTER, MINUTES, PRICEPERMINUTE, PRIMARYID, PRODUCT_ID, QUANTITY, REPAIRDATE, REPAIRTYPE_ID, SEQUENCENUMBER, STATUS, SUPPLIER_ID, UNIQUEITEM_ID, UNITPRICE, WEAREREMPLOYMENT_ID, WEEK, YEAR, CUSTOMEROWNED, POOL, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(26) + ")";
		LOAD = "select REPAIRHISTORY_ID, AMOUNT, BUSINESSUNIT_ID, CUSTOMER_ID, DAY, DISTRIBUTIONPOINT_ID, ISREPAIRPOINTER, MINUTES, PRICEPERMINUTE, PRIMARYID, PRODUCT_ID, QUANTITY, REPAIRDATE, REPAIRTYPE_ID, SEQUENCENUMBER, STATUS, SUPPLIER_ID, UNIQUEITEM_ID, UNITPRICE, WEAREREMPLOYMENT_ID, WEEK, YEAR, CUSTOMEROWNED, POOL, SYSTEMUSER_ID, TIMESTAMP from REPAIRHISTORY where REPAIRHISTORY_ID = ?";
		STORE = "update REPAIRHISTORY set AMOUNT = ?, BUSINESSUNIT_ID = ?, CUSTOMER_ID = ?, DAY = ?, DISTRIBUTIONPOINT_ID = ?, ISREPAIRPOINTER = ?, MINUTES = ?, PRICEPERMINUTE = ?, PRIMARYID = ?, PRODUCT_ID = ?, QUANTITY = ?, REPAIRDATE = ?, REPAIRTYPE_ID = ?, SEQUENCENUMBER = ?, STATUS = ?, SUPPLIER_ID = ?, UNIQUEITEM_ID = ?, UNITPRICE = ?, WEAREREMPLOYMENT_ID = ?, WEEK = ?, YEAR = ?, CUSTOMEROWNED = ?, POOL = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where REPAIRHISTORY_ID = ?";
		REMOVE = "delete from REPAIRHISTORY where REPAIRHISTORY_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, RepairHistory obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// column 1 is the key, which the object holds already
			int index = 2;
			obj.setAmount(rs.getDouble(index++));
			// getLong returns 0 for SQL NULL, so rs.wasNull() must be checked right after each
			// read and before the next column is fetched. A null foreign key becomes a null
			// reference rather than an object with ID 0.
			long businessUnitID = rs.getLong(index++);
			obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(businessUnitID));
			long customerID = rs.getLong(index++);
			obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
			obj.setDay(rs.getInt(index++));
			long distributionPointID = rs.getLong(index++);
			obj.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(distributionPointID));
			// The flag columns hold "Y" for true; "N", any other value and NULL all read as false.
			obj.setIsRepairPointer("Y".equals(rs.getString(index++)));
			obj.setMinutes(rs.getInt(index++));
			obj.setPricePerMinute(rs.getDouble(index++));
			obj.setPrimaryID(rs.getString(index++));
			long productID = rs.getLong(index++);
			obj.setProduct(rs.wasNull() ? null : new Product(productID));
			obj.setQuantity(rs.getInt(index++));
			obj.setRepairDate(rs.getTimestamp(index++));
			long repairTypeID = rs.getLong(index++);
			obj.setRepairType(rs.wasNull() ? null : new RepairType(repairTypeID));
			obj.setSequenceNumber(rs.getInt(index++));
			obj.setStatus(rs.getInt(index++));
			long supplierID = rs.getLong(index++);
			obj.setSupplier(rs.wasNull() ? null : new Supplier(supplierID));
			long uniqueItemID = rs.getLong(index++);
			obj.setUniqueItem(rs.wasNull() ? null : new UniqueItemNonPool(uniqueItemID));
			obj.setUnitPrice(rs.getDouble(index++));
			long wearerEmploymentID = rs.getLong(index++);
			obj.setWearerEmployment(rs.wasNull() ? null : new WearerEmployment(wearerEmploymentID));
			obj.setWeek(rs.getInt(index++));
			obj.setYear(rs.getInt(index++));
			obj.setCustomerOwned("Y".equals(rs.getString(index++)));
			obj.setPool("Y".equals(rs.getString(index++)));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, RepairHistory obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, RepairHistory obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, RepairHistory obj, long sysUserID, boolean createOperation) throws Exception
	{
		// id stays 0 for an update. Only an insert draws a new key, writes it into obj before the
		// insert runs and returns it.
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			id = getTableNextID(conn, "REPAIRHISTORY");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		// Worked positions: on an insert AMOUNT is parameter 2 and TIMESTAMP 26. On an update
		// AMOUNT is 1, TIMESTAMP 25 and the key 26, so both statements end with index at 27.
		stmt.setDouble(index++, obj.getAmount());
		// An absent optional reference is bound as a NUMERIC SQL NULL, the counterpart of the
		// wasNull check in loadInfo.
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
		stmt.setString(index++, obj.isIsRepairPointer() ? "Y" : "N");
		stmt.setInt(index++, obj.getMinutes());
		stmt.setDouble(index++, obj.getPricePerMinute());
		stmt.setString(index++, obj.getPrimaryID());
		if (obj.getProduct() != null)
			stmt.setLong(index++, obj.getProduct().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, obj.getQuantity());
		stmt.setTimestamp(index++, obj.getRepairDate());
		if (obj.getRepairType() != null)
			stmt.setLong(index++, obj.getRepairType().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, obj.getSequenceNumber());
		stmt.setInt(index++, obj.getStatus());
		if (obj.getSupplier() != null)
			stmt.setLong(index++, obj.getSupplier().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getUniqueItem() != null)
			stmt.setLong(index++, obj.getUniqueItem().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setDouble(index++, obj.getUnitPrice());
		if (obj.getWearerEmployment() != null)
			stmt.setLong(index++, obj.getWearerEmployment().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, obj.getWeek());
		stmt.setInt(index++, obj.getYear());
		stmt.setString(index++, obj.isCustomerOwned() ? "Y" : "N");
		stmt.setString(index++, obj.isPool() ? "Y" : "N");
		// SYSTEMUSER_ID is taken from the caller's sysUserID, not from the value loaded into obj,
		// so every write records who made it.
		stmt.setLong(index++, sysUserID);
		// The same instant goes to the row and, once the write has succeeded, to obj, so the
		// object's timestamp equals the stored one.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// An update that matched no row means the key no longer exists. It is reported as
		// NO_DATA_FOUND, the same code loadInfo uses for a missing row.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// This is set only after executeUpdate and the row check, so a failed write leaves obj's
		// timestamp unchanged.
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
			// One prepared update is reused for every line, with both parameters bound again on
			// each pass; for an empty list nothing is bound or executed.
			stmt = trans.getConnection().prepareStatement("update REPAIRHISTORY set INVOICEHEADER_ID = ? where REPAIRHISTORY_ID = ?");
			for (Iterator it = lines.iterator(); it.hasNext();)
			{
				stmt.setLong(1, invoiceHeader.getID());
				// Each element must be a PersistentObject, whose ID selects the row to stamp.
				stmt.setLong(2, ((PersistentObject) it.next()).getID());
				stmt.executeUpdate();
			}
		}
		catch (Exception e)
		{
			// Any failure, including a ClassCastException from an element that is not a
			// PersistentObject, goes to ExceptionHandlerServer.handle.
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
			// nvl(INVOICEHEADER_ID, 0) = 0 treats NULL and 0 alike as not invoiced. trunc drops
			// the time of REPAIRDATE, so a repair at 15:30 on endDate itself is included.
			String sql = "select REPAIRHISTORY_ID from REPAIRHISTORY where nvl(INVOICEHEADER_ID, 0) = 0 and CUSTOMER_ID = ? and trunc(REPAIRDATE) <= ?"
					+ (invoiceBU != null ? " and BUSINESSUNIT_ID = ?" : "") + " order by REPAIRHISTORY_ID";
			stmt = trans.getConnection().prepareStatement(sql);
			int index = 1;
			stmt.setLong(index++, customer.getID());
			stmt.setDate(index++, endDate);
			// The business-unit clause is appended only when invoiceBU is given, and its parameter
			// is then bound third, after customer and date, so the clause and this binding must
			// change together.
			if (invoiceBU != null)
				stmt.setLong(index++, invoiceBU.getID());
			rs = stmt.executeQuery();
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
		// IDs are gathered first, and each line is loaded only after the finally block has closed
		// this query's result set and statement, so no per-line load runs while this cursor is
		// open. Ordering by REPAIRHISTORY_ID keeps the returned lines in key order.
		ArrayList lines = new ArrayList();
		for (Long id : ids)
		{
			RepairHistory line = new RepairHistory(id);
			load(trans, line);
			lines.add(line);
		}
		return lines;
	}
}
