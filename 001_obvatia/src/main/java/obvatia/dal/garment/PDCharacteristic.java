/*
 * Maps Characteristic objects to rows of CHARACTERISTIC: data type, default number and text,
 * length, limits, decimals, code and two yes/no flags. bindFields binds these plus the system user
 * and timestamp, so create and store share one binding order, and loadInfo reads them back by the
 * same positions. setDouble and getDouble keep a missing number as SQL null instead of 0.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.Characteristic;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of characteristic (table CHARACTERISTIC).
 */
@Repository
public final class PDCharacteristic extends PersistenceDelegate<Characteristic> implements IPDCharacteristic {

	public PDCharacteristic() {
		CREATE = "insert into CHARACTERISTIC (CHARACTERISTIC_ID, DATATYPE, DEFNUMBERVALUE, DEFSTRINGVALUE, KEEPVALUE, LENGTH, MANDATORY, MAXVALUE, MINVALUE, DECIMALS, CODE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update CHARACTERISTIC set DATATYPE = ?, DEFNUMBERVALUE = ?, DEFSTRINGVALUE = ?, KEEPVALUE = ?, LENGTH = ?, MANDATORY = ?, MAXVALUE = ?, MINVALUE = ?, DECIMALS = ?, CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CHARACTERISTIC_ID = ?";
		LOAD = "select CHARACTERISTIC_ID, DATATYPE, DEFNUMBERVALUE, DEFSTRINGVALUE, KEEPVALUE, LENGTH, MANDATORY, MAXVALUE, MINVALUE, DECIMALS, CODE, SYSTEMUSER_ID, TIMESTAMP from CHARACTERISTIC where CHARACTERISTIC_ID = ?";
		REMOVE = "delete from CHARACTERISTIC where CHARACTERISTIC_ID = ?";
	}

	/**
	 * Binds twelve columns from col onward and returns the next free column. Create starts at 2
	 * and gets 14 back; store starts at 1 and gets 13, which is where the key goes.
	 */
	private int bindFields(PreparedStatement stmt, int col, Characteristic obj, long sysUserID) throws SQLException {
		stmt.setInt(col++, obj.getDatatype());
		setDouble(stmt, col++, obj.getDefNumberValue());
		stmt.setString(col++, obj.getDefStringValue());
		// Flags are stored as "Y" or "N", and loadInfo treats anything other than "Y", including
		// null, as false.
		stmt.setString(col++, obj.isKeepValue() ? "Y" : "N");
		stmt.setInt(col++, obj.getLength());
		stmt.setString(col++, obj.isMandatory() ? "Y" : "N");
		setDouble(stmt, col++, obj.getMaxValue());
		setDouble(stmt, col++, obj.getMinValue());
		stmt.setInt(col++, obj.getDecimals());
		stmt.setString(col++, obj.getCode());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	/**
	 * The key is bound at column 1 and returned. The value bindFields returns is not needed, since
	 * CREATE ends at column 13.
	 */
	@Override
	public long create(Connection conn, PreparedStatement stmt, Characteristic obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "CHARACTERISTIC");
		stmt.setLong(1, id);
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, Characteristic obj, long sysUserID) throws Exception {
		// The returned column, 13, is where the where clause key belongs. Zero updated rows means
		// no row had the key and raises NO_DATA_FOUND.
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, Characteristic obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			// Integer columns read with getInt come back as 0 when SQL null, unlike the three
			// numbers read through getDouble.
			obj.setDatatype(rs.getInt(col++));
			obj.setDefNumberValue(getDouble(rs, col++));
			obj.setDefStringValue(rs.getString(col++));
			obj.setKeepValue("Y".equals(rs.getString(col++)));
			obj.setLength(rs.getInt(col++));
			obj.setMandatory("Y".equals(rs.getString(col++)));
			obj.setMaxValue(getDouble(rs, col++));
			obj.setMinValue(getDouble(rs, col++));
			obj.setDecimals(rs.getInt(col++));
			obj.setCode(rs.getString(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/** The number, or SQL null when it is not set. */
	private static void setDouble(PreparedStatement stmt, int col, Double value) throws SQLException {
		if (value == null) {
			stmt.setNull(col, Types.NUMERIC);
		} else {
			stmt.setDouble(col, value.doubleValue());
		}
	}

	/** The number of the column, or null when it is SQL null. */
	private static Double getDouble(ResultSet rs, int col) throws SQLException {
		double value = rs.getDouble(col);
		// wasNull must be checked right after getDouble, which returns 0 for SQL null, so a row
		// with no MAXVALUE loads as null, not 0.0.
		return rs.wasNull() ? null : Double.valueOf(value);
	}
}
