/*
 * Declares persistence for ContractCompliancy objects, adding one query that takes a contract ID
 * and returns a HashMap from String keys to Integer values.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.ContractCompliancy;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDContractCompliancy extends IPersistenceDelegate<ContractCompliancy>
{
	// generated members

	/**
	 * The compliance rules of the contract by the name of the screen component its attribute
	 * governs.
	 */
	public java.util.HashMap<String, Integer> getComplianceRulesForContractAttribute(obvatia.dal.Transaction trans, long contractID) throws obvatia.exceptions.ServerArchipelException;
}
