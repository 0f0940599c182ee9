/*
 * Binds the generic persistence delegate to ExpirationCode and adds no methods.
 */
package obvatia.dal.ors;

import obvatia.bl.ors.ExpirationCode;
import obvatia.dal.IPersistenceDelegate;

public interface IPDExpirationCode extends IPersistenceDelegate<ExpirationCode> {

}
