package obvatia.dal.scan;

import java.sql.Date;
import obvatia.bl.scan.UniqueItemLoss;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDUniqueItemLoss extends IPersistenceDelegate<UniqueItemLoss>
{
	void updateReturnedDateForInscan(Transaction trans, long uniqueItemID, Date returnedDate) throws ServerArchipelException;
}
