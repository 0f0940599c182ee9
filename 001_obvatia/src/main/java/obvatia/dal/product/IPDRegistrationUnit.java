/*
 * Ties the generic persistence delegate contract to RegistrationUnit and adds no operations of its
 * own.
 */
package obvatia.dal.product;

import obvatia.bl.product.RegistrationUnit;
import obvatia.dal.IPersistenceDelegate;

public interface IPDRegistrationUnit extends IPersistenceDelegate<RegistrationUnit>
{
}
