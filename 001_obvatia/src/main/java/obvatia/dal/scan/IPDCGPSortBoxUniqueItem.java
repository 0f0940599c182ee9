package obvatia.dal.scan;

import obvatia.bl.scan.CGPSortBoxUniqueItem;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCGPSortBoxUniqueItem extends IPersistenceDelegate<CGPSortBoxUniqueItem>
{
	Object removeRecords(Transaction transaction, String string, String string2, long id, String string3, long id2) throws ServerArchipelException;
}
