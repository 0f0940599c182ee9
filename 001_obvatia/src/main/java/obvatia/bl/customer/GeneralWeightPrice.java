/*
 * Holds a weight price of a general price list for one weighing category and soil flag. It extends
 * GenericPrice directly, so it carries no product, size or finishing method.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.product.WeighingCategory;

public class GeneralWeightPrice extends GenericPrice
{
	private static final long serialVersionUID = 1L;

	private boolean soil;
	private WeighingCategory weighingCategory;

	public GeneralWeightPrice()
	{
	}

	public GeneralWeightPrice(long id)
	{
		super(id);
	}

	public boolean isSoil()
	{
		return soil;
	}

	public void setSoil(boolean soil)
	{
		this.soil = soil;
	}

	public WeighingCategory getWeighingCategory()
	{
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory)
	{
		this.weighingCategory = weighingCategory;
	}

	/**
	 * Sets the price, start date and list through the inherited setters, and the category and flag
	 * through its own; the priority stays 0.
	 */
	public GeneralWeightPrice(long id, double price, Date startDate, WeighingCategory weighingCategory, boolean soil, GeneralPriceList generalPriceList)
	{
		super(id);
		setPrice(price);
		setStartDate(startDate);
		setWeighingCategory(weighingCategory);
		setSoil(soil);
		setGeneralPriceList(generalPriceList);
	}
}
