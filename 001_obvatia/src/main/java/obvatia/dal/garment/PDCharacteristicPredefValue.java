/*
 * Maps CharacteristicPredefValue objects to rows of CHARACTERISTICPREDEFVALUE, each a number, a
 * text and a yes/no EMPTY flag. bindFields gives create and store one binding order, and loadInfo
 * reads the same columns back after the key.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.CharacteristicPredefValue;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of characteristic predef value (table CHARACTERISTICPREDEFVALUE).
 */
@Repository
public final class PDCharacteristicPredefValue extends PersistenceDelegate<CharacteristicPredefValue> implements IPDCharacteristicPredefValue {

	public PDCharacteristicPredefValue() {
		CREATE = "insert into CHARACTERISTICPREDEFVALUE (CHARACTERISTICPREDEFVALUE_ID, NUMBERVALUE, STRINGVALUE, EMPTY, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
		STORE = "update CHARACTERISTICPREDEFVALUE set NUMBERVALUE = ?, STRINGVALUE = ?, EMPTY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CHARACTERISTICPREDEFVALUE_ID = ?";
		LOAD = "select CHARACTERISTICPREDEFVALUE_ID, NUMBERVALUE, STRINGVALUE, EMPTY, SYSTEMUSER_ID, TIMESTAMP from CHARACTERISTICPREDEFVALUE where CHARACTERISTICPREDEFVALUE_ID = ?";
		REMOVE = "delete from CHARACTERISTICPREDEFVALUE where CHARACTERISTICPREDEFVALUE_ID = ?";
	}

	/**
	 * Binds five columns from col and returns the next. Create starts at 2 after the key and ends
	 * at 7; store starts at 1 and puts the key at the returned 6.
	 */
	private int bindFields(PreparedStatement stmt, int col, CharacteristicPredefValue obj, long sysUserID) throws SQLException {
		// A missing number is bound as SQL null so it reads back as null and not 0.
		if (obj.getNumberValue() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setDouble(col++, obj.getNumberValue().doubleValue());
		}
		stmt.setString(col++, obj.getStringValue());
		// isEmpty is written as "Y" or "N", and on load only "Y" counts as true.
		stmt.setString(col++, obj.isEmpty() ? "Y" : "N");
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	/**
	 * The key from getTableNextID is bound at column 1 and returned to the caller.
	 */
	@Override
	public long create(Connection conn, PreparedStatement stmt, CharacteristicPredefValue obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "CHARACTERISTICPREDEFVALUE");
		stmt.setLong(1, id);
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	/**
	 * Zero rows updated means the key is not in the table, which raises NO_DATA_FOUND.
	 */
	@Override
	public void store(Connection conn, PreparedStatement stmt, CharacteristicPredefValue obj, long sysUserID) throws Exception {
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CharacteristicPredefValue obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			double numberValue = rs.getDouble(col++);
			// wasNull is read straight after getDouble, which gives 0 for SQL null, to keep an
			// absent number null.
			obj.setNumberValue(rs.wasNull() ? null : Double.valueOf(numberValue));
			obj.setStringValue(rs.getString(col++));
			obj.setEmpty("Y".equals(rs.getString(col++)));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
