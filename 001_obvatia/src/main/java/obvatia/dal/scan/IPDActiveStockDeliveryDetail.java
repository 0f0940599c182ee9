/*
 * Adds to the generic delegate for active stock delivery details one removal that picks a detail
 * by primary ID and delivery ID.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.ActiveStockDeliveryDetail;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDActiveStockDeliveryDetail extends IPersistenceDelegate<ActiveStockDeliveryDetail>
{
	Object removeActiveStockDetail(Transaction transaction, String primaryID, long activeStockDeliveryID) throws ServerArchipelException;
}
