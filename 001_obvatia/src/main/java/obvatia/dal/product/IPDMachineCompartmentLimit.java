/*
 * Persistence contract for MachineCompartmentLimit that adds a String color lookup from a
 * compartment ID and a double total weight.
 */
package obvatia.dal.product;

import obvatia.bl.product.MachineCompartmentLimit;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDMachineCompartmentLimit extends IPersistenceDelegate<MachineCompartmentLimit>
{
	String getColorForWeight(Transaction trans, long machineCompartmentID, double totalWeight) throws ServerArchipelException;
}
