/*
 * Persists rows of AUTOSOILQUANTITY, each tying a product line per customer and a day to a
 * quantity. Unlike the other delegates, createOrStore binds the audit columns and executes the
 * statement itself. It puts the key last in both CREATE and STORE, so a single order of six
 * bindings serves both. The remaining methods work on a product line and a day directly, without a
 * loaded object. They read the quantity or test it against delivered amounts through their own
 * queries, or update and delete rows through the shared execute helper.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import obvatia.bl.customer.AutoSoilQuantity;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * The automatic soil quantities (AUTOSOILQUANTITY): per product line of a customer and day, the
 * quantity counted as soiled without a soil count.
 */
@Repository
public class PDAutoSoilQuantity extends PersistenceDelegate<AutoSoilQuantity> implements IPDAutoSoilQuantity
{
	public PDAutoSoilQuantity()
	{
		TABLENAME = "AUTOSOILQUANTITY";
		TABLENAME_ID = "AUTOSOILQUANTITY_ID";
		// The key is listed last in CREATE, as it is in STORE's where clause, so both statements
		// take the same six parameters in the same order.
		CREATE = "insert into AUTOSOILQUANTITY (PRODUCTLISTPERCUSTOMER_ID, DAY_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP, AUTOSOILQUANTITY_ID) " +
				"values (" + getParams(6) + ")";
		STORE = "update AUTOSOILQUANTITY set PRODUCTLISTPERCUSTOMER_ID = ?, DAY_ID = ?, QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where AUTOSOILQUANTITY_ID = ?";
		LOAD = "select PRODUCTLISTPERCUSTOMER_ID, DAY_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP from AUTOSOILQUANTITY where AUTOSOILQUANTITY_ID = ?";
		REMOVE = "delete from AUTOSOILQUANTITY where AUTOSOILQUANTITY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from AUTOSOILQUANTITY where AUTOSOILQUANTITY_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE, the key last.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, AutoSoilQuantity obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// The new key is not bound here; it goes into placeholder 6 below, just as it does on
			// store.
			id = getTableNextID(conn, "AUTOSOILQUANTITY");
			obj.setID(id);
		}
		stmt.setLong(idx++, obj.getProductListPerCustomer().getID());
		stmt.setLong(idx++, obj.getDay().getID());
		stmt.setInt(idx++, obj.getQuantity());
		stmt.setLong(idx++, sysUserID);
		// A single timestamp is written both to the row and to obj, so the object holds exactly
		// the TIMESTAMP that was stored.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(idx++, now);
		stmt.setLong(idx++, id);
		// For an update, the row count tells whether the key still matched a row.
		int rows = stmt.executeUpdate();
		// an update that finds no row means the row was removed meanwhile
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// The audit fields of obj are updated only after the statement ran without error.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, AutoSoilQuantity obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, AutoSoilQuantity obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, AutoSoilQuantity obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			// The related product line and day are rebuilt from their ids alone. getLong returns 0
			// for a NULL column.
			obj.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(idx++)));
			obj.setDay(new Day(rs.getLong(idx++)));
			obj.setQuantity(rs.getInt(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * Binds params[0] to placeholder 1, params[1] to placeholder 2 and so on, using setObject. An
	 * empty array runs the SQL with no parameters. The update count is not checked, so a statement
	 * that matches no row passes silently.
	 */
	private void execute(Transaction trans, String sql, Object[] params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * The automatic soil quantity of the product line on the day; -1 when it has none.
	 */
	public int getQtyForPlpcAndDay(Transaction trans, long plpcID, long dayID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Only the first matching row is read. If several rows share the product line and day,
			// the database decides which quantity is returned.
			stmt = trans.getConnection().prepareStatement("select QUANTITY from AUTOSOILQUANTITY where PRODUCTLISTPERCUSTOMER_ID = ? and DAY_ID = ?");
			stmt.setLong(1, plpcID);
			stmt.setLong(2, dayID);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getInt(1) : -1;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			// This -1 is returned only if ExceptionHandlerServer.handle returns rather than
			// throwing.
			return -1;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Whether the automatic soil quantity of the product line on the day exceeds what is delivered
	 * that day: the quantity given for the standard delivery line plus the amounts of the line's
	 * other standard delivery lines still active.
	 */
	public boolean existsAutoSoilThatExceedsDelQty(Transaction trans, long plpcID, int quantity, int dayNr, long standardDeliveryLineID)
			throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// nvl turns the missing sum of an empty set into 0. The sum leaves out the given line
			// and any line whose DATEINACTIVE is before SYSDATE. For example, with an automatic
			// quantity of 10, a quantity of 4 and other active amounts of 3 and 2, the test is 10
			// > 4 + 5, which is true. With a quantity of 6 it is 10 > 11, which is false.
			stmt = trans.getConnection().prepareStatement("select 1 from AUTOSOILQUANTITY ASQ where ASQ.PRODUCTLISTPERCUSTOMER_ID = ? and ASQ.DAY_ID = ? " +
					"and ASQ.QUANTITY > ? + nvl((select sum(SDA.AMOUNT) from STANDARDDELIVERYAMOUNT SDA, STANDARDDELIVERYLINE SDL " +
					"where SDA.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID and SDL.PRODUCTLISTPERCUSTOMER_ID = ASQ.PRODUCTLISTPERCUSTOMER_ID " +
					"and SDA.DAY_ID = ASQ.DAY_ID and SDL.STANDARDDELIVERYLINE_ID <> ? and SDL.DATEINACTIVE >= SYSDATE), 0)");
			stmt.setLong(1, plpcID);
			// The value dayNr is compared with ASQ.DAY_ID.
			stmt.setLong(2, dayNr);
			stmt.setInt(3, quantity);
			stmt.setLong(4, standardDeliveryLineID);
			rs = stmt.executeQuery();
			// Only the existence of a row matters; the selected 1 is never read.
			return rs.next();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	public void updateASQ(Transaction trans, long plpcID, int dayNr, int amount) throws ServerArchipelException
	{
		// Every row of the product line and day gets the new quantity, together with the
		// transaction's user and the current time as audit values. If no row matches, nothing
		// happens and no error is raised.
		execute(trans, "update AUTOSOILQUANTITY set QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERCUSTOMER_ID = ? and DAY_ID = ?",
				new Object[] {Integer.valueOf(amount), Long.valueOf(trans.getSysUserID()), new Timestamp(System.currentTimeMillis()),
						Long.valueOf(plpcID), Integer.valueOf(dayNr)});
	}

	public void removeASQ(Transaction trans, long plpcID, int dayNr) throws ServerArchipelException
	{
		execute(trans, "delete from AUTOSOILQUANTITY where PRODUCTLISTPERCUSTOMER_ID = ? and DAY_ID = ?",
				new Object[] {Long.valueOf(plpcID), Integer.valueOf(dayNr)});
	}

	/**
	 * The customer no longer has deliveries on the day: the automatic soil quantities of its
	 * product lines for that day go.
	 */
	public void removeASQOnDeleteCustomerDeliveryDay(Transaction trans, long customerID, long dayID) throws ServerArchipelException
	{
		// The parameter array follows the placeholder order: the day first, then the customer used
		// in the subquery.
		execute(trans, "delete from AUTOSOILQUANTITY where DAY_ID = ? and PRODUCTLISTPERCUSTOMER_ID in " +
				"(select PLPC.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ?)",
				new Object[] {Long.valueOf(dayID), Long.valueOf(customerID)});
	}
}
