package obvatia.dal.applicationaccess;

import java.sql.Connection;
import obvatia.bl.applicationaccess.WorkStationPNLock;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * The packing note a packing assistant workstation has locked (one per workstation).
 */
public interface IPDWorkStationPNLock extends IPersistenceDelegate<WorkStationPNLock>
{
	/** Whether the packing assistant workstation of the mobile device holds a lock already. */
	public boolean existsPackingNoteForWorkstation(Transaction trans, long mobileDeviceID) throws ServerArchipelException;

	/** Makes the workstation's lock, owned by the user. */
	public long create(Connection conn, WorkStationPNLock lock, long sysUserID) throws ServerArchipelException;

	/** Moves the workstation's lock to the lock's packing note, owned by the user. */
	public void store(Connection conn, WorkStationPNLock lock, long sysUserID) throws ServerArchipelException;
}
