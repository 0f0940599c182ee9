/*
 * Two independent switches per kind of server: one says whether that server marks its database
 * sessions, the other whether it adds call-stack detail. All four start false, so a fresh
 * instance, such as the one DatabaseLoggingInfoCommon creates before the settings are read, turns
 * all marking off.
 */
package obvatia.bl.session;

import java.io.Serializable;

/**
 * Which servers mark their database sessions, and whether with a part of the call stack.
 */
public class DatabaseSettingsLoggingInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The application-server and report-server flags are separate fields; setting one never
	 * changes the other.
	 */
	private boolean logDBSessionAppServer = false;
	private boolean logDBSessionRepServer = false;
	private boolean logStackTraceAppServer = false;
	private boolean logStackTraceRepServer = false;

	public boolean isLogDBSessionAppServer()
	{
		return logDBSessionAppServer;
	}

	public void setLogDBSessionAppServer(boolean logDBSessionAppServer)
	{
		this.logDBSessionAppServer = logDBSessionAppServer;
	}

	public boolean isLogDBSessionRepServer()
	{
		return logDBSessionRepServer;
	}

	public void setLogDBSessionRepServer(boolean logDBSessionRepServer)
	{
		this.logDBSessionRepServer = logDBSessionRepServer;
	}

	public boolean isLogStackTraceAppServer()
	{
		return logStackTraceAppServer;
	}

	public void setLogStackTraceAppServer(boolean logStackTraceAppServer)
	{
		this.logStackTraceAppServer = logStackTraceAppServer;
	}

	public boolean isLogStackTraceRepServer()
	{
		return logStackTraceRepServer;
	}

	public void setLogStackTraceRepServer(boolean logStackTraceRepServer)
	{
		this.logStackTraceRepServer = logStackTraceRepServer;
	}
}
