package obvatia.dal.garment;

import java.util.ArrayList;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of garment sales history.
 */
public interface IPDGarmentSalesHistory extends IPersistenceDelegate<GarmentSalesHistory> {

	boolean existsGarmentSalesHistory(Transaction trans, long wo_id) throws ServerArchipelException;

	ArrayList getLinesForPackingNote(Transaction trans, long workOrderID) throws ServerArchipelException;

	void updateGarmentSalesHistoryForPackingNote(Transaction trans, Object allPackingNoteLines) throws ServerArchipelException;

	boolean existsAtLeastOneInvoice(Transaction trans, long workOrderID) throws ServerArchipelException;
}
