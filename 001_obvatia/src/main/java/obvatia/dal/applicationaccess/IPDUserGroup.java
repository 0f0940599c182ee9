/*
 * Adds to the UserGroup delegate a lookup of the user groups of one plant, returned as a raw
 * ArrayList.
 */
package obvatia.dal.applicationaccess;

import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.applicationaccess.UserGroup;
import obvatia.dal.IPersistenceDelegate;

public interface IPDUserGroup extends IPersistenceDelegate<UserGroup> {

	public ArrayList getUserGroupsForPlant(Transaction trans, long plantID) throws ServerArchipelException;

}
