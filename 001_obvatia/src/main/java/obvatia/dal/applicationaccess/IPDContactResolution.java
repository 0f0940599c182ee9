/*
 * Persistence delegate for contact resolutions, with only the inherited operations.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ContactResolution;
import obvatia.dal.IPersistenceDelegate;

public interface IPDContactResolution extends IPersistenceDelegate<ContactResolution> {

}
