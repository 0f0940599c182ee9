/*
 * Declares persistence for Contract objects on top of IPersistenceDelegate. It adds batch
 * operations driven by a PlantProcess, search and collection queries built from SelectionCriteria,
 * and per-contract lookups and updates. Every method takes the caller's Transaction and throws
 * ServerArchipelException.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.Contract;
import obvatia.callback.CallbackObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDContract extends IPersistenceDelegate<Contract>
{
	// generated members
	public void automaticExtendContracts(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException;

	public ArrayList<Contract> getCollectionForMasterAgreement(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Takes a CallbackObject ahead of the Transaction and returns a raw java.util.ArrayList, so
	 * callers cast its elements.
	 */
	public java.util.ArrayList getCollectionForSearchField(CallbackObject pl, Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Returns a raw ArrayList for a contract id and a java.sql.Date, unlike the typed list of
	 * getCollectionForMasterAgreement.
	 */
	public ArrayList getContractsForCommissionExtension(Transaction trans, long id, Date date) throws ServerArchipelException;

	public POUpdateInfo getPOUpdateInfo(Transaction trans, long contractId) throws ServerArchipelException;

	public boolean isSystemUserInMaintenanceGroup(Transaction trans, long contractID, long systemUserID) throws ServerArchipelException;

	public Contract loadContractForSearchField(Transaction trans, String contractCode) throws ServerArchipelException;

	/**
	 * Returns void, so whatever it loads reaches the caller only through the Contract passed in.
	 */
	public void loadEmployeeData(Transaction trans, Contract contract) throws ServerArchipelException;

	public void terminateContractReferences(Transaction trans, Contract contract) throws ServerArchipelException;

	public void updateContractForReplacedPerson(Transaction trans, long contactPersonID, long numberValue3) throws ServerArchipelException;

	public void updateContractPrices(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException;
}
