/*
 * recallPacks does all its database writes in the transaction the caller passes and neither
 * commits nor rolls back; after a thrown exception that is left to the caller, while finally still
 * closes the progress display. The run and the run-recall flag take effect only if their setters
 * are called before recallPacks. Each pack gets three recall columns, its unique item gets the new
 * status, a scan is created, and the pack is reloaded into the result. The run's recall columns
 * are written last, once for the whole call.
 */
package obvatia.bl.ors;

import java.io.Serializable;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.Employee;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.scan.UniqueORPack;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.ors.IPDSterilizationRun;
import obvatia.dal.ors.IPDUniqueORPack;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Recalls OR packs (of a sterilization run, or chosen ones): each pack gets the recall employee,
 * time and reason, the recalled status and a recall scan; for a run the recall is noted on the
 * run too. Works in the transaction of the caller.
 */
public class RecallPacksExecutor extends MethodObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private transient Session session;
	private transient CallbackObject callbackObject;
	private ArrayList packs;
	private Employee employee;
	private ReasonCode reasonCode;
	private boolean orSterilization;
	private boolean orProductSelection;
	private boolean printPackingNote;
	/**
	 * Stored on the run as "Y" or "N" in its recall report column; it has no effect without a run
	 * recall.
	 */
	private boolean printRecall;
	private boolean printDirectly;
	/**
	 * Only when this is true and a run is set does recallPacks write the recall columns of the
	 * run.
	 */
	private boolean isRecallSterilizationRun;
	/**
	 * When set, its charge number becomes the batch number of each recall scan, even if the run
	 * itself is not being recalled.
	 */
	private SterilizationRun sterilizationRun;

	private transient IPDSterilizationRun pdSterilizationRun;
	private transient IPDUniqueORPack pdUniqueORPack;
	private transient IPDUniqueItem pdUniqueItem;
	private transient IPDScan pdScan;

	public RecallPacksExecutor(Session session, CallbackObject callbackObject, ArrayList packs, Employee employee, ReasonCode reasonCode,
			boolean orSterilization, boolean orProductSelection, boolean printPackingNote, boolean printRecall, boolean printDirectly) {
		super();
		this.session = session;
		this.callbackObject = callbackObject;
		this.packs = packs;
		this.employee = employee;
		this.reasonCode = reasonCode;
		this.orSterilization = orSterilization;
		this.orProductSelection = orProductSelection;
		this.printPackingNote = printPackingNote;
		this.printRecall = printRecall;
		this.printDirectly = printDirectly;
	}

	public boolean isIsRecallSterilizationRun() {
		return isRecallSterilizationRun;
	}

	public void setIsRecallSterilizationRun(boolean isRecallSterilizationRun) {
		this.isRecallSterilizationRun = isRecallSterilizationRun;
	}

	public void setSterilizationRun(SterilizationRun sterilizationRun) {
		this.sterilizationRun = sterilizationRun;
	}

	/**
	 * Recalls the packs.
	 * @return the recalled packs (loaded), for the recall report and the packing notes of their
	 *         pick-up
	 */
	public ArrayList recallPacks(Transaction trans) throws ServerArchipelException {
		ArrayList recalled = new ArrayList();
		ProxyCallbackProgressListener pl = new ProxyCallbackProgressListener(callbackObject);
		// One instant for the whole call: every pack column, item date, scan and the run carry the
		// same timestamp.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Both IDs are looked up once per call, with the session's locale, before any pack is
		// touched.
		long recalledStatusID = AppServer.getInstance().getStatusID("OR", "90", session.getLocale());
		long transactionTypeID = AppServer.getInstance().getTransactionTypeID("634", session.getLocale());
		try {
			pl.startProcess();
			pl.setNoOfUnitsBar(packs != null ? packs.size() : 0);
			if (packs != null) {
				for (Object o : packs) {
					// Packs may be given as Number IDs or as loaded objects.
					long packID = o instanceof Number ? ((Number) o).longValue() : ((PersistentObject) o).getID();
					// Without an employee or reason code the column is written as NULL, clearing
					// any earlier value.
					pdUniqueORPack.updateColumn(trans, "UNIQUEORPACK", "UNIQUEORPACK_ID", packID, "RECALLEMPLOYEE_ID",
							employee != null ? Long.valueOf(employee.getID()) : null, Types.NUMERIC);
					pdUniqueORPack.updateColumn(trans, "UNIQUEORPACK", "UNIQUEORPACK_ID", packID, "RECALLTIMESTAMP", now, Types.TIMESTAMP);
					pdUniqueORPack.updateColumn(trans, "UNIQUEORPACK", "UNIQUEORPACK_ID", packID, "RECALLREASONCODE_ID",
							reasonCode != null ? Long.valueOf(reasonCode.getID()) : null, Types.NUMERIC);

					UniqueItem ui = new UniqueItemPool(packID);
					pdUniqueItem.load(trans, ui);
					// The current status is saved as the previous one before being overwritten;
					// swapping these two lines would store the recalled status in both.
					ui.setPrevStatus(ui.getStatus());
					ui.setStatus(new Status(recalledStatusID));
					ui.setStatusChangeDate(now);
					ui.setLastScanDate(now);
					pdUniqueItem.store(trans, ui);

					// Built after the item is stored, so the scan carries the recalled status and
					// the item's stay and primary ID as they now stand.
					Scan scan = new Scan();
					scan.setTransactionType(new TransactionType(transactionTypeID));
					scan.setReasonCode(reasonCode);
					scan.setStatus(ui.getStatus());
					scan.setStay(ui.getStay());
					scan.setUniqueItemLink(new UniqueItemLink(packID));
					scan.setPrimaryID(ui.getPrimaryID());
					// Business unit and station come from the caller's session, not from the pack.
					scan.setBusinessUnit(session.getCurrentBusinessUnit());
					scan.setScanStation(session.getWorkstationCode());
					scan.setScanTimestamp(now);
					scan.setTimestamp(now);
					if (sterilizationRun != null)
						scan.setBatchnumber(sterilizationRun.getChargeNumber());
					pdScan.create(trans, scan);

					// The pack is reloaded after its columns are updated, so the returned object
					// shows the recall employee, time and reason written here.
					UniqueORPack uop = new UniqueORPack(packID);
					pdUniqueORPack.load(trans, uop);
					recalled.add(uop);
					pl.incrementBar();
				}
			}
			// Written once after the loop, so with a null or empty pack list the run is still
			// marked as recalled.
			if (isRecallSterilizationRun && sterilizationRun != null) {
				long srID = sterilizationRun.getID();
				pdSterilizationRun.updateColumn(trans, "STERILIZATIONRUN", "RECALLEMPLOYEE_ID", srID, employee != null ? Long.valueOf(employee.getID()) : null);
				pdSterilizationRun.updateColumn(trans, "STERILIZATIONRUN", "RECALLREASONCODE_ID", srID, reasonCode != null ? Long.valueOf(reasonCode.getID()) : null);
				pdSterilizationRun.updateColumn(trans, "STERILIZATIONRUN", "RECALLTIMESTAMP", srID, now);
				pdSterilizationRun.updateColumn(trans, "STERILIZATIONRUN", "RECALLREPORTPRINTED", srID, printRecall ? "Y" : "N");
			}
		}
		finally {
			pl.endProcess(session);
		}
		return recalled;
	}
}
