/*
 * Maps UHFConcentrator objects to the UHFCONCENTRATOR table. The constructor sets the inherited
 * SQL strings. create, store and loadInfo bind or read the statement they are handed in the column
 * order of CREATE, STORE and LOAD, so any change to a string needs the matching change in its
 * method. getNumberOfConcentratorOnPlant runs its own query on the transaction's connection.
 */
package obvatia.dal.uhf;

import obvatia.bl.plant.Plant;
import obvatia.bl.uhf.UHFConcentrator;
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
 * The UHF concentrators of the plants (the boxes the UHF readers report through).
 */
@Repository
public class PDUHFConcentrator extends PersistenceDelegate<UHFConcentrator> implements IPDUHFConcentrator {

	public PDUHFConcentrator() {
		// The 7 must equal the number of listed columns. Adding a column means raising it and
		// binding one more parameter in create.
		CREATE = "insert into UHFCONCENTRATOR (UHFCONCENTRATOR_ID, DESCRIPTION, PLANT_ID, HTTPPORTNUMBER, CODE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		LOAD = "select DESCRIPTION, PLANT_ID, HTTPPORTNUMBER, CODE, SYSTEMUSER_ID, TIMESTAMP from UHFCONCENTRATOR where UHFCONCENTRATOR_ID = ? ";
		// The id comes last here because store binds obj.getID() as the seventh and final
		// parameter.
		STORE = "update UHFCONCENTRATOR set DESCRIPTION = ?, PLANT_ID = ?, HTTPPORTNUMBER = ?, CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UHFCONCENTRATOR_ID = ? ";
		REMOVE = "delete from UHFCONCENTRATOR where UHFCONCENTRATOR_ID = ? ";
		TABLENAME = "UHFCONCENTRATOR";
		TABLENAME_ID = "UHFCONCENTRATOR_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, UHFConcentrator obj, long sysUserID) throws Exception {
		int idx = 1;
		// The id is reserved before the insert but is set on obj only after execute() succeeds, so
		// a failed insert leaves obj's ID unchanged.
		long id = getTableNextID(con, "UHFCONCENTRATOR");
		stmt.setLong(idx++, id);
		stmt.setString(idx++, obj.getDescription());
		// A missing plant is stored as SQL NULL. loadInfo turns that NULL back into a null plant.
		if (obj.getPlant() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getPlant().getID());
		stmt.setInt(idx++, obj.getHttpPortNumber());
		stmt.setString(idx++, obj.getCode());
		stmt.setLong(idx++, sysUserID);
		// The row's user and time come from sysUserID and the current clock, not from obj's own
		// values.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, UHFConcentrator obj, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setString(idx++, obj.getDescription());
		if (obj.getPlant() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getPlant().getID());
		stmt.setInt(idx++, obj.getHttpPortNumber());
		stmt.setString(idx++, obj.getCode());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		// Zero updated rows, for example when the concentrator was deleted, raise the same
		// NO_DATA_FOUND error code that loadInfo uses for a missing row.
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, UHFConcentrator obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			obj.setDescription(rs.getString(idx++));
			{ long id = rs.getLong(idx++); obj.setPlant(rs.wasNull() ? null : new Plant(id)); }
			obj.setHttpPortNumber(rs.getInt(idx++));
			obj.setCode(rs.getString(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			// Only the result set is closed here. The statement was handed in by the caller.
			DbUtils.close(rs);
		}
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps the property name "UHFConcentrator.code" to the CODE column. Every other name is
		// resolved by the base class.
		if ("UHFConcentrator.code".equals(property))
			return "CODE";
		return super.getDBColumnByProperty(property);
	}

	/**
	 * The number of concentrators of the plant with the code.
	 */
	public int getNumberOfConcentratorOnPlant(Transaction trans, String plantCode) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// A plant code that matches no plant, or a plant with no concentrators, gives a count
			// of 0.
			stmt = trans.getConnection().prepareStatement("select count(*) from UHFCONCENTRATOR C, PLANT P where P.PLANT_ID = C.PLANT_ID and P.CODE = ?");
			stmt.setString(1, plantCode);
			rs = stmt.executeQuery();
			// count(*) returns a single row. The 0 covers the case where no row comes back.
			return rs.next() ? rs.getInt(1) : 0;
		} catch (SQLException e) {
			// If handle() returns instead of throwing, control falls through to return 0, the same
			// value as for a plant with no concentrators.
			ExceptionHandlerServer.handle(e);
		} finally {
			// The result set and statement are closed, but the transaction's connection is left
			// open.
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

}
