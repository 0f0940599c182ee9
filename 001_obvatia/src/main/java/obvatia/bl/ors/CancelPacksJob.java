/*
 * Cancels many OR packs as one unit of work and reports progress while doing it. The progress bar
 * is sized to the number of entries, and every pack is cancelled through the pack data access in
 * the same transaction. The transaction is committed only after the last pack, so one failure
 * rolls back every cancellation. The reason, employee and status are the same for every pack.
 */
package obvatia.bl.ors;

import java.io.Serializable;
import java.util.List;

import obvatia.bl.MethodObject;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.ors.IPDUniqueORPack;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Cancels OR packs with a reason and the cancelling employee, in one transaction. Each entry of
 * the IDs holds the ID of the pack and, as second element, the charge number it had.
 */
public class CancelPacksJob extends MethodObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private transient Session session;
	private transient CallbackObject callbackObject;
	/**
	 * Each inner list needs a Number at index 0, and index 1 is optional: [1234L, "A7"] cancels
	 * pack 1234 with charge "A7", while [1234L] passes a null charge.
	 */
	private List<List<Object>> useIDs;
	private long cancelReasonID;
	private long employeeCancel;
	private int cancelStatus;

	private transient IPDUniqueORPack pdUniqueORPack;

	public CancelPacksJob(Session session, CallbackObject callbackObject, List<List<Object>> useIDs, long cancelReasonID, long employeeCancel, int cancelStatus) {
		super();
		this.session = session;
		this.callbackObject = callbackObject;
		this.useIDs = useIDs;
		this.cancelReasonID = cancelReasonID;
		this.employeeCancel = employeeCancel;
		this.cancelStatus = cancelStatus;
	}

	public void cancelPacks() throws ServerArchipelException {
		ProxyCallbackProgressListener pl = new ProxyCallbackProgressListener(callbackObject);
		Transaction trans = null;
		try {
			pl.startProcess();
			// A null list is handled like an empty one: the bar gets 0 units, no pack is touched
			// and an empty transaction is still committed.
			pl.setNoOfUnitsBar(useIDs != null ? useIDs.size() : 0);
			trans = TransactionManager.getInstance().getTransaction(session);
			if (useIDs != null) {
				for (List<Object> entry : useIDs) {
					long packID = ((Number) entry.get(0)).longValue();
					String chargeNumber = entry.size() > 1 && entry.get(1) != null ? entry.get(1).toString() : null;
					pdUniqueORPack.cancelPack(trans, packID, cancelReasonID, employeeCancel, chargeNumber, cancelStatus);
					pl.incrementBar();
				}
			}
			trans.commit();
		}
		catch (Exception e) {
			if (trans != null)
				trans.rollback();
			ExceptionHandlerServer.handle(e);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
			pl.endProcess(session);
		}
	}
}
