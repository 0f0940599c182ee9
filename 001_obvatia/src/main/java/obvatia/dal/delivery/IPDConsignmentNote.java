/*
 * Extends the generic ConsignmentNote delegate with four methods, all within the caller's
 * Transaction. It adds a cancel by ID and two lookups by delivery date and customer or route ID,
 * bounded by String values minBU and maxBU. It also adds a lookup by note number that returns a
 * long.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.ConsignmentNote;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Date;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for ConsignmentNote.
 */
public interface IPDConsignmentNote extends IPersistenceDelegate<ConsignmentNote> {

	void cancelConsignmentNote(Transaction trans, long id) throws ServerArchipelException;

	ArrayList getConsignmentNotesForCustomerAndDate(Transaction trans, Date deliveryDate, long customerID, String minBU, String maxBU) throws ServerArchipelException;

	ArrayList getConsignmentNotesForRouteAndDate(Transaction trans, Date deliveryDate, long routeID, String minBU, String maxBU) throws ServerArchipelException;

	long getConsignmentStateFroNoteNumber(Transaction trans, long noteNumber) throws ServerArchipelException;

}
