package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class QualityTestTypePerBU extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public QualityTestTypePerBU()
	{
		super();
	}

	public QualityTestTypePerBU(long id)
	{
		super(id);
	}
}
