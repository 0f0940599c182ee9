/*
 * Maps BUPreWashDaysDefinition objects to rows of BUPREWASHDAYSDEFINITION. Each row holds one
 * business unit, a start date, seven prewash day counts, the system user and a timestamp. The
 * constructor sets the SQL that the PersistenceDelegate base prepares; create, store and loadInfo
 * then bind and read those prepared statements. create and store share bindFields, so both write
 * the same eleven columns in the same order.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.BUPreWashDaysDefinition;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

/**
 * Persistence of the pre wash days definitions of the business units (table
 * BUPREWASHDAYSDEFINITION).
 */
@Repository
public final class PDBUPreWashDaysDefinition extends PersistenceDelegate<BUPreWashDaysDefinition> implements IPDBUPreWashDaysDefinition
{
	/**
	 * Shared by CREATE and LOAD, so the day columns keep the order 1 to 7 that the loops in
	 * bindFields and loadInfo rely on.
	 */
	private static final String DAYS = "PREWASH_DAY1, PREWASH_DAY2, PREWASH_DAY3, PREWASH_DAY4, PREWASH_DAY5, PREWASH_DAY6, PREWASH_DAY7";

	public PDBUPreWashDaysDefinition()
	{
		// Twelve placeholders: the id, followed by the eleven columns that bindFields fills.
		CREATE = "insert into BUPREWASHDAYSDEFINITION (BUPREWASHDAYSDEFINITION_ID, BUSINESSUNIT_ID, STARTDATE, " + DAYS
				+ ", SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// The id is the twelfth parameter, after the eleven that bindFields sets starting at index
		// 1.
		STORE = "update BUPREWASHDAYSDEFINITION set BUSINESSUNIT_ID = ?, STARTDATE = ?, PREWASH_DAY1 = ?, PREWASH_DAY2 = ?, "
				+ "PREWASH_DAY3 = ?, PREWASH_DAY4 = ?, PREWASH_DAY5 = ?, PREWASH_DAY6 = ?, PREWASH_DAY7 = ?, SYSTEMUSER_ID = ?, "
				+ "TIMESTAMP = ? where BUPREWASHDAYSDEFINITION_ID = ?";
		LOAD = "select BUPREWASHDAYSDEFINITION_ID, BUSINESSUNIT_ID, STARTDATE, " + DAYS
				+ ", SYSTEMUSER_ID, TIMESTAMP from BUPREWASHDAYSDEFINITION where BUPREWASHDAYSDEFINITION_ID = ?";
		REMOVE = "delete from BUPREWASHDAYSDEFINITION where BUPREWASHDAYSDEFINITION_ID = ?";
	}

	private int bindFields(PreparedStatement stmt, int col, BUPreWashDaysDefinition obj, long sysUserID) throws SQLException
	{
		// A missing business unit is written as SQL NULL; loadInfo turns NULL back into null
		// through wasNull.
		if (obj.getBusinessUnit() == null)
			stmt.setNull(col++, Types.NUMERIC);
		else
			stmt.setLong(col++, obj.getBusinessUnit().getID());
		stmt.setDate(col++, obj.getStartDate());
		for (int day = 1; day <= 7; day++)
			stmt.setInt(col++, obj.getPreWashDays(day));
		stmt.setLong(col++, sysUserID);
		// The timestamp written is the time of writing, not the one held by obj.
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, BUPreWashDaysDefinition obj, long sysUserID) throws Exception
	{
		// The new id comes from getTableNextID on the same connection and is returned to the
		// caller.
		long id = getTableNextID(conn, "BUPREWASHDAYSDEFINITION");
		stmt.setLong(1, id);
		// Fills parameters 2 to 12.
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, BUPreWashDaysDefinition obj, long sysUserID) throws Exception
	{
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col, obj.getID());
		// Zero updated rows means the id matched no row; this is reported as an SQLException that
		// carries ExceptionHandlerServer.NO_DATA_FOUND as its vendor code.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, BUPreWashDaysDefinition obj) throws Exception
	{
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Column 1 is the id, which obj already holds, so reading starts at column 2.
			int col = 2;
			long businessUnitID = rs.getLong(col++);
			obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(businessUnitID));
			obj.setStartDate(rs.getDate(col++));
			for (int day = 1; day <= 7; day++)
				obj.setPreWashDays(day, rs.getInt(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
}
