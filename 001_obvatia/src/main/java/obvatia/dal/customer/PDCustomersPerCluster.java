/*
 * Maps rows that link one customer to one cluster, and offers per-customer reads and a full
 * replacement of a customer's clusters. create, store and loadInfo follow the column order fixed
 * in the constructor. loadWhere does the two-step search (keys first, then loadInfo per key) that
 * both loadAll and storeAll use. storeAll removes every existing link of the customer before
 * creating the new ones, so the result is exactly the list given.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomersPerCluster;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDCustomersPerCluster extends PersistenceDelegate<CustomersPerCluster> implements IPDCustomersPerCluster
{
	public PDCustomersPerCluster()
	{
		TABLENAME = "CUSTOMERSPERCLUSTER";
		TABLENAME_ID = "CUSTOMERSPERCLUSTER_ID";
		// There are five insert columns; STORE sets four and binds the key fifth.
		CREATE = "insert into CUSTOMERSPERCLUSTER (" +
				"CUSTOMERSPERCLUSTER_ID, CLUSTER_ID, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update CUSTOMERSPERCLUSTER set " +
				"CLUSTER_ID = ?, CUSTOMER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CUSTOMERSPERCLUSTER_ID = ?";
		LOAD = "select " +
				"CLUSTER_ID, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP " +
				"from CUSTOMERSPERCLUSTER where CUSTOMERSPERCLUSTER_ID = ?";
		REMOVE = "delete from CUSTOMERSPERCLUSTER where CUSTOMERSPERCLUSTER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERSPERCLUSTER where CUSTOMERSPERCLUSTER_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CustomersPerCluster obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "CUSTOMERSPERCLUSTER");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// A missing cluster or customer goes in as SQL NULL, and loadInfo maps NULL back to null.
		if (obj.getCluster() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getCluster().getID());
		if (obj.getCustomer() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getCustomer().getID());
		// idx is 4 on create and 3 on store, which leaves SYSTEMUSER_ID, TIMESTAMP and, on store,
		// the key in place 5 to the helper.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomersPerCluster obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomersPerCluster obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomersPerCluster obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			// getLong reads NULL as 0, so wasNull right after each read picks null over a
			// reference with key 0.
			long clusterID = rs.getLong(idx++);
			obj.setCluster(rs.wasNull() ? null : new Cluster(clusterID));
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
	private ArrayList<CustomersPerCluster> loadWhere(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<CustomersPerCluster> result = new ArrayList<CustomersPerCluster>();
		try
		{
			// The where text is appended as given, including any order by clause, and params are
			// bound by setObject from place 1 on.
			stmt = trans.getConnection().prepareStatement("select CUSTOMERSPERCLUSTER.CUSTOMERSPERCLUSTER_ID from CUSTOMERSPERCLUSTER where " + where);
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
		// Rows are loaded only after the query is closed, so no result set is open during
		// loadInfo.
		for (Long id : ids)
		{
			CustomersPerCluster obj = new CustomersPerCluster(id.longValue());
			loadInfo(trans, obj);
			result.add(obj);
		}
		return result;
	}

	/**
	 * The clusters the customer belongs to.
	 */
	public ArrayList loadAll(Transaction trans, long customerID) throws ServerArchipelException
	{
		// Ordering by key returns the links in the order of their keys.
		return loadWhere(trans, "CUSTOMERSPERCLUSTER.CUSTOMER_ID = ? order by CUSTOMERSPERCLUSTER.CUSTOMERSPERCLUSTER_ID", Long.valueOf(customerID));
	}

	/**
	 * Replaces the clusters of the customer by the given ones.
	 */
	public void storeAll(Transaction trans, long customerID, ArrayList allCustomersPerCluster) throws ServerArchipelException
	{
		// Each old link is fully loaded only to get its key and is then removed, one call per row.
		// This runs even when the new list is null, which leaves the customer in no cluster.
		for (CustomersPerCluster old : loadWhere(trans, "CUSTOMERSPERCLUSTER.CUSTOMER_ID = ?", Long.valueOf(customerID)))
			remove(trans, old.getID());
		if (allCustomersPerCluster == null)
			return;
		for (Object o : allCustomersPerCluster)
		{
			CustomersPerCluster cpc = (CustomersPerCluster) o;
			// The customer of each given object is set to customerID whatever it held before, so
			// every new row belongs to this customer.
			cpc.setCustomer(new Customer(customerID));
			create(trans, cpc);
		}
	}
}
