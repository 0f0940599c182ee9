package obvatia.dal.customer;

import obvatia.bl.customer.CostCenterGroup;
import obvatia.dal.IPersistenceDelegate;

public interface IPDCostCenterGroup extends IPersistenceDelegate<CostCenterGroup>
{
}
