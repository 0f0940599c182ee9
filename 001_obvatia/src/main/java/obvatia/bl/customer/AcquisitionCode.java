/*
 * Persistent type that adds no state to PersistentObjectDesc and only exposes its two
 * constructors.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;

public class AcquisitionCode extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;


	public AcquisitionCode()
	{
	}

	public AcquisitionCode(long id)
	{
		super(id);
	}
}
