/*
 * A persistent price index record that carries only the ID of its base class.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class PriceIndex extends PersistentObject
{
	private static final long serialVersionUID = 1L;


	public PriceIndex()
	{
	}

	public PriceIndex(long id)
	{
		super(id);
	}
}
