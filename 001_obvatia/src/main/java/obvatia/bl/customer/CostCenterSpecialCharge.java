/*
 * A persistent record with no fields of its own; both constructors defer to PersistentObject.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CostCenterSpecialCharge extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public CostCenterSpecialCharge()
	{
	}

	public CostCenterSpecialCharge(long id)
	{
		super(id);
	}
}
