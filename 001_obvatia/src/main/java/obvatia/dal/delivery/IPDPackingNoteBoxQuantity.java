/*
 * Declares queries over PackingNoteBoxQuantity rows: a double sum for one id, and a typed list of
 * boxes for a packing note.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNoteBoxQuantity;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence delegate for PackingNoteBoxQuantity.
 */
public interface IPDPackingNoteBoxQuantity extends IPersistenceDelegate<PackingNoteBoxQuantity> {

	double getPackingNoteBoxQuantitySum(Transaction trans, long iD) throws ServerArchipelException;

	/**
	 * Takes a box number, a SelectionCriteria and an int usage setting together, so the caller
	 * supplies all of the filtering in one call.
	 */
	ArrayList<PackingNoteBoxQuantity> loadAllDeliveryBoxesForDeliveryNote(Transaction trans, long packingNoteID, int boxNumber, SelectionCriteria conditions, int sSBoxlabelsUsage) throws ServerArchipelException;
}
