package obvatia.dal.garment;

import obvatia.dal.Transaction;
import obvatia.bl.garment.SQStockCharge;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of sqstock charge.
 */
public interface IPDSQStockCharge extends IPersistenceDelegate<SQStockCharge> {

	double getQuantityToInvoice() throws ServerArchipelException;

	void getQuantityToInvoiceForCustomer(Transaction trans, long id, long id2) throws ServerArchipelException;
}
