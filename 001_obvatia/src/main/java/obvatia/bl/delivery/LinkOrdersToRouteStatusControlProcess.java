/*
 * startProcess reads the stops of the given route controls. For each stop that has a stop moved
 * out to it, it moves that stop's work orders and packing notes over. Afterwards one batch update
 * puts the customers' delivery notes on all the stops, and a single commit ends the run. A cancel
 * rolls everything back without an error. Any other exception rolls back and goes to
 * ExceptionHandlerServer. The finally block always releases the transaction and ends the progress.
 */
package obvatia.bl.delivery;

import java.util.ArrayList;
import java.util.Iterator;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

/**
 * Links the open orders to the stops of route controls: the work orders and delivery notes of a
 * stop that was moved to one of these stops go along to it, and the delivery notes of each stop's
 * customer for the route and driving date are put on the stop. All in one transaction.
 */
public class LinkOrdersToRouteStatusControlProcess extends MethodObject {

	private final Session session;

	private IPDStop pdStop;
	private IPDWorkOrder pdWorkOrder;
	private IPDPackingNote pdPackingNote;

	public LinkOrdersToRouteStatusControlProcess(Session session) {
		super();
		this.session = session;
	}

	/**
	 * Links the orders of the route controls (keys).
	 */
	public void startProcess(CallbackObject pl, ArrayList routeStatusControlIDs, String dialogCode) throws ServerArchipelException {
		ProxyCallbackProgressListenerWithLogger proxyPL = pl != null
				? new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "LinkOrdersToRouteStatusControl", session) : null;
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(session);
			ArrayList stops = pdStop.getStopsForLinkOrdersToRouteControl(trans, routeStatusControlIDs);
			// No stops: nothing is changed, and the finally block still releases the transaction.
			if (stops == null || stops.isEmpty()) {
				return;
			}
			if (proxyPL != null) {
				proxyPL.startProcess();
				proxyPL.setNoOfUnitsBar(stops.size());
			}
			for (Iterator it = stops.iterator(); it.hasNext();) {
				Stop stop = (Stop) it.next();
				Stop movedOut = pdStop.getMoveOutStopForLinkOrdersToRouteStatusControl(trans, stop.getID());
				if (movedOut != null) {
					RouteControl rc = stop.getRouteControl();
					// The work orders get the new stop's key, route control and stop number, and
					// its route stop key, or -1 when it has none.
					pdWorkOrder.updateWorkOrdersForMoveStop(trans, movedOut.getID(), stop.getID(), rc, stop.getStopNumber(),
							stop.getRouteStop() != null ? stop.getRouteStop().getID() : -1L);
					for (Iterator itNote = pdPackingNote.getPackingNotesToMove(trans, movedOut.getID()).iterator(); itNote.hasNext();) {
						// getPackingNotesToMove gives the note keys as Number objects.
						pdPackingNote.updatePackingNoteWithStop(trans, ((Number) itNote.next()).longValue(), stop);
					}
				}
				if (proxyPL != null) {
					proxyPL.setMessage(stop.getRouteControl().getRoute().getRouteNumber() + " / " + stop.getStopNumber() + " "
							+ stop.getCustomer().getNumber() + " " + stop.getCustomer().getName());
					proxyPL.incrementBar();
				}
			}
			// Runs once for all stops, after the moves above and in the same transaction.
			pdPackingNote.batchUpdatePackingNotesForCustomerRouteDate(trans, stops);
			trans.commit();
		} catch (ProcessCancelledException e) {
			trans.rollback();
		} catch (Exception e) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
			if (proxyPL != null) {
				proxyPL.endProcess(session);
			}
		}
	}
}
