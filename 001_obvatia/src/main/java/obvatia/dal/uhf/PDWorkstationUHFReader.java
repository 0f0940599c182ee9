/*
 * Maps WorkstationUHFReader objects to and from rows of table WORKSTATIONUHFREADER. The
 * constructor fills the inherited SQL strings and table names. create, store and loadInfo bind or
 * read parameters in exactly the column order of those strings, so a string and its binding code
 * must change together. The concentrator finder runs its own join and returns objects that hold
 * only their id, which the caller loads afterwards.
 */
package obvatia.dal.uhf;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.uhf.UhfReaderConfiguration;
import obvatia.bl.uhf.WorkstationUHFReader;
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
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The UHF readers attached to workstations.
 */
@Repository
public class PDWorkstationUHFReader extends PersistenceDelegate<WorkstationUHFReader> implements IPDWorkstationUHFReader {

	public PDWorkstationUHFReader() {
		// getParams(6) builds the values part for the six listed columns, so the count must follow
		// the column list.
		CREATE = "insert into WORKSTATIONUHFREADER (WORKSTATIONUHFREADER_ID, UHFREADERCONFIGURATION_ID, USEFILTER, WORKSTATION_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		// LOAD leaves out the id column, so loadInfo reads from column 1 onward.
		LOAD = "select UHFREADERCONFIGURATION_ID, USEFILTER, WORKSTATION_ID, SYSTEMUSER_ID, TIMESTAMP from WORKSTATIONUHFREADER where WORKSTATIONUHFREADER_ID = ? ";
		STORE = "update WORKSTATIONUHFREADER set UHFREADERCONFIGURATION_ID = ?, USEFILTER = ?, WORKSTATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKSTATIONUHFREADER_ID = ? ";
		REMOVE = "delete from WORKSTATIONUHFREADER where WORKSTATIONUHFREADER_ID = ? ";
		TABLENAME = "WORKSTATIONUHFREADER";
		TABLENAME_ID = "WORKSTATIONUHFREADER_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, WorkstationUHFReader obj, long sysUserID) throws Exception {
		int idx = 1;
		// The key is fetched before the insert; the object gets it only after execute succeeds, so
		// a failed insert leaves the object's id unchanged.
		long id = getTableNextID(con, "WORKSTATIONUHFREADER");
		stmt.setLong(idx++, id);
		// A reader without a configuration is written as SQL NULL, and loadInfo turns that NULL
		// back into null.
		if (obj.getUhfReaderConfiguration() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getUhfReaderConfiguration().getID());
		// The flag is stored as "Y" or "N"; loadInfo reads any value other than "Y", NULL
		// included, as false.
		stmt.setString(idx++, obj.isUseFilter() ? "Y" : "N");
		if (obj.getWorkstation() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getWorkstation().getID());
		// SYSTEMUSER_ID records the calling user, not the object's own systemUserID.
		stmt.setLong(idx++, sysUserID);
		// The server clock at write time; this value is not copied back to the object.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, WorkstationUHFReader obj, long sysUserID) throws Exception {
		int idx = 1;
		if (obj.getUhfReaderConfiguration() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getUhfReaderConfiguration().getID());
		stmt.setString(idx++, obj.isUseFilter() ? "Y" : "N");
		if (obj.getWorkstation() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getWorkstation().getID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// The id is bound last because the WHERE placeholder follows the five SET placeholders.
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		// Zero updated rows means no row with this id, reported as an SQLException whose vendor
		// code is NO_DATA_FOUND.
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, WorkstationUHFReader obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			{ long id = rs.getLong(idx++); obj.setUhfReaderConfiguration(rs.wasNull() ? null : new UhfReaderConfiguration(id)); }
			obj.setUseFilter("Y".equals(rs.getString(idx++)));
			{ long id = rs.getLong(idx++); obj.setWorkstation(rs.wasNull() ? null : new Workstation(id)); }
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			// Only the result set is closed here; the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}

	/**
	 * The workstation readers of the plant of the concentrator with the code (keys only: the
	 * caller loads them).
	 */
	public List<WorkstationUHFReader> findWorkstationUHFReaderForConcentratorCode(Transaction trans, String concentratorCode) throws ServerArchipelException {
		List<WorkstationUHFReader> readers = new ArrayList<WorkstationUHFReader>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Links reader to configuration and configuration to concentrator through the same
			// PLANT_ID. Readers with no configuration never match the inner join. For example, a
			// concentrator in plant 7 returns every reader whose configuration has PLANT_ID 7,
			// ordered by id.
			stmt = trans.getConnection().prepareStatement("select W.WORKSTATIONUHFREADER_ID from WORKSTATIONUHFREADER W, UHFREADERCONFIGURATION R, UHFCONCENTRATOR C "
					+ "where R.UHFREADERCONFIGURATION_ID = W.UHFREADERCONFIGURATION_ID and R.PLANT_ID = C.PLANT_ID and C.CODE = ? order by W.WORKSTATIONUHFREADER_ID");
			stmt.setString(1, concentratorCode);
			rs = stmt.executeQuery();
			while (rs.next())
				readers.add(new WorkstationUHFReader(rs.getLong(1)));
		} catch (SQLException e) {
			// Only SQLException goes to the handler; other exceptions pass to the caller.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The list is empty when nothing matches.
		return readers;
	}

}
