/*
 * Maps rows of TREATMENTCHECKSCHEMEDETAIL, each holding a check percentage for a flag and a
 * treatment type over a range of wash counts and belonging to a treatment check scheme. The
 * constructor fills the SQL templates and table names that the PersistenceDelegate base works
 * with. create, store and loadInfo then bind or read the statement parameters in exactly the
 * column order of those templates, so changing one template means changing the matching method in
 * step.
 */
package obvatia.dal.ors;

import obvatia.bl.garment.Flag;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.ors.TreatmentCheckSchemeDetail;
import obvatia.bl.product.TreatmentType;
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
 * The details of the treatment check schemes.
 */
@Repository
public class PDTreatmentCheckSchemeDetail extends PersistenceDelegate<TreatmentCheckSchemeDetail> implements IPDTreatmentCheckSchemeDetail {

	public PDTreatmentCheckSchemeDetail() {
		// The nine placeholders follow the column list, key first, so create must bind the new ID
		// before the eight data values.
		CREATE = "insert into TREATMENTCHECKSCHEMEDETAIL (TREATMENTCHECKSCHEMEDETAIL_ID, CHECKPERCENTAGE, FLAG_ID, TREATMENTTYPE_ID, NUMBEROFWASHESFROM, NUMBEROFWASHESTO, TREATMENTCHECKSCHEME_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		LOAD = "select CHECKPERCENTAGE, FLAG_ID, TREATMENTTYPE_ID, NUMBEROFWASHESFROM, NUMBEROFWASHESTO, TREATMENTCHECKSCHEME_ID, SYSTEMUSER_ID, TIMESTAMP from TREATMENTCHECKSCHEMEDETAIL where TREATMENTCHECKSCHEMEDETAIL_ID = ? ";
		STORE = "update TREATMENTCHECKSCHEMEDETAIL set CHECKPERCENTAGE = ?, FLAG_ID = ?, TREATMENTTYPE_ID = ?, NUMBEROFWASHESFROM = ?, NUMBEROFWASHESTO = ?, TREATMENTCHECKSCHEME_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TREATMENTCHECKSCHEMEDETAIL_ID = ? ";
		REMOVE = "delete from TREATMENTCHECKSCHEMEDETAIL where TREATMENTCHECKSCHEMEDETAIL_ID = ? ";
		TABLENAME = "TREATMENTCHECKSCHEMEDETAIL";
		TABLENAME_ID = "TREATMENTCHECKSCHEMEDETAIL_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, TreatmentCheckSchemeDetail obj, long sysUserID) throws Exception {
		int idx = 1;
		// The key is drawn before the insert but is written into obj only after execute returns,
		// so a failed insert leaves the object's ID as it was.
		long id = getTableNextID(con, "TREATMENTCHECKSCHEMEDETAIL");
		stmt.setLong(idx++, id);
		stmt.setInt(idx++, obj.getCheckPercentage());
		// A missing flag, treatment type or scheme is stored as SQL NULL instead of an ID.
		if (obj.getFlag() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getFlag().getID());
		if (obj.getTreatmentType() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getTreatmentType().getID());
		stmt.setInt(idx++, obj.getNumberOfWashesFrom());
		stmt.setInt(idx++, obj.getNumberOfWashesTo());
		if (obj.getTreatmentCheckScheme() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getTreatmentCheckScheme().getID());
		stmt.setLong(idx++, sysUserID);
		// The stored timestamp is the server clock at bind time. The object's own timestamp is not
		// read here and is not updated.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, TreatmentCheckSchemeDetail obj, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setInt(idx++, obj.getCheckPercentage());
		if (obj.getFlag() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getFlag().getID());
		if (obj.getTreatmentType() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getTreatmentType().getID());
		stmt.setInt(idx++, obj.getNumberOfWashesFrom());
		stmt.setInt(idx++, obj.getNumberOfWashesTo());
		if (obj.getTreatmentCheckScheme() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getTreatmentCheckScheme().getID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// The key fills the ninth placeholder, the WHERE clause after the eight SET values.
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		// Zero updated rows means no row has this ID, and this is reported as NO_DATA_FOUND rather
		// than ignored.
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, TreatmentCheckSchemeDetail obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			obj.setCheckPercentage(rs.getInt(idx++));
			{ long id = rs.getLong(idx++); obj.setFlag(rs.wasNull() ? null : new Flag(id)); }
			{ long id = rs.getLong(idx++); obj.setTreatmentType(rs.wasNull() ? null : new TreatmentType(id)); }
			obj.setNumberOfWashesFrom(rs.getInt(idx++));
			obj.setNumberOfWashesTo(rs.getInt(idx++));
			{ long id = rs.getLong(idx++); obj.setTreatmentCheckScheme(rs.wasNull() ? null : new TreatmentCheckScheme(id)); }
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/** The column of a field of the scan's selection criteria (GenericScanProcedures, alias tcsd). */
	@Override
	public String getDBColumnByProperty(String property) {
		// The match ignores case and covers only the scheme column under the tcsd alias. Every
		// other property falls through to the base mapping.
		if (property.equalsIgnoreCase("tcsd.treatmentcheckscheme_id")) return "TREATMENTCHECKSCHEME_ID";
		return super.getDBColumnByProperty(property);
	}

}
