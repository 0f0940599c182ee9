package obvatia.dal.garment;

import obvatia.bl.garment.PurchaseRequestAllocation;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of purchase request allocation.
 */
public interface IPDPurchaseRequestAllocation extends IPersistenceDelegate<PurchaseRequestAllocation> {

}
