/*
 * Adds a price per minute to a price; as a primitive double it reads as 0.0 until set.
 */
package obvatia.bl.customer;


public class GenericRepairPrice extends GenericPrice
{
	private static final long serialVersionUID = 1L;

	private double pricePerMinute;

	public GenericRepairPrice()
	{
	}

	public GenericRepairPrice(long id)
	{
		super(id);
	}

	public double getPricePerMinute()
	{
		return pricePerMinute;
	}

	public void setPricePerMinute(double pricePerMinute)
	{
		this.pricePerMinute = pricePerMinute;
	}
}
