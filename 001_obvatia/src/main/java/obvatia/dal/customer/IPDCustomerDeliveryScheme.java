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

	public void deleteCustomerDeliveryDays(Transaction trans, long customerID, int value) throws ServerArchipelException;

	public void deleteCustomerDeliveryDays(Transaction trans, long customerID, long deliverySchemeID) throws ServerArchipelException;

	public void deleteCustomerDeliverySchemes(Transaction trans, long customerID, long deliverySchemeID) throws ServerArchipelException;

	public void deleteCustomerDeliverySchemesWithoutRouteStop(Transaction trans, long id, long id2, String sCustomerSchemeIDs) throws ServerArchipelException;

	public void deleteRouteStops(Transaction trans, long customerID, long deliverySchemeID) throws ServerArchipelException;

	public void deleteRouteStops(Transaction trans, long customerID, long dayID, long deliverySchemeID) throws ServerArchipelException;

	public boolean existsDeliveryDay(Transaction trans, long customerID, long dayID, boolean other) throws ServerArchipelException;

	public boolean existsDeliveryDayForMovedInRoute(Transaction trans, long customerID, Date deliveryDate, boolean other) throws ServerArchipelException;

	public boolean existsDeliveryDayOfTypeOfMerchandise(Transaction trans, long customerID, int value) throws ServerArchipelException;

	public boolean existsOtherDayWithDelivery(Transaction trans, long customerID, long dayID, int value) throws ServerArchipelException;

	public boolean existsOtherSchemeWithDelivery(Transaction trans, long customerID, long deliverySchemeID, int value) throws ServerArchipelException;

	public ArrayList getAllDistinctCustomerDeliverySchemes(Transaction trans, long customerID) throws ServerArchipelException;

	public ArrayList getCustomerDeliverySchemeForDay(Transaction trans, long id, int value, boolean flag) throws ServerArchipelException;

	public CustomerDeliverySchemePerWeek getCustomerDeliverySchemePerWeek(Transaction trans, long customerID, long deliverySchemeID) throws ServerArchipelException;

	public CustomerDeliverySchemePerWeek getCustomerDeliverySchemePerWeek(Transaction trans, long customerID, long id, boolean flag) throws ServerArchipelException;

	public ArrayList getDeliverySchemeForCustomerAndRoute(Transaction trans, long id, long id2) throws ServerArchipelException;

	public boolean isCustomerDeliveredOnDay(Transaction aTrans, long id, long id2, int value, int day) throws ServerArchipelException;

	public ArrayList loadAll(Transaction trans, long cID) throws ServerArchipelException;

	public ArrayList loadAll(Transaction trans, long customerID, boolean flag) throws ServerArchipelException;

	public ArrayList loadAllDeliveryDays(Transaction trans, long customerID, long id) throws ServerArchipelException;

	public ArrayList<CustomerDeliverySchemePerWeek> loadAllInfo(Transaction trans, long customerID) throws ServerArchipelException;

	public void remove(Transaction trans, long customerID, long dayID, long deliverySchemeID) throws ServerArchipelException;
}
