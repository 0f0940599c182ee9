/*
 * A plain per-database state holder for the DBA tool's combo box. The name is fixed at
 * construction; every other field starts unset, as false or null, and is filled in through the
 * setters.
 */
package obvatia.forms;

/**
 * One database of the DBA tool's list, with the administrator's login once connected and the
 * backup location read then.
 */
public class DatabaseComboModelObj
{
	private String name;
	private boolean connected;
	private boolean connectedAsSysDba;
	private String dbaUserName;
	/**
	 * Held as a plain String next to the user name.
	 */
	private String dbaUserPassword;
	private String backupLocation;

	public DatabaseComboModelObj(String name)
	{
		this.name = name;
	}

	/**
	 * The combo box shows this text, so each entry is displayed by its database name.
	 */
	public String toString()
	{
		return name;
	}

	public boolean isConnected()
	{
		return connected;
	}

	public void setConnected(boolean connected)
	{
		this.connected = connected;
	}

	public boolean isConnectedAsSysDba()
	{
		return connectedAsSysDba;
	}

	public void setConnectedAsSysDba(boolean connectedAsSysDba)
	{
		this.connectedAsSysDba = connectedAsSysDba;
	}

	public String getDBAUserName()
	{
		return dbaUserName;
	}

	public void setDBAUserName(String dbaUserName)
	{
		this.dbaUserName = dbaUserName;
	}

	public String getDBAUserPassword()
	{
		return dbaUserPassword;
	}

	public void setDBAUserPassword(String dbaUserPassword)
	{
		this.dbaUserPassword = dbaUserPassword;
	}

	public String getBackupLocation()
	{
		return backupLocation;
	}

	public void setBackupLocation(String backupLocation)
	{
		this.backupLocation = backupLocation;
	}
}
