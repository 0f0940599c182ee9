/*
 * Declares SoilTicketLine operations: changing a finishing method from an old to a new ID, a
 * SoilReasonability lookup and a bulk loadAll.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.SoilReasonability;
import obvatia.bl.billing.SoilTicketLine;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for SoilTicketLine.
 */
public interface IPDSoilTicketLine extends IPersistenceDelegate<SoilTicketLine> {

	ArrayList changeFinishingMethod(Transaction trans, long id, long productID, long sizeID, long oldFinishingMethodID, long newFinishingMethodID, long routeControlID) throws ServerArchipelException;

	/**
	 * id and iD are distinct long parameters told apart only by case, followed by sizeID,
	 * finishingMethodID, soilTicketID and an int counted.
	 */
	SoilReasonability getSoilReasonability(Transaction aTrans, long id, long iD, long sizeID, long finishingMethodID, long soilTicketID, int counted) throws ServerArchipelException;

	ArrayList loadAll(Transaction trans, long iD) throws ServerArchipelException;
}
