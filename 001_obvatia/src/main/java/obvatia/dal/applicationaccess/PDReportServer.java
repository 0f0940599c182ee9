/*
 * Maps report servers to REPORTSERVER rows: description, active flag, host, port, RMI port and an
 * optional cluster reference. create, store and loadInfo bind and read by position in the
 * constructor's SQL, so every column change must reach all three at the same index.
 * getDBColumnByProperty resolves one derived property to a subquery and returns every other
 * property name unchanged, without consulting the superclass.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ReportServer;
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
 * Report servers.
 */
@Repository
public class PDReportServer extends PersistenceDelegate<ReportServer> implements IPDReportServer {

	public PDReportServer() {
		// getParams(9) must equal the nine columns listed.
		CREATE = "insert into REPORTSERVER (REPORTSERVER_ID, DESCRIPTION, ACTIVE, HOSTNAME, PORTNUMBER, REPORTSERVERCLUSTER_ID, RMIPORTNUMBER, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		LOAD = "select DESCRIPTION, ACTIVE, HOSTNAME, PORTNUMBER, REPORTSERVERCLUSTER_ID, RMIPORTNUMBER, SYSTEMUSER_ID, TIMESTAMP from REPORTSERVER where REPORTSERVER_ID = ? ";
		STORE = "update REPORTSERVER set DESCRIPTION = ?, ACTIVE = ?, HOSTNAME = ?, PORTNUMBER = ?, REPORTSERVERCLUSTER_ID = ?, RMIPORTNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where REPORTSERVER_ID = ? ";
		REMOVE = "delete from REPORTSERVER where REPORTSERVER_ID = ? ";
		TABLENAME = "REPORTSERVER";
		TABLENAME_ID = "REPORTSERVER_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, ReportServer obj, long sysUserID) throws Exception {
		int idx = 1;
		long id = getTableNextID(con, "REPORTSERVER");
		stmt.setLong(idx++, id);
		stmt.setString(idx++, obj.getDescription());
		// ACTIVE is stored as "Y" or "N"; loadInfo treats any other value as inactive.
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		stmt.setString(idx++, obj.getHostName());
		stmt.setInt(idx++, obj.getPortNumber());
		// A missing cluster is written as SQL NULL, which loadInfo turns back into a null cluster.
		if (obj.getReportServerCluster() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getReportServerCluster().getID());
		stmt.setInt(idx++, obj.getRmiPortNumber());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, ReportServer obj, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setString(idx++, obj.getDescription());
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		stmt.setString(idx++, obj.getHostName());
		stmt.setInt(idx++, obj.getPortNumber());
		if (obj.getReportServerCluster() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getReportServerCluster().getID());
		stmt.setInt(idx++, obj.getRmiPortNumber());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// The ID comes last because it fills the where clause; zero updated rows raise
		// NO_DATA_FOUND.
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, ReportServer obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			obj.setDescription(rs.getString(idx++));
			obj.setActive("Y".equals(rs.getString(idx++)));
			obj.setHostName(rs.getString(idx++));
			obj.setPortNumber(rs.getInt(idx++));
			{ long id = rs.getLong(idx++); obj.setReportServerCluster(rs.wasNull() ? null : new ReportServerCluster(id)); }
			obj.setRmiPortNumber(rs.getInt(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The report server's columns by name; reportserverclusteractive is the active flag of its cluster.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		// The correlated subquery refers to REPORTSERVER by its table name, so it works only in a
		// query whose outer table is REPORTSERVER without an alias. A null property throws
		// NullPointerException here.
		if (property.equals("reportserverclusteractive"))
			return "(select C.ACTIVE from REPORTSERVERCLUSTER C where C.REPORTSERVERCLUSTER_ID = REPORTSERVER.REPORTSERVERCLUSTER_ID)";
		// Any other property is returned as given and used as the column name, so "HOSTNAME" stays
		// "HOSTNAME"; nothing checks that such a column exists.
		return property;
	}

}
