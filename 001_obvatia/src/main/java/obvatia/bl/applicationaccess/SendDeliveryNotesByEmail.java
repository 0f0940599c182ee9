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
	 * Notes the client chose are sent, and the mail settings checked, only when the department of one of them takes
	 * its delivery notes by e-mail (DELNOTETOEMAIL), as the plant's run selects only such notes.
	 */
	@Override
	public void sendReportsByEmail(Transaction trans, Plant plant, AbsLogProcessJob absLogProcessJob, ArrayList persistentObjectId) throws Exception
	{
		boolean wanted = (persistentObjectId == null);
		for(POEmailEntity entity : wanted ? new ArrayList<POEmailEntity>() : getDataToProcessFromClient(trans, persistentObjectId))
			wanted |= entity.isAllowEmail();
		if(wanted)
			super.sendReportsByEmail(trans, plant, absLogProcessJob, persistentObjectId);
	}

	@Override
	protected ArrayList<POEmailEntity> getDataToProcess(Transaction trans, long plantID) throws Exception
	{
		return pdPackingNote.getDeliveryNotesToBeSendByEmail(trans, plantID, null);
	}

	@Override
	protected ArrayList<POEmailEntity> getDataToProcessFromClient(Transaction trans, ArrayList aListPackingNoteID) throws Exception
	{
		return pdPackingNote.getDeliveryNotesToBeSendByEmail(trans, -1, aListPackingNoteID);
	}

	@Override
	protected void updateEmailStatusToSent(Transaction trans, long entityID) throws Exception
	{
		pdPackingNote.updateColumn(trans, "PACKINGNOTE", "EMAILSTATUS", entityID, Integer.valueOf(EMAILSTATUS_SENT));
	}
}
