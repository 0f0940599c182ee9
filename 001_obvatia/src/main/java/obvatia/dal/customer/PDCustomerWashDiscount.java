/*
 * Maps wash discount rows, each tied to a product list per customer and carrying creation and
 * ratification data besides its start date, priority and discount. create and store bind through
 * createOrStore in the constructor's column order, and loadInfo reads the LOAD columns back by
 * position. loadWhere is the common two-step search (keys first, then loadInfo per key) used by
 * copyCustomerWashDiscount. storeAll applies a batch of edits according to each line's flag.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.customer.CustomerWashDiscount;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerWashDiscount extends PersistenceDelegate<CustomerWashDiscount> implements IPDCustomerWashDiscount
{
	public PDCustomerWashDiscount()
	{
		TABLENAME = "CUSTOMERWASHDISCOUNT";
		TABLENAME_ID = "CUSTOMERWASHDISCOUNT_ID";
		// There are twelve insert columns; STORE sets eleven and binds the key twelfth, so both
		// statements take twelve values.
		CREATE = "insert into CUSTOMERWASHDISCOUNT (" +
				"CUSTOMERWASHDISCOUNT_ID, STARTDATE, PRIORITY, DISCOUNT, PRODUCTLISTPERCUSTOMER_ID, " +
				"CREATIONUSER_ID, CREATIONTIMESTAMP, RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP, " +
				"SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(12) + ")";
		STORE = "update CUSTOMERWASHDISCOUNT set " +
				"STARTDATE = ?, PRIORITY = ?, DISCOUNT = ?, PRODUCTLISTPERCUSTOMER_ID = ?, CREATIONUSER_ID = ?, " +
				"CREATIONTIMESTAMP = ?, RATIFICATIONSTARTDATE = ?, RATIFICATIONUSER_ID = ?, RATIFICATIONTIMESTAMP = ?, " +
				"SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CUSTOMERWASHDISCOUNT_ID = ?";
		LOAD = "select " +
				"STARTDATE, PRIORITY, DISCOUNT, PRODUCTLISTPERCUSTOMER_ID, CREATIONUSER_ID, CREATIONTIMESTAMP, " +
				"RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP " +
				"from CUSTOMERWASHDISCOUNT where CUSTOMERWASHDISCOUNT_ID = ?";
		REMOVE = "delete from CUSTOMERWASHDISCOUNT where CUSTOMERWASHDISCOUNT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERWASHDISCOUNT where CUSTOMERWASHDISCOUNT_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CustomerWashDiscount obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// The new key is bound first and written back into obj; store uses obj's existing key
			// instead.
			id = getTableNextID(conn, "CUSTOMERWASHDISCOUNT");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setInt(idx++, obj.getPriority());
		stmt.setDouble(idx++, obj.getDiscount());
		// A missing product list per customer goes in as SQL NULL, which loadInfo maps back to
		// null.
		if (obj.getProductListPerCustomer() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getProductListPerCustomer().getID());
		// The creation and ratification user keys are bound as plain longs, so a value of 0 is
		// stored as 0, not as NULL.
		stmt.setLong(idx++, obj.getCreationUserID());
		stmt.setTimestamp(idx++, obj.getCreationTimestamp());
		stmt.setDate(idx++, obj.getRatificationStartDate());
		stmt.setLong(idx++, obj.getRatificationUserID());
		stmt.setTimestamp(idx++, obj.getRatificationTimestamp());
		// idx is 11 on create and 10 on store here, which leaves SYSTEMUSER_ID and TIMESTAMP, plus
		// the key in place 12 on store, to the helper.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerWashDiscount obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerWashDiscount obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerWashDiscount obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setStartDate(rs.getDate(idx++));
			obj.setPriority(rs.getInt(idx++));
			obj.setDiscount(rs.getDouble(idx++));
			// getLong reads NULL as 0, so wasNull decides whether the list reference is null.
			long productListPerCustomerID = rs.getLong(idx++);
			obj.setProductListPerCustomer(rs.wasNull() ? null : new ProductListPerCustomer(productListPerCustomerID));
			obj.setCreationUserID(rs.getLong(idx++));
			obj.setCreationTimestamp(rs.getTimestamp(idx++));
			obj.setRatificationStartDate(rs.getDate(idx++));
			obj.setRatificationUserID(rs.getLong(idx++));
			obj.setRatificationTimestamp(rs.getTimestamp(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The rows of the table that the where clause selects (its parameters in order), each
	 * loaded through loadInfo; with an order by clause after the where clause when given.
	 */
	private ArrayList<CustomerWashDiscount> loadWhere(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<CustomerWashDiscount> result = new ArrayList<CustomerWashDiscount>();
		try
		{
			// The caller's text is appended after "where" unchanged, so it can end in an order by
			// clause; each params entry is bound with setObject at its position, the first entry
			// at place 1.
			stmt = trans.getConnection().prepareStatement("select CUSTOMERWASHDISCOUNT.CUSTOMERWASHDISCOUNT_ID from CUSTOMERWASHDISCOUNT where " + where);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(rs.getLong(1));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Rows are loaded only after the query is closed, so no result set stays open during the
		// per-row loadInfo calls.
		for (Long id : ids)
		{
			CustomerWashDiscount obj = new CustomerWashDiscount(id.longValue());
			loadInfo(trans, obj);
			result.add(obj);
		}
		return result;
	}

	/**
	 * Copies the discounts of one product list per customer line to another.
	 */
	public void copyCustomerWashDiscount(Transaction trans, long plpcOldID, long plpcNewID) throws ServerArchipelException
	{
		// Each discount of the old list is loaded, repointed to the new list and passed to create.
		// The creation and ratification fields are carried over as loaded, and the old rows are
		// not updated here.
		for (CustomerWashDiscount discount : loadWhere(trans, "CUSTOMERWASHDISCOUNT.PRODUCTLISTPERCUSTOMER_ID = ?", Long.valueOf(plpcOldID)))
		{
			discount.setProductListPerCustomer(new ProductListPerCustomer(plpcNewID));
			create(trans, discount);
		}
	}

	/**
	 * Inserts, updates or removes each discount as its flag says ('I', 'U', 'D').
	 */
	public void storeAll(Transaction trans, ArrayList lines) throws ServerArchipelException
	{
		if (lines == null)
			return;
		for (Object o : lines)
		{
			CustomerWashDiscount d = (CustomerWashDiscount) o;
			// Lines are handled in list order. A flag other than 'I', 'U' or 'D' leaves the line
			// untouched, and a null list does nothing.
			if (d.getDbFlag() == 'I')
				create(trans, d);
			else if (d.getDbFlag() == 'U')
				store(trans, d);
			else if (d.getDbFlag() == 'D')
				remove(trans, d.getID());
		}
	}
}
