/*
 * Declares WeighingTicket data access. It covers getting or creating a ticket with its line,
 * selection-criteria queries for cancel, reprint and search, and finding tickets not yet invoiced.
 * It also has correction, invoice and transfer checks, and marks tickets invoiced against an
 * InvoiceHeader. Every call takes the caller's Transaction except getCollectionForTSSearchField;
 * getCollectionForSearchField also takes a CallbackObject ahead of it.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.WeighingTicket;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence delegate for WeighingTicket.
 */
public interface IPDWeighingTicket extends IPersistenceDelegate<WeighingTicket> {

	WeighingTicketLine existOrCreateWeighingTicketAndLine(Transaction trans, WeighingTicketLine wtl) throws ServerArchipelException;

	ArrayList getCollectionForCancel(Transaction trans, SelectionCriteria sc, boolean onlyZeroWeights) throws ServerArchipelException;

	ArrayList getCollectionForCleanUp(Transaction trans, boolean flag, boolean flag2, boolean flag3, boolean flag4, boolean flag5, Date pToday) throws ServerArchipelException;

	ArrayList getCollectionForReprint(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getCollectionForSearchField(CallbackObject pl, Transaction trans, SelectionCriteria sc, ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException;

	ArrayList getCollectionForTSSearchField(SelectionCriteria sc, ArrayList possibleStatuses) throws ServerArchipelException;

	ArrayList getNotInvoicedTickets(Transaction trans, long iD, long id, boolean flag, Object object, Date startDate, Date endDate, boolean directEU) throws ServerArchipelException;

	/**
	 * Takes both the corrected and the correcting ticket key, plus a flag for a correction of a
	 * delivery note.
	 */
	boolean isTicketAlreadyCorrected(Transaction trans, long correctedTicketId, long correctionTicketId, boolean isCorrectionForDeliveryNote) throws ServerArchipelException;

	boolean isTicketInvoiced(Transaction trans, long correctedTicketId) throws ServerArchipelException;

	boolean isTransferTicket(Transaction trans, long weighingTicketID) throws ServerArchipelException;

	void setWeighingTicketsToInvoiced(Transaction transaction, ArrayList soilTickets, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	/**
	 * getNotInvoicedTickets has three overloads: one with an Object and a date span, this one with
	 * a single date, and one with a date span and an extra list. Their long and boolean arguments
	 * are positional.
	 */
	ArrayList getNotInvoicedTickets(Transaction trans, long id, long id2, boolean flag, long id3, Date date, boolean flag2) throws ServerArchipelException;

	ArrayList getNotInvoicedTickets(Transaction trans, long id, long id2, boolean flag, long id3, Date date, Date date2, boolean flag2, ArrayList list) throws ServerArchipelException;

	/**
	 * Same argument shape as the single-date overload, with an extra int.
	 */
	ArrayList getOldNotInvoicedTickets(Transaction trans, long id, long id2, boolean flag, long id3, Date date, int value) throws ServerArchipelException;
}
