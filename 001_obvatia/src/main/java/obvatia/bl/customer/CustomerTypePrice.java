/*
 * Extends GenericPrice with the owning customer and an int type code. Both stay at null and 0
 * after the constructors, so callers set them before the price is used.
 */
package obvatia.bl.customer;


/**
 * A price of a customer for one price type (TYPE), valid from its start date: what the label
 * layout prices and the locker prices of a customer have in common.
 */
public class CustomerTypePrice extends GenericPrice
{
	private static final long serialVersionUID = 1L;

	private Customer customer;
	private int type;

	public CustomerTypePrice()
	{
	}

	public CustomerTypePrice(long id)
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
}
