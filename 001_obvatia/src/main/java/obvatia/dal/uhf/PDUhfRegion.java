/*
 * Maps UHFREGION rows to UhfRegion objects: a name, a flag that disables fixed frequency mode, a
 * maximum power and a maximum total power, plus who last wrote the row and when.
 * getUhfRegionByName finds a region's key by name, ignoring case, and then loads the full row by
 * that key.
 */
package obvatia.dal.uhf;

import obvatia.bl.uhf.UhfRegion;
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

import org.springframework.stereotype.Repository;

/**
 * The regions of the UHF readers (their frequency and power rules).
 */
@Repository
public class PDUhfRegion extends PersistenceDelegate<UhfRegion> implements IPDUhfRegion {

	public PDUhfRegion() {
		CREATE = "insert into UHFREGION (UHFREGION_ID, NAME, DISABLEFIXEDFREQMODE, MAXPOWER, MAXTOTALPOWER, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		LOAD = "select NAME, DISABLEFIXEDFREQMODE, MAXPOWER, MAXTOTALPOWER, SYSTEMUSER_ID, TIMESTAMP from UHFREGION where UHFREGION_ID = ? ";
		STORE = "update UHFREGION set NAME = ?, DISABLEFIXEDFREQMODE = ?, MAXPOWER = ?, MAXTOTALPOWER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UHFREGION_ID = ? ";
		REMOVE = "delete from UHFREGION where UHFREGION_ID = ? ";
		TABLENAME = "UHFREGION";
		TABLENAME_ID = "UHFREGION_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, UhfRegion obj, long sysUserID) throws Exception {
		int idx = 1;
		long id = getTableNextID(con, "UHFREGION");
		stmt.setLong(idx++, id);
		stmt.setString(idx++, obj.getName());
		// The flag is written as Y or N and read back as true only for exactly Y.
		stmt.setString(idx++, obj.isDisableFixedFreqMode() ? "Y" : "N");
		// Maximum power is a double while maximum total power is an int, and loadInfo reads each
		// back with the matching getter.
		stmt.setDouble(idx++, obj.getMaxPower());
		stmt.setInt(idx++, obj.getMaxTotalPower());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, UhfRegion obj, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setString(idx++, obj.getName());
		stmt.setString(idx++, obj.isDisableFixedFreqMode() ? "Y" : "N");
		stmt.setDouble(idx++, obj.getMaxPower());
		stmt.setInt(idx++, obj.getMaxTotalPower());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// The key binds last for the where clause; an update that touches no row raises an
		// SQLException with vendor code NO_DATA_FOUND.
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, UhfRegion obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			obj.setName(rs.getString(idx++));
			obj.setDisableFixedFreqMode("Y".equals(rs.getString(idx++)));
			// getDouble and getInt return 0 for SQL NULL, so missing power limits load as 0.
			obj.setMaxPower(rs.getDouble(idx++));
			obj.setMaxTotalPower(rs.getInt(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The region with the name, or null.
	 */
	public UhfRegion getUhfRegionByName(Transaction trans, String name) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = -1;
		try {
			// Both sides are upper-cased, so eu finds a region stored as EU; a null name compares
			// as unknown and matches no row.
			stmt = trans.getConnection().prepareStatement("select UHFREGION_ID from UHFREGION where upper(NAME) = upper(?)");
			stmt.setString(1, name);
			rs = stmt.executeQuery();
			// If names differ only by case, only the first row returned is used.
			if (rs.next()) {
				id = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// No match leaves id at -1 and gives null.
		if (id < 0) {
			return null;
		}
		UhfRegion obj = new UhfRegion(id);
		load(trans, obj);
		return obj;
	}

}
