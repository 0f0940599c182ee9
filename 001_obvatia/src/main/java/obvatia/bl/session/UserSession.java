/*
 * An immutable, serializable snapshot of a Session, filled by the constructor from the session's
 * getters. Later changes to the Session, such as a new business unit or language, do not reach it;
 * the client needs a fresh one from toUserSession.
 */
package obvatia.bl.session;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;

import java.io.Serializable;

/**
 * What a client receives of its session at login: the key it sends with every call, the user,
 * the workstation, the business unit and the language it works in.
 */
public class UserSession implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final long objectID;
	private final String sessionUUID;
	private final SysUserProfile sysUserProfile;
	private final Workstation workstation;
	private final BusinessUnit businessUnit;
	private final Language language;
	private final boolean expired;
	private final boolean singleTaskSysUser;

	/**
	 * The session must not be null. The profile, workstation, unit and language are kept as
	 * references, not copies, so later changes inside those objects still show here.
	 */
	public UserSession(Session session)
	{
		objectID = session.getObjectID();
		sessionUUID = session.getSessionUUID();
		sysUserProfile = session.getSysUserProfile();
		workstation = session.getWorkstation();
		businessUnit = session.getCurrentBusinessUnit();
		language = session.getCurrentLanguage();
		expired = session.isExpired();
		singleTaskSysUser = session.isSingleTaskSysUser();
	}

	public long getObjectID()
	{
		return objectID;
	}

	public String getSessionUUID()
	{
		return sessionUUID;
	}

	public SysUserProfile getSysUserProfile()
	{
		return sysUserProfile;
	}

	public Workstation getWorkstation()
	{
		return workstation;
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public Language getLanguage()
	{
		return language;
	}

	public boolean isExpired()
	{
		return expired;
	}

	public boolean isSingleTaskSysUser()
	{
		return singleTaskSysUser;
	}
}
