/*
 * Persistence contract for menus. It offers menus per user group and plant, the plant's menu tree,
 * the tree filtered for a user group, and reading or updating the menus of a user group. Most of
 * these lookups come in two overloads, one taking the caller's Transaction and one without it, and
 * updateMenusPerUserGroup has only the form without one.
 */
package obvatia.dal.applicationaccess;

import java.util.ArrayList;
import obvatia.bl.applicationaccess.Menu;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDMenu extends IPersistenceDelegate<Menu> {

	public ArrayList getCollectionPerSystemUser(Transaction trans, long userGroupID, long plantID) throws ServerArchipelException;

	public ArrayList getCollectionPerSystemUser(long userGroupID, long plantID) throws ServerArchipelException;

	public ArrayList getMenuTree(long plantID) throws ServerArchipelException;

	public ArrayList getMenuTree(Transaction trans, long plantID) throws ServerArchipelException;

	public ArrayList<Menu> getMenuTreeForUserGroup(long userGroupID, long plantID) throws ServerArchipelException;

	public ArrayList<Menu> getMenuTreeForUserGroup(Transaction trans, long userGroupID, long plantID) throws ServerArchipelException;

	public ArrayList getMenusPerUserGroup(long userGroupID, ArrayList menus) throws ServerArchipelException;

	public ArrayList getMenusPerUserGroup(Transaction trans, long userGroupID, ArrayList menus) throws ServerArchipelException;

	public ArrayList updateMenusPerUserGroup(long userGroupID, ArrayList menus) throws ServerArchipelException;

	/**
	 * Returns a raw list of menu item IDs for the user group and dialog code.
	 */
	public ArrayList getMenuItemsIDsIfDialogDefinedForUserGroup(Transaction trans, long userGroupID, String dialogCode) throws ServerArchipelException;

	/**
	 * A yes-or-no answer for the same user group and dialog code.
	 */
	public boolean isDialogDefinedForUserGroup(Transaction trans, long userGroupID, String dialogCode) throws ServerArchipelException;

}
