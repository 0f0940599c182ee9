/*
 * A customer that acts as master account, adding nothing to Customer but its own type.
 */
package obvatia.bl.customer;


public class MasterAccount extends Customer
{
	private static final long serialVersionUID = 1L;


	public MasterAccount()
	{
	}

	public MasterAccount(long id)
	{
		super(id);
	}
}
