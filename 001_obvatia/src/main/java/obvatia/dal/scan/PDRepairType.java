/*
 * Maps RepairType objects to REPAIRTYPE rows and keeps their translated descriptions in
 * REPAIRTYPE_DESC through a DescriptionObjectPDHelper. loadInfo reads the row first and then the
 * descriptions. createOrStore writes the row and stores the descriptions only after that write has
 * succeeded.
 */
package obvatia.dal.scan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.scan.RepairType;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of RepairType: the rows of table REPAIRTYPE.
 */
@Repository
public class PDRepairType extends PersistenceDelegate<RepairType> implements IPDRepairType
{
	/**
	 * This helper is bound to the description table REPAIRTYPE_DESC and is given the type's ID on
	 * every load and store.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	public PDRepairType()
	{
		TABLENAME = "REPAIRTYPE";
		TABLENAME_ID = "REPAIRTYPE_ID";
		// An insert lists seven columns with the key first; STORE binds six values and the key
		// last, so both statements take seven parameters in the order createOrStore binds them.
		CREATE = "insert into REPAIRTYPE (REPAIRTYPE_ID, CATEGORY, CODE, DEFAULTFOR, DEFAULTTIME, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		LOAD = "select REPAIRTYPE_ID, CATEGORY, CODE, DEFAULTFOR, DEFAULTTIME, SYSTEMUSER_ID, TIMESTAMP from REPAIRTYPE where REPAIRTYPE_ID = ?";
		STORE = "update REPAIRTYPE set CATEGORY = ?, CODE = ?, DEFAULTFOR = ?, DEFAULTTIME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where REPAIRTYPE_ID = ?";
		REMOVE = "delete from REPAIRTYPE where REPAIRTYPE_ID = ?";
		pdDescriptionObject = new DescriptionObjectPDHelper("REPAIRTYPE_DESC");
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, RepairType obj) throws Exception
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
			obj.setCategory(rs.getInt(index++));
			obj.setCode(rs.getString(index++));
			obj.setDefaultFor(rs.getInt(index++));
			obj.setDefaultTime(rs.getInt(index++));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
			// Descriptions are loaded by the type's ID on the same connection, after the main row
			// has been found; a missing row throws before this call.
			obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, obj.getID()));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, RepairType obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, RepairType obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, RepairType obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			id = getTableNextID(conn, "REPAIRTYPE");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		// CATEGORY is bound with setLong here but read back with getInt in loadInfo, so a value
		// must fit an int to come back unchanged.
		stmt.setLong(index++, obj.getCategory());
		stmt.setString(index++, obj.getCode());
		stmt.setInt(index++, obj.getDefaultFor());
		stmt.setInt(index++, obj.getDefaultTime());
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// On an insert obj.getID() is the key set above, so a new type's descriptions are keyed to
		// the row just inserted. On an update a missing row has already thrown, so descriptions
		// are written only for an existing type.
		pdDescriptionObject.storeDescriptions(conn, obj.getID(), sysUserID, obj.getAllDescriptions());
		obj.setTimestamp(now);
		return id;
	}
}
