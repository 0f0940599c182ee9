/*
 * Supplies the on-site soil scan mail run with the scan lists of the stops the client names, read
 * per stop from IPDUniqueItem, while the plant run gets an empty list. Stops without an address
 * are skipped, and both skips and sends are written to logError when one is set.
 */
package obvatia.bl.applicationaccess;

import java.util.ArrayList;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.scan.IPDUniqueItem;

/**
 * Sends the list of the soil scans made on site at a stop by email to the contact person of the
 * route stop, or else to the customer. The stops come from the route assistant (the client);
 * their lists are not kept for a scheduled run.
 */
public class SendOnSiteSoilScanByEmail extends SendReportsByEmail
{
	private transient IPDUniqueItem pdUniqueItem;

	/** The log of the route assistant's call, that also gets the stops that have no address. */
	private RALogFile logError;

	public SendOnSiteSoilScanByEmail(Session session)
	{
		super(session, REPORTTYPE_ONSITESCANLIST);
	}

	/**
	 * Optional; without it, skipped stops and sends go unlogged.
	 */
	public void setLogError(RALogFile logError)
	{
		this.logError = logError;
	}

	/**
	 * The scan lists are only sent for the stops the route assistant names.
	 */
	@Override
	protected ArrayList<POEmailEntity> getDataToProcess(Transaction trans, long plantID) throws Exception
	{
		return new ArrayList<POEmailEntity>();
	}

	@Override
	protected ArrayList<POEmailEntity> getDataToProcessFromClient(Transaction trans, ArrayList aListPackingNoteID) throws Exception
	{
		ArrayList<POEmailEntity> data = new ArrayList<POEmailEntity>();
		for (Object o : aListPackingNoteID)
		{
			long stopID = ((Number) o).longValue();
			ArrayList<POEmailEntity> stopData = pdUniqueItem.getOnSiteScanToBeSendByEmail(trans, stopID);
			// Only the first entity's address is checked; a stop with no data or no address there
			// is skipped as a whole.
			if (stopData == null || stopData.isEmpty() || stopData.get(0).getToEmailAddress() == null)
			{
				if (logError != null)
					logError.write("No email address for the on-site soil scan list of stop " + stopID, 2);
				continue;
			}
			// Every entity gets the stop ID, so the sent step and its log line name the stop.
			for (POEmailEntity entity : stopData)
			{
				// the list is made for the stop
				entity.setID(stopID);
				data.add(entity);
			}
		}
		return data;
	}

	/**
	 * The list is made and sent at once, when the stop's scans are done; there is no status to
	 * keep.
	 */
	@Override
	protected void updateEmailStatusToSent(Transaction trans, long entityID) throws Exception
	{
		// Nothing is stored; the send is only written to logError.
		if (logError != null)
			logError.write("On-site soil scan list of stop " + entityID + " sent by email", 0);
	}
}
