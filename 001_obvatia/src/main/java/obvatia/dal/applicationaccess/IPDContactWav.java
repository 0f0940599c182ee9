/*
 * Persistence delegate for contact recordings, with only the inherited operations.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ContactWav;
import obvatia.dal.IPersistenceDelegate;

public interface IPDContactWav extends IPersistenceDelegate<ContactWav> {

}
