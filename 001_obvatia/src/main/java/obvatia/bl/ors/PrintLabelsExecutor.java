/*
 * The four public entry points share one pattern: take a transaction for the session from
 * TransactionManager and do all work in it. They commit at the end; on any exception they roll
 * back if a transaction was obtained and pass the exception to ExceptionHandlerServer.handle, and
 * the transaction is released in finally. New labels come through makePacks, which creates an
 * item, a pack, a scan and a print queue entry per unit. Existing packs go through printPack,
 * which reloads pack and item and queues a label. The data access fields are transient, so they
 * are not serialized with the object.
 */
package obvatia.bl.ors;

import java.io.Serializable;
import java.util.ArrayList;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.plant.Employee;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.scan.UniqueORPack;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.ors.IPDOrLabelsPerWorkstation;
import obvatia.dal.ors.IPDProductORPack;
import obvatia.dal.ors.IPDSterilizationRun;
import obvatia.dal.ors.IPDUniqueORPack;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

/**
 * Makes the labels of OR packs: new packs (unique item, pack, scan) for the label demand of a
 * workstation or of a cleanroom, the labels of an approved charge, and reprints; each run in its
 * own transaction, its progress followed through the callback. Each returns the print queue
 * entries it made.
 */
public class PrintLabelsExecutor extends MethodObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Status of an approved sterilization run. */
	private static final int SR_APPROVED = 2;

	private transient Session session;
	private transient CallbackObject callbackObject;
	/**
	 * Pack IDs read by reprintLabels only; each element must be a Number, otherwise the cast
	 * throws and the whole reprint rolls back.
	 */
	private ArrayList IDs;
	private long workstationID;
	/**
	 * When positive, becomes the employee of every pack made by makePacks; 0 or less gives the
	 * packs no employee.
	 */
	private long employeeID;
	/**
	 * Only sizes the progress bar of printLabels; the number of rows actually fetched is not
	 * checked against it.
	 */
	private int noOfORLW;

	private transient IPDOrLabelsPerWorkstation pdOrLabelsPerWorkstation;
	private transient IPDProductORPack pdProductORPack;
	private transient IPDProduct pdProduct;
	private transient IPDSterilizationRun pdSterilizationRun;
	private transient IPDUniqueORPack pdUniqueORPack;
	private transient IPDUniqueItem pdUniqueItem;
	private transient OrsService orsService;

	public PrintLabelsExecutor(Session session, CallbackObject callbackObject, ArrayList IDs, long workstationID, long employeeID, int noOfORLW) {
		super();
		this.session = session;
		this.callbackObject = callbackObject;
		this.IDs = IDs;
		this.workstationID = workstationID;
		this.employeeID = employeeID;
		this.noOfORLW = noOfORLW;
	}

	/**
	 * New packs for the label demand of the workstation (its OR labels rows), which is used up.
	 */
	public ArrayList<PrintQueue> printLabels() throws ServerArchipelException {
		ArrayList<PrintQueue> labels = new ArrayList<PrintQueue>();
		ProxyCallbackProgressListener pl = new ProxyCallbackProgressListener(callbackObject);
		Transaction trans = null;
		try {
			pl.startProcess();
			pl.setNoOfUnitsBar(noOfORLW);
			trans = TransactionManager.getInstance().getTransaction(session);
			SelectionCriteria sc = new SelectionCriteria();
			// Fetches only the demand rows of the workstation given at construction.
			sc.addCondition("WORKSTATION_ID", 1, Long.valueOf(workstationID), 9);
			ArrayList rows = pdOrLabelsPerWorkstation.getCollection(trans, sc);
			// A null result means no rows: nothing is made, and the empty transaction is still
			// committed.
			if (rows != null) {
				for (Object o : rows) {
					OrLabelsPerWorkstation row = (OrLabelsPerWorkstation) o;
					// Product, size and finishing method must all be set on the row; a null one
					// throws, and the catch rolls back every pack and removal made so far.
					makePacks(trans, row.getProduct().getID(), row.getSize().getID(), row.getFinishingMethod().getID(), row.getQuantity(), labels);
					// Removing the row after its packs, in the same transaction, consumes the
					// demand; a row with quantity 0 or less makes no packs but is still removed.
					pdOrLabelsPerWorkstation.remove(trans, row.getID());
					pl.incrementBar();
				}
			}
			// Committed once after the last row, so a failure in any row reaches the rollback
			// before anything is committed.
			trans.commit();
		}
		catch (Exception e) {
			if (trans != null)
				trans.rollback();
			ExceptionHandlerServer.handle(e);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
			// Runs in finally after the transaction is released, including when the work failed,
			// so the progress display is closed.
			pl.endProcess(session);
		}
		return labels;
	}

	/**
	 * New packs for the given label demand of the cleanroom (OR labels rows or their DTOs).
	 */
	public ArrayList<PrintQueue> printCleanRoomLabels(ArrayList orLabelsPerWorkstation) throws ServerArchipelException {
		ArrayList<PrintQueue> labels = new ArrayList<PrintQueue>();
		ProxyCallbackProgressListener pl = new ProxyCallbackProgressListener(callbackObject);
		Transaction trans = null;
		try {
			pl.startProcess();
			// A null list gives an empty bar and no packs, but a transaction is still taken and
			// committed.
			pl.setNoOfUnitsBar(orLabelsPerWorkstation != null ? orLabelsPerWorkstation.size() : 0);
			trans = TransactionManager.getInstance().getTransaction(session);
			if (orLabelsPerWorkstation != null) {
				for (Object o : orLabelsPerWorkstation) {
					// The list may mix DTOs and entity rows; anything else fails the cast in the
					// else branch and rolls back the whole batch.
					if (o instanceof DTOOrLabelsPerWorkstation) {
						DTOOrLabelsPerWorkstation dto = (DTOOrLabelsPerWorkstation) o;
						// The DTO's quantity is narrowed to int by the cast; e.g. a value of 3
						// makes three packs, and 0 or less makes none.
						makePacks(trans, dto.getProductID(), dto.getSizeDefinitionID(), dto.getFinishingMethodID(), (int) dto.getQuantity(), labels);
					}
					else {
						// Entity rows are only read: unlike printLabels, nothing is removed, so
						// the stored demand is left as it was.
						OrLabelsPerWorkstation row = (OrLabelsPerWorkstation) o;
						makePacks(trans, row.getProduct().getID(), row.getSize().getID(), row.getFinishingMethod().getID(), row.getQuantity(), labels);
					}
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
		return labels;
	}

	/**
	 * Approves the charge of the sterilization run (charge number, approving employee) and makes
	 * the labels of its packs.
	 */
	public ArrayList<PrintQueue> approveCharge(long sterilizationRunID, String chargeNumber, long treatmentTypeID, boolean chargeForCleanRoom, long approvalEmployeeID) throws ServerArchipelException {
		ArrayList<PrintQueue> labels = new ArrayList<PrintQueue>();
		// No progress listener here, so the callback is not told of this work.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(session);
			// A null or empty charge number leaves the stored one unchanged; e.g. "" writes
			// nothing.
			if (chargeNumber != null && chargeNumber.length() > 0)
				pdSterilizationRun.updateChargeNumber(trans, sterilizationRunID, chargeNumber);
			// An ID of 0 or less keeps the current approving employee column.
			if (approvalEmployeeID > 0)
				pdSterilizationRun.updateColumn(trans, "STERILIZATIONRUN", "APPROVALEMPLOYEE_ID", sterilizationRunID, Long.valueOf(approvalEmployeeID));
			// The status is written on every call, whatever charge number or employee is given.
			pdSterilizationRun.updateStatus(trans, sterilizationRunID, SR_APPROVED);
			// a cleanroom charge has no pack labels; its batches are labelled at the cleanroom
			if (!chargeForCleanRoom) {
				ArrayList packs = pdUniqueORPack.getAllPacksForSterilizationRun(trans, sterilizationRunID);
				if (packs != null) {
					for (Object o : packs) {
						// The pack list may hold plain IDs as Numbers or loaded objects; both
						// yield the pack ID.
						long packID = o instanceof Number ? ((Number) o).longValue() : ((obvatia.bl.PersistentObject) o).getID();
						// A treatment type ID of 0 or less leaves each pack's treatment type as it
						// is.
						if (treatmentTypeID > 0)
							pdUniqueORPack.updateTreatmentType(trans, treatmentTypeID, packID);
						// The label is printed after the treatment type update, from the pack as
						// reloaded within this transaction.
						PrintQueue pq = printPack(trans, packID);
						// A pack for which no print queue entry is made is skipped, so the result
						// can be shorter than the pack list.
						if (pq != null)
							labels.add(pq);
					}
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
		}
		return labels;
	}

	/**
	 * A new label of each pack of the IDs.
	 */
	public ArrayList<PrintQueue> reprintLabels() throws ServerArchipelException {
		ArrayList<PrintQueue> labels = new ArrayList<PrintQueue>();
		ProxyCallbackProgressListener pl = new ProxyCallbackProgressListener(callbackObject);
		Transaction trans = null;
		try {
			pl.startProcess();
			pl.setNoOfUnitsBar(IDs != null ? IDs.size() : 0);
			trans = TransactionManager.getInstance().getTransaction(session);
			if (IDs != null) {
				for (Object o : IDs) {
					// Reuses the existing pack and item: no new item, pack or scan is made, only
					// another print queue entry.
					PrintQueue pq = printPack(trans, ((Number) o).longValue());
					if (pq != null)
						labels.add(pq);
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
		return labels;
	}

	/** The quantity of new packs of the product, size and finishing method, each with its label. */
	private void makePacks(Transaction trans, long productID, long sizeDefinitionID, long finishingMethodID, int quantity, ArrayList<PrintQueue> labels) throws ServerArchipelException {
		// Returns before loading the product, so a zero or negative quantity does no database
		// work.
		if (quantity <= 0)
			return;
		// The product is loaded once, from the OR pack data and then the product info, and is
		// shared by every pack of this call.
		ProductORPack productORPack = new ProductORPack(productID);
		pdProductORPack.load(trans, productORPack);
		pdProduct.loadInfo(trans, productORPack);
		// One Employee object carrying only the ID serves all packs of the call.
		Employee employee = employeeID > 0 ? new Employee(employeeID) : null;
		// Per unit the order is fixed: the unique item first, then the pack built on it, then the
		// scan of both, then the print queue entry for both. E.g. quantity 3 gives three of each
		// and at most three labels.
		for (int i = 0; i < quantity; i++) {
			UniqueItem ui = orsService.generateUniqueItemForORS(trans, -1, productORPack, sizeDefinitionID, finishingMethodID, null);
			UniqueORPack uop = orsService.generateUniqueORPackForORS(trans, productORPack, ui, employee, null, -1);
			orsService.generateScanRecordForORS(trans, ui, uop);
			PrintQueue pq = orsService.createPrintQueueForTSORS(trans, uop, ui);
			if (pq != null)
				labels.add(pq);
		}
	}

	/** A label of the pack. */
	private PrintQueue printPack(Transaction trans, long packID) throws ServerArchipelException {
		UniqueORPack uop = new UniqueORPack(packID);
		pdUniqueORPack.load(trans, uop);
		// The item is loaded under the pack's own ID, so this code takes pack and item to share
		// one key.
		UniqueItem ui = new UniqueItemPool(packID);
		pdUniqueItem.load(trans, ui);
		// May return null; both callers leave such packs out of their result.
		return orsService.createPrintQueueForTSORS(trans, uop, ui);
	}
}
