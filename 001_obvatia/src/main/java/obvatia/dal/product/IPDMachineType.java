/*
 * Ties the generic persistence delegate contract to MachineType and adds no operations of its own.
 */
package obvatia.dal.product;

import obvatia.bl.product.MachineType;
import obvatia.dal.IPersistenceDelegate;

public interface IPDMachineType extends IPersistenceDelegate<MachineType>
{
}
