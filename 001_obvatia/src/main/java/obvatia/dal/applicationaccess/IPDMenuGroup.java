package obvatia.dal.applicationaccess;

import java.util.ArrayList;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.applicationaccess.MenuGroup;
import obvatia.dal.IPersistenceDelegate;

public interface IPDMenuGroup extends IPersistenceDelegate<MenuGroup> {

	public ArrayList getAllForMenu(Transaction trans, long id) throws ServerArchipelException;

	public ArrayList getMenuGroupsPerUserGroup(Transaction trans, long id, Object obj) throws ServerArchipelException;
	public void updateMenuGroupsPerUserGroup(Transaction trans, long userGroupID, Object menuGroups) throws ServerArchipelException;

}
