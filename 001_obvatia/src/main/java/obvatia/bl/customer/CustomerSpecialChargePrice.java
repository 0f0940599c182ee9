/*
 * Links a special charge to a customer, with the price fields taken from
 * GenericSpecialChargePrice. The customer and the special charge are held as objects and stay null
 * after either constructor until their setters are called.
 */
package obvatia.bl.customer;

import obvatia.bl.billing.SpecialCharge;

public class CustomerSpecialChargePrice extends GenericSpecialChargePrice
{
	private static final long serialVersionUID = 1L;

	private Customer customer;
	private SpecialCharge specialCharge;

	public CustomerSpecialChargePrice()
	{
	}

	public CustomerSpecialChargePrice(long id)
	{
		super(id);
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public SpecialCharge getSpecialCharge()
	{
		return specialCharge;
	}

	public void setSpecialCharge(SpecialCharge specialCharge)
	{
		this.specialCharge = specialCharge;
	}
}
