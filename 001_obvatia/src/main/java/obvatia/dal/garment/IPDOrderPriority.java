/*
 * Declares storage for OrderPriority records: default priority by OrderPriority.OrderType and
 * replacement flag or by purchase order category, and the highest sequence number per order type.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.OrderPriority;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of order priority.
 */
public interface IPDOrderPriority extends IPersistenceDelegate<OrderPriority> {

	OrderPriority getDefaultPriority(Transaction trans, OrderPriority.OrderType orderType1, boolean forReplacement) throws ServerArchipelException;

	OrderPriority getDefaultPriorityForPurchaseOrderCategory(Transaction trans, int orderCategory) throws ServerArchipelException;

	/**
	 * The maximum comes back as a short, not an int.
	 */
	short getMaxSequenceNumber(Transaction trans, OrderPriority.OrderType orderType) throws ServerArchipelException;
}
