/*
 * A Session that also keeps the mobile device the user logged in with.
 */
package obvatia.bl.session;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.garment.MobileDevice;

/**
 * The session of a user of a mobile device (route and linen assistants).
 */
public class MobileUserSession extends Session
{
	private static final long serialVersionUID = 1L;

	private final MobileDevice mobileDevice;

	public MobileUserSession(long sessionID, SysUserProfile sysUserProfile, MobileDevice mobileDevice)
	{
		// No workstation, an empty address and port 0, so the base constructor sets no business
		// unit; it takes only the user's language.
		super(sessionID, sysUserProfile, false, null, "", 0);
		this.mobileDevice = mobileDevice;
	}

	public MobileDevice getMobileDevice()
	{
		return mobileDevice;
	}
}
