/*
 * Server-side record of one client: who it is, where it connects from, which business unit and
 * language it works in, and the state its calls share, such as its transaction, current batch job
 * and batches, delegate variables and remote data containers keyed by uuid. The constructor takes
 * the business unit from the workstation and the language from the user; setBusinessUnit is
 * refused while lock() holds; checkLogin refuses calls after logout and refreshes the last-use
 * time. releaseUsedObjects frees everything at the end, and toUserSession makes the serializable
 * snapshot sent to the client.
 */
package obvatia.bl.session;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.pwb.Batch;
import obvatia.bl.scan.BatchJob;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.util.ABSUtil;
import obvatia.util.IRemoteDataContainer;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * What the server keeps of one logged-in client (or of itself): the user, the workstation, the
 * business unit and language the client works in, and the state that its calls share (its own
 * transaction, the batch job and batch it works on, values of the persistence delegates, the
 * result sets it reads page by page).
 */
public class Session extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * A random UUID per instance, the only basis of equals and hashCode; two Session objects built
	 * separately are never equal, even with the same object id.
	 */
	private final String sessionUUID = UUID.randomUUID().toString();
	private SysUserProfile sysUserProfile;
	private boolean conversion;
	private Workstation workstation;
	private String ipAddress;
	private int portClient;

	private BusinessUnit currentBusinessUnit;
	private Language currentLanguage;

	/**
	 * Transient, like both maps: a deserialized copy arrives with them null, so the variable and
	 * container methods need a session built by a constructor in this JVM.
	 */
	private transient Transaction transaction;
	private BatchJob currentBatchJob;

	/**
	 * Guards setBusinessUnit only; unlock and releaseUsedObjects clear it.
	 */
	private boolean locked = false;
	private boolean logout = false;
	private boolean reused = false;
	private boolean expired = false;
	private boolean singleTaskSysUser = false;
	/**
	 * Starts at construction time, so a new session counts as just used.
	 */
	private long lastUseTimeMillis = System.currentTimeMillis();

	private Batch addedBatch;
	private Batch lockedAddBatch;
	private boolean lockedRptSoil = false;
	/**
	 * -1 means no business unit is locked for import; releaseUsedObjects sets it back to -1.
	 */
	private long lockedImportBusinessUnitID = -1;

	private transient HashMap<String, Object> sessionVariables = new HashMap<String, Object>();
	private transient HashMap<String, Object> remoteDataContainers = new HashMap<String, Object>();

	/**
	 * An empty session, for tests.
	 */
	public Session()
	{
	}

	/**
	 * Workstation and user may be null; the business unit or language then stays null until it is
	 * set.
	 */
	public Session(long sessionID, SysUserProfile sysUserProfile, boolean isConversion, Workstation workstation, String ipAddress, int portClient)
	{
		super(sessionID);
		this.sysUserProfile = sysUserProfile;
		this.conversion = isConversion;
		this.workstation = workstation;
		this.ipAddress = ipAddress;
		this.portClient = portClient;
		if (workstation != null)
			currentBusinessUnit = workstation.getBusinessUnit();
		// a client works in its user's language until it chooses another
		if (sysUserProfile != null)
			currentLanguage = sysUserProfile.getLanguage();
	}

	public String getSessionUUID()
	{
		return sessionUUID;
	}

	public SysUserProfile getSysUserProfile()
	{
		return sysUserProfile;
	}

	public void setSysUserProfile(SysUserProfile sysUserProfile)
	{
		this.sysUserProfile = sysUserProfile;
	}

	public boolean isConversion()
	{
		return conversion;
	}

	public Workstation getWorkstation()
	{
		return workstation;
	}

	public void setWorkstation(Workstation workstation)
	{
		this.workstation = workstation;
		// Fills only an empty business unit: a unit the client already chose survives a
		// workstation change, and a null workstation leaves it as it is.
		if (currentBusinessUnit == null && workstation != null)
			currentBusinessUnit = workstation.getBusinessUnit();
	}

	public String getWorkstationCode()
	{
		// Null when there is no workstation, as the ID getter below returns -1 then.
		return (workstation == null) ? null : workstation.getCode();
	}

	public long getWorkstationID()
	{
		return (workstation == null) ? -1 : workstation.getID();
	}

	public String getIPAddress()
	{
		return ipAddress;
	}

	public int getPortClient()
	{
		return portClient;
	}

	// ------------------------------------------------------------------------------------------
	// business unit and language

	public BusinessUnit getCurrentBusinessUnit()
	{
		return currentBusinessUnit;
	}

	/**
	 * Refused while a process holds the session locked.
	 */
	public void setBusinessUnit(BusinessUnit businessUnit) throws SessionLockedException
	{
		// While locked, every change is refused, even one to the same unit.
		if (locked)
			throw new SessionLockedException("The session is locked by a running process; the business unit cannot change");
		this.currentBusinessUnit = businessUnit;
	}

	public Language getCurrentLanguage()
	{
		return currentLanguage;
	}

	/**
	 * Unlike setBusinessUnit, this does not check the lock.
	 */
	public void setCurrentLanguage(Language language)
	{
		this.currentLanguage = language;
	}

	/**
	 * The language the menus are shown in: the session's language.
	 */
	public Language getCurrentLanguageForMenu()
	{
		return currentLanguage;
	}

	public Locale getLocale()
	{
		// A null language, or one without a code, falls back to the JVM default locale; otherwise
		// ABSUtil maps the language code.
		if (currentLanguage == null || currentLanguage.getCode() == null)
			return Locale.getDefault();
		return ABSUtil.getLocale(currentLanguage.getCode());
	}

	/**
	 * The plant department of the session's workstation, or null.
	 */
	public PlantDepartment getDefaultPlantDepartmentForSession()
	{
		return (workstation == null) ? null : workstation.getPlantDepartment();
	}

	public long getCurrentPlantDepartmentID()
	{
		PlantDepartment pd = getDefaultPlantDepartmentForSession();
		// -1 when there is no workstation or its department is null.
		return (pd == null) ? -1 : pd.getID();
	}

	// ------------------------------------------------------------------------------------------
	// lock, life cycle

	/**
	 * Holds the business unit of the session while a process numbers documents in it.
	 */
	public synchronized void lock()
	{
		// Synchronized, like unlock.
		locked = true;
	}

	public synchronized void unlock()
	{
		locked = false;
	}

	/**
	 * Refuses a call of a session that was logged out, and marks the session as used now.
	 */
	public void checkLogin()
	{
		// Throws the unchecked UserDisconnectedException, so callers need no throws clause; the
		// timer is refreshed only when the session is still logged in.
		if (logout)
			throw new UserDisconnectedException("Session " + getObjectID() + " is logged out");
		updateTimer();
	}

	public void updateTimer()
	{
		lastUseTimeMillis = System.currentTimeMillis();
	}

	public long getLastUseTimeMillis()
	{
		return lastUseTimeMillis;
	}

	public boolean isLogout()
	{
		return logout;
	}

	public void setLogout(boolean logout)
	{
		this.logout = logout;
	}

	public void setReused(boolean reused)
	{
		this.reused = reused;
	}

	/**
	 * Whether the client came back to this session after losing its connection.
	 */
	public boolean isReconnected()
	{
		return reused;
	}

	public boolean isExpired()
	{
		return expired;
	}

	public void setExpired(boolean expired)
	{
		this.expired = expired;
	}

	public boolean isSingleTaskSysUser()
	{
		return singleTaskSysUser;
	}

	public void setSingleTaskSysUser(boolean singleTaskSysUser)
	{
		this.singleTaskSysUser = singleTaskSysUser;
	}

	// ------------------------------------------------------------------------------------------
	// transaction of the session

	public Transaction getTransaction()
	{
		return transaction;
	}

	public void setTransaction(Transaction transaction)
	{
		this.transaction = transaction;
	}

	/**
	 * Releases a transaction taken for this session, unless it is the session's own one.
	 */
	public void releaseTransaction(Transaction trans)
	{
		// Compared by reference: the session's own transaction is kept for later calls, any other
		// transaction goes back to the TransactionManager, and null is ignored.
		if (trans != null && trans != transaction)
			TransactionManager.getInstance().releaseTransaction(trans);
	}

	// ------------------------------------------------------------------------------------------
	// work in progress of the client

	public BatchJob getCurrentBatchJob()
	{
		return currentBatchJob;
	}

	public void setCurrentBatchJob(BatchJob currentBatchJob)
	{
		this.currentBatchJob = currentBatchJob;
	}

	public Batch getAddedBatch()
	{
		return addedBatch;
	}

	/**
	 * The batch the client adds to, as part of the given bulk master batch.
	 */
	public void setAddedBatch(Batch batch, Batch masterBatch)
	{
		this.addedBatch = batch;
		// With a null batch or a null master the batch is only stored; only when both are set is
		// the batch linked to its bulk master.
		if (batch != null && masterBatch != null)
			batch.setBulkMasterBatch(masterBatch);
	}

	public boolean isLockedAddBatch()
	{
		// The lock state comes from the stored master batch, so setLockedAddBatch(x, false) and
		// setLockedAddBatch(null, true) both read as unlocked.
		return lockedAddBatch != null;
	}

	public void setLockedAddBatch(Batch masterBatch, boolean lock)
	{
		this.lockedAddBatch = lock ? masterBatch : null;
	}

	public boolean isLockedRptSoil()
	{
		return lockedRptSoil;
	}

	public void setLockedRptSoil(boolean lockedRptSoil)
	{
		this.lockedRptSoil = lockedRptSoil;
	}

	public long getLockedImportBusinessUnitID()
	{
		return lockedImportBusinessUnitID;
	}

	public void setLockedImportBusinessUnitID(long lockedImportBusinessUnitID)
	{
		this.lockedImportBusinessUnitID = lockedImportBusinessUnitID;
	}

	/**
	 * Values the persistence delegates keep between calls of this session.
	 */
	public void setSessionVariable(String name, Object value)
	{
		// Storing null removes the key, so getSessionVariable cannot tell a null value from one
		// never set.
		if (value == null)
			sessionVariables.remove(name);
		else
			sessionVariables.put(name, value);
	}

	public Object getSessionVariable(String name)
	{
		return sessionVariables.get(name);
	}

	public void registerRemoteDataContainer(String uuid, Object value)
	{
		// As with the variables, null removes the entry for the uuid.
		if (value == null)
			remoteDataContainers.remove(uuid);
		else
			remoteDataContainers.put(uuid, value);
	}

	@SuppressWarnings("unchecked")
	public IRemoteDataContainer<PersistentObject> retrieveRemoteDataContainer(String uuid)
	{
		// Returns null for an unknown uuid; a stored value that is not an IRemoteDataContainer
		// fails here with ClassCastException.
		return (IRemoteDataContainer<PersistentObject>) remoteDataContainers.get(uuid);
	}

	/**
	 * Drops the delegates' values of the session.
	 */
	public void emptyCache()
	{
		// Clears only the variables; remote data containers and the transaction stay.
		sessionVariables.clear();
	}

	/**
	 * Frees what the session holds when it ends: its result sets, its own transaction, its
	 * batches and locks.
	 */
	public void releaseUsedObjects()
	{
		// Entries that are not an IRemoteDataContainer are dropped without a release call.
		for (Object o : remoteDataContainers.values())
		{
			if (o instanceof IRemoteDataContainer)
				((IRemoteDataContainer<?>) o).releaseMemory();
		}
		remoteDataContainers.clear();
		sessionVariables.clear();
		// The field is cleared and the transaction unlinked from the session before it is
		// released, so the session no longer refers to a transaction already given back to the
		// manager.
		if (transaction != null)
		{
			Transaction t = transaction;
			transaction = null;
			t.setSession(null);
			TransactionManager.getInstance().releaseTransaction(t);
		}
		currentBatchJob = null;
		addedBatch = null;
		lockedAddBatch = null;
		lockedRptSoil = false;
		lockedImportBusinessUnitID = -1;
		// Also unlocks, so the business unit can change again.
		locked = false;
	}

	/**
	 * What the client keeps of its session.
	 */
	public UserSession toUserSession()
	{
		return new UserSession(this);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof Session))
			return false;
		// Compares the UUID only, which keeps equals consistent with hashCode; object id and user
		// are ignored.
		return sessionUUID.equals(((Session) obj).sessionUUID);
	}

	@Override
	public int hashCode()
	{
		return sessionUUID.hashCode();
	}

	@Override
	public String toString()
	{
		// A null user prints as empty text, while a null workstation prints as "null".
		return "Session[id=" + getObjectID() + ", uuid=" + sessionUUID + ", user=" + ((sysUserProfile == null) ? "" : sysUserProfile.getName())
				+ ", workstation=" + getWorkstationCode() + ", address=" + ipAddress + ":" + portClient + "]";
	}
}
