/*
 * Adds the owning Customer to a GenericPrice, so that an insurance price belongs to one customer.
 */
package obvatia.bl.customer;


public class CustomerInsurancePrice extends GenericPrice
{
	private static final long serialVersionUID = 1L;

	private Customer customer;

	public CustomerInsurancePrice()
	{
	}

	public CustomerInsurancePrice(long id)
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
}
