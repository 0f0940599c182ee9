/*
 * Declares the persistence delegate for PackingNote. On top of the generic contract from
 * IPersistenceDelegate<PackingNote>, it lists the queries and updates that business code runs on
 * packing notes and on their lines, stops, route controls, invoicing, consignment and bulk links.
 * Nearly every method takes the caller's Transaction as its first argument, so the caller decides
 * which Transaction a group of calls shares. Many results are raw ArrayList, HashMap or Hashtable,
 * so the implementation sets the element types and callers must cast. Failures come as
 * ServerArchipelException, except six methods that declare SQLException and the Hashtable accessor
 * pair, which declares none.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ProcessSaperionPDFArchiving;
import obvatia.bl.applicationaccess.SendReportsByEmail;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.DeliveryNoteProcessing;
import obvatia.bl.delivery.ExportDeliveryNoteToCSV;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteTax;
import obvatia.bl.ors.RecallPNLCBean;
import obvatia.bl.plant.Plant;
import obvatia.bl.webservice.LinenAssist.PackingNoteStruct;
import obvatia.callback.CallbackObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.dto.delivery.DTOLinenSmoothenerQuantities;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.dto.la.LAPackingNoteHeaderDTO;
import obvatia.dto.la.LAPackingNoteItemDTO;
import obvatia.dto.ra.DeliveryPickUpDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * A class implementing this must supply every method listed here as well as those of
 * IPersistenceDelegate. Adding an abstract method here breaks each implementer until the method is
 * written there too.
 */
public interface IPDPackingNote extends IPersistenceDelegate<PackingNote> {
	/**
	 * The result is a raw ArrayList, so the compiler checks nothing about what it holds. Any cast
	 * a caller makes must match what the implementation actually puts in the list.
	 */
	public ArrayList getCollectionForCancel(Transaction aTransaction, SelectionCriteria aSelectionCriteria, boolean forCancel) throws ServerArchipelException;
	/**
	 * Five of the six inputs after the Transaction are booleans, split by the Date. processed,
	 * inProgress and cancelled come before aMaxDate, and deleteBulk and deleteBin come after it. A
	 * swap among them still compiles. aMaxDate is java.sql.Date, so a plain java.util.Date must be
	 * converted first.
	 */
	public ArrayList getCollectionForCleanUp(Transaction aTransaction, boolean processed, boolean inProgress, boolean cancelled, Date aMaxDate, boolean deleteBulk, boolean deleteBin) throws ServerArchipelException;
	/**
	 * Takes the same three status flags and cutoff date as getCollectionForCleanUp, with an int
	 * origin placed in front of them. It returns a boolean rather than the list.
	 */
	public boolean isAnyBulkOrBinForCleanUp(Transaction aTransaction, int origin, boolean processed, boolean inProgress, boolean cancelled, Date aMaxDate) throws ServerArchipelException;
	/**
	 * Takes the bulk note as a PersistentObject, not a PackingNote, so any PersistentObject
	 * subtype compiles here. setBulkPackingNote further down takes only an OID.
	 */
	public void setToNullBulkPackingNote(Transaction aTransaction, PersistentObject aBulk) throws ServerArchipelException;
	/**
	 * Unlike its neighbours, this method takes the Transaction as its second argument, after a
	 * CallbackObject. possibleStatuses and possibleOrigins are raw lists whose element type the
	 * compiler does not check.
	 */
	public ArrayList getCollectionForSearchField(CallbackObject aCallbackObject, Transaction aTransaction, SelectionCriteria aSelectionCriteria, ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException;
	/**
	 * Takes no Transaction at all, so a caller cannot hand its open Transaction to this check the
	 * way it can with the other lookups.
	 */
	public boolean hasLines(long aPackingNoteOID) throws ServerArchipelException;
	/**
	 * Returns an int instead of a note. Its meaning is fixed by the implementation, so read it
	 * there before testing the value.
	 */
	public int loadWithLock(Transaction aTransaction, PersistentObject aPackingNote) throws ServerArchipelException;
	public PackingNote loadInfoForOrderForm(Transaction aTransaction, long aPackingNoteOID) throws ServerArchipelException;
	/**
	 * isPackingNoteFound and getPackingNote below take the same six arguments in the same order.
	 * One answers yes or no, and the other returns the note. Three longs and an int sit around the
	 * Date, so argument order matters.
	 */
	public boolean isPackingNoteFound(Transaction aTransaction, long distributionPointID, Date aDeliveryDate, int origin, long plantDepartmentID, long bulkPackingNoteID) throws ServerArchipelException;
    public PackingNote getPackingNote(Transaction aTransaction, long distributionPointID, Date aDeliveryDate, int origin, long plantDepartmentID, long bulkPackingNoteID) throws ServerArchipelException;
    /**
     * Of the eight getNotInvoicedNotes overloads, only this one takes statuses as a raw ArrayList
     * in third place and takes a routeControlID. The others have a single long statusID there, so
     * passing a long in that position selects a different overload.
     */
    public ArrayList getNotInvoicedNotes(Transaction aTrans, long aCustomerOID, ArrayList statuses, long buID, long routeControlID, Date aRouteControlDate, boolean excludeDirect, boolean aCurrentPlantPackingNotes, boolean aAlsoCreditAndExchangeNotes, boolean aPrintOnBill) throws ServerArchipelException;
    /**
     * This overload and three others below share ten leading parameters up to tgForecastGen. They
     * differ only in the tail, which is nothing, an address list, alsoCorrections, or both.
     */
    public ArrayList getNotInvoicedNotes(Transaction aTrans, long aCustomerOID, long statusID, long buID, Date aRouteControlDate, Date aToDate, boolean excludeDirect, boolean aCurrentPlantPackingNotes, int aServiceType, boolean tgForecastGen) throws ServerArchipelException;
    /**
     * Adds aCustomerAddressArray after tgForecastGen. A boolean in that position instead resolves
     * to the alsoCorrections overload.
     */
    public ArrayList getNotInvoicedNotes(Transaction aTrans, long aCustomerOID, long statusID, long buID, Date aRouteControlDate, Date aToDate, boolean excludeDirect, boolean aCurrentPlantPackingNotes, int aServiceType, boolean tgForecastGen, ArrayList aCustomerAddressArray) throws ServerArchipelException;
	/**
	 * Uses an int origin and checkDate in place of the date range and service type. The next
	 * overload adds a raw customerActivities list at the end.
	 */
	public ArrayList getNotInvoicedNotes(Transaction aTrans, long aCustomerOID, long statusID, long buID, Date aRouteControlDate, int origin, boolean checkDate) throws ServerArchipelException;
	public ArrayList getNotInvoicedNotes(Transaction aTrans, long aCustomerOID, long statusID, long buID, Date aRouteControlDate, int origin, boolean checkDate, ArrayList customerActivities) throws ServerArchipelException;
	/**
	 * Selects only by a raw list of packing note OIDs, with no customer, status or date filter in
	 * the signature.
	 */
	public ArrayList getNotInvoicedNotes(Transaction aTrans, ArrayList aPackingNoteOIDsArray) throws ServerArchipelException;
	public ArrayList getNotInvoicedNotes(Transaction aTrans, long aCustomerOID, long statusID, long buID, Date aRouteControlDate, Date aToDate, boolean excludeDirect, boolean aCurrentPlantPackingNotes, int aServiceType, boolean tgForecastGen, boolean alsoCorrections) throws ServerArchipelException;
	/**
	 * Carries both tails: alsoCorrections first, then the address list.
	 */
	public ArrayList getNotInvoicedNotes(Transaction aTrans, long aCustomerOID, long statusID, long buID, Date aRouteControlDate, Date aToDate, boolean excludeDirect, boolean aCurrentPlantPackingNotes, int aServiceType, boolean tgForecastGen, boolean alsoCorrections, ArrayList aCustomerAddressArray) throws ServerArchipelException;
    public boolean isNoteInvoiced(Transaction aTrans, long aPackingNoteOID) throws ServerArchipelException;
	/**
	 * aPackingNoteOID and aPackingNoteOIDCheck are both longs, so the compiler cannot catch them
	 * being passed in the wrong order.
	 */
	public boolean  isNoteAlreadyCorrected(Transaction aTrans, long aPackingNoteOID, long aPackingNoteOIDCheck) throws ServerArchipelException;
    /**
     * Takes the notes as a raw list together with an InvoiceHeader. The element type of the list
     * is not checked.
     */
    public void setDeliveryNotesToInvoiced(Transaction aTrans, ArrayList aDeliveryNotes, InvoiceHeader aInvoiceHeader) throws ServerArchipelException;
    /**
     * Returns a PersistentObject rather than a PackingNote, so reaching members beyond
     * PersistentObject needs a cast. noteNumber and aPlantOID are both longs.
     */
    public PersistentObject getNextNoteNumber(Transaction aTrans, long noteNumber, long aPlantOID) throws ServerArchipelException;
    public ArrayList getNotesInfo(Transaction aTrans, long aCustomerOID, ArrayList aCustomerAddressesOIDs, long buID, Date aFromDate, Date aToDate, boolean aAlsoAppendices) throws ServerArchipelException;
    /**
     * unionStart and unionEnd are plain Strings handed to the implementation.
     * getBundlePackingNotesForRouteControls takes the same four inputs but has no isPrinting flag.
     */
    public ArrayList getPackingNotesForRouteControls(Transaction aTransaction, ArrayList routeControlOIDs, String unionStart, String unionEnd, boolean isPrinting) throws ServerArchipelException;
	/**
	 * Receives a DeliveryNoteProcessing object from the business layer along with routeControlID
	 * and the date. This data-layer method therefore gets a collaborator, not only values.
	 */
	public void processDeliveryNotesOnCompleteSettlement(Transaction aTransaction, long routeControlID, Date aDeliverDate, DeliveryNoteProcessing aDeliveryNoteProcessing) throws ServerArchipelException;
	/**
	 * Looks up by a String business unit code rather than by an OID, and returns a long.
	 */
	public long getNoteNumber(Transaction aTransaction, String buCode) throws ServerArchipelException;
	public PackingNote getLastNote(Transaction aTransaction, long aCustomerOID) throws ServerArchipelException;
	/**
	 * This is the shortest getNotesForConsignment overload: customer, preparation date and the
	 * corrections flag only.
	 */
	public ArrayList getNotesForConsignment(Transaction aTransaction, long aCustomer, Date aPreparationDate, boolean excludeCorrections) throws ServerArchipelException;
	/**
	 * The getNotesForConsignment overloads add department and delivery point ranges (min/max),
	 * consignment note level and delivery-date-only filters. The longest overload also adds
	 * deliveryPointID and routeID.
	 */
	public ArrayList getNotesForConsignment(Transaction aTransaction, long aCustomer, Date aPreparationDate, boolean excludeCorrections, long minDepartmentNr, long maxDepartmentNr, String minDelPoint, String maxDelPoint, int consignmentNoteLevel, boolean onDeliveryDateOnly) throws ServerArchipelException;
	public ArrayList getNotesForConsignment(Transaction aTransaction, long aCustomer, Date aPreparationDate, boolean excludeCorrections, long minDepartmentNr, long maxDepartmentNr, String minDelPoint, String maxDelPoint, int consignmentNoteLevel, boolean onDeliveryDateOnly, long deliveryPointID, long routeID) throws ServerArchipelException;
	/**
	 * skipID names the note of the department that is left out of the count. It is a plain
	 * long next to other longs, so argument order matters.
	 */
	public int getRemainingPNNotesForNotConsignment(Transaction aTransaction, long aCustomer, long departmentID, long skipID, Date aPreparationDate, 	boolean excludeCorrections, long minDepartmentNr,long maxDepartmentNr, String minDelPoint, String maxDelPoint, int consignmentNoteLevel, boolean onDeliveryDateOnly, long deliveryPointID) throws ServerArchipelException;
	/**
	 * Writes consignmentNoteID against a raw list of notes. The list's element type is not
	 * checked.
	 */
	public void setNotesForConsignment(Transaction aTransaction, ArrayList aNotes, long consignmentNoteID) throws ServerArchipelException;
	/**
	 * The two arePackingNotesForCustomerRouteDate overloads put different ids first. Here it is
	 * route then stop; in the later one it is customer then route, plus aIsTruckLoad. Moving
	 * arguments between them changes their meaning silently.
	 */
	public boolean arePackingNotesForCustomerRouteDate(Transaction aTransaction, long aRouteOID, long aStopOID, Date aSelectedDate) throws ServerArchipelException;
	/**
	 * Takes seven values after the Transaction: customerID, routeID, the Date, stopID,
	 * routeControlID, an int stop count and deliveryPointID. Five of them are longs, and the
	 * method returns an int. batchUpdatePackingNotesForCustomerRouteDate takes a list of Stop
	 * objects instead.
	 */
	public int updatePackingNotesForCustomerRouteDate(Transaction aTransaction, long customerID, long routeID, Date aSelectedDate, long stopID, long routeControlID, int aNumberOfStops, long deliveryPointID) throws ServerArchipelException;
	public ArrayList getBundlePackingNotesForRouteControls(Transaction aTransaction, ArrayList routeControlOIDs, String unionStart, String unionEnd) throws ServerArchipelException;
	/**
	 * aCriteria here is a raw ArrayList, not the SelectionCriteria that most lookups in this
	 * interface take.
	 */
	public ArrayList getBundlePackingNotes(Transaction aTransaction, ArrayList aCriteria,boolean loadCustomers) throws ServerArchipelException;
	/**
	 * The two getDetailsCollection overloads differ in both order and types. This one starts with
	 * a String isForBillingSheet before the Transaction. The other starts with the Transaction,
	 * takes a SelectionCriteria, and ends with a boolean bulk.
	 */
	public ArrayList getDetailsCollection(String isForBillingSheet,Transaction aTransaction, SelectionCriteria sc,boolean isForPrinting) throws ServerArchipelException;
	/**
	 * A second updatePackingNotesForMoveStop overload further down adds a trailing Date
	 * aDeliveryDate. A call with that date resolves there instead.
	 */
	public void updatePackingNotesForMoveStop(Transaction aTransaction, long aStopOID, long newStopID, RouteControl aOldRouteControl, int aOldNumberOfStops) throws ServerArchipelException;
	/**
	 * This is the single-stop form. The next overload takes a raw list of stops, so one call can
	 * cover several.
	 */
	public void updatePackingNotesForCancelStop(Transaction aTransaction, long aStopOID) throws ServerArchipelException;
	public void updatePackingNotesForCancelStop(Transaction aTransaction,	ArrayList aStops) throws ServerArchipelException;
	public void updatePackingNotesForStopNumber(Transaction aTransaction, long aStopOID, int aNumberOfStops) throws ServerArchipelException;
	/**
	 * One of the few typed results, ArrayList<PackingNote>. It takes the whole RouteControl object
	 * rather than its OID.
	 */
	public ArrayList<PackingNote> getNotAssignedDelNotes(Transaction aTransaction, RouteControl aRouteControl)  throws ServerArchipelException;
	public void updatePackingNoteWithStop(Transaction aTransaction, long aPackingNoteOID, Stop aStop) throws ServerArchipelException;
	/**
	 * Answers yes or no for one customer and department. getBulkPackingNotesForCustomer below
	 * returns the notes themselves but has no department filter.
	 */
	public boolean existsBulkPackingNotes(Transaction aTransaction, long aCustomerOID, long departmentID)  throws ServerArchipelException;

	public ArrayList getBulkPackingNotesForCustomer(Transaction aTransaction, long aCustomerOID) throws ServerArchipelException;
	/**
	 * Takes the same first three selectors as getPackingNote, without the department or bulk id.
	 */
	public PackingNote getNotInvoicedPackingNote(Transaction aTransaction, long distributionPointID, Date aDeliveryDate, int origin) throws ServerArchipelException;
	public void setBulkPackingNote(Transaction aTransaction, long aBulkPackingNoteOID) throws ServerArchipelException;
	public ArrayList getCollectionForCombo(Transaction aTransaction, SelectionCriteria aSelectionCriteria) throws ServerArchipelException;
	public int getNumberOfAdditionalDeliveryNotes(Transaction aTransaction, long aPackingNoteOID) throws ServerArchipelException;
	/**
	 * Returns java.sql.Date, a subclass of java.util.Date, so callers can hold the result as
	 * either type.
	 */
	public Date getDeliveryDate(Transaction aTransaction,long aPackingNoteOID) throws ServerArchipelException;
	/**
	 * Locks by route control OID. loadWithLock, unlockPackingNote and
	 * isPackingNoteLockedByAnotherWorkstation are the other lock-related methods, and the last two
	 * are keyed by workstation.
	 */
	public void lockPackingNotes(Transaction aTransaction, long aRouteControlOID) throws ServerArchipelException;
	public void updatePackingNoteStatus(Transaction aTransaction, long aPackingNoteOID,long aStatus) throws ServerArchipelException;
	/**
	 * updateInvoiceStatus has three overloads: a raw list with aAllPackingNotesAreInvoiced, a raw
	 * list alone, and a single long OID.
	 */
	public void updateInvoiceStatus(Transaction aTransaction, ArrayList aListOfOIDs, boolean aAllPackingNotesAreInvoiced) throws ServerArchipelException;
	public ArrayList getOutstandingNotes(Transaction aTransaction,long aCustomerOID, long aDeliveryPointOID)  throws ServerArchipelException;
	public ArrayList getOutstandingNotInvoicedNotes(Transaction aTransaction,long aCustomerOID, long aDeliveryPointOID) throws ServerArchipelException;
	public ArrayList getNotesForBulkConsignment(Transaction aTransaction, long aOIDCustomer, Date aPreparationDate) throws ServerArchipelException;
	/**
	 * Returns a double. The boolean is the only input besides the packing note OID.
	 */
	public double getTheoreticalWeightOfPackingNote(Transaction aTransaction, long aPackingNoteOID, boolean aCalculateOnlyForNoShortagesPNLs) throws ServerArchipelException;
	public boolean hasShortagesForReport(Transaction aTransaction, long aPackingNoteOID) throws ServerArchipelException;
	/**
	 * processBUID, plantDepartmentID and internalProcessingBUID are all longs after
	 * deliveryPointID. A swapped argument still compiles.
	 */
	public long getPackingNoteInProgress(Transaction aTransaction, long distributionPointID, long deliveryPointID, long processBUID, Date aOrderDate, long plantDepartmentID, long internalProcessingBUID) throws ServerArchipelException;
	public long getRouteID(Transaction aTransaction, long aPackingNoteOID) throws ServerArchipelException;
	public PackingNote getPackingNoteInfoForPrintingContainerLabels(Transaction aTransaction, long aPackingNoteOID) throws ServerArchipelException;
	public ArrayList getAllForExportToPassePartout(Transaction aTransaction,Date aFromDate,Date aToDate) throws ServerArchipelException;
	public void insertPackingNoteTax(Transaction aTransaction,PackingNoteTax aPackingNoteTax) throws ServerArchipelException;
	public ArrayList getDeliveryNotesForAsciiPrinting(Transaction aTransaction, ArrayList packingNoteIDs,boolean aOrderByCustomerNumber) throws ServerArchipelException;
	/**
	 * Returns a raw ArrayList even though the name starts with update, so check in the
	 * implementation what it puts in the list.
	 */
	public ArrayList updatePackingNoteForShowOnInvoiceAppendix(Transaction aTransaction, long aPackingNoteOID,boolean aShowOnInvoiceAppendix) throws ServerArchipelException;
	/**
	 * Takes the whole PackingNote plus an int colli count.
	 */
	public void updateOutOfCirculationHistoryForPackingNote(	Transaction aTransaction, PackingNote aPackingNote,
			int aNumberOfColli) throws ServerArchipelException;
	public boolean containsWiperBox(Transaction aTransaction, long aPackingNoteOID, boolean aOnlyCountWiperBoxes) throws ServerArchipelException;
	public ArrayList getPackingNotesForWiperStickerBNL(	Transaction aTransaction, ArrayList packingNoteIDs) throws ServerArchipelException;
	public ArrayList getPackingNotesForWiperStickerBDE(Transaction aTransaction, ArrayList packingNoteIDs) throws ServerArchipelException;
	public boolean existOtherPNNotCompleted(Transaction aTransaction, long packingNoteID, ArrayList aPackingNotes) throws ServerArchipelException;
	public String getDelInfoForPDAEU(Transaction aTransaction, Stop aStop,	Plant aPlant, RouteControl aRouteControl, double aWeightPerCase)throws ServerArchipelException;
	/**
	 * Gets both writers as arguments. aOutputWriter is the OutputStreamWriter and
	 * aOutputStreamWriter is the FileWriter, which is a subclass of OutputStreamWriter, so go by
	 * type, not name, when passing them. Returns a long.
	 */
	public long getPackingNotesForExportToDelNote(Transaction aTransaction,Plant aPlant, OutputStreamWriter aOutputWriter,	FileWriter aOutputStreamWriter) throws ServerArchipelException;
	/**
	 * Takes only a Plant, so the signature carries no list of the notes written by the export
	 * above.
	 */
	public void updateExportedPackingNotes(Transaction aTransaction, Plant aPlant)throws ServerArchipelException;
	public ArrayList getTransportArticlesForExternalRouteOptimization(Transaction aTransaction, long aPackingNoteOID, long aPlantOID)throws ServerArchipelException;
	/**
	 * After the Transaction come aPackingNoteOID, aPackingNoteOIDToMove and aStopOID as longs,
	 * then the int aExternalStopNumber and the long anExternalRouteOID. A swap among the three
	 * leading longs compiles.
	 */
	public void updateForExternalOptimizing(Transaction aTransaction,long aPackingNoteOID, long aPackingNoteOIDToMove,long aStopOID,	int aExternalStopNumber,long anExternalRouteOID)throws ServerArchipelException;
	public ArrayList getDetailsCollection(Transaction aTransaction,SelectionCriteria sc ,boolean bulk)throws ServerArchipelException;
	public PackingNote getPackingNoteForContainerStickerLST(Transaction aDBTransaction, long aOID)throws ServerArchipelException;
    public ArrayList getPackingNotesForContainerStickerLST(Transaction aDBTransaction,	ArrayList packingNoteIDs)throws ServerArchipelException;
	public boolean hasLinesWithPutup(Transaction aT, long aNewPackingNoteOID) throws ServerArchipelException;
	public void automaticReplacementUnitex(Transaction aT, ArrayList routeControls) throws ServerArchipelException;
	public boolean verifyFinishedPacking(Transaction aT, long packingNoteID) throws ServerArchipelException;
	public PackingNote loadInfoForErerorMessage(Transaction aT, long aNoteOID) throws ServerArchipelException;
	/**
	 * Returns a PackingNoteStruct from the web service layer rather than a PackingNote.
	 */
	public PackingNoteStruct getNoteNumber_PDAInfo(Transaction aT,	long aCustomerOID, long aPackingNoteOID)throws ServerArchipelException;
	public boolean packingNoteHasDeliverableLine(Transaction aT, long aOID) throws ServerArchipelException;
	public boolean hasAnyLinesNotBulk(Transaction aT, long aNoteOID) throws ServerArchipelException;
	public void updatePackingNotesForMoveStop(Transaction aTransaction, long aStopOID, long newStopID, RouteControl aOldRouteControl, int aOldNumberOfStops, Date aDeliveryDate) throws ServerArchipelException;
	public void unlinkPNFromStop(Transaction aTrans, long aPackingNoteOID) throws ServerArchipelException;
	public ArrayList getCollectionFromVCreatePickListRscPnas(Transaction aT,long aRouteOID) throws ServerArchipelException;
	public ArrayList getCollectionFromVCreatePickListRscPnps(Transaction aT,long aRouteOID,long aDeliveryPlantOID	) throws ServerArchipelException;
	/**
	 * Returns an int for a raw list of OIDs.
	 */
	public int updatePackingNoteForTruckLoadList(Transaction aT, ArrayList aPackingNoteOIDs)throws ServerArchipelException;
	/**
	 * aOriginType is an int, the same type as the origin parameter in the other lookups here.
	 */
	public long getPackingNoteIDForinvoiceAndOrigin(Transaction aT,	long aInvoiceOID, int aOriginType) throws ServerArchipelException;
	public ArrayList getPackingNotesForInvoices(Transaction aT) throws ServerArchipelException;
	public void updateInvoiceStatus(Transaction aT, ArrayList aOIDs) throws ServerArchipelException;	
	public void updateInvoiceStatus(Transaction aT, long aOID) throws ServerArchipelException ;
	/**
	 * Gives a typed ArrayList<Long> back from a raw list of invoice IDs.
	 */
	public ArrayList<Long> getPackingNotesForDeletedTestInvoices(Transaction aT,ArrayList invoiceIDs) throws ServerArchipelException;
	public boolean isPackingNoteOnPickList(Transaction aT, long aPackingNoteOID) throws ServerArchipelException;
	public ArrayList getPackingNotesForExportPDS(Transaction aT, long aRouteControlOID) throws ServerArchipelException;
	public ArrayList getPackingNotesForPrintingPackers(Transaction aT, ArrayList aPackingNoteOIDs) throws ServerArchipelException;
	public ArrayList getPackingNotesToMove(Transaction aT, long aStopOID) throws ServerArchipelException;
    public ArrayList getDeliveryNotesPerRouteControl(Transaction aT, long aRouteControlOID, boolean aLoadSignature) throws ServerArchipelException;
	public boolean isPackingNoteLineOnPickList(Transaction aT, long aPackingNoteLineOID) throws ServerArchipelException;	
	public ArrayList dynamicGetCollection(Transaction aT, SelectionCriteria sc, boolean aLoadCollection) throws ServerArchipelException;
	/**
	 * The Transaction parameter is named aT here. The boolean aIsTruckLoad is the only addition
	 * beyond the ids and date.
	 */
	public boolean arePackingNotesForCustomerRouteDate(Transaction aT, long customerOID, long routeOID, Date aSelectedDate, boolean aIsTruckLoad) throws ServerArchipelException;
	public void storeNumberOfColli(Transaction aT, PersistentObject aDbPersistent) throws ServerArchipelException;
	public void updatePackingNoteDeliveryDate(Transaction aT, long aOID, Date aNewDeliveryDate, boolean aIsActualDeliveryDate) throws ServerArchipelException ;
	public void loadAndExportPackingNotesToCSV(Transaction aT, ArrayList aPackingNoteOIDs, ExportDeliveryNoteToCSV aExporter) throws ServerArchipelException;
	/**
	 * Argument order is count first, then OID. Passing the long OID first does not compile, since
	 * a long does not narrow to int. Passing the int count in the OID position does compile,
	 * because int widens to long.
	 */
	public void storeNumberOfColliGivenPNL(Transaction aT, int aNumberOfColli, long aOID) throws ServerArchipelException ;
	public void updateSortBatchesForPN(Transaction aTransaction, long packingNoteID) throws ServerArchipelException;
	public ArrayList<PackingNote> getPackingNotesForWeb(Transaction aTransaction, SelectionCriteria aSelectionCriteria, long aOIDPlant) throws ServerArchipelException;
	/**
	 * Returns entries of the nested type SendReportsByEmail.POEmailEntity, which ties this
	 * data-layer interface to that business class.
	 */
	public ArrayList<SendReportsByEmail.POEmailEntity> getDeliveryNotesToBeSendByEmail(Transaction aTransaction,long plantID, ArrayList aPackingNoteOIDs) throws ServerArchipelException;
	public boolean existsNewPackingNoteforDistribPoint(Transaction aTransaction, long aDistributionPointID, Date aActualDeliveryDate)throws ServerArchipelException;
	public ArrayList<PackingNote> getPackingNotesForPackingAssistant(Transaction aTransaction, RouteControl aRouteControl, long statusID, long aDepOID)throws ServerArchipelException;
	/**
	 * Returns void and takes the PackingNote to work on, so any result reaches the caller through
	 * that object or through stored data.
	 */
	public void fillPackingNotesForPackingAssistant(Transaction aTransaction, PackingNote aPackingNote, long languageID, long aDepOID)throws ServerArchipelException;
	public boolean getDepartmentEmailMayBeSent(Transaction aTransaction, long packingNoteID)throws ServerArchipelException;
	public void updatePackingNoteSignature(Transaction aTransaction,long stopID)throws ServerArchipelException;
	/**
	 * The two updatePackingNoteSignature overloads differ only in count: one long stopID, or two
	 * longs aDocumentOID and aPackingNoteOID.
	 */
	public void updatePackingNoteSignature(Transaction aTransaction,long aDocumentOID, long aPackingNoteOID)throws ServerArchipelException;
	public PackingNote loadPackingNoteForContainerShipping(Transaction aTransaction, long aPackingNoteOID) throws ServerArchipelException;
	/**
	 * After the Date come four longs: aRouteOID, aStopOID, aStopNumber and aSortCustomer. A swap
	 * among them still compiles.
	 */
	public void updateDeliveryDateAndRouteInfo(Transaction aTransaction,long aPackingNoteOID, Date ADeliveryDate, long aRouteOID,	long aStopOID, long aStopNumber, long aSortCustomer) throws ServerArchipelException;
	public Date getOldestCutoffDate(Transaction aTransaction, long aOID) throws ServerArchipelException;
	public void setPackingNotesForRouteToSigned(Transaction aTransaction, long aRouteControlOID, boolean isSigned) throws ServerArchipelException;
	public ArrayList getRouteControlForSelectedDeliveryDate(Transaction aTransaction, Date aDeliveryDate, ArrayList aPackingNoteOIDs) throws ServerArchipelException;
	/**
	 * Takes a typed ArrayList<Long>, unlike most of the list parameters in this interface.
	 */
	public void updateStatusEmptyPackingNotes(Transaction aTransaction, ArrayList<Long> someEmptyPackingNotes) throws ServerArchipelException;
	public ArrayList getCollectionForSalesOrders(Transaction aTransaction, SelectionCriteria aSelectionCriteria) throws ServerArchipelException;
	public boolean isTransportCostCalculated(Transaction aTransaction,long workOrderID)throws ServerArchipelException;
	public ArrayList getPackingNotesForTransportCost(Transaction aTransaction, ArrayList workOrderIDs, Date aFrom, Date aTo) throws ServerArchipelException;
	/**
	 * setBtCreatedPerCust and getBtCreatedPerCust are the only members with neither a Transaction
	 * nor a declared exception. They pass a raw Hashtable in and out, so its keys and values are
	 * not typed.
	 */
	public void setBtCreatedPerCust(Hashtable aBtCreatedPerCust);
	public Hashtable getBtCreatedPerCust();
	/**
	 * aFrom and aTo are Strings, not Dates. The route-control list form below takes the same pair.
	 */
	public ArrayList getBagTagsForRouteControl(Transaction aTransaction, RouteControl aRcs, String aFrom, String aTo) throws ServerArchipelException;
	public ArrayList getBagTagsForRouteControls(Transaction aTransaction, ArrayList routeControls, String aFrom, String aTo) throws ServerArchipelException;
	public ArrayList getBagTagsForPackingNotes(Transaction aTransaction, ArrayList packingNoteIDs, boolean fromGeneration) throws ServerArchipelException;
	/**
	 * Takes the process object as a collaborator, in the same way as the other export methods
	 * here.
	 */
	public void exportToSaperionPDFArchiving(Transaction aTrans,long plantID, ProcessSaperionPDFArchiving process)	throws ServerArchipelException;
	public PackingNote loadPackingNoteStatus(Transaction aTransaction, PackingNote aPackingNote) throws ServerArchipelException;
	public void unlockPackingNote(Transaction aTransaction, long workstationID) throws ServerArchipelException;
	public boolean isPackingNoteLockedByAnotherWorkstation(	Transaction aTransaction, long workstationID, long packingNoteID) throws ServerArchipelException;
	/**
	 * Has the same parameter list as updatePackingNoteWithStop; only the method name tells them
	 * apart.
	 */
	public void updatePackingNoteWithStopForDelivery(Transaction aTransaction, long aPackingNoteOID, Stop aStop) throws ServerArchipelException;
	/**
	 * As the overload above; with startedFromScansAndCounts a new note is taken when none is in
	 * progress. Check which overload a call resolves to before changing arguments.
	 */
	public long getPackingNoteInProgress(Transaction aTransaction,long distributionPointID, long deliveryPointID, long processBUID, Date aOrderDate, long plantDepartmentID, long internalProcessingBUID, boolean startedFromScansAndCounts)  throws ServerArchipelException;
	/**
	 * Returns a raw HashMap. aOIDPlantIgnored is still a required positional long, one of four in
	 * a row.
	 */
	public HashMap getVisitedDays(Transaction aTransaction, long aStopOID, long aRouteControlOID, long aOIDPlantIgnored, long aOIDDepartment) throws ServerArchipelException;	
	/**
	 * Returns a long, not a boolean, despite the exists prefix.
	 * existsPackingNoteForDistributionPoint further down returns a PackingNote.
	 */
	public long existsPackingNoteForDistribPoint(Transaction aTransaction, long aDistributionPointOID, long aPlantOID) throws ServerArchipelException;
	public PackingNote getPNForCRBLWorkstationPlantDep(Transaction aTransaction, long aOIDWS, long aOIDDepartment) throws ServerArchipelException;
	public PackingNote getPackingNoteByNumber(Transaction aTransaction, long aNumber) throws ServerArchipelException;
	public ArrayList getVisitedDaysForDeliveryPoint(Transaction aTransaction, long aDPO, Date aActualDeliveryDateFrom, Date aActualDeliveryDateTo, long aOID37) throws ServerArchipelException;
	/**
	 * Looks up by workstationCode as a String together with businessUnitID.
	 */
	public long getLatestPNForPackingTS(Transaction aTransaction, String workstationCode, long businessUnitID) throws ServerArchipelException;
	/**
	 * processBUID comes first, then distributionPointID. This is the reverse of
	 * getPackingNoteInProgress, where the distribution point comes first.
	 */
	public long getExistingPackingNoteforPackingTS(	Transaction aTransaction, long processBUID, long distributionPointID,	long aRouteControlOID, Date aActualDeliveryDate) throws ServerArchipelException;
	public int getServiceDaysForPackingNoteProdDate(Transaction aTransaction, long aPackingNoteOID) throws ServerArchipelException;
	public void updatePNProductionDate(Transaction aTransaction, long aOID, Date aDate) throws ServerArchipelException;
	/**
	 * aDoNotSkipLocked decides whether notes locked by others may be returned.
	 * distributionPointID, origin and plantDepartmentID select the note.
	 */
	public PackingNote getPackingNoteFound(Transaction aTransaction, long distributionPointID, Date aOrderDate, int origin,long plantDepartmentID, boolean aDoNotSkipLocked) throws ServerArchipelException;
	/**
	 * An update that returns a Workstation.
	 */
	public Workstation updateInProcessAtWorkstation(Transaction aTransaction, long packingNoteID, long workstationID, boolean inProcess) throws ServerArchipelException;
	public long getDeliveryPointID(Transaction aTransaction, long packingNoteID)throws ServerArchipelException;
	/**
	 * The parameter is named Stop, like its type. In an implementation, that name used in an
	 * expression means the variable, which obscures the class name.
	 */
	public ArrayList<PackingNote> getPackingNotesForStop(Transaction aTransaction, Stop Stop) throws ServerArchipelException;
	/**
	 * After the Date come three longs in a row: aPackingNoteOIDToSkip, aDOD and aDeliveryNoteId. A
	 * swap among them compiles.
	 */
	public ArrayList<PackingNote> getNotesInProgressAfterDate(Transaction aTransaction,long aCustomerOID, Date aProductionDate, long aPackingNoteOIDToSkip, long aDOD, long aDeliveryNoteId)throws ServerArchipelException;
	/**
	 * Takes a company as a String and returns a typed List of DeliveryPickUpDTO.
	 */
	public List<DeliveryPickUpDTO> getDelPickUpInfoForRAMobile(Transaction aTransaction, String aCompany)throws ServerArchipelException;
	public ArrayList<Boolean> existNotesForCancelStop(Transaction aTransaction,long aStopOID)throws ServerArchipelException;
	public ArrayList<PackingNote> getAllLinkedNotes(Transaction aTransaction, long customerPackingNoteID) throws ServerArchipelException;
	public void updateLinkedNotes(Transaction aTransaction, PackingNote aPackingNote)throws ServerArchipelException;
	public void updateCustomerPN(Transaction aTransaction, PackingNote aPackingNote) throws ServerArchipelException;
	/**
	 * Takes a boxed Long, so a null argument compiles here, unlike the primitive long OIDs
	 * elsewhere. updateDeliveredQtyCustomerPackingNote does the same.
	 */
	public void updateStatusCustomerPackingNote(Transaction aTransaction, Long aPackingNoteOID) throws ServerArchipelException;
	public boolean isLinkedNote(Transaction aTransaction, long aPackingNoteOID)throws ServerArchipelException;
	public boolean isCustomerPNWithProcessedLinkedNotes(Transaction aTransaction, long aPackingNoteOID)throws ServerArchipelException;
	/**
	 * aPackingNotesOIDs is a raw list.
	 */
	public void updateStatusCustomerPackingNoteWhenAllLinkedCancelled(Transaction aTransaction, ArrayList aPackingNotesOIDs)throws ServerArchipelException;
	public void updateDeliveredQtyCustomerPackingNote(Transaction aTransaction, Long aParentPackingNoteOID)throws ServerArchipelException;
	/**
	 * Declares SQLException instead of ServerArchipelException. So do the three pack-contents
	 * methods after it and updatePakingNoteWithBulkPackingNote with its Null form, so callers need
	 * a handler for each type.
	 */
	public long getNumberOfExtraBags(Transaction aTransaction, long businessUnitID, int noRegularBags)throws SQLException;
	public ArrayList<RecallPNLCBean> getPackContentsForCreatePackingNote(Transaction aTransaction, PackingNoteLine aPnl)throws SQLException;
	/**
	 * The update returns an int and the insert returns void. Both take the same RecallPNLCBean.
	 */
	public int updatePackContentsForCreatePackingNote(Transaction aTransaction, RecallPNLCBean aOld)throws SQLException;
	public void insertPackContentsForCreatePackingNote(Transaction aTransaction, RecallPNLCBean aOld)throws SQLException;
	public ArrayList<DTOPackingNote> getPrePackingNotesForLinenSmoothener(Transaction aTransaction, SelectionCriteria aSelectionCriteria)throws ServerArchipelException;
	public ArrayList<DTOLinenSmoothenerQuantities> getReduceQuantitiesForLinenSmoothener(Transaction aTransaction, ArrayList<Long> aPrePackingNotesOIDs, SelectionCriteria aSelectionCriteria)throws ServerArchipelException;
	/**
	 * aReduceFactor is an int, and the result is a single String rather than a list.
	 */
	public String getCustomerWithWrongReduceFactor(Transaction aTransaction, ArrayList<Long> aPrePackingNotesOIDs, int aReduceFactor)throws ServerArchipelException;
	public void updatePrePackingNotes(Transaction aTransaction, List<Long> aPackingNotesOIDs)throws ServerArchipelException;
	public String getNoteNumbers(Transaction aTransaction, ArrayList<Long> aBulkPackingNotesOIDs)throws ServerArchipelException;
	/**
	 * Takes a List<Long> and returns DTONumber entries, one of the few fully typed list pairs
	 * here.
	 */
	public List<DTONumber> getBulkPackingNotes(Transaction aTransaction,List<Long> aPrePackingNoteOIDs)throws ServerArchipelException;
	public List<Long> getChildNotesForBulkPackingNotes(	Transaction aTransaction,	List<Long> aBulkPackingNoteOIDs)throws ServerArchipelException;
	/**
	 * Takes the note and a bulk OID. The Null variant further down takes only the note.
	 */
	public void updatePakingNoteWithBulkPackingNote(Transaction aTransaction, PackingNote aDbPackingNote,long aBulkPackingNoteOID)throws SQLException;
	public PackingNote getBulkPackingNoteForChild(	Transaction aTransaction, long aPrePackingNoteOID)throws ServerArchipelException;
	public void updatePackingNoteSignatureForDelNotes(	Transaction aTransaction, long stopID, String noteNumbers)throws ServerArchipelException;
	public boolean hasDeliveryScansForPackingNote(Transaction aTransaction,	long aPackingNoteOID)throws ServerArchipelException;
	public void updatePakingNoteWithBulkPackingNoteNull(Transaction aTransaction, PackingNote aDbPn)throws SQLException;
	/**
	 * OIDPackingNote is an ordinary long, despite its capitalised name.
	 */
	public boolean isPrePackingNote(Transaction aTransaction, long OIDPackingNote) throws ServerArchipelException;
	/**
	 * Nine values follow the Transaction, ending in four booleans in a row. A swap among
	 * aShowCredits, aIsFirstEuroPrinting, aAggregateBulkNotDelivered and
	 * aAggregateTransportArticle still compiles.
	 */
	public ArrayList getNotInvoicedNotesAlsoFromOtherRC(Transaction aTrans, long aCustomerOID, ArrayList aAddressOIDs, long aActiveCompanyOID, long aASPlant, Date aFromDate, boolean aShowCredits, boolean aIsFirstEuroPrinting, boolean aAggregateBulkNotDelivered, boolean aAggregateTransportArticle) throws ServerArchipelException;
	public boolean canPrintPackingNote(Transaction aTransaction, long packingNoteID)throws ServerArchipelException;	
	public void batchUpdatePackingNotesForCustomerRouteDate(Transaction aTransaction, ArrayList<Stop> stops) throws ServerArchipelException ;
	public PackingNote existsPackingNoteForDistributionPoint(Transaction aTransaction, long aDistributionPointOID, long deliveryPointID, Date aSelectedDeliveryDay)throws ServerArchipelException ;	
	/**
	 * Same as the overload above, with includePrinted added. Both return a PackingNote.
	 */
	public PackingNote existsPackingNoteForDistributionPoint(Transaction aTransaction, long aDistributionPointOID, long deliveryPointID, Date aSelectedDeliveryDay, boolean includePrinted)throws ServerArchipelException ;
	public List<LAPackingNoteHeaderDTO> getLastPackingNotesForCustomer(Transaction aTransaction, long aCustomerOID)throws ServerArchipelException;
	public List<Date> getLastTwoDeliveryDaysForCustomer(Transaction aTransaction, long aCustomerOID, long aPlantOID)throws ServerArchipelException;
	/**
	 * Takes the two delivery dates as separate Date arguments, while
	 * getLastTwoDeliveryDaysForCustomer returns a List<Date>. A caller joining the two must unpack
	 * the list.
	 */
	public List<LAPackingNoteHeaderDTO> getPackingNotesForLastTwoDeliveryDaysForCustomer(Transaction aTransaction, Date aActualDeliveryDate, Date aOtherActualDeliveryDate, long aCustomerOID, long aPlantOID)throws ServerArchipelException;
	/**
	 * aPackingNotesOIDs is a raw list, while the result is a typed List<LAPackingNoteItemDTO>.
	 */
	public List<LAPackingNoteItemDTO> getPackingNotesItemsForCustomerAndDeliveryNotes(	Transaction aTransaction, long aCustomerOID, ArrayList aPackingNotesOIDs)throws ServerArchipelException;
}
