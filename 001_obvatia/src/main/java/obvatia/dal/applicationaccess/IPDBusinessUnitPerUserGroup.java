/*
 * Delegate typed on plain PersistentObject whose one added call lists the business units of a user
 * group, by the group's ID.
 */
package obvatia.dal.applicationaccess;

import java.util.ArrayList;
import obvatia.bl.plant.BusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;

public interface IPDBusinessUnitPerUserGroup extends IPersistenceDelegate<PersistentObject> {

	public ArrayList<BusinessUnit> getAllBusinessUnitPerUserGroup(Transaction trans, long userGroupID) throws ServerArchipelException;

}
