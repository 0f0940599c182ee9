/*
 * Holds, for one customer and one special charge, the percentage assigned to a turnover group. It
 * is a persistent object with only accessors, and it relates the three references only by holding
 * them together.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TurnoverGroup;

public class CustomerSpecialChargeTogDef extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Customer customer;
	private SpecialCharge specialCharge;
	private TurnoverGroup turnoverGroup;
	/**
	 * Any double is accepted as set, and an unset value reads as 0.0. This class does not fix the
	 * scale (for example 25 or 0.25 for a quarter).
	 */
	private double percentage;

	public CustomerSpecialChargeTogDef()
	{
	}

	public CustomerSpecialChargeTogDef(long id)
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
