package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class AlternativeSizeDefinition extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public AlternativeSizeDefinition()
	{
		super();
	}

	public AlternativeSizeDefinition(long id)
	{
		super(id);
	}
}
