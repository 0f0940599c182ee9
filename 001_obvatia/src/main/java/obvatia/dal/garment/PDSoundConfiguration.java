package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.SoundConfiguration;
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
		CREATE = "insert into SOUNDCONFIGURATION (SOUNDCONFIGURATION_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?)";
		STORE = "update SOUNDCONFIGURATION set SYSTEMUSER_ID = ?, TIMESTAMP = ? where SOUNDCONFIGURATION_ID = ?";
		LOAD = "select SOUNDCONFIGURATION_ID, SYSTEMUSER_ID, TIMESTAMP from SOUNDCONFIGURATION where SOUNDCONFIGURATION_ID = ?";
		REMOVE = "delete from SOUNDCONFIGURATION where SOUNDCONFIGURATION_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, SoundConfiguration obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "SOUNDCONFIGURATION");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, SoundConfiguration obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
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
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
