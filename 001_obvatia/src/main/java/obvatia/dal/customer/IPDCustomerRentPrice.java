/*
 * Declares the persistence contract for CustomerRentPrice, with a copy from plpcOldID to plpcNewID
 * and a per-customer update of the contract coefficient, which is passed as a double.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerRentPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerRentPrice extends IPersistenceDelegate<CustomerRentPrice>
{
	// generated members
	public void copyCustomerRentPrice(Transaction trans, long plpcOldID, long plpcNewID) throws ServerArchipelException;

	public void updateContractCoefficientForCustomer(Transaction trans, long customerID, double coefficient) throws ServerArchipelException;
}
