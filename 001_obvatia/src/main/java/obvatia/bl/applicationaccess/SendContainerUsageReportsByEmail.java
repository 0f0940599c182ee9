/*
 * Supplies the container usage mail run with stops from IPDStop, either all of a plant's or a
 * chosen subset, and marks a sent stop with status 3.
 */
package obvatia.bl.applicationaccess;

import java.util.ArrayList;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDStop;

/**
 * Sends the container usage reports of the stops of the plant's finished route controls by
 * email to the contact person of the delivery point (or the customer's usage report contact).
 */
public class SendContainerUsageReportsByEmail extends SendReportsByEmail
{
	/**
	 * The container usage email status of a stop whose report went out (1 and 2 are still to
	 * send).
	 */
	private static final int EMAILSTATUS_SENT = 3;

	/**
	 * Kept to find the plant of the current business unit when the client chooses the stops.
	 */
	private final Session session;

	private transient IPDStop pdStop;

	public SendContainerUsageReportsByEmail(Session session)
	{
		super(session, REPORTTYPE_CONTAINERUSAGE);
		this.session = session;
	}

	@Override
	protected ArrayList<POEmailEntity> getDataToProcess(Transaction trans, long plantID) throws Exception
	{
		return pdStop.getStopsForContainerUsageReport(trans, plantID);
	}

	/**
	 * The stops the client chose, of those of the session's plant still to send.
	 */
	@Override
	protected ArrayList<POEmailEntity> getDataToProcessFromClient(Transaction trans, ArrayList aListPackingNoteID) throws Exception
	{
		// The client's IDs are matched with Long.valueOf, so the list must hold Long values;
		// Integer elements never match. The result keeps the loaded order, and a chosen stop that
		// is no longer still to send is dropped.
		ArrayList<POEmailEntity> all = pdStop.getStopsForContainerUsageReport(trans, session.getCurrentBusinessUnit().getPlant().getID());
		ArrayList<POEmailEntity> chosen = new ArrayList<POEmailEntity>();
		if (all != null)
		{
			for (POEmailEntity entity : all)
			{
				if (aListPackingNoteID.contains(Long.valueOf(entity.getID())))
					chosen.add(entity);
			}
		}
		return chosen;
	}

	@Override
	protected void updateEmailStatusToSent(Transaction trans, long entityID) throws Exception
	{
		pdStop.updateColumn(trans, "STOP", "EMAILSTATUSCNTUSAGERPT", entityID, Integer.valueOf(EMAILSTATUS_SENT));
	}
}
