/*
 * Maps SorTexx device configurations, each an address, a port, a poll interval, mode flags and an
 * optional workstation, to rows of SORTEXXDEVICECONFIG. The constructor sets the SQL texts.
 * create, store and loadInfo bind or read columns by position in the same order as those texts.
 * Booleans are stored as "Y"/"N" strings, and a missing workstation is stored as SQL NULL.
 * getSorTexxDeviceConfigForWorkstation first finds a single matching ID with its own query, then
 * loads the full row through the inherited loadInfo.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.SorTexxDeviceConfig;
import obvatia.bl.applicationaccess.Workstation;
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
 * The SorTexx sorting devices attached to workstations.
 */
@Repository
public class PDSorTexxDeviceConfig extends PersistenceDelegate<SorTexxDeviceConfig> implements IPDSorTexxDeviceConfig {

	public PDSorTexxDeviceConfig() {
		// Ten placeholders: the ID, seven data columns, the acting user and the time.
		CREATE = "insert into SORTEXXDEVICECONFIG (SORTEXXDEVICECONFIG_ID, IPNUMBER, PORT, SENSORPOLLINTERVAL, USERMAYCHANGEMODE, CONFIRMMODEDEFON, WORKSTATION_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(10) + ")";
		LOAD = "select IPNUMBER, PORT, SENSORPOLLINTERVAL, USERMAYCHANGEMODE, CONFIRMMODEDEFON, WORKSTATION_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from SORTEXXDEVICECONFIG where SORTEXXDEVICECONFIG_ID = ? ";
		STORE = "update SORTEXXDEVICECONFIG set IPNUMBER = ?, PORT = ?, SENSORPOLLINTERVAL = ?, USERMAYCHANGEMODE = ?, CONFIRMMODEDEFON = ?, WORKSTATION_ID = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTEXXDEVICECONFIG_ID = ? ";
		REMOVE = "delete from SORTEXXDEVICECONFIG where SORTEXXDEVICECONFIG_ID = ? ";
		TABLENAME = "SORTEXXDEVICECONFIG";
		TABLENAME_ID = "SORTEXXDEVICECONFIG_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, SorTexxDeviceConfig obj, long sysUserID) throws Exception {
		int idx = 1;
		long id = getTableNextID(con, "SORTEXXDEVICECONFIG");
		stmt.setLong(idx++, id);
		stmt.setString(idx++, obj.getIpNumber());
		stmt.setInt(idx++, obj.getPort());
		stmt.setInt(idx++, obj.getSensorPollInterval());
		// Flags are written as "Y" or "N"; loadInfo treats only "Y" as true.
		stmt.setString(idx++, obj.isUserMayChangeMode() ? "Y" : "N");
		stmt.setString(idx++, obj.isConfirmModeDefOn() ? "Y" : "N");
		// A configuration without a workstation stores NULL in WORKSTATION_ID, typed NUMERIC,
		// rather than an ID.
		if (obj.getWorkstation() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getWorkstation().getID());
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, SorTexxDeviceConfig obj, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setString(idx++, obj.getIpNumber());
		stmt.setInt(idx++, obj.getPort());
		stmt.setInt(idx++, obj.getSensorPollInterval());
		stmt.setString(idx++, obj.isUserMayChangeMode() ? "Y" : "N");
		stmt.setString(idx++, obj.isConfirmModeDefOn() ? "Y" : "N");
		if (obj.getWorkstation() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getWorkstation().getID());
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// The ID goes last because it fills the where clause after the nine set columns.
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, SorTexxDeviceConfig obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			obj.setIpNumber(rs.getString(idx++));
			obj.setPort(rs.getInt(idx++));
			obj.setSensorPollInterval(rs.getInt(idx++));
			// Flags read back true only for exactly "Y"; NULL or any other text gives false. The
			// workstation column that follows is read with getLong, which returns 0 for NULL, so
			// wasNull is what tells an absent workstation apart from one with ID 0.
			obj.setUserMayChangeMode("Y".equals(rs.getString(idx++)));
			obj.setConfirmModeDefOn("Y".equals(rs.getString(idx++)));
			{ long id = rs.getLong(idx++); obj.setWorkstation(rs.wasNull() ? null : new Workstation(id)); }
			obj.setActive("Y".equals(rs.getString(idx++)));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The configuration with the key, or (key -1) the one of the workstation; onlyActive skips
	 * inactive ones. Null when there is none.
	 */
	public SorTexxDeviceConfig getSorTexxDeviceConfigForWorkstation(Transaction trans, long sorTexxDeviceConfigID, long workstationID, boolean onlyActive) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = -1;
		try {
			// A positive sorTexxDeviceConfigID selects by key, so any value of 0 or below falls
			// back to the workstation; ordering by ID means the lowest ID wins when a workstation
			// has several configurations.
			stmt = trans.getConnection().prepareStatement("select SORTEXXDEVICECONFIG_ID from SORTEXXDEVICECONFIG where "
					+ (sorTexxDeviceConfigID > 0 ? "SORTEXXDEVICECONFIG_ID = ?" : "WORKSTATION_ID = ?") + (onlyActive ? " and ACTIVE = 'Y'" : "")
					+ " order by SORTEXXDEVICECONFIG_ID");
			// Binds the same value the where clause chose: for example, arguments (0, 17, true)
			// look up active rows of workstation 17.
			stmt.setLong(1, sorTexxDeviceConfigID > 0 ? sorTexxDeviceConfigID : workstationID);
			rs = stmt.executeQuery();
			if (rs.next())
				id = rs.getLong(1);
		} catch (SQLException e) {
			// If handle returns instead of throwing, id stays -1 and the method returns null.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		if (id < 0)
			return null;
		SorTexxDeviceConfig config = new SorTexxDeviceConfig(id);
		// Runs a second query by the found ID to fill every field of the configuration.
		loadInfo(trans, config);
		return config;
	}

}
