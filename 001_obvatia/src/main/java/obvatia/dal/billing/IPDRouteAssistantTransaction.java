/*
 * Declares RouteAssistantTransaction operations: bulk cancel by ID list, a status change, route
 * stop listing by route and date, single and bulk loads, and an update that takes a
 * PersistentObject.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.RouteAssistantTransaction;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for RouteAssistantTransaction.
 */
public interface IPDRouteAssistantTransaction extends IPersistenceDelegate<RouteAssistantTransaction> {

	/**
	 * ratIDs is a raw ArrayList; this signature does not fix its element type.
	 */
	void cancelRouteAssistantTransactions(Transaction trans, ArrayList ratIDs) throws ServerArchipelException;

	void changeStatusOfRouteAssistantTransaction(Transaction trans, long routeAssistantTrans_id, int newRatStatus) throws ServerArchipelException;

	ArrayList getRouteStops(Transaction trans, long route_ID, Date date) throws ServerArchipelException;

	RouteAssistantTransaction loadRATforPermanentStopChange(Transaction trans, long rat_ID) throws ServerArchipelException;

	/**
	 * sdl is typed only as PersistentObject, so any persistent object compiles here.
	 */
	void updateRouteAssistantTransaction(Transaction trans, long routeAssistantTransaction_ID, PersistentObject sdl) throws ServerArchipelException;

	ArrayList loadAll(Transaction trans, long iD) throws ServerArchipelException;
}
