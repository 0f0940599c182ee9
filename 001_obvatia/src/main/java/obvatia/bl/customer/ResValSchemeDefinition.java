/*
 * Describes one age band of a residual value scheme. The band has either a fixed percentage or a
 * start and end percentage over the range, and getCalculatedValue turns an age into a percentage
 * by interpolating between them.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ResValSchemeDefinition extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private int rangeEnd;
	private int rangeStart;
	private int fixedPercentage;
	private int endPercentage;
	private int startPercentage;

	public ResValSchemeDefinition()
	{
	}

	public ResValSchemeDefinition(long id)
	{
		super(id);
	}

	public int getRangeEnd()
	{
		return rangeEnd;
	}

	public void setRangeEnd(int rangeEnd)
	{
		this.rangeEnd = rangeEnd;
	}

	public int getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(int rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public int getFixedPercentage()
	{
		return fixedPercentage;
	}

	public void setFixedPercentage(int fixedPercentage)
	{
		this.fixedPercentage = fixedPercentage;
	}

	public int getEndPercentage()
	{
		return endPercentage;
	}

	public void setEndPercentage(int endPercentage)
	{
		this.endPercentage = endPercentage;
	}

	public int getStartPercentage()
	{
		return startPercentage;
	}

	public void setStartPercentage(int startPercentage)
	{
		this.startPercentage = startPercentage;
	}

	/**
	 * The residual value percentage at the age (in weeks): the fixed percentage when there is
	 * one, else the linear course from the start to the end percentage over the range.
	 */
	public double getCalculatedValue(int age)
	{
		// A fixed percentage of 0 counts as none, so a band cannot fix its value at 0 this way;
		// the age then goes through the linear course.
		if (fixedPercentage != 0)
			return fixedPercentage;
		int start = rangeStart;
		int end = rangeEnd;
		// An empty or reversed range would make the divisor below zero or negative, so it yields
		// the start percentage instead.
		if (end <= start)
			return startPercentage;
		if (age <= start)
			return startPercentage;
		if (age >= end)
			return endPercentage;
		// The cast to double keeps the fraction. Range 10 to 20, 100 down to 50 percent, age 15
		// gives 100 + (-50) * 5 / 10 = 75.
		return startPercentage + (double) (endPercentage - startPercentage) * (age - start) / (end - start);
	}
}
