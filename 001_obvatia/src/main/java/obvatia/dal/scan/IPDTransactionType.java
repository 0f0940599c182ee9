package obvatia.dal.scan;

import obvatia.bl.scan.TransactionType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDTransactionType extends IPersistenceDelegate<TransactionType>
{
	Object getInnitialCollection(Transaction trans) throws ServerArchipelException;
}
