package obvatia.dal.customer;

import obvatia.bl.customer.CustomerInterface;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerInterface extends IPersistenceDelegate<CustomerInterface>
{
	// generated members
	public void loadInfoOnRecNum(Transaction trans, CustomerInterface ciNew) throws ServerArchipelException;

	public void storeOnUniqueIndex(Transaction trans, CustomerInterface ciNew) throws ServerArchipelException;

	public int updateBillCust(Transaction trans, long number, long id) throws ServerArchipelException;
}
