/*
 * Adds one batch entry point, driven by a PlantProcess, to the WearerBudgetTransaction delegate.
 */
package obvatia.dal.garment;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.garment.WearerBudgetTransaction;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of wearer budget transaction.
 */
public interface IPDWearerBudgetTransaction extends IPersistenceDelegate<WearerBudgetTransaction> {

	/**
	 * Takes a PlantProcess instead of a wearer or budget id, in the same way as exportForLineCards
	 * in IPDWearer.
	 */
	void processWearerBudget(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException;
}
