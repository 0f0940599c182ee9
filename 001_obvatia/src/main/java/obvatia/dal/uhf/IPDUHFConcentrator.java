/*
 * Persistence contract for UHFConcentrator that adds a count of a plant's concentrators, looked up
 * by plant code.
 */
package obvatia.dal.uhf;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.uhf.UHFConcentrator;
import obvatia.dal.IPersistenceDelegate;

public interface IPDUHFConcentrator extends IPersistenceDelegate<UHFConcentrator> {

	public int getNumberOfConcentratorOnPlant(Transaction trans, String plantCode) throws ServerArchipelException;

}
