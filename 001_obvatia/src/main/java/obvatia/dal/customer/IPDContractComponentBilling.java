package obvatia.dal.customer;

import obvatia.bl.customer.ContractComponentBilling;
import obvatia.dal.IPersistenceDelegate;

public interface IPDContractComponentBilling extends IPersistenceDelegate<ContractComponentBilling>
{
}
