/*
 * Declares lookups for PickedUpContainers records scoped to a RouteControl, optionally narrowed to
 * one Customer, plus a quantity update. The lookups return typed List values rather than raw
 * ArrayLists, so callers need no casts.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.PickedUpContainers;
import obvatia.dal.IPersistenceDelegate;
import java.util.List;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for PickedUpContainers.
 */
public interface IPDPickedUpContainers extends IPersistenceDelegate<PickedUpContainers> {

	List<PickedUpContainers> findContainerPickupToAddToRouteControl(Transaction trans, RouteControl routeControl) throws ServerArchipelException;

	List<PickedUpContainers> findContainersForCustomer(Transaction trans, RouteControl routeControl, Customer customer) throws ServerArchipelException;

	List<PickedUpContainers> findContainersForRouteControl(Transaction trans, RouteControl routeControl) throws ServerArchipelException;

	/**
	 * Takes the whole PickedUpContainers object together with a separate int quantity, rather than
	 * only the object.
	 */
	void updatePickedUpContainersQuantity(Transaction trans, PickedUpContainers pickedUpContainers, int quantity) throws ServerArchipelException;
}
