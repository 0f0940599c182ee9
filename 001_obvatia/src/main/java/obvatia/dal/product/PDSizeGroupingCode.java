/*
 * Maps SizeGroupingCode objects to rows of SIZEGROUPINGCODE, whose code and single description are
 * plain columns of the row, with no separate description table. The base delegate runs the
 * constructor's SQL strings and hands the statements to loadInfo, create and store, and both
 * writes share createOrStore.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.product.SizeGroupingCode;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of SizeGroupingCode: the rows of table SIZEGROUPINGCODE.
 */
@Repository
public class PDSizeGroupingCode extends PersistenceDelegate<SizeGroupingCode> implements IPDSizeGroupingCode
{
	public PDSizeGroupingCode()
	{
		TABLENAME = "SIZEGROUPINGCODE";
		TABLENAME_ID = "SIZEGROUPINGCODE_ID";
		// The key is first in the insert and last in the update, so its binding position depends
		// on the operation.
		CREATE = "insert into SIZEGROUPINGCODE (SIZEGROUPINGCODE_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		LOAD = "select SIZEGROUPINGCODE_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from SIZEGROUPINGCODE where SIZEGROUPINGCODE_ID = ?";
		STORE = "update SIZEGROUPINGCODE set CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SIZEGROUPINGCODE_ID = ?";
		REMOVE = "delete from SIZEGROUPINGCODE where SIZEGROUPINGCODE_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, SizeGroupingCode obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing key raises NO_DATA_FOUND instead of leaving the object unfilled.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// column 1 is the key, which the object holds already
			int index = 2;
			obj.setCode(rs.getString(index++));
			obj.setDescription(rs.getString(index++));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, SizeGroupingCode obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, SizeGroupingCode obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, SizeGroupingCode obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		// For example, an insert binds the key at 1, CODE at 2, DESCRIPTION at 3, user at 4 and
		// time at 5; an update binds CODE at 1 through time at 4 and the key at 5.
		if (createOperation)
		{
			id = getTableNextID(conn, "SIZEGROUPINGCODE");
			// The new key goes into the object before the insert runs.
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		stmt.setString(index++, obj.getCode());
		stmt.setString(index++, obj.getDescription());
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// Zero updated rows on an update means no row has the key, reported as NO_DATA_FOUND.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setTimestamp(now);
		// id stays 0 on update, so the result is the new key only for an insert.
		return id;
	}
}
