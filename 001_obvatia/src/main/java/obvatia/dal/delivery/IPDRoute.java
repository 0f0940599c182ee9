/*
 * Declares the persistence operations for Route records beyond the generic delegate ones. They
 * cover listings of routes by day, plant, customer, system user or district; lookups of active
 * customers and stops to deliver; next-date searches across moved and manual stops; and single
 * route or business unit lookups. Most methods take the caller's Transaction, but the combo
 * listings, getAllSoilCountRoutesFromRouteControls, getFirstRouteForCustomer and setPlantID take
 * none. Several names are overloaded with longer argument lists, and most listings return raw
 * ArrayLists whose element type callers must know.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.Route;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence delegate for Route.
 */
public interface IPDRoute extends IPersistenceDelegate<Route> {

	ArrayList getAllActiveCustomersForRoute(Transaction trans, long routeID, long businessUnitID, Date date) throws ServerArchipelException;

	ArrayList getAllActiveRoutesForTS(Transaction trans, long plantID, long dayID, long customerID, Date date) throws ServerArchipelException;

	/**
	 * This and the other combo listings take only a plant id and no Transaction, so callers cannot
	 * pass one in.
	 */
	ArrayList getAllDistinctRouteNumbersForCombo(long plantID) throws ServerArchipelException;

	/**
	 * The activeRoute filter is a String rather than a boolean, and the same String form is used
	 * by every listing below that takes it.
	 */
	ArrayList getAllRoutesForCombo(long plantID, String activeRoute) throws ServerArchipelException;

	ArrayList getAllRoutesForCustomerAndDrivingDate(Transaction trans, long customerID, Date drivingDate, boolean checkOnlyWeek) throws ServerArchipelException;

	ArrayList getAllRoutesForCustomerForDay(Transaction trans, long customerID, long dayID, long plantID, long deliveryPointID, boolean isOrderByDayNo, Date pnDrivingDate) throws ServerArchipelException;

	/**
	 * Four overloads of getAllRoutesForDay exist. Besides this one, one adds a plant id and a
	 * packing-day flag, one adds a plant id and a system user, and the last one, declared near the
	 * end of the interface, adds a plant id and a Date.
	 */
	ArrayList getAllRoutesForDay(Transaction trans, long dayID, String activeRoute) throws ServerArchipelException;

	ArrayList getAllRoutesForDay(Transaction trans, long dayID, long plantID, String activeRoute, boolean isPackingDay) throws ServerArchipelException;

	ArrayList getAllRoutesForDayAndSystemUser(Transaction trans, long dayID, long sysUserID, String activeRoute) throws ServerArchipelException;

	/**
	 * District codes and route manager numbers are each passed as a min and max pair, together
	 * with a Date named for routes driven on that date.
	 */
	ArrayList getAllRoutesForDayDistrictRouteManager(Transaction trans, long dayID, long plantID, String activeRoute, Date onlyDrivenRoutesAtDate, String minDistrictCode, String maxDistrictCode, long minRouteMgrNo, long maxRouteMgrNo) throws ServerArchipelException;

	ArrayList getAllRoutesFromRouteControls(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getAllRoutesValidForDay(Transaction trans, long dayID, long plantID, String activeRoute, Date drivingDay) throws ServerArchipelException;

	ArrayList getAllScansByRoute(Transaction trans, obvatia.util.SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getAllSoilCountRoutesFromRouteControls(Date date, long plantID, String activeRoute) throws ServerArchipelException;

	ArrayList getAllUniqueRoutesForCombo(long plantID, String activeRoute) throws ServerArchipelException;

	BusinessUnit getBusinessUnitForRoute(Transaction trans, long routeID) throws ServerArchipelException;

	/**
	 * Two overloads select stops to deliver on a date for a plant and business unit. One narrows
	 * by a customer number range, the other by depot code and int route number ranges.
	 */
	ArrayList getCustomerRouteStopsToDeliver(Transaction trans, Date deliveryDate, long plantID, long businessUnitID, long minCustomerNumber, long maxCustomerNumber) throws ServerArchipelException;

	ArrayList getCustomerRouteStopsToDeliver(Transaction trans, Date deliveryDate, long plantID, long businessUnitID, String minDepotCode, String maxDepotCode, int minRouteNumber, int maxRouteNumber) throws ServerArchipelException;

	/**
	 * Takes a byte day number and no Transaction, and returns the base PersistentObject type, so
	 * callers must cast the result.
	 */
	PersistentObject getFirstRouteForCustomer(long plantID, long customerID, long deliveryPointID, byte dayNumber) throws ServerArchipelException;

	BusinessUnit getInvoiceBusinessUnitForRoute(Transaction trans, long routeID) throws ServerArchipelException;

	/**
	 * Three overloads with growing argument lists. The longer ones add an active-stops flag and a
	 * specific plant id, and then an only-that-plant flag with a delivery scheme id.
	 */
	ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(Transaction trans, long customerID, Date drivingDate, int typeOfMerchandise, long deliveryPointID) throws ServerArchipelException;

	ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(Transaction trans, long customerID, Date drivingDate, int typeOfMerchandise, long deliveryPointID, boolean activeRouteStops, long specificPlantID) throws ServerArchipelException;

	ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(Transaction trans, long customerID, Date date, int typeOfMerchandise, long deliveryPointID, boolean activeRouteStops, long specificPlantID, boolean onlySpecifiPlant, long specificDeliverySchemeId) throws ServerArchipelException;

	/**
	 * The three next-date lookups each return a Stop and take both a date and a next delivery
	 * date. They differ in argument order: here the status comes after the delivery point id,
	 * while getNextDateFromMovedStops takes the status before it, so positional int and long
	 * arguments must be checked carefully.
	 */
	Stop getNextDateFromMovedInOrManualStops(Transaction trans, Date date, Date nextDeliveryDate, long customerID, long deliveryPointID, int stopStatus) throws ServerArchipelException;

	Stop getNextDateFromMovedInStops(Transaction trans, Date date, Date nextDeliveryDate, long customerID, long deliveryPointID) throws ServerArchipelException;

	Stop getNextDateFromMovedStops(Transaction trans, Date date, Date nextDeliveryDate, long customerID, int statusID, long deliveryPointID) throws ServerArchipelException;

	/**
	 * Both the driving day and the returned next date are passed as long values, not Date objects.
	 */
	long getNextDelDateForPrintingStickers(Transaction trans, long drivingDay) throws ServerArchipelException;

	Route getRouteByCustomerAndDeliveryDate(Transaction trans, long customerID, Date deliveryDate) throws ServerArchipelException;

	Route getRouteByRouteStop(Transaction trans, long routeStopID) throws ServerArchipelException;

	/**
	 * Returns a bare long id rather than a Route, keyed by an int route number, a driving date and
	 * a plant id.
	 */
	long getRouteIDByDateAndPlant(Transaction trans, int routeNumber, Date drivingDate, long plantID) throws ServerArchipelException;

	/**
	 * Returns a whole Route object, keyed by an int drive day, a customer id and a planned date.
	 */
	Route getRouteIDForOutscanSortBatch(Transaction trans, int driveDay, long custId, Date plannedDate) throws ServerArchipelException;

	ArrayList getRoutesForPendingDeliveries(Transaction trans, Date pnDrivingDate, long customerID, long deliveryPointID) throws ServerArchipelException;

	/**
	 * One of the few typed results in this interface: it returns RouteControl entries, with the
	 * pickup route given as a Route object.
	 */
	ArrayList<RouteControl> getRoutesInfoForBagTag(Transaction trans, long customerID, Date pickUpDate, Route pickUpRoute, long deliveryPointID) throws ServerArchipelException;

	boolean isRouteStopVisited(Transaction trans, Date date, long customerID, long routeID) throws ServerArchipelException;

	/**
	 * Returns nothing, so anything loaded has to be placed into the Route passed in.
	 */
	void loadInfoForCreateRouteControl(Transaction trans, Route obj) throws ServerArchipelException;

	/**
	 * Returns the driving days for a customer and plant as a single String rather than a list.
	 */
	String getAllDrivingsDaysForCustAndPlant(Transaction trans, long custID, long plantID) throws ServerArchipelException;

	/**
	 * The only method here that takes just a plant id, returns nothing and has no Transaction
	 * parameter.
	 */
	void setPlantID(long plantID) throws ServerArchipelException;

	/**
	 * This getAllRoutesForDay overload has the same leading arguments as the packing-day overload,
	 * but takes a Date in place of the boolean.
	 */
	ArrayList getAllRoutesForDay(Transaction trans, long dayID, long plantID, String activeRoute, Date onlyDrivenRoutesAtDate) throws ServerArchipelException;

	/**
	 * Returns a ready-made String for display, selected by a route id and a stop id.
	 */
	String getRouteNumberAndDescriptioForScanDisplay(Transaction trans, long routeID, long stopID) throws ServerArchipelException;
}
