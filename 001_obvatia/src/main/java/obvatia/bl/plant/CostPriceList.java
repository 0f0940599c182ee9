package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

public class CostPriceList extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	public CostPriceList()
	{
	}

	public CostPriceList(long id)
	{
		super(id);
	}
}
