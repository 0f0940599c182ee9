/*
 * Adds nothing to GeneralProductPrice; only its class tells a replacement price apart.
 */
package obvatia.bl.customer;


public class GeneralReplacementPrice extends GeneralProductPrice
{
	private static final long serialVersionUID = 1L;

	public GeneralReplacementPrice()
	{
	}

	public GeneralReplacementPrice(long id)
	{
		super(id);
	}
}
