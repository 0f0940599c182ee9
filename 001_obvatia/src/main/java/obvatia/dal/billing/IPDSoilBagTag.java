/*
 * Declares soil bag tag lookups by tag number string and by soil ticket, plus a status update
 * keyed by a scanned tag string rather than by a numeric ID.
 */
package obvatia.dal.billing;

import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.bl.billing.SoilBagTag;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for SoilBagTag.
 */
public interface IPDSoilBagTag extends IPersistenceDelegate<SoilBagTag> {

	SoilBagTag getSoilBagTag(Transaction trans, String soilBagTagNumber) throws ServerArchipelException;

	ArrayList getSoilBagTagNumbersForSoilTicket(Transaction trans, long soilTicketID) throws ServerArchipelException;

	void updateStatus(Transaction trans, String scannedSoilBagTag) throws ServerArchipelException;
}
