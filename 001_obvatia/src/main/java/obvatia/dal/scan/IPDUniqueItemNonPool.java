/*
 * Persistence contract for UniqueItemNonPool. Its additions cover issuing (the outscan batch
 * selection and replacement lookups by work order or line), loss charging, and counts per wearer
 * inventory. Loss charging is three charged-for-loss updates over raw wearer inventory lists with
 * an invoice date. Two methods take application objects rather than IDs: one a PlantProcess with
 * an ABSResourceBundle, the other returning a typed list of IUniqueItem.
 */
package obvatia.dal.scan;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.scan.IUniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;

public interface IPDUniqueItemNonPool extends IPersistenceDelegate<UniqueItemNonPool>
{
	ArrayList getUsedSequencesWI(Transaction trans, long wearerInventoryID) throws ServerArchipelException;

	void moveGarmentToOriginalCustomer(Transaction trans, PlantProcess process, ABSResourceBundle res) throws ServerArchipelException;

	/**
	 * The outscan selection is bounded by minimum and maximum wearer and work order IDs and by
	 * minimum and maximum assign dates. It also takes raw lists of work order IDs and shipment
	 * list line IDs.
	 */
	ArrayList getUniqueItemsForOutscanWorkOrdersInBatch(Transaction trans, long customerID, long minWearer, long maxWearer, long minWorkOrder, long maxWorkOrder, ArrayList workorderIDs, ArrayList shipmentListLineIDs, java.sql.Date minAssignDate, java.sql.Date maxAssignDate) throws ServerArchipelException;

	long getOneUniqueItemNonPoolForReplacementWorkOrderLine(Transaction trans, long workOrderLineID) throws ServerArchipelException;

	/**
	 * The three charged-for-loss updates share the invoice date but not their lists. They take, in
	 * turn, the inventories with their replacements, only the inventories whose maximum decreases,
	 * or only the inventories to set back to no.
	 */
	void updateChargedForLoss(Transaction trans, ArrayList wearerInventories, ArrayList wearerInventoriesReplacement, java.sql.Date invoiceDate) throws ServerArchipelException;

	void updateChargedForLossDecreaseMaxInv(Transaction trans, ArrayList wearerInventoriesDecreaseMax, java.sql.Date invoiceDate) throws ServerArchipelException;

	void updateChargedForLossToNo(Transaction trans, ArrayList wearerInventories, java.sql.Date invoiceDate) throws ServerArchipelException;

	long getCustomerForUINP(Transaction trans, long uniqueItemID) throws ServerArchipelException;

	ArrayList<IUniqueItem> getReplacedItemsForWorkOrder(Transaction trans, long workOrderID) throws ServerArchipelException;

	int getNrOfReturnedItems(Transaction trans, long wearerInventoryID) throws ServerArchipelException;
}
