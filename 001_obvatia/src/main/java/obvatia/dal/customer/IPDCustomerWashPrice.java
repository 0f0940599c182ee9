/*
 * Declares the persistence contract for CustomerWashPrice, with a copy between plpc ids and two
 * boolean checks over product, size and finishing method ids.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerWashPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerWashPrice extends IPersistenceDelegate<CustomerWashPrice>
{
	// generated members
	public void copyCustomerWashPrice(Transaction trans, long plpcOldID, long plpcNewID) throws ServerArchipelException;

	public boolean isOnlyCOGWashPrice(Transaction trans, long plpcID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	/**
	 * An int priceType sits between plpcID and productID. The remaining ids are all long, so their
	 * order is not compiler-checked.
	 */
	public boolean isWashPriceType(Transaction trans, long plpcID, int priceType, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException;
}
