/*
 * Maps UHFANTENNAMODEL rows to UhfAntennaModel objects holding a name and a gain, plus who last
 * wrote each row and when. create and store bind in the column order of CREATE and STORE, and
 * loadInfo reads in the order of LOAD.
 */
package obvatia.dal.uhf;

import obvatia.bl.uhf.UhfAntennaModel;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

/**
 * The antenna models of the UHF readers (name and gain), chosen per antenna of a reader configuration.
 */
@Repository
public class PDUhfAntennaModel extends PersistenceDelegate<UhfAntennaModel> implements IPDUhfAntennaModel {

	public PDUhfAntennaModel() {
		CREATE = "insert into UHFANTENNAMODEL (UHFANTENNAMODEL_ID, NAME, GAIN, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		LOAD = "select NAME, GAIN, SYSTEMUSER_ID, TIMESTAMP from UHFANTENNAMODEL where UHFANTENNAMODEL_ID = ? ";
		STORE = "update UHFANTENNAMODEL set NAME = ?, GAIN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UHFANTENNAMODEL_ID = ? ";
		REMOVE = "delete from UHFANTENNAMODEL where UHFANTENNAMODEL_ID = ? ";
		TABLENAME = "UHFANTENNAMODEL";
		TABLENAME_ID = "UHFANTENNAMODEL_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, UhfAntennaModel obj, long sysUserID) throws Exception {
		int idx = 1;
		// The key from getTableNextID is bound first and set on obj only once the insert has run.
		long id = getTableNextID(con, "UHFANTENNAMODEL");
		stmt.setLong(idx++, id);
		stmt.setString(idx++, obj.getName());
		// Gain is stored as a floating point value both ways, through setDouble and getDouble.
		stmt.setDouble(idx++, obj.getGain());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, UhfAntennaModel obj, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setString(idx++, obj.getName());
		stmt.setDouble(idx++, obj.getGain());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// The key binds last to fill the where clause; zero updated rows then raise an
		// SQLException with vendor code NO_DATA_FOUND.
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, UhfAntennaModel obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			obj.setName(rs.getString(idx++));
			// getDouble returns 0 for SQL NULL, so a missing gain loads as 0.0.
			obj.setGain(rs.getDouble(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

}
