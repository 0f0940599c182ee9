/*
 * Persistence delegate for contact categories, with only the inherited operations.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.dal.IPersistenceDelegate;

public interface IPDContactCategory extends IPersistenceDelegate<ContactCategory> {

}
