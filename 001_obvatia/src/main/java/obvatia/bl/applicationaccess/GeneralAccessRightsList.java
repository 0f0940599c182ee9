/*
 * There is one instance per user and right: the owning SysUserProfile, the right's code as a
 * String, and the granted flag. A new object has granted set to false, so a right counts as not
 * granted until it is set.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * One general access right of a system user: the right (by its code) and whether it is granted.
 */
public class GeneralAccessRightsList extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private SysUserProfile sysUserProfile;
	/**
	 * A free string; nothing here checks it against a list of known right codes.
	 */
	private String accessRight;
	private boolean granted;

	public GeneralAccessRightsList() {
		super();
	}

	public GeneralAccessRightsList(long id) {
		this();
		setID(id);
	}

	public SysUserProfile getSysUserProfile() {
		return sysUserProfile;
	}

	public void setSysUserProfile(SysUserProfile sysUserProfile) {
		this.sysUserProfile = sysUserProfile;
	}

	public String getAccessRight() {
		return accessRight;
	}

	public void setAccessRight(String accessRight) {
		this.accessRight = accessRight;
	}

	public boolean isGranted() {
		return granted;
	}

	public void setGranted(boolean granted) {
		this.granted = granted;
	}

}
