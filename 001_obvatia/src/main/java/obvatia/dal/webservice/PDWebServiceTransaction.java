/*
 * Maps WebServiceTransaction objects to and from rows of WEBSERVICETRANSACTION. create and store
 * share one binder, which differs only in where the id goes. updateScanID later writes the scan
 * reference into an existing row with its own statement.
 */
package obvatia.dal.webservice;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.webservice.WebServiceTransaction;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of WebServiceTransaction: the rows of table WEBSERVICETRANSACTION.
 */
@Repository
public class PDWebServiceTransaction extends PersistenceDelegate<WebServiceTransaction> implements IPDWebServiceTransaction
{
	public PDWebServiceTransaction()
	{
		TABLENAME = "WEBSERVICETRANSACTION";
		TABLENAME_ID = "WEBSERVICETRANSACTION_ID";
		CREATE = "insert into WEBSERVICETRANSACTION (WEBSERVICETRANSACTION_ID, RECORD_ID, ACTION, SCAN_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		// Unlike the other SQL strings, LOAD also selects the id column, so loadInfo must start
		// reading at column 2.
		LOAD = "select WEBSERVICETRANSACTION_ID, RECORD_ID, ACTION, SCAN_ID, SYSTEMUSER_ID, TIMESTAMP from WEBSERVICETRANSACTION where WEBSERVICETRANSACTION_ID = ?";
		STORE = "update WEBSERVICETRANSACTION set RECORD_ID = ?, ACTION = ?, SCAN_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEBSERVICETRANSACTION_ID = ?";
		REMOVE = "delete from WEBSERVICETRANSACTION where WEBSERVICETRANSACTION_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, WebServiceTransaction obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Column 1 is the id, which is already known.
			int index = 2;
			obj.setRecordID(rs.getLong(index++));
			obj.setAction(rs.getString(index++));
			// A NULL SCAN_ID reads as 0.
			obj.setScanID(rs.getLong(index++));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, WebServiceTransaction obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, WebServiceTransaction obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * On create the new id is bound first and returned. On store it is bound last for the WHERE
	 * clause, and 0 is returned.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, WebServiceTransaction obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			// The id is set on the object before the insert runs, so the object keeps the new id
			// even if the insert fails.
			id = getTableNextID(conn, "WEBSERVICETRANSACTION");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		stmt.setLong(index++, obj.getRecordID());
		stmt.setString(index++, obj.getAction());
		// the scan is made after the transaction; -1 until updateScanID links it
		if (obj.getScanID() > 0)
			stmt.setLong(index++, obj.getScanID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The same instant is written to the row and set on the object, so the object matches the
		// row without a reload.
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// Only store checks the row count; create never does.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setTimestamp(now);
		return id;
	}

	@Override
	public void updateScanID(Transaction trans, long webServiceTransactionID, long scanID) throws ServerArchipelException
	{
		// no transaction was made when the customer does not order garments over the web
		if (webServiceTransactionID <= 0)
			return;
		PreparedStatement stmt = null;
		try
		{
			// Changes SCAN_ID only; SYSTEMUSER_ID and TIMESTAMP keep their values, and an id with
			// no row updates nothing without any error.
			stmt = trans.getConnection().prepareStatement("update WEBSERVICETRANSACTION set SCAN_ID = ? where WEBSERVICETRANSACTION_ID = ?");
			stmt.setLong(1, scanID);
			stmt.setLong(2, webServiceTransactionID);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			// Every exception goes to the handler, not only SQLException.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
