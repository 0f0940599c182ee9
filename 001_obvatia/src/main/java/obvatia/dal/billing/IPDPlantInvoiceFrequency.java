/*
 * Declares plant invoice frequency lookups for a combo box, for a per-plant list and for the
 * smallest InvoiceFrequency of a plant, plus a removal keyed by plant, frequency and document
 * type.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.PlantInvoiceFrequency;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.bl.billing.InvoiceFrequency;

/**
 * Persistence delegate for PlantInvoiceFrequency.
 */
public interface IPDPlantInvoiceFrequency extends IPersistenceDelegate<PlantInvoiceFrequency> {

	ArrayList getInfoForComboBox(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getInvoiceFrequenciesForBDE(Transaction trans, long plant_ID) throws ServerArchipelException;

	InvoiceFrequency getSmallestInvoiceFrequencyForPlant(Transaction trans, long id) throws ServerArchipelException;

	/**
	 * This remove takes no Transaction, unlike the other methods here, so through this signature
	 * it cannot run inside a caller's transaction.
	 */
	void remove(long plantID, long invoiceFrequencyID, int documentType) throws ServerArchipelException;
}
