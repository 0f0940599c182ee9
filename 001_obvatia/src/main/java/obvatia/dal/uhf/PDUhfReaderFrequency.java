/*
 * Maps UHFREADERFREQUENCY rows, each a frequency channel index with an active flag belonging to
 * one reader configuration, to UhfReaderFrequency objects. It follows PDPOChild: the parent class
 * gets the insert, update and delete SQL, while LOAD and REMOVE_ALL are set here, and create and
 * store take the parent key as an argument. loadAll gathers a configuration's channel keys first,
 * then loads each channel by key.
 */
package obvatia.dal.uhf;

import obvatia.bl.uhf.UhfReaderFrequency;
import obvatia.bl.uhf.UhfReaderConfiguration;
import obvatia.bl.PersistentObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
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
 * The frequency channels of the UHF reader configurations, children of the configuration.
 */
@Repository
public class PDUhfReaderFrequency extends PDPOChild<UhfReaderFrequency> implements IPDUhfReaderFrequency {

	public PDUhfReaderFrequency() {
		super("insert into UHFREADERFREQUENCY (UHFREADERFREQUENCY_ID, UHFREADERCONFIGURATION_ID, CHANNELINDEX, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")",
				"update UHFREADERFREQUENCY set UHFREADERCONFIGURATION_ID = ?, CHANNELINDEX = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UHFREADERFREQUENCY_ID = ? ",
				"delete from UHFREADERFREQUENCY where UHFREADERFREQUENCY_ID = ? ");
		LOAD = "select UHFREADERCONFIGURATION_ID, CHANNELINDEX, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from UHFREADERFREQUENCY where UHFREADERFREQUENCY_ID = ? ";
		// REMOVE_ALL clears every channel of one configuration in a single delete, by the parent
		// key.
		REMOVE_ALL = "delete from UHFREADERFREQUENCY where UHFREADERCONFIGURATION_ID = ? ";
		TABLENAME = "UHFREADERFREQUENCY";
		TABLENAME_ID = "UHFREADERFREQUENCY_ID";
	}

	@Override
	protected long getParentID(PersistentObject po) {
		UhfReaderFrequency child = (UhfReaderFrequency) po;
		// A channel with no configuration reports -1 as its parent key.
		return child.getUhfReaderConfiguration() == null ? -1 : child.getUhfReaderConfiguration().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		// For example, channel row 7 gives UhfReaderFrequency 7.
		return "UhfReaderFrequency " + po.getID();
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, UhfReaderFrequency po, long sysUserID) throws Exception {
		// The new key comes through the statement's connection, as this overload has no connection
		// argument.
		long id = getTableNextID(stmt.getConnection(), "UHFREADERFREQUENCY");
		int idx = 1;
		stmt.setLong(idx++, id);
		// The parent column is bound from parentID, not from po's configuration, and loadInfo
		// rebuilds the configuration from it.
		stmt.setLong(idx++, parentID);
		stmt.setInt(idx++, po.getChannelIndex());
		// Active is stored as Y or N; on load only exactly Y counts as true.
		stmt.setString(idx++, po.isActive() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, UhfReaderFrequency po, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setLong(idx++, parentID);
		stmt.setInt(idx++, po.getChannelIndex());
		stmt.setString(idx++, po.isActive() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// The key is the sixth placeholder, for the where clause.
		stmt.setLong(idx++, po.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, UhfReaderFrequency obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			{ long id = rs.getLong(idx++); obj.setUhfReaderConfiguration(rs.wasNull() ? null : new UhfReaderConfiguration(id)); }
			obj.setChannelIndex(rs.getInt(idx++));
			obj.setActive("Y".equals(rs.getString(idx++)));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList<UhfReaderFrequency> loadAll(Transaction trans, long parentID) throws ServerArchipelException {
		ArrayList<Long> ids = new ArrayList<Long>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Keys are read and both the statement and result set closed before any channel loads,
			// so the per-row loads never run while this query is open; the order by key keeps the
			// list order repeatable.
			stmt = trans.getConnection().prepareStatement("select UHFREADERFREQUENCY_ID from UHFREADERFREQUENCY where UHFREADERCONFIGURATION_ID = ? order by UHFREADERFREQUENCY_ID");
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// No matching channels give an empty list.
		ArrayList<UhfReaderFrequency> children = new ArrayList<UhfReaderFrequency>();
		for (Long id : ids) {
			UhfReaderFrequency child = new UhfReaderFrequency(id.longValue());
			loadInfo(trans, child);
			children.add(child);
		}
		return children;
	}

}
