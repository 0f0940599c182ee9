/*
 * Persistent quantity for one Day, linked back to the ProductListPerCustomer that owns it. The int
 * quantity starts at 0 and both references stay null until set.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class AutoSoilQuantity extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Day day;
	private int quantity;
	private ProductListPerCustomer productListPerCustomer;

	/**
	 * Empty constructor for building a new row field by field.
	 */
	public AutoSoilQuantity()
	{
	}

	public AutoSoilQuantity(long id)
	{
		super(id);
	}

	public Day getDay()
	{
		return day;
	}

	public void setDay(Day day)
	{
		this.day = day;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer)
	{
		this.productListPerCustomer = productListPerCustomer;
	}

	public ProductListPerCustomer getProductListPerCustomer()
	{
		return productListPerCustomer;
	}
}
