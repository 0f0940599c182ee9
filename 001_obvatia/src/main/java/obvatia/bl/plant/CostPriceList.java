package obvatia.bl.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;

public class CostPriceList extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Currency currency;

	public CostPriceList()
	{
	}

	public CostPriceList(long id)
	{
		super(id);
	}

	public Currency getCurrency()
	{
		return currency;
	}

	public void setCurrency(Currency currency)
	{
		this.currency = currency;
	}
}
