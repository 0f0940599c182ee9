/*
 * Handles BatchPickUp records. Beyond the generic delegate it removes them by ID, determines a
 * pick-up date, and lists day descriptions for a language ID.
 */
package obvatia.dal.pwb;

import java.util.ArrayList;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.pwb.BatchPickUp;
import obvatia.dal.IPersistenceDelegate;

public interface IPDBatchPickUp extends IPersistenceDelegate<BatchPickUp> {

	public void removeBatchPickUpForBatch(Transaction trans, long id) throws ServerArchipelException;
	/**
	 * Returns a java.sql.Date, which carries no time of day. The result is keyed by the batch ID
	 * together with the customer-link ID.
	 */
	public java.sql.Date determinePickUpDateForBPU(Transaction trans, long cdnbatchID, long cdncustomerlinkID) throws ServerArchipelException;
	public ArrayList determineDayDescriptionsForBPU(Transaction trans, long bpulanguageID) throws ServerArchipelException;

}
