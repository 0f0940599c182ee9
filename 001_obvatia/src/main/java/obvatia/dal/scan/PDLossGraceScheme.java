/*
 * Maps LossGraceScheme objects to rows of LOSSGRACESCHEME, together with their descriptions, which
 * pdDescriptionObject keeps in LOSSGRACESCHEME_DESC. loadInfo fills code, user and timestamp from
 * the row and then asks the helper for all descriptions. createOrStore, used by both create and
 * store, writes the main row first and the descriptions after it, keyed by the object's ID.
 */
package obvatia.dal.scan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.scan.LossGraceScheme;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of LossGraceScheme: the rows of table LOSSGRACESCHEME.
 */
@Repository
public class PDLossGraceScheme extends PersistenceDelegate<LossGraceScheme> implements IPDLossGraceScheme
{
	/**
	 * One helper for the description rows of this table, made in the constructor and used by both
	 * load and store with the object's key.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	public PDLossGraceScheme()
	{
		TABLENAME = "LOSSGRACESCHEME";
		TABLENAME_ID = "LOSSGRACESCHEME_ID";
		CREATE = "insert into LOSSGRACESCHEME (LOSSGRACESCHEME_ID, CODE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		LOAD = "select LOSSGRACESCHEME_ID, CODE, SYSTEMUSER_ID, TIMESTAMP from LOSSGRACESCHEME where LOSSGRACESCHEME_ID = ?";
		STORE = "update LOSSGRACESCHEME set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LOSSGRACESCHEME_ID = ?";
		REMOVE = "delete from LOSSGRACESCHEME where LOSSGRACESCHEME_ID = ?";
		pdDescriptionObject = new DescriptionObjectPDHelper("LOSSGRACESCHEME_DESC");
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, LossGraceScheme obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// column 1 is the key, which the object holds already
			int index = 2;
			obj.setCode(rs.getString(index++));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
			// Descriptions are read on the same connection after the main row, so a missing row
			// fails before any description lookup.
			obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, obj.getID()));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, LossGraceScheme obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, LossGraceScheme obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, LossGraceScheme obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			// The key must be on obj before the end of this method, because storeDescriptions
			// takes it from obj.getID().
			id = getTableNextID(conn, "LOSSGRACESCHEME");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		stmt.setString(index++, obj.getCode());
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// Updating a vanished row throws here, before any description is written.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// Runs for inserts and updates alike, with the same user as the main row.
		pdDescriptionObject.storeDescriptions(conn, obj.getID(), sysUserID, obj.getAllDescriptions());
		// obj's timestamp changes only after both the row and its descriptions have been written.
		obj.setTimestamp(now);
		return id;
	}
}
