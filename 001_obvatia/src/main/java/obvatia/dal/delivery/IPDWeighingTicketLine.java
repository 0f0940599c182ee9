/*
 * Declares WeighingTicketLine access for invoicing. It fills the lines to invoice on a list of
 * tickets, optionally with customer activities, fetches lines to invoice, and loads all lines of a
 * weighing ticket.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;

/**
 * Persistence delegate for WeighingTicketLine.
 */
public interface IPDWeighingTicketLine extends IPersistenceDelegate<WeighingTicketLine> {

	void fillLinesToInvoice(Transaction trans, ArrayList tickets) throws ServerArchipelException;

	void fillLinesToInvoice(Transaction trans, ArrayList tickets, ArrayList customerActivities) throws ServerArchipelException;

	ArrayList getLinesToInvoice(Transaction trans, long id, long id2, boolean flag, long id3, Date date) throws ServerArchipelException;

	/**
	 * This loadAll takes no Transaction, unlike its overload below.
	 */
	ArrayList loadAll(long weighingTicketID) throws ServerArchipelException;

	ArrayList loadAll(Transaction trans, long weighingTicketID) throws ServerArchipelException;
}
