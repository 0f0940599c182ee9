/*
 * Keeps the container types assigned to customers, one CUSTOMERCONTAINERTYPE row per pair of
 * container type and customer, each row with a key of its own. On create, createOrStore draws a
 * new key and binds the two references in the order CREATE and STORE share; loadInfo reads them
 * back as objects that hold only their keys. loadAll lists a customer's rows. storeAll replaces
 * them all: it deletes every row of the customer and creates the list anew, so every stored row
 * gets a new key.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerContainerType;
import obvatia.bl.delivery.ContainerType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerContainerType extends PersistenceDelegate<CustomerContainerType> implements IPDCustomerContainerType
{
	public PDCustomerContainerType()
	{
		TABLENAME = "CUSTOMERCONTAINERTYPE";
		TABLENAME_ID = "CUSTOMERCONTAINERTYPE_ID";
		// Five values: the key, the container type, the customer, the user and the timestamp.
		CREATE = "insert into CUSTOMERCONTAINERTYPE (" +
				"CUSTOMERCONTAINERTYPE_ID, CONTAINERTYPE_ID, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		// The key is the fifth parameter, after the user and the timestamp.
		STORE = "update CUSTOMERCONTAINERTYPE set " +
				"CONTAINERTYPE_ID = ?, CUSTOMER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CUSTOMERCONTAINERTYPE_ID = ?";
		LOAD = "select " +
				"CONTAINERTYPE_ID, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP " +
				"from CUSTOMERCONTAINERTYPE where CUSTOMERCONTAINERTYPE_ID = ?";
		REMOVE = "delete from CUSTOMERCONTAINERTYPE where CUSTOMERCONTAINERTYPE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERCONTAINERTYPE where CUSTOMERCONTAINERTYPE_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CustomerContainerType obj, long sysUserID, boolean createOperation) throws Exception
	{
		// After the references idx is 4 on create and 3 on store, the parameter of SYSTEMUSER_ID.
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// The new key is set on the object before the insert, so the caller sees it at once.
			id = getTableNextID(conn, "CUSTOMERCONTAINERTYPE");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		if (obj.getContainerType() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getContainerType().getID());
		if (obj.getCustomer() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getCustomer().getID());
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerContainerType obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerContainerType obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerContainerType obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			// A NULL column leaves the reference null, and wasNull tells that apart from key 0.
			long containerTypeID = rs.getLong(idx++);
			obj.setContainerType(rs.wasNull() ? null : new ContainerType(containerTypeID));
			long customerID = rs.getLong(idx++);
			obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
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
	private ArrayList<CustomerContainerType> loadWhere(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<CustomerContainerType> result = new ArrayList<CustomerContainerType>();
		try
		{
			// The keys are gathered and the statement closed before any row is loaded through
			// loadInfo.
			stmt = trans.getConnection().prepareStatement("select CUSTOMERCONTAINERTYPE.CUSTOMERCONTAINERTYPE_ID from CUSTOMERCONTAINERTYPE where " + where);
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
		for (Long id : ids)
		{
			CustomerContainerType obj = new CustomerContainerType(id.longValue());
			loadInfo(trans, obj);
			result.add(obj);
		}
		return result;
	}

	/**
	 * The container types of the customer.
	 */
	public ArrayList loadAll(Transaction trans, long customerID) throws ServerArchipelException
	{
		// Only rows of the given customer, ordered by key.
		return loadWhere(trans, "CUSTOMERCONTAINERTYPE.CUSTOMER_ID = ? order by CUSTOMERCONTAINERTYPE.CUSTOMERCONTAINERTYPE_ID", Long.valueOf(customerID));
	}

	/**
	 * Replaces the container types of the customer with the given list.
	 */
	public void storeAll(Transaction trans, long customerID, ArrayList<CustomerContainerType> customerContainerTypes) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Every row of the customer is deleted first, so rows missing from the list are gone
			// afterwards.
			stmt = trans.getConnection().prepareStatement("delete from CUSTOMERCONTAINERTYPE where CUSTOMER_ID = ?");
			stmt.setLong(1, customerID);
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
		// Each entry is created as a new row with a new key, even one that was loaded with a key.
		// The customer is set from the argument so every row belongs to it, and an empty list
		// leaves the customer with no rows.
		for (CustomerContainerType cct : customerContainerTypes)
		{
			cct.setCustomer(new Customer(customerID));
			create(trans, cct);
		}
	}
}
