package obvatia.dal.customer;

import obvatia.bl.customer.ContractCompliancy;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDContractCompliancy extends IPersistenceDelegate<ContractCompliancy>
{
	// generated members
}
