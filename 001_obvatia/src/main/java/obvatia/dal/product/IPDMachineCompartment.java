/*
 * Persistence contract for MachineCompartment that adds an int maximum load read by compartment
 * ID.
 */
package obvatia.dal.product;

import obvatia.bl.product.MachineCompartment;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDMachineCompartment extends IPersistenceDelegate<MachineCompartment>
{
	int getMaxLoad(Transaction trans, long machineCompartmentID) throws ServerArchipelException;
}
