/*
 * Declares menu group persistence beyond the generic delegate for MenuGroup: listing the groups of
 * one menu, and reading or updating which groups belong to one user group.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.MenuGroup;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDMenuGroup extends IPersistenceDelegate<MenuGroup> {

	public ArrayList getAllForMenu(Transaction trans, long menuID) throws ServerArchipelException;

	/**
	 * The list passed in and the list returned are raw ArrayLists, so the implementation alone
	 * fixes what their elements are.
	 */
	public ArrayList getMenuGroupsPerUserGroup(Transaction trans, long userGroupID, ArrayList menuGroups) throws ServerArchipelException;

	public ArrayList updateMenuGroupsPerUserGroup(Transaction trans, long userGroupID, ArrayList menuGroups) throws ServerArchipelException;

}
