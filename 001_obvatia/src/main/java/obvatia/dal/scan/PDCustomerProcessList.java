/*
 * Maps CUSTOMERPROCESSLIST rows to CustomerProcessList objects and answers which sorting colors
 * are in use. A process list is reached from batch job contents through CUSTOMERPROCESSLISTDETAIL,
 * so most queries join that table, and also BATCHJOBCONTENT when only contents with status 2
 * count. The constructor sets the inherited statements used by loadInfo, create and store; the
 * other methods run their own SQL on the caller's Transaction. Errors go to
 * ExceptionHandlerServer.handle, after which the methods return false, null or whatever they had
 * collected.
 */
package obvatia.dal.scan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.product.SortingColor;
import obvatia.bl.scan.CustomerProcessList;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of CustomerProcessList: the rows of table CUSTOMERPROCESSLIST, the sorting color
 * that a workstation gives to the departments (their batch job contents, in
 * CUSTOMERPROCESSLISTDETAIL) it processes.
 */
@Repository
public class PDCustomerProcessList extends PersistenceDelegate<CustomerProcessList> implements IPDCustomerProcessList
{
	/**
	 * Column order used by CREATE and LOAD; loadInfo and createOrStore depend on it by position.
	 */
	private static final String FIELDS = "CUSTOMERPROCESSLIST_ID, SORTINGCOLOR_ID, WORKSTATION_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDCustomerProcessList()
	{
		TABLENAME = "CUSTOMERPROCESSLIST";
		TABLENAME_ID = "CUSTOMERPROCESSLIST_ID";
		CREATE = "insert into CUSTOMERPROCESSLIST (" + FIELDS + ") values (" + getParams(5) + ")";
		LOAD = "select " + FIELDS + " from CUSTOMERPROCESSLIST where CUSTOMERPROCESSLIST_ID = ?";
		STORE = "update CUSTOMERPROCESSLIST set SORTINGCOLOR_ID = ?, WORKSTATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERPROCESSLIST_ID = ?";
		REMOVE = "delete from CUSTOMERPROCESSLIST where CUSTOMERPROCESSLIST_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerProcessList obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int index = 2;
			// getLong followed by wasNull turns a NULL color or workstation into a null reference
			// instead of an object with ID 0.
			long sortingColorID = rs.getLong(index++);
			obj.setSortingcolor(rs.wasNull() ? null : new SortingColor(sortingColorID));
			long workstationID = rs.getLong(index++);
			obj.setWorkstation(rs.wasNull() ? null : new Workstation(workstationID));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerProcessList obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerProcessList obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * An insert binds ID, color, workstation, user and time. An update binds the last four and
	 * then the key, matching STORE. A missing color or workstation is written as SQL NULL so the
	 * slot count stays the same.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CustomerProcessList obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			id = getTableNextID(conn, "CUSTOMERPROCESSLIST");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		if (obj.getSortingcolor() != null)
			stmt.setLong(index++, obj.getSortingcolor().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getWorkstation() != null)
			stmt.setLong(index++, obj.getWorkstation().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		// An update that touches no row raises NO_DATA_FOUND. An insert returns the new ID and an
		// update returns 0.
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setTimestamp(now);
		return id;
	}

	/**
	 * Deletes the details of the batch job content, and the process lists that keep no detail.
	 */
	@Override
	public void deleteCPLForBatchJobContent(Transaction trans, long batchJobContentID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			Connection con = trans.getConnection();
			// Details go first. The second delete then drops every process list left without any
			// detail, of any batch job content, not only the one touched here.
			stmt = con.prepareStatement("delete from CUSTOMERPROCESSLISTDETAIL where BATCHJOBCONTENT_ID = ?");
			stmt.setLong(1, batchJobContentID);
			stmt.executeUpdate();
			// The first statement is closed before the variable is reused, so finally has only the
			// second left to close.
			DbUtils.close(stmt);
			stmt = con.prepareStatement("delete from CUSTOMERPROCESSLIST cpl where not exists (select 1 from CUSTOMERPROCESSLISTDETAIL cpld "
					+ "where cpld.CUSTOMERPROCESSLIST_ID = cpl.CUSTOMERPROCESSLIST_ID)");
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Whether another process list of the same workstation with contents in work has the list's
	 * sorting color already.
	 */
	@Override
	public boolean existsColorPerWorkstation(Transaction trans, PersistentObject po, boolean bCreateOrStore) throws ServerArchipelException
	{
		CustomerProcessList cpl = (CustomerProcessList) po;
		if (cpl.getSortingcolor() == null)
			return false;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The workstation test is built as "= ?" or "is null" so that a list without a
			// workstation is compared with the other lists without one, since = never matches
			// NULL. The list itself is left out by ID, and only lists with a detail whose content
			// has status 2 count.
			stmt = trans.getConnection().prepareStatement("select count(*) from CUSTOMERPROCESSLIST cpl where cpl.SORTINGCOLOR_ID = ? "
					+ "and cpl.WORKSTATION_ID " + (cpl.getWorkstation() != null ? "= ?" : "is null") + " and cpl.CUSTOMERPROCESSLIST_ID <> ? "
					+ "and exists (select 1 from CUSTOMERPROCESSLISTDETAIL cpld, BATCHJOBCONTENT bjc where cpld.CUSTOMERPROCESSLIST_ID = cpl.CUSTOMERPROCESSLIST_ID "
					+ "and cpld.BATCHJOBCONTENT_ID = bjc.BATCHJOBCONTENT_ID and bjc.STATUS = 2)");
			int index = 1;
			stmt.setLong(index++, cpl.getSortingcolor().getID());
			if (cpl.getWorkstation() != null)
				stmt.setLong(index++, cpl.getWorkstation().getID());
			// a list being made has no ID yet
			stmt.setLong(index++, bCreateOrStore && cpl.getID() <= 0 ? -1 : cpl.getID());
			rs = stmt.executeQuery();
			// True when at least one other list clashes; a row with count 0 gives false.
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
	 * The process list of the department's latest batch job content, or null.
	 */
	@Override
	public CustomerProcessList getCustomerProcessList(Transaction trans, long departmentID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Sorted by content ID descending, so the first row is the detail with the
			// department's highest content ID; only that row is read.
			stmt = trans.getConnection().prepareStatement("select cpld.CUSTOMERPROCESSLIST_ID from CUSTOMERPROCESSLISTDETAIL cpld, BATCHJOBCONTENT bjc "
					+ "where cpld.BATCHJOBCONTENT_ID = bjc.BATCHJOBCONTENT_ID and bjc.DEPARTMENT_LINK_ID = ? order by bjc.BATCHJOBCONTENT_ID desc");
			stmt.setLong(1, departmentID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			CustomerProcessList cpl = new CustomerProcessList(rs.getLong(1));
			// The list is loaded fully before it is returned.
			loadInfo(trans, cpl);
			return cpl;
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

	@Override
	public SortingColor getSortingColorOfBJC(Transaction trans, long batchJobContentID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Lists without a color are skipped; if the content belongs to several colored lists,
			// only the first row returned is used.
			stmt = trans.getConnection().prepareStatement("select cpl.SORTINGCOLOR_ID from CUSTOMERPROCESSLIST cpl, CUSTOMERPROCESSLISTDETAIL cpld "
					+ "where cpld.CUSTOMERPROCESSLIST_ID = cpl.CUSTOMERPROCESSLIST_ID and cpld.BATCHJOBCONTENT_ID = ? and cpl.SORTINGCOLOR_ID is not null");
			stmt.setLong(1, batchJobContentID);
			rs = stmt.executeQuery();
			return rs.next() ? new SortingColor(rs.getLong(1)) : null;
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
	 * The sorting colors of the process lists with contents in work.
	 */
	@Override
	public List getUsedSortingColors(Transaction trans) throws ServerArchipelException
	{
		List colors = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// distinct keeps one entry per color even when several lists or contents share it. The
			// list is empty when no color is in use, or when handle returns after an error.
			stmt = trans.getConnection().prepareStatement("select distinct cpl.SORTINGCOLOR_ID from CUSTOMERPROCESSLIST cpl, CUSTOMERPROCESSLISTDETAIL cpld, BATCHJOBCONTENT bjc "
					+ "where cpld.CUSTOMERPROCESSLIST_ID = cpl.CUSTOMERPROCESSLIST_ID and cpld.BATCHJOBCONTENT_ID = bjc.BATCHJOBCONTENT_ID and bjc.STATUS = 2 "
					+ "and cpl.SORTINGCOLOR_ID is not null");
			rs = stmt.executeQuery();
			while (rs.next())
				colors.add(new SortingColor(rs.getLong(1)));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return colors;
	}
}
