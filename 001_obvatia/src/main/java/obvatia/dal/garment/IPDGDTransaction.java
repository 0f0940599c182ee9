/*
 * Declares storage for GDTransaction records: creating transactions from a packing note and
 * garment dispenser, reading what to export, and several status updates by customer. Every call
 * runs inside the caller's Transaction.
 */
package obvatia.dal.garment;

import java.util.ArrayList;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of gdtransaction.
 */
public interface IPDGDTransaction extends IPersistenceDelegate<GDTransaction> {

	/**
	 * Needs a loaded PackingNote and GarmentDispenser plus the interface type and a general pool
	 * flag, so callers must have both objects in hand first.
	 */
	void createGDTransactionSendToGD(Transaction trans, PackingNote pn, GarmentDispenser gd, int interfaceType, boolean isGeneralPool) throws ServerArchipelException;

	ArrayList getCollectionToExport(Transaction trans, long customerID, int interfaceType) throws ServerArchipelException;

	boolean isFoundTransaction(Transaction trans, String productCode) throws ServerArchipelException;

	/**
	 * The transactions to mark are passed as an untyped list together with the customer and the
	 * interface type.
	 */
	void setNAGDTransactionsExported(Transaction trans, long customerID, ArrayList gdNATransactions, int interfaceType) throws ServerArchipelException;

	void updateExportCreatedToSent(Transaction trans, long customerID, ArrayList plantCodesWithKUAModule) throws ServerArchipelException;

	void updateGDTTransactionNotInImportTransactionsFile(Transaction trans, long customerNumber) throws ServerArchipelException;

	/**
	 * Updates one transaction by ID, setting priority, message ID, field index and remark in a
	 * single call.
	 */
	void updateGDTransactionForABSExport(Transaction trans, long transactionID, int priority, long garmentDispenserMessageID, long fieldIndex, String gdtremark) throws ServerArchipelException;

	GDTransaction loadCodesForGDTransaction(Transaction trans, long customerID, long productID, long sizeID, long gradeID) throws ServerArchipelException;
}
