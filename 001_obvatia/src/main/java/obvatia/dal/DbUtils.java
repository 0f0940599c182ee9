/*
 * Null arguments are skipped, so a finally block can close whatever was opened before a failure;
 * errors go to ExceptionHandlerServer.handleWithLogOnly instead of being thrown.
 */
package obvatia.dal;

import obvatia.exceptions.ExceptionHandlerServer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Closes JDBC resources in finally blocks; a failure to close is only logged.
 */
public final class DbUtils
{
	private DbUtils()
	{
	}

	public static void close(ResultSet rs)
	{
		if (rs == null)
			return;
		try
		{
			rs.close();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "Error closing result set");
		}
	}

	public static void close(Statement stmt)
	{
		if (stmt == null)
			return;
		try
		{
			stmt.close();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "Error closing statement");
		}
	}

	public static void close(ResultSet rs, Statement stmt)
	{
		// The result set is closed before its statement, and a failure on the first still lets the
		// second close.
		close(rs);
		close(stmt);
	}
}
