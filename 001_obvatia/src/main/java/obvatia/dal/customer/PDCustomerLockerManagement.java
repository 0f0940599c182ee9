/*
 * Maps a customer's locker settings to one row of CUSTOMERLOCKERMANAGEMENT, found by the
 * customer's id. createOrStore binds the three numeric settings and two 'Y'/'N' flags in the
 * column order that CREATE and STORE share. It leaves the user, the timestamp and, on store, the
 * key to StatementPDHelper, and loadInfo reads LOAD's columns back in that order. A
 * transaction-level loadInfo overload lets a caller treat a missing row as no settings.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.bl.customer.CustomerLockerManagement;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerLockerManagement extends PersistenceDelegate<CustomerLockerManagement> implements IPDCustomerLockerManagement
{
	public PDCustomerLockerManagement()
	{
		TABLENAME = "CUSTOMERLOCKERMANAGEMENT";
		TABLENAME_ID = "CUSTOMER_ID";
		// Eight placeholders: the key, five settings, the user and the timestamp.
		CREATE = "insert into CUSTOMERLOCKERMANAGEMENT (" +
				"CUSTOMER_ID, CHARGERENT, FIXEDNUMBERBANK, CHARGESERVICE, USELOCKEROBLIGATED, SHOWLOCKERONROUTELIST, " +
				"SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		STORE = "update CUSTOMERLOCKERMANAGEMENT set " +
				"CHARGERENT = ?, FIXEDNUMBERBANK = ?, CHARGESERVICE = ?, USELOCKEROBLIGATED = ?, SHOWLOCKERONROUTELIST = ?, " +
				"SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CUSTOMER_ID = ?";
		LOAD = "select " +
				"CHARGERENT, FIXEDNUMBERBANK, CHARGESERVICE, USELOCKEROBLIGATED, SHOWLOCKERONROUTELIST, " +
				"SYSTEMUSER_ID, TIMESTAMP " +
				"from CUSTOMERLOCKERMANAGEMENT where CUSTOMER_ID = ?";
		REMOVE = "delete from CUSTOMERLOCKERMANAGEMENT where CUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERLOCKERMANAGEMENT where CUSTOMER_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CustomerLockerManagement obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// The key is the customer's id already on the object; nothing is drawn, so it must be
			// set before create.
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setInt(idx++, obj.getChargeRent());
		stmt.setInt(idx++, obj.getFixedNumberBank());
		stmt.setInt(idx++, obj.getChargeService());
		stmt.setString(idx++, obj.isUseLockerObligated() ? "Y" : "N");
		stmt.setString(idx++, obj.isShowLockerOnRouteList() ? "Y" : "N");
		// Here idx is 7 on create and 6 on store. The helper fills SYSTEMUSER_ID and TIMESTAMP,
		// which end at 8 on create, and on store also the CUSTOMER_ID of the where clause at 8.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerLockerManagement obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerLockerManagement obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerLockerManagement obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setChargeRent(rs.getInt(idx++));
			obj.setFixedNumberBank(rs.getInt(idx++));
			obj.setChargeService(rs.getInt(idx++));
			// 'Y' gives true; anything else, NULL included, gives false.
			obj.setUseLockerObligated("Y".equals(rs.getString(idx++)));
			obj.setShowLockerOnRouteList("Y".equals(rs.getString(idx++)));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * Loads the row of the customer (the key of the object is the customer's). A missing row
	 * raises NoDataFoundException unless ignoreMissing is set, which leaves the object as it is.
	 */
	public void loadInfo(Transaction trans, CustomerLockerManagement customerLockerManagement, boolean ignoreMissing) throws ServerArchipelException
	{
		try
		{
			// Only NoDataFoundException is caught, and only when ignoreMissing is set; every other
			// ServerArchipelException passes through to the caller.
			loadInfo(trans, customerLockerManagement);
		}
		catch (NoDataFoundException e)
		{
			if (!ignoreMissing)
				throw e;
		}
	}
}
