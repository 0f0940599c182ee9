/*
 * Persistent record of a period in which the rent of one standard delivery line stops. It holds
 * only the line and the two dates, both set by the caller, and nothing here checks that the start
 * comes before the end.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class TemporaryRentStop extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * The single delivery line whose rent this stop suspends.
	 */
	private StandardDeliveryLine standardDeliveryLine;
	// the rent of the line stops from the start to the end date, both included
	private Date startDate;
	private Date endDate;

	public TemporaryRentStop()
	{
	}

	public TemporaryRentStop(long id)
	{
		super(id);
	}

	public void setStandardDeliveryLine(StandardDeliveryLine standardDeliveryLine)
	{
		this.standardDeliveryLine = standardDeliveryLine;
	}

	public StandardDeliveryLine getStandardDeliveryLine()
	{
		return standardDeliveryLine;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}
}
