/*
 * Carries no data of its own beyond what PersistentObject gives it, and is created either empty or
 * with a key.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerInvoiceBudget extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public CustomerInvoiceBudget()
	{
	}

	public CustomerInvoiceBudget(long id)
	{
		super(id);
	}
}
