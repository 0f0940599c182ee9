/*
 * Declares persistence for ResidualValueScheme records, adding one report query to
 * IPersistenceDelegate.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDResidualValueScheme extends IPersistenceDelegate<ResidualValueScheme>
{
	// generated members
	public ArrayList getCollectionForReportResidualPoolItems(Transaction trans, SelectionCriteria sc, long customer_ID) throws ServerArchipelException;
}
