package obvatia.dal.delivery;

import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for WeighingTicketLine.
 */
public interface IPDWeighingTicketLine extends IPersistenceDelegate<WeighingTicketLine> {

	void fillLinesToInvoice(Transaction trans, ArrayList tickets) throws ServerArchipelException;

	void fillLinesToInvoice(Transaction trans, ArrayList tickets, ArrayList customerActivities) throws ServerArchipelException;

	ArrayList loadAll(long weighingTicketID) throws ServerArchipelException;
}
