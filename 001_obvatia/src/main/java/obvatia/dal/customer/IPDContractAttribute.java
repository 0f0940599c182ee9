package obvatia.dal.customer;

import obvatia.bl.customer.ContractAttribute;
import obvatia.dal.IPersistenceDelegate;

public interface IPDContractAttribute extends IPersistenceDelegate<ContractAttribute>
{
}
