package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class MachineType extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public MachineType()
	{
		super();
	}

	public MachineType(long id)
	{
		super(id);
	}
}
