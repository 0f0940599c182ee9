/*
 * Declares child-record persistence for client delivery note lines. It covers loading, lookup by
 * product, size and finishing key, count updates, missing-product and incomplete-note checks, and
 * invoicing. Several queries come as overloads that add parameters: a loadDetails flag, or a
 * client and presort number. getNotInvoicedLines and getNotInvoicedLinesForCappedClient share the
 * same parameter list. Lines fetched by those queries can then be passed to setLinesToInvoiced,
 * which takes a list of lines and returns nothing.
 */
package obvatia.dal.pwb;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.dal.IPDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDClientDeliveryNoteLine extends IPDPOChild<ClientDeliveryNoteLine> {

	/**
	 * Returns a typed list; the overload below adds the loadDetails flag.
	 */
	public ArrayList<ClientDeliveryNoteLine> loadAll(Transaction trans, long parentID) throws ServerArchipelException;

	public ArrayList<ClientDeliveryNoteLine> loadAll(Transaction trans, long parentID, boolean loadDetails) throws ServerArchipelException;

	/**
	 * Returns the whole line for the four-part key of delivery note, product, size and finishing.
	 */
	public ClientDeliveryNoteLine getClientDeliveryNoteLine(Transaction trans, long clientDeliveryNoteID, long productID, long sizeID, long finishingID) throws ServerArchipelException;

	/**
	 * Uses the same four-part key as getClientDeliveryNoteLine but returns a long instead of the
	 * object.
	 */
	public long getUniqueClientDeliveryNoteLine(Transaction trans, long clientDeliveryNoteID, long productID, long sizeID, long finishingID) throws ServerArchipelException;

	public ArrayList getDelayedProducts(Transaction trans, long clientID, boolean outstandingOnly) throws ServerArchipelException;

	/**
	 * Takes four separate int counts (scanned and counted, in and out) for the line identified by
	 * note, product, size and finishing method, and returns a long.
	 */
	public long updateLine(Transaction trans, long cdnID, long productID, long sizeID, long fmID, int scannedIN, int countedIN, int scannedOUT, int countedOUT) throws ServerArchipelException;

	public ArrayList getMissingProducts(Transaction trans, long batchID) throws ServerArchipelException;

	/**
	 * Adds a client ID and a presort number to the batch-only overload above.
	 */
	public ArrayList getMissingProducts(Transaction trans, long batchID, long clientID, int presortNumber) throws ServerArchipelException;

	public ArrayList getIncompleteDeliveryNotes(Transaction trans, long batchID, int presortNumber) throws ServerArchipelException;

	/**
	 * Counts per batch; the overload below also takes a presort number.
	 */
	public int countDeliveryNoteLineNotCountedOut(Transaction trans, long batchID) throws ServerArchipelException;

	public int countDeliveryNoteLineNotCountedOut(Transaction trans, long batchID, int presortNumber) throws ServerArchipelException;

	/**
	 * Takes customer, client and delivery-note IDs plus a java.sql.Date, and returns the typed
	 * list of lines.
	 */
	public ArrayList<ClientDeliveryNoteLine> addClientDeliveryNoteLinesForCounting(Transaction trans, long customerID, long clientId, long clientDeliveryNoteID, Date deliveryDate) throws ServerArchipelException;

	public ArrayList getNotInvoicedLines(Transaction trans, long businessUnitID, long customerID, long clientID, Date startDate, Date endDate, boolean tgForecastGen, int clientInvoicedBasedOn) throws ServerArchipelException;

	/**
	 * Has the same parameters as getNotInvoicedLines; only the method name selects the
	 * capped-client variant.
	 */
	public ArrayList getNotInvoicedLinesForCappedClient(Transaction trans, long businessUnitID, long customerID, long clientID, Date startDate, Date endDate, boolean tgForecastGen, int clientInvoicedBasedOn) throws ServerArchipelException;

	public void setLinesToInvoiced(Transaction trans, ArrayList cdnLines) throws ServerArchipelException;

	/**
	 * Takes a list of delivery-note IDs instead of the unit, customer, client and date range used
	 * by the two queries above.
	 */
	public ArrayList getNotInvoicedLinesDirect(Transaction trans, ArrayList cdnIDs, boolean tgForecastGen) throws ServerArchipelException;

	/**
	 * Takes an existing line object to load into and returns nothing, with the same loadDetails
	 * flag as the loadAll overload.
	 */
	public void load(Transaction trans, ClientDeliveryNoteLine po, boolean loadDetails) throws ServerArchipelException;

}
