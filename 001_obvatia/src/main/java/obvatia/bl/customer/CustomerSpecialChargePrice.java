package obvatia.bl.customer;

import obvatia.bl.billing.SpecialCharge;

public class CustomerSpecialChargePrice extends GenericSpecialChargePrice
{
	private static final long serialVersionUID = 1L;

	private double percentage;
	private double minimumAmount;
	private double maximumAmount;
	private Customer customer;
	private SpecialCharge specialCharge;

	public CustomerSpecialChargePrice()
	{
	}

	public CustomerSpecialChargePrice(long id)
	{
		super(id);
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

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public void setSpecialCharge(SpecialCharge specialCharge)
	{
		this.specialCharge = specialCharge;
	}
}
