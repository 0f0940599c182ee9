/*
 * Adds no fields to PersistentObject; it only offers the no-argument and id constructors.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerInvLineTypeTaxDef extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public CustomerInvLineTypeTaxDef()
	{
	}

	public CustomerInvLineTypeTaxDef(long id)
	{
		super(id);
	}
}
