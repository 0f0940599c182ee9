/*
 * A persisted customer reissue price that adds nothing to GenericPrice beyond its own type.
 */
package obvatia.bl.customer;


public class CustomerReissuePrice extends GenericPrice
{
	private static final long serialVersionUID = 1L;


	public CustomerReissuePrice()
	{
	}

	public CustomerReissuePrice(long id)
	{
		super(id);
	}
}
