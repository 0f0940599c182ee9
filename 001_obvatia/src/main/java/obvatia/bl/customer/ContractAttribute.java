/*
 * Persistent type with no fields of its own; it only forwards an id to PersistentObject.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ContractAttribute extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public ContractAttribute()
	{
	}

	public ContractAttribute(long id)
	{
		super(id);
	}
}
