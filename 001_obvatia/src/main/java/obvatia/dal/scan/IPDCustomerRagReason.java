package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerRagReason extends IPersistenceDelegate<PersistentObject>
{
	boolean isCustomerRagReasonForCustomer(Transaction trans, long id, int number) throws ServerArchipelException;
}
