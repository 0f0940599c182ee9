/*
 * Declares the persistence contract for active stock deliveries. Beyond the generic delegate
 * operations, it looks deliveries up by ID, by route control, or by product and size together with
 * one route control or a list of them. It also returns label data and checks whether a route is
 * completed. Every call runs in the caller's Transaction and reports failure as
 * ServerArchipelException.
 */
package obvatia.dal.scan;

import java.util.ArrayList;
import obvatia.bl.scan.ActiveStockDelivery;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDActiveStockDelivery extends IPersistenceDelegate<ActiveStockDelivery>
{
	ActiveStockDelivery getActiveStockForSubstitute(Transaction trans, long id) throws ServerArchipelException;

	ArrayList getAllForActiveOutscanAlternativeProcedure(Transaction trans, long routeControlID) throws ServerArchipelException;

	ActiveStockDelivery getDeliveryByProductForPackers(Transaction transaction, long productID, long sizeID, long routeControlID) throws ServerArchipelException;

	ActiveStockDelivery getDeliveryByProductSizeRoute(Transaction trans, long productID, long sizeID, long customerID, ArrayList routeControls_) throws ServerArchipelException;

	ArrayList getInfoForMatLabel(Transaction transaction, long customerID, long productID, long sizeID, long packingNoteID) throws ServerArchipelException;

	boolean isRouteCompleted(Transaction transaction, long id) throws ServerArchipelException;
}
