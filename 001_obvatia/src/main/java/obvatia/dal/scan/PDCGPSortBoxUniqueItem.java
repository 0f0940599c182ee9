/*
 * Maps CGPSORTBOXUNIQUEITEM rows, each linking one sort box to one garment, to
 * CGPSortBoxUniqueItem objects. The constructor sets the inherited statement strings. loadInfo
 * reads the LOAD result by position, and create and store share createOrStore, which binds in the
 * column order of FIELDS. removeRecords is a general delete on two columns, run on the caller's
 * Transaction.
 */
package obvatia.dal.scan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.bl.scan.CGPSortBox;
import obvatia.bl.scan.CGPSortBoxUniqueItem;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of CGPSortBoxUniqueItem: the rows of table CGPSORTBOXUNIQUEITEM, a garment in a CGP
 * sort box.
 */
@Repository
public class PDCGPSortBoxUniqueItem extends PersistenceDelegate<CGPSortBoxUniqueItem> implements IPDCGPSortBoxUniqueItem
{
	private static final String FIELDS = "CGPSORTBOXUNIQUEITEM_ID, CGPSORTBOX_ID, UNIQUEITEM_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDCGPSortBoxUniqueItem()
	{
		TABLENAME = "CGPSORTBOXUNIQUEITEM";
		TABLENAME_ID = "CGPSORTBOXUNIQUEITEM_ID";
		// The count passed to getParams matches the five columns of FIELDS.
		CREATE = "insert into CGPSORTBOXUNIQUEITEM (" + FIELDS + ") values (" + getParams(5) + ")";
		LOAD = "select " + FIELDS + " from CGPSORTBOXUNIQUEITEM where CGPSORTBOXUNIQUEITEM_ID = ?";
		STORE = "update CGPSORTBOXUNIQUEITEM set CGPSORTBOX_ID = ?, UNIQUEITEM_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CGPSORTBOXUNIQUEITEM_ID = ?";
		REMOVE = "delete from CGPSORTBOXUNIQUEITEM where CGPSORTBOXUNIQUEITEM_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CGPSortBoxUniqueItem obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int index = 2;
			// Both references are built without a NULL check, so a NULL column would give an
			// object with ID 0.
			obj.setCgpSortBox(new CGPSortBox(rs.getLong(index++)));
			obj.setUniqueItem(new UniqueItemPool(rs.getLong(index++)));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CGPSortBoxUniqueItem obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CGPSortBoxUniqueItem obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * An insert binds the new ID, box, item, user and time (5 values). An update binds the last
	 * four, then the key, to match STORE.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CGPSortBoxUniqueItem obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			id = getTableNextID(conn, "CGPSORTBOXUNIQUEITEM");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		// Both references must be set; getID on a null one throws before anything is written.
		stmt.setLong(index++, obj.getCgpSortBox().getID());
		stmt.setLong(index++, obj.getUniqueItem().getID());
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
		obj.setTimestamp(now);
		return id;
	}

	/**
	 * Deletes the rows of the table whose two columns hold the values; gives how many went.
	 */
	@Override
	public Object removeRecords(Transaction trans, String tableName, String columnName, long value, String columnName2, long value2) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Table and column names go into the SQL text as given, so they must be valid
			// identifiers; only the two values are bound.
			stmt = trans.getConnection().prepareStatement("delete from " + tableName + " where " + columnName + " = ? and " + columnName2 + " = ?");
			stmt.setLong(1, value);
			stmt.setLong(2, value2);
			// Returns the count of deleted rows, boxed; the result is also 0 when handle returns
			// after an error.
			return Integer.valueOf(stmt.executeUpdate());
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
		return Integer.valueOf(0);
	}
}
