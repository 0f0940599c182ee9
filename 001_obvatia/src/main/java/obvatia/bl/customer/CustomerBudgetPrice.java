/*
 * A GenericPrice kept for customer budgets; it adds no fields or behaviour of its own.
 */
package obvatia.bl.customer;


public class CustomerBudgetPrice extends GenericPrice
{
	private static final long serialVersionUID = 1L;


	public CustomerBudgetPrice()
	{
	}

	public CustomerBudgetPrice(long id)
	{
		super(id);
	}
}
