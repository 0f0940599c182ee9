/*
 * Declares the Stop persistence contract: creating stops for route controls and customers,
 * existence checks, many lookups by customer, route, route control, delivery point and date,
 * tracing of moved-in and moved-out stops, handheld and export loads, and bulk status, unlink and
 * email updates. Nearly every method takes a Transaction first and throws ServerArchipelException.
 * createStopForCustomer takes a CallbackObject before the Transaction, and setStopsInactive takes
 * a ProxyCallbackProgressListener first and throws SQLException instead. Several names are
 * overloaded with added trailing parameters.
 */
package obvatia.dal.billing;

import obvatia.callback.CallbackObject;

import obvatia.bl.billing.Stop;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import obvatia.bl.billing.DeliverySignature;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

/**
 * Persistence delegate for Stop.
 */
public interface IPDStop extends IPersistenceDelegate<Stop> {

	void createStopSignature(Transaction trans, DeliverySignature delivSig) throws ServerArchipelException;

	void createStopsForRouteControl(Transaction trans, RouteControl rc) throws ServerArchipelException;

	/**
	 * The final modifiers on parameters here and elsewhere in this interface do not bind
	 * implementations; Java ignores them for overriding.
	 */
	boolean existsActiveStop(final Transaction trans, long routeStopID) throws ServerArchipelException;

	boolean existsManualStopForRouteStop(Transaction trans, long routeStopID, long routeControlID) throws ServerArchipelException;

	boolean existsMovedStopsForRouteControl(Transaction trans, long routeControlID) throws ServerArchipelException;

	ArrayList getAllMoveInStops(Transaction trans, long customerID, Date drivingDate) throws ServerArchipelException;

	/**
	 * Some list methods, such as this one, are typed as ArrayList<Stop>, while others return a raw
	 * ArrayList whose elements callers must cast.
	 */
	ArrayList<Stop> getAllStopsForConsignmentNoteGeneration(Transaction trans, long routeID, Date deldate) throws ServerArchipelException;

	ArrayList<Stop> getCollectionToAutoOrder(Transaction trans, long routeControlID, boolean orderByStopNumber) throws ServerArchipelException;

	Stop getCustomerForStop(Transaction trans, long stopID) throws ServerArchipelException;

	/**
	 * getFinalMovedInStop and getOriginalMovedOutStop return a long rather than a Stop, while
	 * getMoveOutStop returns a Stop.
	 */
	long getFinalMovedInStop(Transaction trans, long stopID) throws ServerArchipelException;

	Stop getFirstStopForDeliveryPoint(Transaction tr, long customerID, long routeControlID, long deliveryPointID) throws ServerArchipelException;

	ArrayList getInactiveStopsForInactiveCustomers(Transaction trans, RouteControl routeControl, boolean sortAsc) throws ServerArchipelException;

	/**
	 * This overload and the one below differ only by the trailing arrivalTimeFilled boolean.
	 */
	DeliverySignature getMostRecentDelivSignature(Transaction trans, long deliveryPointID, long customerID) throws ServerArchipelException;

	DeliverySignature getMostRecentDelivSignature(Transaction trans, long deliveryPointID, long customerID, boolean arrivalTimeFilled) throws ServerArchipelException;

	Stop getMoveOutStop(Transaction trans, long stopID) throws ServerArchipelException;

	Stop getNextAvailableStopForCustomerForDate(Transaction trans, long customerID, Date drivingDate, long deliveryPointID) throws ServerArchipelException;

	ArrayList getNormalOrMovedInStopsPerRouteControl(Transaction trans, long routeControlID, long customerID, long deliveryPointID) throws ServerArchipelException;

	long getOriginalMovedOutStop(Transaction trans, long stopID) throws ServerArchipelException;

	String getRouteDescAndRCDrivingDateForStop(Transaction trans, long stopID) throws ServerArchipelException;

	ArrayList getStatusFromStopsForDateField(Transaction trans, long distributionPointID, long customerIDOfDistribPoint, int year, long processingBusinessUnitID) throws ServerArchipelException;

	/**
	 * This six-argument overload inserts checkStopsWihtoutDistributionPoint before
	 * processingBusinessUnitID, which moves processingBusinessUnitID from fifth to sixth position.
	 */
	ArrayList getStatusFromStopsForDateField(Transaction trans, long distributionPointID, long customerIDOfDistribPoint, int year, boolean checkStopsWihtoutDistributionPoint, long processingBusinessUnitID) throws ServerArchipelException;

	Stop getStopForCDN(Transaction trans, RouteControl rc, ClientDeliveryNote cdn) throws ServerArchipelException;

	/**
	 * Three overloads: the second adds checkRouteStop, and the third adds deliveryPointID and
	 * processBuID after it; all return a single Stop.
	 */
	Stop getStopForCustomerForDate(Transaction trans, long customerID, Date drivingDate) throws ServerArchipelException;

	Stop getStopForCustomerForDate(Transaction trans, long customerID, Date drivingDate, boolean checkRouteStop) throws ServerArchipelException;

	Stop getStopForCustomerForDate(Transaction trans, long customerID, Date drivingDate, boolean checkRouteStop, long deliveryPointID, long processBuID) throws ServerArchipelException;

	Stop getStopForCustomerForRoute(Transaction trans, long customerID, long routeID, Date drivingDate) throws ServerArchipelException;

	Stop getStopForCustomerForRoute(Transaction trans, long customerID, long routeID, Date drivingDate, long deliveryPointID) throws ServerArchipelException;

	/**
	 * Although it shares the name of the two overloads above, this one takes routeControlID first
	 * and no date, then customerID, deliveryPointID, contactPersonID and an int deliveryFee; its
	 * four long keys can be swapped without a compile error.
	 */
	Stop getStopForCustomerForRoute(Transaction trans, long routeControlID, long customerID, long deliveryPointID, long contactPersonID, int deliveryFee) throws ServerArchipelException;

	/**
	 * Returns ArrayList<RouteStop>, not Stop, and takes processingPlantId as well as routeId.
	 */
	ArrayList<RouteStop> getStopListOfCustomerAndDeliveryPoint(final Transaction trans, final long processingPlantId, final long routeId, final long customerId, final Date date, final long deliverypointId) throws ServerArchipelException;

	ArrayList getStopNumberAndRouteForDelDateCustDelPoint(Transaction trans, Date deliveryDate, long customerID, long delpID, boolean active) throws ServerArchipelException;

	ArrayList getStopsForCustomer(Transaction tr, long customerID, int deliveryFee, Date fromDate, Date toDate) throws ServerArchipelException;

	/**
	 * The return type stays ArrayList<Stop> whatever firstRecordOnly is set to.
	 */
	ArrayList<Stop> getStopsForCustomerInRouteControl(Transaction tr, long customerID, long routeControlID, boolean firstRecordOnly) throws ServerArchipelException;

	/**
	 * customerNumber is a long and deliveryPointCode a String, unlike the ID-based lookups
	 * elsewhere; stopStatus is an int.
	 */
	ArrayList getStopsForMoveStopLogging(Transaction trans, Date startDate, long customerNumber, String deliveryPointCode, int stopStatus, boolean isMovedInOrOut) throws ServerArchipelException;

	ArrayList getStopsForPendingDeliveries(Transaction trans, Date deliveryDate, long customer_ID, long deliveryPoint_ID) throws ServerArchipelException;

	ArrayList getStopsForVisits(Transaction trans, SelectionCriteria sc, StandardDelivery sd, Customer cust, long stop_id) throws ServerArchipelException;

	ArrayList<Stop> getStopsPerRouteForCheckInScreen(Transaction trans, SelectionCriteria conditions) throws ServerArchipelException;

	ArrayList getStopsPerRouteStop(Transaction trans, long routeStopID, long routeControlID, long customerID) throws ServerArchipelException;

	/**
	 * Overload of the method above with deliveryPointID added last.
	 */
	ArrayList getStopsPerRouteStop(Transaction trans, long routeStopID, long routeControlID, long customerID, long deliveryPointID) throws ServerArchipelException;

	boolean hasRCStopsWithEmailStatusNeedsToCreatePDF(final Transaction trans, final long routeControlID) throws ServerArchipelException;

	boolean isStopMovedOutForDrivingDate(Transaction trans, long routeStopID, int stopNumber, Date drivingDate) throws ServerArchipelException;

	ArrayList loadStopInfoForHHT(final Transaction trans, final long routeControlID) throws ServerArchipelException;

	/**
	 * The RouteControl forms come in two arities: this one takes loadInfoPDAEU and loadNavFields,
	 * and a three-argument form declared further down takes loadInfoPDAEU only; the first form
	 * takes just a routeControlID.
	 */
	ArrayList loadStopInfoForHHT(final Transaction trans, final RouteControl rc, final boolean loadInfoPDAEU, final boolean loadNavFields) throws ServerArchipelException;

	void processScanBagTag(Transaction trans, long bagTagID) throws ServerArchipelException;

	void removeStops(final Transaction trans, final ArrayList stopList) throws ServerArchipelException;

	boolean routeControlHasOnlyPickUpStops(Transaction trans, long routeControlID) throws ServerArchipelException;

	/**
	 * The only method here that declares SQLException rather than ServerArchipelException, so
	 * callers must catch or propagate SQLException; it also takes the progress listener before the
	 * Transaction.
	 */
	void setStopsInactive(ProxyCallbackProgressListener proxyPL, Transaction tr, Customer customer, Date inactiveDate) throws SQLException;

	void unlinkFromStop(Transaction trans, long stopID, String tableName) throws ServerArchipelException;

	void updateEmailStatusForStops(Transaction trans, long routeControlID) throws ServerArchipelException;

	void updateStopForInscan(Transaction trans, long customerID, long routeControlID, long deliveryPointID) throws ServerArchipelException;

	void updateStopForPDFCntUsageReportGeneration(Transaction trans, long stopId, String pdfDocCntRpt) throws ServerArchipelException;

	void updateStopsForCompleteSoilCount(Transaction trans, long distributionPointID) throws ServerArchipelException;

	void updateStopsForReplacedPerson(Transaction trans, long contactPersonID, long replaceContactPersonID) throws ServerArchipelException;

	/**
	 * Takes a raw stopList and an int status; removeStops and the list form of unlinkFromStop also
	 * take raw stop lists, whose element type this contract does not fix.
	 */
	void updateStopsStatus(final Transaction trans, final ArrayList stopList, final int status) throws ServerArchipelException;

	ArrayList loadStopInfoForHHT(Transaction trans, RouteControl rc, boolean loadInfoPDAEU) throws ServerArchipelException;
	Stop getFirstStopForCostCenter(Transaction trans, long customerID, long costCenterID, long routeControlID) throws ServerArchipelException;
	/**
	 * Returns a long rather than a Stop, unlike most single-stop lookups here.
	 */
	long getActiveStop(Transaction trans, long routeId, Date date, long customerId, long deliveryPointId) throws ServerArchipelException;
	void createStopForCustomer(final CallbackObject pl, final Transaction trans, final long customerID, final Date serviceStartDate, final long number) throws ServerArchipelException;
	/**
	 * Extends the overload above with two booleans, forExistingCustomer and forNewCustomer; both
	 * forms take a CallbackObject as the first argument, ahead of the Transaction.
	 */
	void createStopForCustomer(final CallbackObject pl, final Transaction trans, final long customerID, final Date serviceStartDate, final long number, final boolean forExistingCustomer, final boolean forNewCustomer) throws ServerArchipelException;
	Stop getStopForContainerShippingScan(Transaction trans, long customerID, long deliveryPointID, Date drivingDate) throws ServerArchipelException;
	void quitScanBagTag(Transaction trans, Date pickUpDate, long workstationID) throws ServerArchipelException;
	/**
	 * The date is supplied by the caller as today, and routeIDs is a raw list.
	 */
	void deleteStopsForCustomer(Transaction trans, Date today, long customerID, ArrayList routeIDs) throws ServerArchipelException;

	ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean minimalInfo, long deliveredForRcID, boolean isToBeDeliveredStop) throws ServerArchipelException;

	/**
	 * Same as the five-argument getCollection, with isSettlementActive appended.
	 */
	ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean minimalInfo, long deliveredForRcID, boolean isToBeDeliveredStop, boolean isSettlementActive) throws ServerArchipelException;

	/**
	 * List overload of unlinkFromStop; tableName is passed as a plain String in both forms.
	 */
	void unlinkFromStop(Transaction trans, ArrayList stopList, String tableName) throws ServerArchipelException;

	ArrayList getStopsForLinkOrdersToRouteControl(Transaction trans, ArrayList routeControlIds) throws ServerArchipelException;

	Stop getMoveOutStopForLinkOrdersToRouteStatusControl(Transaction trans, long stopID) throws ServerArchipelException;

	ArrayList getStopDeliveryNotesForExportPDS(Transaction trans, RouteControl routeControl) throws ServerArchipelException;

	/**
	 * Uses the fully qualified nested type SendReportsByEmail.POEmailEntity as the list element
	 * type instead of an import.
	 */
	ArrayList<obvatia.bl.applicationaccess.SendReportsByEmail.POEmailEntity> getStopsForContainerUsageReport(Transaction trans, long plantID) throws ServerArchipelException;

	/**
	 * Spells out java.sql.Date although Date is already imported from java.sql, so both name the
	 * same type; minRouteNumber and maxRouteNumber are int, alongside an allRoutes flag.
	 */
	ArrayList getAllStopsForExternalRouteOptimization(Transaction trans, java.sql.Date drivingDate, int minRouteNumber, int maxRouteNumber, boolean allRoutes, long plantID) throws ServerArchipelException;
}
