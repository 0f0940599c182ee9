/*
 * Binds the generic persistence delegate to the base PersistentObject type and adds no methods.
 */
package obvatia.dal.ors;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;

public interface IPDUniqueORPackRagContents extends IPersistenceDelegate<PersistentObject> {

}
