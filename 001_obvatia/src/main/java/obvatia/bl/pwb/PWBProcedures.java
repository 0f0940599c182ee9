/*
 * Runs the residential item work of the scan stations. A scanned item is looked up and checked
 * against batch, presort and customer, and is then counted in, presorted, counted out or has its
 * outscan undone; product changes, new labels, client delivery notes and their route data are also
 * handled here. The public scan methods load the item through loadItem, find or make the note, and
 * then go through addToLine (note line counts), a ClientDeliveryNoteLineScan row (the inscan and
 * outscan pair) and createScan (the scan record). Every call uses the Transaction it is given, and
 * the delegate fields must be set before any method runs.
 */
package obvatia.bl.pwb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Color;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.SpecialScan;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDLabelPrinter;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.garment.IPDStay;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.pwb.IPDBatch;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.pwb.IPDClientDeliveryNoteLine;
import obvatia.dal.pwb.IPDClientDeliveryNoteLineScan;
import obvatia.dal.pwb.IPDCustomerResidentialSettings;
import obvatia.dal.pwb.IPDDepartmentRoom;
import obvatia.dal.pwb.IPDLTXSortingStation;
import obvatia.dal.pwb.IPDPresortBatch;
import obvatia.dal.pwb.IPDResidentialItemScan;
import obvatia.dal.pwb.IPDUniqueResidentialItem;
import obvatia.dal.pwb.IPDUniqueResidentialItemFlag;
import obvatia.dal.pwb.IPDUniqueResidentialItemProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import org.apache.log4j.Logger;

/**
 * The residential (PWB) procedures: the work of the scan stations and of the client delivery
 * notes, on the session of the caller; each method runs inside the caller's transaction. The
 * persistence delegates are filled by MethodObject.
 */
public class PWBProcedures extends MethodObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(PWBProcedures.class);

	/** Bits of checkExportPathForLCTSort: the path is a writable folder / it already holds files. */
	private static final byte EXPORTPATH_VALID = 0b01;
	private static final byte EXPORTPATH_HASFILES = 0b10;

	/**
	 * Gives the locale, user, workstation and current business unit. Like the delegates it is
	 * transient, so a deserialized instance holds none of them until they are set again.
	 */
	protected transient Session session;
	/**
	 * The server message bundle in the session's locale; every refusal message below is read from
	 * it.
	 */
	protected transient ABSResourceBundle res;

	/** Stays of the residential items (stay type 5). */
	private static final int STAY_INSCAN = 10;
	private static final int STAY_ATCUSTOMER = 20;

	/** Transaction types of the residential scans made here. */
	private static final String TT_INSCAN = "92";
	private static final String TT_OUTSCAN = "93";
	private static final String TT_PRESORT = "94";
	private static final String TT_LABEL = "34";
	private static final String TT_MODIFYPRODUCT = "80";
	private static final String TT_PRODUCTCHANGE = "81";
	private static final String TT_SIZECHANGE = "82";

	/**
	 * These persistence delegates are never set by this class itself, and each method uses them
	 * inside the Transaction it is given.
	 */
	protected transient IPDClientDeliveryNote pdClientDeliveryNote;
	protected transient IPDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	protected transient IPDClientDeliveryNoteLineScan pdClientDeliveryNoteLineScan;
	protected transient IPDPresortBatch pdPresortBatch;
	protected transient IPDBatch pdBatch;
	protected transient IPDClient pdClient;
	protected transient IPDCustomer pdCustomer;
	protected transient IPDCustomerResidentialSettings pdCustomerResidentialSettings;
	protected transient IPDDepartmentRoom pdDepartmentRoom;
	protected transient IPDUniqueResidentialItem pdUniqueResidentialItem;
	protected transient IPDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
	protected transient IPDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;
	protected transient IPDResidentialItemScan pdResidentialItemScan;
	protected transient IPDLTXSortingStation pdLTXSortingStation;
	protected transient IPDProduct pdProduct;
	protected transient IPDSizeDefinition pdSizeDefinition;
	protected transient IPDStatus pdStatus;
	protected transient IPDStay pdStay;
	protected transient IPDFinishingMethod pdFinishingMethod;
	protected transient IPDBusinessUnit pdBusinessUnit;
	protected transient IPDLabelPrinter pdLabelPrinter;
	protected transient IPDRouteControl pdRouteControl;
	protected transient IPDRoute pdRoute;
	protected transient ScanService scanService;
	protected transient ApplicationAccessService applicationAccessService;
	protected transient DeliveryService deliveryService;
	protected transient PWBService pwbService;

	/**
	 * The bundle is fixed here, so a later change of the session's locale does not change these
	 * messages; a null session fails on getLocale.
	 */
	public PWBProcedures(Session session) throws ServerArchipelException {
		super();
		this.session = session;
		this.res = ABSResourceBundle.getBundle("ServerMessages_Res", session.getLocale());
	}

	/**
	 * Checks the export folder of the LCT sort interface: bit 0 is set when the path is a folder
	 * the server can write to, bit 1 when it already holds files.
	 */
	public byte checkExportPathForLCTSort(String path) throws ServerArchipelException {
		// Example results: a writable folder with two files gives 0b11 (3), an empty writable
		// folder gives 0b01 (1), and a missing, non-folder or read-only path gives 0.
		byte fileInfo = 0b00;
		// A null or blank path counts as not valid, and the file system is not touched.
		if (path == null || path.trim().length() == 0)
			return fileInfo;
		File folder = new File(path);
		if (folder.isDirectory() && folder.canWrite()) {
			fileInfo |= EXPORTPATH_VALID;
			// listFiles returns null on an I/O error; that case is treated like an empty folder,
			// so only bit 0 is set.
			File[] files = folder.listFiles();
			if (files != null && files.length > 0)
				fileInfo |= EXPORTPATH_HASFILES;
		}
		return fileInfo;
	}

	/**
	 * Deletes the files left in the export folder (and in its sub folders); the folder itself stays.
	 */
	public void deleteFiles(File parent) throws ServerArchipelException {
		// listFiles returns null when parent is not a folder or cannot be read, so a plain file or
		// a missing path ends here and nothing is deleted.
		File[] files = parent.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory()) {
				// A sub folder is emptied first, because File.delete fails on a folder that still
				// holds files.
				deleteFiles(file);
			}
			// A failed delete is only logged. The loop goes on and the method does not throw, so a
			// caller cannot tell that files were left behind.
			if (!file.delete()) {
				logger.warn("Could not delete " + file.getAbsolutePath());
			}
		}
	}

	/**
	 * The next delivery date of the customer (and of the department, when given) from the batch
	 * date on, skipping the non-business days; null when the customer has none.
	 */
	public java.sql.Date getNextDeliveryDateAtOutscan(Transaction trans, Customer customer, Batch batch, Department department) throws ServerArchipelException {
		DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures();
		// The batch and customer must not be null. Without a batch date, today is used as the
		// start.
		Date fromDate = batch.getBatchDate() != null ? batch.getBatchDate() : new java.sql.Date(System.currentTimeMillis());
		// -1 is passed when no department is given.
		long departmentID = (department != null) ? department.getID() : -1L;
		return deliverySchemeProcedures.getNextDeliveryDate(trans, fromDate, customer.getID(), departmentID, 0, true);
	}

	/**
	 * The client delivery note of the client in the batches of a bulk master batch (not an
	 * additional note), fully loaded; null when the client has none there yet.
	 */
	public ClientDeliveryNote getClientDeliveryNoteForBulk(Transaction trans, long clientID, long masterBatchID, long routeID) throws ServerArchipelException {
		// A result of -1 from the lookup means no note. Any other ID is loaded in full with load
		// rather than loadInfo, so the caller gets the complete note.
		long clientDeliveryNoteID = pdClientDeliveryNote.getClientDelNoteIDInBulkBatch(trans, clientID, masterBatchID);
		if (clientDeliveryNoteID == -1)
			return null;
		ClientDeliveryNote cdn = new ClientDeliveryNote(clientDeliveryNoteID);
		pdClientDeliveryNote.load(trans, cdn);
		return cdn;
	}

	/**
	 * Makes the presort batch of the batch and presort number (open, no residential delivery notes
	 * yet, for the delivery date) when it does not exist yet.
	 */
	public void createPresortBatchIfNotExists(Transaction trans, long batchID, Integer presortNumber, java.sql.Date deliveryDate) throws ServerArchipelException {
		// A positive ID from the lookup means this batch and presort number pair already exists.
		// presortNumber must not be null, because it is unboxed here.
		if (pdPresortBatch.getUniquePresortBatch(trans, batchID, presortNumber.intValue()) > 0)
			return;
		PresortBatch presortBatch = new PresortBatch();
		presortBatch.setBatch(new Batch(batchID));
		presortBatch.setPresortNumber(presortNumber.intValue());
		presortBatch.setClosed(false);
		presortBatch.setRdnCreated(0);
		presortBatch.setDeliveryDate(deliveryDate);
		pdPresortBatch.create(trans, presortBatch);
	}

	// ------------------------------------------------------------------
	// Lookups of a scanned residential item
	// ------------------------------------------------------------------

	/**
	 * The scan info of the item with the ID code (primary or secondary ID), without checks against
	 * a batch; null when no item has the code.
	 */
	public URIScanInfo getURIforINSCAN(Transaction trans, String idCode) throws ServerArchipelException {
		// An ID of 0 or less means no item has the code.
		long uriID = pdUniqueResidentialItem.getUniqueResidentialItemID(trans, idCode, true);
		if (uriID <= 0)
			return null;
		// No show-flag list is passed, so the info keeps every flag of the item.
		return makeURIScanInfo(trans, loadItem(trans, uriID), idCode, null);
	}

	/**
	 * The scan info of the item for the inscan: its client must belong to the customer of the
	 * batch when the batch is a customer's bulk batch; an item already scanned in and not yet out
	 * is refused (PWBException with the scan info).
	 */
	public URIScanInfo getURIforINSCAN(Transaction trans, String idCode, long batchID, boolean bulkScan, ArrayList showFlags, boolean shouldTriggerUnknownIDException) throws ServerArchipelException {
		long uriID = pdUniqueResidentialItem.getUniqueResidentialItemID(trans, idCode, true);
		if (uriID <= 0) {
			// The caller chooses between an exception that names the code and a null result.
			if (shouldTriggerUnknownIDException)
				throw new ServerArchipelException(res.getString("msgUnknownIDCode") + " " + idCode);
			return null;
		}
		UniqueResidentialItem uri = loadItem(trans, uriID);
		URIScanInfo info = makeURIScanInfo(trans, uri, idCode, showFlags);
		// The customer check runs only for bulk scans that have a batch. A batch without a
		// customer lets any item through.
		if (bulkScan && batchID > 0) {
			Batch batch = new Batch(batchID);
			pdBatch.loadInfo(trans, batch);
			if (batch.getCustomer() != null && batch.getCustomer().getID() != info.getCustomerID())
				throw new PWBException(res.getString("msgItemOfOtherCustomer"), info);
		}
		// The item counts as scanned in when its production info has an inscan time but no outscan
		// time.
		ClientDeliveryNoteLineScan cdnls = pdUniqueResidentialItem.getProductionInformation(trans, uriID);
		if (cdnls != null && cdnls.getInscanTimestamp() != null && cdnls.getOutscanTimestamp() == null) {
			pdUniqueResidentialItem.loadBatchInfo(trans, info);
			// The batch found by loadBatchInfo is copied into the info's inscan batch ID, and the
			// PWBException below carries it too.
			info.setInscanBatchID(info.getBatchID());
			// An open inscan in a different batch is not refused; only a second inscan in the same
			// batch is. Example: an item open in batch 12 scanned with batchID 12 throws, while
			// with batchID 15 the info is returned.
			if (batchID > 0 && info.getBatchID() == batchID)
				throw new PWBException(res.getString("msgItemAlreadyScannedIn"), info);
		}
		return info;
	}

	/**
	 * The scan info of the item for the presort: the presort number of its client goes in the
	 * sorting info.
	 */
	public URIScanInfo getURIforPRESORT(Transaction trans, String idCode, ArrayList showFlags) throws ServerArchipelException {
		long uriID = pdUniqueResidentialItem.getUniqueResidentialItemID(trans, idCode, true);
		// Unlike the inscan lookups, an unknown code here always throws.
		if (uriID <= 0)
			throw new ServerArchipelException(res.getString("msgUnknownIDCode") + " " + idCode);
		UniqueResidentialItem uri = loadItem(trans, uriID);
		URIScanInfo info = makeURIScanInfo(trans, uri, idCode, showFlags);
		// An item without a client gets sorting info 0.
		info.setSortingInfo(uri.getClient() != null ? uri.getClient().getPresortNumber() : 0);
		pdUniqueResidentialItem.loadBatchInfo(trans, info);
		return info;
	}

	/**
	 * The scan info of the item for the outscan: the item must be scanned in (in the batch, when
	 * one is given, unless it is a late scan) and not yet out; the box of its client's note in the
	 * batch goes with it.
	 */
	public URIScanInfo getURIforOUTSCAN(Transaction trans, String idCode, long batchID, boolean bulkScan, boolean late, int presortNumber, ArrayList showFlags, boolean throwUnknownIDException) throws ServerArchipelException {
		long uriID = pdUniqueResidentialItem.getUniqueResidentialItemID(trans, idCode, true);
		if (uriID <= 0) {
			if (throwUnknownIDException)
				throw new ServerArchipelException(res.getString("msgUnknownIDCode") + " " + idCode);
			return null;
		}
		UniqueResidentialItem uri = loadItem(trans, uriID);
		URIScanInfo info = makeURIScanInfo(trans, uri, idCode, showFlags);
		// The batch info is loaded before the checks, so every PWBException below carries it.
		pdUniqueResidentialItem.loadBatchInfo(trans, info);
		ClientDeliveryNoteLineScan cdnls = pdUniqueResidentialItem.getProductionInformation(trans, uriID);
		boolean scannedIn = cdnls != null && cdnls.getInscanTimestamp() != null && cdnls.getOutscanTimestamp() == null;
		// Only a late scan may go on without an open inscan; any other scan must find the item
		// scanned in.
		if (!scannedIn && !late)
			throw new PWBException(res.getString("msgItemNotScannedIn"), info);
		if (scannedIn) {
			info.setInscanBatchID(info.getBatchID());
			// The item passes when its inscan batch or its master batch is the given batch.
			// Example: inscan in batch 12 with master 10 passes for batchID 10 or 12 and fails for
			// 15. A late scan skips this check.
			if (!late && batchID > 0 && info.getBatchID() != batchID && info.getMasterBatchID() != batchID)
				throw new PWBException(res.getString("msgItemInOtherBatch"), info);
		}
		// The presort check also applies to late scans. A presortNumber of 0 or less turns it off,
		// and an item without a client passes.
		if (presortNumber > 0 && uri.getClient() != null && uri.getClient().getPresortNumber() != presortNumber)
			throw new PWBException(res.getString("msgItemOfOtherPresort"), info);
		if (batchID > 0 && uri.getClient() != null) {
			// When the client has no note in the batch yet, the box number stays as
			// makeURIScanInfo left it.
			long cdnID = pdClientDeliveryNote.getClientDelNoteIDInBatch(trans, uri.getClient().getID(), batchID, 0);
			if (cdnID > 0) {
				ClientDeliveryNote cdn = new ClientDeliveryNote(cdnID);
				pdClientDeliveryNote.loadInfo(trans, cdn);
				info.setBoxNumber(cdn.getBoxNumber());
			}
		}
		return info;
	}

	/**
	 * As getURIforOUTSCAN, with the row and position of the client's location in the sort session
	 * of the sorting device.
	 */
	public URIScanInfo getURIforOUTSCANSORTDEVICE(Transaction trans, String idCode, long batchID, boolean bulkScan, boolean late, int presortNumber, ArrayList showFlags, long sortSessionID) throws ServerArchipelException {
		// true is passed for the unknown-code flag, so an unknown code throws here instead of
		// returning null.
		URIScanInfo info = getURIforOUTSCAN(trans, idCode, batchID, bulkScan, late, presortNumber, showFlags, true);
		// Without a sort session (ID 0 or less), the row and position codes are not filled.
		if (info != null && sortSessionID > 0)
			pdLTXSortingStation.loadRowCodeAndPositionCode(trans, info, sortSessionID);
		return info;
	}

	/**
	 * The client that the item has to go to when it was moved to another client after its inscan:
	 * its new client when it differs from the client of the note it was scanned in on; null when
	 * it was not moved.
	 */
	public Client getClientToMove(Transaction trans, long uriID, boolean late) throws ServerArchipelException {
		UniqueResidentialItem uri = loadItem(trans, uriID);
		ClientDeliveryNoteLineScan cdnls = pdUniqueResidentialItem.getProductionInformation(trans, uriID);
		// No production info, no inscan line, or no client on the item means there is nothing to
		// move.
		if (cdnls == null || cdnls.getInscanClientDeliveryNoteLine() == null || uri.getClient() == null)
			return null;
		ClientDeliveryNote inscanNote = cdnls.getInscanClientDeliveryNoteLine().getClientDeliveryNote();
		if (inscanNote == null)
			return null;
		// The note of the inscan line is loaded to learn the client it was made for.
		pdClientDeliveryNote.loadInfo(trans, inscanNote);
		// When the note's client and the item's client are the same, the item was not moved.
		if (inscanNote.getClient() == null || inscanNote.getClient().getID() == uri.getClient().getID())
			return null;
		// The client is read again by ID rather than taken from the item.
		return pdClient.getClientByID(trans, uri.getClient().getID());
	}

	// ------------------------------------------------------------------
	// Scans
	// ------------------------------------------------------------------

	/**
	 * Inscan of the item in a bulk batch: on the given note, else on the client's note in the
	 * bulk master batch, else on a new note of the client in the batch.
	 */
	public void processURIforINSCANBulk(Transaction trans, long uriID, long batchID, long customerID, long routeID, long cdnID, ArrayList scanFlags, ArrayList showFlags, boolean updateLabel, long newClientID) throws ServerArchipelException {
		UniqueResidentialItem uri = loadItem(trans, uriID);
		// The move runs before the note lookup, so the note chosen below belongs to the new
		// client.
		if (newClientID > 0)
			moveItemToClient(trans, uri, newClientID, batchID);
		ClientDeliveryNote cdn = null;
		if (cdnID > 0) {
			cdn = new ClientDeliveryNote(cdnID);
			pdClientDeliveryNote.loadInfo(trans, cdn);
		}
		else {
			Batch batch = new Batch(batchID);
			pdBatch.loadInfo(trans, batch);
			// A batch that is not part of a bulk master batch acts as its own master.
			long masterBatchID = batch.getBulkMasterBatch() != null ? batch.getBulkMasterBatch().getID() : batchID;
			// On this path the item must have a client, because its ID is read here without a
			// check.
			cdn = getClientDeliveryNoteForBulk(trans, uri.getClient().getID(), masterBatchID, routeID);
			if (cdn == null) {
				Client client = pdClient.getClientByID(trans, uri.getClient().getID());
				// The customer is loaded with its delivery days and residential settings because
				// the presort setting is read from it just below and the new note takes this
				// customer.
				Customer customer = loadCustomerForNote(trans, client.getCustomer().getID());
				client.setCustomer(customer);
				// Origin 2, bulk true and not additional; this overload uses the session's
				// business unit and stores the note.
				cdn = createClientDeliveryNote(trans, batch, client, null, null, null, null, 0.0, 0.0, 0, null, null, null, 2,
						customer.getCustomerResidentialSettings().isPresortCustomer(), true, false);
			}
		}
		inscan(trans, uri, cdn, scanFlags, updateLabel);
	}

	/**
	 * Inscan of the item on the client delivery note of its client.
	 */
	public void processURIforINSCANClient(Transaction trans, long uriID, long cdnID, ArrayList scanFlags, ArrayList showFlags, boolean updateLabel, long newClientID) throws ServerArchipelException {
		UniqueResidentialItem uri = loadItem(trans, uriID);
		ClientDeliveryNote cdn = new ClientDeliveryNote(cdnID);
		// The note is loaded first so its batch is known for the move.
		pdClientDeliveryNote.loadInfo(trans, cdn);
		if (newClientID > 0)
			moveItemToClient(trans, uri, newClientID, cdn.getBatch() != null ? cdn.getBatch().getID() : -1);
		inscan(trans, uri, cdn, scanFlags, updateLabel);
	}

	/**
	 * Presort scan of the item: a scan record with the flags of the user; the presort batch of
	 * the inscan batch and the presort number of the client is made when missing.
	 */
	public void processURIforPRESORT(Transaction trans, long uriID, ArrayList scanFlags, ArrayList showFlags) throws ServerArchipelException {
		UniqueResidentialItem uri = loadItem(trans, uriID);
		ClientDeliveryNoteLineScan cdnls = pdUniqueResidentialItem.getProductionInformation(trans, uriID);
		// The note is reached through the inscan line of the production info. Without one, the
		// scan is recorded with no batch, note or line.
		ClientDeliveryNote inscanNote = (cdnls != null && cdnls.getInscanClientDeliveryNoteLine() != null) ? cdnls.getInscanClientDeliveryNoteLine().getClientDeliveryNote() : null;
		Batch batch = null;
		if (inscanNote != null) {
			pdClientDeliveryNote.loadInfo(trans, inscanNote);
			batch = inscanNote.getBatch();
			// A presort batch is made only when the client has a presort number above 0; it takes
			// the inscan note's delivery date.
			if (batch != null && uri.getClient() != null && uri.getClient().getPresortNumber() > 0)
				createPresortBatchIfNotExists(trans, batch.getID(), Integer.valueOf(uri.getClient().getPresortNumber()), inscanNote.getDeliveryDate());
		}
		// The scan record is made in every case, even when no presort batch was made or found.
		createScan(trans, uri, TT_PRESORT, batch, inscanNote, cdnls != null ? cdnls.getInscanClientDeliveryNoteLine() : null, scanFlags);
	}

	/**
	 * Special scan of the item (dialog of the special scans): a scan record with the transaction
	 * type of the special scan and the flags of the user.
	 */
	public void processURIforSpecialScan(Transaction trans, long uriID, ArrayList scanFlags, ArrayList showFlags, SpecialScan specialScan) throws ServerArchipelException {
		UniqueResidentialItem uri = loadItem(trans, uriID);
		SelectionCriteria sc = new SelectionCriteria();
		// The same criteria, on the special scan's ID, serve both queries below.
		sc.addCondition("SPECIALSCANS_ID", 1, Long.valueOf(specialScan.getID()), 9);
		long stayID = ABSUtil.toLong(pdBatch.selectOneColumnGeneric(trans, "SELECT STAY_ID FROM SPECIALSCANS WHERE 1 = 1 ", sc), -1);
		long transactionTypeID = ABSUtil.toLong(pdBatch.selectOneColumnGeneric(trans, "SELECT TRANSACTIONTYPE_ID FROM SPECIALSCANS WHERE 1 = 1 ", sc), -1);
		// When the stay ID is not positive, the item keeps its stay and is not stored. When the
		// transaction type ID is not positive, the scan gets no transaction type.
		if (stayID > 0) {
			// The current stay is kept as the last stay before it is replaced, as the other scans
			// here do.
			uri.setLastStay(uri.getStay());
			uri.setStay(new Stay(stayID));
			uri.setLastStayDate(new Timestamp(System.currentTimeMillis()));
			pdUniqueResidentialItem.store(trans, uri);
		}
		// Unlike createScan, this scan gets no route, batch, note or line.
		ResidentialItemScan ris = new ResidentialItemScan(session.toUserSession(), asProductItem(uri), null,
				transactionTypeID > 0 ? new TransactionType(transactionTypeID) : null);
		ris.setAllFlags(scanFlags);
		pdResidentialItemScan.create(trans, ris);
	}

	/**
	 * Outscan of the item (accept) on the note of its client in the batch (or the given note):
	 * the open inscan is closed, the note line counts it, the item goes to the customer. A
	 * rejected item only gets a scan record. Returns the note it was scanned out on.
	 */
	public ClientDeliveryNote processURIForOUTSCAN(Transaction trans, long uriID, long batchID, boolean accept, ArrayList scanFlags, boolean late, boolean updateLabel, ArrayList showFlags, long cdnID, boolean reopenPresortBatch) throws ServerArchipelException {
		// -1 means that no client move is made.
		return processURIForOUTSCAN(trans, uriID, batchID, accept, scanFlags, late, updateLabel, showFlags, cdnID, reopenPresortBatch, -1);
	}

	public ClientDeliveryNote processURIForOUTSCAN(Transaction trans, long uriID, long batchID, boolean accept, ArrayList scanFlags, boolean late, boolean updateLabel, ArrayList showFlags, long cdnID, boolean reopenPresortBatch, long clientIDToMove) throws ServerArchipelException {
		UniqueResidentialItem uri = loadItem(trans, uriID);
		// The move comes first, so the note lookup below uses the new client.
		if (clientIDToMove > 0)
			moveItemToClient(trans, uri, clientIDToMove, batchID);
		ClientDeliveryNoteLineScan cdnls = pdUniqueResidentialItem.getProductionInformation(trans, uriID);
		// A rejected item gets only an outscan scan record: there is no note, no line count and no
		// stay change, and null is returned.
		if (!accept) {
			createScan(trans, uri, TT_OUTSCAN, batchID > 0 ? new Batch(batchID) : null, null, null, scanFlags);
			return null;
		}

		ClientDeliveryNote cdn = null;
		if (cdnID > 0) {
			// A given note ID is used directly without a lookup; it is loaded below.
			cdn = new ClientDeliveryNote(cdnID);
		}
		else {
			// Late scans look up notes with 3 and others with 1. The same value becomes the origin
			// of a new note.
			long id = pdClientDeliveryNote.getClientDelNoteIDInBatch(trans, uri.getClient().getID(), batchID, late ? 3 : 1);
			if (id <= 0) {
				Batch batch = new Batch(batchID);
				pdBatch.loadInfo(trans, batch);
				Client client = pdClient.getClientByID(trans, uri.getClient().getID());
				Customer customer = loadCustomerForNote(trans, client.getCustomer().getID());
				client.setCustomer(customer);
				// store is false so the note can get its box number before it is created just
				// below.
				ClientDeliveryNote newNote = createClientDeliveryNote(trans, batch, client, null, null, null, null, 0.0, 0.0, 0, null, null, null, late ? 3 : 1,
						customer.getCustomerResidentialSettings().isPresortCustomer(), false, false, session.getCurrentBusinessUnit(), false);
				// The box number is one above the highest the lookup gives for the batch and the
				// new note's sequence number; for example, highest 7 gives box 8.
				newNote.setBoxNumber(pdClientDeliveryNote.getHighestBoxNumberInBatch(trans, batchID, newNote.getSequenceNumber()) + 1);
				id = pdClientDeliveryNote.create(trans, newNote);
			}
			cdn = new ClientDeliveryNote(id);
		}
		// The note is loaded in every case, so its batch, presort number and route are known
		// below.
		pdClientDeliveryNote.loadInfo(trans, cdn);

		// When reopening is asked for and the note has a presort number above 0, the presort
		// batches of that batch and number are updated with 0.
		if (reopenPresortBatch && cdn.getBatch() != null && cdn.getPresortNumber() != null && cdn.getPresortNumber().intValue() > 0)
			pdPresortBatch.updatePresortBatches(trans, cdn.getBatch().getID(), 0, cdn.getPresortNumber().intValue());

		UniqueResidentialItemProduct urip = asProductItem(uri);
		ClientDeliveryNoteLine line = null;
		// An item without a product is not counted on any line, and its scan then has no line.
		if (urip.getProduct() != null)
			line = addToLine(trans, cdn, urip.getProduct(), urip.getSizeDefinition(), urip.getFinishingMethod(), 0, 1);

		Timestamp now = new Timestamp(System.currentTimeMillis());
		// An open inscan is closed on its own row. Without one, as for a late scan, a new row
		// holds only the outscan.
		if (cdnls != null && cdnls.getInscanTimestamp() != null && cdnls.getOutscanTimestamp() == null) {
			cdnls.setOutscanClientDeliveryNoteLine(line);
			cdnls.setOutscanTimestamp(now);
			pdClientDeliveryNoteLineScan.store(trans, cdnls);
		}
		else {
			cdnls = new ClientDeliveryNoteLineScan();
			cdnls.setUniqueResidentialItem(uri);
			cdnls.setOutscanClientDeliveryNoteLine(line);
			cdnls.setOutscanTimestamp(now);
			pdClientDeliveryNoteLineScan.create(trans, cdnls);
		}

		uri.setLastStay(uri.getStay());
		// The item moves to the at-customer stay with the old stay kept as the last stay, and each
		// accepted outscan raises its wash count by one.
		uri.setStay(new Stay(AppServer.getInstance().getStayID(5, STAY_ATCUSTOMER, session.getLocale())));
		uri.setLastStayDate(now);
		uri.setLastOutScanDate(now);
		uri.setNumberOfWashes(uri.getNumberOfWashes() + 1);
		pdUniqueResidentialItem.store(trans, uri);

		// The scan record carries the note's batch and route and the line that was counted.
		createScan(trans, uri, TT_OUTSCAN, cdn.getBatch(), cdn, line, scanFlags);
		if (updateLabel)
			reprintLabel(trans, uri, cdn.getID());
		return cdn;
	}

	/**
	 * Undoes the last outscan of the item at the sorting device: its note line counts one less,
	 * the scan is open again and the item is back on the inscan stay.
	 */
	public void cancelSortDeviceScan(Transaction trans, long uriID) throws ServerArchipelException {
		ClientDeliveryNoteLineScan cdnls = pdUniqueResidentialItem.getProductionInformation(trans, uriID);
		// With no outscan time there is nothing to undo.
		if (cdnls == null || cdnls.getOutscanTimestamp() == null)
			return;
		ClientDeliveryNoteLine line = cdnls.getOutscanClientDeliveryNoteLine();
		if (line != null) {
			pdClientDeliveryNoteLine.loadInfo(trans, line);
			// The count never goes below 0; for example, 1 becomes 0 and 0 stays 0.
			line.setQtyScannedOut(Math.max(0, line.getQtyScannedOut() - 1));
			pdClientDeliveryNoteLine.store(trans, line);
		}
		// A row with no inscan line is removed outright. A row with one keeps its inscan and loses
		// only its outscan half, which makes the inscan open again.
		if (cdnls.getInscanClientDeliveryNoteLine() == null) {
			pdClientDeliveryNoteLineScan.remove(trans, cdnls.getID());
		}
		else {
			cdnls.setOutscanClientDeliveryNoteLine(null);
			cdnls.setOutscanTimestamp(null);
			pdClientDeliveryNoteLineScan.store(trans, cdnls);
		}
		UniqueResidentialItem uri = loadItem(trans, uriID);
		// The item goes back to the stay saved before the outscan, or to the inscan stay when none
		// was saved; the last stay itself is left as it is.
		uri.setStay(uri.getLastStay() != null ? uri.getLastStay() : new Stay(AppServer.getInstance().getStayID(5, STAY_INSCAN, session.getLocale())));
		uri.setLastStayDate(new Timestamp(System.currentTimeMillis()));
		// The wash count goes down by one but never below 0, which undoes the raise made at
		// outscan.
		uri.setNumberOfWashes(Math.max(0, uri.getNumberOfWashes() - 1));
		pdUniqueResidentialItem.store(trans, uri);
	}

	// ------------------------------------------------------------------
	// Products and labels
	// ------------------------------------------------------------------

	/**
	 * Changes product, size, finishing method, washing process and colour of the item; the note
	 * line it is counted on (the outscan line when outscan, else the inscan line) moves with it.
	 * A scan record tells what changed.
	 */
	public void modifyProduct(Transaction trans, long uiID, long productID, long sizeDefinitionID, long finMethID, long wpID, long colorID, long cdnID, boolean outscan) throws ServerArchipelException {
		UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(uiID);
		// The item must already have a product part, because unlike assignProduct this loadInfo is
		// not guarded against NoDataFoundException.
		pdUniqueResidentialItem.load(trans, urip);
		pdUniqueResidentialItemProduct.loadInfo(trans, urip);
		// A missing old product counts as a change, and so does a missing old size.
		boolean productChanged = urip.getProduct() == null || urip.getProduct().getID() != productID;
		boolean sizeChanged = urip.getSizeDefinition() == null || urip.getSizeDefinition().getID() != sizeDefinitionID;
		// The old values are kept before setProduction replaces them, so the item can be taken off
		// its old line.
		Product oldProduct = urip.getProduct();
		SizeDefinition oldSize = urip.getSizeDefinition();
		FinishingMethod oldFinishingMethod = urip.getFinishingMethod();

		// IDs of 0 or less clear the field; see setProduction.
		setProduction(urip, productID, sizeDefinitionID, finMethID, wpID, colorID);
		urip.setLastChangeDate(new java.sql.Date(System.currentTimeMillis()));
		pdUniqueResidentialItemProduct.store(trans, urip);

		ClientDeliveryNoteLine line = null;
		if (cdnID > 0) {
			ClientDeliveryNote cdn = new ClientDeliveryNote(cdnID);
			// The old line loses one on the inscan side (outscan false) or on the outscan side
			// (outscan true). If any old value is missing, no line is lowered.
			if (oldProduct != null && oldSize != null && oldFinishingMethod != null)
				pdClientDeliveryNoteLine.updateLine(trans, cdnID, oldProduct.getID(), oldSize.getID(), oldFinishingMethod.getID(), outscan ? 0 : -1, 0, outscan ? -1 : 0, 0);
			// The new line gets the one back on the same side, and addToLine makes that line when
			// the note has none for the new product, size and method.
			line = addToLine(trans, cdn, urip.getProduct(), urip.getSizeDefinition(), urip.getFinishingMethod(), outscan ? 0 : 1, outscan ? 1 : 0);
			ClientDeliveryNoteLineScan cdnls = pdUniqueResidentialItem.getProductionInformation(trans, uiID);
			// The item's scan row follows the count to the new line on the matching side.
			if (cdnls != null) {
				if (outscan)
					cdnls.setOutscanClientDeliveryNoteLine(line);
				else
					cdnls.setInscanClientDeliveryNoteLine(line);
				pdClientDeliveryNoteLineScan.store(trans, cdnls);
			}
		}
		// Only one transaction type is recorded: a product change wins over a size change, which
		// wins over a plain modify. Example: same product with a new size gives TT_SIZECHANGE.
		// Without a note, the scan has no line.
		createScan(trans, urip, productChanged ? TT_PRODUCTCHANGE : (sizeChanged ? TT_SIZECHANGE : TT_MODIFYPRODUCT), null, null, line, null);
	}

	/**
	 * Gives the item without product its product, size, finishing method, washing process and
	 * colour: it is in circulation from today on.
	 */
	public void assignProduct(Transaction trans, long uiID, long productID, long sizeDefinitionID, long finMethID, long wpID, long colorID) throws ServerArchipelException {
		UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(uiID);
		pdUniqueResidentialItem.load(trans, urip);
		// Whether a product part row exists decides below between store and create.
		boolean hasProduct = true;
		try {
			pdUniqueResidentialItemProduct.loadInfo(trans, urip);
		}
		catch (NoDataFoundException ndfe) {
			hasProduct = false;
		}
		setProduction(urip, productID, sizeDefinitionID, finMethID, wpID, colorID);
		urip.setAssignDate(new java.sql.Date(System.currentTimeMillis()));
		if (hasProduct)
			pdUniqueResidentialItemProduct.store(trans, urip);
		else
			pdUniqueResidentialItemProduct.create(trans, urip);

		// The old status is kept as the last status before the item gets the status read for "UR"
		// and "10".
		urip.setLastStatus(urip.getStatus());
		urip.setStatus(new Status(AppServer.getInstance().getStatusID("UR", "10", session.getLocale())));
		urip.setStatusChangeDate(new Timestamp(System.currentTimeMillis()));
		pdUniqueResidentialItem.store(trans, urip);
		// This scan has no batch, note, line or flags.
		createScan(trans, urip, TT_MODIFYPRODUCT, null, null, null, null);
	}

	/**
	 * A new item for the client with the product (the given ID code, else a new one of the
	 * business unit of the workstation), its label in the print queue of the label printer, and,
	 * when a note is given, counted in on that note. Returns the ID code and the print queue
	 * entry.
	 */
	public ArrayList generateLabel(Transaction trans, long labelPrinterID, long clientID, long productID, long sizeDefinitionID, long finMethID, long washProcessID, long colorID, long cdnID, boolean userSaysToInvoice, String IDCode, int dialogType) throws ServerArchipelException {
		Client client = pdClient.getClientByID(trans, clientID);
		BusinessUnit bu = pdBusinessUnit.getBusinessUnitCodeAndDesc(trans, session.getCurrentBusinessUnit().getID());

		UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct();
		urip.setClient(client);
		urip.setBusinessunit(bu);
		// A given ID code is used as it is; a null or blank one is replaced by a new code of the
		// business unit.
		urip.setPrimaryid(IDCode != null && IDCode.trim().length() > 0 ? IDCode : scanService.generateIdCodeBU(trans, 5, bu.getID(), bu.getCode()));
		urip.setStatus(new Status(AppServer.getInstance().getStatusID("UR", "10", session.getLocale())));
		urip.setStatusChangeDate(new Timestamp(System.currentTimeMillis()));
		urip.setPrintDate(new java.sql.Date(System.currentTimeMillis()));
		// every item has a stay: counted in on the given note, else still at the customer (where
		// the labels are put on)
		urip.setStay(new Stay(AppServer.getInstance().getStayID(5, cdnID > 0 ? STAY_INSCAN : STAY_ATCUSTOMER, session.getLocale())));
		setProduction(urip, productID, sizeDefinitionID, finMethID, washProcessID, colorID);
		urip.setAssignDate(new java.sql.Date(System.currentTimeMillis()));
		// The item must be stored first, because the label layout and the print queue record below
		// are found through its ID.
		urip.setID(pdUniqueResidentialItem.create(trans, urip));

		LabelLayout layout = pdCustomerResidentialSettings.getCodeLabelLayoutForResidentialItem(trans, urip.getID(), false);
		long printerID = labelPrinterID;
		// A printer ID of 0 or less asks for the printer set up for the layout at the workstation.
		// Without a layout or a workstation the given ID stays, and when no printer is configured
		// it becomes -1.
		if (printerID <= 0 && layout != null && session.getWorkstation() != null) {
			LabelPrinter printer = pdLabelPrinter.getConfiguredLabelPrinter(trans, layout.getID(), session.getWorkstation().getID());
			printerID = printer != null ? printer.getID() : -1;
		}
		PrintQueueResidentialItem pq = null;
		// Server exceptions pass through unchanged. Any other exception goes to
		// ExceptionHandlerServer; if that returns, pq stays null and no queue entry is returned.
		try {
			pq = applicationAccessService.createResidentialPrinterQueueRecord(trans, urip, printerID,
					layout != null ? layout.getID() : -1, cdnID, 1, false, userSaysToInvoice, false);
		}
		catch (ServerArchipelException sae) {
			throw sae;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		// a scan holds the product and size of the item: an item whose product is given when it
		// is counted in gets its first scan then
		if (urip.getProduct() != null) {
			ClientDeliveryNote cdn = null;
			// With a note, the scan carries the note's route, batch and number; without one it has
			// none of these.
			if (cdnID > 0) {
				cdn = new ClientDeliveryNote(cdnID);
				pdClientDeliveryNote.loadInfo(trans, cdn);
			}
			ResidentialItemScan ris = new ResidentialItemScan(session.toUserSession(), urip, cdn != null ? cdn.getRoute() : null,
					new TransactionType(AppServer.getInstance().getTransactionTypeID(TT_LABEL, session.getLocale())));
			if (cdn != null) {
				ris.setBatch(cdn.getBatch());
				ris.setClientDeliveryNoteNumber(cdn.getNoteNumber());
			}
			pdResidentialItemScan.create(trans, ris);
		}

		// The result is [ID code] or [ID code, print queue entry], with the code always at index
		// 0.
		ArrayList result = new ArrayList();
		result.add(urip.getPrimaryid());
		if (pq != null)
			result.add(pq);
		return result;
	}

	/**
	 * Moves the open inscan of the item to the note line of its new product, size and finishing
	 * method on the same note; returns that line (null when the item has no open inscan).
	 */
	public ClientDeliveryNoteLine updateProductionInfoForResidentialItem(Transaction trans, long uriID, Product product, SizeDefinition sizeDefinition, FinishingMethod finishingMethod) throws ServerArchipelException {
		ClientDeliveryNoteLineScan cdnls = pdUniqueResidentialItem.getProductionInformation(trans, uriID);
		// Only an open inscan that has a line can move, and all three new values must be given.
		if (cdnls == null || cdnls.getInscanClientDeliveryNoteLine() == null || cdnls.getOutscanTimestamp() != null
				|| product == null || sizeDefinition == null || finishingMethod == null)
			return null;
		ClientDeliveryNoteLine oldLine = cdnls.getInscanClientDeliveryNoteLine();
		pdClientDeliveryNoteLine.loadInfo(trans, oldLine);
		// With the same product, size and method, nothing moves and the current line is returned.
		if (oldLine.getProduct() != null && oldLine.getProduct().getID() == product.getID()
				&& oldLine.getSizeDefinition() != null && oldLine.getSizeDefinition().getID() == sizeDefinition.getID()
				&& oldLine.getFinishingMethod() != null && oldLine.getFinishingMethod().getID() == finishingMethod.getID())
			return oldLine;
		// The old line goes down by one but not below 0, and the new line (made when missing) goes
		// up by one.
		oldLine.setQtyScannedIn(Math.max(0, oldLine.getQtyScannedIn() - 1));
		pdClientDeliveryNoteLine.store(trans, oldLine);
		ClientDeliveryNoteLine newLine = addToLine(trans, oldLine.getClientDeliveryNote(), product, sizeDefinition, finishingMethod, 1, 0);
		cdnls.setInscanClientDeliveryNoteLine(newLine);
		pdClientDeliveryNoteLineScan.store(trans, cdnls);
		return newLine;
	}

	/**
	 * Writes the sort info of the scanned item for the LCT sorter: one file per scan in the export
	 * folder, in the given character set.
	 */
	public void exportLCTSort(URIScanInfo po, String path, String charset) throws ServerArchipelException {
		StringBuilder line = new StringBuilder();
		// Nine fields are separated by ';' and the line ends with CRLF. Null strings become empty
		// while the number fields are written as they are; for example
		// "ID1;101;7;Name;3;12;P1;F1;8".
		line.append(po.getUriPrimaryID() != null ? po.getUriPrimaryID() : "").append(';')
			.append(po.getCustomerNumber()).append(';')
			.append(po.getClientNumber()).append(';')
			.append(po.getClientName() != null ? po.getClientName() : "").append(';')
			.append(po.getDepartmentNo()).append(';')
			.append(po.getRoomNo() != null ? po.getRoomNo() : "").append(';')
			.append(po.getProductCode() != null ? po.getProductCode() : "").append(';')
			.append(po.getFinishingMethodCode() != null ? po.getFinishingMethodCode() : "").append(';')
			.append(po.getBoxNumber()).append("\r\n");
		// The file name joins the current time in milliseconds and the item ID, for example
		// LCT<millis>_42.txt.
		File file = new File(path, "LCT" + System.currentTimeMillis() + "_" + po.getId() + ".txt");
		Writer writer = null;
		try {
			// A null or empty charset falls back to UTF-8. An unknown one, or a file that cannot
			// be made, throws and is rethrown as a ServerArchipelException with the same message;
			// writer then stays null and nothing is closed.
			writer = new OutputStreamWriter(new FileOutputStream(file), charset != null && charset.length() > 0 ? charset : "UTF-8");
			writer.write(line.toString());
		}
		catch (Exception e) {
			throw new ServerArchipelException(e.getMessage());
		}
		finally {
			if (writer != null) {
				try {
					// A close failure is only logged, and the method does not throw for it.
					writer.close();
				}
				catch (Exception e) {
					logger.warn("Could not close " + file.getAbsolutePath());
				}
			}
		}
	}

	// ------------------------------------------------------------------
	// Client delivery notes
	// ------------------------------------------------------------------

	public ClientDeliveryNote createClientDeliveryNote(Transaction trans, Batch batch, Client client, String name, Address address, String remark, WeighingCategory wc, double grossWeight, double tareWeight, int weightDecimals, String weightSequenceNr, Timestamp weightTimestamp, RouteStop rs, int origin, boolean presort, boolean bulk, boolean additional) throws ServerArchipelException {
		// This overload uses the session's current business unit as the process unit and always
		// stores the note.
		return createClientDeliveryNote(trans, batch, client, name, address, remark, wc, grossWeight, tareWeight, weightDecimals, weightSequenceNr, weightTimestamp, rs, origin, presort, bulk, additional, session.getCurrentBusinessUnit(), true);
	}

	/**
	 * A client delivery note of the client in the batch: name and address of the client (or the
	 * given ones), the weights, the delivery date and route (of the route stop, else the next
	 * delivery of the client), the next note and sequence number. With store it is stored (and
	 * its ID set); else the caller stores it.
	 */
	public ClientDeliveryNote createClientDeliveryNote(Transaction trans, Batch batch, Client client, String name, Address address, String remark, WeighingCategory wc, double grossWeight, double tareWeight, int weightDecimals, String weightSequenceNr, Timestamp weightTimestamp, RouteStop rs, int origin, boolean presort, boolean bulk, boolean additional, BusinessUnit processBU, boolean store) throws ServerArchipelException {
		ClientDeliveryNote cdn = new ClientDeliveryNote();
		// client must carry its customer; the callers in this class set one loaded through
		// loadCustomerForNote.
		Customer customer = client.getCustomer();
		cdn.setBatch(batch);
		cdn.setClient(client);
		cdn.setCustomer(customer);
		cdn.setOrigin(origin);
		cdn.setName(name != null ? name : client.getName());
		// Without an address, the street, zip code and city stay unset.
		if (address != null) {
			cdn.setStreet(address.getStreet());
			cdn.setZipCode(address.getZipCode());
			cdn.setCity(address.getCity());
		}
		cdn.setRemark(remark);
		cdn.setWeighingCategory(wc);
		cdn.setGrossWeight(grossWeight);
		cdn.setTareWeight(tareWeight);
		cdn.setWeightDecimals(weightDecimals);
		cdn.setWeightSequenceNumber(weightSequenceNr);
		cdn.setWeighingTimestamp(weightTimestamp);
		cdn.setProcessBU(processBU);
		// The invoice business unit comes from the weighing category. Without a category it stays
		// unset, and addToLine then puts the process unit on new lines.
		if (wc != null)
			cdn.setInvoiceBU(pwbService.getInvoiceBusinessUnit(trans, wc));
		cdn.setCreationDate(new Timestamp(System.currentTimeMillis()));
		cdn.setCreationUserID(trans.getSysUserID());
		// A presort number is set only when it is asked for and the client's number is above 0.
		if (presort && client.getPresortNumber() > 0)
			cdn.setPresortNumber(Integer.valueOf(client.getPresortNumber()));
		// a room of its own (the sort device's client list gives the department only, in a room -1)
		if (client instanceof ClientResident && ((ClientResident) client).getDepartmentRoom() != null && ((ClientResident) client).getDepartmentRoom().getID() > 0) {
			DepartmentRoom room = ((ClientResident) client).getDepartmentRoom();
			pdDepartmentRoom.loadInfo(trans, room);
			cdn.setRoomNumber(room.getRoomNumber());
		}
		// A delivery point ID of 0 or less sets no point; the same ID also narrows the route stop
		// search below.
		long delpID = pwbService.getCLientDeliveryPointForDeliveryNote(trans, client.getID());
		if (delpID > 0)
			cdn.setDeliveryPoint(new DeliveryPoint(delpID));

		// With a route stop given, the route and stop come from it, and the date is the batch's
		// delivery date or, without one, the customer's next delivery date.
		if (rs != null) {
			cdn.setRoute(rs.getRoute());
			cdn.setStopNumber(Integer.valueOf(rs.getStopNumber()));
			// batch must not be null here, as its delivery date is read without a check.
			cdn.setDeliveryDate(batch.getDeliveryDate() != null ? batch.getDeliveryDate() : getNextDeliveryDateAtOutscan(trans, customer, batch, null));
		}
		else {
			// The department comes from the client's type, or is looked up by client ID.
			Department department = client.getDepartmentByTypeOfClient() != null ? client.getDepartmentByTypeOfClient()
					: new Department(pdClient.getClientDepartmentID(trans, client.getID()));
			java.sql.Date deliveryDate = getNextDeliveryDateAtOutscan(trans, customer, batch, department);
			// Without a next delivery date, the batch date is used and no route is looked up.
			cdn.setDeliveryDate(deliveryDate != null ? deliveryDate : batch.getBatchDate());
			if (deliveryDate != null) {
				DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures();
				RouteStop routeStop = deliverySchemeProcedures.getNextRouteStopForCustomer(trans, deliveryDate, customer.getID(), department.getID(), 5, false, delpID);
				if (routeStop != null) {
					cdn.setRoute(routeStop.getRoute());
					cdn.setStopNumber(Integer.valueOf(routeStop.getStopNumber()));
				}
			}
		}
		// The original delivery date is set to the date just chosen.
		cdn.setOriginalDeliveryDate(cdn.getDeliveryDate());

		// An additional note points to the client's note found in the batch; when there is none it
		// points to nothing.
		if (additional && batch != null) {
			long mainID = pdClientDeliveryNote.getClientDelNoteIDInBatch(trans, client.getID(), batch.getID(), 0);
			if (mainID > 0)
				cdn.setAdditionalToNote(new ClientDeliveryNote(mainID));
		}
		if (processBU != null) {
			pdBusinessUnit.loadInfo(trans, processBU);
			// The note number comes from the process unit's code, which is why the unit is loaded
			// just before.
			cdn.setNoteNumber(pdClientDeliveryNote.getNoteNumber(trans, processBU.getCode()));
		}
		// The sequence number is one above the highest in the batch (4 gives 5); without a batch
		// it is 1.
		cdn.setSequenceNumber((batch != null ? pdClientDeliveryNote.getHighestSequenceNumberInBatch(trans, batch.getID()) : 0) + 1);
		// With store false the ID stays unset and the caller must create the note, as
		// processURIForOUTSCAN does after it sets the box number.
		if (store)
			cdn.setID(pdClientDeliveryNote.create(trans, cdn));
		return cdn;
	}

	/**
	 * The delivery date and route info of the note from the delivery basics of the client's
	 * department, distribution point and delivery point.
	 */
	public void computeRouteInfoUsingPackDeliveryBasics(Transaction trans, Batch batch, Client client, boolean checkNonBusinessDays, ClientDeliveryNote cdn) throws ServerArchipelException {
		// The department comes from the client's type, or is looked up by client ID.
		long departmentID = client.getDepartmentByTypeOfClient() != null ? client.getDepartmentByTypeOfClient().getID()
				: pdClient.getClientDepartmentID(trans, client.getID());
		// The note's own delivery point takes precedence over the client's.
		DeliveryPoint delp = cdn.getDeliveryPoint() != null ? cdn.getDeliveryPoint() : pdClient.getClientDeliveryPoint(trans, client.getID());
		long distributionPointID = -1;
		obvatia.bl.customer.DistributionPoint dip = pdClient.getDipAndCC(trans, client.getID());
		if (dip != null)
			distributionPointID = dip.getID();
		// -1 is passed for a missing distribution point or delivery point.
		computeRouteInfoUsingPackDeliveryBasics(trans, batch, departmentID, distributionPointID, delp != null ? delp.getID() : -1, checkNonBusinessDays, cdn);
	}

	/**
	 * The first delivery from the batch date on at the delivery point (else of the department):
	 * its date, route and stop number go on the note; with PWBROUTECONTROLCREATION 1 the route
	 * control of that date (made when missing) and the stop too.
	 */
	public void computeRouteInfoUsingPackDeliveryBasics(Transaction trans, Batch batch, long departmentID, long distributionPointID, long deliveryPointID, boolean checkNonBusinessDays, ClientDeliveryNote cdn) throws ServerArchipelException {
		// Without a batch date, today is used as the start.
		java.util.Date fromDate = batch.getBatchDate() != null ? batch.getBatchDate() : new java.sql.Date(System.currentTimeMillis());
		long customerID = cdn.getCustomer().getID();
		DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures();
		java.sql.Date deliveryDate = deliverySchemeProcedures.getNextDeliveryDate(trans, fromDate, customerID, departmentID, 5, checkNonBusinessDays);
		cdn.setDeliveryDate(deliveryDate);
		// All route fields are cleared first, so a date or stop that is no longer found leaves no
		// older route data on the note.
		cdn.setRoute(null);
		cdn.setStopNumber(null);
		cdn.setRouteControl(null);
		cdn.setStop(null);
		// Without a delivery date, the note keeps a null date and no route.
		if (deliveryDate == null)
			return;
		RouteStop rs = deliverySchemeProcedures.getNextRouteStopForCustomer(trans, deliveryDate, customerID, departmentID, 5, checkNonBusinessDays, deliveryPointID);
		// Without a route stop, the note has its date but no route or stop number.
		if (rs == null)
			return;
		Route route = rs.getRoute();
		cdn.setRoute(route);
		cdn.setStopNumber(Integer.valueOf(rs.getStopNumber()));
		// The delivery point is set only when a route stop was found.
		if (deliveryPointID > 0)
			cdn.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
		// Only the setting value 1 turns on route control; any other value leaves the note with
		// just route and stop number.
		if (AppServer.getIntSettingValue("PWBROUTECONTROLCREATION") == 1 && route != null) {
			RouteControl routeControl = (RouteControl) pdRouteControl.getRouteControlForRouteAndDate(trans, route.getID(), deliveryDate);
			// A missing route control is made for the date in the plant of the note's process
			// unit, or in the plant of the session's unit.
			if (routeControl == null) {
				pdRoute.loadInfo(trans, route);
				BusinessUnit bu = cdn.getProcessBU() != null ? cdn.getProcessBU() : session.getCurrentBusinessUnit();
				Plant plant = bu.getPlant() != null ? bu.getPlant() : session.getCurrentBusinessUnit().getPlant();
				routeControl = PackingNoteGenerator.createNewRouteControl(session, pdRouteControl, trans, route, deliveryDate, plant, 1, false);
			}
			Stop stop = deliveryService.determineStop(trans, null, cdn, routeControl, false, rs);
			// The stop is taken only when it is stored (ID above 0) and its status is neither 1
			// nor 2. Otherwise route control and stop stay null, even when the control was just
			// made.
			if (stop != null && stop.getID() > 0 && stop.getStatus() != 1 && stop.getStatus() != 2) {
				cdn.setRouteControl(routeControl);
				cdn.setStop(stop);
				cdn.setStopNumber(Integer.valueOf(stop.getStopNumber()));
			}
		}
	}

	// ------------------------------------------------------------------
	// Helpers
	// ------------------------------------------------------------------

	/** The item with its product part when it has one. */
	private UniqueResidentialItem loadItem(Transaction trans, long uriID) throws ServerArchipelException {
		// The item is always loaded as the product subtype, so asProductItem returns it unchanged.
		UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(uriID);
		pdUniqueResidentialItem.load(trans, urip);
		// An item without a product part is not an error here; it keeps a null product, size and
		// method, and callers test for those.
		try {
			pdUniqueResidentialItemProduct.loadInfo(trans, urip);
		}
		catch (NoDataFoundException ndfe) {
			// an item without product
		}
		// The client is replaced by one read in full, because the scan info and the note code read
		// its customer, name and presort number.
		if (urip.getClient() != null && urip.getClient().getID() > 0)
			urip.setClient(pdClient.getClientByID(trans, urip.getClient().getID()));
		return urip;
	}

	private UniqueResidentialItemProduct asProductItem(UniqueResidentialItem uri) {
		// Items from loadItem already have this type. The copy below applies only to any other
		// UniqueResidentialItem and holds ID, primary ID, client, stay, status and business unit,
		// but no product.
		if (uri instanceof UniqueResidentialItemProduct)
			return (UniqueResidentialItemProduct) uri;
		UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(uri.getID());
		urip.setPrimaryid(uri.getPrimaryid());
		urip.setClient(uri.getClient());
		urip.setStay(uri.getStay());
		urip.setStatus(uri.getStatus());
		urip.setBusinessunit(uri.getBusinessunit());
		return urip;
	}

	/** The customer with its delivery days and residential settings, as note creation needs it. */
	private Customer loadCustomerForNote(Transaction trans, long customerID) throws ServerArchipelException {
		Customer customer = new Customer(customerID);
		pdCustomer.loadInfo(trans, customer);
		// Besides the customer info, the delivery days are read with 5, and the residential
		// settings are made empty for the customer ID and then filled; callers read
		// isPresortCustomer from them.
		customer.setPwbDeliveryDays(pdCustomer.getAllDeliveryDays(trans, customerID, 5));
		customer.setCustomerResidentialSettings(new CustomerResidentialSettings(customerID));
		pdCustomerResidentialSettings.loadInfo(trans, customer.getCustomerResidentialSettings());
		return customer;
	}

	private void setProduction(UniqueResidentialItemProduct urip, long productID, long sizeDefinitionID, long finMethID, long wpID, long colorID) {
		// An ID of 0 or less clears the field rather than keeping its old value; for example,
		// colorID -1 removes the specific colour.
		urip.setProduct(productID > 0 ? new Product(productID) : null);
		urip.setSizeDefinition(sizeDefinitionID > 0 ? new SizeDefinition(sizeDefinitionID) : null);
		urip.setFinishingMethod(finMethID > 0 ? new FinishingMethod(finMethID) : null);
		urip.setSpecificWashingProcess(wpID > 0 ? new WashingProcess(wpID) : null);
		urip.setSpecificColor(colorID > 0 ? new Color(colorID) : null);
	}

	/** Moves the item to the client (and its inscan to the batch). */
	private void moveItemToClient(Transaction trans, UniqueResidentialItem uri, long clientID, long batchID) throws ServerArchipelException {
		pdUniqueResidentialItem.moveToClient(trans, clientID, batchID, uri, true);
		// The item's client is also replaced in memory, so the steps after the move work with the
		// new client.
		uri.setClient(pdClient.getClientByID(trans, clientID));
	}

	/**
	 * Adds the scanned quantities to the note line of the product, size and finishing method; the
	 * line is made when the note has none yet.
	 */
	private ClientDeliveryNoteLine addToLine(Transaction trans, ClientDeliveryNote cdn, Product product, SizeDefinition size, FinishingMethod fm, int scannedIn, int scannedOut) throws ServerArchipelException {
		// A positive ID from updateLine means the note already had the line, and these counts go
		// onto it there. 0 or less means a new line is made with these counts as its start.
		// Example: inscanning one item onto a line that counts 3 gives 4.
		long lineID = pdClientDeliveryNoteLine.updateLine(trans, cdn.getID(), product.getID(), size.getID(), fm.getID(), scannedIn, 0, scannedOut, 0);
		ClientDeliveryNoteLine line;
		if (lineID > 0) {
			line = new ClientDeliveryNoteLine(lineID);
		}
		else {
			line = new ClientDeliveryNoteLine();
			line.setClientDeliveryNote(cdn);
			line.setProduct(product);
			line.setSizeDefinition(size);
			line.setFinishingMethod(fm);
			line.setQtyScannedIn(scannedIn);
			line.setQtyScannedOut(scannedOut);
			// A null process unit means the note was not loaded, so it is loaded to get its origin
			// and business units.
			if (cdn.getProcessBU() == null)
				pdClientDeliveryNote.loadInfo(trans, cdn);
			line.setOrigin(cdn.getOrigin());
			// the note's invoice business unit, else its process business unit
			line.setInvoiceBusinessUnit(cdn.getInvoiceBU() != null ? cdn.getInvoiceBU() : cdn.getProcessBU());
			line.setID(pdClientDeliveryNoteLine.create(trans, line));
		}
		// The note is set on both paths so callers can reach it from the line.
		line.setClientDeliveryNote(cdn);
		return line;
	}

	/**
	 * Inscan of the item on the note: counted on its note line, an open scan of that line, the
	 * item on the inscan stay, its flags and a scan record.
	 */
	private void inscan(Transaction trans, UniqueResidentialItem uri, ClientDeliveryNote cdn, ArrayList scanFlags, boolean updateLabel) throws ServerArchipelException {
		UniqueResidentialItemProduct urip = asProductItem(uri);
		ClientDeliveryNoteLine line = null;
		// Without all three of product, size and method there is no line, and the scan row then
		// has an inscan time but no line.
		if (urip.getProduct() != null && urip.getSizeDefinition() != null && urip.getFinishingMethod() != null)
			line = addToLine(trans, cdn, urip.getProduct(), urip.getSizeDefinition(), urip.getFinishingMethod(), 1, 0);

		Timestamp now = new Timestamp(System.currentTimeMillis());
		ClientDeliveryNoteLineScan cdnls = new ClientDeliveryNoteLineScan();
		cdnls.setUniqueResidentialItem(uri);
		cdnls.setInscanClientDeliveryNoteLine(line);
		cdnls.setInscanTimestamp(now);
		// Each inscan makes a new scan row; existing rows are not reused here.
		cdnls.setID(pdClientDeliveryNoteLineScan.create(trans, cdnls));

		// The old stay is kept as the last stay, which cancelSortDeviceScan later restores from.
		uri.setLastStay(uri.getStay());
		uri.setStay(new Stay(AppServer.getInstance().getStayID(5, STAY_INSCAN, session.getLocale())));
		uri.setLastStayDate(now);
		uri.setLastInScanDate(now);
		pdUniqueResidentialItem.store(trans, uri);

		// Only an inscan on a note whose start time was null when it was loaded sets STARTINSCAN;
		// the in-memory note is not updated.
		if (cdn.getStartInscan() == null)
			pdClientDeliveryNote.updateColumn(trans, "CLIENTDELIVERYNOTE", "STARTINSCAN", cdn.getID(), now);
		createScan(trans, uri, TT_INSCAN, cdn.getBatch(), cdn, line, scanFlags);
		if (updateLabel)
			reprintLabel(trans, uri, cdn.getID());
	}

	/** A scan record of the item with the transaction type (code), batch, note and line. */
	private void createScan(Transaction trans, UniqueResidentialItem uri, String transactionTypeCode, Batch batch, ClientDeliveryNote cdn, ClientDeliveryNoteLine line, ArrayList scanFlags) throws ServerArchipelException {
		// The route comes from the note; without a note the scan has no route.
		ResidentialItemScan ris = new ResidentialItemScan(session.toUserSession(), asProductItem(uri), cdn != null ? cdn.getRoute() : null,
				new TransactionType(AppServer.getInstance().getTransactionTypeID(transactionTypeCode, session.getLocale())));
		// The batch number is copied only when it is above 0.
		if (batch != null) {
			ris.setBatch(batch);
			if (batch.getBatchNumber() > 0)
				ris.setBatchNumber(Long.valueOf(batch.getBatchNumber()));
		}
		if (cdn != null)
			ris.setClientDeliveryNoteNumber(Long.valueOf(cdn.getNoteNumber()));
		ris.setClientDeliveryNoteLine(line);
		// Null flags are passed on as they are, as modifyProduct and assignProduct do.
		ris.setAllFlags(scanFlags);
		pdResidentialItemScan.create(trans, ris);
	}

	/** Puts a new label of the item in the print queue of the workstation's printer. */
	private void reprintLabel(Transaction trans, UniqueResidentialItem uri, long cdnID) throws ServerArchipelException {
		ArrayList items = new ArrayList(1);
		items.add(uri);
		// A one-item list is sent; without a workstation its ID is -1.
		pwbService.reprintLabels(trans, items, session.getWorkstation() != null ? session.getWorkstation().getID() : -1, -1L, -1L);
	}

	/** The scan info of the item: client, customer, room, product, route and flags. */
	private URIScanInfo makeURIScanInfo(Transaction trans, UniqueResidentialItem uri, String idCode, ArrayList showFlags) throws ServerArchipelException {
		URIScanInfo info = new URIScanInfo();
		info.setId(uri.getID());
		info.setUriPrimaryID(uri.getPrimaryid());
		Client client = uri.getClient();
		if (client != null) {
			info.setClientID(client.getID());
			info.setClientNumber((int) client.getClientNumber());
			info.setClientName(client.getName());
			Customer customer = client.getCustomer();
			if (customer != null) {
				// The customer is loaded in place on the client's object, so the client carries
				// the loaded customer afterwards.
				pdCustomer.loadInfo(trans, customer);
				info.setCustomerID(customer.getID());
				info.setCustomerNumber((int) customer.getNumber());
				info.setCustomerName(customer.getName());
			}
			// Room and department are filled only for a resident client that has a room.
			if (client instanceof ClientResident && ((ClientResident) client).getDepartmentRoom() != null) {
				DepartmentRoom room = ((ClientResident) client).getDepartmentRoom();
				pdDepartmentRoom.loadInfo(trans, room);
				info.setRoomNo(room.getRoomNumber());
				if (room.getDepartment() != null) {
					info.setDepartmentNo((int) room.getDepartment().getNumber());
					info.setDepartmentDescription(room.getDepartment().getDescription());
				}
			}
		}
		UniqueResidentialItemProduct urip = asProductItem(uri);
		// Assigned means the item has a product.
		info.setAssigned(urip.getProduct() != null);
		if (urip.getProduct() != null) {
			pdProduct.loadInfo(trans, urip.getProduct());
			info.setProductCode(urip.getProduct().getCode());
			info.setProductDescription(urip.getProduct().getDescription());
		}
		if (urip.getFinishingMethod() != null) {
			pdFinishingMethod.loadInfo(trans, urip.getFinishingMethod());
			info.setFinishingMethodID(urip.getFinishingMethod().getID());
			info.setFinishingMethodCode(urip.getFinishingMethod().getCode());
			info.setFinishingMethodDescr(urip.getFinishingMethod().getDescription());
			info.setFinishingMethodPrintStickerAtOutscan(urip.getFinishingMethod().isPrintStickerAtOutscan());
		}
		if (urip.getSizeDefinition() != null) {
			pdSizeDefinition.loadInfo(trans, urip.getSizeDefinition());
			info.setSizeDescription(urip.getSizeDefinition().getDescription());
		}
		if (uri.getStatus() != null) {
			// Status and stay are read into new objects, so the item's own references are left
			// untouched.
			Status status = new Status(uri.getStatus().getID());
			pdStatus.loadInfo(trans, status);
			info.setStatusDescription(status.getDescription());
		}
		if (uri.getStay() != null) {
			Stay stay = new Stay(uri.getStay().getID());
			pdStay.loadInfo(trans, stay);
			info.setStayDescription(stay.getDescription());
		}
		info.setStayChangeDate(uri.getLastStayDate());
		// All flags of the item are loaded. With a showFlags list only those in it stay, and with
		// null all stay. Example: flags [A, B, C] with showFlags [B] give [B].
		ArrayList flags = pdUniqueResidentialItemFlag.loadAll(trans, uri.getID(), true);
		if (flags != null && showFlags != null) {
			for (Iterator it = flags.iterator(); it.hasNext();) {
				// Removal goes through the iterator so the list can shrink while it is walked.
				if (!showFlags.contains(it.next()))
					it.remove();
			}
		}
		info.setFlags(flags);
		return info;
	}
}
