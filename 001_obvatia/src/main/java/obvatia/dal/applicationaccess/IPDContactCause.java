/*
 * Persistence delegate for contact causes, with only the inherited operations.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ContactCause;
import obvatia.dal.IPersistenceDelegate;

public interface IPDContactCause extends IPersistenceDelegate<ContactCause> {

}
