/*
 * Pairs a row's last-change user ID and timestamp in one serializable value, mirroring the two
 * fields that PersistentObject keeps for the same purpose.
 */
package obvatia.bl;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * The user and time of the last change of a row, as read under lock before an update.
 */
public class POUpdateInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * When the empty constructor is used, the user ID is 0 and the timestamp is null.
	 */
	private long systemUserID;
	private Timestamp timestamp;

	public POUpdateInfo()
	{
	}

	public POUpdateInfo(long systemUserID, Timestamp timestamp)
	{
		this.systemUserID = systemUserID;
		this.timestamp = timestamp;
	}

	public long getSystemUserID()
	{
		return systemUserID;
	}

	public void setSystemUserID(long systemUserID)
	{
		this.systemUserID = systemUserID;
	}

	public Timestamp getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp)
	{
		this.timestamp = timestamp;
	}
}
