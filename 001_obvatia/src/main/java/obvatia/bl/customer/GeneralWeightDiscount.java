/*
 * Holds a discount of a general discount list for one weighing category and soil flag. The
 * discount value and start date come from GenericDiscount.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.product.WeighingCategory;

public class GeneralWeightDiscount extends GenericDiscount
{
	private static final long serialVersionUID = 1L;

	private WeighingCategory weighingCategory;
	/**
	 * The soil flag is a primitive boolean, so a discount whose flag was never set reads as false.
	 */
	private boolean soil;
	private GeneralDiscountList generalDiscountList;

	public GeneralWeightDiscount()
	{
	}

	public GeneralWeightDiscount(long id)
	{
		super(id);
	}

	public void setWeighingCategory(WeighingCategory weighingCategory)
	{
		this.weighingCategory = weighingCategory;
	}

	public void setSoil(boolean soil)
	{
		this.soil = soil;
	}

	public void setGeneralDiscountList(GeneralDiscountList generalDiscountList)
	{
		this.generalDiscountList = generalDiscountList;
	}

	/**
	 * Sets each field through its setter; the priority is not passed and stays 0.
	 */
	public GeneralWeightDiscount(long id, double discount, Date startDate, WeighingCategory weighingCategory, boolean soil,
			GeneralDiscountList generalDiscountList)
	{
		super(id);
		setDiscount(discount);
		setStartDate(startDate);
		setWeighingCategory(weighingCategory);
		setSoil(soil);
		setGeneralDiscountList(generalDiscountList);
	}
}
