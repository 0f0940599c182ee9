/*
 * Maps UHFTAGFILTER rows to UHFTagFilter objects: a scan prefix filter string, a container tag
 * flag and an RSSI offset, plus who last wrote the row and when. create and store bind in the
 * column order of CREATE and STORE, and loadInfo reads in the order of LOAD.
 */
package obvatia.dal.uhf;

import obvatia.bl.uhf.UHFTagFilter;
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
 * Tag filters of the UHF readers.
 */
@Repository
public class PDUHFTagFilter extends PersistenceDelegate<UHFTagFilter> implements IPDUHFTagFilter {

	public PDUHFTagFilter() {
		CREATE = "insert into UHFTAGFILTER (UHFTAGFILTER_ID, SCANPREFIXFILTER, CONTAINERTAG, RSSIOFFSET, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		LOAD = "select SCANPREFIXFILTER, CONTAINERTAG, RSSIOFFSET, SYSTEMUSER_ID, TIMESTAMP from UHFTAGFILTER where UHFTAGFILTER_ID = ? ";
		STORE = "update UHFTAGFILTER set SCANPREFIXFILTER = ?, CONTAINERTAG = ?, RSSIOFFSET = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UHFTAGFILTER_ID = ? ";
		REMOVE = "delete from UHFTAGFILTER where UHFTAGFILTER_ID = ? ";
		TABLENAME = "UHFTAGFILTER";
		TABLENAME_ID = "UHFTAGFILTER_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, UHFTagFilter obj, long sysUserID) throws Exception {
		int idx = 1;
		// The new key is bound first and copied into obj only after the insert runs.
		long id = getTableNextID(con, "UHFTAGFILTER");
		stmt.setLong(idx++, id);
		stmt.setString(idx++, obj.getScanPrefixFilter());
		// The flag is stored as the text Y or N, the same convention the other tables here use.
		stmt.setString(idx++, obj.isContainerTag() ? "Y" : "N");
		stmt.setInt(idx++, obj.getRssiOffset());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, UHFTagFilter obj, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setString(idx++, obj.getScanPrefixFilter());
		stmt.setString(idx++, obj.isContainerTag() ? "Y" : "N");
		stmt.setInt(idx++, obj.getRssiOffset());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// The key binds last to fill the where clause.
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, UHFTagFilter obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			obj.setScanPrefixFilter(rs.getString(idx++));
			// Anything other than exactly Y reads back as false, so a NULL or a lowercase y gives
			// false; true round-trips through Y.
			obj.setContainerTag("Y".equals(rs.getString(idx++)));
			// getInt returns 0 for SQL NULL, so a missing offset loads as 0.
			obj.setRssiOffset(rs.getInt(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

}
