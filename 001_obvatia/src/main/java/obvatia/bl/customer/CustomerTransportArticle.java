/*
 * A persistent object with only its key, adding no fields or behaviour to PersistentObject.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerTransportArticle extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public CustomerTransportArticle()
	{
	}

	public CustomerTransportArticle(long id)
	{
		super(id);
	}
}
