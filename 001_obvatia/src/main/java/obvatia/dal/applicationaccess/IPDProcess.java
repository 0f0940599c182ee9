package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;

public interface IPDProcess extends IPersistenceDelegate<PersistentObject> {

}
