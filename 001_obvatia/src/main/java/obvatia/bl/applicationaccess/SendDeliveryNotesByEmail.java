/*
 * Supplies the delivery note mail run with packing notes from IPDPackingNote, for a plant or for
 * chosen IDs, and sets a sent note's EMAILSTATUS to 1.
 */
package obvatia.bl.applicationaccess;

import java.util.ArrayList;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDPackingNote;

/**
 * Sends the delivery notes (and correction tickets) of the plant, or those the client chose, by
 * email to the customers that take them by email.
 */
public class SendDeliveryNotesByEmail extends SendReportsByEmail
{
	/** The email status of a delivery note that went out by email. */
	private static final int EMAILSTATUS_SENT = 1;

	private transient IPDPackingNote pdPackingNote;

	public SendDeliveryNotesByEmail(Session session)
	{
		super(session, REPORTTYPE_DELIVERYNOTE);
	}

	/**
	 * Of the notes the client chose, those whose department takes its delivery notes by e-mail (DELNOTETOEMAIL) are
	 * sent, and the mail settings checked, only when there is one, as the plant's run selects only such notes.
	 */
	@Override
	public void sendReportsByEmail(Transaction trans, Plant plant, AbsLogProcessJob absLogProcessJob, ArrayList persistentObjectId) throws Exception
	{
		// A null list means a plant run: the loop goes over an empty list and the base class gets
		// null. Otherwise only IDs of entities allowing email are passed on; for example three
		// chosen notes of which one allows email pass that one ID, and when none allows email the
		// base run is not called at all.
		ArrayList wanted = (persistentObjectId == null) ? null : new ArrayList();
		for(POEmailEntity entity : wanted == null ? new ArrayList<POEmailEntity>() : getDataToProcessFromClient(trans, persistentObjectId))
			if(entity.isAllowEmail())
				wanted.add(Long.valueOf(entity.getID()));
		if(wanted == null || !wanted.isEmpty())
			super.sendReportsByEmail(trans, plant, absLogProcessJob, wanted);
	}

	@Override
	protected ArrayList<POEmailEntity> getDataToProcess(Transaction trans, long plantID) throws Exception
	{
		return pdPackingNote.getDeliveryNotesToBeSendByEmail(trans, plantID, null);
	}

	@Override
	protected ArrayList<POEmailEntity> getDataToProcessFromClient(Transaction trans, ArrayList aListPackingNoteID) throws Exception
	{
		// Passes -1 as the plant ID together with the chosen IDs, where the plant run passes its
		// plant ID and null.
		return pdPackingNote.getDeliveryNotesToBeSendByEmail(trans, -1, aListPackingNoteID);
	}

	@Override
	protected void updateEmailStatusToSent(Transaction trans, long entityID) throws Exception
	{
		pdPackingNote.updateColumn(trans, "PACKINGNOTE", "EMAILSTATUS", entityID, Integer.valueOf(EMAILSTATUS_SENT));
	}
}
