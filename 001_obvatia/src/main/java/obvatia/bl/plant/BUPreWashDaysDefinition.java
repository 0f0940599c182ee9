/*
 * Keeps the seven per-day values in a fixed array that the accessors index by day number minus
 * one; days never set read as 0.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * The pre wash days of a business unit per day of the week (day 1 to 7), in force from the start
 * date on (table BUPREWASHDAYSDEFINITION); the definition with the latest start date not after
 * today counts.
 */
public class BUPreWashDaysDefinition extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private BusinessUnit businessUnit;
	private Date startDate;
	private int[] preWashDays = new int[7];

	public BUPreWashDaysDefinition()
	{
	}

	public BUPreWashDaysDefinition(long id)
	{
		super(id);
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	/**
	 * The pre wash days of the day of the week (1 to 7).
	 */
	public int getPreWashDays(int dayNo)
	{
		// Day 1 maps to index 0 and day 7 to index 6; a day number of 0 or 8 throws
		// ArrayIndexOutOfBoundsException.
		return preWashDays[dayNo - 1];
	}

	public void setPreWashDays(int dayNo, int days)
	{
		// Same index rule as getPreWashDays; days is stored without a range check, so a negative
		// value is kept.
		preWashDays[dayNo - 1] = days;
	}
}
