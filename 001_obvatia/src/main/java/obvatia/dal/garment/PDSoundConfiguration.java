/*
 * Persists sound configurations in SOUNDCONFIGURATION: an event category and name mapped to an
 * optional sound. create, store and loadInfo use the positional statements set in the constructor,
 * and bindFields supplies the shared columns for both insert and update.
 * getSoundConfigurationForEvent first finds a configuration's ID by category and name, then fully
 * loads it through the inherited load.
 */
package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.SoundConfiguration;
import obvatia.bl.garment.Sound;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of sound configuration (table SOUNDCONFIGURATION).
 */
@Repository
public final class PDSoundConfiguration extends PersistenceDelegate<SoundConfiguration> implements IPDSoundConfiguration {

	public PDSoundConfiguration() {
		CREATE = "insert into SOUNDCONFIGURATION (SOUNDCONFIGURATION_ID, EVENTCATEGORY, EVENTNAME, SOUND_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
		STORE = "update SOUNDCONFIGURATION set EVENTCATEGORY = ?, EVENTNAME = ?, SOUND_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SOUNDCONFIGURATION_ID = ?";
		LOAD = "select SOUNDCONFIGURATION_ID, EVENTCATEGORY, EVENTNAME, SOUND_ID, SYSTEMUSER_ID, TIMESTAMP from SOUNDCONFIGURATION where SOUNDCONFIGURATION_ID = ?";
		REMOVE = "delete from SOUNDCONFIGURATION where SOUNDCONFIGURATION_ID = ?";
	}

	/**
	 * Binds category, name, sound, user and time from col. From create they land at 2 to 6; from
	 * store at 1 to 5, returning 6 for the WHERE key. A missing sound is written as SQL NULL.
	 */
	private int bindFields(PreparedStatement stmt, int col, SoundConfiguration obj, long sysUserID) throws SQLException {
		stmt.setString(col++, obj.getEventCategory());
		stmt.setString(col++, obj.getEventName());
		if (obj.getSound() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getSound().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, SoundConfiguration obj, long sysUserID) throws Exception {
		// The new key comes from the table's ID sequence and is bound at position 1 ahead of the
		// shared fields.
		long id = getTableNextID(conn, "SOUNDCONFIGURATION");
		stmt.setLong(1, id);
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, SoundConfiguration obj, long sysUserID) throws Exception {
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		// No row updated means the ID does not exist; this is signalled by an SQLException with
		// NO_DATA_FOUND as its vendor code.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, SoundConfiguration obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			obj.setEventCategory(rs.getString(col++));
			obj.setEventName(rs.getString(col++));
			// getLong returns 0 for a SQL NULL, so wasNull is what tells "no sound" apart from a
			// sound with ID 0.
			long soundID = rs.getLong(col++);
			obj.setSound(rs.wasNull() ? null : new Sound(soundID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The sound configured for an event of a category (for example "Sort" and a sort batch
	 * number); null when none is configured.
	 */
	@Override
	public SoundConfiguration getSoundConfigurationForEvent(Transaction trans, String eventCategory, String eventName) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		SoundConfiguration result = null;
		try {
			// Only the ID is selected here. If several rows share the category and name, the first
			// one read is used.
			stmt = trans.getConnection().prepareStatement("select SOUNDCONFIGURATION_ID from SOUNDCONFIGURATION where EVENTCATEGORY = ? and EVENTNAME = ?");
			stmt.setString(1, eventCategory);
			stmt.setString(2, eventName);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = new SoundConfiguration(rs.getLong(1));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The full load runs after the finally block has closed this method's result set and
		// statement. When nothing matched, null is returned and no load happens.
		if (result != null) {
			load(trans, result);
		}
		return result;
	}
}
