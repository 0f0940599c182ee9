/*
 * Maps SortingColor objects to and from rows of SORTINGCOLOR. The constructor sets the SQL texts,
 * and the methods below bind and read their placeholders and columns by position, so the bind
 * order here must match CREATE, LOAD and STORE column for column.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.bl.product.SortingColor;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of SortingColor: the rows of table SORTINGCOLOR.
 */
@Repository
public class PDSortingColor extends PersistenceDelegate<SortingColor> implements IPDSortingColor
{
	public PDSortingColor()
	{
		TABLENAME = "SORTINGCOLOR";
		TABLENAME_ID = "SORTINGCOLOR_ID";
		CREATE = "insert into SORTINGCOLOR (SORTINGCOLOR_ID, COLOR, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		LOAD = "select SORTINGCOLOR_ID, COLOR, SYSTEMUSER_ID, TIMESTAMP from SORTINGCOLOR where SORTINGCOLOR_ID = ?";
		STORE = "update SORTINGCOLOR set COLOR = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTINGCOLOR_ID = ?";
		REMOVE = "delete from SORTINGCOLOR where SORTINGCOLOR_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, SortingColor obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// No row for the key becomes a NO_DATA_FOUND SQLException rather than an object that
			// is left unfilled.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// column 1 is the key, which the object holds already
			int index = 2;
			obj.setColor(rs.getString(index++));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, SortingColor obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, SortingColor obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, SortingColor obj, long sysUserID, boolean createOperation) throws Exception
	{
		// The id stays 0 on an update, so store gets 0 back; on insert the bindings run 1 key, 2
		// COLOR, 3 SYSTEMUSER_ID, 4 TIMESTAMP, and on update 1 COLOR, 2 SYSTEMUSER_ID, 3
		// TIMESTAMP, 4 key.
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			// Every insert takes a new key and gives it to the object before anything is bound.
			id = getTableNextID(conn, "SORTINGCOLOR");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		stmt.setString(index++, obj.getColor());
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// Only an update checks the count: zero rows means no row has this key any more, and that
		// is reported like a failed load.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// The object gets the same timestamp that was written, so it matches the stored row.
		obj.setTimestamp(now);
		return id;
	}
}
