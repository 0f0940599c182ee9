package obvatia.bl.customer;


public class CustomerLockerPrice extends GenericPrice
{
	private static final long serialVersionUID = 1L;

	private Customer customer;
	private int type;

	public CustomerLockerPrice()
	{
	}

	public CustomerLockerPrice(long id)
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
