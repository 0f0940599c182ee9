/*
 * A plain persistent record of one week's percentage for one item, written by the internal value
 * calculation; its setters accept any value without checks.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/**
 * The internal value percentage that the internal value calculation found for a unique item or
 * a non-unique item in a week.
 */
public class InternalValueHistory extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * The calculation fills exactly one of the two item IDs and sets the other to -1.
	 */
	private long uniqueItemID;
	private long nonUniqueItemID;
	/**
	 * The percentage is out of 100: rounded to four decimals for unique items, and stored as 100
	 * for non-unique ones.
	 */
	private double percentage;
	/**
	 * Year and week form a pair; a second calculation in the same week replaces the row.
	 */
	private int year;
	private int week;

	public InternalValueHistory()
	{
		super();
	}

	public InternalValueHistory(long id)
	{
		super(id);
	}

	public long getUniqueItemID()
	{
		return uniqueItemID;
	}

	public void setUniqueItemID(long uniqueItemID)
	{
		this.uniqueItemID = uniqueItemID;
	}

	public long getNonUniqueItemID()
	{
		return nonUniqueItemID;
	}

	public void setNonUniqueItemID(long nonUniqueItemID)
	{
		this.nonUniqueItemID = nonUniqueItemID;
	}

	public double getPercentage()
	{
		return percentage;
	}

	public void setPercentage(double percentage)
	{
		this.percentage = percentage;
	}

	public int getYear()
	{
		return year;
	}

	public void setYear(int year)
	{
		this.year = year;
	}

	public int getWeek()
	{
		return week;
	}

	public void setWeek(int week)
	{
		this.week = week;
	}
}
