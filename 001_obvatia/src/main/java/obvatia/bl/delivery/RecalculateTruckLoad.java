/*
 * The entries of routes are handled one at a time. For each, the packing notes of that single
 * route control are loaded, their keys are reversed and passed to
 * updatePackingNoteForTruckLoadList. All updates share the caller's transaction, which is
 * committed once after the last route. Any failure rolls back the whole batch and is rethrown.
 */
package obvatia.bl.delivery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import obvatia.bl.MethodObject;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Recalculates the truck load of route controls: the delivery notes of each route control are
 * loaded in the reverse order of their delivery, so the note of the last stop gets load
 * sequence number 1. Commits the transaction.
 */
public class RecalculateTruckLoad extends MethodObject {

	private final Session session;

	/**
	 * Data access that loads the notes and updates their load order.
	 */
	private IPDPackingNote pdPackingNote;

	public RecalculateTruckLoad(Session session) {
		super();
		this.session = session;
	}

	/**
	 * @param routes the route controls (RouteControl objects or keys)
	 */
	public void recalculateTruckLoad(Transaction trans, ProxyCallbackProgressListener proxyPL, ArrayList routes) throws Exception {
		try {
			if (proxyPL != null) {
				proxyPL.startProcess();
				proxyPL.setNoOfUnitsBar(routes.size());
			}
			for (Iterator it = routes.iterator(); it.hasNext();) {
				// Wrapped in a one-element list so that each route control is loaded and updated
				// separately.
				ArrayList routeControl = new ArrayList();
				routeControl.add(it.next());
				// The notes come by stop number; the last stop is loaded first.
				ArrayList notes = pdPackingNote.getPackingNotesForRouteControls(trans, routeControl, null, null, false);
				ArrayList ids = new ArrayList();
				for (Iterator itNote = notes.iterator(); itNote.hasNext();) {
					ids.add(Long.valueOf(((PackingNote) itNote.next()).getID()));
				}
				// Notes for stops 1, 2 and 3 are passed on as 3, 2 and 1.
				Collections.reverse(ids);
				int updated = pdPackingNote.updatePackingNoteForTruckLoadList(trans, ids);
				if (proxyPL != null) {
					// Shows the number of notes the update reported for this route.
					proxyPL.setMessage(updated + "");
					proxyPL.incrementBar();
				}
			}
			// One commit for all routes, so the route controls are either all updated or none is.
			trans.commit();
		} catch (Exception e) {
			// Also undoes the updates of earlier routes in the list, then rethrows to the caller.
			trans.rollback();
			throw e;
		} finally {
			if (proxyPL != null) {
				// Ended on success and on failure alike.
				proxyPL.endProcess(session);
			}
		}
	}
}
