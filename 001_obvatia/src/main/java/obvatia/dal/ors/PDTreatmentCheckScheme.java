package obvatia.dal.ors;

import obvatia.bl.ors.TreatmentCheckScheme;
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
 * Treatment check schemes.
 */
@Repository
public class PDTreatmentCheckScheme extends PersistenceDelegate<TreatmentCheckScheme> implements IPDTreatmentCheckScheme {

	public PDTreatmentCheckScheme() {
		CREATE = "insert into TREATMENTCHECKSCHEME (TREATMENTCHECKSCHEME_ID, DESCRIPTION, CODE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		LOAD = "select DESCRIPTION, CODE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from TREATMENTCHECKSCHEME where TREATMENTCHECKSCHEME_ID = ? ";
		STORE = "update TREATMENTCHECKSCHEME set DESCRIPTION = ?, CODE = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TREATMENTCHECKSCHEME_ID = ? ";
		REMOVE = "delete from TREATMENTCHECKSCHEME where TREATMENTCHECKSCHEME_ID = ? ";
		TABLENAME = "TREATMENTCHECKSCHEME";
		TABLENAME_ID = "TREATMENTCHECKSCHEME_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, TreatmentCheckScheme obj, long sysUserID) throws Exception {
		int idx = 1;
		long id = getTableNextID(con, "TREATMENTCHECKSCHEME");
		stmt.setLong(idx++, id);
		stmt.setString(idx++, obj.getDescription());
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, TreatmentCheckScheme obj, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setString(idx++, obj.getDescription());
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, TreatmentCheckScheme obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			obj.setDescription(rs.getString(idx++));
			obj.setCode(rs.getString(idx++));
			obj.setActive("Y".equals(rs.getString(idx++)));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/** The column of a property of the screens' selection criteria (the combo of the active schemes). */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("active_YN")) return "ACTIVE";
		return super.getDBColumnByProperty(property);
	}

}
