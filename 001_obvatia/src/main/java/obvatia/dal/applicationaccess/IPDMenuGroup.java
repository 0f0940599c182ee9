package obvatia.dal.applicationaccess;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.applicationaccess.MenuGroup;
import obvatia.dal.IPersistenceDelegate;

public interface IPDMenuGroup extends IPersistenceDelegate<MenuGroup> {

	public Object getAllForMenu(Transaction trans, long id) throws ServerArchipelException;

	public Object getMenuGroupsPerUserGroup(Transaction trans, long id, Object obj) throws ServerArchipelException;
	public void updateMenuGroupsPerUserGroup(Transaction trans, long userGroupID, Object menuGroups) throws ServerArchipelException;

}
