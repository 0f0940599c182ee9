/*
 * A customer's restocking fee price that adds nothing to GenericPrice beyond its two constructors.
 */
package obvatia.bl.customer;


public class CustomerRestockingFeePrice extends GenericPrice
{
	private static final long serialVersionUID = 1L;


	public CustomerRestockingFeePrice()
	{
	}

	public CustomerRestockingFeePrice(long id)
	{
		super(id);
	}
}
