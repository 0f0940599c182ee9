package obvatia.dal.customer;

import obvatia.bl.customer.DefResidualValueScheme;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDDefResidualValueScheme extends IPersistenceDelegate<DefResidualValueScheme>
{
	// generated members
	public long getDefaultResidualValueID(Transaction trans, long id, long id2) throws ServerArchipelException;
}
