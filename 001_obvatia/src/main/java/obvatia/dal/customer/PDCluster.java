/*
 * Persists clusters, each with a code, an optional invoice frequency, and descriptions per
 * language kept in CLUSTER_DESC through descriptionHelper. createOrStore binds the columns, leaves
 * the audit columns to StatementPDHelper and then stores the descriptions. loadInfo reads the row
 * and its descriptions, and actionsBeforeRemovePO deletes the description rows.
 * getClusterFinancialYearStart reads a FINANCIALYEARSTART column that this class never writes,
 * through the CUSTOMERSPERCLUSTER link.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Cluster;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDCluster extends PersistenceDelegate<Cluster> implements IPDCluster
{
	// the descriptions per language of the rows, in CLUSTER_DESC
	private final DescriptionObjectPDHelper descriptionHelper = new DescriptionObjectPDHelper("CLUSTER_DESC");

	public PDCluster()
	{
		TABLENAME = "CLUSTER";
		TABLENAME_ID = "CLUSTER_ID";
		// The placeholders are the key, CODE, INVOICEFREQUENCY_ID and the two audit columns. The
		// FINANCIALYEARSTART column is not part of these statements.
		CREATE = "insert into CLUSTER (" +
				"CLUSTER_ID, CODE, INVOICEFREQUENCY_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update CLUSTER set " +
				"CODE = ?, INVOICEFREQUENCY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CLUSTER_ID = ?";
		LOAD = "select " +
				"CODE, INVOICEFREQUENCY_ID, SYSTEMUSER_ID, TIMESTAMP " +
				"from CLUSTER where CLUSTER_ID = ?";
		REMOVE = "delete from CLUSTER where CLUSTER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CLUSTER where CLUSTER_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, Cluster obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// A new key is taken and bound only on create, and written back to obj so the
			// descriptions below can use it.
			id = getTableNextID(conn, "CLUSTER");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setString(idx++, obj.getCode());
		// A missing invoice frequency is bound as a NUMERIC NULL so that the placeholder count
		// stays the same.
		if (obj.getInvoiceFrequency() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getInvoiceFrequency().getID());
		// idx is 4 on create (key, code, frequency) and 3 on store.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		// The descriptions are written only after the row, under the same id.
		descriptionHelper.storeDescriptions(conn, id, sysUserID, obj.getAllDescriptions());
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, Cluster obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, Cluster obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, Cluster obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setCode(rs.getString(idx++));
			// wasNull, checked right after getLong, makes a NULL INVOICEFREQUENCY_ID load as null
			// instead of a frequency with id 0.
			long invoiceFrequencyID = rs.getLong(idx++);
			obj.setInvoiceFrequency(rs.wasNull() ? null : new InvoiceFrequency(invoiceFrequencyID));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
			obj.setAllDescriptions(descriptionHelper.loadDescriptions(conn, obj.getID()));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The descriptions go with the row.
	 */
	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// The description rows are found through the same CLUSTER_ID key as the cluster row.
			stmt = trans.getConnection().prepareStatement("delete from CLUSTER_DESC where CLUSTER_ID = ?");
			stmt.setLong(1, id);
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
	 * The first month of the financial year of the invoice cluster that holds the customer for
	 * the invoice frequency; 1 (January) when the customer is in no such cluster.
	 */
	public int getClusterFinancialYearStart(Transaction trans, long customerID, long frequencyID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Only the first row is used. If the customer is in several clusters with this invoice
			// frequency, the database decides which one is read.
			stmt = trans.getConnection().prepareStatement("select CL.FINANCIALYEARSTART from CLUSTER CL, CUSTOMERSPERCLUSTER CPC "
					+ "where CPC.CLUSTER_ID = CL.CLUSTER_ID and CPC.CUSTOMER_ID = ? and CL.INVOICEFREQUENCY_ID = ?");
			stmt.setLong(1, customerID);
			stmt.setLong(2, frequencyID);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				int start = rs.getInt(1);
				// A NULL value or a value outside 1 to 12 falls back to 1. For example, 4 returns
				// 4, while 0 or 13 returns 1.
				if (!rs.wasNull() && start >= 1 && start <= 12)
					return start;
			}
		}
		catch (SQLException e)
		{
			// If handle returns instead of throwing, the method ends with the default of 1.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return 1;
	}
}
