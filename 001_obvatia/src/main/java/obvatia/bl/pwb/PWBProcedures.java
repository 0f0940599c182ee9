package obvatia.bl.pwb;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.pwb.IPDPresortBatch;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;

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

	protected transient Session session;
	protected transient ABSResourceBundle res;

	protected transient IPDClientDeliveryNote pdClientDeliveryNote;
	protected transient IPDPresortBatch pdPresortBatch;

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
		byte fileInfo = 0b00;
		if (path == null || path.trim().length() == 0)
			return fileInfo;
		File folder = new File(path);
		if (folder.isDirectory() && folder.canWrite()) {
			fileInfo |= EXPORTPATH_VALID;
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
		File[] files = parent.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory()) {
				deleteFiles(file);
			}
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
		Date fromDate = batch.getBatchDate() != null ? batch.getBatchDate() : new java.sql.Date(System.currentTimeMillis());
		long departmentID = (department != null) ? department.getID() : -1L;
		return deliverySchemeProcedures.getNextDeliveryDate(trans, fromDate, customer.getID(), departmentID, 0, true);
	}

	/**
	 * The client delivery note of the client in the batches of a bulk master batch (not an
	 * additional note), fully loaded; null when the client has none there yet.
	 */
	public ClientDeliveryNote getClientDeliveryNoteForBulk(Transaction trans, long clientID, long masterBatchID, long routeID) throws ServerArchipelException {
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
}
