/*
 * Declares storage for POLineConfirmation records: creation from a PurchaseOrderLine, first and
 * last confirmation timestamps and users per purchase order, a filtered list, the latest date, and
 * a bulk store.
 */
package obvatia.dal.garment;

import java.util.List;
import java.util.ArrayList;
import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.garment.POLineConfirmation;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of poline confirmation.
 */
public interface IPDPOLineConfirmation extends IPersistenceDelegate<POLineConfirmation> {

	void createConfirmationForPOL(Transaction trans, PurchaseOrderLine pol) throws ServerArchipelException;

	Timestamp getFirstConfirmationDate(Transaction trans, long purchaseOrderID) throws ServerArchipelException;

	/**
	 * Both system user lookups need a Timestamp besides the purchase order ID, the same type the
	 * first and last date lookups return.
	 */
	long getFirstConfirmationSystemUser(Transaction trans, long purchaseOrderID, Timestamp transactionTimestamp) throws ServerArchipelException;

	Timestamp getLastConfirmationDate(Transaction trans, long purchaseOrderID) throws ServerArchipelException;

	long getLastConfirmationSystemUser(Transaction trans, long purchaseOrderID, Timestamp transactionTimestamp) throws ServerArchipelException;

	List getPOLineConfimationsCollectionForPO(Transaction trans, SelectionCriteria conditions) throws ServerArchipelException;

	/**
	 * Returns a java.sql.Date, while the first and last lookups return Timestamp.
	 */
	Date getPurchaseOrderLineConfirmationMaxDateForPO(Transaction trans, long poID) throws ServerArchipelException;

	/**
	 * Stores a typed list of confirmations under one ID in a single call.
	 */
	void storeAll(Transaction trans, long id, ArrayList<POLineConfirmation> confirmations) throws ServerArchipelException;
}
