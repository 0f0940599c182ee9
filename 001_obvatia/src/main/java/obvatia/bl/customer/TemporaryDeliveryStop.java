/*
 * Describes one temporary stop of a standard delivery line, in one of three forms chosen by its
 * flags: the same weeks in every year, a span of year-weeks, or a span of dates.
 * StandardDeliveryLine.findStop reads the flags, the start and end week, and the start and end
 * dates to decide whether a stop holds a given date. The start and end year and week-for-year
 * fields are not read there; a year-week stop is measured from its start and end dates.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class TemporaryDeliveryStop extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private StandardDeliveryLine standardDeliveryLine;
	private int yearlyStopReturnWeek;
	/**
	 * Week numbers of the every-year form. When the start is greater than the end, findStop wraps
	 * the range over the year end, so 50 to 3 covers weeks 50 onward and weeks 1 to 3.
	 */
	private int temporaryStopStartWeek;
	private int temporaryStopEndWeek;
	/**
	 * The flags are not exclusive. findStop tests each flag against the kind it is searching for,
	 * so a stop with two flags set answers both searches.
	 */
	private boolean tempRentStopWeek;
	private boolean tempRentStopYearWeek;
	private boolean tempStopRentForDate;
	// a stop from a week of a year to a week of a year
	private int temporaryStopStartYear;
	private int tempStopStartWeekForYear;
	private int temporaryStopEndYear;
	private int tempStopEndWeekForYear;

	/**
	 * Leaves every flag false, so findStop never matches the stop until a flag is set.
	 */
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

	/**
	 * Used by the year-week and date forms. findStop skips such a stop while startDate is null and
	 * treats a null endDate as open with no end.
	 */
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

	public StandardDeliveryLine getStandardDeliveryLine()
	{
		return standardDeliveryLine;
	}

	public void setTempRentStopWeek(boolean tempRentStopWeek)
	{
		this.tempRentStopWeek = tempRentStopWeek;
	}

	public void setTempRentStopYearWeek(boolean tempRentStopYearWeek)
	{
		this.tempRentStopYearWeek = tempRentStopYearWeek;
	}

	public void setTempStopRentForDate(boolean tempStopRentForDate)
	{
		this.tempStopRentForDate = tempStopRentForDate;
	}

	public int getTemporaryStopStartYear()
	{
		return temporaryStopStartYear;
	}

	public void setTemporaryStopStartYear(int temporaryStopStartYear)
	{
		this.temporaryStopStartYear = temporaryStopStartYear;
	}

	public int getTempStopStartWeekForYear()
	{
		return tempStopStartWeekForYear;
	}

	public void setTempStopStartWeekForYear(int tempStopStartWeekForYear)
	{
		this.tempStopStartWeekForYear = tempStopStartWeekForYear;
	}

	public int getTemporaryStopEndYear()
	{
		return temporaryStopEndYear;
	}

	public void setTemporaryStopEndYear(int temporaryStopEndYear)
	{
		this.temporaryStopEndYear = temporaryStopEndYear;
	}

	public int getTempStopEndWeekForYear()
	{
		return tempStopEndWeekForYear;
	}

	public void setTempStopEndWeekForYear(int tempStopEndWeekForYear)
	{
		this.tempStopEndWeekForYear = tempStopEndWeekForYear;
	}
}
