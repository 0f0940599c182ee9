/*
 * Maps SetContents objects to rows of SETCONTENTS, which hold only a key, the last user and a
 * timestamp. The base delegate runs the constructor's SQL strings and hands the statements to
 * loadInfo, create and store. The two writes share bind, which works because CREATE and STORE take
 * the same three parameters in the same order.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import obvatia.bl.product.SetContents;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

import org.springframework.stereotype.Repository;

/**
 * Persistence of SetContents: the rows of table SETCONTENTS (the entity holds its key, user and
 * time only).
 */
@Repository
public class PDSetContents extends PersistenceDelegate<SetContents> implements IPDSetContents
{
	public PDSetContents()
	{
		TABLENAME = "SETCONTENTS";
		TABLENAME_ID = "SETCONTENTS_ID";
		CREATE = "insert into SETCONTENTS (SYSTEMUSER_ID, TIMESTAMP, SETCONTENTS_ID) values (" + getParams(3) + ")";
		LOAD = "select SETCONTENTS_ID, SYSTEMUSER_ID, TIMESTAMP from SETCONTENTS where SETCONTENTS_ID = ?";
		STORE = "update SETCONTENTS set SYSTEMUSER_ID = ?, TIMESTAMP = ? where SETCONTENTS_ID = ?";
		REMOVE = "delete from SETCONTENTS where SETCONTENTS_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, SetContents obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Only columns 2 and 3 are read, because column 1 is the key the object already holds.
			obj.setSystemUserID(rs.getLong(2));
			obj.setTimestamp(rs.getTimestamp(3));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, SetContents obj, long sysUserID) throws Exception
	{
		// The new row's key comes from getTableNextID on SETCONTENTS and is what create returns.
		long id = getTableNextID(conn, "SETCONTENTS");
		bind(stmt, obj, sysUserID, id);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, SetContents obj, long sysUserID) throws Exception
	{
		bind(stmt, obj, sysUserID, obj.getID());
		// Zero updated rows means no row has the key, reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Binds the user, then the current time, then the key, and puts that same time in the object
	 * before the statement runs.
	 */
	private void bind(PreparedStatement stmt, SetContents obj, long sysUserID, long id) throws SQLException
	{
		stmt.setLong(1, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(2, now);
		stmt.setLong(3, id);
		obj.setTimestamp(now);
	}
}
