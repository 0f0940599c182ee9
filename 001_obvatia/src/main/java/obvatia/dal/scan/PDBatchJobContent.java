/*
 * Maps BatchJobContent objects, each linking a department to a batch job with a planned delivery
 * date, to BATCHJOBCONTENT rows. loadInfo, create and store read or bind the eight columns in
 * FIELDS order, and create and store share createOrStore, which stamps the acting user and the
 * time. The query methods work on the same table through the connection of the given transaction.
 * One lists a department's contents for a date and loads each in full. The others return a single
 * value: the earliest planned date, whether open contents remain, or which other workstation's
 * customer process list holds the department's content.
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
import obvatia.bl.customer.Department;
import obvatia.bl.scan.BatchJob;
import obvatia.bl.scan.BatchJobContent;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of BatchJobContent: the rows of table BATCHJOBCONTENT, a department in a batch job
 * (status 2 in work, 3 and 4 done).
 */
@Repository
public class PDBatchJobContent extends PersistenceDelegate<BatchJobContent> implements IPDBatchJobContent
{
	private static final String FIELDS = "BATCHJOBCONTENT_ID, BATCHJOB_ID, DEPARTMENT_LINK_ID, PLANNEDDELIVERYDATE, STATUS, BULK, SYSTEMUSER_ID, TIMESTAMP";

	public PDBatchJobContent()
	{
		TABLENAME = "BATCHJOBCONTENT";
		TABLENAME_ID = "BATCHJOBCONTENT_ID";
		// Eight placeholders in FIELDS order; STORE binds the same values with the key last.
		CREATE = "insert into BATCHJOBCONTENT (" + FIELDS + ") values (" + getParams(8) + ")";
		LOAD = "select " + FIELDS + " from BATCHJOBCONTENT where BATCHJOBCONTENT_ID = ?";
		STORE = "update BATCHJOBCONTENT set BATCHJOB_ID = ?, DEPARTMENT_LINK_ID = ?, PLANNEDDELIVERYDATE = ?, STATUS = ?, BULK = ?, SYSTEMUSER_ID = ?, "
				+ "TIMESTAMP = ? where BATCHJOBCONTENT_ID = ?";
		REMOVE = "delete from BATCHJOBCONTENT where BATCHJOBCONTENT_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, BatchJobContent obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int index = 2;
			long batchJobID = rs.getLong(index++);
			// A NULL link comes back from getLong as 0; wasNull turns it into a null object
			// instead of one with id 0.
			obj.setBatchJob(rs.wasNull() ? null : new BatchJob(batchJobID));
			long departmentID = rs.getLong(index++);
			obj.setDepartment(rs.wasNull() ? null : new Department(departmentID));
			obj.setPlannedDeliveryDate(rs.getDate(index++));
			obj.setStatus(rs.getInt(index++));
			// Any value but "Y", including NULL, reads as false; createOrStore writes only "Y" or
			// "N".
			obj.setBulk("Y".equals(rs.getString(index++)));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, BatchJobContent obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, BatchJobContent obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	private long createOrStore(Connection conn, PreparedStatement stmt, BatchJobContent obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			// The object gets its key before the insert runs; store leaves id at 0 and returns
			// that.
			id = getTableNextID(conn, "BATCHJOBCONTENT");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		if (obj.getBatchJob() != null)
			stmt.setLong(index++, obj.getBatchJob().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getDepartment() != null)
			stmt.setLong(index++, obj.getDepartment().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setDate(index++, obj.getPlannedDeliveryDate());
		stmt.setInt(index++, obj.getStatus());
		stmt.setString(index++, obj.isBulk() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		// For an update the key fills the last placeholder, where an insert binds it first.
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// An update that finds no row is reported as NO_DATA_FOUND; inserts are not checked.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// Set only after a successful write, so a failed one leaves the object's timestamp
		// unchanged.
		obj.setTimestamp(now);
		return id;
	}

	/**
	 * The contents of the department in work for the planned delivery date.
	 */
	@Override
	public ArrayList getAllBatchJobContentsForDeliveryNote(Transaction trans, long departmentID, Date plannedDeliveryDate) throws ServerArchipelException
	{
		ArrayList contents = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Filters by department and date and excludes only status 4, so contents of every
			// other status are returned, in key order.
			stmt = trans.getConnection().prepareStatement("select BATCHJOBCONTENT_ID from BATCHJOBCONTENT where DEPARTMENT_LINK_ID = ? "
					+ "and PLANNEDDELIVERYDATE = ? and STATUS <> 4 order by BATCHJOBCONTENT_ID");
			stmt.setLong(1, departmentID);
			stmt.setDate(2, plannedDeliveryDate);
			rs = stmt.executeQuery();
			// All ids are read before any content is loaded, so no load runs while rows are still
			// being fetched.
			ArrayList<Long> ids = new ArrayList<Long>();
			while (rs.next())
				ids.add(Long.valueOf(rs.getLong(1)));
			for (Long id : ids)
			{
				BatchJobContent bjc = new BatchJobContent(id.longValue());
				// Each content is loaded through the LOAD query one at a time; no matching ids
				// gives an empty list.
				loadInfo(trans, bjc);
				contents.add(bjc);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// If the handler returns after an exception, the list holds whatever was loaded before it.
		return contents;
	}

	/**
	 * The planned delivery date of the batch job for the department (or, without one, for the
	 * customer's departments), or null.
	 */
	@Override
	public Date getPlannedDeliveryDate(Transaction trans, long batchJobID, long departmentID, long customerID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// min gives the earliest date when several contents match. Example: departmentID 0
			// with customerID 12 binds 12 into the subquery, which covers every department of
			// customer 12.
			stmt = trans.getConnection().prepareStatement("select min(bjc.PLANNEDDELIVERYDATE) from BATCHJOBCONTENT bjc where bjc.BATCHJOB_ID = ? "
					+ (departmentID > 0 ? "and bjc.DEPARTMENT_LINK_ID = ?"
							: "and bjc.DEPARTMENT_LINK_ID in (select d.DEPARTMENT_ID from DEPARTMENT d where d.CUSTOMER_ID = ?)"));
			stmt.setLong(1, batchJobID);
			stmt.setLong(2, departmentID > 0 ? departmentID : customerID);
			rs = stmt.executeQuery();
			// An aggregate always yields one row; with no matching contents its value is NULL,
			// which getDate returns as null.
			return rs.next() ? rs.getDate(1) : null;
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

	/**
	 * Whether the batch job still has contents that are not done (status 4).
	 */
	@Override
	public boolean hasAnotherBatchJobContent(Transaction trans, long batchJobID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select count(*) from BATCHJOBCONTENT where BATCHJOB_ID = ? and STATUS <> 4");
			stmt.setLong(1, batchJobID);
			rs = stmt.executeQuery();
			// count(*) always yields one row, so the result is true exactly when at least one
			// content of the job has a status other than 4.
			return rs.next() && rs.getLong(1) > 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Sets the number column (a status) of the row; gives the value set.
	 */
	@Override
	public Object updateColumn(Transaction trans, String tableName, String columnName, long id, int value, int sqlType) throws ServerArchipelException
	{
		// Passes the value boxed to the updateColumn overload that takes an object value; for
		// example, value 2 is written and Integer 2 is returned.
		updateColumn(trans, tableName, columnName, id, Integer.valueOf(value), sqlType);
		return Integer.valueOf(value);
	}

	/**
	 * The code of the workstation whose customer process list holds the department's content in
	 * work, when it is not the session's workstation; null otherwise.
	 */
	@Override
	public String useAtAnotherWorkstation(Transaction trans, long departmentID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Joins the department's status-2 contents to the customer process list details that
			// hold them, then to those lists' workstations, and keeps only workstations other than
			// the session's.
			stmt = trans.getConnection().prepareStatement("select w.CODE from BATCHJOBCONTENT bjc, CUSTOMERPROCESSLISTDETAIL cpld, CUSTOMERPROCESSLIST cpl, WORKSTATION w "
					+ "where bjc.DEPARTMENT_LINK_ID = ? and bjc.STATUS = 2 and cpld.BATCHJOBCONTENT_ID = bjc.BATCHJOBCONTENT_ID "
					+ "and cpld.CUSTOMERPROCESSLIST_ID = cpl.CUSTOMERPROCESSLIST_ID and cpl.WORKSTATION_ID = w.WORKSTATION_ID and cpl.WORKSTATION_ID <> ?");
			stmt.setLong(1, departmentID);
			// Without a session workstation -1 is bound, so a list at any workstation counts.
			stmt.setLong(2, getSession().getWorkstation() != null ? getSession().getWorkstation().getID() : -1);
			rs = stmt.executeQuery();
			// Only the first row is read and the query has no order, so when several workstations
			// match, which code comes back is not fixed.
			return rs.next() ? rs.getString(1) : null;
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
