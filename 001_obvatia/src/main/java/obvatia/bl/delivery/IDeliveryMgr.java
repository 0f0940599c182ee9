/*
 * Declares the delivery operations that callers reach through the manager. Every method except
 * destroyWeighingTicketSRCDataContainer declares ServerArchipelException. Objects are mostly
 * identified by long IDs, and dates are passed as long values, many of them named with a leading
 * l. Most lists are raw ArrayLists, so their element types are agreed with the implementation and
 * not checked by the compiler. Long-running operations take a CallbackObject first, named pl,
 * progress or progressBar, for progress. Overloads mostly grow by parameters appended at the end,
 * and many neighbouring parameters share a type, so argument order is not checked by types.
 */
package obvatia.bl.delivery;

import obvatia.bl.IGenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.ServerArchipelException;
import java.util.ArrayList;
import obvatia.callback.CallbackObject;
import obvatia.util.SelectionCriteria;
import obvatia.dto.util.DTORemoteDataContainerInfo;
import java.sql.Timestamp;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.scan.BatchJobContent;
import java.util.HashMap;
import obvatia.bl.billing.RouteControlsArray;
import java.util.List;
import obvatia.bl.product.SortingColor;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.billing.DeliverySignature;
import obvatia.bl.garment.VStockRoomPerRoute;
import obvatia.bl.scan.BagTagScanInfo;
import obvatia.dto.DTONumber;
import obvatia.bl.applicationaccess.Workstation;

/**
 * Remote interface of DeliveryMgr: the methods the client screens and the other server parts call.
 */
public interface IDeliveryMgr extends IGenericManager {

    /**
     * Looks a status up by type and code as two strings, the same kind of pair the route planning
     * export uses in SQL to leave a status out.
     */
    Status getStatus(String type, String code) throws ServerArchipelException;

    /**
     * Three overloads each append one boolean; in the longest form both flags are plain booleans
     * side by side, so swapped arguments still compile.
     */
    PackingNote getPackingNote(long id) throws ServerArchipelException;

    PackingNote getPackingNote(long id, boolean fillInvoiceHeader) throws ServerArchipelException;

    PackingNote getPackingNote(long id, boolean fillInvoiceHeader, boolean loadMaxCutoffDate) throws ServerArchipelException;

    /**
     * Loads one note and drops another from the manager's cache in a single call; the result is
     * typed PersistentObject, so callers cast it.
     */
    PersistentObject getPNWithCacheAndRemovePrevPNFromCache(long idToBeLoaded, long idToBeRemovedFromCache, boolean fillInvoiceHeader, boolean loadMaxCutoffDate) throws ServerArchipelException;

    /**
     * The two add overloads differ in result: a long from the one-argument form, a
     * PersistentObject from the form with returnPO.
     */
    PersistentObject addPackingNote(PersistentObject obj, boolean returnPO) throws ServerArchipelException;

    long addPackingNote(PersistentObject obj) throws ServerArchipelException;

    PackingNote updateStopAndRouteControl(PackingNote pn, long customerID, long ldeliveryDate) throws ServerArchipelException;

    long updatePackingNote(PersistentObject obj, boolean updateRouteControl) throws ServerArchipelException;

    /**
     * Selection by ranges in one call: every bound comes as a min and max pair of the same type,
     * so exchanged bounds compile. The five flags are adjacent booleans, and the business unit ID
     * comes last.
     */
    void cancelPackingNotes(CallbackObject progress, int selectionOn, long ldeliveryDate, long lmaxDeliveryDate, String minDepotCode, String maxDepotCode, long minRouteNo, long maxRouteNo, long minCustomerNo, long maxCustomerNo, long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo, long minNoteNo, long maxNoteNo, String minPackDepCode, String maxPackDepCode, boolean bStandardPN, boolean bCleanReturnNotes, boolean bDeliveryNotesInPrg, boolean restoreDV, long businessunitID) throws ServerArchipelException;

    /**
     * The five flags are adjacent booleans placed around the date, so their order must match the
     * declaration.
     */
    void cleanUpDeliveryNotes(CallbackObject progress, boolean processed, boolean inProgress, boolean cancelled, long ldeliveryDate, boolean deleteBulk, boolean deleteBin) throws ServerArchipelException;

    /**
     * The two overloads find the planned date either from batch, department and customer or from
     * one unique item; both return it as a long.
     */
    long getPlannedDeliveryDate(long batchID, long departmentID, long customerID) throws ServerArchipelException;

    long getPlannedDeliveryDate(long uniqueItemID) throws ServerArchipelException;

    boolean hasPackingNoteLines(long idPackingNote) throws ServerArchipelException;

    long addPackingNoteLine(PersistentObject obj) throws ServerArchipelException;

    void updatePackingNoteLine(PackingNoteLine obj) throws ServerArchipelException;

    void deletePackingNoteLine(PersistentObject obj) throws ServerArchipelException;

    /**
     * The only Timestamp parameter sits among long IDs, just before the delivery date, which is a
     * long, so both kinds of time value are used in this one call.
     */
    ArrayList addDeliveryNoteLinesForCounting(long packingNoteID, long customerID, long distributionPointID, int sequenceNumber, long invoiceBusinessUnitID, boolean fromContract, Timestamp ts, long deliveryDate, int origin, long processBusinessUnitID, long internalProcBusinessUnitID, boolean checkInvoiceBU, boolean addRQA) throws ServerArchipelException;

    int hasPackingNoteLineUniqueItemsForDeliveryNote(long packingNoteLineID) throws ServerArchipelException;

    boolean existOtherPNNotCompleted(long packingNoteID, ArrayList PNforConsignmentFound) throws ServerArchipelException;

    long addDeliveryVariationsAndUnrelatedLoan(DeliveryVariations obj, long customer_id, boolean checkLoan) throws ServerArchipelException;

    /**
     * Four overloads, each appending one parameter: plpcToBeSkipped, then reasonCode, then addRQA;
     * the shorter forms keep callers without these arguments compiling.
     */
    ArrayList addZeroLines(CallbackObject progressBar, long distributionpoint_id, long ldate, String reference, boolean fixedAmount, long businessunit_id, long customer_id, boolean from_delivery_standard, boolean excludeTM3) throws ServerArchipelException;

    ArrayList addZeroLines(CallbackObject progressBar, long distributionpoint_id, long ldate, String reference, boolean fixedAmount, long businessunit_id, long customer_id, boolean from_delivery_standard, boolean excludeTM3, int plpcToBeSkipped) throws ServerArchipelException;

    ArrayList addZeroLines(CallbackObject progressBar, long distributionpoint_id, long ldate, String reference, boolean fixedAmount, long businessunit_id, long customer_id, boolean from_delivery_standard, boolean excludeTM3, int plpcToBeSkipped, ReasonCode reasonCode) throws ServerArchipelException;

    ArrayList addZeroLines(CallbackObject progressBar, long distributionpoint_id, long ldate, String reference, boolean fixedAmount, long businessunit_id, long customer_id, boolean from_delivery_standard, boolean excludeTM3, int plpcToBeSkipped, ReasonCode reasonCode, boolean addRQA) throws ServerArchipelException;

    /**
     * Grows like addZeroLines, with plpcToBeSkipped and then reasonCode appended; sequence, day
     * and multiplier are adjacent ints, so their order must be kept.
     */
    ArrayList copyDeliveryStandard(CallbackObject progress, long customerID, long distributionpoint_id, int sequence, int day, int multiplier, long ldate, String reference, boolean fixedAmount, long businessunit_id, boolean excludeTM3) throws ServerArchipelException;

    ArrayList copyDeliveryStandard(CallbackObject progress, long customerID, long distributionpoint_id, int sequence, int day, int multiplier, long ldate, String reference, boolean fixedAmount, long businessunit_id, boolean excludeTM3, int plpcToBeSkipped) throws ServerArchipelException;

    ArrayList copyDeliveryStandard(CallbackObject progress, long customerID, long distributionpoint_id, int sequence, int day, int multiplier, long ldate, String reference, boolean fixedAmount, long businessunit_id, boolean excludeTM3, int plpcToBeSkipped, ReasonCode reasonCode) throws ServerArchipelException;

    /**
     * The second form appends customerID; both return a typed list of DeliveryVariations, unlike
     * most raw ArrayList results here.
     */
    ArrayList<DeliveryVariations> addAverageOrders(CallbackObject progress, final long distributionPointID, final long destinationDate, ReasonCode reasonCode, String reference) throws ServerArchipelException;

    ArrayList<DeliveryVariations> addAverageOrders(CallbackObject progress, final long distributionPointID, final long destinationDate, ReasonCode reasonCode, String reference, long customerID) throws ServerArchipelException;

    /**
     * Same parameter list as processCustomerDeliveryNote, except that that method takes a
     * PackingNote where this one takes a PersistentObject.
     */
    void processDeliveryNote(PersistentObject pn, Plant plant, boolean correctionTicket, boolean onSiteInventory) throws ServerArchipelException;

    /**
     * The overloads do not simply extend each other. The first has its own list ending in
     * noOfColli, with nested HashMaps keyed by Long IDs. The others add fromBatchDeliveryNote,
     * showAllInOutscanSort, processBU and finalizePackingNotes, in that order.
     */
    ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject progress, long employeeID, ArrayList routeControls, ArrayList customers, ArrayList departments, ArrayList distributionPoints, long ldeliveryDate, long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc, String dialogCode, long processingBusinessUnitId, long internalBusinessUnitId, long internalPlantDepartmentId, HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed, int deliveryDateSelectionMode, boolean finalizePackingNotes, int plantDepartmentSelection, long deliveryScansReferenceDateL, HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId, int noOfColli) throws ServerArchipelException;

    ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject progress, long employeeID, ArrayList routeControls, ArrayList customers, ArrayList departments, ArrayList distributionPoints, long ldeliveryDate, long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc, boolean fromBatchDeliveryNote, String dialogCode) throws ServerArchipelException;

    ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject progress, long employeeID, ArrayList routeControls, ArrayList customers, ArrayList departments, ArrayList distributionPoints, long ldeliveryDate, long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc, boolean fromBatchDeliveryNote, boolean showAllInOutscanSort, String dialogCode, long processBU) throws ServerArchipelException;

    ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject progress, long employeeID, ArrayList routeControls, ArrayList customers, ArrayList departments, ArrayList distributionPoints, long ldeliveryDate, long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc, boolean fromBatchDeliveryNote, boolean showAllInOutscanSort, String dialogCode, long processBU, boolean finalizePackingNotes) throws ServerArchipelException;

    /**
     * The second form appends the internal and invoice business unit IDs; all eight parameters are
     * longs, so their order is not checked by type.
     */
    ArrayList addScansToDeliveryNote(long packingNoteID, long businessUnitID, long distributionPointID, long deliveryPointID, long routeControlID, long plantDepartmentID) throws ServerArchipelException;

    ArrayList addScansToDeliveryNote(long packingNoteID, long businessUnitID, long distributionPointID, long deliveryPointID, long routeControlID, long plantDepartmentID, long internalBusinessUnitId, long invoiceBU_ID) throws ServerArchipelException;

    /**
     * Overloads taking a list of distribution points return an ArrayList; those selecting by
     * ranges or by route controls return nothing.
     */
    ArrayList generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID, ArrayList distributionPoints, long ldeliveryDate, long lproductionDate, long lpackDeadlineDate) throws ServerArchipelException;

    ArrayList generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID, ArrayList distributionPoints, long ldeliveryDate, long lproductionDate, long lpackDeadlineDate, boolean isCalledFromDeliveryVarForm, int ssRestrictGeneratePN) throws ServerArchipelException;

    ArrayList generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID, ArrayList distributionPoints, long ldeliveryDate, long lproductionDate, long lpackDeadlineDate, boolean isCalledFromDeliveryVarForm, int ssRestrictGeneratePN, int generatePackingNotesForRouteInProgress) throws ServerArchipelException;

    /**
     * The forms with isCalledFromPDA place it right after isCalledFromDeliveryVarForm, so both
     * booleans must be passed in that order.
     */
    ArrayList generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID, ArrayList distributionPoints, long ldeliveryDate, long lproductionDate, long lpackDeadlineDate, boolean isCalledFromDeliveryVarForm, boolean isCalledFromPDA, int ssRestrictGeneratePN,int generatePackingNotesForRouteInProgress, String minPackingDepartmentCode, String maxPackingDepartmentCode, boolean generatePrePackingNotes) throws ServerArchipelException;

    ArrayList generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID, ArrayList distributionPoints, long ldeliveryDate, long lproductionDate, long lpackDeadlineDate, boolean isCalledFromDeliveryVarForm,boolean isCalledFromPDA, int ssRestrictGeneratePN) throws ServerArchipelException;

    /**
     * Dialog code, reference and the two remarks are four Strings with only an int between them,
     * so exchanged texts compile.
     */
    ArrayList generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID, ArrayList distributionPoints, long ldeliveryDate, long lproductionDate, long lpackDeadlineDate, boolean isCalledFromDeliveryVarForm, String dialogCode, int deliveriesType, String reference, String pnRemark, String dnRemark, boolean generatePrePackingNotes) throws ServerArchipelException;

    /**
     * Range form: route bounds are ints, customer, department and distribution point bounds longs,
     * depot and packing department bounds Strings; the production and pack deadline dates follow
     * as longs.
     */
    void generatePackingNotes(CallbackObject pl, int selectionType, int sortingType, long plantID, long businessUnitID, long ldeliveryDate, boolean skipDepartments, boolean stdDelOnly, String minDepotCode, String maxDepotCode, int minRouteNumber, int maxRouteNumber, long minCustomerNumber, long maxCustomerNumber, long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo, String minPackingDepartmentCode, String maxPackingDepartmentCode, long lproductionDate, long lpackDeadlineDate, boolean includeHolidayUsageFactor) throws ServerArchipelException;

    /**
     * Extends the range form with dialogCode, ssRestrictGeneratePN and generatePrePackingNotes at
     * the end.
     */
    void generatePackingNotes(CallbackObject pl, int selectionType, int sortingType, long plantID, long businessUnitID, long ldeliveryDate, boolean skipDepartments, boolean stdDelOnly, String minDepotCode, String maxDepotCode, int minRouteNumber, int maxRouteNumber, long minCustomerNumber, long maxCustomerNumber, long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo, String minPackingDepartmentCode, String maxPackingDepartmentCode, long lproductionDate, long lpackDeadlineDate, boolean includeHolidayUsageFactor, String dialogCode, int ssRestrictGeneratePN, boolean generatePrePackingNotes) throws ServerArchipelException;

    void generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID, long ldeliveryDate, ArrayList routeControls, String fromPackDepartment, String toPackDepartment, long lproductionDate, long lpackDeadlineDate, boolean skipDepartments, String dialogCode, int ssRestrictGeneratePN, boolean generatePrePackingNotes) throws ServerArchipelException;

    /**
     * The form with onDeliveryDateOnly returns the notes as an ArrayList, while the shorter one
     * returns nothing; department bounds are longs and delivery point bounds Strings.
     */
    void generateConsignmentNoteForCustomer(CallbackObject pl, long ldeliveryDate, long customerID, long minDepartmentNr, long maxDepartmentNr, String minDelPoint, String maxDelPoint, String externalOrderNumber) throws ServerArchipelException;

    ArrayList generateConsignmentNoteForCustomer(CallbackObject pl, long ldeliveryDate, long customerID, long minDepartmentNr, long maxDepartmentNr, String minDelPoint, String maxDelPoint, String externalOrderNumber, boolean onDeliveryDateOnly) throws ServerArchipelException;

    ArrayList generateConsignmentNoteForRoute(CallbackObject pl, long ldeliveryDate, long routeID, String externalOrderNumber) throws ServerArchipelException;

    /**
     * The second form of each lookup adds a business unit range given as two Strings.
     */
    ArrayList getConsignmentNotesForRouteAndDate(long ldeliveryDate, long routeID) throws ServerArchipelException;

    ArrayList getConsignmentNotesForRouteAndDate(long ldeliveryDate, long routeID, String minBU, String maxBU) throws ServerArchipelException;

    ArrayList getConsignmentNotesForCustomerAndDate(long ldeliveryDate, long customerID) throws ServerArchipelException;

    ArrayList getConsignmentNotesForCustomerAndDate(long ldeliveryDate, long customerID, String minBU, String maxBU) throws ServerArchipelException;

    long addWeighingTicket(WeighingTicket obj) throws ServerArchipelException;

    /**
     * Searches take SelectionCriteria plus lists of allowed statuses and origins; only the packing
     * note search returns a typed list.
     */
    ArrayList<PackingNote> getAllPackingNotesForSearchField(CallbackObject pl, SelectionCriteria sc, ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException;

    ArrayList getAllWeighingTicketsForSearchField(CallbackObject pl, SelectionCriteria sc, ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException;

    ArrayList getAllNotProcessedDeliveryScans(int tableType, SelectionCriteria conditions) throws ServerArchipelException;

    boolean isTransferTicket(long weighingTicketID) throws ServerArchipelException;

    DTORemoteDataContainerInfo getWeighingTicketSRCDataContainer(CallbackObject pl, SelectionCriteria sc, ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException;

    /**
     * The only method of this interface that declares no exception; with no arguments, it can act
     * only on state the manager keeps, such as what getWeighingTicketSRCDataContainer set up.
     */
    void destroyWeighingTicketSRCDataContainer();

    ArrayList getAllWeighingTicketsForTSSearchField(SelectionCriteria sc, ArrayList possibleStatuses) throws ServerArchipelException;

    /**
     * soil, clean, processed, inProgress and cancelled are five adjacent booleans before the
     * single date, so their order must match exactly.
     */
    void cleanUpWeighingTickets(CallbackObject progress, boolean soil, boolean clean, boolean processed, boolean inProgress, boolean cancelled, long ldate) throws ServerArchipelException;

    /**
     * Date, customer number and ticket number bounds are all long pairs; onlyZeroWeights is the
     * last argument.
     */
    void cancelWeighingTickets(CallbackObject progress, boolean soil, long lminDate, long lmaxDate, long minCustomerNr, long maxCustomerNr, long minTicketNr, long maxTicketNr, boolean onlyZeroWeights) throws ServerArchipelException;

    /**
     * Takes the same selection as cancelWeighingTickets without onlyZeroWeights, and returns a
     * list.
     */
    ArrayList reprintWeighingTickets(CallbackObject progress, boolean soil, long lminDate, long lmaxDate, long minCustomerNr, long maxCustomerNr, long minTicketNr, long maxTicketNr) throws ServerArchipelException;

    void processWeighingTicket(WeighingTicket wt) throws ServerArchipelException;

    ArrayList getAllWeighingTicketLines(long weighingTicketID) throws ServerArchipelException;

    /**
     * Returns the added line as a WeighingTicketLine instead of an ID.
     */
    WeighingTicketLine addWeighingTicketLineRetObj(WeighingTicketLine obj) throws ServerArchipelException;

    java.util.ArrayList getFutureAdjustments(long pnDistributionPointID, long pnProductID, long pnSizeDefinitionID, long pnFinishingMethodID, int pnPopulateShowOption) throws ServerArchipelException;

    ArrayList getAllActiveRoutesForTS(long plantID, long dayID, long customerID, long activeDate) throws ServerArchipelException;

    /**
     * Route stop lookups combine the customer with a date, a route, or a route and delivery point;
     * some overloads add an active date or an active flag.
     */
    RouteStop getRouteStopForCustomerForDate(long customerID, long pnDateStop, long deliveryPointID) throws ServerArchipelException;

    RouteStop getRouteStopForCustomerForRoute_WithSetOutgoingRoute(long pnUnitIDScannedParam, long customerID, long routeID) throws ServerArchipelException;

    RouteStop getRouteStopForCustomerForRoute(long customerID, long routeID) throws ServerArchipelException;

    RouteStop getRouteStopForCustomerForRoute(long customerID, long routeID, long longActiveDate) throws ServerArchipelException;

    void deleteRouteStop(long pnRouteStopID) throws ServerArchipelException;

    /**
     * The move date and end date follow the new route and stop number, all as plain numbers.
     */
    void moveRouteStop(CallbackObject callbackObject, long routeStopID, long newRouteID, int newStopNumber, long moveDate, long endDate) throws ServerArchipelException;

    java.util.ArrayList getAllRouteStops(long routeID) throws ServerArchipelException;

    java.util.ArrayList getAllRouteStops(long routeID, boolean excludeDeactivated) throws ServerArchipelException;

    /**
     * Takes the whole route stop list of one route in a single call.
     */
    void updateAllRouteStops(long routeID, java.util.ArrayList routeStops) throws ServerArchipelException;

    java.util.ArrayList getFirstRouteForGarmentsFromToday(long customerID, long deliveryPointID) throws ServerArchipelException;

    long addCorrectionPackingNote(PackingNote obj, boolean hasInternalCalcAndOverallUniqueID) throws ServerArchipelException;

    void cancelCorrectionTicket(PackingNote pn) throws ServerArchipelException;

    PersistentObject getMaxFreqDeliverySchemePerStopForDay(long customerID, int dayID, long routestop_id) throws ServerArchipelException;

    ArrayList geAllDeliverySchemesPerStop(long customerID, boolean active, boolean activeTodayAndFuture) throws ServerArchipelException;

    /**
     * Same selection as ExternalRouteOptimizingProcedures.doExport, but with the driving date as a
     * long and the plant ID passed in.
     */
    ArrayList getAllStopsForExternalRouteOptimization(long ldrivingDate, int minRouteNumber, int maxRouteNumber, boolean allRoutes, long plantID) throws ServerArchipelException;

    /**
     * Remote form of the data layer call that ExternalRouteOptimizingProcedures makes with a
     * transaction, null department bounds and false.
     */
    ArrayList getPackingNotesForRouteControls(ArrayList routes, String minPlantDep, String maxPlantDep, boolean fromGeneration) throws ServerArchipelException;

    /**
     * Six overloads take one RouteControl or a RouteControlsArray and add, in order,
     * onlySoilCounted, the stop and distribution point IDs, and checkOnPLPCEndDate.
     */
    ArrayList getAllDeliveriesAndPickUps(RouteControl routeControl) throws ServerArchipelException;

    ArrayList getAllDeliveriesAndPickUps(RouteControl routeControl, boolean onlySoilCounted) throws ServerArchipelException;

    ArrayList getAllDeliveriesAndPickUps(RouteControlsArray routeControls, boolean onlySoilCounted) throws ServerArchipelException;

    ArrayList getAllDeliveriesAndPickUps(RouteControl routeControl, boolean onlySoilCounted, long stop_id, long distributionPoint_id) throws ServerArchipelException;

    ArrayList getAllDeliveriesAndPickUps(RouteControlsArray routeControls, boolean onlySoilCounted, long stop_id, long distributionPoint_id) throws ServerArchipelException;

    ArrayList getAllDeliveriesAndPickUps(RouteControlsArray routeControls, boolean onlySoilCounted, long stop_id, long distributionPoint_id, boolean checkOnPLPCEndDate) throws ServerArchipelException;

    long getQtyToPick(long custID, long stopID, long productID, long sizeDefID, long finMethodID, long ldate) throws ServerArchipelException;

    /**
     * Update and process come in pairs for one RouteControl or a RouteControlsArray, with the full
     * deliveries and pick-ups list passed along.
     */
    void updateAllDeliveriesAndPickUps(RouteControl routeControl, ArrayList allDeliveriesAndPickUps) throws ServerArchipelException;

    void updateAllDeliveriesAndPickUps(RouteControlsArray routeControls, ArrayList allDeliveriesAndPickUps) throws ServerArchipelException;

    void processDeliveriesAndPickUps(RouteControl routeControl, ArrayList allDeliveriesAndPickUps) throws ServerArchipelException;

    void processDeliveriesAndPickUps(RouteControlsArray routeControls, ArrayList allDeliveriesAndPickUps) throws ServerArchipelException;

    /**
     * Single and list forms: one RouteControl, or a raw list of route controls for all routes.
     */
    void updateStraightEvenReturnRecords(RouteControl rc) throws ServerArchipelException;

    void updateStraightEvenReturnRecordsForAllRoutes(ArrayList routeControls) throws ServerArchipelException;

    /**
     * Checks one ordered quantity and returns an int; id comes last, after the quantity.
     */
    int checkQuantityOfDeliveryVariation(long customerID, long distributionPointID, long productID, long sizeID, long finishingID, long ldeliveryDate, int orderedQty, long id) throws ServerArchipelException;

    void cleanUpPickUpQuantities(CallbackObject progress, long lfromPickUpDate, long ltoPickUpDate, long minCustomerNo, long maxCustomerNo, long minDepartmentNo, long maxDepartmentNo, long minDistributionPointNo, long maxDistributionPointNo, String statusCode, int action) throws ServerArchipelException;

    /**
     * Returns an int, not a boolean, so callers compare against the values the implementation
     * returns.
     */
    int canDeleteRouteStop(long customerID, long routeStopID, long dayID) throws ServerArchipelException;

    /**
     * Each bundle tag print method has a second form that appends dialogCode.
     */
    void printBundleTags(CallbackObject callbackObject, ArrayList routeIDs, String minPlant, String maxPlant) throws ServerArchipelException;

    void printBundleTags(CallbackObject callbackObject, ArrayList routeIDs, String minPlant, String maxPlant, String dialogCode) throws ServerArchipelException;

    void printGarmentBundleTags(CallbackObject callbackObject, ArrayList routeIDs, String minPlant, String maxPlant) throws ServerArchipelException;

    void printGarmentBundleTags(CallbackObject callbackObject, ArrayList routeIDs, String minPlant, String maxPlant, String dialogCode) throws ServerArchipelException;

    /**
     * Returns typed ConsignmentNote lists; the second form appends dialogCode.
     */
    ArrayList<ConsignmentNote> processDeliveryNotes(CallbackObject pl, ArrayList packingNotes, Plant plant, boolean correctOnSiteInventory) throws ServerArchipelException;

    ArrayList<ConsignmentNote> processDeliveryNotes(CallbackObject pl, ArrayList packingNotes, Plant plant, boolean correctOnSiteInventory, String dialogCode) throws ServerArchipelException;

    boolean hasPackingnoteSoilCountProducts(long packingNoteID, long customerID, long ldeliveryDate) throws ServerArchipelException;

    boolean havePackingnotesSoilCountProducts(ArrayList packingnotes) throws ServerArchipelException;

    int getOnSiteInvQuantityPerPLPC(long plpcID, long ldate) throws ServerArchipelException;

    /**
     * List form of cancelling; the range form with the same name is declared earlier.
     */
    void cancelPackingNotes(CallbackObject pl, ArrayList packingNotes, boolean restoreDV) throws ServerArchipelException;

    void cancelPackingNotes(CallbackObject pl, ArrayList selectedPackingNotes, boolean restoreDV, String dialogCode) throws ServerArchipelException;

    ArrayList getAllOnSiteInventoryAdjustmentsPerDP(long ldate, long distribPointID) throws ServerArchipelException;

    void updateOnSiteInventories(ArrayList lines) throws ServerArchipelException;

    boolean existsOutstandingStraightEvenReturns(long routeStopID, long customerID) throws ServerArchipelException;

    /**
     * Two different selections share this name: route stop with customer, or business unit, dip,
     * product, size, finishing method and delivery scheme, all longs.
     */
    boolean existsOutstandingStraightEvenReturns(long businessUnitID, long dipID, long productID,long sizeID, long finMethID, long deliverySchemeID) throws ServerArchipelException;

    boolean existsStraightEvenReturnsForRouteControl(long routeControlID) throws ServerArchipelException;

    boolean existsMovedStopsForRouteControl(long routeControlID) throws ServerArchipelException;

    ArrayList<PackingNote> getNotAssignedDelNotes(RouteControl routeControl) throws ServerArchipelException;

    void assignPackingNotesToRC(RouteControl routeControl, ArrayList packingNotes) throws ServerArchipelException;

    ArrayList getWeightsForReport(long minCust, long maxCust, long minDep, long maxDep, String minWCat, String maxWCat, long lminDate, long lmaxDate, boolean showDepartments) throws ServerArchipelException;

    String getRouteListInstructions(long routeStopID) throws ServerArchipelException;

    boolean existsBulkPackingNotes(long customerID, long departmentID) throws ServerArchipelException;

    ArrayList getBulkPackingNotesForCustomer(long customerID) throws ServerArchipelException;

    /**
     * Same parameters as checkOnSiteInvLimitCircInventory; qty is the only int between the long
     * IDs and the date.
     */
    void checkOnSiteInvLimit(long customerID, long productID, long sizeID, long finishingMethodID, int qty, long ldate) throws ServerArchipelException;

    ArrayList getAllPackingNotesForCombo(SelectionCriteria sc) throws ServerArchipelException;

    PersistentObject addBinDeliveryNote(long bulkNoteID) throws ServerArchipelException;

    void cancelBinPackingNote(long packingnoteID) throws ServerArchipelException;

    long addContainer(Container obj) throws ServerArchipelException;

    void updateContainer(Container container) throws ServerArchipelException;

    /**
     * Single and list forms of bulk processing return one ConsignmentNote or a List of them;
     * consignmentNote is a flag in both.
     */
    ConsignmentNote processBulkPackingNote(long packingnoteID, boolean consignmentNote) throws ServerArchipelException;

    List<ConsignmentNote> processBulkPackingNotes(List<Long> packingNoteIDs, boolean consignmentNote) throws ServerArchipelException;

    Container getContainer(String idCode) throws ServerArchipelException;

    long getContainerID(SelectionCriteria sc) throws ServerArchipelException;

    long addPackingNoteContainer(PackingNoteContainer obj) throws ServerArchipelException;

    void updatePackingNoteContainer(PackingNoteContainer obj) throws ServerArchipelException;

    PersistentObject getPackingNoteContainer(long id) throws ServerArchipelException;

    void deletePackingNoteContainer(long id) throws ServerArchipelException;

    ArrayList getAllPackingNoteContainerForPN(long id) throws ServerArchipelException;

    int getNumberOfContainersPerDeliveryNote(long packingnoteID) throws ServerArchipelException;

    /**
     * Returns a double; size is a boolean flag here, not a size ID as in the product lookups.
     */
    double getTheoreticalWeightOfPackingNote(long packingnoteID, boolean size) throws ServerArchipelException;

    void storeAllPackingNotesLines(long packingNoteID, ArrayList lines) throws ServerArchipelException;

    boolean hasShortagesForReport(long bulkPackingnoteID) throws ServerArchipelException;

    ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(long customerID, long ldate, int typeOfMerchandise, long deliveryPointID) throws ServerArchipelException;

    void checkOnSiteInvLimitCircInventory(long customerID, long productID, long sizeID, long finishingMethodID, int qty, long ldate) throws ServerArchipelException;

    boolean isSortBatchSorted(long routeStopID, long sortBatchDefinitionID) throws ServerArchipelException;

    void printASCIIContainerStickers(CallbackObject pl, long packingNoteID, int noOfCopies) throws ServerArchipelException;

    /**
     * The sticker list comes for one note ID or for a raw list of note IDs, each with the number
     * of colli.
     */
    void printASCIIContainerStickerLST(long packingNoteID, int noOfColli) throws ServerArchipelException;

    void printASCIIContainerStickerLST(ArrayList packingNoteIDs, int noOfColli) throws ServerArchipelException;

    void printASCIIDeliveryNote(CallbackObject pl, ArrayList ids, int noOfCopies, boolean passNumbers) throws ServerArchipelException;

    /**
     * Ten longs in a row, IDs and the delivery date alike, so each must be passed in declared
     * order.
     */
    boolean areDeliveryScansAvailable(long packingNoteID, long businessUnitID, long customerID, long distributionPointID, long deliveryPointID, long routeControlID, long stopID, long plantDepartmentID, long deliveryDate, long invoiceBU_ID) throws ServerArchipelException;

    ArrayList getAllDeliveryVariationsAndCleanCounts(long distributionPointID, long deliveryDateL, long processingBusinessUnitId, long internalBusinessUnitId, long processingPlantDepartmentId, long internalPlantDepartmentId) throws ServerArchipelException;

    ArrayList getAllRecordsForCleanCountTable(long distributionPointID, long deliveryDateLong, long processingBusinessUnitId, long internalBusinessUnitId, long processingPlantDepartmentId, long internalPlantDepartmentId) throws ServerArchipelException;

    /**
     * Returns a SortingColor; the second form appends manualDeliveryDate.
     */
    SortingColor updateCleanCountDeliveries(long deliveryDate, ArrayList cleanCounts) throws ServerArchipelException;

    SortingColor updateCleanCountDeliveries(long deliveryDate, ArrayList cleanCounts, boolean manualDeliveryDate) throws ServerArchipelException;

    Route getRouteByCustomerAndDeliveryDate(long customerID, long deliveryDate) throws ServerArchipelException;

    ArrayList getAllRouteStopsForCustomerForDay(long customerID, long dayID, long plantID, long deliveryPointID, long drivingDate) throws ServerArchipelException;

    ArrayList getContainersDifferenceForDeliveryNote(long customerID, ArrayList excludeContainers) throws ServerArchipelException;

    ArrayList generateDeliveryNotesFromWorkOrder(CallbackObject progress, long employeeID, long ldeliveryDate, long plantDepartmentID, WorkOrder workOrder) throws ServerArchipelException;

    boolean existsDeliveryScans(long workOrderID) throws ServerArchipelException;

    boolean existsDeliveryScansForProdSizeFmPN(long productID, long sizeDefID, long finMethID, long pnID) throws ServerArchipelException;

    boolean packingNoteContainsWiperBox(long packingNoteID) throws ServerArchipelException;

    ArrayList getPackingNotesForWiperSticker(ArrayList packingNoteIDs) throws ServerArchipelException;

    long getBusinessUnitIDForRouteCustomerAndDrivingDate(long routeID, long customerID, long drivingDate) throws ServerArchipelException;

    void relinkOutStandingDelScansForAllRoutes(ArrayList routeControls) throws ServerArchipelException;

    boolean hasLinesWithPutup(long packingNotesID) throws ServerArchipelException;

    void automaticReplacementUnitex(ArrayList rcList) throws ServerArchipelException;

    boolean packingNoteHasDeliverableLine(long packingNoteID) throws ServerArchipelException;

    boolean hasAnyLinesNotBulk(long packingNotesID) throws ServerArchipelException;

    void linkOrdersToRouteStatusControl(CallbackObject pl, ArrayList routeStatusControlIDs, String dialogCode) throws ServerArchipelException;

    ArrayList addToDeliveryNote(final PackingNote pn, final ArrayList delVarID) throws ServerArchipelException;

    boolean existsAnotherFinMethodForInvWashBasedOnSoil(long custID, long prodID, long sizeID, long finMethID, long startDatel, long endDatel, long plpcID) throws ServerArchipelException;

    DeliverySignature getMostRecentDelivSignature(long deliveryPointID, long customerID) throws ServerArchipelException;

    RouteStop getRouteStopForCustRouteDelPoint(long customerID, long routeID, long delpID) throws ServerArchipelException;

    RouteStop getRouteStopForCustRouteDelPoint(long customerID, long routeID, long delpID, boolean active) throws ServerArchipelException;

    ArrayList getStopNumberAndRouteForDelDateCustDelPoint(long deliveryDate, long customerID, long delpID) throws ServerArchipelException;

    ArrayList getStopNumberAndRouteForDelDateCustDelPoint(long deliveryDate, long customerID, long delpID, boolean active) throws ServerArchipelException;

    void exportPDS(CallbackObject pl, ArrayList routeControlList) throws ServerArchipelException;

    int getNoOfTransportArticlesForPrintingStickers(long distributionPointID) throws ServerArchipelException;

    ArrayList getPackingNotesForPrintingPackers(ArrayList packingNotes) throws ServerArchipelException;

    ArrayList getAllRouteControlsForSpecialOrders(SelectionCriteria sc, long cust_id, long route_id) throws ServerArchipelException;

    long getNextDelDateForPrintingStickers(long drivingDay) throws ServerArchipelException;

    VStockRoomPerRoute getRouteFromVStockRoomPerRoute(long routeID, long deliveryDate) throws ServerArchipelException;

    ArrayList getDeliveryNotesPerRouteControl(long routeControlID, boolean sortAsc) throws ServerArchipelException;

    void updateRouteControlDeliveryNotesPrinted(long routeControlID, boolean delNotesPrinted) throws ServerArchipelException;

    int getStandardDeliveryProductAmountSum(long customer_id, long department_id, long route_id, long product_id, long date) throws ServerArchipelException;

    int getAllCleanCountSumForMakeDeliveryNote(long date, long department_id) throws ServerArchipelException;

    boolean existsCleanCountAndDeliveryNoteForDeliveryVar(long date, long distribution_id) throws ServerArchipelException;

    ArrayList getDetailsAllPackingAndDeliveryNotes(SelectionCriteria sc) throws ServerArchipelException;

    void endStandardDeliveries(RouteStop rs) throws ServerArchipelException;

    ArrayList getImportedRouteControls(SelectionCriteria sc) throws ServerArchipelException;

    RouteControl loadRouteControlMinInfo(long routecontrol_id) throws ServerArchipelException;

    RouteControl getImportedRouteControlInfo(long routecontrol_id) throws ServerArchipelException;

    void cancelRouteAssistantTransactions(ArrayList ratIDs) throws ServerArchipelException;

    void updateRouteAssistantTransaction(long routeAssistantTrans_id, PersistentObject obj) throws ServerArchipelException;

    void changeStatusOfRouteAssistantTransaction(long routeAssistantTrans_id, int newRatStatus) throws ServerArchipelException;

    int getQuantity(long packingNoteLineID) throws ServerArchipelException;

    ArrayList getDeliverySchemesThroughPLPDP(long distribPointID, long prodID, long sizeID, long fmID) throws ServerArchipelException;

    boolean existsSortBatchDefinitions() throws ServerArchipelException;

    int getDelayedEvenExchangeFromPLCP(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

    boolean isWashPriceType(long plpcID, int priceType, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException;

    /**
     * The two export forms differ in result: a String for one note, nothing for a list exported
     * with progress.
     */
    String exportDeliveryNotesToCSV(long noteID) throws ServerArchipelException;

    void exportDeliveryNotesToCSV(CallbackObject co, ArrayList notes) throws ServerArchipelException;

    void exportLCTTransactions(long packingNoteID) throws ServerArchipelException;

    boolean existsActiveSDLForDepartmentDistributionPoint(long departmentID, long distributionPointID) throws ServerArchipelException;

    PackingNoteLine loadAdditionalInfoPackingNoteLine(long pnlID) throws ServerArchipelException;

    ArrayList getStopsSatusBring(ArrayList routeList) throws ServerArchipelException;

    /**
     * Takes the future date as a long and returns the needed date as a long; addNrDays is an int
     * at the end.
     */
    long getNeededDateForWOrkOrderGeneration(long lfutureDate, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long wearerID, long stockRoomID, int addNrDays) throws ServerArchipelException;

    void sendDeliveryNotesByMail(CallbackObject pl, ArrayList deliveryNotes) throws ServerArchipelException;

    PersistentObject updateInvoiceBUForPackingNote(long id, long invBuID) throws ServerArchipelException;

    double getPriceForDeliveryVariation(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException;

    ArrayList getPrices(long plpcID, long productID, long sizeID, long finishingMethodID, long date) throws ServerArchipelException;

    /**
     * Argument and result are typed with generics, unlike most lists here.
     */
    ArrayList<String> existsWeighingCategoryForPackingNoteLines(ArrayList<Long> packingNotes) throws ServerArchipelException;

    /**
     * The second form inserts distributionPointId between customer and product.
     */
    boolean existsTemporaryDeliveryStop(long dateL, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

    boolean existsTemporaryDeliveryStop(long dateL, long customerID, long distributionPointId, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

    long getOldestCutoffDate(long packingNoteID) throws ServerArchipelException;

    DeliveryHistory findLastDelivery(long customerID, long departmentID, long dipID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

    void setPackingNotesForRouteToSigned(long routeControlID, boolean signed) throws ServerArchipelException;

    ArrayList getRouteControlForSelectedDeliveryDate(long deliveryDate, ArrayList customers) throws ServerArchipelException;

    Stop getStopForCustomerForRoute(long customerID, long routeID, long drivingDate) throws ServerArchipelException;

    ArrayList getCollectionForSalesOrders(SelectionCriteria sc) throws ServerArchipelException;

    ArrayList getAllShipmentTypes(SelectionCriteria sc) throws ServerArchipelException;

    ArrayList getAllDeliveryTerms(SelectionCriteria sc) throws ServerArchipelException;

    /**
     * stopNr is an int at the end, after three long IDs.
     */
    DeliverySchemesPerStop getDeliverySchemeRouteStopForCustomerRouteStopNr(long customerID, long routeID, long dayId, int stopNr) throws ServerArchipelException;

    long getLastVisitedOnDate(long routeStopID) throws ServerArchipelException;

    PersistentObject getBagTag(String primaryId) throws ServerArchipelException;

    int moveBagTags(long fromCustomerId, long toDistributionPointId) throws ServerArchipelException;

    ArrayList getAllForBagTagStatusControl(SelectionCriteria sc) throws ServerArchipelException;

    PersistentObject getBagTagDetail(long bagTagId) throws ServerArchipelException;

    ArrayList getCollectionForPrint(SelectionCriteria sc) throws ServerArchipelException;

    int getBundleSize(long customerID, long productID, long sizeID, long finMethID) throws ServerArchipelException;

    boolean existsDeliveryDay(long customerID, long dayID, boolean other) throws ServerArchipelException;

    ArrayList getBagTagsForRouteControls(ArrayList routes,String minPlantDep,String maxPlantDep) throws ServerArchipelException;

    ArrayList getBagTagsForPackingNotes(ArrayList packingNoteIDs, boolean fromGeneration) throws ServerArchipelException;

    /**
     * Returns a DTOBagTag, while the other bag tag lookups return PersistentObject or ArrayList.
     */
    DTOBagTag getLastBagTagForPrint(SelectionCriteria sc) throws ServerArchipelException;

    /**
     * Both verify methods return int codes; the ticket form adds a flag for delivery note
     * corrections.
     */
    int verifyCorrectedTicket(long correctionTicketId, long correctedTicketId, boolean isCorrectionForDeliveryNote) throws ServerArchipelException;

    int verifyCorrectedNote(long correctionNoteId, long correctedNoteId) throws ServerArchipelException;

    ArrayList<Long> getAllStatusesNotIncluded(SelectionCriteria sc) throws ServerArchipelException;

    ArrayList getAllDeliveryVariationssLoadOpt(SelectionCriteria sc, boolean bIntcalculateAvgQty, boolean filterPNnull,boolean filterProcessed) throws ServerArchipelException;

    Timestamp getOrderDeadLine(long plantID, long ldeliveryDate) throws ServerArchipelException;

    RouteStop getRouteForCustomerAndDistributionPoint(long lDeliveryDate,long customerID, long deliveryPointID) throws ServerArchipelException;

    /**
     * The exists check and the update take the same five longs in the same order, so a check can
     * be followed by the matching update.
     */
    boolean existsDeliveryStandardLinesStartDate(long customerID, long routeStopID, long drivingDayID, long newActiveDate ,long prevDateActive) throws ServerArchipelException;

    void updateAllDeliveryStandardLinesStartDate(long customerID, long routeStopID, long drivingDayID, long newActiveDate,long prevDateActive) throws ServerArchipelException;

    ArrayList<RouteControl> getRouteControlForBagTransferStatusControl(SelectionCriteria conditions) throws ServerArchipelException;

    /**
     * The second form adds the days before and after as ints.
     */
    ArrayList<RouteControl> getRouteControlForBagTransferStatusControl(SelectionCriteria conditions, int daysBefore, int daysAfter) throws ServerArchipelException;

    ArrayList confirmBagTagTransfer(BagTagScanInfo bagTagInfo) throws ServerArchipelException;

    void approveScrutiny(DistributionPoint dp, long deliveryDate, boolean onlyWithReference, String reference) throws ServerArchipelException;

    /**
     * sampleItem is a boxed Boolean, so null can be passed, unlike the primitive flags elsewhere;
     * typeOfActionDTO is a DTONumber object, and the result is a long.
     */
    long checkCirculatingInvLimit(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, int qty, long lAdjustmentDate, long lDeliveryDate, boolean isRQA, DTONumber typeOfActionDTO, int typeOfFieldChecked, Boolean sampleItem) throws ServerArchipelException;

    /**
     * Stops come as a long array, not an ArrayList as elsewhere.
     */
    long processScrutiny(long[] stopIds, long plantId, long plantProcessId, long dialogId, boolean fromProcess) throws ServerArchipelException;

    void addDeliveryVariationsToExistingPackingNote(CallbackObject pl, ArrayList dvList, long customerNumber, long workstationID) throws ServerArchipelException;

    boolean existsDeliveryDayForMovedInRoute(long customerID, long ldeliveryDate, boolean other) throws ServerArchipelException;

    void updateDeliveryVariationsForLoadOptimizer(int amountToAdd, long deliveryDateL, long deliverySchemeID, long deliveryVariationsID) throws ServerArchipelException;

    boolean checkBUForUserGroup(long processBU, long internalBU) throws ServerArchipelException;

    Route getRouteByRouteStop(long routeStopID) throws ServerArchipelException;

    ArrayList<PackingNoteBoxQuantity> loadAllDeliveryBoxesForDeliveryNote(long packingNoteID, int boxNumber, SelectionCriteria conditions) throws ServerArchipelException;

    int getNextBoxLabelNumber(long packingNoteID) throws ServerArchipelException;

    void createPackingNoteContainersBasedOnBagLabelID(int coli, long packingNoteID, long idPackingNoteContainer) throws ServerArchipelException;

    int getNrOfBaglabelsColiForPackingNote(long packingNoteID) throws ServerArchipelException;

    int getRentAmountPerPLPDip(long dipID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

    int getRentAmountForProduct(long dipID, long productID, long sizeDefinitionID, long finishingMethodID, long deliveryDate) throws ServerArchipelException;

    void updateDS_Outscannodelivery(long buID, long dsID, Timestamp scanTimestamp, int value) throws ServerArchipelException;

    PackingNoteLine getPackingNoteLine(long pnlID, SelectionCriteria sc) throws ServerArchipelException;

    /**
     * Both parameters are objects: a DTONumber for the line and a boxed Long that can be null.
     */
    void undoOutscan(DTONumber packingNoteLine, Long uniqueItemID) throws ServerArchipelException;

    ReasonCode getReasonCodeForCancelORPacksForDN(boolean loadInfo) throws ServerArchipelException;

    /**
     * routeNumber is an int, as in the range selections, while IDs and the driving date are longs.
     */
    long getRouteIDByDateAndPlant(int routeNumber, long drivingDate, long plantID) throws ServerArchipelException;

    Workstation updateInProcessAtWorkstation(long pnID, long workstationID, boolean inProcess) throws ServerArchipelException;

    boolean isNegativeDeliveryVariationLinkedToPN(long pnID) throws ServerArchipelException;

    ArrayList<PackingNote> getAllLinkedNotes(long packingNoteId) throws ServerArchipelException;

    void processCustomerDeliveryNote(PackingNote pn, Plant plant, boolean correctionTicket, boolean onSiteInventory) throws ServerArchipelException;

    ArrayList getAllPackingNoteContainers(long packingNoteId) throws ServerArchipelException;

    ArrayList getAllContainersPerStopForGrid(long distributionPointID) throws ServerArchipelException;

    PackingNote getPackingNoteFromDeliveryVariations(long distributionpoint_id, long product_id, long sizedefinition_id,long finishingmethod_id, long deliverydate, String processed) throws ServerArchipelException;

    /**
     * The multi-read methods take and return typed Lists of PackingNote, not raw ArrayLists.
     */
    PackingNote createBulkPakingNoteForOutscanMultiRead(List<PackingNote> packingNotes) throws ServerArchipelException;

    void processPackingNotesLinkedToBulkDeliveryNote(PackingNote bulkPackingNote, boolean copyContainer) throws ServerArchipelException;

    void refreshLinesOnBulkPackingNote(PackingNote bulkPackingNote, List<PackingNote> packingNotes) throws ServerArchipelException;

    void processSinglePackingNoteFromMultiReadOutscan(PackingNote packingNote) throws ServerArchipelException;

    int getPackingSequenceForDeliveryVariations(long productID) throws ServerArchipelException;

    List<PackingNoteLine> findPackingNoteLinesFromMultiplePackingNotes(List<PackingNote> packingNotes) throws ServerArchipelException;

    void updateContainersForMultiReadPackingNotes(long container, PackingNote bulkPackingNote, List<PackingNote> packingNotes) throws ServerArchipelException;

    void updateStatusInProgressForPackingNotesMultiReadShipment(List<PackingNote> packingNotes) throws ServerArchipelException;

    /**
     * Lookups per route control return typed Lists.
     */
    List<Customer> findAllCustomersForRouteControl(RouteControl routeControl) throws ServerArchipelException;

    List<PickedUpContainers> findPickedUpContainersForCustomer(RouteControl routeControl, Customer customer) throws ServerArchipelException;

    List<PickedUpContainers> findPickedUpContainersForRouteControl(RouteControl routeControl) throws ServerArchipelException;

    Stop getFirstStopForCustomerInRouteControl(RouteControl routeControl, Customer customer) throws ServerArchipelException;

    boolean canPrintPackingNote(long packingNoteID) throws ServerArchipelException;

    List<DistributionPoint> getCollectionForDistributionPointSearchField(SelectionCriteria sc) throws ServerArchipelException;

    List<PackingNote> generateDeliveryNoteForCleanroomBatch(CallbackObject progress, long cleanroomBatchID, long cleanroomBatchNumber) throws ServerArchipelException;

    void createDeliveryVariationFromCPL(PersistentObject deliveryVariation) throws ServerArchipelException;

    int getPLPCChargeWashOnlyForCog(long chargeDate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

    boolean doPackingNotesHaveDeliveryVariations(List<Long> packingNoteIDs) throws ServerArchipelException;

    PackingNote getPackingNoteByNumber(long noteNumber) throws ServerArchipelException;

    /**
     * Five overloads: isActive comes as a String, and the longer forms add the plant and then
     * either an owner flag ID or a sortByDriverProgram boolean.
     */
    java.util.ArrayList getAllRoutesForDay(long dayID) throws ServerArchipelException;

    java.util.ArrayList getAllRoutesForDay(long dayID, String isActive) throws ServerArchipelException;

    java.util.ArrayList getAllRoutesForDay(long dayID, long pnPlantID, String psIsActive) throws ServerArchipelException;

    java.util.ArrayList getAllRoutesForDay(long dayID, long pnPlantID, String psIsActive, long notByOwnerFlagID) throws ServerArchipelException;

    java.util.ArrayList getAllRoutesForDay(long dayID, long pnPlantID, String psIsActive, boolean sortByDriverProgram) throws ServerArchipelException;

    java.util.ArrayList getAllRoutesForDayAndSystemUser(long dayID, long sysUserId, String psIsActive) throws ServerArchipelException;

    /**
     * isOrderByDayNo sits between the delivery point ID and the driving date.
     */
    java.util.ArrayList getAllRoutesForCustomerForDay(long customerID, long dayID, long plantID, long deliveryPointID, boolean isOrderByDayNo, long pnDrivingDate) throws ServerArchipelException;

    java.util.ArrayList getAllRoutesFromRouteControls(SelectionCriteria sc) throws ServerArchipelException;
}
