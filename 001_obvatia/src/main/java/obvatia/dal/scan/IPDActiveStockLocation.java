package obvatia.dal.scan;

import obvatia.bl.scan.ActiveStockLocation;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDActiveStockLocation extends IPersistenceDelegate<ActiveStockLocation>
{
	ActiveStockLocation getAvailableActiveStockLocation(Transaction transaction, long id, long id2, long id3, long id4, int number, int number2, String string, String string2) throws ServerArchipelException;
}
