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

	ArrayList changeFinishingMethod(Transaction trans, long id, long id2, long id3, long id4, long id5, long id6) throws ServerArchipelException;

	SoilReasonability getSoilReasonability(Transaction aTrans, long id, long iD, long id2, long id3, long id4, int value) throws ServerArchipelException;

	ArrayList loadAll(Transaction trans, long iD) throws ServerArchipelException;
}
