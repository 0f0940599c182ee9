package obvatia.dal.pwb;

import obvatia.bl.applicationaccess.ProcessSaperionPDFArchiving;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ResidentialDeliveryNoteLine;
import obvatia.bl.pwb.ResidentialDeliveryNoteLineWeight;
import obvatia.callback.CallbackObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.pwb.DTOClientDeliveryNote;
import obvatia.dto.pwb.DTOClientDeliveryNoteForWeb;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Persistence contract for client delivery notes (CDNs). Methods cover batch placement, box and
 * sequence numbering, invoicing state, route and stop assignment, and packing-note linkage.
 */
public interface IPDClientDeliveryNote extends IPersistenceDelegate<ClientDeliveryNote> {

	/** Method to get the batch to presort the notes of a certain client to
	 *
	 * @param t Current Transaction
	 * @param clientID ID of Client
	 * @param date current date
	 * @return Batch to presort the note to
	 * @throws ServerArchipelException
	 */
	public abstract Batch getBatchForPresort(Transaction t, long clientID, java.sql.Date date) throws ServerArchipelException;

	/** Method to get a collection of clientdelnotes for the report
	 *
	 * @param t Current Transaction
	 * @param customerID ID of customer to get the info for
	 * @param clientID ID of Client
	 * @param transtypeName Label of Transtype the note must have
	 * @param deliveryID ID of Delivery the note must have
	 * @param batchID ID of Batch the note must be in
	 * @param status Status of the note
	 * @param transtypeID ID of Transtype the note must have
	 * @param minWeight minimum weight of the note
	 * @param maxWeight maximum weight of the note
	 * @param minItems minimum items in the note
	 * @param maxItems maximum items in the note
	 * @param fromDate From date for creation
	 * @param toDate To date for creation
	 * @return collection of ClientDelNote objects
	 * @throws ServerArchipelException
	 */
	public abstract ArrayList getCollectionForClientDeliveryNoteReport(Transaction t, long customerID, long clientID, long transtypeID, long deliveryID,
			long batchID, long itemID, int status, int transtypeName, long minWeight, long maxWeight, long minItems, long maxItems, java.sql.Date fromDate,
			java.sql.Date toDate) throws ServerArchipelException;

	/** Method to get a collection of clientdelnotes for the report
	 *
	 * @param t Current Transaction
	 * @param clientID ID of Client
	 * @param currentDate current date
	 * @param forInvoice flag to indicate collection for invoicing
	 * @return collection of ClientDelNote objects
	 * @throws ServerArchipelException
	 */
	public abstract ArrayList getCollectionForClient(Transaction t, long clientID, java.sql.Date currentDate, boolean forInvoice)
			throws ServerArchipelException;

	/** Method to get the DistributionPoint of the first Invoiceline of an object
	 *
	 * @param t Current Transaction
	 * @param clientDelNoteID clientdelnote we want Distributionpoint from
	 * @return DistributionPoint of the first Invoiceline, null if not possible
	 * @throws ServerArchipelException
	 */
	public abstract DistributionPoint getDistributionPoint(Transaction t, long clientDelNoteID) throws ServerArchipelException;

	/** Method to get a collection of clientdelnotes for searchfield in maintainclients screen
	 *
	 * @param callback A CallbackObject with a query
	 * @param t Current Transaction
	 * @param criteria Criteria to be applied
	 * @return collection of ClientDelNote objects
	 * @throws ServerArchipelException
	 */
	public abstract ArrayList getCollectionForSearchField(CallbackObject callback, Transaction t, SelectionCriteria criteria)
			throws ServerArchipelException;

	/** This method gets the id of the client deliverynote based on the customerID, the presort schedule and the sequenceNumber
	 *
	 * @param t
	 * @param clientID
	 * @param batchID
	 * @param sequenceNumber
	 * @throws ServerArchipelException
	 */
	public abstract long getClientDelNoteIDInBatch(Transaction t, long clientID, long batchID, int sequenceNumber) throws ServerArchipelException;

	/** This method gets the id of the client deliverynote based on the customerID, the presort schedule and the sequenceNumber
	 *
	 * @param t
	 * @param clientID
	 * @param batchID
	 * @param sequenceNumber
	 * @param forPutIn this means we are in a put-in screen and this parameter is added for the cancel status and the latest clientDelNote
	 * @throws ServerArchipelException
	 */
	public abstract long getClientDelNoteIDInBatch(Transaction t, long clientID, long batchID, int sequenceNumber, boolean forPutIn)
			throws ServerArchipelException;

	/** This method gets the nr of client delnotes in the given batch with the given status
	 *
	 * @param t
	 * @param batchID
	 * @param mustHaveStatus
	 * @throws ServerArchipelException
	 */
	public abstract int getNumberOfClientDelNotesInBatch(Transaction t, long batchID, int mustHaveStatus) throws ServerArchipelException;

	/**
	 * This method gets the id of the client deliverynote based on the customerID, the presort schedule and the sequenceNumber. This method is only used
	 * during bulk put-ins
	 *
	 * @param t
	 * @param clientID
	 * @param batchID
	 * @throws ServerArchipelException
	 */
	public abstract long getClientDelNoteIDInBulkBatch(Transaction t, long clientID, long batchID) throws ServerArchipelException;

	/**
	 * This method gets a collection of Clientdelnotes for the sorting processes. These clientdelnotes are or the in sorting or the received status and will
	 * have a boxnumber between the given parameters
	 *
	 * @param t
	 * @param customerID
	 * @param batchID
	 * @param deviceID
	 * @param boxNumberFrom
	 * @param boxNumberTo
	 * @throws ServerArchipelException
	 */
	public abstract ArrayList getCollectionForSort(Transaction t, long customerID, long batchID, long deviceID, int boxNumberFrom,
			int boxNumberTo) throws ServerArchipelException;

	/**
	 * This method gets the highest sequence number on a given batch
	 *
	 * @param t
	 * @param batchID
	 * @throws ServerArchipelException
	 */
	public abstract int getHighestSequenceNumberInBatch(Transaction t, long batchID) throws ServerArchipelException;

	/**
	 * This method gets the highest boxnumber on a given batch
	 *
	 * @param t
	 * @param batchID
	 * @param sequenceNumber
	 * @throws ServerArchipelException
	 */
	public abstract int getHighestBoxNumberInBatch(Transaction t, long batchID, int sequenceNumber) throws ServerArchipelException;

	/**
	 * This method creates a new, incremented notenumber for a clientdelnote. It gets the highest noteNumber that belongs to a certain deliveryinfo (devicetype
	 * + deviceID) and then increments this with the preset mulitple.
	 *
	 * @param t
	 * @param notePrefix
	 * @throws ServerArchipelException
	 */
	public abstract long getNoteNumber(Transaction t, String notePrefix) throws ServerArchipelException;

	/** This method gets an ArrayList of all the CDN's (Early and Residential DN's) for a given batchID
	 *
	 * @param t
	 * @param batchID
	 * @return ArrayList of CDN's
	 * @throws ServerArchipelException
	 */
	public abstract ArrayList<ClientDeliveryNote> getClientDelNotesInBatchForPaterNoster(Transaction t, long batchID) throws ServerArchipelException;

	/**
	 * This method gets an List of all the CDN's for a given batchID between two boxNumbers. For Residential DN's 'fromBoxNumber' can be 0, and a
	 * 'toBoxNumber' of 0 is interpreted as all the boxes
	 *
	 * @param t
	 * @param batchID
	 * @param fromBoxNumber
	 * @param toBoxNumber
	 * @param clientIds - if not null or empty, get only the CDN's for these clients
	 * @param notFullOnly - set to true to turn on the notFullCollecteeToo feature
	 *
	 * @return List of ClientDeliveryNotes
	 *
	 * @throws ServerArchipelException
	 */
	public abstract List<ClientDeliveryNote> getClientDelNotesInBatchForPrint(Transaction t, long batchID, int fromBoxNumber, int toBoxNumber, ArrayList clientIds, boolean notFullOnly)
			throws ServerArchipelException;

	/**
	 * This method gets a not invoiced clientdelnote. This is used for the invoicing functionality to check whether or not a certain note is to be invoiced
	 *
	 * @param t
	 * @param customerID
	 * @param clientID
	 * @param batchID
	 * @param fromDate
	 * @param toDate
	 * @param status
	 * @param alsoOption
	 * @throws ServerArchipelException
	 */
	public abstract ArrayList getNotInvoicedClientDelNotes(Transaction t, long customerID, long clientID, long batchID, java.sql.Date fromDate,
			java.sql.Date toDate, int status, boolean alsoOption) throws ServerArchipelException;

	/**
	 * This method returns wether or not a clientDelNote is invoiced. This can be used to decide wether or not a correctionnote can/must be made.
	 *
	 * @param t
	 * @param clientDelNoteID
	 * @throws ServerArchipelException
	 */
	public abstract boolean isNoteInvoiced(Transaction t, long clientDelNoteID) throws ServerArchipelException;

	/**
	 * This method returns wether or not a clientDelNote is already corrected by supplied correctionID.
	 *
	 * @param t
	 * @param clientDelNoteID
	 * @param CorrectionID
	 * @throws ServerArchipelException
	 */
	public abstract boolean isNoteAlreadyCorrected(Transaction t, long clientDelNoteID, long CorrectionID) throws ServerArchipelException;

	/**
	 * This method gets a not invoiced clientdelnote based on the customerID, clientID and the period. This is used for the invoicing functionality to check
	 * wether or not a certain note is to be invoiced
	 *
	 * @param t
	 * @param customerID
	 * @param clientID
	 * @param batchID
	 * @param fromDate
	 * @param toDate
	 * @param status
	 * @param likeCancelled
	 * @param invoicingDirectly
	 * @param transTypeCorrectionNote
	 * @throws ServerArchipelException
	 */
	public abstract ArrayList getNotInvoicedClientDelNotes(Transaction t, long customerID, long clientID, long batchID, java.sql.Date fromDate,
			java.sql.Date toDate, int status, boolean likeCancelled, boolean invoicingDirectly, int transTypeCorrectionNote) throws ServerArchipelException;

	/** Method to set a collection of notes to invoiced
	 *
	 * @param t Current Transaction
	 * @param notes notes set to invoiced
	 * @throws ServerArchipelException
	 */
	public abstract void setNotesToInvoiced(Transaction t, ArrayList notes) throws ServerArchipelException;

	/**
	 * Unlike getClientDelNoteIDInBatch, this takes no clientID. It finds a note by batch, sequence
	 * number and box number alone, which is why the name says "Any". Sequence and box are longs
	 * here but ints in the other overloads.
	 */
	public long getAnyClientDelNoteIDInBatch(Transaction t, long customerID, long batchID, long departmentID) throws ServerArchipelException;

	/**
	 * Reports whether any delivery history exists for the given note. It is a yes/no check and
	 * returns no records.
	 */
	public abstract boolean existsDeliveryHistory(Transaction t, long invoiceLineID) throws ServerArchipelException;

	/**
	 * This method gets a list with qty lines and unit rates per clientdelnote on a certain period for a certain customer and client.
	 * 
	 * @param t
	 * @param customerID
	 * @param clientID
	 * @param fromDate
	 * @param toDate
	 * @throws ServerArchipelException
	 */
	public abstract ArrayList getNotesInfo(Transaction t, long customerID, long clientID, java.sql.Date fromDate, java.sql.Date toDate)
			throws ServerArchipelException;

	/**
	 * Answers for a whole batch whether the delivery date may change. Intended to be checked
	 * before updateDelDateInBatch.
	 */
	public boolean getChangeDelDateInBatch(Transaction t, long batchID) throws ServerArchipelException;

	/**
	 * Sets one delivery date on the notes of a batch. getChangeDelDateInBatch is the matching
	 * yes/no query.
	 */
	public void updateDelDateInBatch(Transaction t, long batchID, Date delDate) throws ServerArchipelException;

	/** This method finds the minimal delivery date among the notes in given batch
	 * @param t Current Transaction
	 * @param batchID id of the batch the notes come from
	 * @return minimal delivery date
	 * @throws ServerArchipelException
	 */
	public Date getMinDeliveryDateInBatch(Transaction t, long batchID) throws ServerArchipelException;

	/**
	 * The transtype ID is passed separately from a list of delivery IDs that the notes must belong
	 * to. The list is a raw ArrayList, so the element type is not enforced by the compiler.
	 */
	public abstract ArrayList getClientDelNotesForDirectInvoice(Transaction t, long lngTranstypeId, ArrayList mustHaveDeliveryID)
			throws ServerArchipelException;

	/**
	 * Direct-invoicing variant that works on an explicit list of note IDs rather than on customer,
	 * client and period filters. likeParameterCancelled controls how cancelled notes are treated,
	 * as in the other getNotInvoiced overloads.
	 */
	public abstract ArrayList getNotInvoicedClientDelNotesDirect(Transaction t, ArrayList clientDelNoteIds, boolean likeParameterCancelled)
			throws ServerArchipelException;

	/**
	 * Locates a note from an outscan by client and device only. There is no batch parameter,
	 * unlike the other getClientDelNoteIDInBatch overloads.
	 */
	public long getClientDelNoteIDInBatchFromOutscan(Transaction t, long clientID, long deviceID) throws ServerArchipelException;

	/**
	 * Web-facing listing for one client. It returns DTOs instead of ClientDeliveryNote entities.
	 */
	public abstract ArrayList<DTOClientDeliveryNoteForWeb> getClientDeliveryNotes(Transaction t, long clientID) throws ServerArchipelException;

	/**
	 * An update that also returns an ArrayList, presumably the affected notes or their IDs.
	 * Callers should not treat it as a void update.
	 */
	public ArrayList updateCDNForSortDeviceScan(Transaction t, long batchID, long ltxSortSessionID) throws ServerArchipelException;

	/**
	 * articleID is an int, while customerId and productID are longs. Callers must pass the
	 * narrower type.
	 */
	public abstract int getSpecialChargeQty(Transaction t, long customerId, long productID, int articleID) throws ServerArchipelException;

	/**
	 * Capped-client variant of getNotInvoicedClientDelNotes. canBeCorrectionNote decides whether
	 * correction notes may be part of the result.
	 */
	public abstract ArrayList getNotInvoicedClientDelNotesForCappedClient(Transaction t, long customerID, long clientID, long batchID, java.sql.Date fromDate,
			java.sql.Date toDate, boolean canBeCorrectionNote, boolean likeParameterCancelled) throws ServerArchipelException;

	/**
	 * Check made before adding to a box. It returns true when the sort limit for that client,
	 * customer and box would be exceeded.
	 */
	public abstract boolean exceedsMaxSort(Transaction t, long clientID, long customerID, long boxID) throws ServerArchipelException;

	/**
	 * Returns a ClientDeliveryNote object, not an ID. The implementation decides whether that note
	 * is new or existing and whether it can be null.
	 */
	public ClientDeliveryNote determineAdditionalClientDeliveryNote(Transaction t, long batchID, long clientID, long deviceID)
			throws ServerArchipelException;

	/**
	 * Each not-full note is mapped to a Long value per box in the batch. Since the key is a
	 * ClientDeliveryNote, map lookup depends on how that class defines equals and hashCode.
	 */
	public HashMap<ClientDeliveryNote, Long> getNotFullCDN(Transaction t, long clientDeliveryNoteID, long finishingMethodID, long maxSort)
			throws ServerArchipelException;

	/** This method duplicates the clientdelnote in a given batch
	 * 
	 * @param t Current Transaction
	 * @param clientDelnoteID the id of the clientDelnote we want to duplicate
	 * @param batchID the id of the batch the clientDelNote will be put in
	 * @return duplicate note
	 * @throws ServerArchipelException
	 */
	public abstract long duplicateClientDeliveryNote(Transaction t, long clientDelnoteID, long batchID) throws ServerArchipelException;

	/**
	 * Cancels a single note by ID. duplicateClientDeliveryNote is the related operation that
	 * copies a note into another batch.
	 */
	public abstract void cancelClientDeliveryNote(Transaction t, long clientDelnoteID) throws ServerArchipelException;

	/**
	 * This method export pdf files for given client delnoteID to Saperion pdf archiving
	 * 
	 * @param t
	 * @param clientDelnoteID
	 * @param processSaperion
	 *            export configuration
	 * @throws ServerArchipelException
	 */

	public abstract void exportToSaperionPDFArchiving(Transaction t, long clientDelnoteID, ProcessSaperionPDFArchiving processSaperion)
			throws ServerArchipelException;

	/**
	 * This method gets the client delivery notes in a given batch
	 * 
	 * @param t
	 * @param batchId
	 * @throws ServerArchipelException
	 */

	public abstract ArrayList<DTOClientDeliveryNote> getClientDelNotesInBatch(Transaction t, long batchId) throws ServerArchipelException;

	/**
	 * Finds the note that belongs to an empty box in a batch. The box is identified by boxID here,
	 * not by a box number.
	 */
	public abstract ClientDeliveryNote getClientDelNoteForEmptyBox(Transaction t, long batchID, long boxID) throws ServerArchipelException;

	/**
	 * This method returns an arraylist of residential delivery note lines belonging to CDN's in the batch that have no completed packing note
	 * 
	 * @param t
	 * @param batchID
	 * @param seqNo
	 * @return
	 * @throws ServerArchipelException
	 */
	public abstract ArrayList<ResidentialDeliveryNoteLine> getClientDelNoteLinesNotCompletedPN(Transaction t, long batchID, int seqNo)
			throws ServerArchipelException;

	/**
	 * Weight counterpart of getClientDelNoteLinesNotCompletedPN. It uses the same batch and
	 * sequence arguments but returns weight lines.
	 */
	public abstract ArrayList<ResidentialDeliveryNoteLineWeight> getClientDelNoteWeightLinesNotCompletedPN(Transaction t, long batchID, int presortNumber)
			throws ServerArchipelException;

	/**
	 * This method updates client delivery notes as being connected to specific packing notes, given the packing note id, the batchid and the clientid
	 * 
	 * @param t
	 * @param batchID
	 * @param clientID
	 * @param packingNoteID
	 * @param routeControlID
	 * @param stopID
	 * @param customerID
	 * @param oldPackingNoteID
	 * @param newState
	 * @throws ServerArchipelException
	 */
	public abstract void setPackingNoteForClientDeliveryNotes(Transaction t, long batchID, long clientID, long packingNoteID, long routeControlID,
			long stopID, long customerID, long oldPackingNoteID, int newState) throws ServerArchipelException;

	/**
	 * This method updates the delivery date, seqnr, routcontrolid, stopid and route label of the client delivery note
	 * 
	 * @param t
	 * @param deliveryDate
	 * @param routeLabel
	 * @param stopNumber
	 * @param stopID
	 * @param routeControlID
	 * @param clientID
	 * @param batchID
	 * @param customerID
	 * @param deviceID
	 * @param clientDeliveryNoteID
	 * @param packingNoteID
	 * @param status
	 * @throws ServerArchipelException
	 */
	public abstract void setDeliveryDateAndRouteInfoForClientDeliveryNotes(Transaction t, java.sql.Date deliveryDate, long routeLabel, int stopNumber,
			long stopID, long routeControlID, long clientID, long batchID, long customerID, long deviceID, long clientDeliveryNoteID, long packingNoteID,
			int status) throws ServerArchipelException;

	/**
	 * This method updates all client delivery notes in a given batch with the given delivery date.
	 * 
	 * @param t
	 * @param batchId
	 * @param deliveryDate
	 * @throws ServerArchipelException
	 */
	public abstract void syncDeliveryDateWithResidentialDeliveryNote(Transaction t, long batchId, java.sql.Date deliveryDate) throws ServerArchipelException;

	/** Method to get a collection of packingNotes for given Batch
	 *
	 * @param t Current Transaction
	 * @param batchID id of Batch
	 * @param status Status of the PackingNotes
	 * @return collection of packingNotes objects
	 * @throws ServerArchipelException
	 */
	public abstract ArrayList<PackingNote> getResidentialDeliveryNotesForBatch(Transaction t, long batchID, int status) throws ServerArchipelException;

	/**
	 * Changes the delivery date and the route fields (route label, stop number, stop ID) in one
	 * call for a batch and customer. Keeping them in one call keeps date and stop consistent.
	 */
	public void updateDelDateAndRouteInfo(Transaction t, long cdnID, Date newDeliveryDate, long routeLabel, int stopNumber, long routeControlID, long stopID)
			throws ServerArchipelException;

	/**
	 * Overload scoped to one customer within the batch. The overload below applies to the whole
	 * batch.
	 */
	public void updateClosingDate(Transaction t, long batchId, long presortNumber) throws ServerArchipelException;

	/**
	 * Batch-wide overload of updateClosingDate, with no customer filter.
	 */
	public abstract void updateClosingDate(Transaction t, long batchId) throws ServerArchipelException;

	/**
	 * This method updates the client delivery notes for internal move, after routecontrol get canceld
	 * 
	 * @param t
	 * @param customerId
	 * @param clientId
	 * @param rc
	 * @param fromStop
	 * @param date
	 * @throws ServerArchipelException
	 */
	public abstract void updateClientDeliveryNotesForMoveStop(Transaction t, long customerId, long clientId, RouteControl rc, int fromStop, Date date)
			throws ServerArchipelException;

	/**
	 * Single-stop overload. The overload below takes a list of stop IDs for bulk cancellation.
	 */
	public abstract void updateClientDeliveryNotesForCancelStop(Transaction t, long stopID) throws ServerArchipelException;

	/**
	 * Bulk overload that takes a raw ArrayList of stop IDs. Its element type is not checked at
	 * compile time.
	 */
	public abstract void updateClientDeliveryNotesForCancelStop(Transaction t, ArrayList stopIds) throws ServerArchipelException;

	/**
	 * Sets the stop number on the notes tied to the given route ID.
	 */
	public abstract void updateClientDeliveryNotesForStopNumber(Transaction t, long stopID, int clRouteStopNr) throws ServerArchipelException;

	/**
	 * Returns an int, likely the number of notes updated. The numbermessage argument is passed
	 * through for the implementation to use.
	 */
	public abstract int updateClientDeliveryNotesForCustomerRouteDate(Transaction t, long newCustomerId, long clientId, Date deliveryDate,
			long newRouteControlId, long newStopId, int newStopNumber, long numbermessage) throws ServerArchipelException;

	/**
	 * Batch form of updateClientDeliveryNotesForCustomerRouteDate. It is driven by a list of Stop
	 * objects rather than by individual arguments.
	 */
	public abstract void batchUpdateClientDeliveryNotesForCustomerRouteDate(Transaction t, ArrayList<Stop> stops) throws ServerArchipelException;

	/**
	 * Returns the notes that are not yet assigned to the given route control. linkCNDToRC is the
	 * matching call that assigns one.
	 */
	public abstract ArrayList<ClientDeliveryNote> getNotAssignedCDNs(Transaction t, RouteControl rc) throws ServerArchipelException;

	/**
	 * Links one note to a route control and a stop. It is used together with getNotAssignedCDNs.
	 */
	public abstract void linkCNDToRC(Transaction t, RouteControl rc, ClientDeliveryNote cdn, Stop stop) throws ServerArchipelException;

	/**
	 * Applies the route control ID to every note that belongs to the stop's packing note.
	 */
	public abstract void updateAllCDNsBelongingToPN(Transaction t, Stop stop, long pn_id) throws ServerArchipelException;

	/**
	 * Reports whether the notes in a batch have more than one delivery date. Relevant before any
	 * call that sets a single date for the whole batch.
	 */
	public abstract boolean existMultipleDeliveryDatesInBatch(Transaction t, long batchId) throws ServerArchipelException;

	/**
	 * Returns one status String per entry. Duplicates and order are whatever the implementation
	 * produces.
	 */
	public abstract List<String> getPackingNoteStatusForClientDelNotesInBatch(Transaction t, long batchId) throws ServerArchipelException;

}
