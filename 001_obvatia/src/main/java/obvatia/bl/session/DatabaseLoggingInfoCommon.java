/*
 * Holds the database logging settings that an IDatabaseLoggingInfo implementation consults when it
 * marks connections; subclasses supply updateConnectionInfo, and the setter swaps in a whole
 * settings object.
 */
package obvatia.bl.session;

/**
 * The logging settings shared by the application server's and the report server's database
 * session marking; each server has one instance.
 */
public abstract class DatabaseLoggingInfoCommon implements IDatabaseLoggingInfo
{
	/**
	 * Static and protected, so every subclass shares one slot for the server's instance; it starts
	 * null.
	 */
	protected static IDatabaseLoggingInfo instance = null;

	/** Nothing is logged until the settings are read from the database. */
	private DatabaseSettingsLoggingInfo databaseSettingsLoggingInfo = new DatabaseSettingsLoggingInfo();

	public DatabaseSettingsLoggingInfo getDatabaseSettingsLoggingInfo()
	{
		return databaseSettingsLoggingInfo;
	}

	public void setDatabaseSettingsLoggingInfo(DatabaseSettingsLoggingInfo dsli)
	{
		this.databaseSettingsLoggingInfo = dsli;
	}
}
