/*
 * Persistence contract for UniqueItemFixedInfo. Most additions are single-value updates keyed by
 * an ID: last issue date and rewash employee by unique item, loss charge date by loss charge
 * invoice line. It also adds a loss-charge lookup by wearer inventory that returns a plain
 * PersistentObject, and a boolean out-of-service check.
 */
package obvatia.dal.scan;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDUniqueItemFixedInfo extends IPersistenceDelegate<UniqueItemFixedInfo>
{
	void updateLastIssueDate(Transaction trans, long uniqueItemID, Date lastIssueDate) throws ServerArchipelException;

	void updateLossChargeDate(Transaction trans, long losschargeInvoiceLineID, Date lossChargeDate) throws ServerArchipelException;

	PersistentObject getUniqueItemForLossCharge(Transaction trans, long wearerInventoryID) throws ServerArchipelException;

	void updateRewashEmployeeID(Transaction trans, long uniqueItemID, long employeeID) throws ServerArchipelException;

	/**
	 * The second updateLossInvoiceLine overload adds a stay date; both take a raw list of wearer
	 * inventories.
	 */
	void updateLossInvoiceLine(Transaction trans, ArrayList wearerInventories) throws ServerArchipelException;

	void updateLossInvoiceLine(Transaction trans, ArrayList wearerInventories, Date stayDate) throws ServerArchipelException;

	boolean checkOutOfService(Transaction trans, long uniqueItemID) throws ServerArchipelException;
}
