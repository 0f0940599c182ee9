/*
 * Adds a percentage with a minimum and a maximum amount to a price; all three are doubles that
 * read as 0.0 until set.
 */
package obvatia.bl.customer;


public class GenericSpecialChargePrice extends GenericPrice
{
	private static final long serialVersionUID = 1L;

	/**
	 * Nothing here keeps the minimum at or below the maximum, and nothing here applies the
	 * percentage; all three are stored as given.
	 */
	private double percentage;
	private double minimumAmount;
	private double maximumAmount;

	public GenericSpecialChargePrice()
	{
	}

	public GenericSpecialChargePrice(long id)
	{
		super(id);
	}

	public double getPercentage()
	{
		return percentage;
	}

	public void setPercentage(double percentage)
	{
		this.percentage = percentage;
	}

	public double getMinimumAmount()
	{
		return minimumAmount;
	}

	public void setMinimumAmount(double minimumAmount)
	{
		this.minimumAmount = minimumAmount;
	}

	public double getMaximumAmount()
	{
		return maximumAmount;
	}

	public void setMaximumAmount(double maximumAmount)
	{
		this.maximumAmount = maximumAmount;
	}
}
