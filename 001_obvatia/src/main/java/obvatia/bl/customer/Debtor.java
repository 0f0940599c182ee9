package obvatia.bl.customer;


public class Debtor extends Customer
{
	private static final long serialVersionUID = 1L;


	public Debtor()
	{
	}

	public Debtor(long id)
	{
		super(id);
	}
}
