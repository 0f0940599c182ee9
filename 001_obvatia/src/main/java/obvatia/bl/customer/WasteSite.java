/*
 * Persistent object with only an id and no fields of its own.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class WasteSite extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public WasteSite()
	{
	}

	public WasteSite(long id)
	{
		super(id);
	}
}
