/*
 * Declares InvoiceJob lookups on top of the inherited IPersistenceDelegate contract; each method
 * runs with a Transaction passed in by the caller and reports every failure as
 * ServerArchipelException.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceJob;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Date;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence delegate for InvoiceJob.
 */
public interface IPDInvoiceJob extends IPersistenceDelegate<InvoiceJob> {

	ArrayList getCollectionForCombo(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	long getInvoiceFrequencyFromCluster(Transaction trans, long clusterID) throws ServerArchipelException;

	/**
	 * Both list methods here return a raw ArrayList, so the compiler checks no element type and
	 * callers must cast what they read.
	 */
	ArrayList getInvoiceJobScheduleForProcess(Transaction trans, Date startDate) throws ServerArchipelException;

	long getInvoiceFrequencyID(Transaction trans, long businessUnitID) throws ServerArchipelException;
}
