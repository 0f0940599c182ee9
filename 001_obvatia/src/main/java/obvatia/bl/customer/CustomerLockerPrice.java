/*
 * A CustomerTypePrice under a type of its own with no fields or behaviour added; both constructors
 * pass straight through.
 */
package obvatia.bl.customer;


public class CustomerLockerPrice extends CustomerTypePrice
{
	private static final long serialVersionUID = 1L;

	public CustomerLockerPrice()
	{
	}

	public CustomerLockerPrice(long id)
	{
		super(id);
	}
}
