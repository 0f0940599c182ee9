/*
 * Declares storage for POSplitCriterionStockroom records with one removal keyed on a stockroom ID
 * and a split criterion type ID together.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.POSplitCriterionStockroom;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of posplit criterion stockroom.
 */
public interface IPDPOSplitCriterionStockroom extends IPersistenceDelegate<POSplitCriterionStockroom> {

	void removePoSplitCriterionStockroom(Transaction trans, long stockroomID, long poSplitCriterionTypeID) throws ServerArchipelException;
}
