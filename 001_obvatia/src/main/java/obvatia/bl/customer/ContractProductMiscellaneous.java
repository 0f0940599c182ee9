/*
 * A persistent record with no fields of its own beyond what PersistentObject holds; both
 * constructors defer to it.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ContractProductMiscellaneous extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public ContractProductMiscellaneous()
	{
	}

	public ContractProductMiscellaneous(long id)
	{
		super(id);
	}
}
