/*
 * Persistence contract for AggSupplierOrderingTerms that adds three operations: a check for active
 * terms under a level and parent ID, an int transport charge percentage read by ID, and storeAll
 * for a raw list under one aggregated supplier product ID.
 */
package obvatia.dal.product;

import java.util.ArrayList;
import obvatia.bl.product.AggSupplierOrderingTerms;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDAggSupplierOrderingTerms extends IPersistenceDelegate<AggSupplierOrderingTerms>
{
	boolean existActiveOrderingTermsForLevelParent(Transaction trans, int level, long parentID) throws ServerArchipelException;


	int getTransportChargePercentage(Transaction trans, long id) throws ServerArchipelException;

	void storeAll(Transaction trans, long aggSupplierProductID, ArrayList supplierOrderingTerms) throws ServerArchipelException;
}
