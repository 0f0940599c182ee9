/*
 * Pairs the logging settings with updateConnectionInfo, which tags a JDBC Connection with a client
 * identifier, module, action and client info, with an errorLog passed in for reporting.
 */
package obvatia.bl.session;

import obvatia.util.MessageQueueThread;

import java.sql.Connection;

/**
 * Marks the database sessions of a server with who uses them (user, station, action), as the
 * database logging settings ask.
 */
public interface IDatabaseLoggingInfo
{
	public DatabaseSettingsLoggingInfo getDatabaseSettingsLoggingInfo();

	public void setDatabaseSettingsLoggingInfo(DatabaseSettingsLoggingInfo dsli);

	public void updateConnectionInfo(Connection conn, MessageQueueThread errorLog, String clientIdentifier, String moduleName, String actionName, String clientInfo);
}
