/*
 * Reads and writes system settings in the SYSTEMSETTING table: one row per plant and name, with a
 * one-character type, a maximum, a default flag and a description. Shared helpers do the work:
 * bind fills the nine columns after the ID for both insert and update, and read turns a row in
 * COLUMNS order into an object for every query here. loadInfo looks a setting up by ID or, lacking
 * one, by plant and name. The list methods build either the per-plant lookup tables, with each
 * plant loaded once, or a filtered list by name.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.SystemSettingMin;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.springframework.stereotype.Repository;

/**
 * System settings: one row per plant and setting name.
 */
@Repository
public class PDSystemSetting extends PersistenceDelegate<SystemSetting> implements IPDSystemSetting {

	/**
	 * Column order is shared by CREATE, LOAD, LOAD_BY_NAME and the list queries, and read depends
	 * on it starting with the ID; reordering it means changing bind and read too.
	 */
	private static final String COLUMNS = "SYSTEMSETTING_ID, PLANT_ID, NAME, VALUE, SETTINGTYPE, MAXVALUE, USEDASDEFAULT, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP ";

	private static final String LOAD_BY_NAME = "select " + COLUMNS + " from SYSTEMSETTING where PLANT_ID = ? and NAME = ? ";

	/** The setting that tells how many hours the UHF monitor graphs show. */
	private static final String SETTING_HOURS_FOR_GRAPH = "UHFMONITORGRAPHHOURS";

	/**
	 * Loads each plant's details in getSystemSettingList.
	 */
	private IPDPlant pdPlant;

	public PDSystemSetting() {
		CREATE = "insert into SYSTEMSETTING (" + COLUMNS + ") values (" + getParams(10) + ")";
		LOAD = "select " + COLUMNS + " from SYSTEMSETTING where SYSTEMSETTING_ID = ? ";
		STORE = "update SYSTEMSETTING set PLANT_ID = ?, NAME = ?, VALUE = ?, SETTINGTYPE = ?, MAXVALUE = ?, USEDASDEFAULT = ?, DESCRIPTION = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where SYSTEMSETTING_ID = ? ";
		REMOVE = "delete from SYSTEMSETTING where SYSTEMSETTING_ID = ? ";
		TABLENAME = "SYSTEMSETTING";
		TABLENAME_ID = "SYSTEMSETTING_ID";
	}

	/**
	 * Binds the nine columns after SYSTEMSETTING_ID starting at idx and returns the next free
	 * index. create starts at 2, after the ID. store starts at 1 and puts the ID at the returned
	 * 10.
	 */
	private int bind(PreparedStatement stmt, int idx, SystemSetting ss, long sysUserID) throws SQLException {
		if (ss.getPlant() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, ss.getPlant().getID());
		stmt.setString(idx++, ss.getName());
		stmt.setString(idx++, ss.getValue());
		// The type char is stored as a one-character string; read takes its first character back.
		stmt.setString(idx++, String.valueOf(ss.getSettingType()));
		stmt.setLong(idx++, ss.getMaxValue());
		stmt.setString(idx++, ss.isUsedAsDefault() ? "Y" : "N");
		stmt.setString(idx++, ss.getDescription());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	/**
	 * Expects the full COLUMNS order from column 1. The plant is rebuilt as a Plant holding only
	 * its ID, or null when PLANT_ID is NULL.
	 */
	private void read(ResultSet rs, SystemSetting ss) throws SQLException {
		int idx = 1;
		ss.setID(rs.getLong(idx++));
		long plantID = rs.getLong(idx++);
		ss.setPlant(rs.wasNull() ? null : new Plant(plantID));
		ss.setName(rs.getString(idx++));
		ss.setValue(rs.getString(idx++));
		String type = rs.getString(idx++);
		// A NULL or empty type falls back to TYPE_STRING; "N" would come back as 'N'.
		ss.setSettingType(type == null || type.length() == 0 ? SystemSetting.TYPE_STRING : type.charAt(0));
		// A NULL MAXVALUE reads as 0 through getLong.
		ss.setMaxValue(rs.getLong(idx++));
		ss.setUsedAsDefault("Y".equals(rs.getString(idx++)));
		ss.setDescription(rs.getString(idx++));
		ss.setSystemUserID(rs.getLong(idx++));
		ss.setTimestamp(rs.getTimestamp(idx++));
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, SystemSetting ss, long sysUserID) throws Exception {
		long id = getTableNextID(con, "SYSTEMSETTING");
		stmt.setLong(1, id);
		bind(stmt, 2, ss, sysUserID);
		stmt.execute();
		ss.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, SystemSetting ss, long sysUserID) throws Exception {
		int idx = bind(stmt, 1, ss, sysUserID);
		stmt.setLong(idx++, ss.getID());
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Loads the setting by its ID, or, when it has none yet, by its plant and name.
	 */
	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, SystemSetting ss) throws Exception {
		PreparedStatement byName = null;
		ResultSet rs = null;
		try {
			// With an ID the caller's prepared LOAD is used. Otherwise a separate by-name
			// statement is prepared, which needs a non-null plant, and is closed in finally.
			if (ss.getID() > 0) {
				stmt.setLong(1, ss.getID());
				rs = stmt.executeQuery();
			} else {
				byName = con.prepareStatement(LOAD_BY_NAME);
				byName.setLong(1, ss.getPlant().getID());
				byName.setString(2, ss.getName());
				rs = byName.executeQuery();
			}
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// read replaces the plant with a new ID-only Plant, so the caller's object is kept
			// aside to be restored.
			Plant plant = ss.getPlant();
			read(rs, ss);
			// keep the plant object the caller gave (it may be loaded already)
			if (plant != null && ss.getPlant() != null && plant.getID() == ss.getPlant().getID()) {
				ss.setPlant(plant);
			}
		} finally {
			DbUtils.close(rs, byName);
		}
	}

	/**
	 * Every system setting, per plant and name, as the server keeps them.
	 */
	public Hashtable<Plant, Hashtable<String, SystemSettingMin>> getSystemSettingList(Transaction trans) throws ServerArchipelException {
		Hashtable<Plant, Hashtable<String, SystemSettingMin>> settings = new Hashtable<Plant, Hashtable<String, SystemSettingMin>>();
		HashMap<Long, Plant> plants = new HashMap<Long, Plant>();
		ArrayList<SystemSetting> list = new ArrayList<SystemSetting>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Settings without a plant are left out of this query, so ss.getPlant() is never null
			// in the loop below.
			stmt = trans.getConnection().prepareStatement("select " + COLUMNS + " from SYSTEMSETTING where PLANT_ID is not null order by PLANT_ID, NAME");
			rs = stmt.executeQuery();
			while (rs.next()) {
				SystemSetting ss = new SystemSetting();
				read(rs, ss);
				list.add(ss);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Plants are loaded only after the settings' statement is closed. Each plant ID is loaded
		// once: three settings of plant 5 mean one pdPlant.loadInfo call and one inner table
		// holding three names. A duplicate name within a plant replaces the earlier entry.
		for (SystemSetting ss : list) {
			Plant plant = plants.get(Long.valueOf(ss.getPlant().getID()));
			if (plant == null) {
				plant = ss.getPlant();
				pdPlant.loadInfo(trans, plant);
				plants.put(Long.valueOf(plant.getID()), plant);
				settings.put(plant, new Hashtable<String, SystemSettingMin>());
			}
			// Every setting points at the same loaded Plant that keys its table.
			ss.setPlant(plant);
			settings.get(plant).put(ss.getName(), new SystemSettingMin(ExceptionHandlerServer.getErrorLog(), ss));
		}
		return settings;
	}

	/**
	 * The hours the UHF monitor graphs of the plant show.
	 */
	public int getNumberOfHoursForGraphDisplay(Transaction trans, long plantID) throws ServerArchipelException {
		SystemSetting ss = new SystemSetting();
		// Only plant and name are set, so loadInfo looks the setting up by them; a missing setting
		// raises NO_DATA_FOUND.
		ss.setPlant(new Plant(plantID));
		ss.setName(SETTING_HOURS_FOR_GRAPH);
		loadInfo(trans, ss);
		// The value is trimmed before parsing, so " 24 " yields 24; non-numeric text throws
		// NumberFormatException.
		return Integer.parseInt(ss.getValue().trim());
	}

	/**
	 * The settings of the plant (server: the settings of the installation, which have no plant),
	 * of one setting group (null: all), whose names contain the search text (null: all), by name.
	 */
	public ArrayList<SystemSetting> getAllSystemSettings(Transaction trans, long plantID, String groupName, String searchText, boolean server) throws ServerArchipelException {
		ArrayList<SystemSetting> list = new ArrayList<SystemSetting>();
		StringBuilder sql = new StringBuilder("select ");
		// Prefixes each name in COLUMNS with "ss."; "select " is 7 characters, so only columns
		// after the first get a leading comma, giving "select ss.SYSTEMSETTING_ID, ss.PLANT_ID,
		// ...".
		for (String column : COLUMNS.split(","))
			sql.append(sql.length() > 7 ? ", " : "").append("ss.").append(column.trim());
		sql.append(" from SYSTEMSETTING ss left outer join SETTINGGROUP sg on sg.SETTINGGROUP_ID = ss.SETTINGGROUP_ID where ");
		// The server flag decides between installation-wide settings, which have no plant, and one
		// plant's settings; the plant placeholder then exists only when server is false.
		sql.append(server ? "ss.PLANT_ID is null" : "ss.PLANT_ID = ?");
		if (groupName != null)
			sql.append(" and sg.GROUPNAME = ?");
		if (searchText != null)
			sql.append(" and upper(ss.NAME) like ?");
		sql.append(" order by ss.NAME");
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql.toString());
			// Placeholders are bound in the order the clauses were appended: plant, then group,
			// then search text.
			int idx = 1;
			if (!server)
				stmt.setLong(idx++, plantID);
			if (groupName != null)
				stmt.setString(idx++, groupName);
			if (searchText != null)
				stmt.setString(idx++, "%" + searchText.toUpperCase() + "%");
			rs = stmt.executeQuery();
			while (rs.next()) {
				SystemSetting ss = new SystemSetting();
				read(rs, ss);
				list.add(ss);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

}
