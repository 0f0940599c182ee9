/*
 * Declares the persistence contract for CustomerDeliveryScheme records and for the delivery days,
 * route stops and per-week views kept for a customer. Every call runs inside a Transaction that
 * the caller owns and reports failure as ServerArchipelException. Queries are boolean exists/is
 * checks, raw ArrayList loads and single CustomerDeliverySchemePerWeek lookups. Changes are
 * delete, clean and remove calls keyed by customer, day and scheme ids.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerDeliveryScheme extends IPersistenceDelegate<CustomerDeliveryScheme>
{
	// generated members
	public void cleanCustomerAndDepartmentDeliveryDays(Transaction trans, long id) throws ServerArchipelException;

	/**
	 * The two deleteCustomerDeliveryDays overloads differ only in the type of the third parameter.
	 * An int argument such as 2 selects this typeOfMerchandise version, because int is more
	 * specific than long. A long such as 2L selects the deliverySchemeID version.
	 */
	public void deleteCustomerDeliveryDays(Transaction trans, long customerID, int typeOfMerchandise) throws ServerArchipelException;

	public void deleteCustomerDeliveryDays(Transaction trans, long customerID, long deliverySchemeID) throws ServerArchipelException;

	public void deleteCustomerDeliverySchemes(Transaction trans, long customerID, long deliverySchemeID) throws ServerArchipelException;

	/**
	 * The scheme ids arrive as one String, sCustomerSchemeIDs. The implementation sets its format;
	 * the signature does not.
	 */
	public void deleteCustomerDeliverySchemesWithoutRouteStop(Transaction trans, long id, long dayID, String sCustomerSchemeIDs) throws ServerArchipelException;

	public void deleteRouteStops(Transaction trans, long customerID, long deliverySchemeID) throws ServerArchipelException;

	/**
	 * Overloads deleteRouteStops by arity. dayID and deliverySchemeID are both long, so swapping
	 * them still compiles.
	 */
	public void deleteRouteStops(Transaction trans, long customerID, long dayID, long deliverySchemeID) throws ServerArchipelException;

	public boolean existsDeliveryDay(Transaction trans, long customerID, long dayID, boolean other) throws ServerArchipelException;

	public boolean existsDeliveryDayForMovedInRoute(Transaction trans, long customerID, Date deliveryDate, boolean other) throws ServerArchipelException;

	public boolean existsDeliveryDayOfTypeOfMerchandise(Transaction trans, long customerID, int typeOfMerchandise) throws ServerArchipelException;

	public boolean existsOtherDayWithDelivery(Transaction trans, long customerID, long dayID, int typeOfMerchandise) throws ServerArchipelException;

	public boolean existsOtherSchemeWithDelivery(Transaction trans, long customerID, long deliverySchemeID, int typeOfMerchandise) throws ServerArchipelException;

	public ArrayList getAllDistinctCustomerDeliverySchemes(Transaction trans, long customerID) throws ServerArchipelException;

	/**
	 * dayID is an int here, while the other methods take a long dayID, so a long day value must be
	 * cast to call this one.
	 */
	public ArrayList getCustomerDeliverySchemeForDay(Transaction trans, long id, int dayID, boolean onlyActive) throws ServerArchipelException;

	public CustomerDeliverySchemePerWeek getCustomerDeliverySchemePerWeek(Transaction trans, long customerID, long deliverySchemeID) throws ServerArchipelException;

	public CustomerDeliverySchemePerWeek getCustomerDeliverySchemePerWeek(Transaction trans, long customerID, long id, boolean onlyActive) throws ServerArchipelException;

	public ArrayList getDeliverySchemeForCustomerAndRoute(Transaction trans, long id, long routeStopID) throws ServerArchipelException;

	/**
	 * typeOfMerchandise and day are both int and sit next to each other, so the compiler does not
	 * catch them swapped.
	 */
	public boolean isCustomerDeliveredOnDay(Transaction aTrans, long id, long deliverySchemeID, int typeOfMerchandise, int day) throws ServerArchipelException;

	public ArrayList loadAll(Transaction trans, long cID) throws ServerArchipelException;

	public ArrayList loadAll(Transaction trans, long customerID, boolean onlyActive) throws ServerArchipelException;

	public ArrayList loadAllDeliveryDays(Transaction trans, long customerID, long id) throws ServerArchipelException;

	/**
	 * Returns a typed ArrayList<CustomerDeliverySchemePerWeek>, so unlike the raw loads above no
	 * cast is needed.
	 */
	public ArrayList<CustomerDeliverySchemePerWeek> loadAllInfo(Transaction trans, long customerID) throws ServerArchipelException;

	public void remove(Transaction trans, long customerID, long dayID, long deliverySchemeID) throws ServerArchipelException;
}
