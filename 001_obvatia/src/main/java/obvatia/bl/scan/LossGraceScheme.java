package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class LossGraceScheme extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public LossGraceScheme()
	{
		super();
	}

	public LossGraceScheme(long id)
	{
		super(id);
	}
}
