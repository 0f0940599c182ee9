/*
 * Stores the configurations of unique ID codes in UNIQUEIDCONFIGURATION: per business unit and
 * package type, an ID length, a format, a minimum and maximum range, and primary and generate
 * flags. FIELDS fixes the column order that the private bind and read helpers follow. CRUD, the
 * generic select and the lookups therefore share one mapping. The lookup methods narrow
 * configurations by package type, plant or business unit. Most go through select, which attaches a
 * where clause and binds its values in order.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.Session;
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

import org.springframework.stereotype.Repository;

/**
 * The configurations of the unique ID codes (length, format and range) per business unit and
 * package type (1 garments, 3 containers, 6 OR packs, 8 bags, ...).
 */
@Repository
public class PDUniqueIdConfiguration extends PersistenceDelegate<UniqueIdConfiguration> implements IPDUniqueIdConfiguration {

	/**
	 * Order matters: bind writes and read reads in exactly this sequence, and select prefixes each
	 * name with "U.".
	 */
	private static final String FIELDS = "BUSINESSUNIT_ID, IDLENGTH, IDFORMAT, MINIMUMRANGE, MAXIMUMRANGE, PACKAGETYPE, PRIMARYID, GENERATEIDCODES, SYSTEMUSER_ID, TIMESTAMP";

	public PDUniqueIdConfiguration() {
		// Eleven placeholders: the ID followed by the ten FIELDS.
		CREATE = "insert into UNIQUEIDCONFIGURATION (UNIQUEIDCONFIGURATION_ID, " + FIELDS + ") values (" + getParams(11) + ")";
		LOAD = "select " + FIELDS + " from UNIQUEIDCONFIGURATION where UNIQUEIDCONFIGURATION_ID = ? ";
		STORE = "update UNIQUEIDCONFIGURATION set BUSINESSUNIT_ID = ?, IDLENGTH = ?, IDFORMAT = ?, MINIMUMRANGE = ?, MAXIMUMRANGE = ?, PACKAGETYPE = ?, PRIMARYID = ?, GENERATEIDCODES = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEIDCONFIGURATION_ID = ? ";
		REMOVE = "delete from UNIQUEIDCONFIGURATION where UNIQUEIDCONFIGURATION_ID = ? ";
		TABLENAME = "UNIQUEIDCONFIGURATION";
		TABLENAME_ID = "UNIQUEIDCONFIGURATION_ID";
	}

	/**
	 * Binds the ten FIELDS from idx on and returns the next index; a missing business unit is
	 * stored as NULL.
	 */
	private int bind(PreparedStatement stmt, int idx, UniqueIdConfiguration obj, long sysUserID) throws SQLException {
		if (obj.getBusinessUnit() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getBusinessUnit().getID());
		stmt.setInt(idx++, obj.getLength());
		stmt.setInt(idx++, obj.getFormat());
		stmt.setString(idx++, obj.getMinimumRange());
		stmt.setString(idx++, obj.getMaximumRange());
		stmt.setInt(idx++, obj.getType());
		stmt.setString(idx++, obj.isPrimaryID() ? "Y" : "N");
		stmt.setString(idx++, obj.isGenerateIDCodes() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	/**
	 * Reads FIELDS starting at idx, so loadInfo passes 1 (no ID column) and select passes 2 (the
	 * ID comes first).
	 */
	private void read(ResultSet rs, int idx, UniqueIdConfiguration obj) throws SQLException {
		long buID = rs.getLong(idx++);
		obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(buID));
		obj.setLength(rs.getInt(idx++));
		obj.setFormat(rs.getInt(idx++));
		obj.setMinimumRange(rs.getString(idx++));
		obj.setMaximumRange(rs.getString(idx++));
		obj.setType(rs.getInt(idx++));
		obj.setPrimaryID("Y".equals(rs.getString(idx++)));
		obj.setGenerateIDCodes("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, UniqueIdConfiguration obj, long sysUserID) throws Exception {
		long id = getTableNextID(con, "UNIQUEIDCONFIGURATION");
		stmt.setLong(1, id);
		bind(stmt, 2, obj, sysUserID);
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, UniqueIdConfiguration obj, long sysUserID) throws Exception {
		int idx = bind(stmt, 1, obj, sysUserID);
		// bind(…, 1, …) returns 11, the where clause's ID placeholder.
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, UniqueIdConfiguration obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, 1, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps properties whose column names differ from the default; both "packageType" and
		// "type" reach PACKAGETYPE, and anything else goes to the base class.
		if ("packageType".equals(property) || "type".equals(property))
			return "PACKAGETYPE";
		if ("businessUnit".equals(property))
			return "BUSINESSUNIT_ID";
		if ("generateIDCodes".equals(property))
			return "GENERATEIDCODES";
		if ("primaryID".equals(property))
			return "PRIMARYID";
		if ("length".equals(property))
			return "IDLENGTH";
		if ("format".equals(property))
			return "IDFORMAT";
		return super.getDBColumnByProperty(property);
	}

	/**
	 * The where text is pasted into the SQL as given, while values fill its placeholders in
	 * argument order through setObject. Rows come back by ascending ID.
	 */
	private ArrayList<UniqueIdConfiguration> select(Transaction trans, String where, Object... values) throws ServerArchipelException {
		ArrayList<UniqueIdConfiguration> list = new ArrayList<UniqueIdConfiguration>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// replace prefixes every field after the first, and the literal "U." covers the first,
			// giving "U.UNIQUEIDCONFIGURATION_ID, U.BUSINESSUNIT_ID, U.IDLENGTH, ...".
			stmt = trans.getConnection().prepareStatement("select U.UNIQUEIDCONFIGURATION_ID, U." + FIELDS.replace(", ", ", U.")
					+ " from UNIQUEIDCONFIGURATION U " + where + " order by U.UNIQUEIDCONFIGURATION_ID");
			for (int i = 0; i < values.length; i++)
				stmt.setObject(i + 1, values[i]);
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueIdConfiguration obj = new UniqueIdConfiguration(rs.getLong(1));
				read(rs, 2, obj);
				list.add(obj);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * The configuration that generates the ID codes of the package type, or null when none does.
	 */
	public UniqueIdConfiguration getGenerateConfiguration(Transaction trans, int checkPackageType) throws ServerArchipelException {
		ArrayList<UniqueIdConfiguration> list = select(trans, "where U.PACKAGETYPE = ? and U.GENERATEIDCODES = 'Y'", Integer.valueOf(checkPackageType));
		// When several configurations generate codes for the type, the lowest ID wins, thanks to
		// select's ordering.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * The configurations of the package type in the plant of the session's business unit (all
	 * plants when the session has none).
	 */
	public ArrayList<UniqueIdConfiguration> getConfigurationsForPlantAndPackType(Transaction trans, int packageType) throws ServerArchipelException {
		Session session = getSession();
		// With no session, no current business unit, or a unit without a plant, the plant filter
		// is dropped.
		BusinessUnit bu = session == null ? null : session.getCurrentBusinessUnit();
		if (bu == null || bu.getPlant() == null)
			return select(trans, "where U.PACKAGETYPE = ?", Integer.valueOf(packageType));
		// The inner join leaves out configurations that have no business unit.
		return select(trans, "join BUSINESSUNIT B on B.BUSINESSUNIT_ID = U.BUSINESSUNIT_ID where U.PACKAGETYPE = ? and B.PLANT_ID = ?",
				Integer.valueOf(packageType), Long.valueOf(bu.getPlant().getID()));
	}

	/**
	 * How the primary and secondary IDs must relate when chips are assigned (0 free, 1 equal,
	 * 2 equal when there is a secondary ID), as the business unit's configuration of the package
	 * type says.
	 */
	public int getModeForAssignChipScan(Transaction trans, long businessUnitID, int packageType) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// An aggregate always returns one row. With no matching configuration it is NULL,
			// which getInt reads as 0; with modes 1 and 2 present, max gives 2.
			stmt = trans.getConnection().prepareStatement("select max(ASSIGNCHIPMODE) from UNIQUEIDCONFIGURATION where BUSINESSUNIT_ID = ? and PACKAGETYPE = ?");
			stmt.setLong(1, businessUnitID);
			stmt.setInt(2, packageType);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getInt(1) : 0;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when handle returns instead of throwing.
		return 0;
	}

	/**
	 * The distinct ID lengths configured for the package type in the plant, shortest first.
	 */
	public ArrayList<Integer> getAllDistinctIDLengths(Transaction trans, long plantID, int type) throws ServerArchipelException {
		ArrayList<Integer> lengths = new ArrayList<Integer>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The join to BUSINESSUNIT restricts lengths to the plant; configured lengths 24, 16
			// and 24 come back as [16, 24].
			stmt = trans.getConnection().prepareStatement("select distinct U.IDLENGTH from UNIQUEIDCONFIGURATION U, BUSINESSUNIT B "
					+ "where B.BUSINESSUNIT_ID = U.BUSINESSUNIT_ID and B.PLANT_ID = ? and U.PACKAGETYPE = ? order by U.IDLENGTH");
			stmt.setLong(1, plantID);
			stmt.setInt(2, type);
			rs = stmt.executeQuery();
			while (rs.next())
				lengths.add(Integer.valueOf(rs.getInt(1)));
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return lengths;
	}

}
