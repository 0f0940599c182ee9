package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

	private transient IPDPackingNote pdPackingNote;

	/**
	 * Collects packing notes for reprint. Returns null when the search fails, is cancelled, or
	 * finds nothing, and an empty or partial list when a later step throws, so callers must handle
	 * both null and a short list.
	 */
	public ArrayList reprintPackingNotes(CallbackObject progress, int selectionOn, long ldeliveryDate, long lmaxDeliveryDate, String minDepotCode,
			String maxDepotCode, long minRouteNo, long maxRouteNo, long minCustomerNo, long maxCustomerNo, long minDepartmentCode,
			long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo, long minNoteNo, long maxNoteNo, String minPackDepCode,
			String maxPackDepCode, boolean alsoReprintInProgress, boolean mentionReprint, long businessunitID) throws ServerArchipelException {
		// Both dates come from long values. A null maxDeliveryDate selects a single delivery date;
		// otherwise the two dates form a range.
		Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		Date maxDeliveryDate = ABSUtil.fromLongToDate(lmaxDeliveryDate);
		ArrayList returnPackingNotes = new ArrayList();
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		Transaction trans = null;
		ArrayList packingNotes = null;
		try {

			proxyPL.startProcess();
			proxyPL.setMessage(new java.util.Date(System.currentTimeMillis()) + " " + this.getResourceBundle().getString(" proxyPL_Message1") + " "
					+ this.getSession().getSysUserProfile().getName() + " "
					+ this.getResourceBundle().getString("started_Reprint"));

			proxyPL.setMessage(" ");
			if (selectionOn == 1) {
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message2"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ this.getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}

			// selection by Geographics
			if (selectionOn == 2) {
				proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message6"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ this.getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
				proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message7") + " " + minDepotCode);
				proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message8") + " " + maxDepotCode);
				// -1 marks an unset route bound; it is neither printed nor added as a condition.
				// Customer and distribution point bounds use -1 the same way. Note number bounds
				// instead use 0 as unset.
				if (minRouteNo != -1L) {
					proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message9") + " " + minRouteNo);
				}
				if (maxRouteNo != -1L) {
					proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message10") + " " + maxRouteNo);
				}
			}
			// selection by clients
			if (selectionOn == 3) {
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message11"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ this.getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
				// Customer and department bounds are printed unconditionally, even when they hold
				// the -1 unset value. The criteria below skip customer bounds at -1.
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message12") + " " + minCustomerNo);
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message13") + " " + maxCustomerNo);
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message14") + " " + minDepartmentCode);
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message15") + " " + maxDepartmentCode);
				if (minDistributionPointNo != -1L) {
					proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message16") + " " + minDistributionPointNo);
				}
				if (maxDistributionPointNo != -1L) {
					proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message17") + " " + maxDistributionPointNo);
				}
			}
			if (selectionOn == 4) {
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message18"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ this.getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}
			// note ranges
			if (minNoteNo != 0L) {
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message19") + " " + minNoteNo);
			}
			if (maxNoteNo != 0L) {
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message20") + " " + maxNoteNo);
			}
			proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message21") + " " + minPackDepCode);
			proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message22") + " " + maxPackDepCode);
			proxyPL.setMessage(" ");
			SelectionCriteria sc = new SelectionCriteria();
			if (maxDeliveryDate == null) {
				// A single date uses operator 1. A range uses 4 for the lower bound and 5 for the
				// upper bound, the same pairing used for every min/max condition below.
				sc.addCondition("deliverydate", 1, deliveryDate,
						9);
			} else {
				sc.addCondition("deliverydate", 4, deliveryDate,
						9);
				sc.addCondition("deliverydate", 5, maxDeliveryDate, 9);
			}
			if (minNoteNo != 0L) {
				sc.addCondition("notenumber", 4, Long.valueOf(minNoteNo), 9);
			}
			if (maxNoteNo != 0L) {
				sc.addCondition("notenumber", 5, Long.valueOf(maxNoteNo), 9);
			}
			// Only notes with status type "PN" and status code "10" are selected at first.
			sc.addCondition("statustype", 1, "PN",
					9);
			sc.addCondition("statuscode", 1, "10",
					9);
			if (selectionOn == 2) {
				if (minRouteNo != -1L) {
					sc.addCondition("routenumber", 4, Long.valueOf(minRouteNo),
							9);
				}
				if (maxRouteNo != -1L) {
					sc.addCondition("routenumber", 5, Long.valueOf(maxRouteNo), 9);
				}
			}
			if (selectionOn == 3) {
				if (minCustomerNo != -1L) {
					sc.addCondition("customernumber", 4, Long.valueOf(minCustomerNo),
							9);
				}
				if (maxCustomerNo != -1L) {
					sc.addCondition("customernumber", 5, Long.valueOf(maxCustomerNo), 9);
				}
				if (minDistributionPointNo != -1L) {
					sc.addCondition("distributionpointnumber", 4,
							Long.valueOf(minDistributionPointNo), 9);
				}
				if (maxDistributionPointNo != -1L) {
					sc.addCondition("distributionpointnumber", 5, Long.valueOf(maxDistributionPointNo),
							9);
				}
			}
			// Cancellation is checked before opening the transaction and after each query, so a
			// cancel never starts the next database step.
			if (progress.isProcessCancelled()) {
				throw new ProcessCancelledException();
			}
			trans = TransactionManager.getInstance().getTransaction(getSession());
			try {
				// A failure here reports to the progress listener, ends the process and returns
				// null. The transaction is still released by the finally block.
				packingNotes = pdPackingNote.getCollectionForCancel(trans, sc, false);
			} catch (Exception e) {
				proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message112"));
				proxyPL.endProcess(getSession());
				ExceptionHandlerServer.handle(e);
				return null;
			}
			if (progress.isProcessCancelled()) {
				throw new ProcessCancelledException();
			}
			// The criteria are reused for a second query. Swapping status code "10" for "20" keeps
			// every other condition, so the second query only differs in status.
			if (alsoReprintInProgress) {
				ArrayList additPackingNotes = null;
				// The removal must match the added condition exactly (field, operator, value and
				// the trailing 9). Otherwise both status codes stay in the criteria and the second
				// query combines them.
				sc.removeCondition("statuscode", 1, "10",
						9);
				sc.addCondition("statuscode", 1, "20",
						9);
				try {
					additPackingNotes = pdPackingNote.getCollectionForCancel(trans, sc, false);
					if (additPackingNotes != null) {
						if (additPackingNotes.size() > 0) {
							// packingNotes can only be null here if the first query returned null.
							// In that case addAll throws, and the outer catch returns the
							// still-empty result list.
							packingNotes.addAll(additPackingNotes);
						}
					}
				} catch (Exception e) {
					proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message113"));
					proxyPL.endProcess(getSession());
					ExceptionHandlerServer.handle(e);
					return null;
				}
			}
			if (progress.isProcessCancelled()) {
				throw new ProcessCancelledException();
			}
			// A null or empty search result returns null, not an empty list, even though nothing
			// failed.
			if (packingNotes == null) {
				return null;
			}
			if (packingNotes.size() == 0) {
				return null;
			}
			Iterator it = packingNotes.iterator();
			while (it.hasNext()) {
				// Cancellation is checked before each note, so a cancel stops the loop within one
				// item. Notes already accepted are dropped, because the cancel path returns null.
				if (progress.isProcessCancelled()) {
					throw new ProcessCancelledException();
				}
				PackingNote pn = (PackingNote) it.next();
				try {
					// Only notes that pass the depot, department and pack-department range checks
					// are kept. These ranges are applied here per note, not in the query criteria.
					if (deliveryService.checkPackingNote(trans, pn, selectionOn, minDepotCode, maxDepotCode, minDepartmentCode, maxDepartmentCode,
							minPackDepCode, maxPackDepCode, businessunitID)) {
						returnPackingNotes.add(pn);
					}
				} catch (Exception e) {
					// A failure on one note is handled and the loop moves on. That note is only
					// left out of the result.
					ExceptionHandlerServer.handle(e);
				}

			}
		} catch (ProcessCancelledException pce) {
			// On cancellation only the raw progress object is ended, not proxyPL. This differs
			// from the query-failure paths above.
			progress.endProcess();
			return null;
		} catch (Exception e) {
			progress.endProcess();
			ExceptionHandlerServer.handle(e);
			// After an unexpected error, notes accepted so far are still returned, not null.
			return returnPackingNotes;
		} finally {
			// Runs on every exit, including the early returns inside the try. trans may still be
			// null if the failure came before it was obtained.
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return returnPackingNotes;
	}

	/**
	 * Same flow as reprintPackingNotes but for status code "30". There is no in-progress second
	 * pass, and the query is further limited by business unit and origin. The return rules are the
	 * same: null on failure, cancellation or no match, and a partial list on an unexpected error.
	 */
	public ArrayList reprintDeliveryNotes(CallbackObject progress, int selectionOn, long ldeliveryDate, long lmaxDeliveryDate, String minDepotCode,
			String maxDepotCode, long minRouteNo, long maxRouteNo, long minCustomerNo, long maxCustomerNo, long minDepartmentCode,
			long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo, long minNoteNo, long maxNoteNo, String minPackDepCode,
			String maxPackDepCode, boolean mentionReprint, long businessunitID) throws ServerArchipelException {
		Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		Date maxDeliveryDate = ABSUtil.fromLongToDate(lmaxDeliveryDate);
		ArrayList returnPackingNotes = new ArrayList();
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		Transaction trans = null;
		ArrayList packingNotes = null;
		try {
			proxyPL.startProcess();
			proxyPL.setMessage(new java.util.Date(System.currentTimeMillis()) + " " + this.getResourceBundle().getString(" proxyPL_Message1") + " "
					+ this.getSession().getSysUserProfile().getName() + " "
					+ this.getResourceBundle().getString("started_Reprint1"));
			proxyPL.setMessage(" ");
			if (selectionOn == 1) {
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message2"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ this.getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}

			// selection by Geographics
			if (selectionOn == 2) {
				proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message6"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ this.getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
				proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message7") + " " + minDepotCode);
				proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message8") + " " + maxDepotCode);
				if (minRouteNo != -1L) {
					proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message9") + " " + minRouteNo);
				}
				if (maxRouteNo != -1L) {
					proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message10") + " " + maxRouteNo);
				}
			}
			// selection by clients
			if (selectionOn == 3) {
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message11"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ this.getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message12") + " " + minCustomerNo);
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message13") + " " + maxCustomerNo);
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message14") + " " + minDepartmentCode);
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message15") + " " + maxDepartmentCode);
				if (minDistributionPointNo != -1L) {
					proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message16") + " " + minDistributionPointNo);
				}
				if (maxDistributionPointNo != -1L) {
					proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message17") + " " + maxDistributionPointNo);
				}
			}
			if (selectionOn == 4) {
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message18"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ this.getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}
			// note ranges
			if (minNoteNo != 0L) {
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message19") + " " + minNoteNo);
			}
			if (maxNoteNo != 0L) {
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message20") + " " + maxNoteNo);
			}
			proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message21") + " " + minPackDepCode);
			proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message22") + " " + maxPackDepCode);
			proxyPL.setMessage(" ");
			SelectionCriteria sc = new SelectionCriteria();
			if (maxDeliveryDate == null) {
				sc.addCondition("deliverydate", 1, deliveryDate,
						9);
			} else {
				sc.addCondition("deliverydate", 4, deliveryDate,
						9);
				sc.addCondition("deliverydate", 5, maxDeliveryDate, 9);
			}
			if (minNoteNo != 0L) {
				sc.addCondition("notenumber", 4, Long.valueOf(minNoteNo), 9);
			}
			if (maxNoteNo != 0L) {
				sc.addCondition("notenumber", 5, Long.valueOf(maxNoteNo), 9);
			}
			sc.addCondition("statustype", 1, "PN",
					9);
			// A single status code, "30", is selected here; it is never widened to other codes.
			sc.addCondition("statuscode", 1, "30",
					9);
			if (selectionOn == 2) {
				if (minRouteNo != -1L) {
					sc.addCondition("routenumber", 4, Long.valueOf(minRouteNo),
							9);
				}
				if (maxRouteNo != -1L) {
					sc.addCondition("routenumber", 5, Long.valueOf(maxRouteNo), 9);
				}
			}
			// customer
			if (selectionOn == 3) {
				if (minCustomerNo != -1L) {
					sc.addCondition("customernumber", 4, Long.valueOf(minCustomerNo),
							9);
				}
				if (maxCustomerNo != -1L) {
					sc.addCondition("customernumber", 5, Long.valueOf(maxCustomerNo), 9);
				}
				if (minDistributionPointNo != -1L) {
					sc.addCondition("distributionpointnumber", 4,
							Long.valueOf(minDistributionPointNo), 9);
				}
				if (maxDistributionPointNo != -1L) {
					sc.addCondition("distributionpointnumber", 5, Long.valueOf(maxDistributionPointNo),
							9);
				}
			}
			// The business unit filters the query here, and it is also passed on to
			// checkPackingNote for each note.
			sc.addCondition("processBU", 1, Long.valueOf(businessunitID), 9);
			// Operator 2 is used with origin 3. That is the only condition using that operator in
			// this class.
			sc.addCondition("origin", 2, Long.valueOf(3L),
					9);
			if (progress.isProcessCancelled()) {
				throw new ProcessCancelledException();
			}
			trans = TransactionManager.getInstance().getTransaction(getSession());
			try {
				packingNotes = pdPackingNote.getCollectionForCancel(trans, sc, false);

			} catch (Exception e) {
				proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message112"));
				proxyPL.endProcess(getSession());
				ExceptionHandlerServer.handle(e);
				return null;
			}
			if (progress.isProcessCancelled()) {
				throw new ProcessCancelledException();
			}
			if (packingNotes == null) {
				return null;
			}
			if (packingNotes.size() == 0) {
				return null;
			}
			Iterator it = packingNotes.iterator();
			while (it.hasNext()) {
				if (progress.isProcessCancelled()) {
					throw new ProcessCancelledException();
				}
				PackingNote pn = (PackingNote) it.next();
				try {
					if (deliveryService.checkPackingNote(trans, pn, selectionOn, minDepotCode, maxDepotCode, minDepartmentCode, maxDepartmentCode,
							minPackDepCode, maxPackDepCode, businessunitID)) {
						returnPackingNotes.add(pn);
					}
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}

			}
		} catch (ProcessCancelledException pce) {
			progress.endProcess();
			return null;
		} catch (Exception e) {
			progress.endProcess();
			ExceptionHandlerServer.handle(e);
			return returnPackingNotes;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return returnPackingNotes;

	}

	/**
	 * Returns false both when nothing qualifies and when the lookup throws, because the exception
	 * is handled and the initial false is kept.
	 */
	public boolean checkBeforeCleanUpDeliveryNotes(int origin, boolean processed, boolean inProgress, boolean cancelled, long ldeliveryDate)
			throws ServerArchipelException {
		Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		Transaction trans = null;
		boolean result = false;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdPackingNote.isAnyBulkOrBinForCleanUp(trans, origin, processed, inProgress, cancelled, deliveryDate);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

}
