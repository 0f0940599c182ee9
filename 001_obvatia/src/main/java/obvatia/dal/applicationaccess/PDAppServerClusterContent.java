/*
 * Keeps the membership of application servers in clusters: one row per cluster and server, holding
 * a status, the user who last wrote it and the write time. The base class gets the insert, update
 * and delete statements, and the create, store and remove hooks bind their parameters. In those
 * hooks the cluster ID comes in as the parent ID, and the member's own ID is the application
 * server ID. Every read goes through one select joined to APPLICATIONSERVER, so a loaded member
 * also carries the server's name, port and key. fill maps that one column order for single loads
 * and for lists alike.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.AppServerClusterContent;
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
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The application servers of a cluster, children of the cluster; a row is keyed by the cluster
 * and the application server.
 */
@Repository
public class PDAppServerClusterContent extends PDPOChild<AppServerClusterContent> implements IPDAppServerClusterContent {

	/**
	 * fill reads these columns by position, so a column added or moved here must be matched there.
	 * The string ends with a space so that a where clause can be appended directly.
	 */
	private static final String SELECT = "select ascc.APPSERVERCLUSTER_ID, a.APPLICATIONSERVER_ID, a.SERVERNAME, a.SERVERPORT, a.SERVERKEY, ascc.ACTUALSTATUS, ascc.SYSTEMUSER_ID, ascc.TIMESTAMP "
			+ "from APPSERVERCLUSTERCONTENT ascc join APPLICATIONSERVER a on a.APPLICATIONSERVER_ID = ascc.APPLICATIONSERVER_ID ";

	public PDAppServerClusterContent() {
		// The five insert placeholders are bound by create in this column order. The update binds
		// its three set values before its two key values, the order store follows.
		super("insert into APPSERVERCLUSTERCONTENT (APPSERVERCLUSTER_ID, APPLICATIONSERVER_ID, ACTUALSTATUS, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")",
				"update APPSERVERCLUSTERCONTENT set ACTUALSTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where APPSERVERCLUSTER_ID = ? and APPLICATIONSERVER_ID = ? ",
				"delete from APPSERVERCLUSTERCONTENT where APPSERVERCLUSTER_ID = ? and APPLICATIONSERVER_ID = ? ");
		// This select is keyed by the application server alone, so a server in several clusters
		// gives several rows, and loadInfo reads only the first one returned.
		LOAD = SELECT + "where ascc.APPLICATIONSERVER_ID = ? ";
		REMOVE_ALL = "delete from APPSERVERCLUSTERCONTENT where APPSERVERCLUSTER_ID = ? ";
		TABLENAME = "APPSERVERCLUSTERCONTENT";
		TABLENAME_ID = "APPLICATIONSERVER_ID";
	}

	@Override
	protected long getParentID(PersistentObject po) {
		AppServerClusterContent child = (AppServerClusterContent) po;
		// A member without a cluster gives -1 as its parent ID.
		return child.getAppServerCluster() == null ? -1 : child.getAppServerCluster().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "AppServerClusterContent " + po.getID();
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, AppServerClusterContent po, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setLong(idx++, parentID);
		// The member's ID is the application server ID, not a generated key, so create hands it
		// back unchanged.
		stmt.setLong(idx++, po.getID());
		stmt.setInt(idx++, po.getActualStatus());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, AppServerClusterContent po, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setInt(idx++, po.getActualStatus());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// The two key values come last because the update's where clause follows its three set
		// columns.
		stmt.setLong(idx++, parentID);
		stmt.setLong(idx++, po.getID());
		// When no row matches, the cluster and server pair is not stored, and this is reported as
		// a NO_DATA_FOUND SQLException.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, AppServerClusterContent po) throws SQLException {
		stmt.setLong(1, parentID);
		stmt.setLong(2, po.getID());
		// The delete count is not checked, so removing a pair that is absent passes without error.
		stmt.executeUpdate();
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, AppServerClusterContent obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// An empty result becomes a NO_DATA_FOUND SQLException instead of leaving the object
			// unfilled.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			fill(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	private void fill(ResultSet rs, AppServerClusterContent obj) throws SQLException {
		int idx = 1;
		// Only the cluster's ID is set here; the cluster itself is not loaded.
		obj.setAppServerCluster(new AppServerCluster(rs.getLong(idx++)));
		obj.setID(rs.getLong(idx++));
		obj.setServerName(rs.getString(idx++));
		obj.setServerPort(rs.getInt(idx++));
		obj.setServerKey(rs.getString(idx++));
		obj.setActualStatus(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	private ArrayList<AppServerClusterContent> select(Transaction trans, String where, long id) throws ServerArchipelException {
		ArrayList<AppServerClusterContent> list = new ArrayList<AppServerClusterContent>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The where text must hold exactly one placeholder, which is bound to id below. Rows
			// come sorted by server name, then port.
			stmt = trans.getConnection().prepareStatement(SELECT + where + " order by a.SERVERNAME, a.SERVERPORT");
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			while (rs.next()) {
				AppServerClusterContent content = new AppServerClusterContent();
				fill(rs, content);
				list.add(content);
			}
		} catch (SQLException e) {
			// SQL errors are passed to ExceptionHandlerServer.handle, and the finally block closes
			// the result set and statement in either case.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public ArrayList<AppServerClusterContent> loadAll(Transaction trans, long parentID) throws ServerArchipelException {
		// Returns all servers of one cluster, read through the shared select.
		return select(trans, "where ascc.APPSERVERCLUSTER_ID = ?", parentID);
	}

	/**
	 * The cluster memberships of one application server, in all clusters.
	 */
	public ArrayList<AppServerClusterContent> getAllAppServerClusterContentByAppServerID(Transaction trans, long id) throws ServerArchipelException {
		return select(trans, "where ascc.APPLICATIONSERVER_ID = ?", id);
	}

}
