/*
 * Data holder with no logic of its own: the setters store any list, plant, kind and dates as
 * given. A priceType outside 1 to 3, or an end date before the start date, is not rejected here.
 * PlantMgr.getCostPriceListDetail passes a priceType of the same kind when it looks up prices.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * A cost price list in force for a plant from a start to an end date, for one kind of cost price
 * (1 merchandise, 2 processing, 3 internal calculation).
 */
public class CostPriceListPerPlant extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private CostPriceList costPriceList;
	private Plant plant;
	private int priceType;
	/**
	 * Both are java.sql.Date values, and either may be null, since nothing here fills them.
	 */
	private Date startDate;
	private Date endDate;

	public CostPriceListPerPlant()
	{
	}

	public CostPriceListPerPlant(long id)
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

	public Plant getPlant()
	{
		return plant;
	}

	public void setPlant(Plant plant)
	{
		this.plant = plant;
	}

	public int getPriceType()
	{
		return priceType;
	}

	public void setPriceType(int priceType)
	{
		this.priceType = priceType;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}
}
