/*
 * Persistence delegate for ProductWashingProcess, the link between a product and a washing
 * process. It loads all links for a product, removes one pair and stores a whole list per product,
 * each in the caller's Transaction.
 */
package obvatia.dal.product;

import java.util.ArrayList;
import obvatia.bl.product.ProductWashingProcess;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDProductWashingProcess extends IPersistenceDelegate<ProductWashingProcess>
{
	ArrayList loadAll(Transaction trans, long productID) throws ServerArchipelException;

	void remove(Transaction trans, long productID, long washingProcessID) throws ServerArchipelException;

	/**
	 * Takes the product ID plus the complete list, in the same shape as storeAll on the finishing
	 * method delegate.
	 */
	void storeAll(Transaction trans, long productID, ArrayList productWashingProcesses) throws ServerArchipelException;
}
