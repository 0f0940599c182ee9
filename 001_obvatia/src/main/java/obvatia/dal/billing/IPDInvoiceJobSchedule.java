/*
 * Declares InvoiceJobSchedule operations: a filtered listing plus two updates, one taking the
 * whole schedule object and one taking only a status code and an ID.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceJobSchedule;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Date;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence delegate for InvoiceJobSchedule.
 */
public interface IPDInvoiceJobSchedule extends IPersistenceDelegate<InvoiceJobSchedule> {

	ArrayList getInvoiceJobSchedules(Transaction trans, SelectionCriteria sc, Date date, boolean onlyScheduledJobs) throws ServerArchipelException;

	void updateAfterGeneratingProcess(Transaction trans, InvoiceJobSchedule invoiceJobSchedule) throws ServerArchipelException;

	/**
	 * The status comes before the ID and both are long, so swapping them still compiles.
	 */
	void updateStatus(Transaction trans, long status, long invoiceJobScheduleID) throws ServerArchipelException;
}
