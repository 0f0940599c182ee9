/*
 * Declares the persistence-delegate contract for RouteControl objects: a long list of queries and
 * updates for implementations to supply. Each method except one overload of
 * getCollectionPerformance takes a Transaction first, so its reads and writes run inside a unit of
 * work the caller manages. Each method may throw ServerArchipelException. Many results are raw
 * ArrayList values whose element type the compiler does not check, so callers cast the elements
 * themselves.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.VStockRoomPerRoute;
import obvatia.bl.scan.CGPSortBox;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTORouteControlPackingStatus;
import obvatia.dto.billing.DTORouteInfoCGP;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * The public and abstract modifiers here and on the methods are implied for any interface, so
 * removing them changes nothing. The type argument binds IPersistenceDelegate to RouteControl,
 * which is why loadDetails below takes a RouteControl.
 */
public abstract interface IPDRouteControl extends IPersistenceDelegate<RouteControl>
{
	/**
	 * Returns a primitive boolean, so the result can never be null; any failure surfaces only as
	 * ServerArchipelException.
	 */
	public abstract boolean canInvoiceForBU(Transaction tr, long routeID, long buID) throws ServerArchipelException;

	/**
	 * This is the first of three overloads that differ only by the trailing approved and
	 * loadCustomer booleans. All three return the general PersistentObject type rather than
	 * RouteControl, so a caller that needs RouteControl members has to cast.
	 */
	public abstract PersistentObject getRouteControlForRouteAndDate(Transaction transaction, long routeID, Date date) throws ServerArchipelException;

	public abstract PersistentObject getRouteControlForRouteAndDate(Transaction transaction, long routeID, Date date, boolean approved) throws ServerArchipelException;

	public abstract PersistentObject getRouteControlForRouteAndDate(Transaction transaction, long routeID, Date date, boolean approved,
			boolean loadCustomer) throws ServerArchipelException;

	public abstract void lockRouteControl(Transaction transaction, long routeControlID) throws ServerArchipelException;

	/**
	 * The two trailing booleans are positional and of the same type, so swapping firstFlag and
	 * secondFlag at a call site still compiles. updateMarkTransfer takes the same pair.
	 */
	public abstract boolean hasRouteControlPackingNotes(Transaction transaction, long deliveryNoteID, long routeControlID, boolean firstFlag, boolean secondFlag)
			throws ServerArchipelException;

	/**
	 * As an override of the IPersistenceDelegate method, this line stops compiling if the parent
	 * signature changes. Its RouteControl parameter is the parent's type parameter made concrete.
	 */
	@Override
	public abstract void loadDetails(Transaction transaction, RouteControl routeControl) throws ServerArchipelException;

	/**
	 * stopRouteCode is a long here, while the getRouteControlforPDA overloads take their route
	 * code as a String.
	 */
	public abstract ArrayList getCollectionForDriverDeparture(Transaction transaction, long stopRouteCode, boolean flag) throws ServerArchipelException;

	public abstract void updateRouteControlAfterCancelInvoice(Transaction transaction, long routeControlID) throws ServerArchipelException;

	public abstract void updateStatusOfRouteControlAfterProcessingNote(Transaction transaction, PackingNote packingNote) throws ServerArchipelException;

	/**
	 * Returns void. The overload further down with the same name takes a whole RouteControl
	 * instead of an ID and an int status, and returns a DTORouteControlPackingStatus.
	 */
	public abstract void updateRouteControlPackingStatus(Transaction transaction, long routeControlID, int packingStatus) throws ServerArchipelException;

	/**
	 * Differs from getOutstandingNotInvoicedRecords below by the extra customerID parameter; both
	 * take the current route control ID as well as the route ID.
	 */
	public abstract ArrayList getOutstandingRecords(Transaction transaction, long routeID, long customerID, long currentRouteControlID) throws ServerArchipelException;

	public abstract ArrayList getOutstandingNotInvoicedRecords(Transaction transaction, long routeID, long currentRouteControlID) throws ServerArchipelException;

	public abstract ArrayList getAvailableRouteControl(Transaction transaction, SelectionCriteria criteria) throws ServerArchipelException;

	public abstract boolean isRouteControlNotImportedFromPocketPC(Transaction transaction, long routeControlID) throws ServerArchipelException;

	public abstract void updateRouteControlSettlementStatusInProgress(Transaction transaction, long routeControlID) throws ServerArchipelException;

	/**
	 * Three overloads share this name. This one keys on a numeric routeID and busUnitID and
	 * returns a raw list, while the two later ones key on String routeCode and deviceID and return
	 * a single RouteControl.
	 */
	public abstract ArrayList getRouteControlforPDA(Transaction transaction, long routeID, long busUnitID) throws ServerArchipelException;

	public abstract void updateMarkTransfer(Transaction transaction, long routeControlID, int markValue, boolean firstFlag, boolean secondFlag)
			throws ServerArchipelException;

	public abstract ArrayList getNotCompletePackingRouteControls(Transaction transaction, long businessUnitID) throws ServerArchipelException;

	/**
	 * java.sql.Date spelled out in full is the same type as the imported Date used by the other
	 * date parameters in this interface.
	 */
	public abstract RouteControl getRCForOptimizingStatus(Transaction transaction, long routeID, java.sql.Date date) throws ServerArchipelException;

	public abstract void updateExportDate(Transaction transaction, long routeControlID) throws ServerArchipelException;

	public abstract RouteControl getRouteControlforPDA(Transaction transaction, String routeCode, String deviceID) throws ServerArchipelException;

	public abstract RouteControl getRouteControlforPDA(Transaction transaction, String routeCode, String deviceID, long busUnitID) throws ServerArchipelException;

	/**
	 * Both the argument and the result are raw ArrayList, so the compiler checks neither the
	 * elements passed in nor the elements returned.
	 */
	public abstract ArrayList getCollectionFromVStockRoomPerRoute(Transaction transaction, ArrayList routeControls) throws ServerArchipelException;

	public abstract void updateRouteControlSortingStatus(Transaction transaction, ArrayList routeControlIDs, int sortingStatus) throws ServerArchipelException;

	public abstract RouteControl getRouteForMoveInvoice(Transaction transaction, long routeID, Date date, long busUnitID) throws ServerArchipelException;

	/**
	 * Returns a primitive long, so no null result is possible.
	 */
	public abstract long getBusinessUnitIDForRouteControl(Transaction transaction, long routeID, long customerID, Date date) throws ServerArchipelException;

	public abstract ArrayList getCollectionForSettleWebCatalogRoutes(Transaction transaction, SelectionCriteria criteria)
			throws ServerArchipelException;

	/**
	 * A second overload further down replaces customerID and orderNumber with two long date-range
	 * indexes and two sort booleans. Because their parameter counts differ, the compiler never
	 * confuses the two.
	 */
	public abstract ArrayList getAllRouteControlsForSpecialOrders(Transaction transaction, SelectionCriteria criteria, long customerID, long orderNumber)
			throws ServerArchipelException;

	public abstract VStockRoomPerRoute getRouteFromVStockRoomPerRoute(Transaction transaction, long routeID, Date date) throws ServerArchipelException;;

	/**
	 * This is the only method here without a Transaction parameter, so it cannot be handed the
	 * caller's Transaction. Its customerID and show flags are int, unlike the long IDs and boolean
	 * flags used elsewhere.
	 */
	public abstract ArrayList getCollectionPerformance(SelectionCriteria criteria, String route, int findForever, int customerID, int showActive,
			int showArchived) throws ServerArchipelException;

	public abstract VStockRoomPerRoute getRouteFromVStockRoomPerRouteControl(Transaction transaction, long routeID) throws ServerArchipelException;

	public abstract ArrayList getImportedRouteControls(Transaction transaction, SelectionCriteria criteria) throws ServerArchipelException;

	public abstract RouteControl loadRouteControlMinInfo(Transaction transaction, long rcID) throws ServerArchipelException;

	public abstract RouteControl getImportedRouteControlInfo(Transaction transaction, long routeControlID) throws ServerArchipelException;

	public abstract ArrayList dynamicGetCollection(Transaction transaction, SelectionCriteria criteria) throws ServerArchipelException;

	public abstract RouteControl getRouteControlForOutscanSortBatch(Transaction transaction, Date date, long businessUnitID)
			throws ServerArchipelException;

	/**
	 * Looks up by a String routeCode rather than a numeric routeID and returns a primitive double.
	 */
	public abstract double getMileagePrevDay(Transaction transaction, String routeCode, java.sql.Date fromSQLDate) throws ServerArchipelException;

	public abstract void updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(Transaction transaction, RouteControl routeControl, boolean flag)
			throws ServerArchipelException;

	/**
	 * minutesOlder is a short, so at most 32767 fits. An int value passed here needs an explicit
	 * cast, and a value such as 40000 would wrap to a negative number.
	 */
	public abstract ArrayList getAllRouteControlForPackingAssistant(Transaction transaction, long performedBy, long routeControlID,
			Date endDate, short minutesOlder) throws ServerArchipelException;

	public abstract Date getLastVisitedOnDate(Transaction transaction, long customerID) throws ServerArchipelException;

	public abstract ArrayList getAllRouteControlsForSpecialOrders(Transaction transaction, SelectionCriteria criteria, long cpDateRangeLowerIndex,
			long cpDateRangeUpperIndex, boolean sortByLastVisitedOn, boolean sortByMinutesInHostingParty) throws ServerArchipelException;

	/**
	 * This overload is paired with the one just below, which adds a businessUnitID. Both take a
	 * raw ArrayList of route control IDs whose element type is unchecked.
	 */
	public abstract void updatePackingStatusAfterPNProcessing(Transaction transaction, ArrayList routeControlIDCollection) throws ServerArchipelException;

	public abstract void updatePackingStatusAfterPNProcessing(Transaction transaction, ArrayList routeControlIDCollection, long businessUnitID)
			throws ServerArchipelException;

	/**
	 * Returns a typed ArrayList<RouteControl>, unlike most of the older collection queries here.
	 * flagCmb and operatorInd are plain ints with no declared range.
	 */
	public abstract ArrayList<RouteControl> getRouteControlForBagTransferStatusControl(Transaction transaction, SelectionCriteria criteria,
			int flagCmb, int operatorInd) throws ServerArchipelException;

	/**
	 * Shares its name with the void method above that takes an ID and an int status. This overload
	 * takes the whole RouteControl and returns a DTORouteControlPackingStatus instead.
	 */
	public abstract DTORouteControlPackingStatus updateRouteControlPackingStatus(Transaction transaction, RouteControl routeControl) throws ServerArchipelException;

	public abstract ArrayList<RouteControl> getRouteControlsForRouteRangeAndDate(Transaction transaction, long routeIDLower, long routeIDUpper, Date date)
			throws ServerArchipelException;

	public abstract void completeRouteForOutscanBulk(Transaction transaction, long routeControlID) throws ServerArchipelException;

	public abstract void updateAllRouteControlsForOutscanBulk(Transaction transaction, ArrayList routeControls, boolean flag)
			throws ServerArchipelException;

	public abstract void updateNotConnectedNotes(Transaction transaction, long routeControlID) throws ServerArchipelException;

	public abstract DTORouteInfoCGP getRouteInfoCGPRouteCollection(Transaction transaction, long routeID) throws ServerArchipelException;

	public abstract ArrayList<RouteControl> getAllRoutesForCgpRouteCollection(Transaction transaction, SelectionCriteria selectionCriteria)
			throws ServerArchipelException;

	public abstract void updateRoutesControlCollectWorkstation(Transaction transaction, long collectWorkstationID, long startRC, ArrayList indRC)
			throws ServerArchipelException;

	/**
	 * Returns a String for the given CGPSortBox, while isStoreSortBox below takes the same
	 * argument and returns a boolean.
	 */
	public abstract String getRouteControlCollectWorkstationForPackingScreenSortBox(Transaction transaction, CGPSortBox cgpSortBox)
			throws ServerArchipelException;

	public abstract boolean isStoreSortBox(Transaction transaction, CGPSortBox cgpSortBox) throws ServerArchipelException;

	public abstract ArrayList<RouteControl> getRoutesForCheckInScreen(Transaction transaction, SelectionCriteria selectionCriteria)
			throws ServerArchipelException;

	/**
	 * The final modifiers on these parameters do not bind implementations, which may redeclare the
	 * parameters without final.
	 */
	public abstract ArrayList getCollectionForRouteDistrictManagerCombo(final Transaction transaction, final SelectionCriteria cr) throws ServerArchipelException;

	/**
	 * This overload lacks the checkIfWebCatalog flag of the next one. It accepts any List
	 * implementation but always declares an ArrayList<Customer> result.
	 */
	public abstract ArrayList<Customer> getAllCustomerForRC(Transaction transaction, List<RouteControl> rc) throws ServerArchipelException;

	public abstract ArrayList<Customer> getAllCustomerForRC(Transaction tr, List<RouteControl> rc, boolean checkIfWebCatalog) throws ServerArchipelException;

	public abstract void updateRouteControlWorkstationLock(Transaction transaction, long rcID, boolean isLocked) throws ServerArchipelException;

	public abstract void assignManualInvoicesToRouteControl(Transaction transaction, RouteControl routeControl, RouteStop routeStop) throws ServerArchipelException;

	public abstract void updateRouteControlPocketPcStatus(Transaction transaction, String deviceID, int newStatus) throws ServerArchipelException;

	public abstract void updateRouteControlEmailCNTUsageRpt(Transaction transaction, long routeControlID, int emailCNTStatus) throws ServerArchipelException;

	public abstract void updateEmailCNTUsageRpt(Transaction transaction, long routeControlID, boolean flag) throws ServerArchipelException;

	/**
	 * Returns a single boolean for the whole list of route controls, not one per entry.
	 */
	public abstract boolean calculateDnNotLinked(Transaction transaction, ArrayList<RouteControl> routeControl) throws ServerArchipelException;

	/**
	 * notLinkedRouteControlIds is a raw ArrayList, like the ID lists taken by
	 * updatePackingStatusAfterPNProcessing.
	 */
	public abstract void updatePackingStatusAfterPNReduce(Transaction tr, ArrayList notLinkedRouteControlIds) throws ServerArchipelException;

	public abstract boolean existsPickUpContainersForThisDateAndCustomer(Transaction tr, Date date, long customerId) throws ServerArchipelException;

	/**
	 * Declares its result as the List interface, whereas getAllCustomerForRC declares ArrayList,
	 * so callers of this method can rely only on List operations.
	 */
	public abstract List<Customer> getAllCustomerForNonMovedOutOrCancelledStopsForRouteControl(Transaction tr, RouteControl routeControl) throws ServerArchipelException;

	public abstract Stop getStopForCustomerAndDate(Transaction tr, long customerId, Date stopDate) throws ServerArchipelException;

	public abstract Date getRouteControlDateFromMovedStop(Transaction tr, long movedStopId) throws ServerArchipelException;

	/**
	 * Declared without public abstract, but interface methods are implicitly both, so it is as
	 * visible as the rest. Unlike the getCollectionPerformance overload above, it takes a
	 * Transaction, and its last four parameters are int column indexes.
	 */
	ArrayList getCollectionPerformance(Transaction trans, SelectionCriteria sc, String visibleColumns, int idxRouteSpare, int indexOfNoStops, int indexOfStopsInProgress, int indexOfPercentage) throws ServerArchipelException;
}
