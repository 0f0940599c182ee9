/*
 * Tags a JDBC connection with who is using it, through one PL/SQL block that calls
 * DBMS_SESSION.SET_IDENTIFIER, DBMS_APPLICATION_INFO.SET_MODULE and SET_CLIENT_INFO. The server
 * and session variants build the identifier, module, action and client info texts and pass them to
 * updateConnectionInfo, and cleanConnectionInfo passes nulls to clear them. Failures of the call
 * are only written to the error log and never thrown, so tagging does not break the caller's work.
 */
package obvatia.dal.session;

import obvatia.bl.session.AppServer;
import obvatia.bl.session.DatabaseLoggingInfoCommon;
import obvatia.bl.session.Session;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSUtil;
import obvatia.util.MessageQueueThread;

import java.sql.CallableStatement;
import java.sql.Connection;

/**
 * Marks the application server's database sessions (DBMS_SESSION / DBMS_APPLICATION_INFO) with
 * the user and station of the session they serve, or as the server's own.
 */
public class DatabaseLoggingInfo extends DatabaseLoggingInfoCommon
{
	/**
	 * Creates the single instance on first use and keeps it in the inherited instance field;
	 * synchronized so that two threads cannot each create one.
	 */
	public static synchronized DatabaseLoggingInfo getInstance()
	{
		if (instance == null)
			instance = new DatabaseLoggingInfo();
		return (DatabaseLoggingInfo) instance;
	}

	/**
	 * Gives the application server's name and port as name:port, or an empty string when AppServer
	 * throws a runtime exception.
	 */
	private static String serverName()
	{
		try
		{
			AppServer a = AppServer.getInstance();
			return a.getApplicationServerName() + ":" + a.getApplicationServerPort();
		}
		catch (RuntimeException e)
		{
			return "";
		}
	}

	private String stack()
	{
		// The stack text is included only when the database logging settings ask for it; otherwise
		// the client info is empty.
		return getDatabaseSettingsLoggingInfo().isLogStackTraceAppServer() ? ABSUtil.getPrintStackTrace(3, 6) : "";
	}

	public void updateConnectionInfoForServer(Connection conn)
	{
		updateConnectionInfo(conn, ExceptionHandlerServer.getErrorLog(), "SERVER: " + serverName(), "ABSSoluteApp@" + serverName(), "SERVER", stack());
	}

	public void updateConnectionInfoForSession(Connection conn, Session session)
	{
		// A missing user profile or business unit becomes an empty string in the identifier.
		String user = (session.getSysUserProfile() == null) ? "" : session.getSysUserProfile().getName();
		String bu = (session.getCurrentBusinessUnit() == null) ? "" : session.getCurrentBusinessUnit().getCode();
		updateConnectionInfo(conn, ExceptionHandlerServer.getErrorLog(), "USER: " + user + " STATION: " + session.getWorkstationCode() + " BU: " + bu,
				"ABSSoluteApp@" + serverName(), "SESSION " + session.getObjectID(), stack());
	}

	/**
	 * Takes the marks off a connection going back to the pool.
	 */
	public void cleanConnectionInfo(Connection conn)
	{
		updateConnectionInfo(conn, ExceptionHandlerServer.getErrorLog(), null, null, null, null);
	}

	public void updateConnectionInfo(Connection conn, MessageQueueThread errorLog, String clientIdentifier, String moduleName, String actionName, String clientInfo)
	{
		CallableStatement cs = null;
		try
		{
			// Module and action share one SET_MODULE call, so the action is the third placeholder.
			cs = conn.prepareCall(" BEGIN DBMS_SESSION.SET_IDENTIFIER(?); DBMS_APPLICATION_INFO.SET_MODULE(?, ?); DBMS_APPLICATION_INFO.SET_CLIENT_INFO(?); END; ");
			int idx = 1;
			cs.setString(idx++, cut(clientIdentifier, 64));
			cs.setString(idx++, cut(moduleName, 48));
			cs.setString(idx++, cut(actionName, 32));
			cs.setString(idx++, cut(clientInfo, 64));
			cs.execute();
		}
		catch (Exception ex)
		{
			if (errorLog != null)
				errorLog.add("", "Error Updating DB Connection Info!", "", ex);
		}
		finally
		{
			try
			{
				if (cs != null)
					cs.close();
			}
			catch (Exception ex)
			{
				if (errorLog != null)
					errorLog.add("", "", "", ex);
			}
		}
	}

	/**
	 * Cuts the text to at most max characters and passes null through unchanged, which cleaning
	 * relies on: cut("abcdef", 4) is "abcd".
	 */
	private static String cut(String s, int max)
	{
		return (s != null && s.length() > max) ? s.substring(0, max) : s;
	}
}
