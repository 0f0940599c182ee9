/*
 * Binds a special charge price, with its percentage and its minimum and maximum amounts from
 * GenericSpecialChargePrice, to one SpecialCharge that stays null until set.
 */
package obvatia.bl.customer;

import obvatia.bl.billing.SpecialCharge;

public class GeneralSpecialChargePrice extends GenericSpecialChargePrice
{
	private static final long serialVersionUID = 1L;

	private SpecialCharge specialCharge;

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
}
