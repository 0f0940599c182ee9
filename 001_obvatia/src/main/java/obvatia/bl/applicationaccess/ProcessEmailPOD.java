/*
 * Works in one of two modes, fixed by the constructor: the plant-process constructor serves
 * runScheduledProcess, and the callback constructor serves runForPackingNotes and getDialogCode.
 * Both modes gather delivery note IDs and hand them to SendDeliveryNotesByEmail, which does the
 * sending. The scheduled mode finds its IDs with one query over the plant's notes, while the
 * client mode takes the IDs it was given.
 */
package obvatia.bl.applicationaccess;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import obvatia.bl.MethodObject;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Emails the proof of delivery: the delivery notes that the customer signed at delivery go to
 * the customer by email (as SendDeliveryNotesByEmail sends them). The scheduled process sends the
 * signed notes of its plant not sent yet; the client sends the notes it chose.
 */
public class ProcessEmailPOD extends MethodObject {

	/**
	 * The fields the other mode needs stay null, so each run method must only be called on an
	 * object from its own constructor.
	 */
	private final Session session;
	private final PlantProcess plantProcess;
	private final CallbackObject callbackObject;
	private final long[] packingNoteIDs;
	private final String dialogCode;

	public ProcessEmailPOD(Session session, PlantProcess plantProcess) {
		super();
		this.session = session;
		this.plantProcess = plantProcess;
		this.callbackObject = null;
		this.packingNoteIDs = null;
		this.dialogCode = null;
	}

	public ProcessEmailPOD(Session session, CallbackObject callbackObject, long[] packingNoteIDs, String dialogCode) {
		super();
		this.session = session;
		this.plantProcess = null;
		this.callbackObject = callbackObject;
		this.packingNoteIDs = packingNoteIDs;
		this.dialogCode = dialogCode;
	}

	/**
	 * Sends the signed delivery notes of the process's plant that were not sent by email yet.
	 */
	public void runScheduledProcess(Transaction trans) throws Exception {
		// Only notes with SIGNED = 'Y' and an EMAILSTATUS of null or 0 qualify; when none do, no
		// sender is created.
		ArrayList<Long> ids = getSignedNotesNotSent(trans, plantProcess.getPlant().getID());
		if (ids.isEmpty()) {
			return;
		}
		SendDeliveryNotesByEmail sender = new SendDeliveryNotesByEmail(session);
		// Grouping is switched on only in this mode, and the process's log job is passed along,
		// where the client mode passes null.
		sender.setGrouppingUsed(true);
		sender.sendReportsByEmail(trans, plantProcess.getPlant(), plantProcess.getAbsLogProcessJob(), ids);
	}

	/**
	 * Sends the delivery notes the client chose, with the progress on the client's dialog.
	 */
	public void runForPackingNotes(Transaction trans) throws Exception {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(callbackObject);
		proxyPL.startProcess();
		// The whole send is one unit: the bar is incremented once afterwards, even when no notes
		// were given, and endProcess in finally ends the progress even when sending throws.
		proxyPL.setNoOfUnitsBar(1);
		try {
			ArrayList<Long> ids = new ArrayList<Long>();
			// A null array counts as no notes.
			if (packingNoteIDs != null) {
				for (long id : packingNoteIDs) {
					ids.add(Long.valueOf(id));
				}
			}
			if (!ids.isEmpty()) {
				SendDeliveryNotesByEmail sender = new SendDeliveryNotesByEmail(session);
				// The plant comes from the session's current business unit, since this mode has no
				// process.
				sender.sendReportsByEmail(trans, session.getCurrentBusinessUnit().getPlant(), null, ids);
			}
			proxyPL.incrementBar();
		} finally {
			proxyPL.endProcess(session);
		}
	}

	public String getDialogCode() {
		return dialogCode;
	}

	private static ArrayList<Long> getSignedNotesNotSent(Transaction trans, long plantID) throws ServerArchipelException {
		ArrayList<Long> ids = new ArrayList<Long>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Notes are tied to the plant through their processing business unit, and ordering by
			// note number hands them to the sender in number order.
			stmt = trans.getConnection().prepareStatement("select pn.PACKINGNOTE_ID from PACKINGNOTE pn, BUSINESSUNIT bu "
					+ "where pn.PROCESSBUSINESSUNIT_ID = bu.BUSINESSUNIT_ID and bu.PLANT_ID = ? and pn.SIGNED = 'Y' and nvl(pn.EMAILSTATUS, 0) = 0 "
					+ "order by pn.NOTENUMBER");
			stmt.setLong(1, plantID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (Exception e) {
			// Query errors go to ExceptionHandlerServer; if it returns, the IDs read so far are
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ids;
	}
}
