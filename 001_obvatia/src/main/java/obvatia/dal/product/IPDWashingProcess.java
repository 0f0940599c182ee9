/*
 * Persistence delegate for WashingProcess. It lists processes for web by language and product, for
 * a machine, for the active machines of a plant and by SelectionCriteria, and it finds one process
 * for a customer, product and size at outscan.
 */
package obvatia.dal.product;

import java.util.ArrayList;
import obvatia.bl.product.WashingProcess;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDWashingProcess extends IPersistenceDelegate<WashingProcess>
{
	ArrayList<WashingProcess> getAllWashingProcesForWeb(Transaction trans, long languageID, long productID) throws ServerArchipelException;

	/**
	 * The only method here without a Transaction.
	 */
	ArrayList getCollection(SelectionCriteria scWP) throws ServerArchipelException;

	ArrayList getCollectionForActiveMachinesOfPlant(Transaction trans, long plantID) throws ServerArchipelException;

	ArrayList<WashingProcess> getCollectionForMachine(Transaction trans, long machineID) throws ServerArchipelException;

	WashingProcess getWashingProcesForOutscan(Transaction trans, long customerID, long productID, long sizeID) throws ServerArchipelException;
}
