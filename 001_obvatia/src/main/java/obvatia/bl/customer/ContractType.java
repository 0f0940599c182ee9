/*
 * A persistent record with no fields of its own; both constructors defer to PersistentObject.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ContractType extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public ContractType()
	{
	}

	public ContractType(long id)
	{
		super(id);
	}
}
