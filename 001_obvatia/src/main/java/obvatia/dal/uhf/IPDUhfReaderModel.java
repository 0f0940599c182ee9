/*
 * Persistence contract for UhfReaderModel that adds a lookup of one model by its brand number and
 * model number.
 */
package obvatia.dal.uhf;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;

import obvatia.bl.uhf.UhfReaderModel;
import obvatia.dal.IPersistenceDelegate;

public interface IPDUhfReaderModel extends IPersistenceDelegate<UhfReaderModel> {

	public UhfReaderModel getUhfReaderModel(Transaction trans, int brandNumber, int modelNumber) throws ServerArchipelException;

}
