/*
 * Declares the persistence contract for DeliveryPoint records. It has lookups by id and code, bulk
 * reads over a list of customers, and updates tied to contact persons, GPS coordinates and
 * container usage reports. Every call takes a caller-owned Transaction.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDDeliveryPoint extends IPersistenceDelegate<DeliveryPoint>
{
	// generated members
	public long ExistsDeliveryPoint(Transaction trans, long id, String code) throws ServerArchipelException;

	/**
	 * Takes a typed List<Customer> but returns a raw ArrayList, so the caller casts each element.
	 */
	public ArrayList getAllDeliveryPointsForRA(Transaction trans, List<Customer> customers) throws ServerArchipelException;

	public DeliveryPoint getDeliveryPointWithDeliveryAddressDetails(Transaction trans, long idDelPointID) throws ServerArchipelException;

	public void inactivateAllContainerUsageReportsByEmail(Transaction trans, long customerID) throws ServerArchipelException;

	/**
	 * Both person ids are long, so swapping the old id and the new id still compiles.
	 */
	public void updateDeliveryPointForReplacedPerson(Transaction trans, long contactPersonID, long newContactPersonID) throws ServerArchipelException;

	/**
	 * Takes a RouteTransaction object alongside id and customerID.
	 */
	public void updateGPSCoordinates(Transaction trans, long id, long customerID, RouteTransaction routeTransaction) throws ServerArchipelException;

	public ArrayList getMainCustomerDeliveryPoints(Transaction trans, long deliveryPointID) throws ServerArchipelException;
}
