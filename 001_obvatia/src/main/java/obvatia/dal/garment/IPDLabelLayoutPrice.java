package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of label layout price.
 */
public interface IPDLabelLayoutPrice extends IPersistenceDelegate<PersistentObject> {

}
