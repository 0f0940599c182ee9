package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class TemporaryDeliveryStop extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private StandardDeliveryLine standardDeliveryLine;
	private int yearlyStopReturnWeek;
	private int temporaryStopStartWeek;
	private int temporaryStopEndWeek;
	private boolean tempRentStopWeek;
	private boolean tempRentStopYearWeek;
	private boolean tempStopRentForDate;

	public TemporaryDeliveryStop()
	{
	}

	public TemporaryDeliveryStop(long id)
	{
		super(id);
	}

	public void setStandardDeliveryLine(StandardDeliveryLine standardDeliveryLine)
	{
		this.standardDeliveryLine = standardDeliveryLine;
	}

	public int getYearlyStopReturnWeek()
	{
		return yearlyStopReturnWeek;
	}

	public void setYearlyStopReturnWeek(int yearlyStopReturnWeek)
	{
		this.yearlyStopReturnWeek = yearlyStopReturnWeek;
	}

	public int getTemporaryStopStartWeek()
	{
		return temporaryStopStartWeek;
	}

	public void setTemporaryStopStartWeek(int temporaryStopStartWeek)
	{
		this.temporaryStopStartWeek = temporaryStopStartWeek;
	}

	public int getTemporaryStopEndWeek()
	{
		return temporaryStopEndWeek;
	}

	public void setTemporaryStopEndWeek(int temporaryStopEndWeek)
	{
		this.temporaryStopEndWeek = temporaryStopEndWeek;
	}

	public boolean isTempRentStopWeek()
	{
		return tempRentStopWeek;
	}

	public boolean isTempRentStopYearWeek()
	{
		return tempRentStopYearWeek;
	}

	public boolean isTempStopRentForDate()
	{
		return tempStopRentForDate;
	}

	private Date startDate;
	private Date endDate;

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
