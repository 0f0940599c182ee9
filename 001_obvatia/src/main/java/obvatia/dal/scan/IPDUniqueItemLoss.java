/*
 * Persistence contract for UniqueItemLoss. Besides a returned-date update at inscan, it declares
 * three ID lookups. They lead from a contract line or a work order line to wearer inventories, and
 * from a wearer inventory to its garments, returning Long IDs or a single long.
 */
package obvatia.dal.scan;

import java.sql.Date;
import java.util.List;
import obvatia.bl.scan.UniqueItemLoss;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDUniqueItemLoss extends IPersistenceDelegate<UniqueItemLoss>
{
	/**
	 * Takes the unique item by ID and the returned date as a java.sql.Date, and returns nothing.
	 */
	void updateReturnedDateForInscan(Transaction trans, long uniqueItemID, Date returnedDate) throws ServerArchipelException;

	/**
	 * The wearer inventories that the contract line covers (the customer's wearers, the line's
	 * product, size, or all sizes for size *, and finishing method).
	 */
	List<Long> getWearerInventoriesOfContractLine(Transaction trans, long productListPerCustomerID) throws ServerArchipelException;

	/**
	 * The garments of the wearer inventory.
	 */
	List<Long> getUniqueItemsOfWearerInventory(Transaction trans, long wearerInventoryID) throws ServerArchipelException;

	/**
	 * The wearer inventory that the work order line issues to (the line's product, size and
	 * finishing method at the work order's wearer employment), or -1.
	 */
	long getWearerInventoryForWorkOrderLine(Transaction trans, long workOrderLineID) throws ServerArchipelException;
}
