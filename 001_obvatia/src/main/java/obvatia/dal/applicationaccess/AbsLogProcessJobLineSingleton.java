/*
 * Holds one statement and the connection it was prepared on, both guarded by the instance's
 * monitor. getDBLoggingStatement closes the old statement and prepares a new one whenever it is
 * passed a different connection. closeDBLoggingStatement drops both, so the next call prepares
 * again.
 */
package obvatia.dal.applicationaccess;

import obvatia.dal.DbUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The insert statement of the process log lines, kept open on the server's logging connection so
 * that each line does not prepare it again. When the logging transaction is replaced the statement
 * is closed, and the next line prepares it on the new connection.
 */
public final class AbsLogProcessJobLineSingleton
{
	private static final AbsLogProcessJobLineSingleton instance = new AbsLogProcessJobLineSingleton();

	private Connection connection;
	private PreparedStatement dbLoggingStatement;

	private AbsLogProcessJobLineSingleton()
	{
	}

	public static AbsLogProcessJobLineSingleton getInstance()
	{
		return instance;
	}

	/**
	 * The cached statement for the connection, prepared from the SQL when there is none (or it
	 * belongs to another connection).
	 */
	public synchronized PreparedStatement getDBLoggingStatement(Connection conn, String sql) throws SQLException
	{
		// Connections are compared by identity. The sql is used only when preparing, so a call
		// with other SQL on the same connection gets the cached statement.
		if (dbLoggingStatement == null || connection != conn)
		{
			DbUtils.close(dbLoggingStatement);
			dbLoggingStatement = conn.prepareStatement(sql);
			connection = conn;
		}
		return dbLoggingStatement;
	}

	public synchronized void closeDBLoggingStatement()
	{
		DbUtils.close(dbLoggingStatement);
		dbLoggingStatement = null;
		connection = null;
	}
}
