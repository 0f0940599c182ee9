/*
 * Declares WorkOrderLineEmblem persistence. It covers existence and quantity checks per work order
 * line, a lookup of origin and stock room, bulk loading by work order or by id, and bulk storage.
 */
package obvatia.dal.garment;

import java.util.ArrayList;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of work order line emblem.
 */
public interface IPDWorkOrderLineEmblem extends IPersistenceDelegate<WorkOrderLineEmblem> {

	boolean existsEmblemsDirectEmbroidery(Transaction trans, long wolID) throws ServerArchipelException;

	int getOrderedQuantity(Transaction trans, long workOrderLineID) throws ServerArchipelException;

	/**
	 * Returns a WorkOrder object rather than separate values for one emblem id.
	 */
	WorkOrder getWorkOrderOriginAndStockRoom(Transaction trans, long woleID) throws ServerArchipelException;

	/**
	 * Loads by work order id, while the loadAll overloads load by a single id.
	 */
	ArrayList loadAllWO(Transaction trans, long workOrderID) throws ServerArchipelException;

	ArrayList loadAll(Transaction trans, long id) throws ServerArchipelException;

	/**
	 * The only loadAll form without a Transaction argument.
	 */
	ArrayList loadAll(long id) throws ServerArchipelException;

	void storeAll(Transaction trans, long id, ArrayList emblems) throws ServerArchipelException;
}
