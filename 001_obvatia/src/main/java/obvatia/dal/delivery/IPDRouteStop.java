/*
 * Declares the persistence operations for RouteStop records, extending IPDPOSequence rather than
 * IPersistenceDelegate directly. The methods cover existence and permission checks for stop
 * numbers; lookups of a customer's stops by route, day, date or delivery point; stop lists for
 * route control creation, delivery and invoicing; and changes such as moving, inactivating or
 * ending stops. Parent-child access goes through the loadAll and storeAll overloads keyed by a
 * parent id. Nearly every call takes the caller's Transaction; the exceptions are loadAll(long)
 * and the two sort batch content reads.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.Route;

import obvatia.bl.delivery.RouteStop;
import obvatia.dal.IPDPOSequence;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import obvatia.bl.billing.RouteAssistantTransaction;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.plant.BusinessUnit;

/**
 * Persistence delegate for RouteStop.
 */
public interface IPDRouteStop extends IPDPOSequence<RouteStop> {

	/**
	 * The only method here that declares java.sql.SQLException instead of ServerArchipelException,
	 * so callers must handle the JDBC exception themselves. It takes the old and new driving day,
	 * route number, stop number and delivery scheme side by side. The customer and delivery point
	 * are given as a number and a code rather than ids, and results come back in a Map keyed by
	 * Integer.
	 */
	Map<Integer, Object> callOnlineRouteChange(Transaction trans, Date startDate, Date oldStartDate, long customerNumber, String deliveryPointCode, int drivingDay, long routeNumber, String depotCode, int stopNumber, String delScheme, int newDrivingDay, long newRouteNumber, int newStopNumber, String newDelScheme) throws java.sql.SQLException;

	/**
	 * Two overloads check a stop number on a route from a given active date. The longer one also
	 * takes a customer id and an int day number.
	 */
	boolean checkIfExistsRouteStop(Transaction trans, int stopNumber, Date dateActive, long routeID) throws ServerArchipelException;

	boolean checkIfExistsRouteStop(Transaction trans, int stopNumber, Date dateActive, long routeID, long customerID, int dayno) throws ServerArchipelException;

	/**
	 * Takes a whole RouteAssistantTransaction as its input instead of separate ids.
	 */
	void createNewPermanentRouteStop(Transaction trans, RouteAssistantTransaction rat) throws ServerArchipelException;

	void endStandardDeliveries(Transaction trans, RouteStop routeStop) throws ServerArchipelException;

	boolean existsOtherStopsWithGarmentDeliveryDays(Transaction trans, long customerID, long routeStopID) throws ServerArchipelException;

	ArrayList getAllRouteStopsForCustomerForDay(Transaction trans, long customerID, long dayID, long plantID, long deliveryPointID, Date drivingDate) throws ServerArchipelException;

	/**
	 * This and getContentsPerSortBatch take only a batch id and no Transaction, so callers cannot
	 * pass one in.
	 */
	ArrayList getAllSortBatchDefinitionsContents(long batchID) throws ServerArchipelException;

	DeliveryPoint getBussHrsPerStop(Transaction trans, Stop stop) throws ServerArchipelException;

	ArrayList getContentsPerSortBatch(long batchID) throws ServerArchipelException;

	ArrayList<DeliveryScheme> getDeliverySchemePerStop(Transaction trans, long routeStopID) throws ServerArchipelException;

	ArrayList getFutureStops(Transaction trans, RouteStop routeStop) throws ServerArchipelException;

	int getNoOfRouteStopsForCustomer(Transaction trans, long customerID, long delPointID, long plantID) throws ServerArchipelException;

	int getNoOfRouteStopsForCustomerAndDay(Transaction trans, long customerID, long dayID) throws ServerArchipelException;

	String getRouteListInstructions(Transaction trans, long routeStopID) throws ServerArchipelException;

	/**
	 * The second overload adds an active flag, which the first one gives callers no way to set.
	 */
	RouteStop getRouteStopForCustRouteDelPoint(Transaction trans, long customerID, long routeID, long delpID) throws ServerArchipelException;

	RouteStop getRouteStopForCustRouteDelPoint(Transaction trans,long customerID, long routeID, long delpID, boolean active) throws ServerArchipelException;

	/**
	 * Even with justFirstRecord set, the result is still a list, so callers read its first
	 * element. futureStops is a separate boolean filter.
	 */
	ArrayList<RouteStop> getRouteStopForCustomer(Transaction trans, long customerID, long deliveryPointID, int typeOfMerchandise, boolean justFirstRecord, boolean futureStops) throws ServerArchipelException;

	RouteStop getRouteStopForCustomerForDate(Transaction trans, long customerID, Date date, long deliveryPointID, long processBuID) throws ServerArchipelException;

	ArrayList<RouteStop> getRouteStopForCustomerForGarments(Transaction trans, long customerID, long deliveryPointID) throws ServerArchipelException;

	/**
	 * Three overloads find a customer's stop on a route; the longer ones add first a route active
	 * date and then an invoice date.
	 */
	RouteStop getRouteStopForCustomerForRoute(Transaction trans, long customerID, long routeID) throws ServerArchipelException;

	RouteStop getRouteStopForCustomerForRoute(Transaction trans, long customerID, long routeID, java.sql.Date routeActiveDate) throws ServerArchipelException;

	RouteStop getRouteStopForCustomerForRoute(Transaction trans, long customerID, long routeID, java.sql.Date routeActiveDate, java.sql.Date invoiceDate) throws ServerArchipelException;

	RouteStop getRouteStopForReturnRoute(Transaction trans, RouteStop routeStop) throws ServerArchipelException;

	/**
	 * The sortAsc flag lets the caller choose the order of the returned stops.
	 */
	ArrayList<RouteStop> getRouteStopsAtCustomersToDeliver(Transaction trans, RouteControl routeControl, boolean sortAsc) throws ServerArchipelException;

	ArrayList getRouteStopsForCustomerAndRoute(Transaction trans, long customerID, long routeID) throws ServerArchipelException;

	ArrayList<RouteStop> getRouteStopsForRouteControlCreation(Transaction trans, long routeID) throws ServerArchipelException;

	/**
	 * Takes a raw ArrayList of routes and an allreadyCancel flag, and returns a raw ArrayList.
	 */
	ArrayList getStopsSatusBring(Transaction trans, ArrayList routeList, boolean allreadyCancel) throws ServerArchipelException;

	boolean hasRouteStopsForCustomerAndRoute(Transaction trans, long customerID, long routeID) throws ServerArchipelException;

	/**
	 * A second overload, declared later in the interface, also takes the inactive date; this one
	 * takes only the stop id.
	 */
	void inactivateRouteStop(Transaction trans, long routeStopID) throws ServerArchipelException;

	/**
	 * Takes both an active and an inactive date for the stop, plus a checkCustomer flag.
	 */
	boolean isAllowedStopNumber(Transaction trans, RouteStop routeStop, Date dataActive, Date dateInactive, boolean checkCustomer) throws ServerArchipelException;

	boolean isRouteStopDefinedForAnotherCustomer(Transaction trans, long customerID, long routeID, int stopNumber) throws ServerArchipelException;

	/**
	 * Returns a long rather than a boolean. The overload below adds an onlyactive flag.
	 */
	long isRouteStopDefinedForCustomer(Transaction trans, long customerID, long routeID, int stopNumber) throws ServerArchipelException;

	long isRouteStopDefinedForCustomer(Transaction trans, long customerID, long routeID, int stopNumber, boolean onlyactive) throws ServerArchipelException;

	boolean isRouteStopDefinedForRoute(Transaction trans, long routeID) throws ServerArchipelException;

	/**
	 * Takes the source and target RouteStop objects together with a target route id, a target stop
	 * number and a start date.
	 */
	void moveStopsOfTheMovedRouteStop(Transaction trans, RouteStop fromRouteStop, RouteStop toRouteStop, long toRouteID, int toStopNumber, Date startDate) throws ServerArchipelException;

	void updateRouteStopForReplacedPerson(Transaction trans, long contactPersonID, long replaceContactPersonID) throws ServerArchipelException;

	/**
	 * Two overloads list stops to invoice for a RouteControl and an invoice business unit. The
	 * longer one also takes an invoice date and an InvoiceFrequency, and both take a sortAsc flag.
	 */
	ArrayList getRouteStopsAtCustomersToInvoice(Transaction trans, RouteControl routeControl, Date invoiceDate , BusinessUnit invoiceBU, InvoiceFrequency invoiceFrequency, boolean sortAsc) throws ServerArchipelException;

	ArrayList getRouteStopsAtCustomersToInvoice(Transaction trans, RouteControl routeControl, BusinessUnit invoiceBU, boolean sortAsc) throws ServerArchipelException;
	/**
	 * Overload of the garments lookup above that adds justFirstRecord; the result is still a typed
	 * list.
	 */
	ArrayList<RouteStop> getRouteStopForCustomerForGarments(Transaction trans, long customerID, long deliveryPointID, boolean justFirstRecord) throws ServerArchipelException;
	/**
	 * Overload of getNoOfRouteStopsForCustomer that adds an onlyActive flag.
	 */
	int getNoOfRouteStopsForCustomer(Transaction trans, long customerID, long delPointID, long plantID, boolean onlyActive) throws ServerArchipelException;
	void inactivateRouteStop(Transaction trans, long routeStopID, Date dateInactiveForRouteStop) throws ServerArchipelException;
	/**
	 * Returns a Route, not a RouteStop, for a customer and an end date.
	 */
	Route getMinRouteForCustomer(Transaction trans, long customerID, Date endDate) throws ServerArchipelException;
	ArrayList getCustomerAndDeliverySchemesForDateField(Transaction trans, long parentID) throws ServerArchipelException;

	/**
	 * Takes no Transaction. It spells out java.util.ArrayList, which is the same raw type the
	 * other overloads return.
	 */
	java.util.ArrayList loadAll(long routeID) throws ServerArchipelException;

	ArrayList loadAll(Transaction trans, long parentID) throws ServerArchipelException;

	/**
	 * Adds an activeOnly flag. The final modifiers on its parameters have no effect on
	 * implementing classes.
	 */
	ArrayList loadAll(final Transaction trans, final long parentID, final boolean activeOnly) throws ServerArchipelException;

	/**
	 * Takes a typed ArrayList<RouteStop>, unlike the raw lists returned by loadAll, plus an
	 * onlyInfo flag.
	 */
	void storeAll(Transaction trans, long parentID, ArrayList<RouteStop> objectList , boolean onlyInfo) throws ServerArchipelException;
}
