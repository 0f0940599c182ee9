package obvatia.dal.plant;

import obvatia.bl.plant.OrderingCustomer;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence of the customers ordering from an OR servicing business unit.
 */
public interface IPDOrderingCustomer extends IPersistenceDelegate<OrderingCustomer>
{
}
