package obvatia.dal.scan;

import java.util.Hashtable;
import java.util.List;
import obvatia.bl.scan.TransactionType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDTransactionType extends IPersistenceDelegate<TransactionType>
{
	Hashtable<Long, Long> getInnitialCollection(Transaction trans) throws ServerArchipelException;

	List<TransactionType> findTransactionTypesForUHFScans(Transaction trans, long plantID, long languageID) throws ServerArchipelException;
}
