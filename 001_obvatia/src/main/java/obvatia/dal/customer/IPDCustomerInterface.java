/*
 * Declares the persistence contract for CustomerInterface records, with export, a load by record
 * number, a store on the unique index and two bulk updates.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInterface;
import obvatia.bl.plant.Plant;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerInterface extends IPersistenceDelegate<CustomerInterface>
{
	// generated members
	public void exportCustomerInterface(Transaction trans, Plant plant, Customer customer, Object object, String str) throws ServerArchipelException;

	/**
	 * Returns void, so the loaded values can only come back through ciNew.
	 */
	public void loadInfoOnRecNum(Transaction trans, CustomerInterface ciNew) throws ServerArchipelException;

	public void storeOnUniqueIndex(Transaction trans, CustomerInterface ciNew) throws ServerArchipelException;

	/**
	 * Returns an int. Both arguments are long, so passing number and id in the wrong order still
	 * compiles.
	 */
	public int updateBillCust(Transaction trans, long number, long id) throws ServerArchipelException;

	public void updatePlantForCustomer(Transaction trans, String str, long id) throws ServerArchipelException;
}
