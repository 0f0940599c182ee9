/*
 * Declares the persistence calls for a work order's shipping address, including building one from
 * a purchase order address.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.PurchaseOrderAddressInfo;
import obvatia.bl.garment.WorkOrderShippingInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the shipping address of a work order.
 */
public interface IPDWorkOrderShippingInfo extends IPersistenceDelegate<WorkOrderShippingInfo> {

	/**
	 * Returns the shipping info built for the given work order from the address info.
	 */
	WorkOrderShippingInfo createWOShippingInfoFromPOAddressInfo(Transaction trans, long workOrderID, PurchaseOrderAddressInfo poai) throws ServerArchipelException;
}
