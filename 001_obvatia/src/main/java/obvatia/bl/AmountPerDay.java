/*
 * Pairs a day of the week with a current and a previous amount, both plain ints that callers set.
 */
package obvatia.bl;

import obvatia.bl.customer.Day;

/**
 * An amount (of garments to deliver, to count, ...) on a day of the week; it is the day itself
 * with the amount, so a list of amounts per day can be searched by day.
 */
public class AmountPerDay extends Day
{
	private static final long serialVersionUID = 1L;

	private int amount;
	private int previousAmount;

	/**
	 * Copies the key and the day number from the given day; the previous amount starts at zero.
	 */
	public AmountPerDay(Day day, int amount)
	{
		super(day.getID());
		setDayNumber(day.getDayNumber());
		this.amount = amount;
	}

	public int getAmount()
	{
		return amount;
	}

	public void setAmount(int amount)
	{
		this.amount = amount;
	}

	public int getPreviousAmount()
	{
		return previousAmount;
	}

	public void setPreviousAmount(int previousAmount)
	{
		this.previousAmount = previousAmount;
	}
}
