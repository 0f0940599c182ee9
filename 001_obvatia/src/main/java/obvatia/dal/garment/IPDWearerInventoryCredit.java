/*
 * Adds one keyed lookup to the WearerInventoryCredit delegate.
 */
package obvatia.dal.garment;

import java.sql.Date;
import obvatia.bl.garment.WearerInventoryCredit;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of wearer inventory credit.
 */
public interface IPDWearerInventoryCredit extends IPersistenceDelegate<WearerInventoryCredit> {

	/**
	 * Keyed by a wiID, a date and an invoice line id together. Returns one WearerInventoryCredit.
	 */
	WearerInventoryCredit getWearerInventoryCredit(Transaction trans, long wiID, Date date2, long invLineID) throws ServerArchipelException;
}
