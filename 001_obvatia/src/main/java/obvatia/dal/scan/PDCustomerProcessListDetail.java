/*
 * Maps CUSTOMERPROCESSLISTDETAIL rows, each tying one batch job content to one customer process
 * list, to CustomerProcessListDetail objects. The constructor sets the inherited statements.
 * loadInfo reads by position, and create and store share createOrStore, which binds in the order
 * of FIELDS. getCustomerProcessListDetail finds the row for a given list and content pair and
 * loads it.
 */
package obvatia.dal.scan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.scan.CustomerProcessList;
import obvatia.bl.scan.CustomerProcessListDetail;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of CustomerProcessListDetail: the rows of table CUSTOMERPROCESSLISTDETAIL, a batch
 * job content in a customer process list.
 */
@Repository
public class PDCustomerProcessListDetail extends PersistenceDelegate<CustomerProcessListDetail> implements IPDCustomerProcessListDetail
{
	/**
	 * Column order used by CREATE and LOAD; loadInfo and createOrStore read and bind by this
	 * position.
	 */
	private static final String FIELDS = "CUSTOMERPROCESSLISTDETAIL_ID, CUSTOMERPROCESSLIST_ID, BATCHJOBCONTENT_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDCustomerProcessListDetail()
	{
		TABLENAME = "CUSTOMERPROCESSLISTDETAIL";
		TABLENAME_ID = "CUSTOMERPROCESSLISTDETAIL_ID";
		// The count passed to getParams matches the five columns of FIELDS.
		CREATE = "insert into CUSTOMERPROCESSLISTDETAIL (" + FIELDS + ") values (" + getParams(5) + ")";
		LOAD = "select " + FIELDS + " from CUSTOMERPROCESSLISTDETAIL where CUSTOMERPROCESSLISTDETAIL_ID = ?";
		STORE = "update CUSTOMERPROCESSLISTDETAIL set CUSTOMERPROCESSLIST_ID = ?, BATCHJOBCONTENT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where CUSTOMERPROCESSLISTDETAIL_ID = ?";
		REMOVE = "delete from CUSTOMERPROCESSLISTDETAIL where CUSTOMERPROCESSLISTDETAIL_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerProcessListDetail obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int index = 2;
			// The references are built straight from the columns without a NULL check, so a NULL
			// column would give ID 0.
			obj.setCustomerProcessList(new CustomerProcessList(rs.getLong(index++)));
			obj.setBatchJobContent(new BatchJobContent(rs.getLong(index++)));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerProcessListDetail obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerProcessListDetail obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * An insert binds ID, list, content, user and time. An update binds list, content, user and
	 * time, then the key for STORE's where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CustomerProcessListDetail obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			id = getTableNextID(conn, "CUSTOMERPROCESSLISTDETAIL");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		// Both references must be set; getID on a null one throws before the statement runs.
		stmt.setLong(index++, obj.getCustomerProcessList().getID());
		stmt.setLong(index++, obj.getBatchJobContent().getID());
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
		// obj gets the row's timestamp only after the statement has succeeded.
		obj.setTimestamp(now);
		return id;
	}

	@Override
	public CustomerProcessListDetail getCustomerProcessListDetail(Transaction trans, long customerProcessListID, long batchJobContentID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// If the pair occurs more than once, only the first row returned is used.
			stmt = trans.getConnection().prepareStatement("select CUSTOMERPROCESSLISTDETAIL_ID from CUSTOMERPROCESSLISTDETAIL where CUSTOMERPROCESSLIST_ID = ? "
					+ "and BATCHJOBCONTENT_ID = ?");
			stmt.setLong(1, customerProcessListID);
			stmt.setLong(2, batchJobContentID);
			rs = stmt.executeQuery();
			// null when the content is not in that list.
			if (!rs.next())
				return null;
			CustomerProcessListDetail detail = new CustomerProcessListDetail(rs.getLong(1));
			loadInfo(trans, detail);
			return detail;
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
