/*
 * Holds one week number of a season as a persistent record; the number has a getter but no setter.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class SeasonWeek extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private int weekNumber;

	public SeasonWeek()
	{
	}

	public SeasonWeek(long id)
	{
		super(id);
	}

	public int getWeekNumber()
	{
		return weekNumber;
	}
}
