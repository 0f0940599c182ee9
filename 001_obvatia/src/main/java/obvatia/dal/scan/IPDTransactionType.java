/*
 * Persistence contract for TransactionType with three extra reads. getInnitialCollection returns a
 * Hashtable from Long to Long. findTransactionTypesForUHFScans returns a typed list for a plant
 * and a language. getSpecialScansForWorkstation returns a raw ArrayList for one workstation ID.
 */
package obvatia.dal.scan;

import java.util.Hashtable;
import java.util.List;
import java.util.ArrayList;
import obvatia.bl.scan.TransactionType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDTransactionType extends IPersistenceDelegate<TransactionType>
{
	Hashtable<Long, Long> getInnitialCollection(Transaction trans) throws ServerArchipelException;

	List<TransactionType> findTransactionTypesForUHFScans(Transaction trans, long plantID, long languageID) throws ServerArchipelException;

	/**
	 * The special scans (transactions) that the workstation may make.
	 */
	ArrayList getSpecialScansForWorkstation(Transaction trans, long workstationID) throws ServerArchipelException;
}
