/*
 * A GeneralProductPrice subtype with no fields or behaviour of its own.
 */
package obvatia.bl.customer;


public class GeneralEmblemPrice extends GeneralProductPrice
{
	private static final long serialVersionUID = 1L;

	public GeneralEmblemPrice()
	{
	}

	public GeneralEmblemPrice(long id)
	{
		super(id);
	}
}
