/*
 * Declares storage for POHeaderConfirmation records: one call creates a confirmation from a
 * PurchaseOrderHeader, another reads it back by purchase order ID.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.POHeaderConfirmation;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of poheader confirmation.
 */
public interface IPDPOHeaderConfirmation extends IPersistenceDelegate<POHeaderConfirmation> {

	void createConfirmationForPO(Transaction trans, PurchaseOrderHeader po) throws ServerArchipelException;

	POHeaderConfirmation getConfirmationForPOH(Transaction trans, long poID) throws ServerArchipelException;
}
