/*
 * Maps OutOfStockHistory objects to rows of OUTOFSTOCKHISTORY and answers one date query over
 * them. The constructor builds the insert, select, update and delete statements from one column
 * list. loadInfo, create and store receive a statement already prepared from that SQL, and they
 * read or bind values strictly by position in the list's order. create and store share
 * createOrStore, which differs only in where the key is bound. getMaxOutOfStockDate prepares and
 * closes its own statement on the transaction's connection.
 */
package obvatia.dal.scan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.sql.Date;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.OutOfStockHistory;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of OutOfStockHistory: the rows of OUTOFSTOCKHISTORY, one per item (or quantity of non-unique items) going out of stock, to a supplier or ragged. The columns are the ones the status-quo process sums over.
 */
@Repository
public class PDOutOfStockHistory extends PersistenceDelegate<OutOfStockHistory> implements IPDOutOfStockHistory
{
	/**
	 * This column order is what every positional bind and read below relies on: the key comes
	 * first, and SYSTEMUSER_ID and TIMESTAMP come last. Adding a column means changing this list,
	 * the placeholder count, STORE, loadInfo and createOrStore at the same position.
	 */
	private static final String FIELDS = "OUTOFSTOCKHISTORY_ID, CUSTOMEROWNED, OUTOFSTOCKDATE, OUTOFSTOCKDAY, OUTOFSTOCKWEEK, OUTOFSTOCKYEAR, PROCESSBUSINESSUNIT_ID, PRODUCT_LINK_ID, QUALITYGRADE_ID, QUANTITY, RAGREASON_ID, REASONCODE_ID, RELATEDCUSTOMER_LINK_ID, SIZEDEFINITION_LINK_ID, STOCKROOM_ID, SUPPLIER_ID, UNIQUEITEM_LINK_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDOutOfStockHistory()
	{
		TABLENAME = "OUTOFSTOCKHISTORY";
		TABLENAME_ID = "OUTOFSTOCKHISTORY_ID";
		CREATE = "insert into OUTOFSTOCKHISTORY (" + FIELDS + ") values (" + getParams(19) + ")";
		LOAD = "select " + FIELDS + " from OUTOFSTOCKHISTORY where OUTOFSTOCKHISTORY_ID = ?";
		// These are the same columns as FIELDS minus the key, which moves to the where clause as
		// parameter 19, so createOrStore can bind both statements with one sequence.
		STORE = "update OUTOFSTOCKHISTORY set CUSTOMEROWNED = ?, OUTOFSTOCKDATE = ?, OUTOFSTOCKDAY = ?, OUTOFSTOCKWEEK = ?, OUTOFSTOCKYEAR = ?, PROCESSBUSINESSUNIT_ID = ?, PRODUCT_LINK_ID = ?, QUALITYGRADE_ID = ?, QUANTITY = ?, RAGREASON_ID = ?, REASONCODE_ID = ?, RELATEDCUSTOMER_LINK_ID = ?, SIZEDEFINITION_LINK_ID = ?, STOCKROOM_ID = ?, SUPPLIER_ID = ?, UNIQUEITEM_LINK_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where OUTOFSTOCKHISTORY_ID = ?";
		REMOVE = "delete from OUTOFSTOCKHISTORY where OUTOFSTOCKHISTORY_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, OutOfStockHistory obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing row is reported as an SQLException carrying NO_DATA_FOUND, before any
			// field of the object is touched.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Column 1 is the key the object already holds, so reading starts at 2.
			int index = 2;
			// Only the exact string Y counts as customer owned; N, NULL or any other value reads
			// as false.
			obj.setCustomerOwned("Y".equals(rs.getString(index++)));
			obj.setOutOfStockDate(rs.getTimestamp(index++));
			obj.setOutOfStockDay(rs.getInt(index++));
			obj.setOutOfStockWeek(rs.getInt(index++));
			// The day, week and year read as 0 when NULL. The reference columns that follow check
			// wasNull instead, because getLong also returns 0 for NULL, and a missing reference
			// must become null rather than an object built from ID 0.
			obj.setOutOfStockYear(rs.getInt(index++));
			{ long id = rs.getLong(index++); obj.setProcessedBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id)); }
			{ long id = rs.getLong(index++); obj.setProduct(rs.wasNull() ? null : new Product(id)); }
			{ long id = rs.getLong(index++); obj.setQualityGrade(rs.wasNull() ? null : new QualityGrade(id)); }
			obj.setQuantity(rs.getInt(index++));
			{ long id = rs.getLong(index++); obj.setRagReason(rs.wasNull() ? null : new RagReason(id)); }
			{ long id = rs.getLong(index++); obj.setReasoncode(rs.wasNull() ? null : new ReasonCode(id)); }
			{ long id = rs.getLong(index++); obj.setRelatedCustomer(rs.wasNull() ? null : new Customer(id)); }
			{ long id = rs.getLong(index++); obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(id)); }
			{ long id = rs.getLong(index++); obj.setStockroom(rs.wasNull() ? null : new StockRoom(id)); }
			{ long id = rs.getLong(index++); obj.setSupplier(rs.wasNull() ? null : new Supplier(id)); }
			{ long id = rs.getLong(index++); obj.setUniqueitem(rs.wasNull() ? null : new UniqueItem(id)); }
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, OutOfStockHistory obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, OutOfStockHistory obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * For a create, the key from getTableNextID is bound first and the 18 values follow, giving 19
	 * parameters. For a store, the 18 values fill 1 to 18 and the object's ID goes to 19 in the
	 * where clause. The method returns the new ID, or 0 for a store, whose caller ignores it.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, OutOfStockHistory obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			id = getTableNextID(conn, "OUTOFSTOCKHISTORY");
			// The ID is set before the insert executes, so the object carries it even if
			// executeUpdate then throws.
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		stmt.setString(index++, obj.isCustomerOwned() ? "Y" : "N");
		stmt.setTimestamp(index++, obj.getOutOfStockDate());
		stmt.setInt(index++, obj.getOutOfStockDay());
		stmt.setInt(index++, obj.getOutOfStockWeek());
		stmt.setInt(index++, obj.getOutOfStockYear());
		// A missing reference is written as a NUMERIC NULL rather than 0, which is what the
		// wasNull checks in loadInfo expect.
		if (obj.getProcessedBusinessUnit() != null) stmt.setLong(index++, obj.getProcessedBusinessUnit().getID()); else stmt.setNull(index++, Types.NUMERIC);
		if (obj.getProduct() != null) stmt.setLong(index++, obj.getProduct().getID()); else stmt.setNull(index++, Types.NUMERIC);
		if (obj.getQualityGrade() != null) stmt.setLong(index++, obj.getQualityGrade().getID()); else stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, obj.getQuantity());
		if (obj.getRagReason() != null) stmt.setLong(index++, obj.getRagReason().getID()); else stmt.setNull(index++, Types.NUMERIC);
		if (obj.getReasoncode() != null) stmt.setLong(index++, obj.getReasoncode().getID()); else stmt.setNull(index++, Types.NUMERIC);
		if (obj.getRelatedCustomer() != null) stmt.setLong(index++, obj.getRelatedCustomer().getID()); else stmt.setNull(index++, Types.NUMERIC);
		if (obj.getSizeDefinition() != null) stmt.setLong(index++, obj.getSizeDefinition().getID()); else stmt.setNull(index++, Types.NUMERIC);
		if (obj.getStockroom() != null) stmt.setLong(index++, obj.getStockroom().getID()); else stmt.setNull(index++, Types.NUMERIC);
		if (obj.getSupplier() != null) stmt.setLong(index++, obj.getSupplier().getID()); else stmt.setNull(index++, Types.NUMERIC);
		if (obj.getUniqueitem() != null) stmt.setLong(index++, obj.getUniqueitem().getID()); else stmt.setNull(index++, Types.NUMERIC);
		// The user ID comes from the caller, not from the object, and the object's own system user
		// ID is not updated here.
		stmt.setLong(index++, sysUserID);
		// One instant is bound and later copied to the object, so the object and the row carry the
		// same timestamp.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// An update that touches no rows means no row has this ID; an insert is not checked this
		// way.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// This line is reached only after a successful statement, so a failed write leaves the
		// object's previous timestamp.
		obj.setTimestamp(now);
		return id;
	}

	/**
	 * The last moment stock of the reservation's definition and grade went out of stock (not counting
	 * unique items), or null when it never did; the counterpart of the receive and assign dates.
	 */
	@Override
	public Date getMaxOutOfStockDate(Transaction trans, StockReservationPerGrade srpg) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The customer decides the statement's shape. With a customer there are six parameters
			// and the stock room is the third; without one there are five and it is the second.
			boolean withCustomer = srpg.getStockDefinitionPerItem().getCustomer() != null;
			String sql = "select max(OUTOFSTOCKDATE) from OUTOFSTOCKHISTORY where "
					+ (withCustomer ? "RELATEDCUSTOMER_LINK_ID = ? and " : "nvl(RELATEDCUSTOMER_LINK_ID, 0) = 0 and ")
					+ "nvl(UNIQUEITEM_LINK_ID, 0) = 0 and CUSTOMEROWNED = ? and STOCKROOM_ID = ? and PRODUCT_LINK_ID = ? and "
					+ "SIZEDEFINITION_LINK_ID = ? and QUALITYGRADE_ID = ?";
			// Both nvl tests treat NULL and 0 alike, so a row without a customer or unique item
			// matches whether its link is NULL or 0.
			stmt = trans.getConnection().prepareStatement(sql);
			int index = 1;
			if (withCustomer)
				stmt.setLong(index++, srpg.getStockDefinitionPerItem().getCustomer().getID());
			stmt.setString(index++, srpg.getStockDefinitionPerItem().isCustomerOwned() ? "Y" : "N");
			// The stock definition's stock room, product and size definition, and the
			// reservation's grade, are dereferenced without checks, so they must be set.
			stmt.setLong(index++, srpg.getStockDefinitionPerItem().getStockRoom().getID());
			stmt.setLong(index++, srpg.getStockDefinitionPerItem().getProduct().getID());
			stmt.setLong(index++, srpg.getStockDefinitionPerItem().getSizeDefinition().getID());
			stmt.setLong(index++, srpg.getQualityGrade().getID());
			rs = stmt.executeQuery();
			// max over no matching rows still yields one row holding NULL, so getDate returns null
			// in that case too.
			if (rs.next())
				return rs.getDate(1);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}
}
