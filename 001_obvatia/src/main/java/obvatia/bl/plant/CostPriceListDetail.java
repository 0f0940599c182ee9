package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

public class CostPriceListDetail extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private CostPriceList costPriceList;
	private double price;

	public CostPriceListDetail()
	{
	}

	public CostPriceListDetail(long id)
	{
		super(id);
	}

	public CostPriceList getCostPriceList()
	{
		return costPriceList;
	}

	public void setCostPriceList(CostPriceList costPriceList)
	{
		this.costPriceList = costPriceList;
	}

	public double getPrice()
	{
		return price;
	}

	public void setPrice(double price)
	{
		this.price = price;
	}
}
