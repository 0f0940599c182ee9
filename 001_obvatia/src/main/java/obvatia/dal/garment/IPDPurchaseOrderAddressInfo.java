package obvatia.dal.garment;

import obvatia.bl.garment.PurchaseOrderAddressInfo;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence of the address of a purchase order.
 */
public interface IPDPurchaseOrderAddressInfo extends IPersistenceDelegate<PurchaseOrderAddressInfo> {
}
