package obvatia.bl.customer;

import obvatia.bl.billing.SpecialCharge;

public class GeneralSpecialChargePrice extends GenericSpecialChargePrice
{
	private static final long serialVersionUID = 1L;

	private SpecialCharge specialCharge;
	private double percentage;
	private double minimumAmount;
	private double maximumAmount;

	public GeneralSpecialChargePrice()
	{
	}

	public GeneralSpecialChargePrice(long id)
	{
		super(id);
	}

	public SpecialCharge getSpecialCharge()
	{
		return specialCharge;
	}

	public void setSpecialCharge(SpecialCharge specialCharge)
	{
		this.specialCharge = specialCharge;
	}

	public void setPercentage(double percentage)
	{
		this.percentage = percentage;
	}

	public void setMinimumAmount(double minimumAmount)
	{
		this.minimumAmount = minimumAmount;
	}

	public void setMaximumAmount(double maximumAmount)
	{
		this.maximumAmount = maximumAmount;
	}
}
