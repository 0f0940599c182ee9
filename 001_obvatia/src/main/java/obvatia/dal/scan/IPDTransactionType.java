package obvatia.dal.scan;

import java.util.List;
import obvatia.bl.scan.TransactionType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDTransactionType extends IPersistenceDelegate<TransactionType>
{
	List findTransactionTypesForUHFScans(Transaction trans, long plantID, long id) throws ServerArchipelException;

	Object getInnitialCollection(Transaction trans) throws ServerArchipelException;
}
