/*
 * Stores FAILOVERMASTER rows that link an application server ID, used as the object's ID, to an
 * app server cluster. The constructor sets the statement fields CREATE, STORE, REMOVE and LOAD,
 * which create, store and loadInfo use. create and store both go through createOrStore.
 * getCollection runs a select filtered by SelectionCriteria. removeAllForAppServerCluster deletes
 * a cluster's rows and raises NoDataFoundException when there are none. lockAndGetUpdateInfo locks
 * those same rows, waiting a bounded time for them.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.FailOverMaster;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDFailOverMaster extends PersistenceDelegate<FailOverMaster> implements IPDFailOverMaster {

	/**
	 * Unlike PDDialogFlexFields, no SQL is passed to the superclass constructor.
	 */
	public PDFailOverMaster() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
	}

	@Override
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList<FailOverMaster> al = null;

		try {
			String sqlStatement =
				" select APPLICATIONSERVER_ID," +
				" APPSERVERCLUSTER_ID," +
				" TIMESTAMP " +
				" from FAILOVERMASTER " +
				" where 0 = 0";

			// Get the Criteria
			// --------------------------------------------
			String sqlWhere = getSQLWhere(sc);
			// The AND clause is appended, and its variables bound, only when getSQLWhere returns a
			// non-null clause; the leading 0 = 0 makes that join valid.
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " +  sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);

			// Set the binding variables
			// ------------------------------------
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}


			rs = stmt.executeQuery();
			// The fetch size only sets the list's starting capacity.
			al = new ArrayList(rs.getFetchSize());
			FailOverMaster failOverMaster = null;
			while (rs.next()) {
				int index = 1;
				// Column 1, APPLICATIONSERVER_ID, becomes the object's ID.
				failOverMaster = new FailOverMaster(rs.getLong(index++));
				failOverMaster.setAppServerCluster(new AppServerCluster(rs.getLong(index++)));
				failOverMaster.setTimestamp(rs.getTimestamp(index++));

				al.add(failOverMaster);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		// Return
		// ----------------
		return al;
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, FailOverMaster po) throws Exception {
		FailOverMaster failOverMaster = po;
		ResultSet rs = null;
		try {
			stmt.setLong(1, failOverMaster.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				int index = 1;
				failOverMaster.setAppServerCluster(new AppServerCluster(rs.getLong(index++)));
				failOverMaster.setTimestamp(rs.getTimestamp(index++));
			}
			else {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		}
		finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(Transaction trans, FailOverMaster po) throws ServerArchipelException {
		FailOverMaster failOverMaster = po;
	}

	public long createOrStore(Connection conn
			, PreparedStatement stmt
			, PersistentObject po
			, long sysUserID
			, boolean createOperation) throws Exception {
		// The row key is the application server ID already on the object, so no ID is drawn, id
		// stays 0, and that is what is returned.
		long id = 0L;
		int index = 1;
		FailOverMaster failOverMaster = (FailOverMaster) po;

		// Set the ID as the prepared statements is different
		// for an insert
		if (createOperation) {
			stmt.setLong(index++, failOverMaster.getID());
		}

		// Now the body
		stmt.setLong(index++, failOverMaster.getAppServerCluster().getID());
		// The timestamp is always the current time.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		// Finally the where clause
		if (!createOperation)
			stmt.setLong(index++, failOverMaster.getID());

		// Execute the update
		int rows = stmt.executeUpdate();
		// Only an update that matches no row is an error.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, FailOverMaster po, long sysUserID) throws Exception {
		return createOrStore(conn, stmt, po, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, FailOverMaster po, long sysUserID) throws Exception {
		createOrStore(conn, stmt, po, sysUserID, false);
	}

	/**
	 * Reads the cluster ID and timestamp, in the order loadInfo reads them.
	 */
	private static String getSQLSelectOneRecord() {
		return " select APPSERVERCLUSTER_ID," +
		" TIMESTAMP " +
		" from FAILOVERMASTER " +
		" where APPLICATIONSERVER_ID = ? ";
	}

	/**
	 * Bound as server ID, cluster ID, then timestamp.
	 */
	private static String getSQLInsert() {
		return " insert into FAILOVERMASTER " +
			" (APPLICATIONSERVER_ID, APPSERVERCLUSTER_ID, TIMESTAMP ) " +
			" values ( " + getParams(3) + " )";
	}

	private static String getSQLUpdate() {
		return " update FAILOVERMASTER " +
		" set " +
		" APPSERVERCLUSTER_ID = ?," +
		" TIMESTAMP = ? " +
		" where APPLICATIONSERVER_ID = ? ";
	}

	private static String getSQLDelete() {
		return " delete from FAILOVERMASTER where APPLICATIONSERVER_ID = ? ";
	}

	@Override
	public void removeAllForAppServerCluster(Transaction trans, long appServerClusterId) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlStatement =
				" DELETE FAILOVERMASTER" +
				" WHERE APPSERVERCLUSTER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, appServerClusterId);
			int rows = stmt.executeUpdate();
			// Deleting nothing is treated as an error for this method.
			if (rows == 0)
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		catch (Exception ex) {
			// Only the NO_DATA_FOUND code becomes a NoDataFoundException, with the code turned
			// into a string; every other exception goes to the handler.
			if ((ex instanceof SQLException) && (((SQLException) ex).getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND)) {
				throw new NoDataFoundException("" + ((SQLException) ex).getErrorCode(), ex.getMessage());
			}
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	@Override
	public void lockAndGetUpdateInfo(Transaction trans, long appServerClusterId) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = trans.getConnection();
			// FOR UPDATE WAIT 30 is Oracle syntax: it waits up to 30 seconds for locks held by
			// others before failing, and keeps the rows locked until the transaction ends. The
			// result set is never read, since only the lock matters.
			stmt = conn.prepareStatement("SELECT * FROM FAILOVERMASTER WHERE APPSERVERCLUSTER_ID = ? FOR UPDATE WAIT 30 ");
			stmt.setLong(1, appServerClusterId);
			stmt.executeQuery();
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

}
