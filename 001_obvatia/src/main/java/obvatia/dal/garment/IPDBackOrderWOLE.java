/*
 * Declares storage for BackOrderWOLE records with a delete and a lookup, both keyed on emblem line
 * IDs and run within the caller's Transaction.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.BackOrderWOLE;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of back order wole.
 */
public interface IPDBackOrderWOLE extends IPersistenceDelegate<BackOrderWOLE> {

	void deleteBackOrderWOLEmblemForWOLE(Transaction trans, long woleID) throws ServerArchipelException;

	BackOrderWOLE getBackOrderWOLE(Transaction _currentTrans, long emblID) throws ServerArchipelException;
}
