/*
 * Maps sterilizers to the STERILIZER table: description, charge number counter, code and business
 * unit, plus the system user and timestamp that every write sets. create, store and loadInfo bind
 * and read the columns in the same order as the CREATE, STORE and LOAD strings.
 * getSterilizerByCode resolves a code to an ID and then loads through the inherited loadInfo.
 * getDBColumnByProperty lets selection criteria filter by plant through the business unit.
 */
package obvatia.dal.ors;

import obvatia.bl.ors.Sterilizer;
import obvatia.bl.plant.BusinessUnit;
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
 * The sterilizers of the cleanroom, with the counter of their charges.
 */
@Repository
public class PDSterilizer extends PersistenceDelegate<Sterilizer> implements IPDSterilizer {

	public PDSterilizer() {
		// Seven parameters: the ID, the four data columns, the system user and the timestamp.
		CREATE = "insert into STERILIZER (STERILIZER_ID, DESCRIPTION, CHARGENUMBERCOUNTER, CODE, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		LOAD = "select DESCRIPTION, CHARGENUMBERCOUNTER, CODE, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP from STERILIZER where STERILIZER_ID = ? ";
		STORE = "update STERILIZER set DESCRIPTION = ?, CHARGENUMBERCOUNTER = ?, CODE = ?, BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STERILIZER_ID = ? ";
		REMOVE = "delete from STERILIZER where STERILIZER_ID = ? ";
		TABLENAME = "STERILIZER";
		TABLENAME_ID = "STERILIZER_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, Sterilizer obj, long sysUserID) throws Exception {
		int idx = 1;
		long id = getTableNextID(con, "STERILIZER");
		stmt.setLong(idx++, id);
		stmt.setString(idx++, obj.getDescription());
		stmt.setInt(idx++, obj.getChargeNumberCounter());
		stmt.setString(idx++, obj.getCode());
		// A missing business unit is written as NULL; a present one is written with its ID as it
		// is, even when that ID is 0.
		if (obj.getBusinessUnit() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getBusinessUnit().getID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, Sterilizer obj, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setString(idx++, obj.getDescription());
		stmt.setInt(idx++, obj.getChargeNumberCounter());
		stmt.setString(idx++, obj.getCode());
		if (obj.getBusinessUnit() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getBusinessUnit().getID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		// No updated row means no sterilizer has that ID, reported as the no-data-found
		// SQLException.
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, Sterilizer obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			obj.setDescription(rs.getString(idx++));
			obj.setChargeNumberCounter(rs.getInt(idx++));
			obj.setCode(rs.getString(idx++));
			{ long id = rs.getLong(idx++); obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id)); }
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The sterilizer with the code; none is a no-data-found error.
	 */
	public Sterilizer getSterilizerByCode(Transaction trans, String sterilizerCode) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = -1;
		try {
			// CODE is matched exactly; if several sterilizers share a code, the first row returned
			// wins.
			stmt = trans.getConnection().prepareStatement("select STERILIZER_ID from STERILIZER where CODE = ?");
			stmt.setString(1, sterilizerCode);
			rs = stmt.executeQuery();
			// A missing code goes to ExceptionHandlerServer.handle as a no-data-found
			// SQLException, like any other SQL error here.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			id = rs.getLong(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The sterilizer is loaded in full through the inherited loadInfo on the same transaction.
		Sterilizer sterilizer = new Sterilizer(id);
		loadInfo(trans, sterilizer);
		return sterilizer;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// a sterilizer belongs to a business unit: the plant is that of its business unit
		if (property.equals("plant"))
			return "(select B.PLANT_ID from BUSINESSUNIT B where B.BUSINESSUNIT_ID = STERILIZER.BUSINESSUNIT_ID)";
		// Every other property uses the inherited mapping.
		return super.getDBColumnByProperty(property);
	}

}
