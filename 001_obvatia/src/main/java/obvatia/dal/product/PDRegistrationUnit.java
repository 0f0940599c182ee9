/*
 * Maps RegistrationUnit objects to rows of REGISTRATIONUNIT and keeps their translated
 * descriptions in REGISTRATIONUNIT_DESC through a DescriptionObjectPDHelper. The base delegate
 * runs the constructor's SQL strings and hands the statements to loadInfo, create and store. Both
 * writes go through createOrStore. Every read or write of the row is followed by the matching read
 * or write of the descriptions under the same key.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.product.RegistrationUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of RegistrationUnit: the rows of table REGISTRATIONUNIT.
 */
@Repository
public class PDRegistrationUnit extends PersistenceDelegate<RegistrationUnit> implements IPDRegistrationUnit
{
	/**
	 * Helper bound to REGISTRATIONUNIT_DESC, addressed by the unit's id.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	public PDRegistrationUnit()
	{
		TABLENAME = "REGISTRATIONUNIT";
		TABLENAME_ID = "REGISTRATIONUNIT_ID";
		// Here the key is the first insert column but the last update parameter, so createOrStore
		// binds it at a different place for each.
		CREATE = "insert into REGISTRATIONUNIT (REGISTRATIONUNIT_ID, DECIMALS, CODE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		LOAD = "select REGISTRATIONUNIT_ID, DECIMALS, CODE, SYSTEMUSER_ID, TIMESTAMP from REGISTRATIONUNIT where REGISTRATIONUNIT_ID = ?";
		STORE = "update REGISTRATIONUNIT set DECIMALS = ?, CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where REGISTRATIONUNIT_ID = ?";
		REMOVE = "delete from REGISTRATIONUNIT where REGISTRATIONUNIT_ID = ?";
		pdDescriptionObject = new DescriptionObjectPDHelper("REGISTRATIONUNIT_DESC");
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, RegistrationUnit obj) throws Exception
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
			obj.setDecimals(rs.getInt(index++));
			obj.setCode(rs.getString(index++));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
			// Descriptions come from a separate read on the same connection, keyed by the unit's
			// id.
			obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, obj.getID()));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, RegistrationUnit obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, RegistrationUnit obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, RegistrationUnit obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		// For example, an insert binds the key at 1, DECIMALS at 2, CODE at 3, user at 4 and time
		// at 5; an update binds DECIMALS at 1 through time at 4 and the key at 5 in the where
		// clause.
		if (createOperation)
		{
			id = getTableNextID(conn, "REGISTRATIONUNIT");
			// The key goes into the object before the write, so storeDescriptions below can use
			// obj.getID() in both cases.
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		stmt.setInt(index++, obj.getDecimals());
		stmt.setString(index++, obj.getCode());
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// Only an update checks the count; zero rows means no row has the key.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// Descriptions are written after the row, on the same connection, for inserts and updates
		// alike.
		pdDescriptionObject.storeDescriptions(conn, obj.getID(), sysUserID, obj.getAllDescriptions());
		obj.setTimestamp(now);
		// The new key on insert; 0 on update, because id is set only when creating.
		return id;
	}
}
