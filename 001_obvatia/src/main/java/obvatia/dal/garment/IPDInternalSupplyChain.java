/*
 * Declares storage for internal supply chain records, typed only as PersistentObject, with a
 * delete, a lookup and a bulk update, all bound to the caller's Transaction.
 */
package obvatia.dal.garment;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of internal supply chain.
 */
public interface IPDInternalSupplyChain extends IPersistenceDelegate<PersistentObject> {

	void deleteInternalSupplyChains(Transaction trans, long stockRoomID, long stockDefinitionPerItemID, int gradeCategory) throws ServerArchipelException;

	/**
	 * Returns IDs as ArrayList<Long> for one combination of parent, definition level and grade
	 * category.
	 */
	ArrayList<Long> getInternalSupplyChain(Transaction trans, long parentID, int definitionLevel, int gradeCategory) throws ServerArchipelException;

	void updateInternalSupplyChains(Transaction trans, ArrayList iscList) throws ServerArchipelException;
}
