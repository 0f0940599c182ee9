/*
 * A persistent municipality record that carries only the ID of its base class.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class Municipality extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public Municipality()
	{
	}

	public Municipality(long id)
	{
		super(id);
	}
}
