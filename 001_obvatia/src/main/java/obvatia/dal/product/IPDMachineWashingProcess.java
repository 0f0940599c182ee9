/*
 * Ties the generic persistence delegate contract to MachineWashingProcess and adds no operations
 * of its own.
 */
package obvatia.dal.product;

import obvatia.bl.product.MachineWashingProcess;
import obvatia.dal.IPersistenceDelegate;

public interface IPDMachineWashingProcess extends IPersistenceDelegate<MachineWashingProcess>
{
}
