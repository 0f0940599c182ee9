/*
 * A CustomerTypePrice under a type of its own that adds nothing; both constructors pass straight
 * through.
 */
package obvatia.bl.customer;


public class CustomerLabelLayoutPrice extends CustomerTypePrice
{
	private static final long serialVersionUID = 1L;

	public CustomerLabelLayoutPrice()
	{
	}

	public CustomerLabelLayoutPrice(long id)
	{
		super(id);
	}
}
