/*
 * Declares the persistence contract for CustomerRentDiscount, with a copy from one plpc id to
 * another and a store of a raw line list.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerRentDiscount extends IPersistenceDelegate<CustomerRentDiscount>
{
	// generated members
	public void copyCustomerRentDiscount(Transaction trans, long plpcOldID, long plpcNewID) throws ServerArchipelException;

	/**
	 * Takes only the raw ArrayList of lines, with no separate id argument.
	 */
	public void storeAll(Transaction trans, ArrayList lines) throws ServerArchipelException;
}
