package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;

public interface IPDBusinessUnitPerUserGroup extends IPersistenceDelegate<PersistentObject> {

}
