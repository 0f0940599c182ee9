/*
 * A persisted link that gives a customer and product a turnover group with a percentage share,
 * plus an int type whose meaning is not fixed here.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.product.Product;

public class CustomerProductTogDef extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Customer customer;
	private int type;
	private TurnoverGroup turnoverGroup;
	private Product product;
	private double percentage;

	public CustomerProductTogDef()
	{
	}

	public CustomerProductTogDef(long id)
	{
		super(id);
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public TurnoverGroup getTurnoverGroup()
	{
		return turnoverGroup;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup)
	{
		this.turnoverGroup = turnoverGroup;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public double getPercentage()
	{
		return percentage;
	}

	/**
	 * Stores any double as given with no range check, so a value of 150 or -5 is kept as is.
	 * Whether the scale is 0 to 1 or 0 to 100 is not settled in this class.
	 */
	public void setPercentage(double percentage)
	{
		this.percentage = percentage;
	}
}
