/*
 * A persistent setting group holding a group name and a password, both stored as given.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class SettingGroup extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public SettingGroup() {
		super();
	}

	/**
	 * Sets only the name and leaves the ID at its default.
	 */
	public SettingGroup(String groupName) {
		this();
		this.groupName = groupName;
	}

	public SettingGroup(long id) {
		this();
		setID(id);
	}

	private String password;
	private String groupName;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

}
