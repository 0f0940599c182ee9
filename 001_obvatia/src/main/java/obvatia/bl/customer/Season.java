/*
 * Holds a season of a season type and decides whether a week number falls in it, either from an
 * explicit list of weeks or from a minimum and maximum week.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;

public class Season extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private SeasonType seasonType;
	private String code;
	private ArrayList allWeeks;
	private int minWeek;
	private int maxWeek;

	public Season()
	{
	}

	public Season(long id)
	{
		super(id);
	}

	public SeasonType getSeasonType()
	{
		return seasonType;
	}

	public void setSeasonType(SeasonType seasonType)
	{
		this.seasonType = seasonType;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public ArrayList getAllWeeks()
	{
		return allWeeks;
	}

	public void setAllWeeks(ArrayList allWeeks)
	{
		this.allWeeks = allWeeks;
	}

	public int getMinWeek()
	{
		return minWeek;
	}

	public void setMinWeek(int minWeek)
	{
		this.minWeek = minWeek;
	}

	public int getMaxWeek()
	{
		return maxWeek;
	}

	public void setMaxWeek(int maxWeek)
	{
		this.maxWeek = maxWeek;
	}

	/**
	 * True when the week number lies in the season: within minWeek..maxWeek, wrapping over the
	 * year end when minWeek is greater than maxWeek; the listed weeks count when there are some.
	 */
	public boolean containsWeek(int week)
	{
		// A non-empty week list overrides minWeek and maxWeek entirely; a null or empty list falls
		// back to the range.
		if (allWeeks != null && !allWeeks.isEmpty())
		{
			for (Object o : allWeeks)
			{
				// Every element must be a Number, or the cast throws ClassCastException.
				if (((Number) o).intValue() == week)
					return true;
			}
			return false;
		}
		if (minWeek <= maxWeek)
			return week >= minWeek && week <= maxWeek;
		// In a wrapping range, minWeek 48 and maxWeek 5 hold weeks 48 up to the year's end and
		// weeks 1 to 5, but not week 20.
		return week >= minWeek || week <= maxWeek;
	}
}
