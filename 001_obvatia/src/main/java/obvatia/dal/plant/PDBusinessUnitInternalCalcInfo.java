/*
 * Maps the internal calculation settings of a business unit to the BUSINESSUNITINTERNALCALCINFO
 * table and back. The constructor fills the base class's CREATE, STORE, LOAD and REMOVE
 * statements. create, store and loadInfo receive a statement and bind its parameters, and
 * bindFields supplies the value columns shared by insert and update. Reads, by ID in loadInfo or
 * by owning business unit in loadAll, use COLUMNS, whose left outer join brings in the processing
 * business unit's code and description. They then go through read, which depends on that exact
 * column order.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitInternalCalcInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence of the internal calculation settings of the business units (table
 * BUSINESSUNITINTERNALCALCINFO); the processing business unit is read with its code and
 * description.
 */
@Repository
public final class PDBusinessUnitInternalCalcInfo extends PersistenceDelegate<BusinessUnitInternalCalcInfo> implements IPDBusinessUnitInternalCalcInfo
{
	/**
	 * Nine columns, in the order read takes them: ID, business unit, processing business unit, its
	 * code and description, the two percentages, user and timestamp. The outer join keeps rows
	 * with no processing business unit, and their code and description come back null. The text
	 * ends in the from clause, so each query appends its own where.
	 */
	private static final String COLUMNS = "I.BUSINESSUNITINTERNALCALCINFO_ID, I.BUSINESSUNIT_ID, I.PROCESSINGBUSINESSUNIT_ID, PB.CODE, PB.DESCRIPTION, "
			+ "I.PERCENTAGELOG, I.PERCENTAGECOG, I.SYSTEMUSER_ID, I.TIMESTAMP "
			+ "from BUSINESSUNITINTERNALCALCINFO I left outer join BUSINESSUNIT PB on PB.BUSINESSUNIT_ID = I.PROCESSINGBUSINESSUNIT_ID ";

	public PDBusinessUnitInternalCalcInfo()
	{
		CREATE = "insert into BUSINESSUNITINTERNALCALCINFO (BUSINESSUNITINTERNALCALCINFO_ID, BUSINESSUNIT_ID, PROCESSINGBUSINESSUNIT_ID, "
				+ "PERCENTAGELOG, PERCENTAGECOG, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)";
		STORE = "update BUSINESSUNITINTERNALCALCINFO set BUSINESSUNIT_ID = ?, PROCESSINGBUSINESSUNIT_ID = ?, PERCENTAGELOG = ?, "
				+ "PERCENTAGECOG = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BUSINESSUNITINTERNALCALCINFO_ID = ?";
		LOAD = "select " + COLUMNS + "where I.BUSINESSUNITINTERNALCALCINFO_ID = ?";
		REMOVE = "delete from BUSINESSUNITINTERNALCALCINFO where BUSINESSUNITINTERNALCALCINFO_ID = ?";
	}

	/**
	 * Binds the six value columns from position col and returns the position after them. From 1 it
	 * fills 1 to 6 and returns 7; from 2 it fills 2 to 7. A missing business unit or processing
	 * business unit is bound as SQL NULL. The timestamp is the current time at binding, not a
	 * value taken from the object.
	 */
	private int bindFields(PreparedStatement stmt, int col, BusinessUnitInternalCalcInfo obj, long sysUserID) throws SQLException
	{
		if (obj.getBusinessUnit() == null)
			stmt.setNull(col++, Types.NUMERIC);
		else
			stmt.setLong(col++, obj.getBusinessUnit().getID());
		if (obj.getProcessingBusinessUnit() == null)
			stmt.setNull(col++, Types.NUMERIC);
		else
			stmt.setLong(col++, obj.getProcessingBusinessUnit().getID());
		stmt.setDouble(col++, obj.getPercentageLog());
		stmt.setDouble(col++, obj.getPercentageCog());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, BusinessUnitInternalCalcInfo obj, long sysUserID) throws Exception
	{
		// The ID comes from getTableNextID for this table and is bound as the first insert
		// parameter. The value columns follow from position 2, matching the column list of CREATE.
		long id = getTableNextID(conn, "BUSINESSUNITINTERNALCALCINFO");
		stmt.setLong(1, id);
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, BusinessUnitInternalCalcInfo obj, long sysUserID) throws Exception
	{
		// The value columns take positions 1 to 6, so the returned 7 is the where parameter for
		// the ID. An update that matches no row ends in an SQLException with NO_DATA_FOUND as
		// vendor code.
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col, obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, BusinessUnitInternalCalcInfo obj) throws Exception
	{
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			// A missing ID is reported as an SQLException with vendor code NO_DATA_FOUND, and the
			// object is left unread.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, obj);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	private void read(ResultSet rs, BusinessUnitInternalCalcInfo obj) throws SQLException
	{
		int col = 1;
		obj.setID(rs.getLong(col++));
		// getLong returns 0 for SQL NULL, so wasNull is what tells no business unit apart from one
		// with ID 0.
		long businessUnitID = rs.getLong(col++);
		obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(businessUnitID));
		long processingID = rs.getLong(col++);
		// With no processing business unit, the code and description columns are skipped. col goes
		// from 4 to 6, so the log percentage is still read from column 6.
		if (rs.wasNull())
		{
			obj.setProcessingBusinessUnit(null);
			col += 2;
		}
		else
		{
			BusinessUnit processing = new BusinessUnit(processingID, rs.getString(col++));
			processing.setDescription(rs.getString(col++));
			obj.setProcessingBusinessUnit(processing);
		}
		obj.setPercentageLog(rs.getDouble(col++));
		obj.setPercentageCog(rs.getDouble(col++));
		obj.setSystemUserID(rs.getLong(col++));
		obj.setTimestamp(rs.getTimestamp(col++));
	}

	/**
	 * The internal calculation settings of the business unit, by processing business unit.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public ArrayList loadAll(Transaction trans, long businessUnitID) throws ServerArchipelException
	{
		ArrayList<BusinessUnitInternalCalcInfo> list = new ArrayList<BusinessUnitInternalCalcInfo>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Sorted by the processing business unit's code. Rows without one have a null code,
			// and where they land in the order depends on the database.
			stmt = trans.getConnection().prepareStatement("select " + COLUMNS + "where I.BUSINESSUNIT_ID = ? order by PB.CODE");
			stmt.setLong(1, businessUnitID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				BusinessUnitInternalCalcInfo info = new BusinessUnitInternalCalcInfo();
				read(rs, info);
				list.add(info);
			}
		}
		catch (Exception ex)
		{
			// Any failure, including one while reading a single row, goes to
			// ExceptionHandlerServer.handle. If that returns, the rows read so far are returned.
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}
}
