/*
 * Holds the percentage assigned to a turnover group for one weighing category of a customer.
 * Unlike CustomerSpecialChargeTogDef, it points at a WeighingCategoryPerCustomer rather than at a
 * customer, so the customer is reached only through that object.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TurnoverGroup;

public class CustomerWeighingCategTogDef extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private WeighingCategoryPerCustomer weighingCategoryPerCustomer;
	private TurnoverGroup turnoverGroup;
	/**
	 * Any double is accepted as set, and an unset value reads as 0.0.
	 */
	private double percentage;

	public CustomerWeighingCategTogDef()
	{
	}

	public CustomerWeighingCategTogDef(long id)
	{
		super(id);
	}

	public WeighingCategoryPerCustomer getWeighingCategoryPerCustomer()
	{
		return weighingCategoryPerCustomer;
	}

	public void setWeighingCategoryPerCustomer(WeighingCategoryPerCustomer weighingCategoryPerCustomer)
	{
		this.weighingCategoryPerCustomer = weighingCategoryPerCustomer;
	}

	public TurnoverGroup getTurnoverGroup()
	{
		return turnoverGroup;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup)
	{
		this.turnoverGroup = turnoverGroup;
	}

	public double getPercentage()
	{
		return percentage;
	}

	public void setPercentage(double percentage)
	{
		this.percentage = percentage;
	}
}
