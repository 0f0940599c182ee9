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
	 * @param buID ID of the process business unit of the note
	 * @param customerID ID of customer to get the info for
	 * @param minDepartment lowest department number
	 * @param maxDepartment highest department number
	 * @param minClient lowest client number
	 * @param maxClient highest client number
	 * @param year Year of the batch the note must be in
	 * @param week Week of the batch the note must be in
	 * @param minBatchnr lowest batch number
	 * @param maxBatchnr highest batch number
	 * @param minNote lowest client delivery note number
	 * @param maxNote highest client delivery note number
	 * @param minDate From delivery date
	 * @param maxDate To delivery date
	 * @return collection of ClientDelNote objects
	 * @throws ServerArchipelException
	 */
	public abstract ArrayList getCollectionForClientDeliveryNoteReport(Transaction t, long buID, long customerID, long minDepartment, long maxDepartment,
			long minClient, long maxClient, int year, int week, long minBatchnr, long maxBatchnr, long minNote, long maxNote, java.sql.Date minDate,
			java.sql.Date maxDate) throws ServerArchipelException;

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
	 * @param pl A CallbackObject with a query
	 * @param t Current Transaction
	 * @param sc Criteria to be applied
	 * @return collection of ClientDelNote objects
	 * @throws ServerArchipelException
	 */
	public abstract ArrayList getCollectionForSearchField(CallbackObject pl, Transaction t, SelectionCriteria sc)
			throws ServerArchipelException;

	/** This method gets the id of the client deliverynote based on the clientID, the batchID and the origin
	 *
	 * @param t
	 * @param clientID
	 * @param batchID
	 * @param origin - origin of the note, -1 for any
	 * @throws ServerArchipelException
	 */
	public abstract long getClientDelNoteIDInBatch(Transaction t, long clientID, long batchID, int origin) throws ServerArchipelException;

	/** This method gets the id of the client deliverynote based on the clientID, the batchID and the origin
	 *
	 * @param t
	 * @param clientID
	 * @param batchID
	 * @param origin - origin of the note, -1 for any
	 * @param onlyOpenCDNs only notes that are not closed yet
	 * @throws ServerArchipelException
	 */
	public abstract long getClientDelNoteIDInBatch(Transaction t, long clientID, long batchID, int origin, boolean onlyOpenCDNs)
			throws ServerArchipelException;

	/** This method gets the nr of client delnotes in the given batch with the given origin
	 *
	 * @param t
	 * @param batchID
	 * @param cdnOrigin - origin of the notes, -1 for any
	 * @throws ServerArchipelException
	 */
	public abstract int getNumberOfClientDelNotesInBatch(Transaction t, long batchID, int cdnOrigin) throws ServerArchipelException;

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
	 * This method gets a collection of Clientdelnotes for the sorting processes. These clientdelnotes are in the given batch and, when the
	 * parameters are positive, of the given customer and route
	 *
	 * @param t
	 * @param batchID
	 * @param customerID
	 * @param routeID
	 * @param presortNumber - presort number
	 * @param sortOrder - replaced by the sort order in each customer's residential settings
	 * @throws ServerArchipelException
	 */
	public abstract ArrayList getCollectionForSort(Transaction t, long batchID, long customerID, long routeID, int presortNumber,
			int sortOrder) throws ServerArchipelException;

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
	 * This method creates a new, incremented notenumber for a clientdelnote. It takes the next value of the note number sequence
	 * of the business unit with the code buCode.
	 *
	 * @param t
	 * @param buCode - code of the business unit
	 * @throws ServerArchipelException
	 */
	public abstract long getNoteNumber(Transaction t, String buCode) throws ServerArchipelException;

	/** This method gets an ArrayList of all the CDN's (Early and Residential DN's) for a given batchID
	 *
	 * @param t
	 * @param batchID
	 * @return ArrayList of CDN's
	 * @throws ServerArchipelException
	 */
	public abstract ArrayList<ClientDeliveryNote> getClientDelNotesInBatchForPaterNoster(Transaction t, long batchID) throws ServerArchipelException;

	/**
	 * This method gets an List of all the CDN's for a given batchID for printing. A
	 * 'presortNumber' of 0 is interpreted as all the presort numbers
	 *
	 * @param t
	 * @param batchID
	 * @param customerFilter - filter on print on client, -1 for none
	 * @param presortNumber - presort number
	 * @param clientDelNotes - if not null or empty, get only these CDN's (client delivery note ids)
	 * @param bInscan - set to true to order by box number instead of sequence number
	 *
	 * @return List of ClientDeliveryNotes
	 *
	 * @throws ServerArchipelException
	 */
	public abstract List<ClientDeliveryNote> getClientDelNotesInBatchForPrint(Transaction t, long batchID, int customerFilter, int presortNumber, ArrayList clientDelNotes, boolean bInscan)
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
	 * This method gets a not invoiced clientdelnote based on the businessUnitID, customerID, clientID and the period. This is used for the invoicing functionality to check
	 * wether or not a certain note is to be invoiced
	 *
	 * @param t
	 * @param businessUnitID - invoice business unit id, 0 or less for none
	 * @param customerID - customer id
	 * @param clientID - client id, -1 for all clients
	 * @param fromDate
	 * @param toDate
	 * @param invoiceWeigth
	 * @param tgForecastGen
	 * @param printQueResidentialLabel
	 * @param clientInvoicedBasedOn - 1 checks the period against the batch date
	 * @throws ServerArchipelException
	 */
	public abstract ArrayList getNotInvoicedClientDelNotes(Transaction t, long businessUnitID, long customerID, long clientID, java.sql.Date fromDate,
			java.sql.Date toDate, int invoiceWeigth, boolean tgForecastGen, boolean printQueResidentialLabel, int clientInvoicedBasedOn) throws ServerArchipelException;

	/** Method to set a collection of notes to invoiced
	 *
	 * @param t Current Transaction
	 * @param cdns client delivery notes set to invoiced
	 * @throws ServerArchipelException
	 */
	public abstract void setNotesToInvoiced(Transaction t, ArrayList cdns) throws ServerArchipelException;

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
	 * This method gets a list with qty lines and unit rates per clientdelnote on a certain period for a certain invoice business unit and customer.
	 * 
	 * @param t
	 * @param invoiceBU - invoice business unit id, 0 or less for any
	 * @param customerID - customer id
	 * @param fromDate
	 * @param toDate
	 * @throws ServerArchipelException
	 */
	public abstract ArrayList getNotesInfo(Transaction t, long invoiceBU, long customerID, java.sql.Date fromDate, java.sql.Date toDate)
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
	 * clientInvoicedBasedOn is an int, while specialChargeID and deliveryNoteID are longs. Callers must pass the
	 * narrower type.
	 */
	public abstract int getSpecialChargeQty(Transaction t, long specialChargeID, long deliveryNoteID, int clientInvoicedBasedOn) throws ServerArchipelException;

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
	 * This method export pdf files of the client delnotes of the given plant to Saperion pdf archiving
	 * 
	 * @param t
	 * @param plantID - plant id
	 * @param processSaperion
	 *            export configuration
	 * @throws ServerArchipelException
	 */

	public abstract void exportToSaperionPDFArchiving(Transaction t, long plantID, ProcessSaperionPDFArchiving processSaperion)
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
	 * Finds the note that belongs to an empty box in a batch. The box is identified by the client
	 * of the note, not by a box number.
	 */
	public abstract ClientDeliveryNote getClientDelNoteForEmptyBox(Transaction t, long clientID, long batchID) throws ServerArchipelException;

	/**
	 * This method returns an arraylist of residential delivery note lines belonging to CDN's in the batch that have no completed packing note
	 * 
	 * @param t
	 * @param batchID
	 * @param presortNumber
	 * @return
	 * @throws ServerArchipelException
	 */
	public abstract ArrayList<ResidentialDeliveryNoteLine> getClientDelNoteLinesNotCompletedPN(Transaction t, long batchID, int presortNumber)
			throws ServerArchipelException;

	/**
	 * Weight counterpart of getClientDelNoteLinesNotCompletedPN. It uses the same batch and
	 * sequence arguments but returns weight lines.
	 */
	public abstract ArrayList<ResidentialDeliveryNoteLineWeight> getClientDelNoteWeightLinesNotCompletedPN(Transaction t, long batchID, int presortNumber)
			throws ServerArchipelException;

	/**
	 * This method updates client delivery notes as being connected to specific packing notes, given the packing note id, the batchid and the customerid
	 * 
	 * @param t
	 * @param packingNoteID
	 * @param batchID
	 * @param customerID
	 * @param distributionPointID
	 * @param deliveryPointID
	 * @param processBuID
	 * @param internalBuID
	 * @param presortNumber
	 * @throws ServerArchipelException
	 */
	public abstract void setPackingNoteForClientDeliveryNotes(Transaction t, long packingNoteID, long batchID, long customerID, long distributionPointID,
			long deliveryPointID, long processBuID, long internalBuID, int presortNumber) throws ServerArchipelException;

	/**
	 * This method updates the delivery date, seqnr, routcontrolid, stopid and route id of the client delivery note
	 * 
	 * @param t
	 * @param deliveryDate
	 * @param routeID - route id
	 * @param stopNumber
	 * @param routeControlID
	 * @param stopID
	 * @param batchID
	 * @param customerID
	 * @param distributionPointID
	 * @param deliveryPointID
	 * @param processBuID
	 * @param internalBuID
	 * @param presortNumber
	 * @throws ServerArchipelException
	 */
	public abstract void setDeliveryDateAndRouteInfoForClientDeliveryNotes(Transaction t, java.sql.Date deliveryDate, long routeID, int stopNumber,
			long routeControlID, long stopID, long batchID, long customerID, long distributionPointID, long deliveryPointID, long processBuID, long internalBuID,
			int presortNumber) throws ServerArchipelException;

	/**
	 * This method updates the residential delivery note of the given client delivery note with the given delivery date.
	 * 
	 * @param t
	 * @param clientDeliveryNoteId
	 * @param deliveryDate
	 * @throws ServerArchipelException
	 */
	public abstract void syncDeliveryDateWithResidentialDeliveryNote(Transaction t, long clientDeliveryNoteId, java.sql.Date deliveryDate) throws ServerArchipelException;

	/** Method to get a collection of packingNotes for given Batch
	 *
	 * @param t Current Transaction
	 * @param batchID id of Batch
	 * @param presortNumber Presort number of the client delivery notes, 0 for all
	 * @return collection of packingNotes objects
	 * @throws ServerArchipelException
	 */
	public abstract ArrayList<PackingNote> getResidentialDeliveryNotesForBatch(Transaction t, long batchID, int presortNumber) throws ServerArchipelException;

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
	 * @param oldStopID
	 * @param newStopID
	 * @param rc
	 * @param stopnr - new stop number
	 * @param date
	 * @throws ServerArchipelException
	 */
	public abstract void updateClientDeliveryNotesForMoveStop(Transaction t, long oldStopID, long newStopID, RouteControl rc, int stopnr, Date date)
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
	 * Returns the number of notes updated. deliveryPointID, unless -1, limits the update to that
	 * delivery point.
	 */
	public abstract int updateClientDeliveryNotesForCustomerRouteDate(Transaction t, long newCustomerId, long routeID, Date deliveryDate,
			long stopID, long routeControlID, int newStopNumber, long deliveryPointID) throws ServerArchipelException;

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
