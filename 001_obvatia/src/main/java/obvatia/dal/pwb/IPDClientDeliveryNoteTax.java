/*
 * Adds to ClientDeliveryNoteTax persistence a single bulk delete by one long ID, within the
 * caller's Transaction.
 */
package obvatia.dal.pwb;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.pwb.ClientDeliveryNoteTax;
import obvatia.dal.IPersistenceDelegate;

public interface IPDClientDeliveryNoteTax extends IPersistenceDelegate<ClientDeliveryNoteTax> {

	public void deleteAll(Transaction trans, long id) throws ServerArchipelException;

}
