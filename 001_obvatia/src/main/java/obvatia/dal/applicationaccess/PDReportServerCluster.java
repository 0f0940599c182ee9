/*
 * Maps report server clusters to rows of the REPORTSERVERCLUSTER table for the PersistenceDelegate
 * base class. The constructor fills the inherited SQL texts. The create, store and loadInfo
 * methods then bind or read those texts' placeholders by position, so the column order in each
 * string must match the order of the set and get calls. Every write stamps the acting system user
 * and the current time.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ReportServerCluster;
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
 * Clusters of report servers.
 */
@Repository
public class PDReportServerCluster extends PersistenceDelegate<ReportServerCluster> implements IPDReportServerCluster {

	/**
	 * Fills the inherited SQL templates; getParams(4) must yield as many placeholders as CREATE
	 * names columns.
	 */
	public PDReportServerCluster() {
		CREATE = "insert into REPORTSERVERCLUSTER (REPORTSERVERCLUSTER_ID, ROUNDROBIN, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		LOAD = "select ROUNDROBIN, SYSTEMUSER_ID, TIMESTAMP from REPORTSERVERCLUSTER where REPORTSERVERCLUSTER_ID = ? ";
		STORE = "update REPORTSERVERCLUSTER set ROUNDROBIN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where REPORTSERVERCLUSTER_ID = ? ";
		REMOVE = "delete from REPORTSERVERCLUSTER where REPORTSERVERCLUSTER_ID = ? ";
		TABLENAME = "REPORTSERVERCLUSTER";
		TABLENAME_ID = "REPORTSERVERCLUSTER_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, ReportServerCluster obj, long sysUserID) throws Exception {
		int idx = 1;
		// The key comes from getTableNextID before the insert and is written back to obj only
		// after execute returns, so a failed insert leaves the object without it.
		long id = getTableNextID(con, "REPORTSERVERCLUSTER");
		stmt.setLong(idx++, id);
		stmt.setInt(idx++, obj.getRoundRobin());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, ReportServerCluster obj, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setInt(idx++, obj.getRoundRobin());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, obj.getID());
		// Zero updated rows means no row has this ID; that is raised as the NO_DATA_FOUND SQL
		// error instead of passing silently.
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, ReportServerCluster obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// An unknown ID gives an empty result and raises NO_DATA_FOUND; the result set is
			// closed in finally, while the statement passed in is left open.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			obj.setRoundRobin(rs.getInt(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

}
