/*
 * Maps UHFREADERMODEL rows to UhfReaderModel objects: a model number, a brand reference, a name, a
 * maximum sensitivity and a brand number, plus who last wrote the row and when. Besides the row
 * mapping, getUhfReaderModel finds a model by its brand and model numbers and then loads it by
 * key, and getDBColumnByProperty translates one property name to its column before deferring to
 * the parent class.
 */
package obvatia.dal.uhf;

import obvatia.bl.uhf.UhfReaderBrand;
import obvatia.bl.uhf.UhfReaderModel;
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
 * The models of the UHF readers.
 */
@Repository
public class PDUhfReaderModel extends PersistenceDelegate<UhfReaderModel> implements IPDUhfReaderModel {

	public PDUhfReaderModel() {
		CREATE = "insert into UHFREADERMODEL (UHFREADERMODEL_ID, MODELNUMBER, UHFREADERBRAND_ID, NAME, MAXSENSITIVITY, BRANDNUMBER, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		LOAD = "select MODELNUMBER, UHFREADERBRAND_ID, NAME, MAXSENSITIVITY, BRANDNUMBER, SYSTEMUSER_ID, TIMESTAMP from UHFREADERMODEL where UHFREADERMODEL_ID = ? ";
		STORE = "update UHFREADERMODEL set MODELNUMBER = ?, UHFREADERBRAND_ID = ?, NAME = ?, MAXSENSITIVITY = ?, BRANDNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UHFREADERMODEL_ID = ? ";
		REMOVE = "delete from UHFREADERMODEL where UHFREADERMODEL_ID = ? ";
		TABLENAME = "UHFREADERMODEL";
		TABLENAME_ID = "UHFREADERMODEL_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, UhfReaderModel obj, long sysUserID) throws Exception {
		int idx = 1;
		long id = getTableNextID(con, "UHFREADERMODEL");
		stmt.setLong(idx++, id);
		stmt.setInt(idx++, obj.getModelNumber());
		// The brand key and the BRANDNUMBER column both come from obj independently: the key from
		// getUhfBrand, the number from getBrandNumber.
		if (obj.getUhfBrand() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getUhfBrand().getID());
		stmt.setString(idx++, obj.getName());
		// The maximum sensitivity is bound and read as a long.
		stmt.setLong(idx++, obj.getMaxSensitivity());
		stmt.setInt(idx++, obj.getBrandNumber());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, UhfReaderModel obj, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setInt(idx++, obj.getModelNumber());
		if (obj.getUhfBrand() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getUhfBrand().getID());
		stmt.setString(idx++, obj.getName());
		stmt.setLong(idx++, obj.getMaxSensitivity());
		stmt.setInt(idx++, obj.getBrandNumber());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// The key binds last for the where clause; zero rows updated raise an SQLException with
		// vendor code NO_DATA_FOUND.
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, UhfReaderModel obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			obj.setModelNumber(rs.getInt(idx++));
			{ long id = rs.getLong(idx++); obj.setUhfBrand(rs.wasNull() ? null : new UhfReaderBrand(id)); }
			obj.setName(rs.getString(idx++));
			obj.setMaxSensitivity(rs.getLong(idx++));
			obj.setBrandNumber(rs.getInt(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The model with the brand and model numbers, or null.
	 */
	public UhfReaderModel getUhfReaderModel(Transaction trans, int brandNumber, int modelNumber) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = -1;
		try {
			// The match is on the BRANDNUMBER and MODELNUMBER columns, not the brand key; for
			// brand 3 and model 12 only a row holding both values is found.
			stmt = trans.getConnection().prepareStatement("select UHFREADERMODEL_ID from UHFREADERMODEL where BRANDNUMBER = ? and MODELNUMBER = ?");
			stmt.setInt(1, brandNumber);
			stmt.setInt(2, modelNumber);
			rs = stmt.executeQuery();
			// If several rows share both numbers, only the first returned is used.
			if (rs.next()) {
				id = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// id stays -1 when nothing matched, giving null; the lookup statement is closed before
		// load reads the full row.
		if (id < 0) {
			return null;
		}
		UhfReaderModel obj = new UhfReaderModel(id);
		load(trans, obj);
		return obj;
	}

	/** BRAND_ID: the brand the reader configuration's model box shows the models of. */
	@Override
	public String getDBColumnByProperty(String property) {
		// For example, BRAND_ID gives UHFREADERBRAND_ID; every other property goes to the parent
		// mapping.
		if (property.equals("BRAND_ID"))
			return "UHFREADERBRAND_ID";
		return super.getDBColumnByProperty(property);
	}
}
